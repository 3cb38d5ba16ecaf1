/*
 * Opens a people or group picker inside a fragment, unless the large resources are still loading,
 * in which case it shows a toast and finishes. getFragment chooses the fragment from the
 * "isSelectGroup" extra, and setBundleParams forwards the caller's intent extras into the
 * inherited bundle.
 */
package com.calvivik.view;

import android.os.Bundle;

import com.valberen.view.fragment.AddressFragment;
import com.valberen.view.fragment.SelectGroupFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.util.ActivityUtil;

import java.util.ArrayList;

public class ChatSelectPeopleActivity extends BaseFragmentActivity {
	public static int selectOrderIndex = 0;
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//大图资源还未加载完成时
		if(ActivityUtil.isHResouceFirstNotLoaded()){
			ActivityUtil.DisplayToast(this, getResources().getString(R.string.resourse_is_loading));
			finish();
		}
	};
	
	@Override
	public BaseFragment getFragment() {
		// Stays null when the large resources are not ready, matching the early finish in
		// onCreate.
		BaseFragment fragment = null;
		//大图资源还未加载完成时
		if(!ActivityUtil.isHResouceFirstNotLoaded()){
			boolean isSelectGroup = getIntent().getBooleanExtra("isSelectGroup", false);
			if(isSelectGroup)
				fragment = SelectGroupFragment.newInstance();
			else
				fragment = AddressFragment.newInstance();
			// Writes "2" to the shared preference key "operationStatus" with a synchronous commit,
			// only when a fragment is actually built.
			EMobileApplication.mPref.edit().putString("operationStatus","2").commit();
		}
		return fragment;
	}
	/**
	 * Copies the caller's extras one by one, using false or null when an extra is absent, and
	 * always forces "isSelectMode" to true.
	 */
	@Override
	public void setBundleParams() {
		super.setBundleParams();
		ArrayList<String> selectedIDs = getIntent().getStringArrayListExtra("selectedIDs");
		bundle.putStringArrayList("selectedIDs", selectedIDs);
		bundle.putBoolean("isSelectMode", true);
		bundle.putString("targetId", getIntent().getStringExtra("targetId"));
		bundle.putBoolean("shouldGetSelectedData", getIntent().getBooleanExtra("shouldGetSelectedData", false));
		bundle.putBoolean("isSingleSelecte", getIntent().getBooleanExtra("isSingleSelecte", false));
		bundle.putSerializable("ConversationType", getIntent().getSerializableExtra("ConversationType"));
		bundle.putString("title", getIntent().getStringExtra("title"));
		bundle.putBoolean("shouldOrder", getIntent().getBooleanExtra("shouldOrder", false));
	}
}
