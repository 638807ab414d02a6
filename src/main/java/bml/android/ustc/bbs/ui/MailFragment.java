/*
 * Displays one mail and offers reply, delete, copy and forward from the options menu. The Mail is
 * kept in a field, saved as a Parcelable in the instance state and restored in onCreate. Each time
 * the view is created a background task fetches the mail's content, then fills the title, author,
 * date and content views through the activity. Delete starts a background delete thread, returns
 * RESULT_OK to the caller and finishes the activity without waiting.
 */
package bml.android.ustc.bbs.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.UstcbbsException;
import bml.android.ustc.bbs.data.Mail;
import bml.android.ustc.bbs.util.ToastUtil;

import com.umeng.analytics.MobclickAgent;

/**
 * 邮件内容的的Fragment
 * 
 */
public class MailFragment extends BaseFragment {
	/**
	 * 当前显示的邮件
	 */
	Mail mail;

	public MailFragment(Mail mail) {
		setMail(mail);
	}

	/**
	 * Leaves the mail null; onCreate restores it when a saved state exists.
	 */
	public MailFragment() {
		setMail(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result, such as a sent reply or forward, is toasted as a successful send.
		if (resultCode == Activity.RESULT_OK) {
			Toast.makeText(getActivity(), "发送成功！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mail = savedInstanceState.getParcelable("mail");
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The mail is stored under the same key that onCreate reads back.
		savedInstanceState.putParcelable("mail", getMail());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The returned view starts out without content; the task below fills it once the fetch
		// ends.
		View v = inflater.inflate(R.layout.mail, null, true);

		// 异步读取邮件内容
		new MailContentAsyncTask().execute(mail);
		return v;
	}

	/**
	 * 读取邮件内容
	 * 
	 * 
	 */
	public class MailContentAsyncTask extends AsyncTask<Mail, Void, Mail> {

		@Override
		protected Mail doInBackground(Mail... params) {
			// fetchContent fills this same Mail object in place; on failure the error is toasted
			// and the mail is still returned, so its existing fields are shown.
			Mail mail = params[0];
			try {
				mail.fetchContent();
			} catch (UstcbbsException e) {
				// The fragment may be detached while the fetch runs, so the toast is skipped
				// without an activity.
				Activity activity = getActivity();
				if (activity != null)
					ToastUtil.toastOnUiThread(activity,
							e.getLocalizedMessage());
				e.printStackTrace();
			}
			return mail;
		}

		@Override
		protected void onPostExecute(Mail result) {
			// Views are looked up through the activity, so the mail layout must already be
			// attached to it; a screen already left has nothing to fill.
			if (getActivity() == null)
				return;
			// Reads the fragment's `mail` field, the same object that was passed to execute,
			// rather than `result`.
			getActivity().findViewById(R.id.mail_loading).setVisibility(
					View.GONE);
			((TextView) getActivity().findViewById(R.id.mail_title))
					.setText(mail.getTitle());
			((TextView) getActivity().findViewById(R.id.mail_author))
					.setText(mail.getAuthor());
			((TextView) getActivity().findViewById(R.id.mail_date)).setText(mail.getDate());
			((TextView) getActivity().findViewById(R.id.mail_title)).getPaint()
					.setFakeBoldText(true);
			((TextView) getActivity().findViewById(R.id.mail_content))
					.setText(mail.getContent());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Ids 2 to 5 are the cases handled in onOptionsItemSelected; the third argument orders
		// them.
		MenuItem item = menu.add(Menu.NONE, 2, 1, "回复").setIcon(
				R.drawable.ic_action_reply_dark);
		MenuItemCompat.setShowAsAction(item,
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItem item1 = menu.add(Menu.NONE, 3, 2, "删除").setIcon(
				R.drawable.ic_menu_delete);
		MenuItemCompat.setShowAsAction(item1,MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItem item2 = menu.add(Menu.NONE, 4, 3, "复制").setIcon(
				R.drawable.ic_menu_copy_holo_dark);
		MenuItemCompat.setShowAsAction(item2,MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItem item3 = menu.add(Menu.NONE, 5, 4, "转发").setIcon(
				R.drawable.ic_action_forward);
		MenuItemCompat.setShowAsAction(item3,MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MobclickAgent.onEvent(getActivity(), getClass().getSimpleName(),
				(String) item.getTitle());

		switch (item.getItemId()) {
		case 2:
			Ustcbbs.replyMail(this, mail);
			break;
		case 3:
			// RESULT_OK is set and the screen closed at once, without waiting for the delete
			// thread.
			new Ustcbbs.DeleteMailThread(getActivity(), mail).start();
			Intent i = new Intent();
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
			break;
		case 4:
			// Copying runs only after the content has been fetched; otherwise nothing happens.
			if (mail.getContent() != null) {
				Ustcbbs.copy(getActivity(), mail.getContent());
				Toast.makeText(getActivity(), "已复制到剪切板！", Toast.LENGTH_SHORT).show();
			}
			break;
		case 5:
			Ustcbbs.fwdMail(this, mail);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return false;
	}

	public Mail getMail() {
		return mail;
	}

	public void setMail(Mail mail) {
		this.mail = mail;
	}

}
