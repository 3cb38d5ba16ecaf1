/*
 * Drives a calendar side menu: a create button opens AddCalActivity for a new entry, and two sync
 * buttons, shown only when CalUtil reports a local calendar, copy calendars in one direction or
 * the other. A sync click stores its direction and prompt in the flag and tipTitle fields and asks
 * for confirmation. It then checks the session, and the result comes back through mHandler. A
 * valid session runs the sync at once. An invalid one first logs in again in the background and,
 * on success, replays the same sync from the stored fields. The host supplies scopeid, the sliding
 * menu and calHander through setters; a null menu or handler is skipped.
 */
package com.calvivik.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.common.MobileVersion;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.slidemenu.SlidingMenu;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public class CalMenuFragment extends Fragment {
	/**
	 * Direction codes: 0 selects CalUtil.synchronToLocal, 1 selects CalUtil.synchronToEcology with
	 * scopeid; any other value runs neither.
	 */
	public static final int SYNCHRO_TO_LOACAL_FLAG = 0;
	public static final int SYNCHRO_TO_PC_FLAG = 1;
	/**
	 * msg.what that isSessionKeyOk uses to report its boolean result to mHandler.
	 */
	private static final int SESSION_KEY_CODE = 1;
	private SlidingMenu sm;
	private String scopeid;
	/**
	 * Set by the sync worker: false after a to-local sync, true after a to-server sync. It is
	 * forwarded as msg.obj to calHander after success.
	 */
	private boolean sholudGetDataFromSeriver;
	private Handler calHander;
	/**
	 * Direction and prompt of the last confirmed sync. They are kept in fields because the session
	 * check and relogin finish asynchronously and then call synChroCal with these values.
	 */
	private int flag;
	private String tipTitle;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cal_menu_layout, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are found through the activity, so the inflated menu must already be in the
		// activity's view tree by this callback.
		getActivity().findViewById(R.id.create_cal).setOnClickListener(onClickListener);
		// The two sync entries are made visible and clickable only when a local calendar exists.
		if(CalUtil.hasLocalCal(getActivity())){
			View to_local = getActivity().findViewById(R.id.to_local);
			to_local.setVisibility(View.VISIBLE);
			to_local.setOnClickListener(onClickListener);
			View local_to_sevice = getActivity().findViewById(R.id.local_to_sevice);
			local_to_sevice.setVisibility(View.VISIBLE);
			local_to_sevice.setOnClickListener(onClickListener);
		}
	}


	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Any click first slides the menu shut if it is open.
			if(sm != null && sm.isMenuShowing()){
				sm.showContent();
			}
			
			switch (v.getId()) {
			case R.id.create_cal:
				// The cast requires the host to be CalActivity, and that activity receives request
				// code 100 back. scopeid comes from the activity here, not from this fragment's
				// field.
				CalActivity activity = (CalActivity) getActivity();
				Intent intent= new Intent(activity,AddCalActivity.class);
				intent.putExtra("calInfo", new CalInfo());
				intent.putExtra("isAdd", true);
				intent.putExtra("title", "新建日程");
				intent.putExtra("scopeid", activity.getScopeid());
				activity.startActivityForResult(intent,100);
				break;
			case R.id.to_local:
					// The literals 0 and 1 match SYNCHRO_TO_LOACAL_FLAG and SYNCHRO_TO_PC_FLAG.
					confirSynDialog(0,"同步E-Mobile日程 到您手机？");
				break;
			case R.id.local_to_sevice:
				confirSynDialog(1,"同步您手机日程到E-Mobile？");
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Stores flag and tipTitle before showing the dialog, because the positive button only starts
	 * the session check and the later sync reads them back. Opening another dialog overwrites both
	 * values.
	 */
	private void confirSynDialog(final int flag,String tipTitle) {
		
		this.flag = flag;
		this.tipTitle = tipTitle;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.prompt));
		builder.setMessage(tipTitle);
		builder.setPositiveButton(getResources().getString(R.string.sure),new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isSessionKeyOk();
					}
				});
		// Cancel has no listener, so dismissing starts nothing.
		builder.setNegativeButton(getResources().getString(R.string.cancel),
				null);
		builder.create();
		builder.show();
	}

	/**
	 * Runs the sync through doAsync with tipTitle as the task message. The Callable catches its
	 * own exceptions and returns false, so a sync error normally reaches the first callback as
	 * false rather than the exception callback.
	 */
	private void synChroCal(final int flag,String tipTitle) {
		Toast.makeText(getActivity(), "开始同步", 2000).show();
		doAsync(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				try {
					if (flag == SYNCHRO_TO_LOACAL_FLAG) {
						CalUtil.synchronToLocal(getActivity());
						sholudGetDataFromSeriver = false;
					} else if (flag == SYNCHRO_TO_PC_FLAG) {
						CalUtil.synchronToEcology(getActivity(),scopeid);
						sholudGetDataFromSeriver = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
		}, new Callback<Boolean>() {

			@Override
			public void onCallback(Boolean pCallbackValue) {
				// On success it posts what=10 to calHander with the Boolean refetch flag as obj,
				// so the receiver must read msg.obj as a Boolean.
				if (pCallbackValue) {
					Toast.makeText(getActivity(), "同步成功", 2000).show();
					if(calHander != null){
						Message msg=new Message();
						msg.what=10;
						msg.obj=sholudGetDataFromSeriver;
						calHander.sendMessage(msg);
					}
				} else {
					Toast.makeText(getActivity(), "同步失败", 2000).show();
				}
			}
		}, new Callback<Exception>() {

			@Override
			public void onCallback(Exception pCallbackValue) {
				pCallbackValue.printStackTrace();
				Toast.makeText(getActivity(), "同步失败", 2000).show();
			}
		}, false, tipTitle);
	}

	public void setScopeid(String scopeid) {
		this.scopeid = scopeid;
	}

	public void setSm(SlidingMenu sm) {
		this.sm = sm;
	}

	public void setCalHander(Handler calHander) {
		this.calHander = calHander;
	}
	
	/**
	 * Wrapper that fixes two EMobileTask arguments this class never varies (null and false) and
	 * forwards the rest unchanged.
	 */
	protected <T> void doAsync(final Callable<T> pCallable,
			final Callback<T> pCallback,
			final Callback<Exception> pExceptionCallback,
			final boolean showDialog, final String message) {

		EMobileTask.doAsync(getActivity(), null, message, pCallable,
				pCallback, pExceptionCallback, false,showDialog);
	}
	
	/**
	 * Created when the fragment is constructed, so it runs on that thread's looper and receives
	 * the result posted by isSessionKeyOk's worker thread.
	 */
	private Handler mHandler = new Handler()
	{
		public void dispatchMessage(android.os.Message msg) 
		{
			switch(msg.what)
			{
			case SESSION_KEY_CODE:
				// obj is always a Boolean here, because both senders in isSessionKeyOk box one.
				boolean isOk = (Boolean)msg.obj;
				if(isOk)
				{
					doAfterSessionKeyOk();
				}
				else
				{
					// A failed check tries a relogin, whose success callback replays the pending
					// sync.
					showToastMessage();
					reLogin();
				}
				break;
			}
			
		};
    };
    
    public void doAfterSessionKeyOk()
    {
    	synChroCal(flag,tipTitle);
    }
    
    public void showToastMessage()
    {
    	
    }
    
    /**
     * Only servers whose version compares above 4.5 through MobileVersion need a round trip. For
     * others, true is posted straight to mHandler, so the caller always gets the answer through
     * the handler and never directly.
     */
    public void isSessionKeyOk() 
	{
		boolean isNeedJudgeSessionKey = false;
		MobileVersion mobileVersion = new MobileVersion(Constants.serverVersion);
		if(mobileVersion.compareTo("4.5")>0)
		{
			isNeedJudgeSessionKey = true;
		}
		else
		{
			isNeedJudgeSessionKey = false;
		}
		if(!isNeedJudgeSessionKey)
		{
			Message msg=new Message();
			msg.what=SESSION_KEY_CODE;
			msg.obj=true;
			mHandler.sendMessage(msg);
			return;
		}
		new Thread(new Runnable() 
        {
			@Override
			public void run() {
				// The query targets Constants.serverAdd with method=verifysession and the stored
				// session key as verifyid.
				String datestring = Constants.serverAdd+"?"+"method=verifysession&verifyid="+Constants.sessionKey;
				boolean isOk = false;
				try {
					String data = EMobileApplication.mClient.getStringData(datestring);
					Log.e("wcstest","isSessionKeyOk == "+data);
					// A reply containing "true" in any letter case counts as valid. A network
					// error, a null reply or text without it leaves isOk false.
					if(data.toLowerCase().contains("true"))
					{
						isOk = true;
					}
				} catch (Exception e) {
					Log.e("wcstest","",e);
				}
				
				Message msg=new Message();
				msg.what = SESSION_KEY_CODE;
				msg.obj = isOk;
				mHandler.sendMessage(msg);
			}
		}).start();
	}
    
    public void reLogin()
    {
    	this.reLogin(true);
    }
    
    public void reLogin(boolean isAsync)
    {
    	// The credentials come from the values the application has stored, not from user input.
    	String username = EMobileApplication.mApplication.getUserName();
		String password = EMobileApplication.mApplication.getPassWord();
		
    	doAsync(
    			asyncReLoginCallable(username,password,isAsync), 
    			asyncReLoginCallback(), 
    			asyncReLoginExceptionCallback(), 
    			false, 
    			getResources().getString(R.string.login_loading));
    }
    
	/**
	 * Copies every client identity value into Constants, reloads the server config, then checks
	 * the server version. Above 4.5 it logs in again, stores the returned "modules" list in
	 * WorkCenterActivity.navItems and returns true. Otherwise it clears autoLogin, opens
	 * LoginActivity and returns false, so no sync follows.
	 */
	private Callable<Boolean> asyncReLoginCallable(final String username,final String password,final boolean isasync) 
	{
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception 
			{	
				String clientVersion = getVersionName();
				String deviceid = getDeviceId();
				String token = getToken();
				String clientOs = getClientOs();
				String clientOsVer = getClientOsVer();
				String language = getLanguage();
				String country = getCountry();
				Constants.clientVersion = clientVersion;
				Constants.deviceid = deviceid;
				Constants.token = token;
				Constants.clientOs = clientOs;
				Constants.clientOsVer = clientOsVer;
				Constants.language = language;
				Constants.country = country;
				Constants.user = username;
				Constants.pass = password;
				EMobileHttpClientData.getConfig(clientVersion,Constants.serverAdd);
				MobileVersion mobileVersion = new MobileVersion(Constants.serverVersion);
				 Log.i("wcstest","server version == "+ Constants.serverVersion);
				if(mobileVersion.compareTo("4.5")>0)//采取4.5及4.5版本之前的都不要校验的方式
				{	
					EMobileHttpClient.getInstance(getActivity());
					Map<String, List<?>> hashmap = EMobileHttpClientData.login(getActivity(), username, password, clientVersion, deviceid, token,clientOs, clientOsVer, language, country,"","","",true);
					// Map.get returns null when the key is absent, which leaves navItems null.
					List itemsList = (List)hashmap.get("modules");
					WorkCenterActivity.navItems = itemsList;
					Log.i("wcstest","reLogin callable..........");
					return true;
				}
				else
				{
					SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
					editor.putBoolean("autoLogin", false);
					editor.commit();
					Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
					startActivity(mainIntent);
				}
				return false;
			}
		};
	}
	
	private Callback<Boolean> asyncReLoginCallback()
    {
    	return new Callback<Boolean>() 
    	{
    		@Override
			public void onCallback(Boolean logined) 
    		{
    			// False means the user was already sent to LoginActivity, so nothing more happens
    			// here.
    			if(logined)
    			{
    				Log.i("wcstest","reLogined............");
    				reLoginedCallback();
    			}
			}
		};
    }
    
    public void reLoginedCallback()
    {
		synChroCal(flag,tipTitle);
    }
    
    private Callback<Exception> asyncReLoginExceptionCallback()
    {
    	return new Callback<Exception>() {

			@Override
			public void onCallback(Exception e) {
				Log.i("wcstest","reLogined exception............");
				String message = e.getMessage() + "";
				int errorNoIndex = message.indexOf("@");
				if(errorNoIndex>0)
				{
					message = message.substring(0,errorNoIndex);
				}
				int startIndex = message.indexOf(":");
				int endIndex = message.indexOf("(");
				if(startIndex>0 && endIndex>0 && endIndex>startIndex)
				{
					message = message.substring(startIndex+1,endIndex);
				}
				final String temp = message;
				// The toast goes through runOnUiThread so it works whichever thread runs this
				// callback.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getActivity(),temp,Toast.LENGTH_LONG).show();
					}
				});
				
				// Afterwards it clears hasLogined and sends the user to LoginActivity, whatever
				// the message said.
				SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
				editor.putBoolean("hasLogined", false);
				editor.commit();
				Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
				startActivity(mainIntent);
			}
		};
    }
    
	public String getVersionName() throws Exception 
	{
		PackageManager packageManager = getActivity().getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
		String version = packInfo.versionName;
		return version;
	}
	
	private String getDeviceId()
	{
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);   
		String imei = tm.getDeviceId();
		// When the telephony id is null, Build.SERIAL is used instead.
		if(imei==null)
		{
			imei = Build.SERIAL;
		}
        return imei;  
	}
	
	private String getIMSI()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String myIMSI = telephonyManager.getSubscriberId();
		return myIMSI;
	}
	
	private String getToken()
	{
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);  
        // The SIM serial number is sent as the login token.
        String token = tm.getSimSerialNumber();
        return token;
	}
	
	private int getAndroidSDKVersion() 
    {  
	  int version = 0;  
	  try 
	  {  
	    version = Integer.valueOf(android.os.Build.VERSION.SDK);  
	  } catch (NumberFormatException e) {  
	    e.printStackTrace();  
	  }  
	  // Returns 0 when the SDK string is not a number.
	  return version;  
    } 
	
	private String getClientOs()
	{
		return android.os.Build.ID;
	}
	
	private String getClientOsVer()
	{
		return android.os.Build.VERSION.RELEASE;
	}
	
	public String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	public String getCountry()
	{
		return Locale.getDefault().getCountry();
	}
}
