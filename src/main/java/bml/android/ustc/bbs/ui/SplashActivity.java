/*
 * Shows a splash screen while setting process-wide Ustcbbs fields (base URL, home page, signature)
 * from saved preferences and online config params read through MobclickAgent, then hands off to
 * MainView. A background thread waits up to _splashTime milliseconds in 100 ms slices, checking
 * _active between slices. It then starts MainView and finishes the splash.
 */
package bml.android.ustc.bbs.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;

import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends Activity {
    private int _splashTime = 3000;
    private boolean _active = true;
    private TextView tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	if (getIntent() != null) {
	    Log.d("splash", getIntent().getAction());
	}
	long st = System.currentTimeMillis();
	requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉Activity标题
	// The window feature is requested before setContentView, which it must precede.
	super.onCreate(savedInstanceState);
	setContentView(R.layout.splash);
	MobclickAgent.updateOnlineConfig(this);

	String greetings = MobclickAgent.getConfigParams(this, "greetings");
	tv = (TextView) findViewById(R.id.info);
	// Both an empty value and the literal text "null" count as no greeting configured.
	if (!greetings.equals("") && !greetings.equals("null")) {
	    tv.setText(greetings + "\n\n" + tv.getText());
	}

	SharedPreferences settings = getSharedPreferences("site", 0);
	Ustcbbs.baseUrl = settings.getString("base_url", "http://bbs.ustc.edu.cn/cgi/");

	String homePage = MobclickAgent.getConfigParams(this, "home_page");
	if (!homePage.equals("") && !homePage.equals("null")) {
	    // Stored in the same "site" preferences that hold base_url.
	    settings.edit().putString("home_page", homePage).commit();
	}
	String defHomePage = "http://home.example/ustcbbs.htm";
	Ustcbbs.homePage = Ustcbbs.getOnlineParams(this, "home_page", defHomePage);

	String defSignature = "\n\n--\n\033[0;32;40m"
				 + "※ 来源:·瀚海星云 Android客户端·\033[0;30;40m[ " +
				 Ustcbbs.homePage + " ]";
	Ustcbbs.signature = Ustcbbs.getOnlineParams(this, "signature", defSignature);

	/** Thread will sleep for 3 seconds */
	Thread splashThread = new Thread() {
	    @Override
	    public void run() {
		int waited = 0;
		int sleepSlice = 100;
		try {
		    while (waited < _splashTime && _active) {
			sleep(sleepSlice);
			waited += sleepSlice;
		    }
		} catch (InterruptedException e) {
		    // do nothing
		} finally {
		    // Placed in finally so the hand-off to MainView happens whether the wait completes, is
		    // cut short by _active, or is interrupted; a splash the user has left hands off nothing.
		    if (!isFinishing()) {
			startActivity(new Intent(SplashActivity.this, MainView.class));
			finish();
		    }
		}
	    }
	};
	long initTime = System.currentTimeMillis() - st;
	_splashTime = (int) (_splashTime - initTime);
	if (_splashTime < 0) {
	    _splashTime = 0;
	}
	splashThread.start();
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
	super.onConfigurationChanged(c);
    }

    @Override
    public void onResume() {
	super.onResume();
	MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
    }
}
