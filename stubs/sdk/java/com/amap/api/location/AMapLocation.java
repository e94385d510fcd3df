// Stand-in for AMap's old location SDK 1.x (not served by any registry); lets the app's code run.
package com.amap.api.location;

import android.location.Location;

/**
 * A fix handed on by LocationManagerProxy.
 */
public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
