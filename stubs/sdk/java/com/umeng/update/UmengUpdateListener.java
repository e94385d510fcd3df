// Stand-in for the Umeng update SDK (not served by any registry); lets the app's code run.
package com.umeng.update;

public interface UmengUpdateListener {

	/**
	 * @param updateStatus 0 update, 1 no update, 2 no Wi-Fi, 3 time out
	 */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
