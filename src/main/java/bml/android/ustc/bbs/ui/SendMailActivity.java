/*
 * Lets the user write a mail whose subject, recipient and body come pre-filled from the starting
 * intent, and sends it in a background SendMail task when the send item is chosen. A progress
 * dialog covers the send, and cancelling the dialog cancels the task. On success the activity
 * returns RESULT_OK and finishes; on failure it stays open and shows the error text.
 */
package bml.android.ustc.bbs.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.UstcbbsException;

import com.umeng.analytics.MobclickAgent;

public class SendMailActivity extends BaseActivity {
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_mail);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String to = intent.getStringExtra("to");
		String content = intent.getStringExtra("content");
		((EditText) findViewById(R.id.post_mail_subject)).setText(title);
		((EditText) findViewById(R.id.mail_to)).setText(to);
		((EditText) findViewById(R.id.post_mail_content)).setText(content);
		// Focus goes to the first empty field, subject before recipient, and otherwise to the
		// body; title and to must be present as extras, because equals is called on them.
		if(title.equals("")){
			((EditText) findViewById(R.id.post_mail_subject)).requestFocus();
		}else if(to.equals("")){
			((EditText) findViewById(R.id.mail_to)).requestFocus();
		}else{
			((EditText) findViewById(R.id.post_mail_content)).requestFocus();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Id 2 is the send action that onOptionsItemSelected matches.
		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, 2, 1, "发送").setIcon(
						R.drawable.ic_menu_send), MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MobclickAgent.onEvent(this, getClass().getSimpleName(), (String)item.getTitle());
		boolean ret = false;
		switch (item.getItemId()) {
		case 2: {
			String title = ((EditText) SendMailActivity.this
					.findViewById(R.id.post_mail_subject)).getText()
					.toString();
			String author = ((EditText) SendMailActivity.this
					.findViewById(R.id.mail_to)).getText().toString();
			String content = ((EditText) SendMailActivity.this
					.findViewById(R.id.post_mail_content)).getText()
					.toString();
			final SendMail sm = new SendMail();

			// Kept in a field so that onPostExecute, running later, can dismiss it.
			pd = new ProgressDialog(SendMailActivity.this);
			pd.setMessage("正在发送...");
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the
					// activity stays open and shows no result.
					sm.cancel(true);
				}
			});
			pd.show();
			sm.execute(title,author,content);
			break;
		}
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	private class SendMail extends AsyncTask<String, Void, String> {
		/**
		 * Written on the background thread when sending fails and read in onPostExecute; null
		 * means the mail went out.
		 */
		private String errMsg;

		@Override
		protected String doInBackground(String... params) {
			try {
				String title=params[0];
				String author=params[1];
				String content=params[2];
				
				Ustcbbs.sendMail(title, author, content);
			} catch (UstcbbsException e) {
				errMsg = e.getLocalizedMessage();
				e.printStackTrace();
			}
			// The returned string is always the same, so success or failure is told only by
			// errMsg.
			return "执行完毕";
		}

		
		// can use UI thread here
		@Override
		protected void onPostExecute(final String result) {
			// Runs on the UI thread, so it can dismiss the dialog and finish the activity or show
			// the error toast.
			pd.dismiss();
			if (errMsg == null) {
				Intent i = new Intent();
				setResult(RESULT_OK, i);
				finish();
			} else {
				Toast.makeText(SendMailActivity.this, errMsg, Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
