/*
 * Tests posting, replying, editing and deleting through the app's screens, checking both
 * BbsServer's `articles` list and what the lists show. `cab` long-presses a row and picks an item
 * from the fragment's contextual action bar, read through reflection. `compose` takes the composer
 * intent a screen started, fills in subject and content, and picks send or save. It then waits
 * until the composer finishes or shows a toast. Results go back to the calling screen by hand with
 * receiveResult, because Robolectric does not deliver them itself.
 */
package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.EditText;
import android.widget.ListView;

import bbsstub.BbsServer;
import bml.android.ustc.bbs.data.Board;
import bml.android.ustc.bbs.data.Post;
import bml.android.ustc.bbs.ui.BoardActivity;
import bml.android.ustc.bbs.ui.PostActivity;
import bml.android.ustc.bbs.ui.PostFragment;
import bml.android.ustc.bbs.ui.SendPostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class WriteTest extends AppTest {

    /** Long-presses a row and picks an item of the contextual bar. */
    static void cab(Fragment fragment, ListView lv, int index, int itemId) throws Exception {
        // The header count is added so that `index` counts data rows only.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getHeaderViewsCount() + index, 0);
        // getDeclaredField searches only the fragment's own class, so the field must be declared
        // there and not in a superclass.
        java.lang.reflect.Field field = fragment.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        // The mode is set only once the long press started it; if it was not, the next line fails
        // on null.
        ActionMode mode = (ActionMode) field.get(fragment);
        ((MenuBuilder) mode.getMenu()).performItemAction(mode.getMenu().findItem(itemId), 0);
    }

    /** Runs the composer a screen asked for, with the given title and text. */
    static SendPostActivity compose(Activity from, String title, String text) {
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals(SendPostActivity.class.getName(), request.getComponent().getClassName());
        SendPostActivity send = Robolectric.buildActivity(SendPostActivity.class, request).setup().get();
        // Toasts are reset, so the wait below cannot be satisfied by a toast from an earlier step.
        ShadowToast.reset();
        ((EditText) send.findViewById(R.id.subject)).setText(title);
        ((EditText) send.findViewById(R.id.content)).setText(text);
        // Item id 3 is chosen when the composer was opened in "edit" mode, 2 otherwise; a missing
        // "mode" extra throws on equals.
        send.onOptionsItemSelected(new RoboMenuItem(request.getStringExtra("mode").equals("edit") ? 3 : 2));
        // Either outcome ends the wait: finishing means the post was accepted, a toast means it
        // was refused.
        waitFor(() -> send.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return send;
    }

    BbsServer.Article latest() {
        // post appends, so the last article is the newest.
        return server.articles.get(server.articles.size() - 1);
    }

    @Test
    public void postShowsOnServerAndBoardAndEmptyTitleIsRefused() throws Exception {
        login("alice", "alice123");
        BoardActivity board = BoardTest.open("Test");
        // With the seeded Test board that is 21 rows: 1 pinned plus the newest 20 of 25 threads,
        // because start 0 gives from = 25 - 20 + 1 = 6.
        ListView lv = rows(board.getWindow().getDecorView(), 21);
        BoardTest.fragment(board).onOptionsItemSelected(new RoboMenuItem(R.id.post));
        // peek leaves the intent queued for compose to consume; it is kept to return a result to
        // later.
        Intent request = shadowOf(board).peekNextStartedActivity();
        SendPostActivity empty = compose(board, "", "text");
        assertEquals("标题不能为空！", ShadowToast.getTextOfLatestToast());
        // An empty title is refused inside the composer, which stays open.
        assertFalse(empty.isFinishing());

        // Consumes any activity still queued, so the next compose reads the second request.
        shadowOf(board).getNextStartedActivity();
        BoardTest.fragment(board).onOptionsItemSelected(new RoboMenuItem(R.id.post));
        SendPostActivity send = compose(board, "新主题", "第一行\n第二行");
        assertTrue(send.isFinishing());
        assertEquals("新主题", latest().title);
        // The stored text is the two lines followed by "\n\n--", so a signature block is appended
        // on sending.
        assertTrue(latest().text.startsWith("第一行\n第二行\n\n--"));
        // The saved request is the intent the result answers, which makes the board reload.
        shadowOf(board).receiveResult(request, Activity.RESULT_OK, new Intent());
        waitFor(() -> ((Post) row(lv, 1)).getTitle().equals("新主题"));
        assertEquals("alice", ((Post) row(lv, 1)).getAuthor());
    }

    @Test
    public void replyEditAndDeleteOwnPost() throws Exception {
        login("alice", "alice123");
        PostActivity activity = PostTest.open(PostTest.find("Test", Board.MODE_THREAD, "看图"));
        ListView lv = rows(activity.getWindow().getDecorView(), 1);
        PostFragment fragment = PostTest.fragment(activity);
        BbsServer.Article picture = null;
        for (BbsServer.Article a : server.articles)
            if (a.title.equals("看图"))
                picture = a;

        // Menu item id 3 of the post screen is the reply used here.
        fragment.onOptionsItemSelected(new RoboMenuItem(3));
        compose(activity, "Re: 看图", "好看");
        // The reply joins the picture's thread, so both share one thread number.
        assertEquals(picture.thread, latest().thread);
        assertEquals("Re: 看图", latest().title);

        cab(fragment, lv, 0, R.id.edit);
        Intent edit = shadowOf(activity).peekNextStartedActivity();
        // The edit request carries the article's current text for the composer to show.
        assertTrue(edit.getStringExtra("content").startsWith("校园一角："));
        compose(activity, "看图（改）", "校园一角。");
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        // The server's own Article object was changed in place, so the earlier reference shows the
        // new title.
        assertEquals("看图（改）", picture.title);
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent());
        waitFor(() -> ((bml.android.ustc.bbs.data.PostContent) row(lv, 0)).getTitle().equals("看图（改）"));
        // Two rows remain after headers and footers are subtracted: the picture post and its
        // reply.
        assertEquals(2, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());

        cab(fragment, lv, 0, R.id.delete);
        waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Only the head is removed on the server; the reply keeps its thread number.
        assertFalse(server.articles.contains(picture));

        // a reply deleted from a thread's second page leaves the first page shown once
        PostActivity thread = PostTest.open(PostTest.find("Test", Board.MODE_THREAD, "大家来签到"));
        // That thread is seeded with 55 articles, the head plus 54 replies, so a 50-article page
        // shows 50 rows.
        ListView all = rows(thread.getWindow().getDecorView(), 50);
        PostFragment signIn = PostTest.fragment(thread);
        signIn.onOptionsItemSelected(new RoboMenuItem(3));
        compose(thread, "Re: 大家来签到", "第55个签到");
        signIn.refresh();
        // After the 56th article and a refresh, both pages are loaded: 50 + 6 rows.
        rows(thread.getWindow().getDecorView(), 56);
        ShadowToast.reset();
        // Data index 55 is the last row, the reply just written, on the second page.
        cab(signIn, all, 55, R.id.delete);
        waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Back to 50 rows after the delete means the first page is shown alone and not repeated.
        waitFor(() -> all.getAdapter().getCount() - all.getHeaderViewsCount() - all.getFooterViewsCount() == 50);
    }

    @Test
    public void othersPostsCannotBeEditedOrDeleted() throws Exception {
        login("alice", "alice123");
        PostActivity activity = PostTest.open(PostTest.find("Water", Board.MODE_THREAD, "今天天气不错"));
        ListView lv = rows(activity.getWindow().getDecorView(), 1);
        PostFragment fragment = PostTest.fragment(activity);
        cab(fragment, lv, 0, R.id.edit);
        // Edit and delete of another user's post are refused on the client with a toast, before
        // any request.
        assertEquals("你无权修改此文章！", ShadowToast.getTextOfLatestToast());
        cab(fragment, lv, 0, R.id.delete);
        assertEquals("你无权删除此文章！", ShadowToast.getTextOfLatestToast());
        int before = server.articles.size();
        try {
            // Calling Ustcbbs directly skips the client check, so the server's own refusal from
            // `own` is what is tested.
            Ustcbbs.delPost("Water", "今天天气不错", ((bml.android.ustc.bbs.data.PostContent) row(lv, 0)).getFile());
            throw new AssertionError("server deleted another's post");
        } catch (UstcbbsException e) {
            assertEquals("你无权操作此文章", e.getMessage());
        }
        // The article count is unchanged, so nothing was deleted on the server.
        assertEquals(before, server.articles.size());
    }
}
