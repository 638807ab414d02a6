/*
 * Tests the board screen and the Board data object against the server. The first test covers one
 * logged-in board: the pinned row, paging to older posts until none remain, opening a post,
 * starring and unstarring, switching mode and sharing. The second checks that boards opened one
 * after another each load, and that a newly composed thread shows on top. The third checks Board's
 * paging directly.
 */
package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.AbsListView;
import android.widget.ListView;

import bml.android.ustc.bbs.data.Board;
import bml.android.ustc.bbs.data.Post;
import bml.android.ustc.bbs.ui.BoardActivity;
import bml.android.ustc.bbs.ui.BoardFragment;
import bml.android.ustc.bbs.ui.PostActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class BoardTest extends AppTest {

    static BoardActivity open(String bn) {
        Intent intent = new Intent().putExtra("bn", bn);
        return Robolectric.buildActivity(BoardActivity.class, intent).setup().get();
    }

    static BoardFragment fragment(BoardActivity activity) {
        return (BoardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Reports the list as scrolled to its last row and then at rest. The tests use this to make
     * the screen load the next, older page.
     */
    static void scrollToEnd(BoardActivity activity) {
        PullToRefreshListView plv = (PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_listview);
        ListView lv = plv.getRefreshableView();
        int n = lv.getAdapter().getCount();
        plv.onScroll(lv, 0, n, n);
        plv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Runs the fragment's create and prepare steps on a fresh menu, as the action bar would, then
     * reports whether the given item is visible.
     */
    private static boolean menuShows(BoardFragment fragment, int id) {
        MenuBuilder menu = new MenuBuilder(fragment.getActivity());
        fragment.onCreateOptionsMenu(menu, fragment.getActivity().getMenuInflater());
        fragment.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    @Test
    public void boardListsNewestFirstLoadsOlderSwitchesModeAndStars() throws Exception {
        login("alice", "alice123");
        BoardActivity activity = open("Test");
        assertEquals("测试", activity.getTitle().toString());
        // 21 rows: the pinned rules post, then the twenty newest threads.
        ListView lv = rows(activity.getWindow().getDecorView(), 21);
        assertEquals("本版版规", ((Post) row(lv, 0)).getTitle());
        assertNotEquals(Color.WHITE, ((ColorDrawable) lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).getBackground()).getColor());
        assertEquals("看图", ((Post) row(lv, 1)).getTitle());
        assertEquals(25, ((Post) row(lv, 1)).getIndex());
        assertEquals('@', ((Post) row(lv, 1)).getAttr());

        // Thread indexes run from 25 down to 1. The first page ends at 6, so the next load adds
        // five rows, ending at index 1 in row 25. A further scroll finds nothing and shows a
        // toast.
        scrollToEnd(activity);
        rows(activity.getWindow().getDecorView(), 26);
        assertEquals(1, ((Post) row(lv, 25)).getIndex());
        scrollToEnd(activity);
        waitFor(() -> "没有更多文章了".equals(ShadowToast.getTextOfLatestToast()));

        lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 0);
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("看图", ((Post) read.getParcelableExtra("post")).getTitle());

        BoardFragment fragment = fragment(activity);
        assertTrue(menuShows(fragment, R.id.star));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.star));
        waitFor(() -> "添加收藏成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.favourites.get("alice").contains("Test"));
        // The refresh comes before expecting isFavor to become true and the menu to offer unstar.
        fragment.refresh();
        waitFor(() -> fragment.getBoard().isFavor());
        assertTrue(menuShows(fragment, R.id.unstar));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.unstar));
        waitFor(() -> !fragment.getBoard().isFavor());
        waitFor(() -> !server.favourites.get("alice").contains("Test"));

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.mode));
        // After the mode switch, rows link to bbscon pages, and the same title now carries index
        // 79 instead of 25.
        waitFor(() -> ((Post) row(lv, 1)).getUrl().startsWith("bbscon?"));
        assertEquals(Board.MODE_UNTHREAD, fragment.getBoard().getMode());
        assertEquals("看图", ((Post) row(lv, 1)).getTitle());
        assertEquals(79, ((Post) row(lv, 1)).getIndex());

        lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getHeaderViewsCount() + 1, 0);
        // The action mode opened by the long press is private to the fragment, so reflection reads
        // it to trigger the share item.
        java.lang.reflect.Field field = BoardFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(fragment);
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(R.id.share), 0);
        // The share intent arrives wrapped inside another intent's EXTRA_INTENT. Its text is the
        // title, a space and the post's URL.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("看图 " + Ustcbbs.baseUrl + "bbscon?board=Test&file="));
    }

    @Test
    public void firstPagesLoadAfterABoardWithOneThread() throws Exception {
        login("alice", "alice123");
        rows(open("Water").getWindow().getDecorView(), 1);
        rows(open("Test").getWindow().getDecorView(), 21);

        BoardActivity linux = open("Linux");
        ListView lv = rows(linux.getWindow().getDecorView(), 1);
        fragment(linux).onOptionsItemSelected(new RoboMenuItem(R.id.post));
        // peek leaves the started request queued, so receiveResult can answer that same request
        // later.
        Intent request = shadowOf(linux).peekNextStartedActivity();
        WriteTest.compose(linux, "第二个主题", "内容");
        shadowOf(linux).receiveResult(request, Activity.RESULT_OK, new Intent());
        // After RESULT_OK, the new thread must appear first, ahead of the board's only earlier
        // thread.
        waitFor(() -> ((Post) row(lv, 0)).getTitle().equals("第二个主题"));
        assertEquals("内核编译问题", ((Post) row(lv, 1)).getTitle());
    }

    @Test
    public void firstPageKeepsPinnedRowsOnTopAndLaterPagesDropThem() throws Exception {
        // Uses Board directly, without login. The first page holds the pinned post (index -1, type
        // fixed) and then indexes 26 - i; for example, i = 1 gives 25 and i = 20 gives 6. There
        // are two pages in all.
        Board board = new Board("Test");
        List<Post> first = board.getPostsFirst();
        assertEquals(21, first.size());
        assertEquals(-1, first.get(0).getIndex());
        assertEquals(Post.POST_TYPE_FIXED, first.get(0).getType());
        for (int i = 1; i < first.size(); i++)
            assertEquals(26 - i, first.get(i).getIndex());
        assertEquals(2, board.getTotalPages());

        // Paging by index and paging by page number differ: getPosts(6) returns 25 down to 6, the
        // first page without its pinned row, while page 2 returns 20 down to 1.
        List<Post> older = board.getPosts(6);
        assertEquals(20, older.size());
        assertEquals(25, older.get(0).getIndex());
        assertEquals(6, older.get(19).getIndex());
        List<Post> last = board.getPostsByPage(2);
        assertEquals(20, last.get(0).getIndex());
        assertEquals(1, last.get(19).getIndex());
        assertEquals("大家来签到", last.get(19).getTitle());
        assertEquals(54, last.get(19).getReplyCnt());
        assertEquals(Post.POST_STATUS_G, older.get(19).getStatus());
        assertEquals(Post.POST_STATUS_M, older.get(17).getStatus());
    }
}
