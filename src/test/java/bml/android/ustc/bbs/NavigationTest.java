/*
 * Checks the navigation grid on the main screen. Its two fixed entries open the hot-post and
 * hot-board lists. Boards opened through Ustcbbs.viewBoard are added after them once the screen
 * resumes. A long press removes a visited board from both the grid and the history database.
 */
package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;
import android.widget.ListAdapter;

import bml.android.ustc.bbs.data.App;
import bml.android.ustc.bbs.ui.BBSNavFragment;
import bml.android.ustc.bbs.ui.BoardActivity;
import bml.android.ustc.bbs.ui.HotBoardsActivity;
import bml.android.ustc.bbs.ui.HotPostsActivity;
import bml.android.ustc.bbs.ui.MainView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NavigationTest extends AppTest {

    private static String started(MainView main) {
        // Consumes the next started activity, so each call checks exactly one tap.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void navigationOpensHotListsAndVisitedBoardsAndForgetsOne() {
        ActivityController<MainView> controller = Robolectric.buildActivity(MainView.class).setup();
        MainView main = controller.get();
        GridView grid = (GridView) BoardListTest.page(main, BBSNavFragment.class).getView().findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals(HotPostsActivity.class.getName(), started(main));
        grid.performItemClick(null, 1, 0);
        assertEquals(HotBoardsActivity.class.getName(), started(main));

        Ustcbbs.viewBoard(main, "Linux");
        Ustcbbs.viewBoard(main, "Go");
        // viewBoard also starts BoardActivity; clearing those starts keeps them from being taken
        // for the grid tap below.
        shadowOf(main).clearNextStartedActivities();
        // Pausing and resuming makes the grid pick up the boards just visited.
        controller.pause().resume();
        ListAdapter adapter = grid.getAdapter();
        assertEquals(4, adapter.getCount());
        // The newest visit comes first: position 2 is Go, shown by its Chinese name, and position
        // 3 is Linux.
        assertEquals("围棋", ((App) adapter.getItem(2)).getTitle());
        grid.performItemClick(null, 3, 0);
        Intent board = shadowOf(main).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("Linux", board.getStringExtra("bn"));

        // A long press on Go removes it, leaving only Linux in the board table of history.db.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 0);
        assertEquals(3, grid.getAdapter().getCount());
        SQLiteDatabase db = main.openOrCreateDatabase("history.db", 0, null);
        Cursor c = db.rawQuery("SELECT name FROM board", null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("Linux", c.getString(0));
        c.close();
        db.close();
    }
}
