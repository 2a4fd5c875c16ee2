// Stand-in for the Baidu location SDK's LocationClientOption: keeps nothing.
package com.baidu.location;

/**
 * Settings of a LocationClient.
 */
public class LocationClientOption {
	public void setOpenGps(boolean open) {
	}

	public void setCoorType(String type) {
	}

	public void setScanSpan(int ms) {
	}
}
