/*
 * Shows the hot boards list in a pull-to-refresh list and reloads it when the view is created and
 * on each pull. refresh starts a GetContent task whose doInBackground fetches boards from
 * Ustcbbs.getHotBoards off the UI thread. onPostExecute, back on the UI thread, stores them in
 * boardList and rebuilds the boards map list that the SimpleAdapter reads, then shows an empty tip
 * or a toast for errors. Row clicks and the favourite context menu index boardList by list
 * position less header rows, so boardList and boards must stay in the same order.
 */
package bml.android.ustc.bbs.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.UstcbbsException;
import bml.android.ustc.bbs.data.Board;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotBoardsFragment extends BaseFragment implements
		AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<ListView> {

	TextView tvEmptyTip;
	/**
	 * Stays null until the first successful load; its order matches the rows in boards.
	 */
	List<Board> boardList = null;
	/**
	 * Backing list of the adapter; List2Map refills it in place rather than replacing it, so the
	 * adapter keeps seeing the current rows.
	 */
	List<Map<String, Object>> boards = new ArrayList<Map<String, Object>>();
	SimpleAdapter adapter;
	ProgressDialog pd;
	GetContent gc;
	/**
	 * Shown in the empty tip when a load succeeds but returns no boards.
	 */
	String defaultEmptyMsg = "热门板块列表为空！";

	public HotBoardsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview_with_page, null, true);

		PullToRefreshListView hotBoards = (PullToRefreshListView) view
				.findViewById(R.id.pull_to_refresh_listview);
		hotBoards.setPadding(0, 0, 0, 0);
		// Each row's map keys chineseName, name and popularity fill the title, left and right text
		// views, in that order.
		adapter = new SimpleAdapter(getActivity(), boards,
				R.layout.posts_listitem, new String[] { "chineseName", "name",
						"popularity" },
				new int[] { R.id.tv_post_title, R.id.tv_post_left,
						R.id.tv_post_right });
		// 若数据为空，则显示字段信息
		hotBoards.setAdapter(adapter);
		// The tip stays blank until a load ends, then tells of an empty list or the error.
		tvEmptyTip = (TextView) view.findViewById(R.id.tv_empty_tip);
		tvEmptyTip.setText("");
		hotBoards.setEmptyView(tvEmptyTip);
		hotBoards.setOnItemClickListener(this);
		hotBoards.setOnRefreshListener(this);

		// 注册到上下文菜单上
		registerForContextMenu(hotBoards.getRefreshableView());

		// Starts the first load as soon as the view exists.
		refresh();

		// Looks up the platform's action bar title view by resource name; when it is found,
		// tapping the title scrolls the list back to the top, and when it is not, no listener is
		// set.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title",
				"id", "android");
		TextView titleView = (TextView) getActivity().findViewById(titleId);
		if (titleView != null) {
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getListView().smoothScrollToPosition(0, 0);
				}
			});
		}
		return view;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("菜单");
		menu.add(0, 3, 0, "收藏");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	private void refresh() {
		// A fresh dialog and task are made on every call, since an AsyncTask can run only once;
		// cancelling the dialog cancels the running task.
		pd = new ProgressDialog(getActivity());
		pd.setMessage("载入中，请稍侯...");
		gc = new GetContent();
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				gc.cancel(true);
			}
		});
		gc.execute();
	}

	/**
	 * Refills the adapter's list. Called on the UI thread in onPostExecute, just before the
	 * adapter is told of the change.
	 */
	private void List2Map(List<Board> boardList) {
		boards.clear();
		for (int i = 0; i < boardList.size(); i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("chineseName", boardList.get(i).getChineseName());
			item.put("name", boardList.get(i).getName());
			item.put("popularity", "人气：" + boardList.get(i).getPopularity());
			boards.add(item);
		}
	}

	private PullToRefreshBase<ListView> getPullToRefreshListView() {
		return (PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh_listview);
	}

	private ListView getListView() {
		return getPullToRefreshListView().getRefreshableView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions count the header rows, so these are subtracted to index boardList; with
		// one header, position 3 is board 2.
		final int pos = position - getListView().getHeaderViewsCount();
		Ustcbbs.viewBoard(getActivity(), boardList.get(pos).getName());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final int pos = menuInfo.position - getListView().getHeaderViewsCount();
		// Logs the chosen menu title to analytics before acting on it.
		MobclickAgent.onEvent(getActivity(), this.getClass().getSimpleName(),
				(String) item.getTitle());
		switch (item.getItemId()) {
		case 2:
			Ustcbbs.sendPost(this, boardList.get(pos).getName());
			break;
		case 3:
			// The favourite entry added in onCreateContextMenu runs its work on its own thread,
			// off the UI thread.
			Thread thread = new Ustcbbs.AddFavThread(getActivity(), boardList
					.get(pos).getName());
			thread.start();
			break;
		case 4:
			Ustcbbs.viewBoard(getActivity(), boardList.get(pos).getName());
			break; // 浏览/查看
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Stamps the pull header with the current date and time in abbreviated form before
		// reloading.
		String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		refresh();
	}

	/**
	 * A class to handle background tasks.
	 * 
	 */
	private class GetContent extends AsyncTask<Void, Integer, String> {
		/**
		 * Stays null on success and holds the exception's message when the fetch fails.
		 */
		String errMsg = null;
		/** The fetched boards, taken into boardList on the UI thread. */
		List<Board> fetched;

		protected String doInBackground(Void... params) {
			try {
				// Runs off the UI thread; on failure fetched stays null and errMsg records why.
				fetched = Ustcbbs.getHotBoards();
			} catch (UstcbbsException e) {
				errMsg = e.getLocalizedMessage();
				e.printStackTrace();
			}
			return "加载完毕！";
		}

		protected void onProgressUpdate(Integer... values) {
		}

		protected void onPostExecute(String result) {
			pd.dismiss();
			getView().findViewById(R.id.loading).setVisibility(View.GONE);
			// boardList is replaced only when the fetch succeeded, so a failed refresh keeps the
			// old rows.
			if (errMsg == null)
				List2Map(boardList = fetched);
			// Rows already showing get a toast for the error, while an empty list puts the error
			// or the default message in the tip. For example, a first load that fails shows the
			// error in the tip, but a later failed refresh keeps the old boards and toasts.
			if (!boards.isEmpty()) {
				if (errMsg != null)
					Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT)
							.show();
			} else
				tvEmptyTip.setText(errMsg == null ? defaultEmptyMsg : errMsg);
			adapter.notifyDataSetChanged();
			// Ends the pull indicator whether or not the load succeeded.
			getPullToRefreshListView().onRefreshComplete();
		}
	}
}
