/*
 * Exercises the user-centre page of MainView: favourites, settings, feedback and exit. `tap`
 * clicks a row of UserCenterFragment's list by position and returns whatever activity MainView
 * started. Each test then builds that activity itself with Robolectric. State is set through
 * Ustcbbs (login, addFavorite, addToHistory) and checked both on screen and in the server's maps
 * or the app's history database.
 */
package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import bml.android.ustc.bbs.data.Board;
import bml.android.ustc.bbs.data.Post;
import bml.android.ustc.bbs.ui.BoardActivity;
import bml.android.ustc.bbs.ui.FavoriteActivty;
import bml.android.ustc.bbs.ui.MainView;
import bml.android.ustc.bbs.ui.SettingsActivity;
import bml.android.ustc.bbs.ui.UserCenterFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UserCentreTest extends AppTest {

    /** Taps entry i of the user centre (mail, favourites, feedback, settings, exit). */
    static Intent tap(MainView main, int i) {
        ListView list = (ListView) BoardListTest.page(main, UserCenterFragment.class).getView().findViewById(R.id.list);
        // Position i goes to the list unchanged, so it counts any header rows the list has.
        list.performItemClick(null, i, 0);
        // Robolectric returns null when nothing was started and removes the intent it returns from
        // its queue, so each tap reads only its own result.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void favouritesNeedLoginListOpenAndDeleteBoards() throws Exception {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        // Logged out, the favourites row starts nothing and shows a toast and a dialog instead.
        assertEquals(null, tap(main, 1));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        login("alice", "alice123");
        FavoriteActivty none = Robolectric.buildActivity(FavoriteActivty.class, tap(main, 1)).setup().get();
        ListView empty = list(none.getWindow().getDecorView());
        // The empty view is waited for, because it is shown only after the list is set up and
        // found empty.
        waitFor(() -> empty.getEmptyView() != null && empty.getEmptyView().findViewById(R.id.tv_empty_tip).isShown());
        assertTrue(((TextView) empty.getEmptyView().findViewById(R.id.tv_empty_tip)).getText().toString().startsWith("收藏夹列表为空"));
        // Favourites are added after the empty screen was built, so a fresh tap below opens a new
        // activity that loads them.
        Ustcbbs.addFavorite("Linux");
        Ustcbbs.addFavorite("Go");
        Intent favourites = tap(main, 1);
        FavoriteActivty activity = Robolectric.buildActivity(FavoriteActivty.class, favourites).setup().get();
        ListView lv = rows(activity.getWindow().getDecorView(), 2);
        noPlaceholderShows(activity.getWindow().getDecorView());
        // Each row shows the board's display name with its id in parentheses.
        assertEquals("操作系统(Linux)", row(lv, 0));
        assertEquals("围棋(Go)", row(lv, 1));
        // Adding the header count turns data index 1 into a list position, so this opens the
        // second favourite, Go.
        lv.performItemClick(null, lv.getHeaderViewsCount() + 1, 0);
        assertEquals("Go", shadowOf(activity).getNextStartedActivity().getStringExtra("bn"));

        // Position equal to the header count is the first data row, Linux.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, lv.getHeaderViewsCount(), 0);
        // Overriding getMenuInfo lets a bare RoboMenuItem carry the row info that
        // onContextItemSelected reads; item id 1 is the one this test expects to delete.
        activity.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        waitFor(() -> "成功删除！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("围棋(Go)", row(lv, 0));
        // The deletion shows both in the list, where Go moves up to row 0, and in
        // Ustcbbs.getFavorite.
        assertEquals(java.util.Arrays.asList("Go"), Ustcbbs.getFavorite());
    }

    @Test
    public void settingsClearHistoryAndCacheSetBoardModeAndAnswerTheRest() throws Exception {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        // A history entry is added first, so clearing has something to remove.
        Ustcbbs.addToHistory(main, "Linux");
        Intent open = tap(main, 3);
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();

        settings.onPreferenceClick(settings.findPreference("clear_history"));
        // The app's history.db is read directly to check that the board table was emptied.
        SQLiteDatabase db = main.openOrCreateDatabase("history.db", 0, null);
        Cursor c = db.rawQuery("SELECT * FROM board", null);
        assertEquals(0, c.getCount());
        c.close();
        db.close();

        // As seeded, the last three articles are the picture post, then one in Water and one in
        // Linux, so size() - 3 is the post with an image. m=1 asks for the scaled copy, a quarter
        // of 320x240, which is 80x60.
        String image = Ustcbbs.baseUrl + "sf?b=Test&f=" + server.articles.get(server.articles.size() - 3).file + "&m=1";
        android.graphics.Bitmap cached = Ustcbbs.im.getBitmap(image);
        // The same object on a second fetch shows the first one was cached.
        assertSame(cached, Ustcbbs.im.getBitmap(image));
        settings.onPreferenceClick(settings.findPreference("clear_cache_images"));
        assertEquals("图片缓存已清除", ShadowToast.getTextOfLatestToast());
        // After clearing, the fetch yields a new object, so the cache was emptied.
        assertNotSame(cached, Ustcbbs.im.getBitmap(image));

        settings.onPreferenceClick(settings.findPreference("about"));
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("V1.0"));
        settings.onPreferenceClick(settings.findPreference("check_updates"));
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        settings.onPreferenceClick(settings.findPreference("home_page"));
        // The home-page entry starts an activity whose data is Ustcbbs.homePage.
        assertEquals(Ustcbbs.homePage, shadowOf(settings).getNextStartedActivity().getDataString());
        settings.onPreferenceClick(settings.findPreference("share_app"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());

        ((ListPreference) settings.findPreference("board_mode")).setValue("1");
        ActivityController<BoardActivity> board = Robolectric.buildActivity(BoardActivity.class, new Intent().putExtra("bn", "Test")).setup();
        ListView lv = rows(board.get().getWindow().getDecorView(), 2);
        // A bbscon link points to a single article, the form used by the unthreaded listing.
        assertTrue(((Post) row(lv, 1)).getUrl().startsWith("bbscon?"));
        // Recreating the activity checks that the mode survives a rebuild, not only the first
        // creation.
        board.recreate();
        assertEquals(Board.MODE_UNTHREAD, BoardTest.fragment(board.get()).getBoard().getMode());
    }

    @Test
    public void feedbackOpensTheStandInAndExitLogsOut() throws Exception {
        login("alice", "alice123");
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        tap(main, 2);
        assertEquals("反馈服务不可用", ShadowToast.getTextOfLatestToast());
        // Exit finishes MainView and logs out; the server drops the session asynchronously, so its
        // session map is waited on.
        tap(main, 4);
        assertTrue(main.isFinishing());
        waitFor(() -> server.sessions.isEmpty());
        assertFalse(Ustcbbs.isLogin());
    }
}
