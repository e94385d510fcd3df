// Stand-in for AMap's old location SDK 1.x (not served by any registry); lets the app's code run.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
