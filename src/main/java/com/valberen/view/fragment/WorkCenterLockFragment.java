/*
 * Lets the user switch gesture-password protection on or off and change the saved pattern. The
 * switch state is persisted as "isOpenLocked" in the activity's preferences and mirrored by the
 * view: the lock image and the visibility of the change-pattern row. Turning protection off or
 * changing the pattern while a pattern exists first starts WelcomeActivity in lock mode via
 * checkLock. The outcome comes back through the CLOSE_LOCK and MODIFY_LOCK flags in the
 * application preferences, which onResume reads and clears. Creating a new pattern is handed to
 * CreateGesturePasswordFragment through the hosting WorkCenterSettingActivity.
 */
package com.valberen.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.WelcomeActivity;
import com.calvivik.view.WorkCenterSettingActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.util.ActivityUtil;
import com.umeng.analytics.MobclickAgent;

public class WorkCenterLockFragment extends BaseFragment implements OnClickListener {
	private View setlock_layout, top_back,update_lock_layout,lock_image_layout, view;
	/**
	 * isOpenLocked mirrors the switch; isCurrentLock is true only when the switch is on and a
	 * pattern is saved, and it decides whether turning the switch off needs verification.
	 */
	private boolean isOpenLocked = true, isCurrentLock;
	private ImageView lock_image;
	private TextView title;
	/**
	 * These key strings serve both as application preference keys and as intent extras sent to
	 * WelcomeActivity.
	 */
	public static final String CLOSE_LOCK = "isCloseLock";
	public static final String MODIFY_LOCK = "isModifyLock";

	@Override public void updateMenu() {}
	@Override public View leftMenuId() { return null;}
	@Override public void firstNotLoadedDestroy() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.work_center_lock_layout, null);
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
		// The stored switch state is applied first, but the missing-pattern check below runs after
		// it and overrides it, so the switch is never shown on without a saved pattern.
		if (activity.mPref.getBoolean("isOpenLocked", false)) // 手势密码是否开启
			setViewChangeFromIsOpenLocked(true);
		if (!activity.mLockPatternUtils.savedPatternExists()) {
			setViewChangeFromIsOpenLocked(false);
		}
		// When neither branch above ran, the row keeps its inflated visibility, so the protection
		// state is read back from the view itself.
		isCurrentLock = update_lock_layout.getVisibility() == View.VISIBLE;
		return view;
	}

	private View findViewById(int id) {
		return view.findViewById(id);
	}

	/**
	 * 
	 * 方法描述：根据判断手势密码是否开启，设置对应的控件布局
	 */
	private void setViewChangeFromIsOpenLocked(boolean falg) {
		isOpenLocked = falg;
		// Example: if the switch is turned on but no pattern exists yet, isCurrentLock stays
		// false, so the next tap turns the switch off directly instead of asking for verification.
		isCurrentLock = falg && activity.mLockPatternUtils.savedPatternExists();
		// commit writes synchronously, so the new state is stored before the view changes.
		activity.mPref.edit().putBoolean("isOpenLocked", falg) .commit();
		if (falg) {
			lock_image.setImageResource(R.drawable.work_center_push_select);
			update_lock_layout.setVisibility(View.VISIBLE);
		} else {
			lock_image.setImageResource(R.drawable.work_center_push_unselect);
			update_lock_layout.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each flag is reset before it is acted on, so a result is handled only once; if both are
		// set, closing wins and the modify flag waits for the next resume.
		if(isCloseLockSuccess()){
			setCloseLockSuccess(false);
			closeLockView();
		} else if(isModifyLockSuccess()){
			setModifyLockSuccess(false);
			openChangeLock();
		}
		
	}

	/**
	 * 
	 * 控件点击监听
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lock_image_layout:
			// With protection active, switching off requires verification; the view only changes
			// later in onResume if the close flag was set.
			if (isCurrentLock) { // 手动关闭
				checkLock(true, false);
			} else {
				// The current state is read from the row's visibility and inverted, so a visible
				// row turns protection off and a hidden row turns it on.
				boolean flag = update_lock_layout.getVisibility() == View.VISIBLE ? true: false;
				setViewChangeFromIsOpenLocked(!flag);
				if (isOpenLocked) { // 如果是开启状态，直接设置手势密码
					if (!activity.mLockPatternUtils.savedPatternExists())
						openChangeLock();
				}
			}

			break;
		case R.id.top_back:
			back();
			break;
		case R.id.update_lock_layout:
			// An existing pattern must be verified before it can be changed; without one, the
			// create screen opens directly.
			if (activity.mLockPatternUtils.savedPatternExists()) {
				checkLock(false, true);
			} else
				openChangeLock();
			break;
		}
	}

	private void closeLockView() {
		setViewChangeFromIsOpenLocked(false);
	}

	/**
	 * 
	 * 方法描述：关闭手势密码操作成功时，调用此方法改变为成功值，默认保存为false
	 */
	public static void setCloseLockSuccess(boolean isLockSuccess) {
		EMobileApplication.mPref.edit().putBoolean(CLOSE_LOCK, isLockSuccess).apply();
	}

	public static boolean isCloseLockSuccess() {
		return EMobileApplication.mPref.getBoolean(CLOSE_LOCK, false);
	}
	
	/**
	 * 
	 * 方法名：setModifyLockSuccess
	 * 功能描述：修改手势密码操作成功时，调用此方法改变为成功值，默认保存为false
	 * 业务描述：修改手势密码操作成功时，调用此方法改变为成功值，默认保存为false
	 */
	public static void setModifyLockSuccess(boolean isLockSuccess) {
		EMobileApplication.mPref.edit().putBoolean(MODIFY_LOCK, isLockSuccess).apply();
	}

	public static boolean isModifyLockSuccess() {
		return EMobileApplication.mPref.getBoolean(MODIFY_LOCK, false);
	}

	/**
	 * 
	 * 验证手势密码
	 * 
	 * @param isClose
	 *            是否是关闭手势密码
	 * @param isModify
	 *            是否是修改手势密码
	 */
	private void checkLock(boolean isClose, boolean isModify) {
		// The flag is forced to true just before it is tested, so the launch depends only on the
		// pattern utility being present and a pattern being saved.
		this.activity.setShouldOpenLock(true);
		WorkCenterSettingActivity activity = (WorkCenterSettingActivity) getActivity();
		if (activity.shouldOpenLock() && activity.mLockPatternUtils != null && activity.mLockPatternUtils.savedPatternExists()) {
			Intent intent = new Intent(activity, WelcomeActivity.class);
			intent.putExtra("isLockMode", true); // 添加交互参数
			intent.putExtra(CLOSE_LOCK, isClose); 		// 添加交互参数
			intent.putExtra(MODIFY_LOCK, isModify); 	// 添加交互参数
			startActivity(intent);
			// The flag is cleared after launching, so returning from WelcomeActivity does not
			// immediately request another lock screen.
			activity.setShouldOpenLock(false);
		}
		// The analytics resume is reported whether or not the verification screen was started.
		MobclickAgent.onResume(activity);
	}

	public void back() {
		if (getFragmentManager() != null) {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 marks a return from pattern setup; if no pattern was saved, a toast is
		// shown and the switch is turned off.
		if (requestCode == 100) { // 修改密码后，若设置不成功，则不设置密码保护
			if (!activity.mLockPatternUtils.savedPatternExists()) {
				ActivityUtil.DisplayToast(activity, "您没有设定图形锁");
				isOpenLocked = false;
				setViewChangeFromIsOpenLocked(false);
			}
		}
	}

	private void openChangeLock() {
		if(activity instanceof WorkCenterSettingActivity){
			((WorkCenterSettingActivity)activity).addFragment(new CreateGesturePasswordFragment(), true);
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key pops this fragment from the back stack and returns true, so the activity
		// does not handle the key as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
            return true;
		} else {
			return super.onKeyDown(keyCode, event); 
		}
	}
}
