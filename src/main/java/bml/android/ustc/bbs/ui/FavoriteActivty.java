/*
 * Shows the user's favorite boards in a pull-to-refresh list, where tapping a row opens that board
 * and a context menu deletes it. Two parallel lists are kept: data holds board names and display
 * holds the labels the adapter shows, at matching indices. refresh() starts GetContent, which
 * fetches the list through Ustcbbs.getFavorite off the UI thread and rebuilds both lists in
 * onPostExecute. A delete runs DelFavTask, and a RESULT_OK from onActivityResult appends one
 * board. vEmpty, with its tip text and retry button, acts as the list's empty view.
 */
package bml.android.ustc.bbs.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.UstcbbsException;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FavoriteActivty extends BaseActivity {

	/**
	 * pd and gc are replaced on each refresh, and pdDel and dft on each delete.
	 */
	ProgressDialog pd;
	ProgressDialog pdDel;
	DelFavTask dft;
	GetContent gc;
	private PullToRefreshListView pullToRefreshListView;
	private Button btnRetry;
	private View vEmpty;

	/**
	 * Looks the widget up by id on every call, which gives the same view that is stored in
	 * pullToRefreshListView.
	 */
	private PullToRefreshBase<ListView> getPullToRefreshListView() {
		return (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
	}

	/**
	 * The inner ListView, which is used for header counts and scrolling.
	 */
	private ListView getListView() {
		return getPullToRefreshListView().getRefreshableView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_with_page);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);

		// Inflated with no parent and then added beside the list in the list's parent, so it
		// appears only once it is set as the empty view.
		vEmpty = LayoutInflater.from(this).inflate(R.layout.empty, null);
		vEmpty.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		vEmpty.setVisibility(View.GONE);

		// The empty tip starts hidden and blank; the loader fills in either the default message or
		// the error text and shows it.
		tvEmptyTip = (TextView) vEmpty.findViewById(R.id.tv_empty_tip);
		tvEmptyTip.setVisibility(View.INVISIBLE);
		tvEmptyTip.setText("");

		// Retry runs refresh(), which builds a new dialog and a new task.
		btnRetry = (Button) vEmpty.findViewById(R.id.btn_retry);
		btnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		((ViewGroup)pullToRefreshListView.getParent()).addView(vEmpty);
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions include header views, so with one header, tapping the first board
				// gives position 1, which maps to data index 0.
				position -= getListView().getHeaderViewsCount();
				Ustcbbs.viewBoard(FavoriteActivty.this, data.get(position));

			}
		});
		pullToRefreshListView.getRefreshableView()
				.setOnCreateContextMenuListener(
						new View.OnCreateContextMenuListener() {

							@Override
							public void onCreateContextMenu(ContextMenu menu,
									View v, ContextMenu.ContextMenuInfo menuInfo) {
								menu.setHeaderTitle("菜单");
								// Item id 1 is the id that onContextItemSelected treats as delete.
								menu.add(0, 1, 0, deleteItem);
							}

						});

		setTitle("版块收藏");
		display = new ArrayList<String>();

		// The adapter is bound to display, not data, so both lists must change together for an
		// index to name the same board.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, display);
		pullToRefreshListView.getRefreshableView().setAdapter(adapter);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Formats the current time as an abbreviated date and time for the pull
						// header.
						String label = DateUtils.formatDateTime(
								FavoriteActivty.this,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						refresh();
					}
				});

		// Resolves the platform's action bar title id at runtime; the title view may not be found,
		// so the listener is attached only when it exists.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title",
				"id", "android");

		// tapping the action bar title scrolls the list back to the top
		TextView titleView = (TextView) findViewById(titleId);
		if (titleView != null) {
			titleView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getListView().smoothScrollToPosition(0, 0);
				}

			});
		}
		refresh();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shown as the empty tip after a load or a delete that ends without an error.
	 */
	String defaultEmptyMsg = "收藏夹列表为空，您可以通过按菜单键添加收藏项。";

	/**
	 * Each call makes a new AsyncTask, because a task instance can be executed only once.
	 */
	private void refresh() {

		pd = new ProgressDialog(this);
		pd.setMessage("载入中，请稍侯...");
		gc = new GetContent();
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// A cancelled AsyncTask does not reach onPostExecute, so the lists keep their old
				// contents and the empty view shows the cancel message.
				gc.cancel(true);
				tvEmptyTip.setText("已取消内容载入，您可以通过按菜单键重新载入。");
				pullToRefreshListView.setEmptyView(vEmpty);

			}
		});

		// The loading view appears only when nothing is listed yet, so a refresh over existing
		// rows keeps them visible; onPostExecute hides it.
		if (adapter.isEmpty()) {
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}
		gc.execute();

	}

	/**
	 * Fetches into its own list in the background and hands the result to the shared lists only on
	 * the UI thread.
	 */
	private class GetContent extends AsyncTask<Void, Integer, String> {

		String errMsg;
		/** The fetched names, taken into data on the UI thread. */
		List<String> fetched = new ArrayList<String>();

		protected String doInBackground(Void... v) {

			try {
				// When fetching fails, fetched has already been cleared and errMsg is set; data and
				// display are still rebuilt from whatever fetched holds.
				getdata(fetched);
			} catch (UstcbbsException e) {
				// errMsg later picks the empty tip text and decides whether a toast is shown.
				errMsg = e.getLocalizedMessage();
				e.printStackTrace();
			}
			// onPostExecute does not read this string; the outcome is carried by errMsg.
			return "执行完毕";
		}

		protected void onProgressUpdate(Integer... values) {

		}

		protected void onPostExecute(String result) {
			pd.dismiss();
			// data and display, the adapter's list, change here on the UI thread, just before the
			// adapter is notified below.
			data.clear();
			data.addAll(fetched);
			display.clear();

			// Builds each label from the board's Chinese name, for example board "abc" with
			// Chinese name C becomes "C(abc)", and a board with no Chinese name is shown as "abc".
			for (String str : data) {
				String b = Ustcbbs.getBoardChineseName(FavoriteActivty.this,
						str);
				String d;
				if (b != null)
					d = b + "(" + str + ")";
				else
					d = str;
				display.add(d);
			}
			// The tip text is always set, but the list only shows vEmpty when display is empty.
			if (errMsg == null)
				tvEmptyTip.setText(defaultEmptyMsg);
			else
				tvEmptyTip.setText(errMsg);
			tvEmptyTip.setVisibility(View.VISIBLE);
			pullToRefreshListView.setEmptyView(vEmpty);
			// The toast appears only when rows are present, because an empty list already shows
			// the error in the tip.
			if (!display.isEmpty() && errMsg != null)
				Toast.makeText(FavoriteActivty.this, errMsg, Toast.LENGTH_SHORT)
						.show();
			findViewById(R.id.loading).setVisibility(View.GONE);
			if (adapter != null) {
				getListView().requestLayout();
				adapter.notifyDataSetChanged();
			}
			// Ends the pull indicator whether the load began from a pull, the retry button or
			// onCreate.
			getPullToRefreshListView().onRefreshComplete();

		}
	}

	ArrayAdapter<String> adapter;
	List<String> display;
	List<String> data = new ArrayList<String>();
	TextView tvEmptyTip;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only RESULT_OK is handled: the "bn" extra is appended to both lists locally, without a
		// new fetch.
		switch (resultCode) {
		case RESULT_OK:
			String str = intent.getStringExtra("bn");
			data.add(str);
			String b = Ustcbbs.getBoardChineseName(this, str);
			String d;
			if (b != null)
				d = b + "(" + str + ")";
			else
				d = str;
			display.add(d);
			if (adapter != null) {
				getListView().requestLayout();
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	private String deleteItem = "删除";

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Logs the chosen menu title as an analytics event under this class's simple name.
		MobclickAgent.onEvent(this, getClass().getSimpleName(), (String) item
				.getTitle());
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int pos = info.position;
		// Applies the same header offset as the item click handler.
		pos -= getListView().getHeaderViewsCount();
		switch (item.getItemId()) {
		case 1:
			// Deletion is skipped when the adjusted position equals ListView.INVALID_POSITION.
			if (pos != ListView.INVALID_POSITION) {
				dft = new DelFavTask();
				pdDel = new ProgressDialog(this);
				pdDel.setMessage("正在删除...");
				pdDel.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dft.cancel(true);
					}
				});
				pdDel.show();
				dft.execute(pos);
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 获取收藏列表并写入data
	 * 
	 * @return data
	 * @throws UstcbbsException
	 */
	public List<String> getdata(List<String> data) throws UstcbbsException {
		// The parameter hides the data field; GetContent passes in its own fetched list, so the
		// field is not touched here.
		data.clear();
		List<String> ls = Ustcbbs.getFavorite();
		for (int i = 0; i < ls.size(); i++) {
			data.add(ls.get(i));
		}
		return data;
	}

	private class DelFavTask extends AsyncTask<Integer, Integer, String> {
		String errMsg;
		/**
		 * Keeps the index from doInBackground so that onPostExecute removes the same entry from
		 * both lists.
		 */
		int pos;

		protected String doInBackground(Integer... v) {
			try {
				pos = v[0];
				// The list entries are removed (on the UI thread) only after the server delete
				// succeeds; an exception skips both removals, so the lists stay matched.
				Ustcbbs.delFavorite(data.get(pos));
			} catch (UstcbbsException e) {
				errMsg = e.getLocalizedMessage();
				e.printStackTrace();
			}
			return "执行完毕";
		}

		protected void onPostExecute(String result) {
			pdDel.dismiss();
			if (errMsg == null) {
				data.remove(pos);
				display.remove(pos);
				tvEmptyTip.setText(defaultEmptyMsg);
				Toast.makeText(FavoriteActivty.this, "成功删除！",
						Toast.LENGTH_SHORT).show();
			} else
				tvEmptyTip.setText(errMsg);
			// The empty view is attached again so the tip appears if the last board was removed.
			pullToRefreshListView.setEmptyView(vEmpty);
			if (!display.isEmpty() && errMsg != null)
				Toast.makeText(FavoriteActivty.this, errMsg, Toast.LENGTH_SHORT)
						.show();
			if (adapter != null) {
				getListView().requestLayout();
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MobclickAgent.onEvent(this, getClass().getSimpleName(), (String) item
				.getTitle());
		switch (item.getItemId()) {
		default:
			break;
		}
		// No item is consumed here.
		return false;
	}

}
