// Stand-in for the Baidu push SDK (not served by any registry); lets the app's code run.
// The app gets its pushes over MQTT; this push service never starts, so there is nothing to stop.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void stopWork(Context context) {
	}
}
