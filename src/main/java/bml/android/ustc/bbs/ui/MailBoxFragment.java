/*
 * Shows one mailbox's mails in a pull-to-refresh list, filled by two loaders that share the
 * `items` list with the adapter. Loader 0 reloads the newest mails and loader 1 appends older ones
 * from `start`. refresh() and loadOldMails() each destroy the other loader before restarting their
 * own, and each acts only while its own loader is absent. onLoadFinished merges the result,
 * destroys the finished loader and moves `start` to just below the last mail. A long press opens a
 * contextual action mode that can delete or select all checked rows, a plain tap opens the mail,
 * and action-bar navigation switches between inbox, sentbox and junkbox.
 */
package bml.android.ustc.bbs.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.data.Mail;
import bml.android.ustc.bbs.data.MailBox;
import bml.android.ustc.bbs.ui.adapter.MailListAdapter;
import bml.android.ustc.bbs.util.ToastUtil;
import bml.android.ustc.bbs.util.loader.MailListLoader;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 邮箱的Fragment
 * 
 */
public class MailBoxFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<List<Mail>>, ActionBar.OnNavigationListener {

	private String[] mLocations;

	/**
	 * Wraps the same `items` list, so edits to `items` appear only after notifyDataSetChanged().
	 */
	private MailListAdapter mMailListAdapter;
	/**
	 * 邮件列表基
	 */
	private MailBox mbox;

	/**
	 * 下次加载旧邮件的起始索引
	 */
	int start = -1;

	/**
	 * Holds data rows only, so list positions must subtract the header count to index it.
	 */
	private ArrayList<Mail> items = new ArrayList<Mail>();

	/**
	 * Footer row holding a loading text and a spinner; the three footer methods below switch
	 * between loading, hidden and retry states.
	 */
	protected View footerView;

	/**
	 * Non-null only while the multi-select action mode is open; onDestroyActionMode resets it.
	 */
	protected ActionMode mActionMode;

	/**
	 * With no box name the fragment opens "inbox".
	 */
	public MailBoxFragment() {
		mbox=new MailBox("inbox");
	}
	public MailBoxFragment(String mbox) {
		this.mbox = new MailBox(mbox);
	}

	/**
	 * Called when the last row becomes visible, just before an older-mail load starts.
	 */
	protected void showFooterView() {
		TextView tv = (TextView) footerView.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(R.string.loading));

		View view = footerView.findViewById(R.id.refresh);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.refresh));
	}

	/**
	 * Clears the animation as well as hiding the spinner, so no animation keeps running on a gone
	 * view.
	 */
	protected void dismissFooterView() {
		footerView.findViewById(R.id.refresh).setVisibility(View.GONE);
		footerView.findViewById(R.id.refresh).clearAnimation();
		footerView.findViewById(R.id.listview_footer)
				.setVisibility(View.GONE);
	}

	/**
	 * Leaves the text visible with a retry hint but stops and hides the spinner.
	 */
	protected void showErrorFooterView() {
		TextView tv = (TextView) footerView.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText("点击载入更多...");

		View view = footerView.findViewById(R.id.refresh);
		view.clearAnimation();
		view.setVisibility(View.GONE);
	}

	/**
	 * Finishing the mode also runs onDestroyActionMode; the check below still clears choices made
	 * while no mode was open.
	 */
	public void clearActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
		if (getPullToRefreshListView() != null) {
			if (getCheckedItemCount(getListView()) > 0) {
				getListView().clearChoices();
				if (getAdapter() != null) {
					getAdapter().notifyDataSetChanged();
				}
			}
		}
	}

	private BaseAdapter getAdapter() {
		return mMailListAdapter;
	}

	/**
	 * 获取邮件列表的pulltorefreshlistview
	 * 
	 * @return
	 */
	private PullToRefreshBase<ListView> getPullToRefreshListView() {
		// Looked up through getView() on each call, so it only works while the fragment's view
		// exists.
		return ((PullToRefreshListView) getView().findViewById(
				R.id.pull_to_refresh_listview));
	}

	private ListView getListView() {
		return getPullToRefreshListView().getRefreshableView();
	}

	/**
	 * 如果选择模式开启则关闭
	 * 
	 * @return 是否关闭了
	 */
	public boolean clearActionModeIfOpen() {
		boolean res = false;
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
			res = true;
		}
		if (getPullToRefreshListView() != null) {
			if (getCheckedItemCount(getListView()) > 0) {
				getListView().clearChoices();
				if (getAdapter() != null) {
					getAdapter().notifyDataSetChanged();
				}
			}
		}
		return res;
	}

	/**
	 * Before Honeycomb it counts true values, because unchecked positions can stay in the array as
	 * false; for example {2:true, 5:false, 7:true} gives 2.
	 */
	public static int getCheckedItemCount(ListView listView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return listView.getCheckedItemCount();
		} else {
			int count = 0;
			SparseBooleanArray sba = listView.getCheckedItemPositions();
			for (int i = 0; i < sba.size(); i++)
				if (sba.valueAt(i))
					count++;
			return count;
		}
	}

	/**
	 * Drives the multi-select bar started by a long press.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.mail_select_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the framework the menu was not changed after creation.
			return false;
		}

		/**
		 * 点击选择模式菜单的事件
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int index = getListView().getCheckedItemPosition()
					- getListView().getHeaderViewsCount();
			MobclickAgent.onEvent(getActivity(), MailBoxFragment.this.getClass().getSimpleName(),
					(String) item.getTitle());
			switch (item.getItemId()) {
			case R.id.delete:
				// Collects the checked mails before removing any, so removals cannot shift the
				// indexes still being read.
				List<Mail> lm = new ArrayList<Mail>();
				SparseBooleanArray sba = getListView()
						.getCheckedItemPositions();
				for (int i = 0; i < sba.size(); i++) {
					int key = sba.keyAt(i);
					// get the object by the key.
					boolean checked = sba.get(key);
					if (checked) {
						// Converts a list position to an item index; with one header, checked
						// positions 1 and 3 pick items 0 and 2.
						lm.add(items.get(key
								- getListView().getHeaderViewsCount()));
					}
				}
				// Each mail leaves the list at once and is deleted on its own background thread,
				// without waiting for the server.
				for (Mail mail : lm) {
					items.remove(mail);
					new Ustcbbs.DeleteMailThread(getActivity(), mail).start();
				}
				mode.finish();
				getAdapter().notifyDataSetChanged();
				return true;
			case R.id.selectall:
				// Toggles select-all: with 12 positions, one header and one footer there are 10
				// data rows, and if all 10 are checked `change` is false, so every row is
				// unchecked.
				boolean change = !(getCheckedItemCount(getListView()) == getListView().getCount()
						- getListView().getHeaderViewsCount()
						- getListView().getFooterViewsCount());
				// Walks data rows only, so header and footer positions are never checked.
				for (int i = getListView().getHeaderViewsCount(); i < getListView()
						.getCount() - getListView().getFooterViewsCount(); i++) {
					getListView().setItemChecked(i, change);
				}
				mActionMode.setTitle(getCheckedItemCount(getListView())
						+ "选中");
				return true;
			default:
				break;
			}
			return false;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears checks when the mode ends by any path, such as the back button, so no rows
			// stay highlighted.
			if (getPullToRefreshListView() != null) {
				if (getCheckedItemCount(getListView()) > 0) {
					getListView().clearChoices();
					if (getAdapter() != null) {
						getAdapter().notifyDataSetChanged();
					}
				}
			}

			mActionMode = null;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 toasts a sent message and 0 a deleted one; any other code toasts an empty
		// string, and every OK result resets the page and reloads.
		if (resultCode == Activity.RESULT_OK) {
			String msg = "";
			switch (requestCode) {
			case 1:
				msg = "发送成功!";
				break;
			case 0:
				msg = "已删除！";
				break;
			}
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			mbox.setCurrentPage(-1);
			refresh();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to add the compose item.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.listview_with_page, null, true);
		// Starts loader 0 or reattaches this fragment to an existing one, for example one kept
		// across recreation.
		getLoaderManager().initLoader(0, null, this);
		if (getLoaderManager().getLoader(0) != null) {
			getLoaderManager().initLoader(0, null, this);
		}
		// Reattaches an older-mail load the loader manager still holds, so its result still
		// reaches onLoadFinished.
		if (getLoaderManager().getLoader(1) != null) {
			getLoaderManager().initLoader(1, null, this);
		}
		footerView = inflater.inflate(R.layout.listview_footer_layout, null);

		PullToRefreshListView plv = ((PullToRefreshListView) v
				.findViewById(R.id.pull_to_refresh_listview));
		ListView lv = plv.getRefreshableView();
		// Added here, before setPulltorefreshListView sets the adapter, which older ListView
		// versions require for footers.
		lv.addFooterView(footerView);
		footerView.setClickable(false);
		lv.setFooterDividersEnabled(false);

		// The footer stays hidden until paging starts.
		dismissFooterView();

		setPulltorefreshListView(v);

		return v;
	}

	/**
	 * Wires paging, pull-to-refresh, retry, the adapter and the click handlers onto the inflated
	 * view.
	 */
	public void setPulltorefreshListView(View v) {
		PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) v
				.findViewById(R.id.pull_to_refresh_listview);
		ListView mailList = pullToRefreshListView
				.getRefreshableView();

		pullToRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						showFooterView();
						loadOldMails();
					}

				});

		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Records the time of the pull as the list's last-updated label.
						String label = DateUtils.formatDateTime(
								getActivity().getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						refresh();
					}

				});

		// Built through adapterFor so a subclass can supply another adapter over the same `items`.
		mMailListAdapter = adapterFor(items);
		mailList.setAdapter(mMailListAdapter);
		((TextView) v.findViewById(R.id.tv_empty_tip)).setText("信箱为空");
		// Retry hides the empty view, shows the loading view and reloads the newest mails.
		Button btnRetry = (Button) v.findViewById(R.id.btn_retry);
		btnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getView().findViewById(R.id.empty).setVisibility(View.GONE);
				getView().findViewById(R.id.loading).setVisibility(
						View.VISIBLE);
				refresh();
			}
		});
		// Hidden until the first load finishes; onLoadFinished then registers it as the list's
		// empty view.
		v.findViewById(R.id.empty).setVisibility(View.GONE);

		mailList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);// 设置多选模式

		mailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				int index = position - getListView().getHeaderViewsCount();
				// In action mode the multiple-choice list has already toggled the tapped row, so
				// only the title and rows are refreshed.
				if (mActionMode != null) {
					mActionMode.setTitle(getCheckedItemCount(getListView())
							+ "选中");
					getAdapter().notifyDataSetChanged();
					return;
				}
				// Outside action mode the tap has still checked the row, so this clears it before
				// opening the mail.
				clearActionModeIfOpen();
				// Rejects header and footer taps; a footer tap gives an index equal to
				// items.size().
				if (index >= 0 && index < items.size()) {
					Ustcbbs.viewMail(MailBoxFragment.this, items.get(index));
					// A status of "N" is cleared locally after opening so the row redraws without
					// it.
					if (items.get(index).getStatus().equals("N")) {
						items.get(index).setStatus("");
						getAdapter().notifyDataSetChanged();
					}
				}
			}
		});

		mailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Long presses don't toggle checks themselves, so the row's state is flipped here.
				if (mActionMode != null) {
					getListView().setItemChecked(position,
							!getListView().getCheckedItemPositions().get(position));
					mActionMode.setTitle(getCheckedItemCount(getListView())
							+ "选中");
					getAdapter().notifyDataSetChanged();
					return true;
				}
				// Start the CAB using the ActionMode.Callback defined above
				int index = position - getListView().getHeaderViewsCount();
				if (index >= 0 && index < items.size()) {
					// Requires the host activity to be an ActionBarActivity.
					mActionMode = ((ActionBarActivity) getActivity())
							.startSupportActionMode(mActionModeCallback);
					getListView().setItemChecked(position,
							!getListView().getCheckedItemPositions().get(position));
					mActionMode.setTitle(getCheckedItemCount(getListView())
							+ "选中");
					getAdapter().notifyDataSetChanged();
				}
				// Returning true consumes the press so no click follows it.
				return true;
			}
		});
	}

	/**
	 * 加载更旧的信件
	 */
	protected void loadOldMails() {
		// Only one older-mail load at a time; a pending newest-mail load is dropped, and the pull
		// indicator is closed first.
		if (getLoaderManager().getLoader(1) == null) {
			getLoaderManager().destroyLoader(0);
			getPullToRefreshListView().onRefreshComplete();
			getLoaderManager().restartLoader(1, null, this);
		}
	}

	/**
	 * 刷新邮件列表
	 */
	public void refresh() {
		// Skips while a newest-mail load exists; a pending older-mail load is dropped so its rows
		// can't mix with the fresh list.
		if (getLoaderManager().getLoader(0) == null) {
			dismissFooterView();
			getLoaderManager().destroyLoader(1);
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public Loader<List<Mail>> onCreateLoader(int id, Bundle args) {
		// Id 0 loads the newest mails and id 1 loads from `start`; any other id returns null.
		MailListLoader mll = null;
		switch (id) {
		case 0:
			mll = new MailListLoader(getActivity(), getMailBox());
			break;
		case 1:
			mll = new MailListLoader(getActivity(), getMailBox(), start);
			break;
		}
		return mll;
	}

	@Override
	public void onLoaderReset(Loader<List<Mail>> loader) {

	}

	@Override
	public void onLoadFinished(Loader<List<Mail>> loader, List<Mail> data) {
		// The empty view is registered only now, so "信箱为空" never shows before the first result.
		getView().findViewById(R.id.loading).setVisibility(View.GONE);
		((PullToRefreshAdapterViewBase<ListView>) getPullToRefreshListView())
				.setEmptyView(getView().findViewById(R.id.empty));

		getPullToRefreshListView().onRefreshComplete();

		dismissFooterView();
		// An empty refresh keeps the old rows; a non-empty one replaces them, and a load with id 1
		// appends.
		if (loader.getId() == 0 && !data.isEmpty()) {
			items.clear();
		}
		items.addAll(data);
		if (loader.getId() == 1) {
			// `start` still holds the value this load used, so a load from index 0 or below
			// reports that no older mails remain.
			if (start <= 0) {
				ToastUtil.toastOnUiThread(getActivity(), R.string.no_more_mails);
			}
		}
		getAdapter().notifyDataSetChanged();
		getPullToRefreshListView().onRefreshComplete();
		// Destroying the loader makes getLoader return null again, which refresh() and
		// loadOldMails() require before starting another load.
		getLoaderManager().destroyLoader(loader.getId());

		if (!items.isEmpty()) {
			// Next page begins just below the oldest shown mail: a last index of 120 gives start
			// 119.
			start = items.get(items.size() - 1).getIndex() - 1;
		}
	}

	protected MailListAdapter adapterFor(List<Mail> items) {
		return new MailListAdapter(getActivity(), items);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Id 2 is matched in onOptionsItemSelected to open the compose screen.
		MenuItem item = menu.add(Menu.NONE, 2, 3, "写信")
				.setIcon(R.drawable.ic_menu_compose);
		MenuItemCompat.setShowAsAction(item,MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MobclickAgent.onEvent(getActivity(), getClass().getSimpleName(),
				(String) item.getTitle());

		switch (item.getItemId()) {
		case 2:
			// Opens compose with empty fields; its result comes back through onActivityResult.
			Ustcbbs.sendMail(this, "", "", "");
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return false;
	}

	public MailBox getMailBox() {
		return mbox;
	}

	public void setMailBox(MailBox mbox) {
		this.mbox = mbox;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Positions 0 to 2 map to these boxes; any other position throws
		// ArrayIndexOutOfBoundsException.
		String[] box = new String[] { "inbox", "sentbox", "junkbox" };
		setMailBox(new MailBox(box[itemPosition]));
		// The rows shown belong to the old box, so they go even when the new box is empty.
		items.clear();
		if (getAdapter() != null)
			getAdapter().notifyDataSetChanged();
		// Runs only if no newest-mail load is pending; otherwise the load already running supplies
		// the rows.
		refresh();
		return true;
	}

}
