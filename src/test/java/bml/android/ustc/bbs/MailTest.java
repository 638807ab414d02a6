/*
 * Exercises the mailbox list, the mail reader, the send screen and the paged mail loader against
 * the test server for a logged-in alice with 25 inbox mails. Static helpers find the shown
 * MailBoxFragment, switch boxes through the action-bar list, and complete a SendMailActivity that
 * another screen started. inbox reads a user's inbox straight from the server, so each action is
 * checked where it lands. The cases cover paging to older mails, marking read, deleting a
 * selection, reply, forward, copy and delete from the reader, sending, and the loader's index
 * counting.
 */
package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bbsstub.BbsServer;
import bml.android.ustc.bbs.data.Mail;
import bml.android.ustc.bbs.data.MailBox;
import bml.android.ustc.bbs.ui.InfoCenterActivity;
import bml.android.ustc.bbs.ui.MailActivity;
import bml.android.ustc.bbs.ui.MailBoxFragment;
import bml.android.ustc.bbs.ui.MainView;
import bml.android.ustc.bbs.ui.SendMailActivity;
import bml.android.ustc.bbs.util.loader.MailListLoader;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class MailTest extends AppTest {

    static MailBoxFragment box(InfoCenterActivity activity) {
        // Returns null until the fragment is attached, which pick waits out.
        return (MailBoxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Picks a box in the action bar's list and waits until it is shown. */
    static void pick(InfoCenterActivity activity, int position, String mbox) {
        waitFor(() -> box(activity) != null);
        // Calls the navigation callback directly, passing the position as both position and id, as
        // a selection in the list would.
        activity.onNavigationItemSelected(position, position);
        // Waits until the fragment reports the wanted box and has a view, so callers can read its
        // rows at once.
        waitFor(() -> box(activity).getMailBox().getMbox().equals(mbox) && box(activity).getView() != null);
    }

    /** Sends what a screen asked SendMailActivity for, to the given recipient if one is given. */
    static SendMailActivity send(Activity from, String to) {
        // Each call consumes one started intent; building SendMailActivity from it carries over
        // what the calling screen filled in, such as a reply title.
        Intent request = shadowOf(from).getNextStartedActivity();
        SendMailActivity send = Robolectric.buildActivity(SendMailActivity.class, request).setup().get();
        if (to != null)
            ((EditText) send.findViewById(R.id.mail_to)).setText(to);
        // Resetting toasts first lets the wait below tell a fresh failure toast from an older one.
        ShadowToast.reset();
        send.onOptionsItemSelected(new RoboMenuItem(2));
        // The wait ends on either outcome: the send screen finishing on success or a toast on
        // failure.
        waitFor(() -> send.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return send;
    }

    List<BbsServer.Mail> inbox(String user) {
        return server.box(user, "inbox");
    }

    @Test
    public void mailboxListsOlderMailsOpensAndDeletesSeveral() throws Exception {
        login("alice", "alice123");
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        Intent open = UserCentreTest.tap(main, 0);
        InfoCenterActivity activity = Robolectric.buildActivity(InfoCenterActivity.class, open).setup().get();
        waitFor(() -> box(activity) != null && box(activity).getView() != null);
        // The first page shows 20 rows, newest first: index 25, from bob, status "N".
        ListView lv = rows(activity.getWindow().getDecorView(), 20);
        Mail newest = (Mail) row(lv, 0);
        assertEquals(25, newest.getIndex());
        assertEquals("N", newest.getStatus());
        assertEquals("bob", newest.getAuthor());

        PullToRefreshListView plv = (PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_listview);
        // A scroll reaching the last item followed by an idle state acts like the user reaching
        // the end, which loads the next page.
        plv.onScroll(lv, 0, lv.getCount(), lv.getCount());
        plv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page brings the remaining five, ending at index 1; one more end-scroll finds
        // nothing and says so in a toast.
        rows(activity.getWindow().getDecorView(), 25);
        assertEquals(1, ((Mail) row(lv, 24)).getIndex());
        plv.onScroll(lv, 0, lv.getCount(), lv.getCount());
        plv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> "没有更多信件了".equals(ShadowToast.getTextOfLatestToast()));

        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(MailActivity.class.getName(), read.getComponent().getClassName());
        // Opening a mail clears the status on the same Mail object the list shows.
        assertEquals("", newest.getStatus());

        MailBoxFragment fragment = box(activity);
        WriteTest.cab(fragment, lv, 0, R.id.selectall);
        // The long click on the fourth data row, header count plus 3, comes between select-all and
        // delete.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getHeaderViewsCount() + 3, 0);
        WriteTest.cab(fragment, lv, 0, R.id.delete);
        // Only data rows are counted, without headers or footers; two remain, and the wait below
        // checks the server kept the same two.
        assertEquals(2, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
        waitFor(() -> inbox("alice").size() == 2);

        // Position 2 in the box list is the junk box, which holds one mail.
        pick(activity, 2, "junkbox");
        ListView junk = rows(activity.getWindow().getDecorView(), 1);
        assertEquals("广告", ((Mail) row(junk, 0)).getTitle());
    }

    @Test
    public void mailOpensRepliesForwardsCopiesAndIsDeleted() throws Exception {
        login("alice", "alice123");
        MailBox inbox = new MailBox("inbox");
        Mail mail = inbox.getMails(-1).get(0);
        synchronized (server) { // the reader leaves before the mail comes
            // This first reader is destroyed before its load can finish; the test then continues
            // with a second reader of the same mail.
            Robolectric.buildActivity(MailActivity.class, new Intent().putExtra("mail", mail)).setup().destroy();
        }
        MailActivity activity = Robolectric.buildActivity(MailActivity.class, new Intent().putExtra("mail", mail)).setup().get();
        TextView content = (TextView) activity.findViewById(R.id.mail_content);
        waitFor(() -> content.getText().length() > 0);
        assertEquals("第 25 封信的内容。\n第二行。", content.getText().toString());
        assertEquals("信件 25", ((TextView) activity.findViewById(R.id.mail_title)).getText().toString());
        assertEquals("bob", activity.getTitle().toString());
        // Reading must also mark the mail read on the server; index 24 there is mail 25, as the
        // loader test below confirms.
        assertTrue(!inbox("alice").get(24).unread);

        android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Item 2 starts a reply; sending with no recipient keeps the prefilled one, so the reply
        // lands last in bob's inbox with a "Re: " title.
        fragment.onOptionsItemSelected(new RoboMenuItem(2));
        assertTrue(send(activity, null).isFinishing());
        BbsServer.Mail reply = inbox("bob").get(inbox("bob").size() - 1);
        assertEquals("Re: 信件 25", reply.title);
        assertEquals("alice", reply.author);

        fragment.onOptionsItemSelected(new RoboMenuItem(5));
        // peek leaves the forward intent queued so send() can still take it; the forwarded text
        // reaches carol with the body at its start.
        Intent forward = shadowOf(activity).peekNextStartedActivity();
        assertEquals("Fw: 信件 25", forward.getStringExtra("title"));
        send(activity, "carol");
        assertTrue(inbox("carol").get(0).text.startsWith("第 25 封信的内容。\n第二行。"));

        // Item 4 copies the body to the clipboard.
        fragment.onOptionsItemSelected(new RoboMenuItem(4));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("第 25 封信的内容。\n第二行。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Item 3 deletes: the reader finishes with RESULT_OK and the server inbox drops to 24.
        fragment.onOptionsItemSelected(new RoboMenuItem(3));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        waitFor(() -> inbox("alice").size() == 24);
    }

    @Test
    public void newMailIsDeliveredAndAnUnknownRecipientRefused() throws Exception {
        login("alice", "alice123");
        InfoCenterActivity activity = Robolectric.buildActivity(InfoCenterActivity.class).setup().get();
        // The sent box is picked here so the one successful send can be counted in it.
        pick(activity, 1, "sentbox");
        box(activity).onOptionsItemSelected(new RoboMenuItem(2));
        // The server refuses an unknown recipient; its message shows as a toast and the send
        // screen stays open.
        SendMailActivity failed = send(activity, "nobody");
        assertEquals("错误的收信人帐号", ShadowToast.getTextOfLatestToast());
        assertTrue(!failed.isFinishing());
        box(activity).onOptionsItemSelected(new RoboMenuItem(2));
        send(activity, "bob");
        assertEquals("alice", inbox("bob").get(0).author);
        assertEquals(1, server.box("alice", "sentbox").size());
    }

    @Test
    public void mailPagesCountDownFromTheNewestAndStopAtTheOldest() throws Exception {
        login("alice", "alice123");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MailBox box = new MailBox("inbox");
        // Without a start index the loader returns the newest 20, counting down from 25 to 6.
        List<Mail> newest = new MailListLoader(activity, box).loadInBackground();
        assertEquals(20, newest.size());
        assertEquals(6, newest.get(19).getIndex());
        assertTrue(newest.get(0).getUrl().startsWith("bbsmailcon?file="));
        assertEquals(newest.get(0).getFile(), server.box("alice", "inbox").get(24).file);
        // Starting at 5 returns mails 5 down to 1; starting at 22 gives 22, 21, 20, so the third
        // is 20; starting at 0 gives an empty list.
        List<Mail> older = new MailListLoader(activity, box, 5).loadInBackground();
        assertEquals(5, older.size());
        assertEquals(5, older.get(0).getIndex());
        assertEquals(1, older.get(4).getIndex());
        assertEquals(20, new MailListLoader(activity, box, 22).loadInBackground().get(2).getIndex());
        assertTrue(new MailListLoader(activity, box, 0).loadInBackground().isEmpty());
    }
}
