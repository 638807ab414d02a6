/*
 * Posts a short toast to the activity's UI thread, so it can be called from any thread. The
 * resource-id form looks up the text first.
 */
package bml.android.ustc.bbs.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * Short toasts that worker threads can ask for.
 */
public class ToastUtil {
	public static void toastOnUiThread(final Activity activity, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void toastOnUiThread(Activity activity, int resId) {
		toastOnUiThread(activity, activity.getString(resId));
	}
}
