/*
 * Shows the preference screen from the settings XML and routes clicks on six of its entries
 * through one listener that switches on the preference key. Each key triggers a one-shot action:
 * clearing board history, clearing the image cache held in Ustcbbs.im, showing an about dialog,
 * running an update check, opening the home page in a browser, or sharing a recommendation text.
 * Every click is also logged as an analytics event named after its key.
 */
package bml.android.ustc.bbs.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.Toast;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    Preference checkUpdatesPref, aboutPref, shareAppPref, homePagePref, clearHistoryPref,
	    clearCacheImagesPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The action bar and its up arrow exist only from Honeycomb on, so the android.R.id.home
	// branch below is reached only on those releases.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    ActionBar bar = getActionBar();
	    bar.setDisplayHomeAsUpEnabled(true);
	}
	setTitle("设置");
	addPreferencesFromResource(R.xml.settings);

	// findPreference returns null for a key not defined in R.xml.settings, so each of these keys
	// must exist there or the listener registration below fails.
	checkUpdatesPref = findPreference("check_updates");
	aboutPref = findPreference("about");
	shareAppPref = findPreference("share_app");
	clearHistoryPref = findPreference("clear_history");
	clearCacheImagesPref = findPreference("clear_cache_images");
	homePagePref = findPreference("home_page");

	checkUpdatesPref.setOnPreferenceClickListener(this);
	aboutPref.setOnPreferenceClickListener(this);
	shareAppPref.setOnPreferenceClickListener(this);
	homePagePref.setOnPreferenceClickListener(this);
	clearHistoryPref.setOnPreferenceClickListener(this);
	clearCacheImagesPref.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
	MobclickAgent.onEvent(this, getClass().getSimpleName(), preference.getKey());
	if (preference.getKey().equals("clear_history")) {
	    Ustcbbs.clearHistory(this);
	    Toast.makeText(this, "版块历史记录已清除", Toast.LENGTH_SHORT).show();
	} else if (preference.getKey().equals("clear_cache_images")) {
	    Ustcbbs.im.clearCache();
	    Toast.makeText(this, "图片缓存已清除", Toast.LENGTH_SHORT).show();
	} else if (preference.getKey().equals("about")) {
	    showAboutDialog();
	} else if (preference.getKey().equals("check_updates")) {
	    // The listener is installed before forceUpdate so that this check's result reaches it;
	    // status values other than the three handled give no feedback.
	    UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
		public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		    switch (updateStatus) {
		    case 0: // has update
			UmengUpdateAgent.showUpdateDialog(SettingsActivity.this, updateInfo);
			break;
		    case 1: // has no update
			Toast.makeText(SettingsActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
			break;
		    case 3: // time out
			Toast.makeText(SettingsActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
			break;
		    }
		}
	    });
	    UmengUpdateAgent.forceUpdate(this);
	} else if (preference.getKey().equals("home_page")) {
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Ustcbbs.homePage));
	    startActivity(intent);
	} else if (preference.getKey().equals("share_app")) {
	    String text = "推荐你使用瀚海星云Android客户端， " + Ustcbbs.homePage + " \n";
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, text);
	    startActivity(Intent.createChooser(intent, "瀚海星云For Android"));
	}
	// Returning true marks every click as handled, including keys that match no branch.
	return true;
    }

    private void showAboutDialog() {
	String aboutMsg = "\n版本信息：V" + Ustcbbs.getAppVersionName(this) + "\n\n联系我们：developer@mail.example\n";
	new AlertDialog.Builder(this).setTitle("关于瀚海星云 For Android").setMessage(aboutMsg).setPositiveButton("确认",
										null).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
	    // Up simply finishes this activity, returning to whatever launched it.
	    finish();
	    return false;
	default:
	    return super.onOptionsItemSelected(item);
	}
    }
}
