/*
 * Drives the two hot-list screens against the test server and checks what they show and where a
 * tap leads. The first test reads the top-ranked thread and follows it to the reader. The second
 * logs in and reads the hot-boards list, then opens one board and stars another through the list
 * fragment's context menu. Last, it stops the server and checks the failure tip on a fresh screen;
 * the stop must come after the favourite is added.
 */
package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import bml.android.ustc.bbs.data.Post;
import bml.android.ustc.bbs.ui.BoardActivity;
import bml.android.ustc.bbs.ui.HotBoardsActivity;
import bml.android.ustc.bbs.ui.HotPostsActivity;
import bml.android.ustc.bbs.ui.PostActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class HotTest extends AppTest {

    @Test
    public void hotPostsRankThreadsByArticlesAndOpenThem() {
        HotPostsActivity activity = Robolectric.buildActivity(HotPostsActivity.class).setup().get();
        ListView lv = rows(activity.getWindow().getDecorView(), 4);
        Post top = (Post) row(lv, 0);
        assertEquals("大家来签到", top.getTitle());
        assertEquals("Test", top.getBoard());
        assertEquals(55, top.getPopularity());
        // Positions passed to performItemClick count header rows, so adding getHeaderViewsCount()
        // taps the first data row, the one just checked.
        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), read.getComponent().getClassName());
        // The reader gets the Post as a parcelable extra, and its URL must point at the thread
        // view on the same board.
        assertTrue(((Post) read.getParcelableExtra("post")).getUrl().startsWith("bbstcon?board=Test&file="));
    }

    @Test
    public void hotBoardsRankBoardsOpenAndStarThem() throws Exception {
        login("alice", "alice123");
        HotBoardsActivity activity = Robolectric.buildActivity(HotBoardsActivity.class).setup().get();
        ListView lv = rows(activity.getWindow().getDecorView(), 3);
        noPlaceholderShows(activity.getWindow().getDecorView());
        Map<?, ?> first = (Map<?, ?>) row(lv, 0);
        assertEquals("测试", first.get("chineseName"));
        assertEquals("人气：80", first.get("popularity"));
        assertEquals("灌水乐园", ((Map<?, ?>) row(lv, 2)).get("chineseName"));
        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        Intent board = shadowOf(activity).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("Test", board.getStringExtra("bn"));

        // Header count plus one is the second data row, which the assertion below shows to hold
        // the Linux board.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, lv.getHeaderViewsCount() + 1, 0);
        // A RoboMenuItem carries no menu info, so getMenuInfo is overridden to hand the fragment
        // the row position; the toast awaited below shows item 3 adds a favourite.
        activity.getSupportFragmentManager().findFragmentById(R.id.fragment).onContextItemSelected(new RoboMenuItem(3) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // The favourite is added asynchronously, so the test waits for the success toast before
        // reading the server's record for alice.
        waitFor(() -> "添加收藏成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.favourites.get("alice").contains("Linux"));

        server.stop();
        HotBoardsActivity down = Robolectric.buildActivity(HotBoardsActivity.class).setup().get();
        TextView tip = (TextView) down.findViewById(R.id.tv_empty_tip);
        // Waiting on both visibility and non-empty text keeps the tip from being read before the
        // failed load has set it.
        waitFor(() -> tip.isShown() && tip.getText().length() > 0);
        assertEquals("网络连接失败!", tip.getText().toString());
    }
}
