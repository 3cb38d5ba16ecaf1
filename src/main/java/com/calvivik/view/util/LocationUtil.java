package com.calvivik.view.util;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * Starts locating at once and hands each fix (at most one every 2000 ms) to the given listener
 * until destroyLocation.
 */
public class LocationUtil {

	private AMapLocationClient locationClient;

	public LocationUtil(Context context, AMapLocationListener listener) {
		locationClient = new AMapLocationClient(context.getApplicationContext());
		locationClient.setLocationOption(new AMapLocationClientOption().setInterval(2000)
				.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy));
		locationClient.setLocationListener(listener);
		locationClient.startLocation();
	}

	/** Stops locating and frees the client; later calls do nothing. */
	public void destroyLocation() {
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
			locationClient = null;
		}
	}
}
