/*
 * Shows the post list of one board in a pull-to-refresh list, paging older posts in as the last
 * row comes into view. Two loaders feed the shared items list: id 0 reloads the newest posts and
 * id 1 fetches older ones from the index held in start. refresh and loadOldPosts each destroy the
 * other's loader before starting their own, and onLoadFinished merges the result, destroys the
 * finished loader and recomputes start. A long press opens a contextual action bar for sharing the
 * checked post. The options menu writes a post, toggles the favourite state on background threads
 * and switches the board mode, while the board name and loaded posts are kept across recreation in
 * the saved instance state.
 */
package bml.android.ustc.bbs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.UstcbbsException;
import bml.android.ustc.bbs.data.Board;
import bml.android.ustc.bbs.data.Post;
import bml.android.ustc.bbs.ui.adapter.PostListAdapter;
import bml.android.ustc.bbs.util.ToastUtil;
import bml.android.ustc.bbs.util.loader.PostListLoader;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class BoardFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Post>>,
        AdapterView.OnItemClickListener {
    /**
     * Footer row added below the list; the three footer helpers switch it between hidden, loading
     * and tap-to-load-more states.
     */
    protected View footerView;
    /**
     * Contextual action bar opened by a long press; null whenever none is showing, which the
     * long-click listener checks before starting another.
     */
    protected ActionMode mActionMode;

    private PostListAdapter mPostListAdapter;
    /**
     * Backing list handed to the adapter by reference, so each change here must be followed by
     * notifyDataSetChanged. onCreate may replace it from saved state, which works only because the
     * adapter is built later, in onCreateView.
     */
    private ArrayList<Post> items = new ArrayList<Post>();
    private Board board = null;
    /**
     * Post index from which loader 1 fetches the next older page; recomputed in onLoadFinished as
     * the last loaded post's index minus the page size.
     */
    int start = 0;

    /**
     * Shows the loading text and starts the spinner animation; called when the last row becomes
     * visible, just before an older page is requested.
     */
    protected void showFooterView() {
        TextView tv = (TextView) footerView.findViewById(R.id.listview_footer);
        tv.setVisibility(View.VISIBLE);
        tv.setText(getString(R.string.loading));
        View view = footerView.findViewById(R.id.refresh);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.refresh));
    }

    /**
     * The animation is cleared as well as hidden, so it is not left attached to the gone spinner.
     */
    protected void dismissFooterView() {
        footerView.findViewById(R.id.refresh).setVisibility(View.GONE);
        footerView.findViewById(R.id.refresh).clearAnimation();
        footerView.findViewById(R.id.listview_footer).setVisibility(View.GONE);
    }

    /**
     * Leaves only the tap-to-load-more prompt, with the spinner stopped and hidden.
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
     * Closes any open action mode and unchecks the list, notifying the adapter so the checked row
     * is redrawn unhighlighted. The null check on the pull-to-refresh view covers calls made when
     * the fragment has no view.
     */
    public void clearActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
        if (getPullToRefreshListView() != null
                && getCheckedItemCount(getListView()) > 0) {
            getListView().clearChoices();
            if (getAdapter() != null) {
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    private BaseAdapter getAdapter() {
        return mPostListAdapter;
    }

    /**
     * Returns null before onCreateView or after the view is destroyed; getListView relies on
     * callers having checked this.
     */
    private PullToRefreshBase<ListView> getPullToRefreshListView() {
        return getView() == null ? null : (PullToRefreshListView) getView().findViewById(
                R.id.pull_to_refresh_listview);
    }

    private ListView getListView() {
        return getPullToRefreshListView().getRefreshableView();
    }

    /**
     * Same clearing as clearActionMode, but returns true only when an action mode was actually
     * open, so a caller can tell whether anything was dismissed.
     */
    public boolean clearActionModeIfOpen() {
        boolean flag = false;
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
            flag = true;
        }

        if (getPullToRefreshListView() != null
                && getCheckedItemCount(getListView()) > 0) {
            getListView().clearChoices();
            if (getAdapter() != null) {
                getAdapter().notifyDataSetChanged();
            }
        }
        return flag;
    }

    /**
     * Counts checked rows on any API level: from Honeycomb the list counts them itself; earlier,
     * the checked-position array can hold entries set to false after unchecking, so only true
     * values are counted.
     */
    public static int getCheckedItemCount(ListView listView) {
        int count = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            count=listView.getCheckedItemCount();
        } else {
            SparseBooleanArray sba = listView.getCheckedItemPositions();
            for (int i = 0; i < sba.size(); i++) {
                if (sba.valueAt(i))
                    count++;
            }
        }
        return count;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the request or result code, the board goes back to its first page and is
        // reloaded.
        board.setCurrentPage(0);
        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on recreation: the board is rebuilt from its saved name and the saved posts replace
        // the empty list. The mode preference is stored as a string with default "0"; the value
        // "1" flips the new board's default mode.
        if (savedInstanceState != null) {
            board = new Board(savedInstanceState.getString("bn"));
            String mPreferences = "bml.android.ustc.bbs_preferences";
            int board_mode = Integer.valueOf(getActivity().
                    getSharedPreferences(mPreferences, Context.MODE_PRIVATE)
                    .getString("board_mode", "0"));
            if (board_mode == 1) board.switchMode();
            items = savedInstanceState.getParcelableArrayList("posts");
        }
        
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the board name and posts are kept; start is not saved, so after recreation it stays
        // 0 until a load finishes.
        savedInstanceState.putString("bn", board.getName());
        savedInstanceState.putParcelableArrayList("posts", items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_with_page, null, true);

        String mPreferences = "bml.android.ustc.bbs_preferences";
        int board_mode = Integer.valueOf(getActivity().
                getSharedPreferences(mPreferences, Context.MODE_PRIVATE)
                .getString("board_mode", "0"));
        // This runs on every view creation, so it sets the mode rather than switching it: a board
        // restored in onCreate is already switched.
        if (board_mode == 1) board.setMode(Board.MODE_UNTHREAD);

        // Loader 0 is always initialised, which starts the first load of the newest posts or,
        // after recreation, reconnects to a loader still held. The lookups below re-attach this
        // fragment as the callback of any loader 0 or 1 the loader manager still holds.
        getLoaderManager().initLoader(0, null, this);
        Loader<Post> loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            getLoaderManager().initLoader(0, null, this);
        }
        loader = getLoaderManager().getLoader(1);
        if (loader != null) {
            getLoaderManager().initLoader(1, null, this);
        }


        // add footer view
        footerView = inflater.inflate(R.layout.listview_footer_layout, null);
        PullToRefreshListView plv = (PullToRefreshListView) view
                .findViewById(R.id.pull_to_refresh_listview);
        ListView lv = plv.getRefreshableView();
        // The footer is added before setPulltorefreshListView sets the adapter, since older
        // platforms accept footers only before an adapter is set; it starts hidden.
        lv.addFooterView(footerView);
        footerView.setClickable(false);
        lv.setFooterDividersEnabled(false);
        dismissFooterView();

        setPulltorefreshListView(view);

        // Looks up the platform action bar title view by its system id; where no such view exists
        // the lookup yields null and tapping the title does nothing. When present, a tap scrolls
        // the list back to the top.
        int titleId = Resources.getSystem().getIdentifier(
                "action_bar_title", "id", "android");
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

    /**
     * Wires the list: reaching the last row loads older posts, a pull refreshes with the current
     * time as the last-updated label, the retry button on the empty view reloads, and a long press
     * opens the action mode.
     */
    public void setPulltorefreshListView(View v) {
        PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) v
                .findViewById(R.id.pull_to_refresh_listview);

        final ListView postList = pullToRefreshListView.getRefreshableView();
        postList.setOnItemClickListener(this);

        pullToRefreshListView
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                    @Override
                    public void onLastItemVisible() {
                        showFooterView();
                        loadOldPosts();
                    }

                });
        pullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {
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
        // Built over items by reference through an overridable factory, so a subclass can supply
        // another adapter for the same list.
        mPostListAdapter =	adapterFor(items);
        		
        postList.setAdapter(mPostListAdapter);
        Button btnRetry = (Button) v.findViewById(R.id.btn_retry);
        // Retry swaps the empty view for the loading indicator before reloading; onLoadFinished
        // hides the indicator again.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getView().findViewById(R.id.empty).setVisibility(View.GONE);
                getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
                refresh();
            }
        });
        v.findViewById(R.id.empty).setVisibility(View.GONE);
        // Single choice keeps the long-pressed row checked, and the action mode later reads that
        // checked row back as the selected post.
        postList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        postList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Only one action mode at a time: while one is open, the press is left unconsumed.
                if (mActionMode != null) {
                    return false;
                }
                // Positions include the pull-to-refresh header rows, so they are shifted by the
                // header count; e.g. with one header, position 3 is items.get(2). Positions
                // outside items, such as the footer, open nothing but are still consumed by
                // returning true.
                int pos = position - getListView().getHeaderViewsCount();
                if (pos >= 0 && pos < items.size()) {
	                getListView().setItemChecked(position, true);
	                getAdapter().notifyDataSetChanged(); // redraw listView
	                mActionMode = ((ActionBarActivity) getActivity())
	                      .startSupportActionMode(mActionModeCallback); // start showing ActionBar
	                mActionMode.setTitle(items.get(pos).getTitle());
                }
                return true;
            }
        });
    }

    protected void loadOldPosts() {
        // Starts loader 1 only when none is running. Destroying loader 0 first drops a refresh
        // still under way, whose result would otherwise clear the list, and the pull header is
        // closed.
        Loader<Post> loader = getLoaderManager().getLoader(1);
        if (loader == null) {
            getLoaderManager().destroyLoader(0);

            getPullToRefreshListView().onRefreshComplete();

            getLoaderManager().restartLoader(1, null, this);

        }
    }

    public void refresh() {
        // Starts a fresh load on loader 0 unless one is already running; finished loaders are
        // destroyed in onLoadFinished, so a loader that still exists means a load is under way.
        // Any older-posts load is dropped and the footer hidden.
        Loader<Post> loader = getLoaderManager().getLoader(0);
        if (loader == null) {
            dismissFooterView();
            getLoaderManager().destroyLoader(1);
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Id 0 builds a loader for the board's current page and id 1 one starting at start; any other
     * id yields null.
     */
    public Loader<List<Post>> onCreateLoader(int id, Bundle args) {
        PostListLoader loader = null;
        switch (id) {
        case 0:
            loader = new PostListLoader(getActivity(), getBoard());
            break;
        case 1:
            loader = new PostListLoader(getActivity(), getBoard(), start);
        }
        return loader;
    }

    public void onLoaderReset(Loader<List<Post>> loader) {
    }

    public void onLoadFinished(Loader<List<Post>> loader,
            List<Post> data) {
        // Handles both loaders. A refresh replaces the list only when it brought posts, so an
        // empty result keeps what is shown; an older page is appended.
        getView().findViewById(R.id.loading).setVisibility(View.GONE);
        ((PullToRefreshAdapterViewBase)getPullToRefreshListView()).setEmptyView(getView().findViewById(R.id.empty));
        getPullToRefreshListView().onRefreshComplete();
        dismissFooterView(); // dismiss the footer view
        if (loader.getId() == 0 && !data.isEmpty()) {
            items.clear();
        }
        items.addAll(data);
        
        // Checks start as it was when loader 1 was created, before it is recomputed below: with 20
        // posts per page, a start of -19 or lower means the page already reached post 1, e.g. a
        // last index of 1 gives 1 - 20 = -19.
        if (loader.getId() == 1 && start <= 1 - board.getPostsPerPage()) {
            ToastUtil.toastOnUiThread(getActivity(), R.string.no_more_posts);
        }
        
        getAdapter().notifyDataSetChanged();
        getPullToRefreshListView().onRefreshComplete();
        // Destroying the finished loader is what lets refresh and loadOldPosts start the next
        // load, since both skip while their loader exists.
        getLoaderManager().destroyLoader(loader.getId());
        // Example: 20 posts per page and a last post of index 120 give start 100 for the next
        // older page.
        if (!items.isEmpty())
        	start = items.get(items.size() - 1).getIndex()
        		- board.getPostsPerPage();
        
        // Re-runs onPrepareOptionsMenu so the star items follow the board's current favourite
        // state.
        getActivity().supportInvalidateOptionsMenu();
    }

    protected PostListAdapter adapterFor(List<Post> list) {
        return new PostListAdapter(getActivity(), list);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	// Exactly one of star and unstar is shown, chosen by the board's favourite flag.
    	if (board.isFavor()) {
    		menu.findItem(R.id.star).setVisible(false);
    		menu.findItem(R.id.unstar).setVisible(true);
    	
    	} else {
    		menu.findItem(R.id.star).setVisible(true);
    		menu.findItem(R.id.unstar).setVisible(false);
    	}
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.board_menu, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection, handled here or not, is logged to analytics with the fragment's class
        // name and the item title.
        MobclickAgent.onEvent(getActivity(), getClass().getSimpleName(),
                (String) item.getTitle());
        switch (item.getItemId()) {
        case R.id.post:
            Ustcbbs.sendPost(this, board.getName());
            break;
        case R.id.star:
            final Activity activity = getActivity();
            // The board is reloaded once the add is done, so that the menu shows the new state.
            new Ustcbbs.AddFavThread(activity, board.getName()) {
                @Override
                public void run() {
                    super.run();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The thread can finish after the fragment is detached, so the reload
                            // runs only while it is still added.
                            if (isAdded())
                                refresh();
                        }
                    });
                }
            }.start();
            break;
        case R.id.unstar:
            // The activity is captured on the main thread, so the background thread does not
            // depend on getActivity once it runs.
            final ActionBarActivity host = (ActionBarActivity) getActivity();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Ustcbbs.delFavorite(board.getName());
                        // the board is marked unfavoured only once the server has removed it
                        host.runOnUiThread(new Runnable() {
                            public void run() {
                                board.setFavor(false);
                                host.supportInvalidateOptionsMenu();
                            }
                        });
                    } catch (UstcbbsException e) {
                        // On failure the favourite flag is left unchanged and the error message is
                        // shown as a toast.
                        e.printStackTrace();
                        ToastUtil.toastOnUiThread(host, e.getMessage());
                    }
                }
            }).start();
            break;
        case R.id.mode:
            switchMode();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    private void switchMode() {
        board.switchMode();
        board.setCurrentPage(0);
        // setRefreshing only shows the refreshing header; the board is reloaded in its new mode here,
        // and a load still under way in the old mode is dropped, or refresh would leave it be.
        getPullToRefreshListView().setRefreshing(true);
        getLoaderManager().destroyLoader(0);
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    		// The action mode is closed before handling the tap, so a row checked by a long press
    		// does not stay highlighted.
    		int pos = position - getListView().getHeaderViewsCount();
    		clearActionModeIfOpen();
    		if (pos >= 0 && pos < items.size()) {
	            // The post is opened first; a new post is then marked old locally, so the list
	            // redraws it as read without a reload.
	            Ustcbbs.viewPost(this, items.get(pos));
	            // set isRead = true
	            if (items.get(pos).getType() == Post.POST_TYPE_NEW) {
	                items.get(pos).setType(Post.POST_TYPE_OLD);
	                getAdapter().notifyDataSetChanged();
	            }
    		}
    }
    
    public Board getBoard() {
        return board;
    }

    /**
     * Board stays null here; on recreation onCreate rebuilds it from the saved name.
     */
    public BoardFragment() {
        super();
        board = null;
    }
    
    /**
     * Creates the board from its name. Recreation uses the no-argument constructor, which is why
     * onSaveInstanceState keeps the name.
     */
    public BoardFragment(String bn) {
        super();
        board = new Board(bn);
    }

    /**
     * Callbacks for the long-press action mode; the checked list row decides which post an action
     * applies to.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.post_select_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean flag = false;
            // The checked position is read back from the list rather than stored, and shifted past
            // the header rows as in the long-click listener.
            int pos = getListView().getCheckedItemPosition() - getListView().getHeaderViewsCount();
            // Action items are logged with an action_ prefix on their title.
            MobclickAgent.onEvent(getActivity(), BoardFragment.this.getClass().getSimpleName(),
                    "action_" + item.getTitle());
            switch (item.getItemId()) {
            case R.id.share:
                    // Shares the title followed by the post's link, built by joining the base URL
                    // with the post's URL.
                    if (pos >= 0 && pos < items.size())
                    	Ustcbbs.share(getActivity(), items.get(pos).getTitle() + 
                                " " + Ustcbbs.baseUrl + items.get(pos).getUrl());
                    mode.finish(); // Action picked, so close the CAB
                    flag = true;
                break;
            }
            return flag;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, by the back key or after share, so the checked row is
            // cleared here and mActionMode reset, letting the next long press start a new mode.
            if (getPullToRefreshListView() != null
                    && getCheckedItemCount(getListView()) > 0) {
                getListView().clearChoices();
                if (getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }
            }
            mActionMode = null;
        }
    };
}
