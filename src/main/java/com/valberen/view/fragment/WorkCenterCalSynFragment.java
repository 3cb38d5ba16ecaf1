/*
 * Provides a settings screen with two calendar-sync toggles, each stored as a boolean in shared
 * preferences. The keys are prefixed with the server address and the username, so each account on
 * each server keeps its own settings. The toggles are restored in onCreateView, and each change is
 * written at once by onCheckedChanged. confirSynDialog asks before enabling: confirming writes
 * true, while cancelling unchecks the button. The top back view and the hardware back key both pop
 * the back stack.
 */
package com.valberen.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.base.BaseFragment;

public class WorkCenterCalSynFragment extends BaseFragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private View view;
	private TextView title;
	private View top_back;
	// 自动同步到手机的开关
	private ToggleButton toggle_to_local;
	// 自动同步到客户端的开关
	private ToggleButton toggle_to_emobile;
	// 服务器地址和用户名拼成的字串
	private String servierUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.cal_syn_layout, null);
		top_back = findViewById(R.id.top_back);
		top_back.setOnClickListener(this);

		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.cal_auto_setting);
		toggle_to_local = (ToggleButton) findViewById(R.id.toggle_to_local);
		// With server "s1" and user "u", the phone key becomes "s1ucalAutoToPhone".
		servierUser = EMobileApplication.mPref.getString("serverAdd", "")
										+ EMobileApplication.mPref.getString("username", "");
		toggle_to_local.setChecked(EMobileApplication.mPref.getBoolean(servierUser + "calAutoToPhone", false));
		// This listener is attached after the restore, so restoring writes nothing.
		toggle_to_local.setOnCheckedChangeListener(this);

		toggle_to_emobile = (ToggleButton) findViewById(R.id.toggle_to_emobile);
		// This listener is attached before setChecked, so restoring the state runs
		// onCheckedChanged and writes the same value back.
		toggle_to_emobile.setOnCheckedChangeListener(this);
		toggle_to_emobile.setChecked(EMobileApplication.mPref.getBoolean(servierUser + "calAutoToEmobile", false));
		return view;
	}

	private View findViewById(int id) {
		return view.findViewById(id);
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch (v.getId()) {
		case R.id.toggle_to_emobile:
			// commit writes synchronously before the handler returns.
			EMobileApplication.mPref.edit().putBoolean(servierUser + "calAutoToEmobile", isChecked).commit();
			break;
		case R.id.toggle_to_local:
			EMobileApplication.mPref.edit().putBoolean(servierUser + "calAutoToPhone", isChecked).commit();
			break;
		}
	}
	
	public void confirSynDialog(final CompoundButton v, String tipTitle) {
		AlertDialog.Builder ad=new AlertDialog.Builder(activity);  
		ad.setTitle(getResources().getString(R.string.prompt)); 
		ad.setMessage(tipTitle); 
		ad.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() { //添加确定按钮  
	    		public void onClick(DialogInterface dialog, int which) { //确定按钮的响应事件  
				switch (v.getId()) {
				case R.id.toggle_to_emobile:
					EMobileApplication.mPref.edit().putBoolean(servierUser + "calAutoToEmobile", true).commit();
					break;
				case R.id.toggle_to_local:
					EMobileApplication.mPref.edit().putBoolean(servierUser + "calAutoToPhone", true).commit();
					break;
				}
	        } 
	    }); 
	    ad.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                    	// Unchecking a toggle that has this fragment as its listener runs
                    	// onCheckedChanged, which stores false.
                    	v.setChecked(false);
                    }  
            });   
	    ad.create();  
	    ad.show();// 显示对话框  
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			back();
			break;

		default:
			break;
		}
	}

	public void back() {
		// The manager can be null once the fragment is detached, so popping is skipped then.
		if (getFragmentManager() != null) {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is consumed; repeat events fall through to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public View leftMenuId() {
		return null;
	}
	@Override
	public void firstNotLoadedDestroy() {

	}
	@Override
	public void updateMenu() {

	}
	

}
