/*
 * Checks the login dialog, saved-password auto-login and exit of the main screen against the test
 * server. submit fills and confirms the dialog the app shows, and menuShows reads from a fresh
 * menu whether login or logout is offered. The cases cover input refused with a toast, server
 * errors shown as toasts, cookie and encoded-password storage, and the server session ending on
 * exit.
 */
package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import bml.android.ustc.bbs.ui.MainView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * Reads the newest shown dialog, so it must follow showLoginDialog directly; each call opens
     * and submits a new dialog.
     */
    private AlertDialog submit(MainView main, String id, String pw, boolean autoLogin) {
        Ustcbbs.showLoginDialog(main);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(id);
        ((EditText) dialog.findViewById(R.id.passwd)).setText(pw);
        ((CheckBox) dialog.findViewById(R.id.autoLogin)).setChecked(autoLogin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        return dialog;
    }

    private static boolean menuShows(MainView main, int id) {
        // A fresh menu run through both create and prepare reflects the current login state rather
        // than a menu drawn earlier.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    @Test
    public void refusesEmptyNameBadNameAndEmptyPassword() {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        // A name of spaces, a name with "!" and an empty password are each refused with their own
        // toast, and login state stays false.
        submit(main, "  ", "x", false);
        assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
        submit(main, "a!", "x", false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("用户名不合法"));
        submit(main, "alice", "", false);
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
        assertFalse(Ustcbbs.isLogin());
    }

    @Test
    public void wrongPasswordAndUnknownUserShowTheServersError() {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        submit(main, "alice", "wrong", false);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        submit(main, "nobody", "x", false);
        // The previous toast may still be the latest, so this waits for the exact unknown-user
        // message rather than for any toast.
        waitFor(() -> "错误的使用者帐号".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Ustcbbs.isLogin());
    }

    @Test
    public void loginStoresCookiesAndSavedPasswordLogsInAtNextStart() {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        assertTrue(menuShows(main, R.id.login));
        submit(main, "alice", "alice123", true);
        waitFor(() -> "登录成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alice@瀚海星云", main.getTitle().toString());
        assertTrue(menuShows(main, R.id.logout));
        // A non-empty UTMPKEY in the "cookie" preferences shows the session cookies were stored.
        assertFalse(main.getSharedPreferences("cookie", 0).getString("UTMPKEY", "").isEmpty());
        SharedPreferences prefs = main.getSharedPreferences("bml.android.ustc.bbs_preferences", Context.MODE_PRIVATE);
        String saved = prefs.getString("Password", "");
        // The password is not saved as typed, yet Ustcbbs.Decoder must turn the saved form back
        // into it.
        assertNotEquals("alice123", saved);
        assertEquals("alice123", Ustcbbs.Decoder(saved));

        // Clearing the login flag and the cookie store makes the next MainView start logged out,
        // so only the saved password can log it in.
        Ustcbbs.setLogin(false);
        Ustcbbs.httpClient.getCookieStore().clear();
        ActivityController<MainView> start = Robolectric.buildActivity(MainView.class);
        synchronized (server) { // the server answers the auto-login only after the menu is drawn
            start.setup();
            // Inside the block the login item must still show, proving the toolbar menu was drawn
            // in the logged-out state.
            assertTrue(((Toolbar) start.get().findViewById(R.id.action_bar)).getMenu().findItem(R.id.login).isVisible());
        }
        MainView next = start.get();
        // Once the lock is released the auto-login completes, the title gains the user prefix and
        // the toolbar offers logout.
        waitFor(() -> Ustcbbs.isLogin() && next.getTitle().toString().startsWith("alice@"));
        assertTrue(((Toolbar) next.findViewById(R.id.action_bar)).getMenu().findItem(R.id.logout).isVisible());
    }

    @Test
    public void logoutAndExitEndTheServerSession() throws Exception {
        login("alice", "alice123");
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        assertEquals(1, server.sessions.size());
        // Back opens an exit confirmation; confirming it must empty the server's session table,
        // clear the login flag and finish the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.sessions.isEmpty() && !Ustcbbs.isLogin());
        assertTrue(main.isFinishing());
        assertEquals("瀚海星云", main.getTitle().toString());
        assertTrue(menuShows(main, R.id.login));
    }
}
