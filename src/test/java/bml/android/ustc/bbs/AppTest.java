package bml.android.ustc.bbs;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import bbsstub.BbsServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts a fresh stand-in server for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BbsServer server;

    @Before
    public void startServer() throws Exception {
        server = BbsServer.start(0);
        Ustcbbs.baseUrl = "http://bbs.ustc.edu.cn:" + server.port() + "/cgi/";
        Ustcbbs.httpClient.getCookieStore().clear();
        Ustcbbs.setLogin(false);
        Ustcbbs.loginUser = "";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of a pull-to-refresh list screen or fragment view. */
    protected static ListView list(View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
    }

    /** Waits until the list shows at least n rows besides its headers and footers. */
    protected static ListView rows(View root, int n) {
        ListView lv = list(root);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() >= n);
        return lv;
    }

    /** Waits for the spinner to go, then fails if an empty tip or a retry button shows. */
    protected static void noPlaceholderShows(View root) {
        waitFor(() -> !root.findViewById(R.id.loading).isShown());
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, "列表为空", View.FIND_VIEWS_WITH_TEXT);
        root.findViewsWithText(found, "重试", View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            assertFalse(view.isShown());
    }

    /** The row at index, headers not counted. */
    protected static Object row(ListView lv, int index) {
        return lv.getAdapter().getItem(index + lv.getHeaderViewsCount());
    }

    protected static void login(String id, String pw) throws UstcbbsException {
        new User(id, pw).login();
    }
}
