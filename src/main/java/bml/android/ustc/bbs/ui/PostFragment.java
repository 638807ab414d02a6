/*
 * Shows one board post as a pull-to-refresh list. It loads the post one page at a time through a
 * PostLoader with loader id 0 and appends each page to items, which the PostAdapter draws. The
 * field start holds the page number for the next loader; onLoadFinished clears items on page 1,
 * moves start forward after a full page and turns pull-up off after a short one. A long press
 * checks one row and opens a contextual action mode whose reply, mail, copy, share, delete and
 * edit actions work on that row. The options menu works on the whole post.
 */
package bml.android.ustc.bbs.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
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
import bml.android.ustc.bbs.UstcbbsException;
import bml.android.ustc.bbs.data.Post;
import bml.android.ustc.bbs.data.PostContent;
import bml.android.ustc.bbs.ui.adapter.PostAdapter;
import bml.android.ustc.bbs.util.ToastUtil;
import bml.android.ustc.bbs.util.loader.PostLoader;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PostFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<List<PostContent>> {
	/**
	 * Accumulates every loaded page; onLoadFinished appends to it (page 1 replaces it), and it is
	 * saved and restored across state changes so the adapter keeps the same rows.
	 */
	private ArrayList<PostContent> items = new ArrayList<PostContent>();
	/**
	 * Set by the constructor or restored in onCreate; onCreateView, onCreateOptionsMenu, the share
	 * action and the loader all use it directly, so it must be set before the view is created.
	 */
	private Post post;
	/**
	 * The framework recreates fragments through a public no-argument constructor; post stays null
	 * here until onCreate restores it from the saved bundle.
	 */
	public PostFragment() {
		setPost(null);
	}
	public PostFragment(Post post) {
		setPost(post);
	}
	/*
	 * ActionMode
	 */
	protected ActionMode mActionMode;

	/**
	 * Built once per view in setPulltorefreshListView over items; changes to items reach the list
	 * only after notifyDataSetChanged is called on it.
	 */
	private PostAdapter mPostAdapter;

	protected View footerView;
	/**
	 * Puts the footer into its loading state: the label shows the loading text and the spinner
	 * view becomes visible and starts its rotation animation.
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
	 * Hides both footer children; clearAnimation stops the spinner animation that showFooterView
	 * started.
	 */
	protected void dismissFooterView() {
		footerView.findViewById(R.id.refresh).setVisibility(View.GONE);
		footerView.findViewById(R.id.refresh).clearAnimation();
		footerView.findViewById(R.id.listview_footer)
				.setVisibility(View.GONE);
	}

	/**
	 * Shows the label with a fixed prompt and hides the spinner, stopping its animation first.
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
	 * From Honeycomb on, the ListView reports the count itself. Before that, the position array
	 * can also hold rows that were unchecked, stored as false, so only true entries are counted;
	 * for example, entries {2:true, 5:false} give 1.
	 */
	public static int getCheckedItemCount(ListView listView) {
		int checkedCount = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			checkedCount = listView.getCheckedItemCount();
		} else {
			SparseBooleanArray sba = listView.getCheckedItemPositions();
			for (int i = 0; i < sba.size(); i++) {
				if (sba.valueAt(i)) {// 如果拿出来的项为true，则加1
					checkedCount++;
				}
			}

		}
		return checkedCount;
	}

	/**
	 * Ends the contextual mode if one is open, then, if the list has a checked row, clears the
	 * choice and redraws so the row loses its highlight.
	 */
	public void clearActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
		
		if (getPullToRefreshListView() != null && getCheckedItemCount(getListView())>0) {
			getListView().clearChoices();
			if (getAdapter() != null)
				getAdapter().notifyDataSetChanged();
			
		}
		
	}
	private BaseAdapter getAdapter() {
		return mPostAdapter;
	}
	/**
	 * Looks the list up in the current view on every call, so it may only be used while getView()
	 * is non-null.
	 */
	private PullToRefreshBase<ListView> getPullToRefreshListView() {
		return (PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh_listview);
	}
	/**
	 * Positions in this ListView count its header views, so callers subtract getHeaderViewsCount
	 * before indexing items.
	 */
	private ListView getListView() {
		return ((PullToRefreshListView)getView().findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
	}
	/**
	 * Does the same clean-up as clearActionMode, but also tells the caller whether a contextual
	 * mode was open and got closed.
	 */
	public boolean clearActionModeIfOpen() {
		boolean flag = false; // whether the action mode was open
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
			flag = true;
		}
		
		if (getPullToRefreshListView() != null && getCheckedItemCount(getListView())>0) {
			getListView().clearChoices();
			if (getAdapter() != null)
				getAdapter().notifyDataSetChanged();
		}
	
		
		return flag;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled edit, leaves the rows as they are.
		if(resultCode==Activity.RESULT_OK){
			switch(requestCode){
			// Request code 3 is the one the edit action passes to startActivityForResult; a
			// successful edit reloads the thread from its first page in place of the rows shown.
			case 3:
				reloadFromFirstPage();
				break;
				}
		}
	}
	/** Loads the thread again from its first page, in place of the rows shown, with pull-up on. */
	private void reloadFromFirstPage() {
		start = 1;
		// Pull-up has to be turned back on here because onLoadFinished disables it after the last,
		// short page.
		getPullToRefreshListView().setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		refresh();
	}
	/**
	 * Page number, starting at 1, given to the next PostLoader. Pages of 50, 50 and then 12 rows
	 * leave it at 3, with pull-up disabled.
	 */
	int start = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the post and the rows under the keys that onSaveInstanceState writes; start is
		// not saved, so it is 1 again.
		if(savedInstanceState!=null){
			post = savedInstanceState.getParcelable("post");
			items = savedInstanceState.getParcelableArrayList("postcontents");
		}
		// A fragment only gets onCreateOptionsMenu calls once it has declared that it has a menu.
		setHasOptionsMenu(true);
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match the ones onCreate reads back.
		savedInstanceState.putParcelable("post",getPost());
		savedInstanceState.putParcelableArrayList("postcontents",items);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.post, null, true);
		// initLoader reuses loader 0 if it still exists. Otherwise it builds one through
		// onCreateLoader, which fetches the page named by start.
		getLoaderManager().initLoader(0, null, this);
		Loader<PostContent> loader = getLoaderManager().getLoader(0);
		if (loader != null) {
			getLoaderManager().initLoader(0, null, this);
		}
		final TextView postTitleView=(TextView) view.findViewById(R.id.tv_post_title);
		// Needs post to be set already; its title fills the header text above the list.
		postTitleView.setText(post.getTitle());
		setPulltorefreshListView(view);
			// Tapping the action bar title scrolls back to the top
			final Resources resources = Resources.getSystem();
			// Finds the action bar title by the platform's internal id name. If the layout has no
			// such view, the lookup returns null and no scroll-to-top tap is installed.
			final int titleId = resources.getIdentifier("action_bar_title", "id", "android");
			final TextView titleView = (TextView) getActivity().findViewById(titleId); 
			if (titleView != null)
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getListView().smoothScrollToPosition(0, 0);
				}
			});
		return view;
	}
	public void setPulltorefreshListView(View v) {
		final PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.pull_to_refresh_listview);
		final ListView  postContentList = pullToRefreshListView.getRefreshableView();
		// Only pulling up from the end is allowed, and each pull loads the page named by start.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		        // Records when this refresh happened, so the pull indicator can show it as the
		        // last-updated time.
		        String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
		                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

		        // Update the LastUpdatedLabel
		        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		        refresh();
			}
		});

		// Add an adapter to the list
		mPostAdapter=adapterFor(items);
		postContentList.setAdapter(mPostAdapter);
		final Button btnRetry = (Button)v.findViewById(R.id.btn_retry);
		btnRetry.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Swaps the empty view for the loading view before loading again; onLoadFinished
				// hides the loading view when the data arrives.
				getView().findViewById(R.id.empty).setVisibility(View.GONE);
				getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
				refresh();
			}
		});
		v.findViewById(R.id.empty).setVisibility(View.GONE);
		// Single choice mode keeps the long-pressed row checked, and the action callback reads
		// that row back through getCheckedItemPosition.
		postContentList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		postContentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Start the CAB using the ActionMode.Callback defined above
				if (mActionMode != null) return false;
				// Turns the list position into an index into items by subtracting the header rows.
				// For example, with one header, position 3 gives index 2. A press outside the rows
				// is consumed without opening a mode.
				int pos = position - getListView().getHeaderViewsCount();
				if (pos<0 || pos>=items.size()) return true;
				getListView().setItemChecked(position, true);
				getAdapter().notifyDataSetChanged();
				// startSupportActionMode is available on ActionBarActivity, so the fragment must
				// be hosted by one.
				mActionMode = ((ActionBarActivity) getActivity())
						.startSupportActionMode(mActionModeCallback);
				mActionMode.setTitle(items.get(pos).getTitle());
				return true;
			}
		});
	}
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.post_content_select_menu, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The row is read back from the list's checked state. With nothing checked,
			// INVALID_POSITION minus the headers is negative, so pc is null and each action only
			// closes the mode.
			int pos = getListView().getCheckedItemPosition()-getListView().getHeaderViewsCount(); //Return : enabled and checked position, or INVALID_POSITION (AbsListView)
			final PostContent pc;
			if (pos >=0 && pos<items.size()) pc=items.get(pos);
			else pc=null;
			
			final FragmentActivity activity = getActivity();
			// Logs the action as an analytics event named by the menu item's title.
			MobclickAgent.onEvent(getActivity(), PostFragment.this.getClass().getSimpleName(), "action_"+item.getTitle());
			switch (item.getItemId()) {
			case R.id.reply:
				if (pc!=null)
					Ustcbbs.replyPost(PostFragment.this, pc);
				mode.finish(); // Action picked, so close the CAB
				return true;
			case R.id.mail:
		
				if (pc!=null)
					Ustcbbs.sendMail(PostFragment.this, "",pc.getAuthor(),"");
				mode.finish(); // Action picked, so close the CAB
				return true;
			case R.id.copy:
				if (pc!=null) {
			        Ustcbbs.copy(activity, pc.getContent());
			        Toast.makeText(activity, "已复制到剪切板！", Toast.LENGTH_SHORT).show();
				}
				mode.finish(); // Action picked, so close the CAB
				return true;
			case R.id.share:
				if (pc!=null)
					Ustcbbs.share(activity,pc.getContent()+Ustcbbs.baseUrl+post.getUrl());
				
				mode.finish(); // Action picked, so close the CAB
				return true;
			case R.id.delete:
				// Deleting needs a login, and the row's author must equal the logged-in user; in
				// any other case a toast explains why and nothing is sent.
				if (pc!=null) if(!Ustcbbs.isLogin()){
					Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
					Ustcbbs.showLoginDialog(activity);
				}else{
					if(Ustcbbs.loginUser.equals(pc.getAuthor())){
					
						// The server call runs off the UI thread; results are reported through
						// toastOnUiThread because this thread cannot show a Toast itself, and the
						// thread is reloaded from its first page on the UI thread, as after an edit.
						final Thread delPost =new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									Ustcbbs.delPost(pc.getBoard(), pc.getTitle(),pc.getFile());
									ToastUtil.toastOnUiThread(activity, "删除成功！");
									activity.runOnUiThread(new Runnable() {
										public void run() {
											// The server may answer after the view is gone, so the
											// reload only runs while the view still exists.
											if (getView() != null)
												reloadFromFirstPage();
										}
									});
								} catch (UstcbbsException e) {
									ToastUtil.toastOnUiThread(activity, e.getLocalizedMessage());
									e.printStackTrace();
								}
							}
						});
						delPost.start();
					
					}else
						Toast.makeText(activity, "你无权删除此文章！", Toast.LENGTH_SHORT).show();

				
				}
				// The mode closes right away, while the delete thread may still be running.
				mode.finish(); // Action picked, so close the CAB
				return true;
			case R.id.edit:
				if (pc!=null)
					if(!Ustcbbs.isLogin()){
						Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
						Ustcbbs.showLoginDialog(activity);
					}else{
						if(Ustcbbs.loginUser.equals(pc.getAuthor())){
							// The extras give SendPostActivity the board, title, content and file
							// of the row to edit, with mode set to "edit".
							Intent intent = new Intent(activity,SendPostActivity.class);
							Bundle bData = new Bundle();
							bData.putCharSequence("board", pc.getBoard());
							bData.putCharSequence("title", pc.getTitle());
							bData.putCharSequence("content", pc.getContent());
							bData.putCharSequence("file",pc.getFile());
							bData.putCharSequence("mode", "edit");
							intent.putExtras(bData);
							startActivityForResult(intent, 3);
						}else{
							Toast.makeText(activity, "你无权修改此文章！", Toast.LENGTH_SHORT).show();

						}
						
					}
				mode.finish(); // Action picked, so close the CAB
				return true;
			default:
				return false;
			}
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs however the mode ends, whether an action calls finish() or the user dismisses
			// it. Clearing mActionMode here matters because onItemLongClick refuses to start a new
			// mode while it is non-null.
			if (getPullToRefreshListView()!=null && getCheckedItemCount(getListView()) > 0) {
				getListView().clearChoices();
				if (getAdapter() != null)
					getAdapter().notifyDataSetChanged();
				

			}
			mActionMode = null;
		}
	};
	/**
	 * Starts a load only when loader 0 is gone. onLoadFinished destroys the loader after each
	 * page, so a call made while a page is still loading is ignored, not queued.
	 */
	public void refresh(){
		if (getLoaderManager().getLoader(0) == null) {
			getLoaderManager().restartLoader(0, null, PostFragment.this);
		}
	}
	
	@Override
	public Loader<List<PostContent>> onCreateLoader(int id, Bundle args) {
		// Each loader fetches a single page, the one start names when the loader is created.
		return new PostLoader(getActivity(),getPost(),start);
	}


	@Override
	public void onLoaderReset(Loader<List<PostContent>> loader) {

	}

	@Override
	public void onLoadFinished(Loader<List<PostContent>> loader,
			List<PostContent> data) {
		getView().findViewById(R.id.loading).setVisibility(View.GONE);
		((PullToRefreshAdapterViewBase<ListView>)getPullToRefreshListView()).setEmptyView(getView().findViewById(R.id.empty));
		getPullToRefreshListView().onRefreshComplete();
		
			// If the first page comes back empty, the activity is finished with RESULT_OK.
			if(start == 1 && data.isEmpty()){
				getActivity().setResult(Activity.RESULT_OK,new Intent());  
				getActivity().finish();
			}
			// Page 1 replaces the rows; later pages are appended.
			if (start == 1)
				items.clear();
			items.addAll(data);
			getAdapter().notifyDataSetChanged();
			getPullToRefreshListView().onRefreshComplete();
			// Destroying the loader lets refresh() create a new one for the next page; while a
			// loader exists, refresh does nothing.
			getLoaderManager().destroyLoader(loader.getId());
			// A page of 50 or more rows means more may follow, so the next load asks for start
			// plus 1; a shorter page is the last one. For example, page 2 with 50 rows moves start
			// to 3, while page 2 with 20 rows keeps it at 2 and turns pull-up off.
			if(data.size()>=50) {
				start++;
			}else{
				getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);
			}
	}
	/**
	 * Protected so that a subclass can supply a different adapter for the same rows.
	 */
	protected PostAdapter adapterFor(List<PostContent> items) {
		return new PostAdapter(this.getActivity(), items);
	}
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		// Item ids 2 to 5 are the cases matched in onOptionsItemSelected.
		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, 2, 3, "分享")
						.setIcon(R.drawable.ic_menu_share),
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, 3, 3, "回复")
						.setIcon(R.drawable.ic_action_reply_dark),
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, 4, 3, "在浏览器中打开")
						.setIcon(R.drawable.ic_action_web_site),
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Only single-article URLs, those containing "bbscon?", get the whole-thread entry, which
		// case 5 opens through getThreadUrl.
		if(post.getUrl().contains("bbscon?")){
			MenuItemCompat.setShowAsAction(
					menu.add(Menu.NONE, 5, 3, "同主题阅读")
							.setIcon(R.drawable.ic_action_view_as_list),
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i) {
		MobclickAgent.onEvent(getActivity(), getClass().getSimpleName(), (String)i.getTitle());
		switch (i.getItemId()) {
		case 2:
			Ustcbbs.share(getActivity(),post.getTitle()+" "+Ustcbbs.baseUrl+post.getUrl());
			break;
		case 3:
			// Replies to the first loaded row, once there is one.
			if (!items.isEmpty())
				Ustcbbs.replyPost(PostFragment.this, items.get(0));
			break;
		case 4:
				 // Opens the post's full URL, baseUrl followed by the post URL, in whatever app
				 // handles ACTION_VIEW.
				 Intent viewIntent = new   
			                Intent(Intent.ACTION_VIEW,Uri.parse(Ustcbbs.baseUrl+post.getUrl()));
				 startActivity(viewIntent);
			break;
		case 5:
			// The new Post carries only the thread URL and the board, taken from the current post.
			Post tpost=new Post();
			tpost.setUrl(post.getThreadUrl());
			tpost.setBoard(post.getBoard());
			Ustcbbs.viewPost(this,tpost);
			break;
		default:
			return super.onOptionsItemSelected(i);
		}
		
		return false;
	}

	public Post getPost() {
		return post;
	}

	public void setPost(Post post) {
		this.post = post;
	}

}
