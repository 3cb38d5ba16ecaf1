/*
 * Gets one device position from the AMap location client and turns it into a formatted street
 * address by reverse geocoding. A constructor stores the caller's listener and starts the client.
 * The first successful fix goes to LocalListener with the SDK's own address, then starts an
 * asynchronous GeocodeSearch query. Its answer, or an error text, reaches ILocationAddressListener
 * in onRegeocodeSearched. The client keeps running until destory(), which a dialog can also
 * trigger through onKey.
 */
package com.calvivik.view.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

/**
 * 
 * @Description 定位工具类
 */
public class LocalUtil implements AMapLocationListener, LocationListener, DialogInterface.OnKeyListener,
		GeocodeSearch.OnGeocodeSearchListener {
	private AMapLocationClient locationManager;
	private LocalListener localGetListener;
	/**
	 * Set on the first successful fix so that only one fix reaches the listeners and only one
	 * geocode query is sent.
	 */
	private boolean hasGetLocalData;
	/**
	 * Created only in onLocationChanged, so getAddress needs a fix to have arrived first.
	 */
	private GeocodeSearch geocoderSearch;
	private Activity activity;
	private ILocationAddressListener locationAddressListener;

	/**
	 * @param context
	 * @param localGetListener
	 */
	public LocalUtil(Activity context, LocalListener localGetListener) {
		this.activity = context;
		this.localGetListener = localGetListener;
		// This constructor starts locating without checking the network, unlike the address
		// constructor.
		requestLocationUpdates(context);
	}

	/**
	 * @param context
	 * @param locationAddressListener
	 */
	public LocalUtil(Activity context,
			ILocationAddressListener locationAddressListener) {
		this.activity = context;
		this.locationAddressListener = locationAddressListener;
		// When offline, no client is created, so locationManager stays null and destory() does
		// nothing; the error is reported only if a listener was given.
		if (networkStatusOK(context)) {
			requestLocationUpdates(context);
		} else if (locationAddressListener != null) {
			locationAddressListener.locationError("网络不通，请检查你的网络连接状况。");
		}
	}

	/**
	 * Network ("lbs") fixes, at most one every 2000 ms, go to this listener.
	 */
	private void requestLocationUpdates(Context context) {
		locationManager = new AMapLocationClient(context);
		locationManager.setLocationOption(new AMapLocationClientOption().setInterval(2000)
				.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving));
		locationManager.setLocationListener(this);
		locationManager.startLocation();
	}

	/**
	 * Returns true only when an active network exists and is both available and connected; a null
	 * network or any exception while querying it gives false.
	 */
	private boolean networkStatusOK(Context mContext) {
		boolean netStatus = false;
		try {
			ConnectivityManager connectManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectManager
					.getActiveNetworkInfo();
			if (activeNetworkInfo != null) {
				if (activeNetworkInfo.isAvailable()
						&& activeNetworkInfo.isConnected()) {
					netStatus = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return netStatus;
	}

	/**
	 * The four platform LocationListener callbacks are empty; fixes arrive only through the AMap
	 * onLocationChanged(AMapLocation), because requestLocationUpdates registers this object with
	 * the AMap client.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Stops updates before releasing the client; nulling the field makes a second call do nothing.
	 */
	public void destory() {
		if (locationManager != null) {
			locationManager.stopLocation();
			locationManager.onDestroy();
			locationManager = null;
		}

	}

	/**
	 * 
	 * @Description 定位监听器
	 */
	public interface LocalListener {
		/**
		 * @Title onLocationChanged
		 * @param latitude
		 * @param longitude
		 * @param addr
		 */
		public void onLocationChanged(double latitude, double longitude, String addr);
	}

	/**
	 * 
	 * @Description 地址定位监听
	 */
	public interface ILocationAddressListener {
		/**
		 * @Title locationAddress
		 * @Description 地址转换成功后回调的接口方法
		 * @param latitude
		 * @param longitude
		 * @param addr
		 */
		public void locationAddress(double latitude, double longitude, String addr);

		/**
		 * @Title locationError
		 * @Description 定位失败回调的接口方法
		 * @param message
		 */
		public void locationError(String message);
	}

	/**
	 * @param localGetListener
	 *            the localGetListener to set
	 */
	public void setOnLocalListener(LocalListener localGetListener) {
		this.localGetListener = localGetListener;
	}

	/**
	 * @return the locationAddressListener
	 */
	public ILocationAddressListener getLocationAddressListener() {
		return locationAddressListener;
	}

	/**
	 * @param locationAddressListener
	 *            the locationAddressListener to set
	 */
	public void setLocationAddressListener(
			ILocationAddressListener locationAddressListener) {
		this.locationAddressListener = locationAddressListener;
	}

	/**
	 * Any key event on the dialog, including Back, stops locating; returning false lets the dialog
	 * still handle the key itself.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		destory();
		return false;
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A null location or a non-zero error code is dropped without any callback, so the
		// listener waits for the next update.
		if (location != null && location.getErrorCode() == 0) {
			// Only the first successful fix is handled. The flag is never reset, so later fixes are ignored
			// while updates keep arriving until destory().
			if (!hasGetLocalData) {
				hasGetLocalData = true;
				Double geoLat = location.getLatitude();
				Double geoLng = location.getLongitude();
				if (localGetListener != null) {
					localGetListener.onLocationChanged(geoLat, geoLng,
							location.getAddress());
				}
				// The geocoder is tied to this activity and reports back to this object's
				// onRegeocodeSearched.
				geocoderSearch = new GeocodeSearch(activity);
				geocoderSearch
						.setOnGeocodeSearchListener(LocalUtil.this);
				LatLonPoint pickedLatLonPoint = new LatLonPoint(geoLat, geoLng);
				getAddress(pickedLatLonPoint);
			}
		}

	}

	/**
	 * 响应逆地理编码 根据经纬度获取地址
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是坐标系
		// The query runs asynchronously; onRegeocodeSearched receives the result together with the
		// query, so the original point can be recovered there.
		geocoderSearch.getFromLocationAsyn(query);
		// 逆地理编码查询条件：逆地理编码查询的地理坐标点、查询范围、坐标类型。
	}

	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// A failed or empty lookup is reported through locationError together with rCode.
		if (result != null && result.getRegeocodeAddress() != null
				&& result.getRegeocodeAddress().getFormatAddress() != null) {
			String addressName = result.getRegeocodeAddress()
					.getFormatAddress();
			// Coordinates come from the query echoed in the result, so the listener gets the point
			// that was looked up next to its address.
			double geoLat = result.getRegeocodeQuery().getPoint()
					.getLatitude();
			double geoLng = result.getRegeocodeQuery().getPoint()
					.getLongitude();
			if (locationAddressListener != null)
				locationAddressListener.locationAddress(geoLat, geoLng,
						addressName);
		} else if (locationAddressListener != null) {
			locationAddressListener.locationError("地址解析失败：" + rCode);
		}
	}
}
