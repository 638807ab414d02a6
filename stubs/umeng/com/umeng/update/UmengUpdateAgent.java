/*
 * Stand-in for the Umeng update SDK, which no registry serves: there is no update service, so
 * every check reports "no update" (status 1) to the listener.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	private static UmengUpdateListener listener;

	public static void update(Context context) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	public static void forceUpdate(Context context) {
		if (listener != null)
			listener.onUpdateReturned(1, new UpdateResponse());
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
