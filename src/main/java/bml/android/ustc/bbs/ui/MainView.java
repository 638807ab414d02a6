/*
 * Main screen of the board client: a three-page ViewPager with clickable tab labels, an action bar
 * menu whose login and logout items follow Ustcbbs.isLogin(), and a title that shows the logged-in
 * user. On creation it wires tabs and pager, then, if no session exists, runs AutoLogin in the
 * background from stored preferences. AutoLogin's result either refreshes the title and menu or
 * shows the error and opens the login dialog. Logging out starts User.logout on a separate thread
 * while the title and menu are reset at once. Lifecycle callbacks report to the analytics agent
 * and re-sync the title and menu on start and resume.
 */
package bml.android.ustc.bbs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.User;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.UstcbbsException;
import bml.android.ustc.bbs.ui.adapter.MainViewPagerAdapter;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MainView extends ActionBarActivity implements
		SearchView.OnQueryTextListener {
	/**
	 * The search action item, kept from onCreateOptionsMenu so onResume can reset its expanded
	 * state; null until the menu is first built.
	 */
	MenuItem search = null;

	private ViewPager viewPager;// 页卡内容
	private List<TextView> tabs = new ArrayList<TextView>();// Tab页面列表
	private int offset = 0;// 动画图片偏移量
	/**
	 * Index of the selected page; onPageSelected uses it as the animation start and then
	 * overwrites it.
	 */
	private int currIndex = 0;// 当前页卡编号

	private int bmpW;// 动画图片宽度

	ArrayAdapter<String> adapter;
	ImageButton b_search;
	LinearLayout mBbsHome;
	LinearLayout mNew;
	LinearLayout mFavorite;
	LinearLayout mInfoCenter;
	LinearLayout mUserCenter;
	AutoCompleteTextView searchBoardName;
	private ImageView imageView;
	private CharSequence aboutMsg;

	private void InitViewPager() {
		viewPager = (ViewPager) findViewById(R.id.pager);

		viewPager.setAdapter(new MainViewPagerAdapter(getSupportFragmentManager()));
		// Page 1, the middle of three, is shown first; the listener is attached only afterwards,
		// so this initial selection does not pass through onPageSelected.
		viewPager.setCurrentItem(1);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void InitTextView() {
		// Order in tabs matters: position i is both the page its label jumps to and the index
		// compared in onPageSelected.
		tabs.add((TextView) findViewById(R.id.text1));
		tabs.add((TextView) findViewById(R.id.text2));
		tabs.add((TextView) findViewById(R.id.text3));

		tabs.get(0).setOnClickListener(new MyOnClickListener(0));
		tabs.get(1).setOnClickListener(new MyOnClickListener(1));
		tabs.get(2).setOnClickListener(new MyOnClickListener(2));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.main);

		forceShowActionBarOverflowMenu();
		InitTextView();
		InitViewPager();

		// The title set just below still reflects the state before this task finishes; AutoLogin
		// refreshes it on success.
		if (!Ustcbbs.isLogin())
			(new AutoLogin()).execute();
		
		setMyTitle();
		// Update checks are allowed on any network, not only Wi-Fi; feedback is synced and
		// automatic activity duration tracking is turned off.
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.sync();
		MobclickAgent.openActivityDurationTrack(false);
		
	}

	/**
	 * The message depends on login state; confirming logs out and finishes the activity, while
	 * cancelling only records the choice.
	 */
	protected void exitDialog() {
		MobclickAgent.onEvent(this, "main", "exit");
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		if (Ustcbbs.isLogin()) {
			b.setMessage("确定要注销并退出吗?");
		} else {
			b.setMessage("确定要退出吗?");
		}
		b.setTitle("提示");
		b.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MobclickAgent.onEvent(MainView.this, "exitDialog", "yes");
				logout();
				dialog.dismiss();
				MainView.this.finish();
			}
		});
		b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MobclickAgent.onEvent(MainView.this, "exitDialog", "no");
				dialog.dismiss();
			}
		});
		AlertDialog dialog = b.create();
		dialog.show();
	}
	
	
	void logout(){
		if (Ustcbbs.isLogin()) {
			// User.logout runs off the UI thread, and the title and menu below are reset without
			// waiting for it, even when no one was logged in.
			Thread logout = new Thread(new Runnable() {
				@Override
				public void run() {
					User.logout();
				}
			});
			logout.start();
		}
		setTitle("瀚海星云");
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press opens the dialog, so holding the key does not stack dialogs;
		// every key returns false and the superclass handler is never called.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			MobclickAgent.onEvent(this, "main", "key_back");
			exitDialog();
		}
		return false;
	}


	private void setMyTitle() {
		// A user named guest gives the title guest@瀚海星云.
		if (Ustcbbs.isLogin()) {
			setTitle(Ustcbbs.loginUser + "@" + "瀚海星云");
		} else {
			setTitle("瀚海星云");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		SearchManager mSearchManager;
		// Kept in the field so onResume can reach the search item.
		search = menu.findItem(R.id.search);

		SearchView searchview = (SearchView) MenuItemCompat
				.getActionView(search);

		if (null != searchview) {
			mSearchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			SearchableInfo info = mSearchManager
					.getSearchableInfo(getComponentName());

			searchview.setSearchableInfo(info);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Exactly one of login and logout is visible; this runs again after each
		// supportInvalidateOptionsMenu call that follows a login state change.
		if (Ustcbbs.isLogin()) {
			menu.findItem(R.id.login).setVisible(false);
			menu.findItem(R.id.logout).setVisible(true);
		} else {
			menu.findItem(R.id.login).setVisible(true);
			menu.findItem(R.id.logout).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each selection is logged with the class name and the item title as the event label.
		MobclickAgent.onEvent(this,getClass().getSimpleName(),(String) item.getTitle());
		switch (item.getItemId()) {
			case android.R.id.home:
				this.showAboutDialog();
				break;
			case R.id.login:
				Ustcbbs.showLoginDialog(this);
				supportInvalidateOptionsMenu();
				break;
			case R.id.logout:
				logout();
				Toast.makeText(this, "已注销", Toast.LENGTH_SHORT).show();
				supportInvalidateOptionsMenu();
				break;
			// Exit skips the confirmation dialog that the back key shows.
			case R.id.exit:
				logout();
				finish();
				break;
		}
		return true;
	}

	private void showAboutDialog() {
		String aboutMsg = "\n" + "版本信息：V"
				+ Ustcbbs.getAppVersionName(this) + "\n\n"
				+ "联系我们：developer@bbs.example\n";

		new AlertDialog.Builder(this)
				.setTitle("关于瀚海星云 For Android")
				.setMessage(aboutMsg)
				.setPositiveButton("确认", null).show();
	}

	/**
	 * Returns the exception message on UstcbbsException, or null on success and also when
	 * auto-login is off, so onPostExecute treats a disabled setting like a successful login.
	 */
	private class AutoLogin extends AsyncTask<Void, Integer, String> {

		// doInBackground是必须要重写的方法，其参数个数是根据AsyncTask的第一个类型参数而定，其返回值由第三个参数类型而定。
		@Override
		protected String doInBackground(Void... v) {
			MobclickAgent.onEvent(MainView.this, "login", "auto");
			final String Name = "Name";
			final String Password = "Password";
			final String mPreferences = "bml.android.ustc.bbs_preferences";// 用户首选项
			final String isAutoLogIn = "isAutoLogIn";
			final String EncodePasswd = "EncodePasswd";
			String pw;

			SharedPreferences settings = getSharedPreferences(mPreferences,
					MODE_PRIVATE);
			boolean autoLogin = settings.getBoolean(isAutoLogIn, false);
			try {
				if (autoLogin) {
					// The stored password goes through Ustcbbs.Decoder only when EncodePasswd is
					// set; a missing name or password becomes an empty string.
					if (settings.getBoolean(EncodePasswd, false)) {
						pw = Ustcbbs.Decoder(settings
								.getString(Password, ""));
					} else
						pw = settings.getString(Password, "");
					User u = new User(settings.getString(Name, ""),
							pw);
					u.login();
				}
			} catch (UstcbbsException e) {
				e.printStackTrace();
				return e.getLocalizedMessage();
			}
			return null;
		}

		// onPostExecute用于doInBackground执行完毕后，根据AsyncTask的第三个参数，将其产生的值作为参数输入，进行UI相关操作
		@Override
		protected void onPostExecute(String result) {
			// On failure the error is shown and the login dialog opens. On success the title and
			// the menu are refreshed.
			if (result != null) {
				Toast.makeText(MainView.this, result, Toast.LENGTH_SHORT)
						.show();
				Ustcbbs.showLoginDialog(MainView.this);
			} else {
				MainView.this.setMyTitle();
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Takes a Context as params[0]; the UI reset after logout happens only when that context's
	 * class is exactly MainView, not a subclass.
	 */
	class LogoutTask extends AsyncTask<Object, Integer, String> {
		Context context;
		private ProgressDialog pd = null;

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected String doInBackground(Object... params) {
			context = (Context) (params[0]);
			pd = new ProgressDialog(context);
			pd.show();
			User.logout();
			return "加载完毕！";
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null) {
				pd.dismiss();
			}
			// onPostExecute performed in the UI thread
			if (context.getClass().equals(MainView.class)) {
				((Activity) context).setTitle("瀚海星云");
				((ActionBarActivity) context).supportInvalidateOptionsMenu();
				Toast.makeText(context, "已注销", Toast.LENGTH_SHORT).show();
			}
		}

	}

	// ---------------------- about viewpager
	private class MyOnClickListener implements View.OnClickListener {
		/**
		 * Page this listener's tab selects, fixed when the listener is built.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(index);
		}
	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * one is the width of one tab step, two margins plus the image width, taken from offset
		 * and bmpW when the listener is constructed.
		 */
		int one = offset * 2 + bmpW;// 页1->页2偏移量
		int two = one * 2;// 页1 -> 页3偏移量

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// The translation runs from the old tab's x to the new one's, so currIndex must be
			// read before it is updated; with one = 120, going from page 0 to 2 spans 0 to 240.
			Animation animation = new TranslateAnimation(one * currIndex, one
					* position, 0, 0);// 平移动画
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);

			// Only the selected label gets tab_back and the others are cleared; the loop assumes
			// exactly three tabs.
			for (int i = 0; i < 3; i++) {
				if (i == currIndex) {
					tabs.get(i).setBackgroundResource(R.drawable.tab_back);
				} else {
					tabs.get(i).setBackgroundResource(0);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Through reflection, clears ViewConfiguration's private sHasPermanentMenuKey so the action
	 * bar shows an overflow button even on devices with a hardware menu key; any failure is
	 * printed and ignored.
	 */
	private void forceShowActionBarOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		// The analytics resume here is paired with the pause in onPause.
		MobclickAgent.onResume(this);  
		super.onResume();
		setMyTitle();
		supportInvalidateOptionsMenu();
		if (search != null) {
			// If expanding succeeds it is collapsed at once, so a collapsed search view ends
			// collapsed; otherwise a successful collapse is undone by expanding again.
			if (MenuItemCompat.expandActionView(search)) {
				MenuItemCompat.collapseActionView(search);
			} else if (MenuItemCompat.collapseActionView(search)) {
				MenuItemCompat.expandActionView(search);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); 
	}

	@Override
	public void onStart() {
		super.onStart();
		setMyTitle();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Returning false leaves the query to the SearchView's default handling.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
}
