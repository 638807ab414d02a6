/*
 * Shows hot posts in a pull-to-refresh list loaded through loader 0, which onCreateLoader makes as
 * a HotPostsLoader. refresh restarts that loader, and onLoadFinished moves the results into items,
 * the list the PostListAdapter was built on. It then destroys the loader so the next refresh
 * starts fresh. A long press checks one row and opens a contextual action mode whose share action
 * uses the checked row, while tapping a row closes any action mode and opens the post. items is
 * saved to and restored from the instance state under "posts".
 */
package bml.android.ustc.bbs.ui;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.data.Post;
import bml.android.ustc.bbs.ui.adapter.PostListAdapter;
import bml.android.ustc.bbs.util.loader.HotPostsLoader;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HotPostsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Post>>,
		AdapterView.OnItemClickListener {

	private PostListAdapter mPostListAdapter;

	/**
	 * Non-null only while the contextual action mode is open; it is reset to null whenever the
	 * mode ends.
	 */
	protected ActionMode mActionMode;

	/**
	 * Shared with the adapter, so after the view is built it is changed in place with clear and
	 * addAll rather than reassigned.
	 */
	private ArrayList<Post> items = new ArrayList<Post>();

	public void clearActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}

		if (getPullToRefreshListView() != null && getCheckedItemCount(getListView()) > 0) {
			getListView().clearChoices();

			if (getAdapter() != null)
				getAdapter().notifyDataSetChanged();
		}
	}

	private BaseAdapter getAdapter() {
		return mPostListAdapter;
	}

	private PullToRefreshBase<ListView> getPullToRefreshListView() {
		return (PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh_listview);
	}

	private ListView getListView() {
		return getPullToRefreshListView().getRefreshableView();
	}

	/**
	 * Same steps as clearActionMode, but returns true only when an action mode was open and has
	 * been finished.
	 */
	public boolean clearActionModeIfOpen() {
		boolean success = false;
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
			success = true;
		}

		if (getPullToRefreshListView() != null && getCheckedItemCount(getListView()) > 0) {
			getListView().clearChoices();

			if (getAdapter() != null)
				getAdapter().notifyDataSetChanged();
		}
		return success;
	}

	/**
	 * Before Honeycomb the count is found by counting the true entries among the checked
	 * positions; for example, entries {2: true, 5: false} give 1.
	 */
	public static int getCheckedItemCount(final ListView listView) {
		int count = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			count = listView.getCheckedItemCount();
		} else {
			SparseBooleanArray sba = listView.getCheckedItemPositions();
			for (int i = 0; i < sba.size(); i++)
				if (sba.valueAt(i))
					count++;
		}

		return count;
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.post_select_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// In single choice mode the checked position is the long-pressed row; header rows are
			// subtracted to index items.
			final int pos = getListView().getCheckedItemPosition()
							- getListView().getHeaderViewsCount();
			MobclickAgent.onEvent(getActivity(), HotPostsFragment.this.getClass().getSimpleName(),
								  (String) item.getTitle());
			switch (item.getItemId()) {
			case R.id.share:
				// The share text is the title, a space, and the post's URL joined to the site
				// base.
				if(pos >= 0 && pos < items.size())
					Ustcbbs.share(getActivity(), items.get(pos).getTitle() + " " +
							Ustcbbs.baseUrl + items.get(pos).getUrl());
				mode.finish();
				return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// However the mode ends, the row is unchecked and redrawn, and the mode is marked gone
			// so that a new long press can open one.
			if (getPullToRefreshListView() != null && getCheckedItemCount(getListView()) > 0) {
				getListView().clearChoices();
				if (getAdapter() != null)
					getAdapter().notifyDataSetChanged();
			}
			mActionMode = null;
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The restored list replaces the initial empty one before the view and adapter are
			// built, so the adapter wraps it.
			items = savedInstanceState.getParcelableArrayList("posts");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelableArrayList("posts", items);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview_with_page, null, true);

		// Attaches this fragment to loader 0; when none exists, onCreateLoader creates a
		// HotPostsLoader and the load begins.
		getLoaderManager().initLoader(0, null, this);
		Loader<Post> loader = getLoaderManager().getLoader(0);
		if (loader != null) {
			getLoaderManager().initLoader(0, null, this);
		}

		setPulltorefreshListView(view);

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
	
	public void setPulltorefreshListView(View v) {
		PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.pull_to_refresh_listview);
		
		ListView postList = pullToRefreshListView.getRefreshableView();
		
		postList.setOnItemClickListener(this);

		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(getActivity()
								.getApplicationContext(), System
								.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						refresh();
					}
				});
		
		// The adapter holds this same items list, which is why onLoadFinished edits it in place.
		mPostListAdapter = adapterFor(items);
		postList.setAdapter(mPostListAdapter);
		
		// Register retry button
		Button btnRetry = (Button) v.findViewById(R.id.btn_retry);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getView().findViewById(R.id.empty).setVisibility(View.GONE);
				getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
				refresh();
			}
		});
		// The empty view starts hidden and is attached as the list's empty view only after a load
		// finishes; retry hides it again and shows the loading view while reloading.
		v.findViewById(R.id.empty).setVisibility(View.GONE);
		
		// Support context actionbar menu
		postList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		// Long click opens the contextual action mode for the post
		postList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v,
					int position, long id) {
				// Returning false while a mode is open lets the long press be handled as usual
				// instead of opening a second mode.
				if (mActionMode != null) {
					return false;
				}
				final int pos = position - getListView().getHeaderViewsCount();
				if(pos >= 0 && pos < items.size()) {
					getListView().setItemChecked(position, true);
					getAdapter().notifyDataSetChanged();
					mActionMode = ((ActionBarActivity) getActivity())
							.startSupportActionMode(mActionModeCallback);
					mActionMode.setTitle(items.get(pos).getTitle());
				}
				// The long press counts as handled even when its position falls outside items.
				return true;
			}
		});
		
	}

	public void refresh() {
		// Restarting starts a new load, which is needed because onLoadFinished destroys loader 0
		// after each result.
		getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public Loader<List<Post>> onCreateLoader(int id, Bundle args) {
		Loader<List<Post>> loader = null;
		switch (id) {
		case 0:
			loader = new HotPostsLoader(getActivity());
			break;
		}
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<List<Post>> loader) {

	}

	@SuppressWarnings("unchecked")
	public void onLoadFinished(Loader<List<Post>> loader, List<Post> data) {
		getView().findViewById(R.id.loading).setVisibility(View.GONE);
		((PullToRefreshAdapterViewBase<ListView>)getPullToRefreshListView())
				.setEmptyView(getView().findViewById(R.id.empty));
		getPullToRefreshListView().onRefreshComplete();

		// An empty result leaves the old posts in place and a non-empty one replaces them. For
		// example, with 10 posts shown, 0 returned keeps all 10, while 8 returned leaves exactly
		// those 8.
		if (loader.getId() == 0 && !data.isEmpty()) {
			items.clear();
		}
		items.addAll(data);
		getAdapter().notifyDataSetChanged();
		getPullToRefreshListView().onRefreshComplete();
		// Loader 0 is destroyed once its data is taken; restartLoader in refresh creates a new
		// one.
		getLoaderManager().destroyLoader(loader.getId());
		// Asks the activity to rebuild its options menu once new data has arrived.
		getActivity().supportInvalidateOptionsMenu();
	}

	protected PostListAdapter adapterFor(List<Post> items) {
		return new PostListAdapter(getActivity(), items);
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Header rows are subtracted from the position; with one header, position 1 is items index
		// 0.
		final int pos = position - getListView().getHeaderViewsCount();
		// Any open action mode is closed and its checked row cleared before the post opens.
		clearActionModeIfOpen();
		if(pos >= 0 && pos < items.size()) {
			Ustcbbs.viewPost(this, items.get(pos));
			// A new post is marked old once it is opened. The row is redrawn to show the
			// changed type.
			if(items.get(pos).getType() == Post.POST_TYPE_NEW) {
				items.get(pos).setType(Post.POST_TYPE_OLD);
				getAdapter().notifyDataSetChanged();
			}
		}
	}
}
