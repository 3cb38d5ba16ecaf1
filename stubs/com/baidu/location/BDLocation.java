/*
 * Stand-in for Baidu location SDK's com.baidu.location.BDLocation (vendor jar, not served by any
 * registry): one fix.
 */
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
