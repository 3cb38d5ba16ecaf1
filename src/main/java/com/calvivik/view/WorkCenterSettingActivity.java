/*
 * Dialog-styled settings host that shows one fragment in R.id.framelayout. The "isOpenPushSetting"
 * extra chooses between PushSetFragment, which receives the same flag in its arguments, and
 * WorkCenterSettingFragment. Later screens can be pushed through addFragment.
 */
package com.calvivik.view;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.valberen.view.fragment.BaseDialogActivity;
import com.valberen.view.fragment.PushSetFragment;
import com.valberen.view.fragment.WorkCenterSettingFragment;
import com.calvivik.pad.R;
import com.calvivik.view.base.BaseFragment;

public class WorkCenterSettingActivity extends BaseDialogActivity {
	
	private boolean hasSavedMainContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_center_pad_setting);
		BaseFragment fragment = null;
		if(getIntent().getBooleanExtra("isOpenPushSetting", false)){
			fragment = new PushSetFragment();
			
			Bundle bundle = new Bundle();
			bundle.putBoolean("isOpenPushSetting", true);
			fragment.setArguments(bundle);
			
			// The first fragment is added without a back-stack entry, so pressing Back does not
			// leave an empty container.
			addFragment(fragment,false);
		}else{
			fragment = new WorkCenterSettingFragment();
			addFragment(fragment,false);
		}
		
	}
	
	/**
	 * Replaces whatever is in the container. With hasBack, the four animations cover enter, exit,
	 * pop-enter and pop-exit, and the back-stack entry lets Back return to the previous fragment.
	 * Without it, the swap is immediate and cannot be undone with Back.
	 */
	public void addFragment(BaseFragment fragment, boolean hasBack) {
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		if(hasBack){
			ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,R.anim.push_right_in, R.anim.push_right_out);
		}
		ft.replace(R.id.framelayout, fragment);
		if(hasBack)
			ft.addToBackStack(null);
		ft.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sets RESULT_OK only when hasSavedMainContent is true; otherwise the caller gets the default
	 * cancelled result.
	 */
	private void close() {
		if(hasSavedMainContent){
			setResult(RESULT_OK);
		}
		finish();
	}
	
}
