// Stand-in for the Umeng update SDK (not served by any registry); lets the app's code run.
// Every check answers "no update" (status 1) on the main thread; there is never a dialog to show.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener listener = null;

	/**
	 * Back to the defaults: no listener.
	 */
	public static void setDefault() {
		listener = null;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	public static void update(Context context) {
		check();
	}

	public static void forceUpdate(Context context) {
		check();
	}

	/**
	 * With no update there is nothing to show.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}

	private static void check() {
		final UmengUpdateListener l = listener;
		if (l == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onUpdateReturned(STATUS_NO_UPDATE, null);
			}
		});
	}
}
