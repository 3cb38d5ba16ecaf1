/*
 * Hosts a single fragment, supplied by the subclass through getFragment, in R.id.fragment_layout.
 * It passes the moduleid, scopeid, title and url intent extras to the fragment as arguments. When
 * "shouldWaitMinute" is true, the fragment is added only after a 500 ms background wait behind a
 * progress message; otherwise it is added at once. finish hides the soft keyboard before closing.
 */
package com.calvivik.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.R;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;

import java.util.concurrent.Callable;

public abstract class BaseFragmentActivity extends BaseDialogActivity {

	public String title;
	public String url;
	protected String moduleid;
	protected String scopeid;
	Bundle bundle = new Bundle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_fragment_layout);
		final Intent intent = getIntent();
		if(intent != null && intent.getBooleanExtra("shouldWaitMinute", false)){
			EMobileTask.doAsync(this, null, getString(R.string.being_processed_please_wait), new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Thread.sleep(500);
					return true;
				}
			}, new Callback<Boolean>() {
				@Override
				public void onCallback(Boolean result) {
					addFragment();
				}
			}, new Callback<Exception>() {
				@Override
				public void onCallback(Exception pCallbackValue) {
				}
			});
		}else{
			addFragment();
		}
	}

	private void addFragment(){
		Intent intent = getIntent();
		if (intent != null) {
			moduleid = intent.getStringExtra("moduleid");
			// Extras that ActivityUtil.isNull reports become "", so the fragment never receives
			// null for these keys.
			if (ActivityUtil.isNull(moduleid)) {
				moduleid = "";
			}
			scopeid = intent.getStringExtra("scopeid");
			if (ActivityUtil.isNull(scopeid)) {
				scopeid = "";
			}

			title = intent.getStringExtra("title");
			if (ActivityUtil.isNull(title)) {
				title = "";
			}
			url = intent.getStringExtra("url");
			if (ActivityUtil.isNull(url)) {
				url = "";
			}

			BaseFragment fragment = getFragment();
			// The fragment is skipped when the container already holds one, as after the system
			// restores the activity.
			if (fragment != null && getSupportFragmentManager().findFragmentById(R.id.fragment_layout) == null) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				setBundleParams();
				fragment.setArguments(bundle);
				ft.add(R.id.fragment_layout, fragment);
				// This may run from the delayed callback after the state is saved;
				// commitAllowingStateLoss does not throw there.
				ft.commitAllowingStateLoss();
			}
		}
		findViewById(R.id.base_fragment_top).setVisibility(View.GONE);
	}

	public abstract BaseFragment getFragment();

	/**
	 * Public so subclasses can put extra keys into the shared bundle before it becomes the
	 * fragment's arguments.
	 */
	public void setBundleParams() {
		bundle.putString("moduleid", moduleid);
		bundle.putString("scopeid", scopeid);
		bundle.putString("title", title);
		bundle.putString("url", url);
	}

	@Override
	public void finish() {
		// 隐藏软键盘
		try {
			// imm comes from the base class; any error here is only logged, so closing still
			// proceeds.
			if (imm != null && imm.isActive() && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}
}
