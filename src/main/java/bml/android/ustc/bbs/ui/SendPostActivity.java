/*
 * Composes a new post, a reply or an edit on a board, chosen by the "mode" intent extra. onCreate
 * copies the extras into fields and pre-fills the form. The menu action copies the typed title and
 * body back into those same fields and starts GetContent, which reads them on a background thread
 * to call the matching Ustcbbs method. A progress dialog covers the wait, and on success the
 * activity returns RESULT_OK and closes.
 */
package bml.android.ustc.bbs.ui;

import android.app.AlertDialog;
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

import bml.android.ustc.bbs.HtmlUtil;
import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.UstcbbsException;

import com.umeng.analytics.MobclickAgent;

import java.util.regex.Pattern;

public class SendPostActivity extends BaseActivity implements DialogInterface.OnClickListener {
    EditText etTitle, etContent;
    ProgressDialog pd;
    String title, content, board, mode, fn, threadid;
    GetContent gc;
    private String file;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.post_article);
	etContent = ((EditText) findViewById(R.id.content));
	etTitle = ((EditText) findViewById(R.id.subject));
	Intent it = getIntent();
	title = it.getStringExtra("title");
	content = it.getStringExtra("content");
	fn = it.getStringExtra("fn");
	mode = it.getStringExtra("mode");
	file = it.getStringExtra("file");
	board = it.getStringExtra("board");
	// Reply keeps the passed title with an empty body, edit also restores the old body, and any
	// other mode starts on the blank title field.
	if (mode.equals("reply")) {
	    etTitle.setText(title);
	    etContent.requestFocus();
	} else if (mode.equals("edit")) {
	    etTitle.setText(title);
	    etContent.requestFocus();
	    etContent.setText(content);
	} else {
	    etTitle.requestFocus();
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	menu.clear();
	// Edit mode gets a save item (id 3) and every other mode a send item (id 2); both ids share
	// one handler in onOptionsItemSelected.
	if (mode.equals("edit")) {
	    MenuItemCompat.setShowAsAction(menu.add(0, 3, 1, "保存").setIcon(
		    R.drawable.ic_menu_save),
		    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	} else {
	    MenuItemCompat.setShowAsAction(menu.add(0, 2, 1, "发表").setIcon(
		    R.drawable.ic_menu_send),
		    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	}
	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	MobclickAgent.onEvent(this, getClass().getSimpleName(), (String) item.getTitle());
	switch (item.getItemId()) {
	case 2:
	case 3:
	    title = etTitle.getText().toString();
	    content = etContent.getText().toString();
	    // Only an exactly empty title is refused here; a title made of spaces passes and is sent.
	    if (title.equals("")) {
		Toast.makeText(this, "标题不能为空！", Toast.LENGTH_SHORT).show();
		etTitle.requestFocus();
	    } else {
		gc = new GetContent();
		pd = new ProgressDialog(this);
		if (mode.equals("edit")) {
		    pd.setMessage("正在保存...");
		} else {
		    pd.setMessage("正在发送...");
		}
		// Cancelling the dialog cancels the task, and a cancelled AsyncTask skips onPostExecute,
		// so no success toast or finish follows.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {
			gc.cancel(true);
		    }
		});
		pd.show();
		gc.execute();
	    }
	    return false;
	case 4:
	    new AlertDialog.Builder(this).setItems(new String[] { "拍照", "图库" }, this).show();
	    return false;
	default:
	    return super.onOptionsItemSelected(item);
	}
    }

    private class GetContent extends AsyncTask<Void, Integer, String> {
	private String errMsg;

	protected String doInBackground(Void... urls) {
	    try {
		if (mode.equals("reply")) {
		    // Replies need a thread id rather than fn, so the reply form for this board and fn is
		    // fetched first and the digits of its threadid field are extracted.
		    String html = Ustcbbs.getHtml("GET", "bbspst?board=" + board + "&fn=" + fn);
		    threadid = HtmlUtil.getFirstContent(html,
						        Pattern.compile("id=\"threadid\"\\svalue=\"(\\d*)\""));
		    Ustcbbs.replyPost(board, threadid, title, content);
		} else if (mode.equals("send")) {
		    Ustcbbs.sendPost(board, title, content);
		} else if (mode.equals("edit")) {
		    Ustcbbs.editPost(board, title, content, file);
		}
	    } catch (UstcbbsException e) {
		errMsg = e.getLocalizedMessage();
		e.printStackTrace();
	    }

	    return "执行完毕";
	}

	protected void onProgressUpdate(Integer... progress) {
	}

	protected void onPostExecute(String result) {
	    pd.dismiss();
	    if (errMsg == null) {
		if (mode.equals("edit")) {
		    Toast.makeText(SendPostActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
		} else {
		    Toast.makeText(SendPostActivity.this, "发送成功！", Toast.LENGTH_SHORT).show();
		}
		Intent i = new Intent();
		// On failure this branch is skipped and the activity stays open with the typed text
		// intact, so the menu action can be tried again.
		setResult(RESULT_OK, i);
		finish();
	    } else {
		Toast.makeText(SendPostActivity.this, errMsg, Toast.LENGTH_LONG).show();
	    }
	}
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	Toast.makeText(this, String.valueOf(which), Toast.LENGTH_SHORT).show();
    }

}
