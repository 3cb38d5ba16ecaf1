/*
 * Builds the settings menu, where each row either pushes a sub-fragment through
 * WorkCenterSettingActivity.addFragment or starts another activity. Logout and cache clearing both
 * tear down the instant-messaging connection, reset the stored login flags, close the other
 * activities, open LoginActivity and finish the host. Clearing the cache also wipes image caches,
 * notifications and application data. Results come back through onActivityResult. Request 112
 * records that the main-content settings were saved, which close() reports to the caller. Requests
 * 2222 and 3333 chain the QR scanner and the QR result screen into a loop.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.LoginActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.WorkCenterQRScanActvitiy;
import com.calvivik.view.WorkCenterSettingActivity;
import com.calvivik.view.WorkMainContentSetingActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.common.DataCleanManager;
import com.calvivik.view.common.MobileVersion;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.push.xmpp.XmppConnection;
import com.calvivik.view.scan.CaptureActivity;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;

import io.rong.imkit.RongIM;

public class WorkCenterSettingFragment extends BaseFragment {
	
	private View scanLayout;
	private View clear_layout;
	private TextView setAccount;
	
	private View top_back;

	private View setMainContent;
	private View flow_push_set;
	/**
	 * Set once the main-content settings screen returns RESULT_OK, and used only by close() to
	 * decide whether the host reports success.
	 */
	private boolean hasSavedMainContent;
	private TextView titleText;
	private View checkUpdateLayout;
	
	private View lock_layout;
	private View cal_syn_layout, about_layout;
	
	/**
	 * The host is cast to WorkCenterSettingActivity, so this fragment only works inside that
	 * activity.
	 */
	private WorkCenterSettingActivity activity;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		activity = (WorkCenterSettingActivity) getActivity();
		view=inflater.inflate(R.layout.work_center_setting, null);
		
		top_back = findViewById(R.id.top_back);
		top_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});		
		
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.setting);
		
		
		View exit = findViewById(R.id.logout);
		checkUpdateLayout = findViewById(R.id.checkUpdateLayout);
		exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if (RongIM.getInstance() != null) 
                	RongIM.getInstance().disconnect(false);
                // The shared static contact list is emptied so the next login does not see the
                // previous user's contacts.
                if (AddressFragment.allUserList != null) {
    				AddressFragment.allUserList.clear();
    			}
                
				// A failure while closing XMPP is only logged, so logout still goes on to clear
				// the gesture and stored login data.
				try {
					if (XmppConnection.getConnection() != null) {
						XmppConnection.closeConnection(); 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ActivityUtil.clearGusture(activity.mLockPatternUtils, activity.mPref);
				EMobileHttpClient.sendLogOut();
				// The value stored under "ryudid" is itself used as a preference key and that
				// entry is removed; the "ryudid" entry is then blanked below.
				String ryudid = activity.mPref.getString("ryudid", "");
				SharedPreferences.Editor editor = activity.mPref.edit();
				editor.putBoolean("autoLogin", false);
				editor.putBoolean( "hasLogined", false);
				editor.remove(ryudid);
				// The stored password is cleared only when the server version is greater than 4.5;
				// for older or unknown server versions it is kept.
				if(Constants.serverVersion!=null&&new MobileVersion(Constants.serverVersion).compareTo("4.5") > 0 )
					editor.putString("password", "");
				editor.putBoolean("isAsyncDatas", false);
				editor.putString("save_app_key", "");
				editor.putString("ryudid", "");
				// commit is synchronous, so the reset login flags are stored before LoginActivity
				// starts and reads them.
				editor.commit();
				
				AppClose.getInstance().CloseOther();
				
				Intent mainIntent = new Intent(WorkCenterSettingFragment.this.activity, LoginActivity.class);
				activity.startActivity(mainIntent);
				activity.finish();
			}
		});
		
		setMainContent = findViewById(R.id.setMainContent);
		setMainContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, WorkMainContentSetingActivity.class);
				startActivityForResult(intent, 112);
			}
		});

		flow_push_set = findViewById(R.id.flow_push_set);
		flow_push_set.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				activity.addFragment(new PushSetFragment(), true);
			}
		});
		
		lock_layout = findViewById(R.id.lock_layout);
		lock_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new WorkCenterLockFragment(), true);
			}
		});
		
		cal_syn_layout = findViewById(R.id.cal_syn_layout);
		// The calendar-sync row and its divider are hidden unless a local calendar exists and the
		// navigation items yield a non-empty schedule scope id, so no click listener is set when
		// hidden.
		String calScopeId = CalUtil.getSceduleScopeId(WorkCenterActivity.navItems);
		if(!CalUtil.hasLocalCal(activity) || ActivityUtil.isNull(calScopeId)) {
			findViewById(R.id.cal_syn_above_line).setVisibility(View.GONE);
			cal_syn_layout.setVisibility(View.GONE);
		} else {	
			cal_syn_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.addFragment(new WorkCenterCalSynFragment(), true);
				}
			});
		}
		  
		about_layout = findViewById(R.id.about_layout);
		about_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new WorkCenterAboutFragment(), true);
			}
		});
		checkUpdateLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.checkVersion();			
			}
		});
		
		setAccount = (TextView) findViewById(R.id.setAccount);
		setAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The config flag picks the account screen: with multiple accounts enabled the
				// account-setting fragment is shown, otherwise the single change-account fragment.
				if (Constants.config.moreaccount){
					activity.addFragment(AcountSettingFragment.newInstance(), true);
				}else {
					activity.addFragment(WorkCenterChangeAccountFragment.newInstance(), true);
				}
			}
		});
		
		scanLayout = findViewById(R.id.scan_layout);
		scanLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, CaptureActivity.class);
				// Request code 2222 ties the scanner result to the QR branch in onActivityResult.
				startActivityForResult(intent, 2222);
			}
		});
		
		clear_layout = findViewById(R.id.clear_layout);
		clear_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showClearCaheDialog();
			}
		});
		
		return view;
	}
	
	private void showClearCaheDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.clear_tip);
		builder.setTitle(R.string.prompt);
		builder.setPositiveButton(R.string.lockpattern_confirm_button_text, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                ActivityUtil.clearGusture(activity.mLockPatternUtils, activity.mPref);
				try {
					// Only one messaging channel is closed: XMPP when the Openfire module is
					// configured, otherwise RongIM, including when the config is null.
					if (Constants.config != null && Constants.config.isOpenfireModule) {
						if (XmppConnection.getConnection() != null) {
							XmppConnection.closeConnection(); 
						}
					} else {
						if (RongIM.getInstance() != null) 
							RongIM.getInstance().disconnect(false);
					}
					String ryudid = EMobileApplication.mPref.getString("ryudid", "");
					EMobileApplication.mPref.edit().remove(ryudid).commit();
					EMobileHttpClient.sendLogOut();
					SharedPreferences.Editor editor = activity.mPref.edit();
					editor.putBoolean("autoLogin", false);
					editor.putBoolean( "hasLogined", false);
					editor.putBoolean( "isLoginOut", true);
					editor.putString("ryudid", "");
					editor.putString("save_app_key", "");
					// Per-user keys are built by prefixing the server-and-user string, so only the
					// current user's bubble colour is cleared.
					editor.putString(ActivityUtil.getServerAndUserString() + "bubblecolor", "");
					
					// Example: server "s" and user "u" give the keys "sucalAutoToPhone" and
					// "sucalAutoToEmobile", which turn off both calendar auto-sync directions for
					// that user.
					String servierUser = EMobileApplication.mPref.getString("serverAdd", "") + EMobileApplication.mPref.getString("username",
							"");
					EMobileApplication.mPref.edit().putBoolean(servierUser + "calAutoToPhone", false).commit();
					EMobileApplication.mPref.edit().putBoolean(servierUser + "calAutoToEmobile", false).commit();
					
					editor.putBoolean("hr_asy", false).commit();
					editor.commit();
					
					AppClose.getInstance().CloseOther();
					
					// Notifications are cancelled and LoginActivity is started before the caches
					// are cleared; the whole sequence shares one try block, so any exception skips
					// the remaining steps, including finishing the host.
					NotificationManager m_NotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
					m_NotificationManager.cancelAll();
					Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
					startActivity(mainIntent);
					
					ImageLoader imageLoad = ImageLoader.getInstance(getActivity());
					imageLoad.clearCache();
					DataCleanManager.cleanApplicationData(getActivity());
					
					com.nostra13.universalimageloader.core.ImageLoader imageLoader2 = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
					imageLoader2.clearMemoryCache();
					imageLoader2.clearDiscCache();
					
					getActivity().finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private View findViewById(int id) {
		return view.findViewById(id);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code is checked on its own; a result that is not RESULT_OK for 2222 or 3333
		// ends the scan loop.
		if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
			hasSavedMainContent = true;
		}
		if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {
			Intent intent = new Intent(activity, WorkCenterQRScanActvitiy.class);
			// The scanner's result is read from the returned intent's action string and passed on
			// as the "qr" extra.
			intent.putExtra("qr", data.getAction());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent,3333);
		}
		if(requestCode==3333&&resultCode==Activity.RESULT_OK)
		{
			// After a successful QR result screen the scanner opens again under code 2222, so
			// scanning repeats until one step is cancelled.
			Intent intent = new Intent(activity, CaptureActivity.class);
			startActivityForResult(intent, 2222);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	private void close() {
		// RESULT_OK is set only when the main content was saved; otherwise the host finishes
		// without setting a result.
		if (hasSavedMainContent) {
			activity.setResult(Activity.RESULT_OK);
		}
		activity.finish();
	}

	@Override
	public void updateMenu() {
		
	}

	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void firstNotLoadedDestroy() {
		
	}
}
