/*
 * Stand-in for Baidu location SDK's com.baidu.location.BDLocationListener (vendor jar, not served by
 * any registry).
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
