/*
 * Shows sign records for the current user or a chosen subordinate in one of two modes, fixed by
 * the isTimeMode argument. Time mode is a paged, filterable list. Map mode draws one day's signs
 * as numbered markers joined by a route line on an AMap map. In time mode a refresh fetches rows
 * through EMobileHttpClientData.getSignList, then opens or updates a map-mode SignFragment in the
 * activity's right pane, handing it operaterId with isTimeMode false and shouldMapInitLoadData
 * false. The two instances share data through ObjectToFile cache files, chiefly
 * SignMapCacheData_<operaterId>_<begin>_<end>, and through the local broadcast
 * refreshTodayMapData, which only map-mode instances register for. In map mode, latLngList,
 * currSelectMarkIndex and the address ViewPager are kept in step, and
 * shouldResponsePagerChangedListener mutes the pager while code moves it.
 */
package com.valberen.view.fragment;

import static com.calvivik.view.util.ActivityUtil.DisplayToast;
import static com.calvivik.view.util.ActivityUtil.convertDpToPixel;
import static com.calvivik.view.util.ActivityUtil.getArrDataFromJson;
import static com.calvivik.view.util.ActivityUtil.getDataFromJson;
import static com.calvivik.view.util.ActivityUtil.getDisplayMetrics;
import static com.calvivik.view.util.ActivityUtil.isNull;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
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
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.calvivik.pad.MapAdvancedActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.PickOrShowMapActvity;
import com.calvivik.view.adapter.MapTimeAdatper;
import com.calvivik.view.adapter.WorkCenterContionPopAdapter;
import com.calvivik.view.adapter.WorkCenterHRSignListAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.MapTimeBean;
import com.calvivik.view.bean.SignMark;
import com.calvivik.view.bean.WorkCenterBean;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.widget.BaseSwipeListViewListener;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.SignDeatilPopWindow;
import com.calvivik.view.widget.SwipeListView;
import com.calvivik.view.widget.WorkCenterPopWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own list refresh and load-more listener, map camera, location source, geocoder,
 * marker, info-window and click callback, and search-box watcher, so every callback reads and
 * writes the same fields below; which of them matter depends on isTimeMode.
 */
@SuppressLint("InflateParams")
public class SignFragment extends BaseFragment implements RefreshableListView.OnRefreshListener,PullRefreshAndBottomLoadListView.OnLoadMoreDataListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException,
                                                        AMap.OnCameraChangeListener,AMapLocationListener, LocationSource,
                                                        GeocodeSearch.OnGeocodeSearchListener,View.OnClickListener,AMap.InfoWindowAdapter,AMap.OnMarkerClickListener, AMap.CancelableCallback, TextWatcher{
	/**
	 * Created only in map mode by initMapView, so every lifecycle use of it is null-checked.
	 */
	private MapView mapView;
	private PullRefreshAndBottomLoadListView list_view;
	private MapTimeAdatper adapter;
	/**
	 * Obtained once in init; drawSign, toMyLocation and onMarkerClick rely on it, so they only
	 * make sense in map mode.
	 */
	private AMap aMap;
	private ImageView myLocationBtn;
	
	private WorkCenterPopWindow schedualPop;
	private PopupWindow menPop;
	
	public TextView titleText;
	
	/**
	 * True only while the pager may be moved by the user; code that calls setAdapter or
	 * setCurrentItem on address_pager clears it first, so that page change does not trigger
	 * another drawSign.
	 */
	private boolean shouldResponsePagerChangedListener;
	private AddressAdapter addressAdapter;
	private ViewPager address_pager;
	
	/**
	 * Paging state copied from each server response in loadDataFromeServer; loadMoreDatas asks for
	 * pageindex + 1 with the same pagesize, and hasnext of 0 stops further loading.
	 */
	private int pagesize;
	private int hasnext,pageindex = 1;
	
	private GeocodeSearch geocoderSearch;
	private LatLng curlatLonPoint;
	/**
	 * Only the first location fix recenters the camera; later fixes only update curlatLonPoint.
	 */
	private boolean isFirstGetLocal = true;
	/**
	 * Zoom level used when drawing marks, on the first location fix and by the my-location button.
	 */
	private int zoomRatio = 14;

	/**
	 * Marks of the displayed day in server order; entry i is drawn with the label i+1 and is page
	 * i of the address pager.
	 */
	private List<SignMark> latLngList = new ArrayList<SignMark>(1);
	private LatLonPoint pickedLatLonPoint;
	private View view;
	
	public TextView map_date_title;
	/**
	 * Coordinates of a list item passed in through the arguments or the broadcast bundle; drawSign
	 * preselects the first mark at exactly this point and then resets both to 0.
	 */
	public double listClickAddLatitude;
	public double listClickAddlongitude;
	
	/**
	 * Displayed map day as {year, month 1 to 12, day of month}; the month is shifted by one
	 * whenever it goes to or comes from Calendar.
	 */
	public int[] dateArr=new int[3];
	
	private ImageView pre_day;
	private ImageView next_day;
	
	private View bottom_layout;
	private TextView bottom_text_index;
	private TextView map_bottom_time;
	private TextView map_bottom__text;
	
	private Marker currMark;
	/**
	 * Rows shown by the time-mode list; a refresh replaces its content and the adapter is rebuilt
	 * around it.
	 */
	private ArrayList<MapTimeBean> listItemList = new ArrayList<MapTimeBean>();
	
	/**
	 * Bounds used when timeRange is "3"; they start as today and are replaced by the advanced
	 * search result.
	 */
	private String listCustomBeginTime;
	private String listCustomEndTime;
	/**
	 * True shows the list layout with the title popup; false shows the map for one day. Read from
	 * the arguments in initData and flipped by the mode buttons.
	 */
	public boolean isTimeMode = true;
	
	private SwipeListView sub_listview;
	private ArrayList<Map<String, String>> subList = new ArrayList<Map<String,String>>(1);
	
	private View sub_layout;
	private View sub_loading;
	
	private WorkCenterHRSignListAdapter subAdatper;
	private View map_time_button_map;
	private View map_time_button_time;
	private View advanced_search;
	private View sub_search_layout;
	private EditText sub_condition_text;
	
	private View menu;
	
	/**
	 * Index values carried by the two title popup entries; doTitle compares the tapped entry's
	 * index against SUBORDINATE_SIGN.
	 */
	private final int MY_SIGN = 0;
	private final int SUBORDINATE_SIGN = 1;
	

	public static final BaseFragment newInstance() {
		BaseFragment fragment = new SignFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated layout is kept in the view field and reused if onCreateView runs again for
		// this instance, instead of being inflated a second time.
		if (view == null) {
			view = inflater.inflate(R.layout.amap_fragment_layout, container, false);
		}
		view.findViewById(R.id.rightview).setVisibility(View.INVISIBLE);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// initData must run first because initView and the branches below read isTimeMode and the
		// argument values it sets; initTimeList and initSubView then bind the list and subordinate
		// panel that both modes reference.
		super.onViewCreated(view, savedInstanceState);
		initData();
		initView();
		initTimeList();
		initSubView();
		
		if (isTimeMode) {
			leftview=view.findViewById(R.id.leftview);
			try {
				// Shows the last cached list of the user's own signs at once; a missing or
				// unreadable cache ends in the catch and the list stays empty until the refresh
				// below completes.
				@SuppressWarnings("unchecked")
				ArrayList<MapTimeBean> cacheMapData =  (ArrayList<MapTimeBean>)ObjectToFile.readObject("SignListCacheData");
				listItemList.addAll(cacheMapData);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			adapter=new MapTimeAdatper(activity, this, listItemList);
			list_view.setAdapter(adapter);
			// Paging stays off until the first refresh response sets hasnext.
			list_view.setHasNext(false);
			list_view.onRefreshStart();
			list_view.onRefresh();
		}else{
			// initMapView runs before changeMode because changeMode hides bottom_layout's siblings
			// and calls updateMap, which needs bottom_layout and aMap.
			initMapView(savedInstanceState);
			changeMode();
		}
		
		// Only map-mode instances listen for refreshTodayMapData, so the time-mode instance that
		// sends it never receives its own broadcast.
		if (!isTimeMode) {
			IntentFilter filter=new IntentFilter();
			filter.addAction("refreshTodayMapData");
			LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Binds views for both modes; in map mode the sign header, menu and back button are hidden and
	 * the title shows the title field with no arrow. operaterId comes from the arguments, so a map
	 * opened by the list shows the same person's signs.
	 */
	private void initView()
	{
		menu = view.findViewById(R.id.menu);
		
		if (isTimeMode) {
			titleText = (TextView)view.findViewById(R.id.title_sign);
			titleText.setOnClickListener(this);
			titleText.setText(R.string.my_sign);
			
			setWorkCenterTitleRightDrawable(R.drawable.navigationbar_arrow_down);
		}else {
			map_layout = view.findViewById(R.id.map_layout);
			titleText = (TextView)view.findViewById(R.id.title);
			titleText.setText(title);
			findViewById(R.id.sign_top_head).setVisibility(View.INVISIBLE);
			findViewById(R.id.menu).setVisibility(View.INVISIBLE);
			findViewById(R.id.top_back).setVisibility(View.INVISIBLE);
			titleText.setCompoundDrawables(null,null,null,null);
		}
		
		if (getArguments() != null) {
			operaterId = getArguments().getString("operaterId", "");
		}
		
		sign_button_map = findViewById(R.id.sign_button_map);
		sign_button_map.setOnClickListener(this);
		
		sign_button_time = findViewById(R.id.sign_button_time);
		sign_button_time.setOnClickListener(this);
		
		map_time_button_map = findViewById(R.id.map_time_button_map);
		map_time_button_map.setOnClickListener(this);
		
		map_time_button_time = findViewById(R.id.map_time_button_time);
		map_time_button_time.setOnClickListener(this);
		
		advanced_search = findViewById(R.id.advanced_search);
		advanced_search.setOnClickListener(this);
		
		map_date_title = (TextView)findViewById(R.id.map_date_title);
		map_date_title.setOnClickListener(this);
		
		pre_day = (ImageView)findViewById(R.id.pre_day);
		pre_day.setOnClickListener(this);
		
		next_day = (ImageView)findViewById(R.id.next_day);
		next_day.setOnClickListener(this);
		
		bottom_text_index = (TextView)findViewById(R.id.bottom_text_index);
		
		address_pager = (ViewPager) findViewById(R.id.address_pager);
		// Swiping the address pager selects the mark with the same index and redraws at the
		// current zoom; nothing happens when the page already matches or when code has muted the
		// listener.
		address_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if (shouldResponsePagerChangedListener) {
					if (position != currSelectMarkIndex) {
						currSelectMarkIndex = position;
						drawSign(aMap.getCameraPosition().zoom);
					}				
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		
		map_bottom_time = (TextView)findViewById(R.id.map_bottom_time);
		map_bottom__text = (TextView)findViewById(R.id.map_bottom__text);
		map_bottom__text.setOnClickListener(this);
		
		
		myLocationBtn = (ImageView)findViewById(R.id.setmylocation);
		myLocationBtn.setOnClickListener(this);
	}
	
	/**
	 * Changes the title arrow only while the user's own signs are shown (empty operaterId); while
	 * a subordinate is shown the arrow is left as it is. Passing -1 removes the drawable.
	 */
	public void setWorkCenterTitleRightDrawable(int drawId)
	{
		if (isNull(operaterId)) {
			Drawable img_off2 = null;
			if (drawId != -1) {
				img_off2 = getResources().getDrawable(drawId);
				// setCompoundDrawables draws a drawable only within its bounds, so they are set to
				// its minimum size first.
				img_off2.setBounds(0, 0, img_off2.getMinimumWidth(), img_off2.getMinimumHeight()); 
			}
			titleText.setCompoundDrawables(null,null,img_off2,null);
		}
	}
	
	/**
	 * Time window of the displayed map day; it is also part of the map cache file name, so both
	 * fragments must derive it the same way for the cache handoff to match.
	 */
	public String mapBeginTime;
	public String mapEndTiem;
	/**
	 * False lets the next updateMap use a cached response even for today; updateMap sets it back
	 * to true once that cache is used.
	 */
	private boolean shouldMapInitLoadData = true;
	
	private void initData()
	{
		// An empty Bundle stands in when there are no arguments, so every value below falls back
		// to its default: time mode, today's bounds and no preselected point.
		Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
		if (bundle != null) {
			isTimeMode = bundle.getBoolean("isTimeMode", true);
			shouldMapInitLoadData = bundle.getBoolean("shouldMapInitLoadData",true);
		}
		
		listCustomBeginTime = CalUtil.getTodayBeginTime();
		listCustomEndTime = CalUtil.getTodayEndTime();
		
		mapBeginTime = bundle.getString("mapBeginTime", "");
		if (isNull(mapBeginTime)) {
			mapBeginTime = CalUtil.getTodayBeginTime();
		}
		
		mapEndTiem = bundle.getString("mapEndTiem","");
		if (isNull(mapEndTiem)) {
			mapEndTiem = CalUtil.getTodayEndTime();
		}
		
		// dateArr starts at today, matching the default mapBeginTime and mapEndTiem.
		setDateArrFromCal(Calendar.getInstance());
		
		listClickAddLatitude = bundle.getDouble("listClickAddLatitude", 0);
		listClickAddlongitude = bundle.getDouble("listClickAddlongitude", 0);
	}
	
	private void initSubView()
	{
		sub_layout = findViewById(R.id.sub_layout);
		sub_loading = findViewById(R.id.loading);
		
		sub_listview = (SwipeListView)findViewById(R.id.userListView);
		
		initSwipeListView(sub_listview);
		
		sub_listview.removeFooterView();
		
		// The search bar is stretched to the screen width and stays invisible until
		// setSubListViewUploadData has people to filter.
		DisplayMetrics dm = getDisplayMetrics(activity);
		sub_search_layout = findViewById(R.id.search);
		sub_search_layout.getLayoutParams().width = dm.widthPixels;
		sub_search_layout.setVisibility(View.INVISIBLE);
		
		sub_condition_text = (EditText)findViewById(R.id.condition_text);
		sub_condition_text.addTextChangedListener(this);
	}
	
	private void initSwipeListView(SwipeListView listView)
	{
		SettingsManager settings = SettingsManager.getInstance();
		listView.setSwipeMode(settings.getSwipeMode());
		listView.setSwipeActionLeft(settings.getSwipeActionLeft());
		listView.setSwipeActionRight(settings.getSwipeActionRight());
		listView.setOffsetLeft(convertDpToPixel(activity, settings.getSwipeOffsetLeft()));
		listView.setOffsetRight(convertDpToPixel(activity, settings.getSwipeOffsetRight()));
		listView.setAnimationTime(settings.getSwipeAnimationTime());
		listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
		
	}
	
	public String operaterId = "";
	/**
	 * Loads the people whose managerID is operaterId, or the signed-in contact's id when
	 * operaterId is empty, from the local database only when subList is empty; otherwise the
	 * existing list is shown again at once.
	 */
	public void loadSubData()
	{
		if (subList == null) {
			subList = new ArrayList<Map<String,String>>(1);
		}
		
		if (subList.isEmpty()) {
			sub_loading.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.loading_animation));
			
			new AsyncTask<Void, Void, ArrayList<Map<String, String>>>() {
				
				@Override
				protected ArrayList<Map<String, String>> doInBackground(Void... params) {
					List<Map<String, String>> subList=new ArrayList<Map<String,String>>(1);
					String mangagerId = operaterId;
					if (isNull(mangagerId)) {
						mangagerId = Constants.contactItem.id;
					}
					// quotes are doubled so the id cannot end the SQL string literal
					subList = SQLTransaction.getInstance().queryHRAllPeopelForWorkCenter("managerID = '"+String.valueOf(mangagerId).replace("'", "''")+"'");
					// Each person's map gains a subNum value looked up by that person's ID, one
					// extra query per person.
					for (int i = 0;i < subList.size();i++) {
						Map<String, String> people = subList.get(i);
						String subNum = SQLTransaction.getInstance().getSubNum(people.get("ID"));
						people.put("subNum", subNum);
					}
					return (ArrayList<Map<String, String>>) subList;
				}
				
				// Runs on the main thread and adds to the field subList, not the local list of the
				// same name in doInBackground, so the adapter and swipe listener built next see
				// the results. An empty result still reaches setSubListViewUploadData, which stops
				// the loading animation.
				@Override
				protected void onPostExecute(ArrayList<Map<String,String>> result) {
					if (result != null && !result.isEmpty()) {
						subList.addAll(result);
					}
					setSubListViewUploadData();
				}
			}.execute();
		}else {
			setSubListViewUploadData();
		}
	}
	
	private SwipeClickListener swipeClickListener;
	
	/**
	 * Reveals the search bar and list, stops the loading indicator, and binds a fresh adapter and
	 * swipe listener to the full subList.
	 */
	private void setSubListViewUploadData()
	{
		sub_search_layout.setVisibility(View.VISIBLE);
		sub_loading.setVisibility(View.GONE);
		sub_loading.setAnimation(null);
		sub_listview.setVisibility(View.VISIBLE);
		
		subAdatper = new WorkCenterHRSignListAdapter(activity, subList, subList, scopeid);
		subAdatper.setShouldShowChartHint(false);
		sub_listview.setAdapter(subAdatper);
		swipeClickListener = new SwipeClickListener(subList);
		sub_listview.setSwipeListViewListener(swipeClickListener);
		
	}
	  
	private View sign_button_map;
	private View sign_button_time;

	
	/**
	 * Turns a tap on a subordinate row into a switch of the person whose signs are shown.
	 */
	class SwipeClickListener extends BaseSwipeListViewListener
	{

		private ArrayList<Map<String, String>> datas = new ArrayList<Map<String,String>>(1);

		public SwipeClickListener(ArrayList<Map<String, String>> datas) {
			this.datas = datas;
		}
		
		@Override
		public void onClickFrontView(int position) {
			// Positions run one ahead of datas, so position 1 is datas index 0; position 0 and
			// positions past the end are ignored.
			int reallyPosition = (position - 1);
			if (reallyPosition >= 0 && reallyPosition < datas.size()) {
				Map<String, String> people = datas.get(reallyPosition);
				titleText.setText(people.get("Name")+activity.getString(R.string.s_sign));
				
				setOperaterId(people.get("ID"));
			}
		}

		/**
		 * Called by onTextChanged so taps index the filtered list currently on screen rather than
		 * the full subList.
		 */
		public void setDatas(ArrayList<Map<String, String>> datas) {
			this.datas = datas;
		}
		
	}
	
	
	public boolean doTitle(final TextView view)
	{
		// The popup and its two entries are built on first use and reused afterwards, so the
		// listeners below always close over the same entry list.
		if (schedualPop == null) {
			final List<WorkCenterBean> schudualContonts = new ArrayList<WorkCenterBean>(1);
			schudualContonts.add(new WorkCenterBean(getString(R.string.my_sign), true, MY_SIGN));
			schudualContonts.add(new WorkCenterBean(getString(R.string.subordinate_sign),SUBORDINATE_SIGN));
			
			final WorkCenterContionPopAdapter schedualPopAdapter = new WorkCenterContionPopAdapter(activity,schudualContonts,true);
			
			schedualPop = new WorkCenterPopWindow(activity,schedualPopAdapter,R.layout.contion_pop,R.dimen.work_center_top_pop_width);
			
			schedualPop.setTextView(view);
			
			schedualPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Only the tapped entry stays selected; tapping position 1, for example,
					// deselects position 0.
					for (int i = 0;i < schudualContonts.size();i++) {
						WorkCenterBean bean = schudualContonts.get(i);
						if (position == i) {
							bean.setSelected(true);
						}else {
							bean.setSelected(false);
						}
					}
					schedualPopAdapter.notifyDataSetChanged();
					
					// Subordinate sign only opens the people list and leaves operaterId unchanged
					// until a row is tapped; my sign switches back to the user's own signs at
					// once.
					if (schudualContonts.get(position).getIndex() == SUBORDINATE_SIGN) {
						sub_layout.setVisibility(View.VISIBLE);
						loadSubData();
						
					}else {
						setOperaterId("");
					}
					
					title = schudualContonts.get(position).getName();
					titleText.setText(title);
					schedualPop.dismiss();
				}
			});
			
			schedualPop.setOnDismissListener(new WorkCenterPopWindow.onDismissListener() {
				
				@Override
				public void onDismiss() {
					setWorkCenterTitleRightDrawable(R.drawable.navigationbar_arrow_down);
				}
			});
			
		}
		// The arrow points up while the popup is open; the dismiss listener turns it down again.
		// Always returns false.
		setWorkCenterTitleRightDrawable(R.drawable.navigationbar_arrow_up);
		
		// The popup is placed half the title's width to the left of the title's left edge.
		schedualPop.showAsDropDown(view,-view.getWidth()/2,0);
		
		return false;
	}
	
	/**
	 * Switches the person whose signs are shown and hides the subordinate panel. Nothing reloads
	 * when the id equals the current one, such as tapping the same subordinate twice; otherwise
	 * the next list refresh opens the map pane again and the data reloads for the current mode.
	 */
	private void setOperaterId(String id)
	{
		sub_layout.setVisibility(View.GONE);
		if (!operaterId.equals(id)) {
			shouldOpenMapView = true;
			operaterId = id;
			shouldLoadMapData = false;
			shouldLoadTimeListData = false;
			
			// The sign button is shown only while operaterId is empty.
			if (isTimeMode) {
				if (isNull(operaterId)) {
					sign_button_time.setVisibility(View.VISIBLE);
				}else {
					sign_button_time.setVisibility(View.GONE);
				}
				
				list_view.onRefreshStart();
				list_view.onRefresh();
				
			}else {
				if (isNull(operaterId)) {
					sign_button_map.setVisibility(View.VISIBLE);
				}else {
					sign_button_map.setVisibility(View.GONE);
				}
				
				updateMap();
			}
			
			// The advanced search filters return to today's range with no type after every person
			// switch.
			timeRange = "0";
			signType = "";
		}
	}
	
	
	private View top_list;
	/**
	 * Lays out the map screen, with list and time button hidden and bottom panel shown, then
	 * reloads the marks through updateMap; the map sign button stays visible only for the user's
	 * own signs.
	 */
	public void changeMode()
	{
		top_list.setVisibility(View.GONE);
		list_view.setVisibility(View.GONE);
		bottom_layout.setVisibility(View.VISIBLE);
		
		if (!isNull(operaterId)) {
			sign_button_map.setVisibility(View.GONE);
		}
		
		map_time_button_time.setVisibility(View.GONE);
		sign_button_time.setVisibility(View.GONE);
		
		updateMap();
		map_time_button_map.setBackgroundResource(R.drawable.map_time);
		map_time_button_time.setBackgroundResource(R.drawable.map_time);
	}
	
	private void initTimeList()
	{
		top_list = findViewById(R.id.top_list);
		
		// This fragment serves as the list's refresh, load-more and load-more-error listener.
		list_view = (PullRefreshAndBottomLoadListView) view.findViewById(R.id.list_view);
		list_view.setonRefreshListener(this);
		list_view.setLoadMoreDataListener(this);
		list_view.setLoadMoreDataListenerException(this);
	}
	
	
	/**
	 * Returns null and turns paging off when the last response had ishavenext 0; otherwise asks
	 * for the page after the last returned pageindex, so pageindex 2 leads to a request for "3".
	 * Exceptions are printed and rethrown.
	 */
	@Override
	public ArrayList loadMoreDatas() throws Exception
	{
		try {
			ArrayList datas = null;
			if (hasnext == 0) {
				list_view.setHasNext(false);
			}else {
				list_view.setHasNext(true);
				datas = (ArrayList) loadDataFromeServer(pageindex+1+"", pagesize+"",false);
			}
			return datas;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Runs a refresh on a background task, then asyncCallbackOnFresh on success or
	 * asyncCallbackExceptionOnFresh on failure.
	 */
	@Override
	public void onRefresh()
	{
		EMobileTask.doAsyncReturnAsyTask(activity, null,getString(R.string.doc_net_request),
				asyncCallableOnFresh(), asyncCallbackOnFresh(),
				asyncCallbackExceptionOnFresh());
	}
	
	
	/**
	 * Always requests page "1" with an empty page size and isRefresh true, so the result may be
	 * written to the list and map caches.
	 */
	private Callable<ArrayList<MapTimeBean>> asyncCallableOnFresh()
	{
		return new Callable<ArrayList<MapTimeBean>>() {
			@Override
			public ArrayList<MapTimeBean> call() throws Exception {
				return loadDataFromeServer("1", "",true);
			}
		};
	}
	
	/**
	 * True until a successful list refresh has opened or updated the map pane; set again by a
	 * person switch or a saved sign.
	 */
	private boolean shouldOpenMapView = true;
	private Callback<ArrayList<MapTimeBean>> asyncCallbackOnFresh()
	{
		return new Callback<ArrayList<MapTimeBean>>() {
			@Override
			public void onCallback(ArrayList<MapTimeBean> items_tmp) {
				shouldLoadTimeListData = true;
				if (hasnext == 0) {
					list_view.setHasNext(false);
				}else {
					list_view.setHasNext(true);
				}
				if (items_tmp != null) {
					listItemList.clear();
					listItemList.addAll(items_tmp);
					
					adapter=new MapTimeAdatper(activity, SignFragment.this, listItemList);
					list_view.setAdapter(adapter);
					list_view.onRefreshComplete();
				}
				
				// Opens a map for the same operaterId and title text in the right pane;
				// shouldMapInitLoadData false lets that map use the cache loadDataFromeServer may
				// have just written instead of asking the server.
				if (shouldOpenMapView) {
					
					boolean hasMapOpened = false;
					
					// Any SignFragment among the activity's right fragments counts as an open map
					// pane.
					if (((WorkCenterPadActivity)activity).rightFragments != null) {
						for (Fragment fragment : ((WorkCenterPadActivity)activity).rightFragments) {
							if (fragment instanceof SignFragment) {
								hasMapOpened = true;
							}
						}
					}
					
					Bundle bundle = new Bundle();
					bundle.putString("operaterId", operaterId);
					bundle.putBoolean("isTimeMode", false);
					bundle.putBoolean("shouldMapInitLoadData", false);
					
					// An existing map is also told to reload through refreshTodayMapData with the
					// same bundle; without one, the right pane is cleared before the new map is
					// added.
					if (hasMapOpened) {
						((WorkCenterPadActivity)activity).addFragment("17", scopeid, titleText.getText() == null ? "" : titleText.getText().toString(), "", moduleid+","+scopeid, R.id.right, true,bundle);
						
						Intent intent = new Intent("refreshTodayMapData");
						intent.putExtra("bundle", bundle);
						LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
					}else {
						((WorkCenterPadActivity)activity).removeRightAll();
						((WorkCenterPadActivity)activity).addFragment("17", scopeid, titleText.getText() == null ? "" : titleText.getText().toString(), "", moduleid+","+scopeid, R.id.right, true,bundle);
					}
					// The pane is handled once; later refreshes leave it alone until
					// shouldOpenMapView is set again.
					shouldOpenMapView = false;
				}
				
				// Set after a new sign is saved: this broadcast carries no bundle, so an open map
				// reloads today's marks with its own current settings.
				if (shouldLoadMapData) {
					shouldLoadMapData = false;
					Intent intent = new Intent("refreshTodayMapData");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				}
				
			}
		};
	}

	/**
	 * Ends the refresh indicator and reports the error; the list keeps its previous rows.
	 */
	private Callback<Exception> asyncCallbackExceptionOnFresh()
	{
		return new Callback<Exception>() {
			@Override
			public void onCallback(Exception e) {
				list_view.onRefreshComplete();
				ExceptionWorkAndToast.ExceptionToast(activity, e);
			}
		};
	}
	
	
	/**
	 * Advanced search filters: timeRange chooses the list bounds in getListBeginTime and
	 * getListEndTime, and signType is sent unchanged, empty meaning no type filter.
	 */
	private String timeRange = "0";
	private String signType = "";
	
	/**
	 * Maps timeRange to the start bound: "1" the CalUtil week bound, "2" the CalUtil month bound,
	 * "3" the custom bound, "4" an empty string, and "0" or any other value today's start.
	 */
	private String getListBeginTime()
	{
		String result=CalUtil.getTodayBeginTime();
		if ("1".equals(timeRange)) {
			result = CalUtil.getPreWeekBeginTime();
		}else if ("2".equals(timeRange)) {
			result = CalUtil.getPreMonthTime();
		}else if ("3".equals(timeRange)) {
			result = listCustomBeginTime;
		}else if ("4".equals(timeRange)) {
			result = "";
		}
		
		return result;
	}
	
	/**
	 * Same choice as getListBeginTime for the end bound, so both bounds always come from the same
	 * timeRange value.
	 */
	private String getListEndTime()
	{
		String result=CalUtil.getTodayEndTime();
		if ("1".equals(timeRange)) {
			result = CalUtil.getPreWeekEndTime();
		}else if ("2".equals(timeRange)) {
			result = CalUtil.getEndMonthTime();
		}else if ("3".equals(timeRange)) {
			result = listCustomEndTime;
		}else if ("4".equals(timeRange)) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Fetches one page of the current person's signs with the current filters and turns it into
	 * MapTimeBean rows. As side effects it updates the shared paging fields and, on a refresh, may
	 * write the map and list caches; errors are printed and rethrown.
	 */
	protected ArrayList<MapTimeBean> loadDataFromeServer(String pageindex, String pagesize,boolean isRefresh)throws Exception {
		ArrayList<MapTimeBean> listItemList = new ArrayList<MapTimeBean>();
		try {
			JSONObject json=EMobileHttpClientData.getSignList("17", scopeid, pageindex, pagesize, getListBeginTime(),getListEndTime(),operaterId,signType);
			
			// Stores a refresh holding all of today's unfiltered signs under the map's cache name,
			// so the map fragment opened after this refresh can draw it without another request.
			// Any other refresh stores an empty string, so the map asks the server instead.
			if (shouldOpenMapView && isRefresh) {
				String cacheFileName = "SignMapCacheData_" + operaterId + "_" + ActivityUtil.getEnglishOrNomberForString(mapBeginTime) + "_" + ActivityUtil.getEnglishOrNomberForString(mapEndTiem);
				// All four must hold: no type filter, both bounds equal to today's, and no further
				// page, as for a today-only refresh whose first page already held every sign.
				boolean isTodayWholeList = isNull(signType) && CalUtil.getTodayBeginTime().equals(getListBeginTime()) && CalUtil.getTodayEndTime().equals(getListEndTime()) && NumberUtils.toInt(getDataFromJson(json, "ishavenext")) == 0;
				ObjectToFile.writeObject(isTodayWholeList ? json.toString() : "", cacheFileName);
			}
			
			// Missing or non-numeric values become 0 through NumberUtils.toInt; a 0 for ishavenext
			// ends paging.
			this.pagesize=NumberUtils.toInt(getDataFromJson(json, "pagesize"));
			hasnext=NumberUtils.toInt(getDataFromJson(json, "ishavenext"));
			this.pageindex=NumberUtils.toInt(getDataFromJson(json, "pageindex"));

			JSONArray list=getArrDataFromJson(json, "list");
			for (int i = 0; i < list.length(); i++) {
				MapTimeBean bean=new MapTimeBean();
				JSONObject item= (JSONObject) list.get(i);
				bean.operateDate=getDataFromJson(item, "operateDate");
				bean.operateTime=getDataFromJson(item, "operateTime");
				bean.latitude=getDataFromJson(item, "latitude");
				bean.longitude=getDataFromJson(item, "longitude");
				bean.address=getDataFromJson(item, "address");
				bean.remark=getDataFromJson(item, "remark");
				
				// Rows whose operateType.type is anything other than mobile_sign are flagged as
				// attendance signs; a row without operateType makes getJSONObject throw and fails
				// the whole page.
				JSONObject operateType = item.getJSONObject("operateType");
				String type = getDataFromJson(operateType,"type");
				if (!"mobile_sign".equals(type)) {
					bean.isAttendanceSign = true;
				}
				
				// A value such as "7,9" becomes the urls list ["7", "9"]; an empty value leaves
				// urls unset.
				String attachmentIds=getDataFromJson(item, "attachmentIds");
				if (!isNull(attachmentIds)) {
					String [] imagesID=attachmentIds.split(",");
					List<String> urls = new ArrayList<String>();
					for (int j = 0; j < imagesID.length; j++) {
						urls.add(imagesID[j]);
					}
					bean.urls=urls;
				}
				listItemList.add(bean);
			}
			// Only refreshes of the user's own signs are cached, so the list restored in
			// onViewCreated is always the user's own first page.
			if (isRefresh && isNull(operaterId)) {
				ObjectToFile.writeObject(listItemList, "SignListCacheData");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return listItemList;
	}
	

	
	private View map_layout;
	/**
	 * MapView.onCreate receives the saved state here, before init takes the map from it.
	 */
	private void initMapView(Bundle savedInstanceState) {
		bottom_layout = findViewById(R.id.bottom_layout);
		// Fixed starting point for the camera until a location fix or a mark replaces it.
		curlatLonPoint = new LatLng(31.173180,121.475163);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		init();
	}
	
	@Override
	public void onDestroyView() {
		if (map_layout != null) {
			map_layout.setVisibility(View.INVISIBLE);
		}
		super.onDestroyView();
	}
	
	/**
	 * Set when a new sign is saved so the next successful list refresh broadcasts a map reload;
	 * cleared by that broadcast, by a person switch and at the end of each map load.
	 */
	private boolean shouldLoadMapData;
	private boolean shouldLoadTimeListData;
	/**
	 * Selected entry of latLngList, or -1 for none, in which case drawSign picks it from
	 * listClickAddLatitude and listClickAddlongitude.
	 */
	private int currSelectMarkIndex = -1;
	/**
	 * Reloads the marks of the displayed day for operaterId on a background task and rebuilds the
	 * map and address pager; the bottom panel is hidden first because the previous selection no
	 * longer applies.
	 */
	private void updateMap()
	{
		updateBottomMes(null);
		
		EMobileTask.doAsyncReturnAsyTask(activity,
				null, getString(R.string.doc_net_request),
				new Callable<List<SignMark>>() {
					@SuppressWarnings("deprecation")
					@Override
					public java.util.List<SignMark> call()throws Exception {
						
						JSONObject json = null;
						boolean shouldWriteToCache = false;
						
						// Built the same way as in loadDataFromeServer, so a cache the list wrote
						// for today is found when operaterId and both day bounds agree.
						String cacheFileName = "SignMapCacheData_" + operaterId + "_" + ActivityUtil.getEnglishOrNomberForString(mapBeginTime) + "_" + ActivityUtil.getEnglishOrNomberForString(mapEndTiem);
						String jsonStr = (String)ObjectToFile.readObject(cacheFileName);
						// The first map load of this instance waits one second before reading on.
						if (isFirstOpenMap) {
							Thread.sleep(1000);
							isFirstOpenMap = false;
						}
						
						// A cached response is used when it is non-empty and either the day is not
						// today or shouldMapInitLoadData is false, as for a map just opened by the
						// list. Using it resets the flag to true, so later loads of today go to
						// the server.
						if (jsonStr != null && !isNull(jsonStr) && (shouldMapInitLoadData == false || hasNextDayMapData())) {
							shouldMapInitLoadData = true;
							json = new JSONObject(jsonStr);
							Thread.sleep(200);
						}else {
							// The server request uses page "0", size "0" and no type filter.
							json = EMobileHttpClientData.getSignList("17", scopeid, "0", "0", mapBeginTime, mapEndTiem,operaterId,"");
							shouldWriteToCache = true;
						}
						
						// Only responses for days other than today are written, so today is
						// fetched again on each load unless the list handed it over.
						if (shouldWriteToCache && json != null && !isNull(json.toString()) && hasNextDayMapData()) {
							ObjectToFile.writeObject(json.toString(), cacheFileName);
						}
						
						// A mark without a numeric latitude or longitude makes parseDouble throw,
						// so the error callback runs and the old marks stay in latLngList.
						List<SignMark> latLngList = new ArrayList<SignMark>(1);
						JSONArray list=getArrDataFromJson(json, "list");
						for (int i = 0; i < list.length(); i++) {
							JSONObject item= (JSONObject) list.get(i);
							double latitude=Double.parseDouble(getDataFromJson(item, "latitude"));
							double longitude=Double.parseDouble(getDataFromJson(item, "longitude"));
							SignMark mark = new SignMark();
							mark.lat = new LatLng(latitude,longitude, false);
							mark.address = getDataFromJson(item, "address");
							mark.remark = getDataFromJson(item, "remark");
							mark.operateTime = getDataFromJson(item, "operateTime");
							mark.operateDate = getDataFromJson(item, "operateDate");
							mark.attachmentIds = getDataFromJson(item, "attachmentIds");
							latLngList.add(mark);
						}
						shouldLoadMapData = false;
						return latLngList;
					}
				}, new Callback<List<SignMark>>() {
					@Override
					public void onCallback(List<SignMark> latLngList) {
						// The shared list's contents are replaced rather than the reference, so
						// AddressAdapter and drawSign keep reading the same object.
						SignFragment.this.latLngList.clear();
						SignFragment.this.latLngList.addAll(latLngList);
						
						// Clearing the selection lets drawSign preselect by the list-click point;
						// the adapter is then rebuilt with the listener muted so its pages match
						// the new marks and the pager can jump to that selection without another
						// redraw.
						currSelectMarkIndex = -1;
						drawSign(zoomRatio);
						addressAdapter=null;
						
						shouldResponsePagerChangedListener = false;
						addressAdapter = new AddressAdapter();
						address_pager.setAdapter(addressAdapter);
						if (currSelectMarkIndex != -1) {
							address_pager.setCurrentItem(currSelectMarkIndex);
						}
						shouldResponsePagerChangedListener = true;
						
					}
				},new Callback<Exception>() {
					// On failure the map and pager are rebuilt from the marks still in latLngList
					// before the error is shown.
					@Override
					public void onCallback(Exception pCallbackValue) {
						currSelectMarkIndex = -1;
						drawSign(zoomRatio);
						addressAdapter=null;
						
						shouldResponsePagerChangedListener = false;
						addressAdapter = new AddressAdapter();
						address_pager.setAdapter(addressAdapter);
						if (currSelectMarkIndex != -1) {
							address_pager.setCurrentItem(currSelectMarkIndex);
						}
						shouldResponsePagerChangedListener = true;
						
						ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
					}
				},
				false,
				shouldMapInitLoadData);
	}
	
	/**
	 * Guards the one-time delay in updateMap.
	 */
	private boolean isFirstOpenMap = true;
	
	/**
	 * Renders a mark as its number label inflated from R.layout.mapview, yellow when selected. The
	 * marker title holds the same number so onMarkerClick can find the mark again; a selected
	 * marker becomes currMark and fills the bottom panel.
	 */
	private void addMarker(SignMark signMark,boolean isSelected) {
		TextView text_index = (TextView) View.inflate(activity, R.layout.mapview, null);
		text_index.setText(signMark.index);
		if(isSelected){
			text_index.setBackgroundResource(R.drawable.map_yellow);
		}
		Marker addMark =
				aMap.addMarker(new MarkerOptions()
				.title(signMark.index)
				.position(signMark.lat)
				.icon(BitmapDescriptorFactory.fromView(text_index))
				.perspective(true)
				.draggable(true));
		
		if (isSelected) {
			currMark = addMark;
			updateBottomMes(signMark);
		}
	}
	
	/**
	 * Redraws every mark and the route line from scratch, then centers on the selected mark, or on
	 * the last mark when none is selected, at the given zoom. An empty list leaves a cleared map
	 * and the camera where it was.
	 */
	private void drawSign(float zoom){
		aMap.clear();
		if (latLngList == null || latLngList.isEmpty()) {
			return;
		}
		aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLngList.get(0).lat,zoomRatio,0,0)));
		if (latLngList.size() > 1) {
			PolylineOptions plo = new PolylineOptions();
			double preLatitude = 0;
			double preLongitude = 0;
			for (SignMark item : latLngList) {
				// Consecutive marks at the same point are added once, so A, A, B gives a line from
				// A to B; the first mark is compared with 0,0 and skipped only if it lies exactly
				// there.
				if (item.lat.latitude != preLatitude || item.lat.longitude != preLongitude) {
					plo.add(item.lat);
				}
				preLatitude = item.lat.latitude;
				preLongitude = item.lat.longitude;
			}
			plo.width(7).setDottedLine(false).geodesic(true).color(getResources().getColor(R.color.blue));
			// The line is drawn only when at least two points remain after that merging.
			if (plo.getPoints() != null && plo.getPoints().size() > 1) {
				aMap.addPolyline(plo);
			}
		}
		// Numbers are reassigned on every draw, so entry i always carries the label i+1.
		for (int i = 0; i< latLngList.size(); i++) {
			SignMark item = latLngList.get(i);
			item.index = (i+1)+"";
			// Without a selection, the first mark whose coordinates equal the list-click point
			// becomes selected; once currSelectMarkIndex is set, later marks at the same point
			// take the else branch and stay unselected.
			if (currSelectMarkIndex == -1) {
				if (listClickAddLatitude == item.lat.latitude && listClickAddlongitude == item.lat.longitude) {
					addMarker(item, true);
					currSelectMarkIndex = i;
				}else {
					addMarker(item, false);
				}
			}else {
				if (currSelectMarkIndex == i) {
					addMarker(item, true);
				}else {
					addMarker(item, false);
				}
			}
		}
		
		// Cleared so later redraws, such as after a pager swipe, do not select that point again.
		listClickAddLatitude = 0;
		listClickAddlongitude = 0;
		
		if (currSelectMarkIndex == -1 && !latLngList.isEmpty()) {
			curlatLonPoint = latLngList.get(latLngList.size() - 1).lat;
		}else if (currSelectMarkIndex >= 0 && currSelectMarkIndex < latLngList.size()) {
			curlatLonPoint = latLngList.get(currSelectMarkIndex).lat;
		}
		
		toMyLocation(curlatLonPoint,zoom);
	}
	
	private SignMark currSignMark;
	/**
	 * Fills the bottom panel from a mark or, with null, hides and empties it; the mark is kept in
	 * currSignMark for the detail popup opened from map_bottom__text.
	 */
	private void updateBottomMes(SignMark mark)
	{
		if (mark == null) {
			bottom_layout.setVisibility(View.GONE);
			bottom_text_index.setText("");
			map_bottom_time.setText("");
			map_bottom__text.setText("");
		}else {
			bottom_layout.setVisibility(View.VISIBLE);
			bottom_text_index.setText(mark.index);
			map_bottom_time.setText(mark.operateTime);
			map_bottom__text.setText(mark.remark);
		}
		currSignMark = mark;
	}
	
	private View findViewById(int id)
	{
		return view.findViewById(id);
	}

	/**
	 * Runs once per map: takes the map from mapView, creates the reverse geocoder with this
	 * fragment as listener and applies the map settings.
	 */
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
			geocoderSearch = new GeocodeSearch(activity);
			geocoderSearch.setOnGeocodeSearchListener(this);
			setUpMap();
		}
	}

	private void setUpMap() {
		aMap.setOnMarkerClickListener(this);
		MyLocationStyle myLocationStyle  = new MyLocationStyle();
		// The accuracy circle around the location dot is made transparent, so only the dot shows.
		myLocationStyle.strokeColor(android.graphics.Color.TRANSPARENT);
		myLocationStyle.radiusFillColor(android.graphics.Color.TRANSPARENT);
		myLocationStyle.strokeWidth(0.1f);
		aMap.setMyLocationStyle(myLocationStyle);
		
		aMap.setOnCameraChangeListener(this);
		aMap.setMyLocationRotateAngle(180);
		aMap.setLocationSource(this);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.getUiSettings().setLogoPosition(2);
		// Info windows come from getInfoWindow and getInfoContents below.
		aMap.setInfoWindowAdapter(this);
	}
	
	@Override
	public void onResume() {
		// MapView must receive the fragment lifecycle calls; a time-mode instance has no map and
		// skips them.
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
			// Dropping the location listener stops fixes from reaching the map until activate is
			// called again.
			deactivate();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}
	
	
	@Override
	public void onDestroy() {
		try {
			// Any failure while unregistering is printed so the rest of onDestroy still runs.
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		if(mapView != null){
			mapView.onDestroy();
		}
		mapView = null;
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
		
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Each time the camera stops, its new center is sent for reverse geocoding; the answer is
		// used only to report a missing address or a network error.
		pickedLatLonPoint = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);

		VisibleRegion visibleRegion=aMap.getProjection().getVisibleRegion();
		LatLngBounds latLngBounds=visibleRegion.latLngBounds;
		// latLng在某区域范围内判断

		latLngBounds.contains(curlatLonPoint);
		
		getAddress(pickedLatLonPoint);
	}

	
	

	/**
	 * Asynchronous reverse geocode within 200 meters of the point using the autonavi coordinate
	 * type; the answer arrives in onRegeocodeSearched.
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, "autonavi");
		geocoderSearch.getFromLocationAsyn(query);

	}

	/**
	 * While activated, forwards each fix to the map's location layer and keeps it for the
	 * my-location button.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (mListener != null && aLocation != null) {
			mListener.onLocationChanged(aLocation);
			curlatLonPoint = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
			if (isFirstGetLocal) {
				isFirstGetLocal = false;
				toMyLocation(curlatLonPoint, zoomRatio);
			}
		}

	}

	/**
	 * Set by activate, cleared by deactivate and onPause; while null, fixes are ignored.
	 */
	private LocationSource.OnLocationChangedListener mListener;

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void deactivate() {
		mListener = null;
	}

	/**
	 * One page per mark in latLngList order, showing its address on a single ellipsized line; page
	 * position equals mark index.
	 */
	class AddressAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return latLngList != null ? latLngList.size() : 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public Object instantiateItem(View container, int position) {
			TextView textView = new TextView(activity);
			textView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			textView.setTextColor(getResources().getColor(R.color.search_grey));
			textView.setGravity(Gravity.BOTTOM);
			textView.setTextSize(17.0f);
			textView.setSingleLine(true);
			if (latLngList != null) {
				textView.setText(latLngList.get(position).address);
			}
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			((ViewPager)container).addView(textView, params);
			return textView;
		}

		/**
		 * Removes the page's TextView from the pager; pages are created anew each time.
		 */
		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager)container).removeView((View)view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
	}

	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

		// Code 1000 without a formatted address shows no_result and code 27 shows network_error;
		// other codes and successful results show nothing.
		if (rCode == 1000) {
			if (result == null || result.getRegeocodeAddress() == null || result.getRegeocodeAddress().getFormatAddress() == null) {
				Toast.makeText(activity, getResources().getString(R.string.no_result), Toast.LENGTH_SHORT).show();
			}
		} else if (rCode == 27) {
			Toast.makeText(activity, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		} 
	}
	
	
	private void showMenuPop() {
		
	}

	@Override
	public void onClick(View view) {
		// Dispatches clicks for both layouts; day navigation and the date picker act only in map
		// mode.
		switch (view.getId()) {
		case R.id.top_back:
			((WorkCenterPadActivity)activity).removeRightFragMent(this);
			break;
		case R.id.title_sign:
			doTitle(titleText);
			break;
		case R.id.menu_layout:
			showMenuPop();
			break;
		case R.id.setmylocation:
			toMyLocation(curlatLonPoint, zoomRatio);
			break;
			
		case R.id.pre_day:
			if (!isTimeMode) {
				selectPreOrNext(R.id.pre_day);				
			}
			break;
			
		case R.id.next_day:
			// Next day acts only while the displayed day is not today, so the map never moves past
			// today this way.
			if (!isTimeMode && hasNextDayMapData()) {
				selectPreOrNext(R.id.next_day);
			}
			break;
		case R.id.map_date_title:
			if (!isTimeMode) {
				selectDate(map_date_title);
			}
			break;
			
		case R.id.map_time_button_map:
		case R.id.map_time_button_time:
			// Both mode buttons flip isTimeMode and then apply the map layout through changeMode.
			isTimeMode = !isTimeMode;
			changeMode();
			break;
			
		case R.id.advanced_search:
			Intent intent = new Intent(activity,MapAdvancedActivity.class);
			intent.putExtra("timeRange", timeRange);
			intent.putExtra("listCustomBeginTime", listCustomBeginTime);
			intent.putExtra("listCustomEndTime", listCustomEndTime);
			intent.putExtra("signType", signType);
			// The picked filters come back through onActivityResult under
			// MapAdvancedActivity.requestCode.
			startActivityForResult(intent, MapAdvancedActivity.requestCode);
			break;
			
		case R.id.sign_button_map:
		case R.id.sign_button_time:
			Intent mapIntent = new Intent(activity,PickOrShowMapActvity.class);
			mapIntent.putExtra("isForSign", true);
			mapIntent.putExtra("isFromMapSign", true);
			mapIntent.putExtra("scopeid", scopeid);
			mapIntent.putExtra("title", activity.getString(R.string.business_sign));
			// Request code 999 identifies the sign picker; onActivityResult reloads after a
			// RESULT_OK from it.
			startActivityForResult(mapIntent, 999);
			break;
			
		case R.id.map_bottom__text:
			// Opens the detail popup for the selected mark; the popup is created once and reused.
			if (currSignMark != null) {
				if (signDetailPop == null) {
					signDetailPop = new SignDeatilPopWindow(activity);
				}
				signDetailPop.showDetail(currSignMark.address, currSignMark.operateDate+" "+ currSignMark.operateTime,currSignMark.attachmentIds,currSignMark.remark);
			}
			
			break;

		default:
			break;
		}
	}
	
	private SignDeatilPopWindow signDetailPop;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled results change nothing.
		if (Activity.RESULT_OK == resultCode) {
			// After a saved sign the list refreshes with shouldOpenMapView and shouldLoadMapData
			// set, so its callback opens the map pane and broadcasts a reload; a map instance
			// reloads directly, but only when it shows today.
			if (requestCode == 999) {
				shouldLoadMapData = true;
				shouldOpenMapView = true;
				shouldLoadTimeListData = false;
				if (isTimeMode) {
					list_view.onRefreshStart();
					list_view.onRefresh();
				}else {
					if (!hasNextDayMapData()) {
						updateMap();
					}
				}
				return;
			}
			
			// Applies the advanced search result; only the list uses these filters, so a map
			// instance merely stores them.
			if (requestCode == MapAdvancedActivity.requestCode) {
				if (data != null) {
					timeRange = data.getStringExtra("timeRange");
					listCustomBeginTime = data.getStringExtra("listCustomBeginTime");
					listCustomEndTime = data.getStringExtra("listCustomEndTime");
					signType = data.getStringExtra("signType");
					if (isTimeMode) {
						list_view.onRefreshStart();
						list_view.onRefresh();
					}
				}
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Moves the displayed day back or forward by one, with Calendar handling month and year
	 * changes, e.g. the first of a month minus one day gives the last day of the previous month.
	 * The new bounds run from 00:00:00 to 23:59:59 and the marks reload.
	 */
	private void selectPreOrNext(int id){
		Calendar c = Calendar.getInstance();
		c.set(dateArr[0],dateArr[1]-1,dateArr[2]);
		
		if (id == R.id.pre_day) {
			c.add(Calendar.DAY_OF_YEAR, -1);
		}else if (id == R.id.next_day) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		setDateArrFromCal(c);
		map_date_title.setText(getDateString());
		
		updateNextImage();
		
		mapBeginTime = CalUtil.getTimeStr(dateArr,new int[]{0,0,0});
		mapEndTiem = CalUtil.getTimeStr(dateArr,new int[]{23,59,59});
		updateMap();
	}
	
	
	/**
	 * The next-day arrow looks active only while the displayed day is not today.
	 */
	private void updateNextImage()
	{
		if (hasNextDayMapData()) {
			next_day.setImageResource(R.drawable.map_right);
		}else {
			next_day.setImageResource(R.drawable.map_right_undo);
		}
	}
	
	
	/**
	 * Stores a Calendar date in dateArr, turning the 0-based Calendar month into 1 to 12.
	 */
	private void setDateArrFromCal(Calendar cal)
	{
		int year = cal.get(Calendar.YEAR);
		int monthOfYear = cal.get(Calendar.MONTH);
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		
		dateArr[0] = year;
		dateArr[1] = monthOfYear + 1;
		dateArr[2] = dayOfMonth;
	}

	/**
	 * Returns true when the displayed day plus one differs from tomorrow, that is when the
	 * displayed day is not today: for today, day + 1 equals tomorrow and the result is false; for
	 * yesterday, day + 1 is today and the result is true.
	 */
	private boolean hasNextDayMapData()
	{
		boolean result = false;
		Calendar calToMorrow = Calendar.getInstance();
		calToMorrow.add(Calendar.DAY_OF_YEAR, 1);
		int tomorrowYear = calToMorrow.get(Calendar.YEAR);
		int tomorrowMonthOfYear = calToMorrow.get(Calendar.MONTH);
		int tomorrowDayOfMonth = calToMorrow.get(Calendar.DAY_OF_MONTH);
		
		Calendar calNext = (Calendar) calToMorrow.clone();
		calNext.set(Calendar.YEAR, dateArr[0]);
		calNext.set(Calendar.MONTH, dateArr[1] - 1);
		// Day dateArr[2] + 1 may pass the month's length; Calendar rolls it over when read, so day
		// 30 of a 30-day month becomes day 1 of the next month.
		calNext.set(Calendar.DAY_OF_MONTH, dateArr[2] + 1);
		
		int nextYear = calNext.get(Calendar.YEAR);
		int nextNonthOfYear = calNext.get(Calendar.MONTH);
		int nextDayOfMonth = calNext.get(Calendar.DAY_OF_MONTH);
		
		if (tomorrowYear != nextYear || tomorrowMonthOfYear != nextNonthOfYear || tomorrowDayOfMonth != nextDayOfMonth) {
			result = true;
		}
		
		return result;
	}
	
	
	
	
	
	/**
	 * Opens a date picker on the displayed day; a day no later than today becomes the map day and
	 * reloads the marks, a later day is refused with a toast. Today is taken when the dialog
	 * opens.
	 */
	private void selectDate(final TextView showText){
		try {
			Calendar c = Calendar.getInstance();
			final int currYear = c.get(Calendar.YEAR);
			final int currMonthOfYear= c.get(Calendar.MONTH);
			final int currDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
			
			c.set(dateArr[0],dateArr[1]-1,dateArr[2]);
		    new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
		    	@Override
		        public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				 if (isBeyongToday(currYear,currMonthOfYear,currDayOfMonth,year,monthOfYear,dayOfMonth)) {
					 DisplayToast(activity, getString(R.string.out_of_date));
				 }else {
					 dateArr[0]=year;
					 dateArr[1]=monthOfYear+1;
					 dateArr[2]=dayOfMonth;
					 
					 mapBeginTime = CalUtil.getTimeStr(dateArr, new int[]{0,0,0});
					 mapEndTiem = CalUtil.getTimeStr(dateArr, new int[]{23,59,59});
					 showText.setText(SignFragment.this.getDateString());
					 updateNextImage();
					 updateMap();
				}
		        }}, 
		    		c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	  
	/**
	 * Compares year, then month, then day, both months 0-based; the same year and month with a
	 * selected day one greater returns true.
	 */
	private boolean isBeyongToday(int currYear,int currMonthOfYear,int currDayOfMonth,int selectedYear,int selectMonth,int selectDay)
	{
		return (currYear < selectedYear || (currYear == selectedYear && currMonthOfYear < selectMonth) || (currYear == selectedYear && currMonthOfYear == selectMonth && currDayOfMonth < selectDay));
	}
	
	/**
	 * Returns the today text when dateArr is today, otherwise year-month-day with month and day
	 * padded to two digits, so month 3 and day 7 give "-03-07" after the year.
	 */
	public String getDateString(){
		String string = "";
		try {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int monthOfYear= cal.get(Calendar.MONTH);
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			
			if (dateArr[0] == year
					&& dateArr[1] == monthOfYear+1
					&& dateArr[2] == dayOfMonth) {
				string = getString(R.string.today);
			}else {
				string="";
				string+=dateArr[0];
				if (dateArr[1]<10) {
					string+="-0"+dateArr[1];
				}else {
					string+="-"+dateArr[1];
				}
				if (dateArr[2]<10) {
					string+="-0"+dateArr[2];
				}else {
					string+="-"+dateArr[2];
				}	
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * Turns on the my-location layer and moves the camera without animation.
	 */
	private void toMyLocation(LatLng l,float zoom) {
		aMap.setMyLocationEnabled(true);
		aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(l,zoom,0,0)));
	}

	/**
	 * getInfoWindow returns null, and the contents supplied here are an empty transparent view.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		View view=new View(activity);
		view.setBackgroundColor(getResources().getColor(R.color.transparent));
		return view;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	/**
	 * Selects the clicked mark: reads its number from the title, moves the pager to it with the
	 * page listener muted so no redraw happens, fills the bottom panel and moves the yellow icon
	 * from the previous currMark to this marker. Returns false.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		shouldResponsePagerChangedListener = false;
		
		// A title that is not a number counts as mark 1, that is index 0.
		int index = NumberUtils.toInt(marker.getTitle(), 1);
		currSelectMarkIndex = index - 1;
		address_pager.setCurrentItem(currSelectMarkIndex);
		
		if (latLngList != null && !latLngList.isEmpty()) {
			SignMark signMark = latLngList.get(index - 1);
			updateBottomMes(signMark);
			curlatLonPoint = signMark.lat;
		}
		// The previous selection gets a fresh plain label built from its own title.
		if (currMark != null) {
			TextView text = (TextView) View.inflate(activity, R.layout.mapview, null);	
			text.setText(currMark.getTitle());
			currMark.setIcon(BitmapDescriptorFactory.fromView(text));
		}
		TextView curr_text = (TextView) View.inflate(activity, R.layout.mapview, null);
		curr_text.setBackgroundResource(R.drawable.map_yellow);
		curr_text.setText(marker.getTitle());
		marker.setIcon(BitmapDescriptorFactory.fromView(curr_text));
		currMark = marker;
		
		shouldResponsePagerChangedListener = true;
		return false;
	}
	
	/**
	 * Finishing or cancelling a camera callback both close the progress dialog.
	 */
	@Override
	public void onFinish() {
		activity.dismissProgrssDialog();
	}

	@Override
	public void onCancel() {
		activity.dismissProgrssDialog();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	/**
	 * Filters the subordinate list on each keystroke through ActivityUtil.filterByKeyContact;
	 * blank or whitespace-only text shows the full subList. The adapter is recreated and the swipe
	 * listener gets the same list, so row taps resolve against what is shown.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			if (s == null || s.toString().trim().length() <= 0) {
				subAdatper = new WorkCenterHRSignListAdapter(activity,subList, subList,scopeid);
				swipeClickListener.setDatas(subList);
			}else {
				ArrayList<Map<String,String>> result = new ArrayList<Map<String,String>>();
				result = ActivityUtil.filterByKeyContact(s.toString(), subList);
				swipeClickListener.setDatas(result);
				subAdatper = new WorkCenterHRSignListAdapter(activity,result, result,scopeid);
			}
			sub_listview.setAdapter(subAdatper);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	/**
	 * Load-more errors from loadMoreDatas end here as a toast.
	 */
	@Override
	public void moreDataException(Exception e) {
		ExceptionWorkAndToast.ExceptionToast(activity, e);
	}
	
	/**
	 * Reloads the map when the list refreshes, but only while today is shown. A bundle, sent when
	 * a map pane already exists, replaces the mode, cache flag, day bounds and preselected point;
	 * without one the current settings are reused.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "refreshTodayMapData".equals(intent.getAction())) {
				if (!hasNextDayMapData()) {
					Bundle bundle = intent.getBundleExtra("bundle");
					if (bundle != null) {
						isTimeMode = bundle.getBoolean("isTimeMode", true);
						shouldMapInitLoadData = bundle.getBoolean("shouldMapInitLoadData",true);
						
						mapBeginTime = bundle.getString("mapBeginTime", "");
						if (isNull(mapBeginTime)) {
							mapBeginTime = CalUtil.getTodayBeginTime();
						}
						mapEndTiem = bundle.getString("mapEndTiem","");
						if (isNull(mapEndTiem)) {
							mapEndTiem = CalUtil.getTodayEndTime();
						}
						listClickAddLatitude = bundle.getDouble("listClickAddLatitude", 0);
						listClickAddlongitude = bundle.getDouble("listClickAddlongitude", 0);
					}
					updateMap();
				}
			}
		}
	};
	
	
	@Override
	public void firstNotLoadedDestroy() {}

	@Override
	public void updateMenu()
	{
		
	}

	/**
	 * leftview is set only in time mode, so a map instance returns null.
	 */
	@Override
	public View leftMenuId()
	{
		return leftview;
	}
	
	private View leftview;
	
}
