/*
 * Starts the app the way a phone launcher would, under Robolectric, then prints the main screen's
 * title, its three tab labels, the navigation grid's titles and each board-list group with its
 * board count. `launch` is shared with StartTest. It stores the base URL in the "site" preferences
 * and builds the splash activity. It waits for the splash to finish, then builds MainView from the
 * intent the splash started.
 */
package bml.android.ustc.bbs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import bml.android.ustc.bbs.data.App;
import bml.android.ustc.bbs.ui.BBSNavFragment;
import bml.android.ustc.bbs.ui.BoardListFragment;
import bml.android.ustc.bbs.ui.MainView;
import bml.android.ustc.bbs.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): launches the app as a phone's launcher does, in Robolectric,
 * against the stand-in BBS server, and prints what the main screen shows.
 */
public class StartApp extends AppTest {

    /** Points the app at the server, launches the splash and opens what it hands over to. */
    static MainView launch(String baseUrl) {
        // commit() writes synchronously, so the preference is already stored when the splash
        // activity is built on the next lines.
        RuntimeEnvironment.getApplication().getSharedPreferences("site", 0).edit().putString("base_url", baseUrl).commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The splash hands over only as it finishes, so its started activity is read after this.
        waitFor(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Fails at once, naming the component, if the splash opened any screen other than
        // MainView.
        if (!next.getComponent().getClassName().equals(MainView.class.getName()))
            throw new AssertionError("splash opened " + next.getComponent());
        // MainView is built from the splash's own intent, so any extras the splash set reach it.
        MainView main = Robolectric.buildActivity(MainView.class, next).setup().get();
        waitFor(() -> true);
        return main;
    }

    @Test
    public void start() {
        // Only the port comes from the running server; the path ends in /cgi/, the context that
        // BbsServer.start registers.
        MainView main = launch("http://bbs.ustc.edu.cn:" + server.port() + "/cgi/");
        StringBuilder out = new StringBuilder("\n=== " + main.getTitle() + " ===\ntabs:");
        // text1 to text3 are the three tab labels, printed in order.
        for (int id : new int[] { R.id.text1, R.id.text2, R.id.text3 })
            out.append("  ").append(((TextView) main.findViewById(id)).getText());
        out.append("\nnavigation page:");
        GridView grid = (GridView) BoardListTest.page(main, BBSNavFragment.class).getView().findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            out.append("  ").append(((App) grid.getAdapter().getItem(i)).getTitle());
        out.append("\nboard list:");
        ExpandableListAdapter groups = ((ExpandableListView) BoardListTest.page(main, BoardListFragment.class).getView()
                .findViewById(R.id.boards_list)).getExpandableListAdapter();
        // One line per group of the expandable board list, with its child count, e.g. "  name (4
        // boards)".
        for (int g = 0; g < groups.getGroupCount(); g++)
            out.append("\n  ").append(groups.getGroup(g)).append(" (").append(groups.getChildrenCount(g)).append(" boards)");
        System.out.println(out);
    }
}
