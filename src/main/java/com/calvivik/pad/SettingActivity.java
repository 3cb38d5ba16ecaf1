/*
 * Builds the personal settings screen. It registers itself with AppClose and sets its layout
 * before running the base logged-in setup, and it wires its controls only if that setup succeeds.
 * Logout sends an intent to NotifyingService and then calls loginOut(). Check-update delegates to
 * checkVersion(). About and account each start an embedded activity through the local activity
 * manager and put its decor view into FrameActivity's shared right-hand area.
 */
package com.calvivik.pad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvivik.pad.service.NotifyingService;
import com.calvivik.view.base.BaseLoginedActivity;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;

/**
 * 个人设置
 *
 */

public class SettingActivity extends BaseLoginedActivity {
	/**
	 * Holds this same instance so that the anonymous click listeners can pass it as the Context
	 * when building intents.
	 */
	public SettingActivity settingActivity = null;
	private TextView about;
	private TextView checkUpdate;
	private TextView setAccount;

	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		AppClose.getInstance().Add(this);
		settingActivity = this;
		setContentView(R.layout.setting);
		// When the base setup reports failure, no listener is attached and false is passed back to
		// the caller unchanged.
		if (super._onCreate(savedInstanceState)) {
			View content_main = findViewById(R.id.content_main);
			// Drawable alpha runs from 0 to 255, so 180 leaves the panel background about 70%
			// opaque.
			content_main.getBackground().setAlpha(180);

			Button exit = (Button) findViewById(R.id.logout);
			exit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// 关闭服务
					Intent mIntent = new Intent(
							"com.calvivik.pad.service.NotifyingService");
					mIntent.setClass(SettingActivity.this, NotifyingService.class);
					// The notifying service is started with flag=false, not stopped directly.
					// This happens before loginOut() runs.
					mIntent.putExtra("flag", false);
					SettingActivity.this.startService(mIntent);
					loginOut();
				}
			});

			checkUpdate = (TextView) findViewById(R.id.checkUpdate);
			checkUpdate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					checkVersion();
				}
			});

			about = (TextView) findViewById(R.id.about);
			about.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					// Starts AboutActivity under the Constants.ABOUT_MODULE id and replaces
					// everything in the right area with its window. Unlike the account button, it
					// does not first remove the other local activities.
					intent.setClass(settingActivity, AboutActivity.class);
					View AccountView = getLocalActivityManager()
							.startActivity(Constants.ABOUT_MODULE, intent)
							.getDecorView();

					FrameActivity.rightArea.removeAllViews();
					FrameActivity.rightArea.addView(AccountView,
							new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
				}
			});
			setAccount = (TextView) findViewById(R.id.setAccount);
			setAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Every embedded activity is destroyed first, so the account screen under the
					// "chooseAccount" id always starts fresh instead of reusing an earlier
					// instance.
					getLocalActivityManager().removeAllActivities();
					Intent intent = new Intent();
					intent.setClass(settingActivity, AccountActivity.class);
					View AccountView = getLocalActivityManager()
							.startActivity("chooseAccount", intent)
							.getDecorView();

					FrameActivity.rightArea.removeAllViews();
					FrameActivity.rightArea.addView(AccountView,
							new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
				}
			});
			return true;
		} else
			return false;
	}

}
