/*
 * Lists speech entries through SpeechAdapter. Each time the fragment is created or shown again,
 * showVoiceVisible reloads the adapter data and asks the activity to add the "VoiceRcognizeTag"
 * fragment into the right pane. Hiding the fragment empties that pane through removeRightAll.
 */
package com.valberen.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.adapter.SpeechAdapter;
import com.calvivik.view.base.BaseFragment;
import com.slideexpandable.library.ActionSlideExpandableListView;

public class VoiceRecognizeMainFragment extends BaseFragment{

	private VoiceRecognizeFragment fragment;
	private View mainView;
	private ActionSlideExpandableListView listView;
	private SpeechAdapter speechAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.voice_recognize_main_layout, null);
		// Works only after mainView is assigned on the line above, since findViewById searches
		// that view.
		listView = (ActionSlideExpandableListView) findViewById(R.id.listview);
		speechAdapter = new SpeechAdapter(this);
		listView.setAdapter(speechAdapter);
		showVoiceVisible();
		return mainView;
	}
	
	View findViewById(int id) {
		return mainView.findViewById(id);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(hidden) {
			((WorkCenterPadActivity)activity).removeRightAll();
		} else {
			showVoiceVisible();
		}
	}
	
	public void showVoiceVisible() {
		// The guard covers a call that arrives before onCreateView has created the adapter.
		if(speechAdapter != null) {
			speechAdapter.initData();
			speechAdapter.notifyDataSetChanged();
		}
		// The right-pane fragment is added only while the fragment field is null.
		if (fragment == null) {
			((WorkCenterPadActivity)activity).addFragment("", "", "", "", "VoiceRcognizeTag", R.id.right, true, null);
		}
	}
	
	@Override
	public View leftMenuId() {
		return findViewById(R.id.leftview);
	}

	@Override
	public void firstNotLoadedDestroy() {

	}
	@Override
	public void updateMenu() {

	}
}
