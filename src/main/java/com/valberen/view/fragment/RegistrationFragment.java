/*
 * Builds a daily attendance screen: a date header, a list of sign-in and sign-out rows fetched
 * from the server, and the device's current position from AMap location updates. onCreateView
 * fills the date, builds the views and a LocationUtil, then calls loaddata. loaddata fetches the
 * status on a worker thread, stores the reply in the shared response field, and posts SETDATA or
 * ERROR to handler. On the main thread, setData then builds a new RegistrationAdapter from that
 * reply. Location callbacks fill latitude, longitude and location_address, which the row buttons
 * and the location tap read before signing or opening the map. onSignedFinish flips isQianDao and
 * reloads the list.
 */
package com.valberen.view.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.PickOrShowMapActvity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.RegistrationBean;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.LocationUtil;
import com.calvivik.view.util.SignHelper;
import com.calvivik.view.widget.JSONParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own click listener, AMap location listener and SignHelper callback, so the sign flow
 * and location updates all report back into this fragment's fields.
 */
public class RegistrationFragment extends BaseFragment implements View.OnClickListener, AMapLocationListener, SignHelper.SignFinsihListener{

	private View view;
	private TextView time_small,time_big;
	private ImageView bar;
	private ImageView registration_icon;
	private ImageView time_icon;
	private ImageView time_icon2;
	private RelativeLayout registration_layout;
	private Button registration_button;
	private Button checkout_button;
	private RelativeLayout checkout_layout;
	private ListView registration_listview;
	private TextView checkout_time_text;
	private TextView registration_time_text;
	private ProgressBar loading_location;
	private RegistrationAdapter adapter;
	private RelativeLayout registration_top;
	private RelativeLayout registration_time;
	private TextView checkouttext;
	private TextView registration__text;
	private ProgressBar imagezoomdialog_progress;
	/**
	 * Starts true and is inverted after each successful sign. It only chooses the title passed to
	 * the map screen.
	 */
	public boolean isQianDao=true;
	private View leftview;
	/**
	 * Set by RegistrationAdapter.getView whenever it builds an "Off" row: true if that row has a
	 * detail, false if not. setData reads it to decide whether to post CHANG_COLOR.
	 */
	private boolean isOutWork;
	private String location_address;
	private TextView address;
	/**
	 * A value of 0 means no location fix yet. Every sign and map action checks latitude against
	 * 0.0 before going on.
	 */
	public  double  latitude = 0;
	public double  longitude = 0 ;
	SignHelper signHelper;
	public LocationUtil loaclUtil;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is inflated here, before any helper runs, because findViewById below
		// searches it and would fail on null.
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.acitivity_registration, null);
		// Any exception from the GPS check, view setup or loading is only printed, and the view is
		// still returned, possibly half set up.
		try
		{
			LocationManager alm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
			// If GPS is off, a non-cancelable dialog offers the system location settings. Setup
			// goes on either way, because the dialog does not block.
			if(!alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
		        //弹出对话框提醒用户去GPS设置页面开启GPS定位
		        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        builder.setMessage(getString(R.string.gps_check_start))
		            .setTitle(getString(R.string.prompt)).setCancelable(false);
		        builder.setPositiveButton(getString(R.string.now_open),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent myIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						startActivity(myIntent);
						arg0.dismiss();
					}
				});
		        builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
				builder.create().show();	        
			}
			// setDateData runs before initView. Both only need the inflated root, and loaddata
			// comes last so the progress bar and list it touches already exist.
			setDateData();
			initView();
			loaddata();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// The boolean results are not used here. The calls are made only for whatever
		// ActivityUtil.hasPermission does when permission is missing.
		if(ActivityUtil.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,EMobileApplication.mApplication.getString(R.string.no_location_permission))){
			if(ActivityUtil.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION,EMobileApplication.mApplication.getString(R.string.no_location_permission))){
			}
		}
		return view;
	}
	
	@Override
	public View leftMenuId() {
		// Null until initView has run.
		return leftview;
	}
	
	@Override
	public void firstNotLoadedDestroy() {
		
	}

	@Override
	public void updateMenu() {
		
	}
	
	/**
	 * Looks up children of this fragment's inflated layout rather than the activity's, so it only
	 * works after onCreateView has set view.
	 */
	private View findViewById(int id){
		return view.findViewById(id);
	}
	private void initView(){
		registration_listview=(ListView)findViewById(R.id.registration_listview);
		registration_listview.setVisibility(View.INVISIBLE);
		leftview = findViewById(R.id.leftview);
		signHelper = new SignHelper(getActivity(), this);
		registration_icon=(ImageView)findViewById(R.id.registration_icon);
		registration_top=(RelativeLayout)findViewById(R.id.registration_top);
		registration_time=(RelativeLayout)findViewById(R.id.registration_time);
		loading_location=(ProgressBar)findViewById(R.id.loading_location);
		imagezoomdialog_progress=(ProgressBar)findViewById(R.id.imagezoomdialog_progress);
		imagezoomdialog_progress.setVisibility(View.VISIBLE);
		address = (TextView) findViewById(R.id.location_text);
		findViewById(R.id.location_layout).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.registration_remind_layout).setOnClickListener(this);
		// Passes this fragment as the listener, so location fixes arrive in onLocationChanged.
		loaclUtil = new LocationUtil(getActivity(),this);
		
	}
	
	
	private void setDateData(){
		time_small=(TextView)findViewById(R.id.time_small);
		time_big=(TextView)findViewById(R.id.time_big);
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1. For example, March 5 gives year, month 2+1=3
		// and day 5, each followed by its localized unit string.
		time_small.setText(c.get(Calendar.YEAR)+activity.getString(R.string.year)+(c.get(Calendar.MONTH)+1)+activity.getString(R.string.month)+c.get(Calendar.DAY_OF_MONTH)+activity.getString(R.string.day));
		String mWay = String.valueOf(c.get(Calendar.DAY_OF_WEEK));
		if("1".equals(mWay)||"2".equals(mWay)||"3".equals(mWay)||"4".equals(mWay)||"5".equals(mWay)||"6".equals(mWay)||"7".equals(mWay)){	
		}
		// The weekday label comes from CalUtil.getWeekString with offset 0, which means today.
		time_big.setText(CalUtil.getWeekString(c, 0));
		
	}
	
	/**
	 * Written by the worker thread in loaddata and read by setData on the main thread. The handler
	 * message is sent only after the write.
	 */
	public String response;
	private void loaddata(){
	
		// The network call runs off the main thread. Results reach the UI only through handler
		// messages.
		new Thread(new Runnable(){
			
			@Override
			public void run() {
				try {
					EMobileHttpClient client = EMobileHttpClient.getInstance(getActivity());

					// Asks for the current check-in status for this session, using the shared
					// server address and session key from Constants.
					String new_url = Constants.serverAdd+"?method=checkin&type=getStatus&sessionkey="+Constants.sessionKey;
					JSONObject json =client.getAndGetJson(new_url);
					response = json.toString();
					// Any reply whose JSON text contains the substring "error", anywhere (even in
					// a value), is treated as a failure. Exceptions, such as a null json, take the
					// same ERROR path.
					if(response.contains("error"))
					{
						handler.sendEmptyMessage(ERROR);
					}else{
						handler.sendEmptyMessage(SETDATA);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(ERROR);
				}
			}
		}).start();
	}

	/**
	 * Message codes for handler: SETDATA means a reply is ready to show, ERROR means the request
	 * failed, and CHANG_COLOR switches the header to its signed-out look.
	 */
	public static final int SETDATA=22;
	public static final int ERROR=23;
	public static final int CHANG_COLOR=24;
	/**
	 * Created in a field initializer with no Looper argument, so it runs messages on the thread
	 * that constructs the fragment. All view changes go through it.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// After back the fragment has left its activity, and a late reply is dropped.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case SETDATA:
				try {
					// A parse or binding failure is shown as a toast. The progress bar is hidden
					// below in both cases, so it never stays spinning.
					setData();
				} catch (Exception e) {
					ExceptionWorkAndToast.ExceptionToast(RegistrationFragment.this.getActivity(), e);
				}
				imagezoomdialog_progress.setVisibility(View.INVISIBLE);
				break;
			case ERROR:
				imagezoomdialog_progress.setVisibility(View.INVISIBLE);
				Toast.makeText(getActivity(), activity.getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
				break;
			case CHANG_COLOR:
				// Switches the top and time bars to the second title color and the icon to the
				// checkout icon.
				registration_time.setBackgroundColor(getResources().getColor(R.color.registration_title_color2));
				registration_top.setBackgroundColor(getResources().getColor(R.color.registration_title_color2));
				registration_icon.setBackgroundResource(R.drawable.checkout_icon);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.back:
				((WorkCenterPadActivity)activity).removeCenterFragMent(this);
				break;
			case R.id.location_layout:
				if(ActivityUtil.hasPermission(activity,Manifest.permission.ACCESS_FINE_LOCATION,EMobileApplication.mApplication.getString(R.string.no_location_permission))){
					if(ActivityUtil.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION,EMobileApplication.mApplication.getString(R.string.no_location_permission))){
						// Opens the map only after a fix. Because latitude is set in the same
						// branch as location_address, the "addr" extra is a real address there
						// rather than "null".
						if(0.0 != latitude)
						{
							// Dims this window before the map screen opens. onResume restores full
							// brightness on return.
							setScreenBgDarken();
							Intent intent = new Intent(getActivity(), PickOrShowMapActvity.class);
				  			intent.putExtra("lat", latitude );
				  			intent.putExtra("lon", longitude);
				  			intent.putExtra("addr", "" + location_address);
				  			if(isQianDao){
				  				intent.putExtra("title", getResources().getString(R.string.sign_in));
				  			}else{
				  				intent.putExtra("title", getResources().getString(R.string.sign_out));
				  			}
				  			startActivity(intent);
						}else{
							Toast.makeText(getActivity(), activity.getString(R.string.seek_failed), Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			default:
				break;
		}
	}
	
	private void setData(){
		// Parses the text stored by loaddata. getSignbtns supplies one list entry per row.
		RegistrationBean myresponse=JSONParser.fromJson(response, RegistrationBean.class);	
		
		// A fresh adapter on each reload is what makes new statuses appear, because the adapter
		// caches its row views.
		adapter=new RegistrationAdapter(getActivity(), myresponse.getSignbtns());
		if(adapter!=null){
			registration_listview.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// The list was hidden in initView. It fades in over 500 ms and keeps full opacity
			// after the animation ends.
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(500);//设置动画持续时间
			animation.setFillAfter(true);
			registration_listview.setAnimation(animation);
			registration_listview.setVisibility(View.VISIBLE);
		}
		// At this point isOutWork still holds the value from the last "Off" row that getView
		// built. The new adapter's rows have not been built yet.
		if(isOutWork){
			handler.sendEmptyMessage(CHANG_COLOR);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Turns each RegistrationBean.Item into a row. The type picks sign-in or sign-out styling,
	 * isEnable controls the button, and a present detail marks a sign already done.
	 */
	class RegistrationAdapter extends BaseAdapter{

		private Context context;
		private LayoutInflater inflater;
		private List<RegistrationBean.Item> signbtns= new ArrayList<RegistrationBean.Item>(); 
		private HashMap<Integer, View> rowViewCache = new HashMap<Integer, View>();
		public RegistrationAdapter(Context context, List<RegistrationBean.Item> signbtns){
			this.context=context;
			// The list passed in replaces the empty default. A null list would make getCount
			// throw.
			this.signbtns = signbtns;
			inflater=LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			
			return signbtns.size();
		}

		@Override
		public Object getItem(int position) {
			return signbtns.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final RegistrationBean.Item entity = signbtns.get(position);
			View view;
			// Rows are cached by position in rowViewCache and convertView is ignored, so each row is built
			// once per adapter. Changed data shows only through a new adapter, which setData
			// creates on every reload.
			if(rowViewCache.get(position) == null){
				ViewHolder viewholder = new ViewHolder();
				view=inflater.inflate(R.layout.registration_item, null);
				viewholder.sign = (Button) view.findViewById(R.id.registration_button);
				viewholder.work_state=(TextView)view.findViewById(R.id.workstate);
				viewholder.work_state_icon=(ImageView)view.findViewById(R.id.registration_gowork);
				viewholder.work_time=(TextView)view.findViewById(R.id.registration_time_text);
				viewholder.registration__text=(TextView)view.findViewById(R.id.registration__text);
				// Types are matched by substring, and "On" is tested first. A type matching
				// neither gets the layout's default look and no click handler.
				if(entity.getType()!=null&&entity.getType().contains("On")){
					
					viewholder.work_state_icon.setImageResource(R.drawable.registration_gowork);
					viewholder.work_state.setText(getResources().getString(R.string.go_work));
					viewholder.work_time.setTextColor(getResources().getColor(R.color.registration_title_color));
					viewholder.work_time.setText(entity.getTime());
					
					viewholder.sign.setText(getResources().getString(R.string.sign_in));
					viewholder.sign.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//判断有无定位
							if(address.getText().toString().equals(activity.getString(R.string.seek_failed))){
								Toast.makeText(getActivity(), getString(R.string.get_location_info_failure), Toast.LENGTH_SHORT).show();
							}else{
								if(0.0 != latitude)     // 判断获得的纬度是否不等于0
								{
									if(ActivityUtil.hasPermission(activity,Manifest.permission.ACCESS_FINE_LOCATION,EMobileApplication.mApplication.getString(R.string.no_location_permission))){
										if(ActivityUtil.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION,EMobileApplication.mApplication.getString(R.string.no_location_permission))){
											// A new SignHelper is made for each tap, with this
											// fragment as listener. onSignedFinish destroys it.
											signHelper = new SignHelper(getActivity(), RegistrationFragment.this);
											// false marks a sign-in. The "Off" row passes true for
											// a sign-out, along with the last fix and the trimmed
											// address text.
											signHelper.doSign(false, latitude, longitude, address.getText().toString().trim());
										}
									}
									
								}else{
									Toast.makeText(getActivity(), getString(R.string.get_location_info_failure), Toast.LENGTH_SHORT).show();
								}
							}
							
						}
					});
					// Only the exact string "true" enables the button. Any other value greys it
					// out and makes it unclickable.
					if(entity.getIsEnable().equals("true"))
					{
						viewholder.sign.setClickable(true);
						viewholder.sign.setBackgroundColor(getResources().getColor(R.color.registration_title_color));
					}
					else
					{
						viewholder. sign.setClickable(false);
						viewholder.sign. setBackgroundColor(getResources().getColor(R.color.location_background));
					}
					
					// A present detail means today's sign-in is done. The button is hidden and
					// replaced by the sign time in brackets.
					if(entity.getDetail()!=null){
						viewholder.sign.setVisibility(View.GONE);
						viewholder.registration__text.setVisibility(View.VISIBLE);
						viewholder.registration__text.setTextSize(16);
						viewholder.registration__text.setText(activity.getString(R.string.already_sign_in)+" ("+entity.getDetail().getSignTime()+")");
					}
				}else if(entity.getType()!=null&&entity.getType().contains("Off")){
					viewholder.work_state_icon.setImageResource(R.drawable.registration_offwork);
					viewholder.work_state.setText(getResources().getString(R.string.out_work));
					viewholder.work_time.setTextColor(getResources().getColor(R.color.registration_off_color));
					viewholder.work_time.setText(entity.getTime());
					
					viewholder.sign.setText(getResources().getString(R.string.sign_out));
					viewholder.sign.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							//判断有无定位
							if(address.getText().toString().equals(activity.getString(R.string.seek_failed))){
								Toast.makeText(getActivity(), getString(R.string.get_location_info_failure), Toast.LENGTH_SHORT).show();
							}else{
								if(0.0 != latitude)     // 判断获得的纬度是否不等于0
								{
									if(ActivityUtil.hasPermission(activity,Manifest.permission.ACCESS_FINE_LOCATION,EMobileApplication.mApplication.getString(R.string.no_location_permission))){
										if(ActivityUtil.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION,EMobileApplication.mApplication.getString(R.string.no_location_permission))){
											signHelper = new SignHelper(getActivity(),RegistrationFragment.this);
											signHelper.doSign(true, latitude, longitude, address.getText().toString().trim());
										}
									}
								}else{
									Toast.makeText(getActivity(), getString(R.string.get_location_info_failure), Toast.LENGTH_SHORT).show();
								}
							}
							
						}
					});
					
					if(entity.getIsEnable().equals("true"))
					{
						viewholder.sign.setClickable(true);
						viewholder.sign.setBackgroundColor(getResources().getColor(R.color.registration_off_color));
					}
					else
					{
						viewholder. sign.setClickable(false);
						viewholder.sign. setBackgroundColor(getResources().getColor(R.color.location_background));
					}
					
					// Unlike the sign-in row, the sign-out button stays visible next to the
					// "already signed out" text.
					if(entity.getDetail()!=null){
						viewholder.registration__text.setVisibility(View.VISIBLE);
						viewholder.registration__text.setTextSize(16);
						viewholder.registration__text.setText(activity.getString(R.string.already_sign_out)+" ("+entity.getDetail().getSignTime()+")");
						// The fragment-wide flag is set from inside row building, so it depends on
						// which rows have been built so far.
						isOutWork = true;
					}else {
						isOutWork = false;
					}
				}
				view.setTag(viewholder);
				rowViewCache.put(position, view);

			}else {
				// On a cache hit the stored row is returned unchanged, with none of the bindings
				// above repeated.
				view = rowViewCache.get(position);
				ViewHolder viewholder = (ViewHolder) view.getTag();
			}

			
			return view;
		}
		
		class ViewHolder{
			public ImageView time_icon;
			public Button sign;
			public TextView work_state;
			public TextView work_time;
			public ImageView work_state_icon;
			public TextView registration__text;
		}	
	}

	@Override
	public void showAccountChange() {
		
	}

	@Override
	public void onSignedFinish(boolean isSuccess, String msg) {
		// The helper is released before the result is handled, whether or not the sign succeeded.
		destoryLockHelper();
		if(isSuccess)
		{
			// A success flips the sign-in/sign-out title state and refetches the status, so the
			// rows show the new sign time.
			isQianDao = isQianDao ? false : true;
			loaddata();
		}
		// The server message is shown in a dialog on both success and failure, unless
		// ActivityUtil.isNull reports it empty.
		if(!ActivityUtil.isNull(msg)){
			ActivityUtil.sureDialog(getActivity(), getString(R.string.prompt), msg);
		}
	}

	@Override
	public void onSignStateChanged(boolean isEnableCheckin,
			boolean isCheckin) {
		
	}
	
	@Override
	public void onLocationChanged(AMapLocation location) {
		// The spinner is hidden on every callback, even when no address arrives.
		loading_location.setVisibility(View.INVISIBLE);
		// A fix counts only when an address is present. On failure the text is set to seek_failed,
		// but the last latitude and longitude are kept.
		if(location!=null&&location.getAddress()!=null){
			address.setText(location_address);
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			location_address = location.getAddress();
			address.setText(location_address);
		}else{
			address.setText(activity.getString(R.string.seek_failed));
		}
	}
	
	private void destoryLockHelper(){
		// Setting the helper to null after destroy makes a second call do nothing.
		if(signHelper != null){
			signHelper.destory();
			signHelper = null;
		}
	}
	
	private void setScreenBgDarken() {   
	    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();   
	    // Window alpha and dimAmount 0.5 make this screen half transparent while the map activity
	    // is opening.
	    lp.alpha = 0.5f;   
	    lp.dimAmount=0.5f;
	    getActivity().getWindow().setAttributes(lp);   
	}
	
	private void setScreenBgLight() {   
	    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();   
	    lp.alpha = 1f;   
	    lp.dimAmount=1f;
	    getActivity().getWindow().setAttributes(lp);   
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs on the first display and after coming back from the map, so the dimming from
		// setScreenBgDarken is always undone.
		setScreenBgLight();
	}
}
