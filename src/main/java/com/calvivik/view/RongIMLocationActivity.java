/*
 * Lets a chat user pick a map location to send, or view a received one, using the AMap map,
 * geocoding and search APIs. With a "location" extra, the activity enters view mode: it shows a
 * marker at the received coordinates and offers navigation in installed map apps. Otherwise it
 * centres on the user's position and reverse-geocodes the camera centre after each move. That
 * result fills a nearby-places list from an HTTP request, and keyword search fills a paged list.
 * Send hands the camera centre and address to the application's stored callback, or returns them
 * as an activity result when the intent carries "from_flowActivity".
 */
package com.calvivik.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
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
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.blog.pop.MyPopupWindow;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.LocationUtil;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;

import io.rong.message.LocationMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own camera listener, location source, location listener, geocode listener, click
 * handler and info-window adapter, so the map SDK calls back into the fields below.
 */
public class RongIMLocationActivity extends BaseDialogActivity implements AMap.OnCameraChangeListener, AMapLocationListener, LocationSource, GeocodeSearch.OnGeocodeSearchListener, View.OnClickListener, AMap.InfoWindowAdapter {

    private MapView mapView;
    private AMap aMap;

    private GeocodeSearch geocoderSearch;

    private ImageView myLocationBtn;
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private PoiSearch poiSearch;
    private PoiSearch.Query query;// Poi查询条件类

    private ListView pois_list;
    private PullRefreshAndBottomLoadListView search_list;
    /**
     * Camera centre after the last finished move; send reads it, so it is null until the map has
     * moved at least once.
     */
    private LatLonPoint pickedLatLonPoint;
    /**
     * Nearby-places list; index 0 is the default "current location" entry, and the item whose
     * indoor-map flag is true is shown as selected.
     */
    private List<PoiItem> pioDatas = new ArrayList<PoiItem>();
    /**
     * Accumulated keyword-search results across pages; cleared only when page 0 arrives.
     */
    private List<PoiItem> searchDatas = new ArrayList<PoiItem>();
    private PiosAdatper poiAdapter;
    private PiosAdatper searchAdapter;
    private PoiResult poiResult; // poi返回的结果
    private View load_view;

    /**
     * Province-to-neighbourhood prefix from the last reverse geocode, used to drop duplicates and
     * prefix list addresses.
     */
    private String addressHead;
    private View send;
    private String cityCode;
    private Handler mHandler = new Handler();
    /**
     * Set once a geocode, fix or recentre has happened; the list callback only reveals send and
     * search while it is true.
     */
    private boolean isLocated;
    /**
     * Received coordinates in view mode; unused in picking mode.
     */
    private LatLng pickedLatLng;

    /**
     * Lets only the first fix from the location client save the position and recentre the map.
     */
    private boolean isFirstGetLocal = true;
    /**
     * Target for toMyLocation; replaced by each fix, list tap or search tap.
     */
    private LatLng curlatLonPoint;
    private int zoomRatio = 16;
    /**
     * Cleared when a nearby item is tapped so the resulting camera move does not reload the list
     * that was just tapped; the next geocode result sets it back.
     */
    private boolean shouldLoadList = true;
    private String currAddress;
    private EditText condition_text;

    /**
     * Zero-based page of the keyword search; reset to 0 before each new search.
     */
    private int currentPage = 0;

    /**
     * Chooses, in locationListener, between rebuilding the list from a fix and only moving the
     * camera.
     */
    private boolean isSelectedMode = true;
    private LocationUtil localUtil;
    /**
     * Background task loading nearby places; cancelled before a new load and in finish so a stale
     * result does not overwrite the list.
     */
    private AsyncTask loadListTask;

    private View search_layout;

    // 接收聊天传过来的位置数据
    private LocationMessage mMsg;

    /**
     * False by default and flipped to true only when the intent carries a received location.
     */
    private boolean isViewMode;// 是否为查看地图模式
    private String positionAddr;
    private View map_parent_layout;

    /**
     * Builds the UI for one of two modes and then creates the map; mapView.onCreate must run
     * before init, because init reads mapView.getMap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.amap_romg_layout);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        //权限控制
        if (!ActivityUtil.hasPermission(AppClose.getInstance().getCurrActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION, EMobileApplication.mApplication.getString(R.string.no_location_permission))
                || !ActivityUtil.hasPermission(AppClose.getInstance().getCurrActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION, EMobileApplication.mApplication.getString(R.string.no_location_permission))) {
            finish();
        }

        map_parent_layout = findViewById(R.id.map_parent_layout);
        map_parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Root height minus layout height approximates the keyboard: a root of 1920 and a
                // layout of 1200 give 720, which exceeds 100, so the search list is shown again if
                // the field still holds text.
                int heightDiff = map_parent_layout.getRootView().getHeight() - map_parent_layout.getHeight();
                boolean isKeyboardShowing = heightDiff > 100; // 高度差大于100视为软键盘弹出
                if (isKeyboardShowing && condition_text != null) {
                    String searchText = condition_text.getText().toString();
                    if (!ActivityUtil.isNull(searchText)) {
                        search_list.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        load_view = findViewById(R.id.load_view);

        // The loading animation runs until a list load hides load_view.
        AnimationDrawable loadingAnim = (AnimationDrawable) findViewById(R.id.anim).getBackground();
        loadingAnim.start();

        TextView titleText = (TextView) findViewById(R.id.wechat_title);
        titleText.setText(getString(R.string.location));

        // View mode: the picker and bottom list are hidden, and the send view becomes a navigation
        // button that opens the map-app popup.
        if (getIntent().hasExtra("location")) {
            mMsg = getIntent().getParcelableExtra("location");
            // Toggles from the initial false, so view mode ends up true.
            isViewMode = !isViewMode;

            pickedLatLng = new LatLng(mMsg.getLat(), mMsg.getLng());
            this.positionAddr = mMsg.getPoi();

            findViewById(R.id.bottom_layout).setVisibility(View.GONE);
            findViewById(R.id.center_picker).setVisibility(View.GONE);
            TextView send = (TextView) findViewById(R.id.send);
            send.setVisibility(View.VISIBLE);

            Drawable drawable = getResources().getDrawable(R.drawable.sure_navigation_bg);
            // Halves the icon's minimum size so it fits beside the button text.
            drawable.setBounds(0, 0, drawable.getMinimumWidth() / 2, drawable.getMinimumHeight() / 2);
            send.setCompoundDrawables(null, null, drawable, null);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupWindow();
                }
            });
        } else {
            // 附近位置列表
            pois_list = (ListView) findViewById(R.id.pois_list);
            pois_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Moves the selection mark to the tapped row: every flag is cleared, then only
                    // the tapped item is set, and the adapter redraws the check marks.
                    if (pioDatas != null && poiAdapter != null && position < pioDatas.size()) {
                        for (PoiItem poiItem : pioDatas) {
                            poiItem.setIndoorMap(false);
                        }

                        PoiItem currItem = pioDatas.get(position);
                        currItem.setIndoorMap(true);
                        LatLonPoint point = currItem.getLatLonPoint();
                        // The tapped item's position becomes the recentre target; the camera move
                        // it causes later triggers a reverse geocode.
                        curlatLonPoint = new LatLng(point.getLatitude(), point.getLongitude());
                        poiAdapter.notifyDataSetChanged();
                        // Suppresses the list reload that the camera move would otherwise cause.
                        shouldLoadList = false;
                        toMyLocation();
                    }
                }
            });

            // 搜索列表
            search_list = (PullRefreshAndBottomLoadListView) findViewById(R.id.search_list);
            search_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Search taps only recentre the map and hide the results; the camera move then
                    // reloads the nearby list for that spot.
                    if (searchDatas != null && position < searchDatas.size()) {
                        PoiItem currItem = searchDatas.get(position);
                        LatLonPoint point = currItem.getLatLonPoint();
                        curlatLonPoint = new LatLng(point.getLatitude(), point.getLongitude());
                        search_list.setVisibility(View.GONE);
                        toMyLocation();
                    }
                }
            });

            // Scrolling to the bottom requests the next page of the current keyword search.
            search_list.setOnLoadMoreListener(new PullRefreshAndBottomLoadListView.OnLoadMoreListener() {
                @Override
                public void loadMore() {
                    nextPager();
                }
            });
            // 发送选中的位置
            send = findViewById(R.id.send);
            send.setOnClickListener(this);

            search_layout = findViewById(R.id.search_layout);
            condition_text = (EditText) findViewById(R.id.condition_text);

            condition_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });

            condition_text.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Emptying the field hides the results, but typing alone does not search;
                    // Enter or the search icon does.
                    if (s == null || s.length() == 0) {
                        search_list.setVisibility(View.GONE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            condition_text.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // Enter is consumed on both down and up so the field never takes a newline,
                    // but the search starts only on ACTION_DOWN, so one press triggers one search.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            currentPage = 0;
                            searchPois();
                        }

                        handled = true;

                    }
                    return handled;
                }
            });

            findViewById(R.id.search_image).setOnClickListener(this);
        }
        // Initial recentre target, used until a location fix or list tap replaces it.
        curlatLonPoint = new LatLng(31.22, 121.48);
        myLocationBtn = (ImageView) findViewById(R.id.setmylocation);
        myLocationBtn.setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        mapView = (MapView) findViewById(R.id.map);
        // Forwards the saved state the map view needs; the map must exist before init reads it.
        mapView.onCreate(savedInstanceState);
        init();
    }

    /**
     * Advances the keyword search by one page while pages remain. With getPageCount 3 and
     * currentPage 1, 2 > 1 so page 2 is requested; at currentPage 2 the test fails and the list is
     * told it has no more pages. Results arrive in the same listener that searchPois registered,
     * which appends pages after the first.
     */
    public void nextPager() {
        if (query != null && poiSearch != null && searchDatas != null) {
            if (poiResult.getPageCount() - 1 > currentPage) {
                currentPage++;
                query.setPageNum(currentPage);// 设置查后一页
                poiSearch.searchPOIAsyn();
            } else {
                search_list.setHasNext(false);
                search_list.loadMoreCompleted(null);
            }
        }
    }

    /**
     * 开始进行poi搜索
     */
    private void searchPois() {
        // Clearing focus before the search keeps the focus listener and keyboard detection from
        // acting on stale input.
        String keyWord = condition_text.getText().toString();
        condition_text.clearFocus();

        if (ActivityUtil.isNull(keyWord)) {
            ActivityUtil.DisplayToast(RongIMLocationActivity.this, getString(R.string.please_input_keywork));
            return;
        }
        // Each search creates a new query and PoiSearch, so nextPager later pages through the
        // latest keyword only.
        query = new PoiSearch.Query(keyWord, "", ""); // 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(10);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查询页码

        poiSearch = new PoiSearch(RongIMLocationActivity.this, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult result, int rCode) {
                // This search treats 1000 as success, as onRegeocodeSearched does.
                if (rCode == 1000) {
                    // Keeps the result so nextPager can compare its page count with currentPage.
                    poiResult = result;
                    if (result == null || result.getPois() == null || result.getPois().isEmpty()) {
                        if (search_list != null) {
                            search_list.loadMoreCompleted(null);
                        }
                        ActivityUtil.DisplayToast(RongIMLocationActivity.this, getString(R.string.empty_list_msg));
                    } else {
                        List<PoiItem> poiItems = result.getPois();// 取得当前页的poiitem数据
                        // Page 0 replaces the list and adapter; later pages append to searchDatas
                        // and refresh the existing adapter.
                        if (currentPage == 0) {
                            searchDatas.clear();
                            searchDatas.addAll(poiItems);
                            searchAdapter = new PiosAdatper(searchDatas, true);
                            search_list.setAdapter(searchAdapter);
                            // Fewer than the page size of 10 on the first page means there is no
                            // second page, so load-more is switched off at once.
                            if (searchDatas.size() < 10) {
                                search_list.setHasNext(false);
                                search_list.loadMoreCompleted(null);
                            }
                        } else {
                            // A later page with no adapter, which means no first page was shown,
                            // is ignored.
                            if (searchAdapter != null) {
                                searchDatas.addAll(poiItems);
                                searchAdapter.notifyDataSetChanged();
                                search_list.loadMoreCompleted(null);
                            }
                        }
                        // Hides the keyboard only once results exist, so the user can retype after
                        // an empty or failed search.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(condition_text.getWindowToken(), 0);
                    }
                    // Reached on every success code, including an empty result, so the list area
                    // shows after any completed search.
                    search_list.setVisibility(View.VISIBLE);
                } else {
                    ActivityUtil.DisplayToast(RongIMLocationActivity.this, getString(R.string.load_fail_try_again));
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int rCode) {

            }
        });
        poiSearch.searchPOIAsyn();
    }

    /**
     * Guards against setting up twice; the geocoder must exist before setUpMap, because camera
     * moves call getAddress.
     */
    private void init() {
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

        // Transparent stroke and fill leave only the custom icon for the user's own position.
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.strokeColor(Color.TRANSPARENT);// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);// 设置圆形的填充颜色
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.mylocationx));
        myLocationStyle.strokeWidth(0.1f);// 设置圆形的边框粗细
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setOnCameraChangeListener(this);// 对amap添加移动地图事件监听器
        aMap.setMyLocationRotateAngle(180);
        // Registering this activity as the location source makes the map call activate when the
        // location layer is enabled.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setLogoPosition(2);
        aMap.setInfoWindowAdapter(this);// 设置地图窗口显示

        // View mode places a fixed marker at the received point and opens its info window, filled
        // by getInfoContents with the received address. Picking mode instead starts from the saved
        // position.
        if (this.isViewMode) {
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(pickedLatLng, zoomRatio, 0, 0)));
            Marker marker = aMap.addMarker(new MarkerOptions()
                    .position(pickedLatLng).title("好好学习").snippet(positionAddr)
                    .icon(BitmapDescriptorFactory.defaultMarker((float) 210.0)).perspective(true)
                    .draggable(true));
            marker.showInfoWindow();//显示标记窗口
        } else {
            // 先移动到上一次记录的经纬度地址
            Double latitude = NumberUtils.toDouble(mPref.getString("lastLocation_latitude", ""), 0);
            Double longitude = NumberUtils.toDouble(mPref.getString("lastLocation_longitude", ""), 0);
            // A zero latitude or longitude is treated as no saved position.
            if (latitude != 0 && longitude != 0) {
                LatLng lastLocation = new LatLng(latitude, longitude);
                aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(lastLocation, zoomRatio, 0, 0)));
            }
            // Enabling the location layer one second later triggers activate, which starts the
            // location client.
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
        if (mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
            // Dropping the listener stops fixes reaching the map's location layer while the
            // activity is paused.
            deactivate();
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending delayed enable of the location layer so it cannot run against a
        // destroyed map.
        mHandler.removeCallbacksAndMessages(null);
        if (mapView != null) {
            mapView.onDestroy();
        }

        if (localUtil != null) {
            localUtil.destroyLocation();
            localUtil = null;
        }

        // Stops and releases the client created in activate; setting it to null lets activate
        // build a new one.
        if (null != mlocationClient) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
    }

    /**
     * 当地图界面將要移动时调用
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * 当地图界面移动结束时调用
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Each finished move, including ones started by toMyLocation, reverse-geocodes the new
        // centre, and the result then drives the nearby list.
        pickedLatLonPoint = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
        VisibleRegion visibleRegion = aMap.getProjection().getVisibleRegion();
        LatLngBounds latLngBounds = visibleRegion.latLngBounds;
        latLngBounds.contains(curlatLonPoint);
        getAddress(pickedLatLonPoint);
    }

    public void getAddress(final LatLonPoint latLonPoint) {
        // Asks for the address within a 2000 m radius in AMap coordinates; the answer arrives in
        // onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 2000, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    /**
     * 更换位置时调用,定位启动后自动调用
     *
     * @param aLocation
     */
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // Feeding the fix to the map listener draws the position marker; a null listener, as after
        // deactivate, drops the fix.
        if (mListener != null && aLocation != null) {
            mListener.onLocationChanged(aLocation);// 显示系统小蓝点
            curlatLonPoint = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());

            // Only the first fix is persisted and centred on, so later periodic fixes do not pull
            // the camera away from the user's choice.
            if (isFirstGetLocal) {
                isFirstGetLocal = false;

                // 保存最后经纬度到配置中
                SharedPreferences.Editor edit = mPref.edit();
                edit.putString("lastLocation_latitude", "" + curlatLonPoint.latitude);
                edit.putString("lastLocation_longitude", "" + curlatLonPoint.longitude);
                // commit writes synchronously, so the next setUpMap reads the saved position.
                edit.commit();

                //自动定位到我的当前位置
                toMyLocation();
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {

    }

    /**
     * 逆编码查询回调
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Code 1000 is the success code checked here, as in the POI search; 27 shows a
        // network-error toast, and any other code is ignored silently.
        if (rCode == 1000) {
            if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
                isLocated = true;
                currAddress = result.getRegeocodeAddress().getFormatAddress();
                // Concatenates province, city, district, township and neighbourhood; the list
                // loader compares this prefix plus a place name with the formatted address to drop
                // duplicates.
                addressHead = result.getRegeocodeAddress().getProvince() + result.getRegeocodeAddress().getCity() + result.getRegeocodeAddress().getDistrict() + result.getRegeocodeAddress().getTownship() + result.getRegeocodeAddress().getNeighborhood();
                cityCode = result.getRegeocodeAddress().getCityCode();

                if (pois_list != null) {
                    // pois_list exists only in picking mode, so view mode never loads a nearby
                    // list.
                    if (shouldLoadList) {
                        // 加载附近位置列表数据
                        if (result != null && result.getRegeocodeQuery() != null && result.getRegeocodeQuery().getPoint() != null) {
                            loadListDatas(result.getRegeocodeQuery().getPoint());
                        }
                    } else {
                        // Consumes the one-time suppression set by a list tap.
                        shouldLoadList = true;
                    }
                }

            } else {
                Toast.makeText(RongIMLocationActivity.this,
                        getResources().getString(R.string.no_result), Toast.LENGTH_SHORT).show();
            }
        } else if (rCode == 27) {
            Toast.makeText(this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void finish() {
        // Cancels the nearby-places load before closing so its callback does not touch the views
        // after finish.
        if (loadListTask != null) {
            loadListTask.cancel(true);
            loadListTask = null;
        }
        super.finish();
    }

    /**
     * 加载附近位置列表数据
     */
    private void loadListDatas(final LatLonPoint result) {
        // A point with a zero latitude or longitude loads nothing and leaves the current list as
        // it is.
        if (result != null && result.getLatitude() != 0 && result.getLongitude() != 0) {
            // Only the newest request may fill the list, so any earlier load is cancelled first.
            if (loadListTask != null) {
                loadListTask.cancel(true);
                loadListTask = null;
            }
            load_view.setVisibility(View.VISIBLE);
            loadListTask = EMobileTask.doAsyncReturnAsyTask(RongIMLocationActivity.this, null, null, new Callable<List<PoiItem>>() {
                @Override
                public List<PoiItem> call() throws Exception {
                    List<PoiItem> datas = new ArrayList<PoiItem>();

                    try {
                        LatLonPoint point = result;
                        EMobileHttpClient client = EMobileApplication.mClient;

                        // The REST request takes longitude before latitude and asks for places
                        // within 1000 m with extended fields.
                        String urlStr = "http://restapi.amap.com/v3/geocode/regeo?location=" + point.getLongitude() + "," + point.getLatitude()
                                + "&key=YOUR_AMAP_KEY&s=rsv3&radius=1000&extensions=all";
                        JSONObject json = client.getAndGetJson(urlStr);

                        JSONObject regeocodeJson = json.getJSONObject("regeocode");
                        JSONArray pois = ActivityUtil.getArrDataFromJson(regeocodeJson, "pois");

                        // 添加第一条默认数据(将它标记为被选中)
                        PoiItem firstItem = new PoiItem("", result, getString(R.string.location_has_brackets), currAddress);
                        firstItem.setIndoorMap(true);
                        datas.add(firstItem);

                        for (int i = 0; i < pois.length(); i++) {
                            JSONObject poi = pois.getJSONObject(i);
                            String location = ActivityUtil.getDataFromJson(poi, "location");
                            // Each "location" is "longitude,latitude", so index 1 is latitude and
                            // index 0 is longitude; for example "121.47,31.23" gives latitude
                            // 31.23.
                            String[] locationArr = location.split(",");
                            String latitude = ActivityUtil.getStringFromArray(locationArr, 1);
                            String longitude = ActivityUtil.getStringFromArray(locationArr, 0);
                            LatLonPoint latlonpoint = new LatLonPoint(NumberUtils.toDouble(latitude, 0), NumberUtils.toDouble(longitude, 1));
                            String name = ActivityUtil.getDataFromJson(poi, "name");
                            String address = ActivityUtil.getDataFromJson(poi, "address");
                            // An empty address is stored in the JSON as "[]" and is shown as
                            // blank.
                            if ("[]".equals(address)) {
                                address = "";
                            }
                            // Skips a place whose prefix plus name equals the formatted address,
                            // since the first row already stands for it.
                            if (!(addressHead + name).equals(currAddress)) {
                                PoiItem item = new PoiItem("", latlonpoint, name, address);
                                datas.add(item);
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return datas;
                }
            }, new Callback<List<PoiItem>>() {
                @Override
                public void onCallback(List<PoiItem> result) {
                    try {
                        // Replaces the list with the loaded rows; any exception in the request was
                        // caught in call, so this may hold only the first row, or the rows parsed
                        // before the error.
                        pioDatas.clear();
                        pioDatas.addAll(result);
                        poiAdapter = new PiosAdatper(pioDatas, false);
                        pois_list.setAdapter(poiAdapter);
                        load_view.setVisibility(View.GONE);
                        // Send and search appear only after a location is known, so the user
                        // cannot send before there is an address.
                        if (isLocated) {
                            if (send != null) {
                                send.setVisibility(View.VISIBLE);
                            }

                            if (search_layout != null) {
                                search_layout.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Callback<Exception>() {
                @Override
                public void onCallback(Exception pCallbackValue) {
                    try {
                        // On failure the list is emptied and the loading view hidden, so the
                        // spinner does not stay.
                        pioDatas.clear();
                        poiAdapter = new PiosAdatper(pioDatas, false);
                        pois_list.setAdapter(poiAdapter);
                        load_view.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The map calls this when the location layer is enabled; the client is built once, and
        // later calls only replace the listener.
        mListener = listener;
        // The client reports to this activity's onLocationChanged at the interval set in
        // getDefaultOption.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = getDefaultOption();
            mlocationClient.setLocationListener(this);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Only the listener is dropped; the client keeps running until onDestroy stops it.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Back and send break out of the switch to the shared finish with the reverse animation;
        // the other cases return without closing.
        switch (v.getId()) {
            case R.id.back:
                break;
            case R.id.setmylocation:
                // 点击定位按钮 能够将地图的中心移动到定位点
                toMyLocation();
                return;
            case R.id.send:
                // Without "from_flowActivity", the location goes to the application's stored
                // callback as a chat location message; with it, the location is returned as an
                // activity result.
                if (!getIntent().hasExtra("from_flowActivity")) {
                    // Builds a 150x150 static map image URL centred on the picked point with one
                    // marker, longitude first, to serve as the message thumbnail.
                    String url = "http://restapi.amap.com/v3/staticmap?location=" + pickedLatLonPoint.getLongitude() + "," + pickedLatLonPoint.getLatitude() + "&zoom=17&scale=2&size=150*150" +
                            "&markers=mid,,A:" + pickedLatLonPoint.getLongitude() + "," + pickedLatLonPoint.getLatitude() + "&key=YOUR_AMAP_KEY";
                    Uri uri = Uri.parse(url);
                    LocationMessage locationMsg = LocationMessage.obtain(pickedLatLonPoint.getLatitude(), pickedLatLonPoint.getLongitude(), currAddress, uri);
                    // 地图定位服务回调
                    if (locationMsg != null) {
                        // Delivers the message once and then clears the stored callback so it
                        // cannot fire again.
                        EMobileApplication.mApplication.getLastLocationCallback().onSuccess(locationMsg);
                        EMobileApplication.mApplication.setLastLocationCallback(null);
                        finish();
                    } else {
                        EMobileApplication.mApplication.getLastLocationCallback().onFailure("定位失败");
                    }
                } else {
                    // With no address, only placeholder text is returned; otherwise the address,
                    // longitude ("jing") and latitude ("wei") are returned as strings.
                    if (currAddress == null || currAddress.length() == 0) {
                        Intent i = new Intent();
                        i.putExtra("location_text", getResources().getString(R.string.insert_location));
                        setResult(RESULT_OK, i);
                    } else {
                        Intent i = new Intent();
                        i.putExtra("location_text", currAddress);
                        i.putExtra("jing", pickedLatLonPoint.getLongitude() + "");
                        i.putExtra("wei", pickedLatLonPoint.getLatitude() + "");
                        setResult(RESULT_OK, i);
                    }
                    finish();
                }
                break;
            case R.id.search_image:
                currentPage = 0;
                searchPois();
                return;
            default:
                return;
        }
        // Reached from back and send; the right-slide animation reverses the left-slide entry set
        // in onCreate.
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Marks the activity as located, makes sure the location layer is on, and animates to
     * curlatLonPoint over one second; the move's end triggers a reverse geocode.
     */
    private void toMyLocation() {
        if (curlatLonPoint != null) {
            isLocated = true;
            aMap.setMyLocationEnabled(true);
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(curlatLonPoint, zoomRatio, 0, 0)), 1000, null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Serves both lists: with isFromSearch the rows show a full search address, otherwise the
     * nearby rows show the selection mark and a prefixed address.
     */
    class PiosAdatper extends SwipeBaseAdapter {

        private List<PoiItem> listDatas = new ArrayList<PoiItem>();
        private boolean isFromSearch;

        /**
         * Keeps the caller's list rather than a copy, so changes to pioDatas or searchDatas show
         * after notifyDataSetChanged.
         */
        public PiosAdatper(List<PoiItem> listDatas, boolean isFromSearch) {
            this.listDatas = listDatas;
            this.isFromSearch = isFromSearch;
        }

        @Override
        public int getCount() {
            return listDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return listDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            Holder holder;
            if (view == null) {
                holder = new Holder();
                view = View.inflate(RongIMLocationActivity.this, R.layout.amp_list_item, null);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.detail_address = (TextView) view.findViewById(R.id.detail_address);
                holder.botttom_line = view.findViewById(R.id.botttom_line);
                holder.isChecked = view.findViewById(R.id.isChecked);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            PoiItem item = listDatas.get(position);

            holder.title.setText(item.getTitle());
            // The city is left out when it equals the province: province "X" and city "X" give "X"
            // followed by district and snippet.
            if (isFromSearch) {
                String address = "";
                String province = item.getProvinceName();
                if (province == null) {
                    province = "";
                }
                address += province;
                String cityName = item.getCityName();
                if (!province.equals(cityName)) {
                    address += cityName;
                }
                address += item.getAdName() + item.getSnippet();
                holder.detail_address.setText(address);
            } else if (position == 0) {
                holder.detail_address.setText(item.getSnippet());
            } else {
                holder.detail_address.setText(addressHead + item.getSnippet());
            }

            // 标记显示位置item是否被选中
            if (!isFromSearch && item.isIndoorMap()) {
                holder.isChecked.setVisibility(View.VISIBLE);
            } else {
                holder.isChecked.setVisibility(View.GONE);
            }

            // The last row's divider runs the full width; the others are indented by the default
            // padding.
            if (position == listDatas.size() - 1) {
                holder.botttom_line.setPadding(0, 0, 0, 0);
            } else {
                holder.botttom_line.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_default), 0, 0, 0);

            }

            return view;
        }

        class Holder {
            public TextView title;
            public TextView detail_address;
            public View botttom_line;
            public View isChecked;

        }

    }

    /**
     * Info-window body for the marker, showing its snippet; because getInfoWindow returns null,
     * the SDK uses its own frame around this view.
     */
    @Override
    public View getInfoContents(Marker marker) {
        View inflate = getLayoutInflater().inflate(R.layout.map_tip_layout, null);
        TextView tip = (TextView) inflate.findViewById(R.id.tip);
        tip.setText(marker.getSnippet());
        return inflate;
    }

    @Override
    public View getInfoWindow(Marker arg0) {

        return null;
    }

    /**
     * Offers navigation only through map apps that are installed; when neither is installed a
     * toast is shown and no popup opens, and a missing app hides its row.
     */
    public void showPopupWindow() {
        boolean minimapTag = getLocalPackageInfo("com.autonavi.minimap");
        boolean baidumapTag = getLocalPackageInfo("com.baidu.BaiduMap");
        if (!minimapTag && !baidumapTag) {
            ActivityUtil.DisplayToast(this, getString(R.string.not_install_map));
            return;
        }

        MyPopupWindow pop = new MyPopupWindow(this, map_parent_layout);

        Button button1 = pop.getButton1();
        Button button2 = pop.getButton2();

        // 设置按钮文字
        button1.setText(getString(R.string.mini_map_navigation));
        button2.setText(getString(R.string.baidu_map_navigation));

        if (minimapTag) {
            button1.setVisibility(View.VISIBLE);
        } else {
            pop.getLl_button1().setVisibility(View.GONE);
        }

        if (baidumapTag) {
            button2.setVisibility(View.VISIBLE);
        } else {
            pop.getLl_button2().setVisibility(View.GONE);
        }

        // 设置按钮监听
        clickNaviItem(button1, button2, minimapTag, baidumapTag);

    }

    /**
     * Each button re-checks its installed flag before starting its app, using the received
     * coordinates for the first and the received address as the destination for the second.
     */
    private void clickNaviItem(Button button1, Button button2, final boolean minimapTag, final boolean baidumapTag) {
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!minimapTag) {
                    ActivityUtil.DisplayToast(RongIMLocationActivity.this, getString(R.string.not_install_map));
                } else {
                    // Starts navigation in the first app through its URI scheme with the received
                    // latitude and longitude; setPackage limits the intent to that app.
                    Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("androidamap://navi?sourceApplication=" + getApplicationInfo().name + "&lat=" + mMsg.getLat() + "&lon=" + mMsg.getLng() + "&dev=1&style=2"));
                    intent.setPackage("com.autonavi.minimap");
                    startActivity(intent);
                }
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!baidumapTag) {
                    ActivityUtil.DisplayToast(RongIMLocationActivity.this, getString(R.string.not_install_map));
                } else {
                    try {
                        // The address is URI-encoded so spaces and non-ASCII text survive; a start
                        // failure is caught so the popup stays usable.
                        String uri = "baidumap://map/direction?destination="
                                + Uri.encode(positionAddr)
                                + "&coord_type=bd09ll&mode=driving&src=andr.example.EmobileForPad";
                        Intent myintent = new Intent();
                        myintent.setData(Uri.parse(uri));
                        startActivity(myintent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * 指定包名 判断是否已经安装
     */
    public boolean getLocalPackageInfo(String installName) {
        // Scans every installed package for an exact name match and stops at the first hit.
        boolean result = false;
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for (PackageInfo pi : pinfo) {
            String appName = pi.packageName;
            if (appName.equals(installName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Creates a LocationUtil that reports to locationListener, and keeps it so onDestroy can
     * release it.
     */
    private void getMyLocation() {
        localUtil = new LocationUtil(this, locationListener);
    }

    /**
     * Continuous high-accuracy location every 60 s with address lookup and a 10 s network timeout;
     * activate sets the same mode again afterwards.
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度模式
        mOption.setGpsFirst(false);//设置是否gps优先
        mOption.setHttpTimeOut(10000);//设置网络请求超时时间
        mOption.setInterval(60000);//设置定位间隔
        mOption.setNeedAddress(true);//设置是否返回逆地理地址信息
        mOption.setOnceLocation(false);//设置是否单次定位
        mOption.setOnceLocationLatest(false);//设置是否等待wifi刷新
        return mOption;
    }

    /**
     * 回调监听
     */
    AMapLocationListener locationListener = new AMapLocationListener() {

        // Fixes from LocationUtil: a zero latitude or longitude counts as a failure and shows the
        // error code. In selection mode the list is rebuilt around the fix, otherwise the camera
        // jumps to it.
        @Override
        public void onLocationChanged(AMapLocation location) {


            if (location != null) {
                try {
                    isLocated = true;
                    //解析定位结果，
                    if (0.0 != location.getLatitude() && 0.0 != location.getLongitude()) {
                        curlatLonPoint = new LatLng(location.getLatitude(), location.getLongitude());

                        // Shows the fix as the only selected row right away, builds addressHead,
                        // and then loads nearby places for the same point.
                        if (isSelectedMode) {
                            // 添加第一条默认数据(将它标记为被选中)
                            pioDatas.clear();
                            LatLonPoint point = new LatLonPoint(location.getLatitude(), location.getLongitude());
                            currAddress = location.getAddress();
                            PoiItem firstItem = new PoiItem("", point, getString(R.string.location_has_brackets), currAddress);
                            firstItem.setIndoorMap(true);
                            pioDatas.add(firstItem);
                            poiAdapter = new PiosAdatper(pioDatas, false);
                            pois_list.setAdapter(poiAdapter);
                            load_view.setVisibility(View.GONE);

                            if (send != null) {
                                send.setVisibility(View.VISIBLE);
                            }

                            //设置addressHead
                            String province = location.getProvince();
                            if (province == null) {
                                province = "";
                            }
                            String city = location.getCity();
                            if (city == null) {
                                city = "";
                            }
                            // When province equals city, the city is used once, so the prefix is
                            // city plus district and the name is not repeated.
                            if (province.equals(city)) {
                                addressHead = location.getCity() + location.getDistrict();
                            } else {
                                addressHead = location.getProvince() + location.getCity() + location.getDistrict();
                            }

                            //加载列表
                            loadListDatas(point);
                        } else if (aMap != null) {
                            //设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
                            aMap.setMyLocationEnabled(true);
                            // 移动到当前位置
                            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(curlatLonPoint, zoomRatio, 0, 0)));
                        }



                    } else {
                        // A fix reported at coordinate zero shows its error code to the user.
                        String errText = "定位失败,错误码:" + location.getErrorCode();
                        ActivityUtil.DisplayToast(RongIMLocationActivity.this, errText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String errText = "定位失败,location为空";
                ActivityUtil.DisplayToast(RongIMLocationActivity.this, errText);
            }
        }
    };
}
