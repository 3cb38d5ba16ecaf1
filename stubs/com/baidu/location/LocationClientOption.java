/*
 * Stand-in for Baidu location SDK's com.baidu.location.LocationClientOption (vendor jar, not served
 * by any registry). Only the GPS switch and the scan interval change what the stand-in client does.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	int scanSpan;
	String addrType;
	String coorType;
	boolean cacheDisabled;
	int priority;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean cacheDisabled) {
		this.cacheDisabled = cacheDisabled;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
