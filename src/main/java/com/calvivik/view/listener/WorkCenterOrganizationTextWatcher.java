/*
 * Filters the contact list as the user types into a search field. Non-blank text hides the
 * original list and shows the search list. The search list receives a new adapter and swipe
 * listener built from the entries that match the text among all persons. Blank text swaps the two
 * lists back without clearing the last search results. Only onTextChanged does any work.
 */
package com.calvivik.view.listener;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.valberen.view.fragment.AddressFragment;
import com.calvivik.view.adapter.WorkCenterHRListAdapter;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.widget.SwipeListView;

import java.util.ArrayList;
import java.util.Map;

public class WorkCenterOrganizationTextWatcher implements TextWatcher {
	
	private Activity activity;
	private AddressFragment fragment;
	private View origranListView;
	private SwipeListView serachListView;
	//所有人的信息列表
	private ArrayList<Map<String, String>> allPersonList;
	
	private WorkCenterHRListAdapter adapter;
	private WorkCenetrAddressListViewListener swipeListener;
	
	public WorkCenterOrganizationTextWatcher(Activity activity, AddressFragment fragment, 
			View origranListView, SwipeListView serachListView, ArrayList<Map<String, String>> all){
		this.activity = activity;
		this.fragment = fragment;
		this.origranListView = origranListView;
		this.serachListView = serachListView;
		this.allPersonList = all;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Text made only of spaces counts as empty and restores the original list.
		if (s.toString().trim().length() > 0) {
			origranListView.setVisibility(View.INVISIBLE);
			serachListView.setVisibility(View.VISIBLE);
			ArrayList<Map<String, String>> listByKey = new ArrayList<Map<String,String>>();
			// The freshly created list is replaced at once by the filter result.
			listByKey = ActivityUtil.filterByKeyContact(s.toString(), allPersonList);
			// The filtered list is given for both list arguments of the adapter, and the chart
			// hint is turned off for search results.
			adapter = new WorkCenterHRListAdapter(activity, fragment, listByKey, listByKey, false, false);
			adapter.setShouldShowChartHint(false);
			serachListView.setAdapter(adapter);
			// A new swipe listener is made on each change so swipe actions act on the same
			// filtered entries the adapter shows.
			swipeListener = new WorkCenetrAddressListViewListener(activity, listByKey, false);
			serachListView.setSwipeListViewListener(swipeListener);
		} else {
			origranListView.setVisibility(View.VISIBLE);
			serachListView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

}
