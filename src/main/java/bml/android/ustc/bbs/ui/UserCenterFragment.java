/*
 * Builds the user-center list of five entries (mail, favorites, feedback, settings, exit) and runs
 * a per-entry action when one is tapped. Three parallel arrays hold the icons, titles and click
 * handlers, and one position indexes all three. onCreate turns icons and titles into App items for
 * the adapter, and onItemClick uses the tapped position to pick the handler. Mail and favorites
 * require a login and otherwise prompt for one; exit logs out in the background and closes the
 * host activity.
 */
package bml.android.ustc.bbs.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.User;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.data.App;
import bml.android.ustc.bbs.ui.adapter.UserCenterAdapter;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.util.ArrayList;
import java.util.List;

public class UserCenterFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    UserCenterAdapter mAdapter;
    /**
     * img, title and ocl must keep the same length and order, since onCreate loops over
     * title.length and onItemClick indexes ocl by list position.
     */
    int img[] = { R.drawable.mail, R.drawable.heart, R.drawable.feedback, R.drawable.settings,
		 R.drawable.exit };
    String title[] = { "站内信", "收藏夹", "反馈", "设置", "退出" };
    App.OnClickListener ocl[] = { new App.OnClickListener() {
	public void OnClick(Activity activity) {
	    if (!Ustcbbs.isLogin()) {
		Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
		Ustcbbs.showLoginDialog(activity);
	    } else {
		Intent it = new Intent(activity, InfoCenterActivity.class);
		startActivity(it);
	    }
	}
    }, new App.OnClickListener() {
	public void OnClick(Activity activity) {
	    if (!Ustcbbs.isLogin()) {
		Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
		Ustcbbs.showLoginDialog(activity);
	    } else {
		Intent it = new Intent(activity, FavoriteActivty.class);
		startActivity(it);
	    }
	}
    }, new App.OnClickListener() {
	@Override
	public void OnClick(Activity activity) {
	    FeedbackAgent agent = new FeedbackAgent(activity);
	    agent.startFeedbackActivity();
	}

    }, new App.OnClickListener() {
	@Override
	public void OnClick(Activity activity) {
	    Intent it = new Intent(activity, SettingsActivity.class);
	    startActivity(it);
	}
    }, new App.OnClickListener() {
	@Override
	public void OnClick(Activity activity) {
	    logout();
	    activity.finish();
	}

    } };
    /**
     * Filled once in onCreate and shared with the adapter, so onCreateView can run again without
     * duplicating entries.
     */
    final List<App> apps = new ArrayList<App>();

    void logout() {
	// User.logout runs on its own thread, and the exit handler finishes the activity without
	// waiting for it; when not logged in nothing is started.
	if (Ustcbbs.isLogin()) {
	    Thread logout = new Thread(new Runnable() {

		@Override
		public void run() {
		    User.logout();
		}

	    });
	    logout.start();
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	for (int i = 0; i < title.length; i++) {
	    App app = new App();
	    app.setIcon(img[i]);
	    app.setTitle(title[i]);
	    apps.add(app);
	}
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.listview, null, true);
	ListView listview = (ListView) view.findViewById(R.id.list);
	mAdapter = new UserCenterAdapter(getActivity(), apps);
	listview.setAdapter(mAdapter);
	listview.setOnItemClickListener(this);
	return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	MobclickAgent.onEvent(getActivity(), getClass().getSimpleName(), apps.get(position).getTitle());
	ocl[position].OnClick(getActivity());
    }
}
