// Stand-in for the Baidu location SDK's LocationClient: one fix from the system properties
// baidu.latitude and baidu.longitude (defaults 22.54, 114.06).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Gets the device's location.
 */
public class LocationClient {
	private BDLocationListener listener;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setLocOption(LocationClientOption option) {
	}

	/** Posts one location to the listener on the main looper. */
	public void start() {
		BDLocation location = new BDLocation(
				Double.parseDouble(System.getProperty("baidu.latitude", "22.54")),
				Double.parseDouble(System.getProperty("baidu.longitude", "114.06")));
		new Handler(Looper.getMainLooper()).post(() -> listener.onReceiveLocation(location));
	}

	public void stop() {
	}
}
