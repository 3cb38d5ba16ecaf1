/*
 * Screen that turns gesture-password protection on and off. The flag is kept in mPref under
 * "isOpenLocked" and drives the toggle icon and the visibility of the change-pattern row. Turning
 * protection on with no saved pattern, or tapping the change row, opens
 * CreateGesturePasswordActivity with request code 100. onActivityResult turns protection back off
 * if no pattern exists afterwards.
 */
package com.calvivik.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.util.ActivityUtil;

public class WorkCenterLockActivity extends BaseActivity implements
		View.OnClickListener {

	private View top_back;

	private TextView title;

	private View setlock_layout;
	private View update_lock_layout;

	private ImageView lock_image;

	private View lock_image_layout;

	private boolean isOpenLocked = true;
	
	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		// The layout is set before the base-class call, and that call's boolean result gates all
		// view lookups below.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		setContentView(R.layout.work_center_lock_layout);
		boolean b = super._onCreate(savedInstanceState);
		if (b) {
			setlock_layout = findViewById(R.id.setlock_layout);
			update_lock_layout = findViewById(R.id.update_lock_layout);
			update_lock_layout.setOnClickListener(this);
			top_back = findViewById(R.id.top_back);
			top_back.setOnClickListener(this);
			lock_image = (ImageView) findViewById(R.id.lock_image);
			lock_image_layout = findViewById(R.id.lock_image_layout);
			lock_image_layout.setOnClickListener(this);
			title = (TextView) findViewById(R.id.title);
			title.setText(getString(R.string.gesture_password_protected));
			// A stored true is still overridden to false on the next line when no gesture pattern
			// has been saved.
			setViewChangeFromIsOpenLocked(mPref.getBoolean("isOpenLocked", false));
			
			if(!mLockPatternUtils.savedPatternExists()){
				setViewChangeFromIsOpenLocked(false);
			}
		}

		return b;
	}

	/**
	 * Writes the flag with commit, which saves it synchronously. INVISIBLE hides the
	 * change-pattern row but keeps its space in the layout.
	 */
	private void setViewChangeFromIsOpenLocked(boolean status) {
		isOpenLocked = status;
		mPref.edit().putBoolean("isOpenLocked", status).commit();
		if (status) {
			lock_image.setImageResource(R.drawable.work_center_push_select);
			update_lock_layout.setVisibility(View.VISIBLE);
		} else {
			lock_image.setImageResource(R.drawable.work_center_push_unselect);
			update_lock_layout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		case R.id.lock_image_layout:
			// Turning protection on without a saved pattern sends the user straight to create one.
			setViewChangeFromIsOpenLocked(!isOpenLocked);
			if (isOpenLocked&&!mLockPatternUtils.savedPatternExists()) {
				openChangeLock();
			}
			break;
		case R.id.update_lock_layout:
			openChangeLock();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the one used by openChangeLock; if the user comes back without
		// saving a pattern, protection is switched off and stored as off.
		if(requestCode==100){
			if(!mLockPatternUtils.savedPatternExists()){
				ActivityUtil.DisplayToast(this, "您没有设定图形锁");
				isOpenLocked = false;
				setViewChangeFromIsOpenLocked(false);
			}
		}
	}

	private void openChangeLock() {
		Intent intent = new Intent(this, CreateGesturePasswordActivity.class);
		startActivityForResult(intent, 100);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
