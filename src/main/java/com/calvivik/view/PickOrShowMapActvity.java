/*
 * Shows an AMap map in one of three modes chosen from the starting intent: a read-only view of a
 * given point, a picker whose camera center is the chosen place, or a sign mode that locks the map
 * to the device's own location. Each time the camera stops, its center is reverse geocoded and the
 * address label is updated. Location fixes arrive in onLocationChanged and are passed on to the
 * map through the LocationSource listener. The picker returns the address and point to the caller;
 * the map-sign flow collects a remark and photos from MapSignFeedBackActivity, uploads them on a
 * background task and posts a sign record.
 */
package com.calvivik.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.VisibleRegion;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.MapSignFeedBackActivity;
import com.calvivik.pad.R;
import com.calvivik.view.blog.photo.Bimp;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.LocationUtil;
import com.calvivik.view.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PickOrShowMapActvity extends BaseDialogActivity implements OnCameraChangeListener, AMapLocationListener, LocationSource, OnGeocodeSearchListener, OnClickListener,
		InfoWindowAdapter {
	/**
	 * Request code for MapSignFeedBackActivity; onActivityResult only reads results that carry
	 * this code.
	 */
	public static final int REQUEST_CODE = 100;
	private AMap aMap;
	private Handler mHandler = new Handler();
	private MapView mapView;
	/**
	 * Center of the camera after its last stop, set in onCameraChangeFinish; both send and addSign
	 * need it to be non-null.
	 */
	private LatLonPoint pickedLatLonPoint;
	private TextView pickedAddress;
	private View send;
	private LatLng pickedLatLng;
	private ImageView myLocationBtn;
	private GeocodeSearch geocoderSearch;
	private LocationUtil localUtil;
	/**
	 * Set only by toMyLocation; until then a finished reverse geocode leaves the send button
	 * hidden.
	 */
	private boolean isLocated;
	/**
	 * Latest device fix, or the given point in view mode; toMyLocation animates to it.
	 */
	private LatLng curlatLonPoint;
	private String addressName;
	/**
	 * Listener the map hands over in activate; it is null after deactivate, and location fixes are
	 * then ignored.
	 */
	private OnLocationChangedListener mListener;
	private boolean isForSign = false;
	private Dialog loadingDialog;
	private String positionAddr;
	private boolean isViewMode;
	private String markmsg,scopeid;
	private ArrayList<String> imageList = new ArrayList<>();
	private Dialog progressDialog;
	/**
	 * Lets sign mode store the last location and recenter only on the first fix.
	 */
	private boolean isFirstGetLocal = true;
	private AsyncTask<Void, Void, Object> uploadTask;
	private View wirte_remark;
	private View map_take_photo;
	private View write_remark_layout;
	private boolean isFromMapSign;
	/**
	 * Zoom level used for every camera move in this screen.
	 */
	private int zoomRatio = 16;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.amap_layout);
		pickedAddress = (TextView) findViewById(R.id.address);
		Intent intent = getIntent();

		if (!ActivityUtil.isNull(intent.getStringExtra("title"))) {
			TextView tv = (TextView) findViewById(R.id.wechat_title);
			tv.setText(intent.getStringExtra("title"));
		}

		// A non-zero "lat" extra selects view mode: the bottom bar and center picker are hidden,
		// and send is never bound, so it stays null.
		if (intent.getDoubleExtra("lat", 0) != 0) {
			// isViewMode starts as false, so this sets it to true; it must be set before init(),
			// because setUpMap reads it together with pickedLatLng.
			isViewMode = !isViewMode;
			pickedLatLng = new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lon", 0));
			curlatLonPoint = new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lon", 0));
			positionAddr = intent.getStringExtra("addr");
			findViewById(R.id.bottom_layout).setVisibility(View.GONE);
			findViewById(R.id.center_picker).setVisibility(View.GONE);
		} else {
			send = findViewById(R.id.send);
			send.setOnClickListener(this);
		}

		if (ActivityUtil.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION, EMobileApplication.mApplication.getString(R.string.no_location_permission))
				&& ActivityUtil.hasPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION, EMobileApplication.mApplication.getString(R.string.no_location_permission))) {

		}

		myLocationBtn = ((ImageView) findViewById(R.id.setmylocation));
		myLocationBtn.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(icicle);
		// Runs before the sign-mode block below, which reads aMap's UI settings and would fail
		// while aMap is still null.
		init();
		isFromMapSign = intent.getBooleanExtra("isFromMapSign", false);
		isForSign = intent.getBooleanExtra("isForSign", false);
		write_remark_layout = findViewById(R.id.write_remark_layout);
		
		// The remark and photo buttons are bound only in the map-sign flow; scopeid is later
		// placed in the sign request URL.
		if(!isFromMapSign){
			write_remark_layout.setVisibility(View.GONE);
		}else{
			wirte_remark = findViewById(R.id.wirte_remark);
			wirte_remark.setOnClickListener(this);
			map_take_photo = findViewById(R.id.map_take_photo);
			map_take_photo.setOnClickListener(this);
			
			scopeid = intent.getStringExtra("scopeid");
		}
		
		// Sign mode hides the picker and turns off scroll and zoom gestures, so the camera moves
		// only through location code.
		if (isForSign) {
			findViewById(R.id.center_picker).setVisibility(View.GONE);
			aMap.getUiSettings().setScrollGesturesEnabled(false);
			aMap.getUiSettings().setZoomGesturesEnabled(false);

			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); // 判断GPS是否正常启动

			if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) { // 如果没打开提醒用户去打开
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.gps_check_start));
				builder.setTitle(getString(R.string.prompt)).setCancelable(false);
				builder.setPositiveButton(getString(R.string.now_open), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 转到GPS设置界面
						Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(myIntent);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}

			// When mock locations are allowed, a toast is shown, finish() is called and the rest
			// of onCreate is skipped.
			boolean isOpenMock = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
			if (isOpenMock) {
				ActivityUtil.DisplayToast(this, getString(R.string.close_mock_location));
				finish();
				return;
			}
			
			// The loading dialog stays up until the first fix reaches onLocationChanged; localUtil
			// is released in onDestroy.
			loadingDialog = ActivityUtil.createLoadingDialog(this, "");
			loadingDialog.show();
			localUtil = new LocationUtil(this, this);
		}

	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// Guarded so the map, the geocoder and its listener are set up only once for each activity
		// instance.
		if (aMap == null) {
			aMap = mapView.getMap();
			geocoderSearch = new GeocodeSearch(this);
			geocoderSearch.setOnGeocodeSearchListener(this);
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.strokeColor(Color.TRANSPARENT);//设置定位蓝点精度圆圈的边框颜色的方法。其实就设置透明就好了
		myLocationStyle.radiusFillColor(Color.TRANSPARENT);//设置定位蓝点精度圆圈的填充颜色的方法。
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.mylocationx));
		myLocationStyle.strokeWidth(0.1f);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setOnCameraChangeListener(this);
		aMap.setMyLocationRotateAngle(180);
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
		aMap.getUiSettings().setZoomControlsEnabled(true);

		aMap.getUiSettings().setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);
		aMap.setInfoWindowAdapter(this);

		// View mode centers on the given point and opens its marker's info window, which shows
		// positionAddr through getInfoContents.
		if (isViewMode) {
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(pickedLatLng, zoomRatio, 0, 0)));
			Marker detailMarker = aMap.addMarker(new MarkerOptions().position(pickedLatLng).title("好好学习").snippet(positionAddr).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
					.perspective(true).draggable(true));
			detailMarker.showInfoWindow();
		} else {
			// Reads the saved last location, stored as strings; an empty or unparsable value
			// becomes 0, and a zero latitude or longitude skips the camera move.
			Double lati = NumberUtils.toDouble(EMobileApplication.mPref.getString("lastLocation_latitude", ""), 0);
			Double lon = NumberUtils.toDouble(EMobileApplication.mPref.getString("lastLocation_longitude", ""), 0);
			
			if (lati != 0 && lon != 0) {
				LatLng lastLocation = new LatLng(lati, lon);
				aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(lastLocation, zoomRatio, 0, 0)));
			}

			// Enabling the location layer 1000 ms later starts fixes, which reach
			// onLocationChanged once the map has called activate.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					aMap.setMyLocationEnabled(true);
				}
			}, 1000);
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null)
			mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
			// Clears mListener, so fixes arriving while paused are not drawn or forwarded.
			deactivate();
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null)
			mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (localUtil != null)
			localUtil.destroyLocation();

		if (mapView != null)
			mapView.onDestroy();
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {

	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// Every camera stop moves the picked point to the new center and starts an asynchronous
		// reverse geocode of it; the result arrives in onRegeocodeSearched.
		pickedLatLonPoint = new LatLonPoint(position.target.latitude, position.target.longitude);
		VisibleRegion curretRegion = aMap.getProjection().getVisibleRegion();
		LatLngBounds bounds = curretRegion.latLngBounds;
		bounds.contains(curlatLonPoint);

		getAddress(pickedLatLonPoint);
	}

	public void getAddress(final LatLonPoint latLonPoint) {
		// Searches within 200 m of the point; the address comes back through the listener set in
		// init, not as a return value.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Any callback, even one with a null location, dismisses the sign-mode loading dialog.
		if (loadingDialog != null)
			loadingDialog.dismiss();

		if (mListener != null && amapLocation != null) {
			addressName = amapLocation.getAddress();
			// A null, empty or space-only address is rebuilt from city, district, road and POI
			// name joined with no separator.
			if (StringUtil.isEmpty(addressName) || "".equals(addressName.replace(" ", "")))
				addressName = amapLocation.getCity() + amapLocation.getDistrict() + amapLocation.getRoad() + amapLocation.getPoiName();
			
			curlatLonPoint = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
			// Each fix recenters the camera and adds a red marker whose info window shows the
			// address.
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(curlatLonPoint, zoomRatio, 0, 0)));
			Marker detailMarker = aMap.addMarker(new MarkerOptions().position(curlatLonPoint).snippet(addressName).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).perspective(true)
					.draggable(true));
			detailMarker.showInfoWindow();

			mListener.onLocationChanged(amapLocation);
			curlatLonPoint = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());

			if (pickedAddress != null)
				pickedAddress.setText(addressName);

			// On the first fix in sign mode the point is saved as strings, which setUpMap reads
			// the next time the screen opens, and toMyLocation sets isLocated.
			if (isForSign && isFirstGetLocal) {
				isFirstGetLocal = false;
				SharedPreferences.Editor edit = EMobileApplication.mPref.edit();
				edit.putString("lastLocation_latitude", curlatLonPoint.latitude + "");
				edit.putString("lastLocation_longitude", curlatLonPoint.longitude + "");
				edit.commit();
				toMyLocation();
			}
		}

	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void deactivate() {
		mListener = null;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// 1000 is handled as success; 27 shows the network-error toast; any other code is ignored
		// without a message.
		if (rCode == 1000) {
			if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
				String address = result.getRegeocodeAddress().getFormatAddress();
				if (pickedAddress != null)
					pickedAddress.setText(address);
				List<PoiItem> pois = result.getRegeocodeAddress().getPois();
				for (PoiItem poiItem : pois) {
					Log.v("xiaowen", poiItem.getTitle());
				}

				// The send button appears only once the user is located; in view mode send is null
				// and nothing happens.
				if (isLocated && send != null)
					send.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(this, getResources().getString(R.string.no_result), Toast.LENGTH_SHORT).show();
			}
		} else if (rCode == 27) {
			Toast.makeText(this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		// Cases that return keep the screen open; those that break fall through to finish(). Back
		// therefore closes without setting a result.
		switch (v.getId()) {
		case R.id.back:
			break;
		case R.id.map_take_photo:
		case R.id.wirte_remark:
			// Both buttons open the feedback screen with the current remark and images; the photo
			// button also asks it to open the photo picker.
			if (ActivityUtil.hasPermission(this, android.Manifest.permission.CAMERA, getString(R.string.no_cammer_permission))){
				Intent mIntent = new Intent(this, MapSignFeedBackActivity.class);
				mIntent.putExtra("isFromMapSign", isFromMapSign);
				mIntent.putExtra("markmsg", markmsg);
				mIntent.putStringArrayListExtra("imageList", imageList);
				if(v.getId() == R.id.map_take_photo)
					mIntent.putExtra("shouldOpenPhotoAuto", true);
				startActivityForResult(mIntent, REQUEST_CODE);
			}
			
			return;
		case R.id.send:
			String address = pickedAddress.getText().toString().trim();
			// Both a picked point and a non-blank address are required. The address text comes
			// from a location fix or from reverse geocoding of the camera center.
			if (pickedLatLonPoint == null || StringUtils.isBlank(address)) {
				Toast.makeText(this, getString(R.string.get_location_info_failure), Toast.LENGTH_SHORT).show();
				return;
			}
			// The map-sign flow submits through addSign, which finishes the screen itself, so the
			// finish() below is skipped.
			if (isFromMapSign) {
				addSign();
				return;
			}
			// The picker returns the trimmed address under "address" and the LatLonPoint under
			// "latlon" with RESULT_OK.
			Intent data = new Intent();
			data.putExtra("address", address);
			data.putExtra("latlon", pickedLatLonPoint);
			setResult(RESULT_OK, data);
			break;
		case R.id.setmylocation:
			toMyLocation();
			return;
		default:
			return;
		}
		finish();
	}

	/**
	 * Returns null when Bimp.revitionImageSize throws IOException.
	 */
	private Bitmap createBitmap(String path) {
		Bitmap bm = null;
		try {
			bm = Bimp.revitionImageSize(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * 保存bitmap
	 * 
	 * @param bm
	 * @param picName
	 */
	public File saveBitmap(Bitmap bm, String picName) {
		try {
			// Writes picName plus ".JPEG" at quality 90, replacing any existing file; returns null
			// if opening or writing fails.
			File f = new File(getFilePath(), picName + ".JPEG");
			if (f.exists()) {
				f.delete();
			}
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			return f;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	private String getFilePath() {
		String file_path = null;
		File dir = null;
		// With external storage mounted, the path is <external
		// dir>/Android/data/com.calvivik.view/blog/photo; otherwise it is <files
		// dir>/data/blog/photo. Either directory is created if missing.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			dir = Environment.getExternalStorageDirectory();
		}
		if (dir == null) {
			file_path = null;
		} else {
			file_path = dir.toString();
		}
		if (file_path == null) {
			File mFile = new File(getFilesDir().getPath() + "/data/blog/photo");
			mFile.mkdirs();
			String path = getFilesDir().getPath() + "/data/blog/photo";
			file_path = path;
		} else {
			file_path = file_path + "/Android/data/com.calvivik.view" + "/blog/photo";
			File path1 = new File(file_path);
			path1.mkdirs();
		}
		return file_path;
	}

	private void addSign() {
		// The dialog is created once and reused on later submits; a task still running from an
		// earlier submit is cancelled before a new one starts.
		if (progressDialog == null)
			progressDialog = ActivityUtil.createLoadingDialog(this, getString(R.string.doc_net_request));

		progressDialog.show();

		if (uploadTask != null) {
			uploadTask.cancel(true);
			uploadTask = null;
		}
		final ArrayList<String> upDataImages = new ArrayList<String>();

		// Returns null on success, or "1#" when a file upload fails, "2#" when registering a photo
		// fails, or "3#" when the point is invalid or the sign request fails; onPostExecute only
		// tells null from non-null.
		uploadTask = new AsyncTask<Void, Void, Object>() {

			@SuppressWarnings("unused")
			@Override
			protected Object doInBackground(Void... params) {
				EMobileHttpClient mClient = EMobileApplication.mClient;
				String uploadurl = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
				// Each image is uploaded with a fresh uploadKey; the key and file name read from
				// the first element of the "upload" array are then used to register the photo
				// against the current contact.
				for (String file : imageList) {
					String filename = file.substring(file.lastIndexOf("/") + 1);
					String uploadKey = StringUtil.getUid();
					HashMap<String, String> params1 = new HashMap<String, String>();
					String uploadContentType = "image/jpg";
					params1.put("uploadFileName", filename);
					params1.put("uploadContentType", uploadContentType);
					params1.put("uploadKey", uploadKey);
					params1.put("method", "upload");
					File newfile = new File(file);
					String result = null;
					JSONObject object = null;

					try {
						object = mClient.uploadMediaFile(uploadurl, params1, new File(file));

						JSONArray jsonArray = object.getJSONArray("upload");
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						String uploadkey = jsonObject.getString("uploadKey");
						String name = jsonObject.getString("fileName");
						try {
							JSONObject jsonObject2 = EMobileHttpClientData.sendCommentPhotoRequest(Constants.contactItem.id, name, uploadkey);
							result = JSonUtil.getString(jsonObject2, "result");
							// Only a "success" result adds the returned imagefileid; any other
							// result skips that image without stopping the loop.
							if ("success".equals(result)) {
								upDataImages.add(JSonUtil.getString(jsonObject2, "imagefileid"));
							}
						} catch (Exception e) {
							// Runs on a background thread, so toasts are posted to the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.upload_failure), Toast.LENGTH_SHORT).show();
								}
							});
							e.printStackTrace();
							return "2#";
						}
					} catch (Exception e1) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.upload_failure), Toast.LENGTH_SHORT).show();
							}
						});
						e1.printStackTrace();
						return "1#";
					}

				}
				String httpURL = Constants.serverAdd + "?method=postjson&module=17&scope=" + scopeid + "&operation=create&sessionkey=" + Constants.sessionKey;
				String lalo = null;
				try {
					// Builds "latitude,longitude", for example 31.2 and 121.5 give "31.2,121.5".
					lalo = pickedLatLonPoint.getLatitude() + ",";
					lalo = lalo + pickedLatLonPoint.getLongitude();
					// A zero coordinate shows a toast and stops before the sign request is sent.
					if(pickedLatLonPoint.getLatitude()==0.0d||pickedLatLonPoint.getLongitude()==0.0d){
						throw new Exception();
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.get_location_info_failure), Toast.LENGTH_SHORT).show();
						}
					});
					return "3#";
				}
				String address = pickedAddress.getText().toString().trim();
				String attachmentids = "";
				// Joins the image ids with commas and no trailing comma: ids a, b, c give "a,b,c";
				// with no images it is "".
				for (int i = 0; i < upDataImages.size(); i++) {
					String string2 = upDataImages.get(i);
					if (i == upDataImages.size() - 1) {
						attachmentids = attachmentids + string2;
					} else {
						attachmentids = attachmentids + string2 + ",";
					}
				}
				try {
					EMobileHttpClientData.addSign(httpURL,lalo, address, markmsg, attachmentids);
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.get_location_info_failure), Toast.LENGTH_SHORT).show();
						}
					});
					return "3#";
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// The screen finishes in every case, but RESULT_OK is set only after a full
				// success.
				progressDialog.dismiss();
				if(result == null){
					setResult(RESULT_OK);
				}
				finish();
			}
		};
		uploadTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && data != null) {
			// Keeps the remark and image list from the feedback screen even when it was cancelled,
			// so reopening it shows them again.
			markmsg = data.getStringExtra("markmsg");
			imageList.clear();
			imageList = data.getStringArrayListExtra("imageList");
			// RESULT_OK from the feedback screen submits at once, provided a camera center has
			// been picked.
			if (resultCode == RESULT_OK) {
				if(pickedLatLonPoint == null ){
					Toast.makeText(this, getString(R.string.get_location_info_failure), Toast.LENGTH_SHORT).show();
					return;
				}
				
				addSign();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void toMyLocation() {
		// Sets isLocated, which lets onRegeocodeSearched show send, and enables the location layer
		// before animating to the last known fix over 1000 ms.
		isLocated = true;
		aMap.setMyLocationEnabled(true);// 可触发定位并显示定位层
		if (curlatLonPoint != null)
			aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(curlatLonPoint, zoomRatio, 0, 0)), 1000, null);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public View getInfoContents(Marker arg0) {
		// Fills the info window body with the marker's snippet, which holds the address in both
		// the view-mode and location markers.
		View view = this.getLayoutInflater().inflate(R.layout.map_tip_layout, null);
		TextView tip = (TextView) view.findViewById(R.id.tip);
		tip.setText(arg0.getSnippet());
		return view;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		// Returning null keeps the SDK's default window frame, whose contents come from
		// getInfoContents.
		return null;
	}

}
