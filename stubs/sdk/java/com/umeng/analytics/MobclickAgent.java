// Stand-in for the Umeng analytics SDK (not served by any registry); lets the app's code run.
// Nothing is collected or sent, and no online parameters are set.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void setDebugMode(boolean debug) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	/**
	 * No online parameter is ever set, so every key answers "".
	 */
	public static String getConfigParams(Context context, String key) {
		return "";
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onKillProcess(Context context) {
	}
}
