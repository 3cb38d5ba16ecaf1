/*
 * Shows a history screen with four pages in a swipeable container, switched by a radio group. On
 * each resume, the contact list and the "group" and "room" chat lists are reloaded from
 * SQLTransaction, and a broadcast banner shows the latest notice. The views are looked up in
 * onActivityCreated and initMainView, which must run before onResume fills them. The back button
 * removes this fragment from the right pane, and tapping the banner opens the broadcast-sending
 * fragment.
 */
package com.valberen.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.adapter.HistoryContactAdapter;
import com.calvivik.view.adapter.HistoryGroupAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.widget.WexinViewGroup;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WeChatHisoryFragment extends BaseFragment {
	private ListView contactListView;
	private ListView qunListView;
	private ListView zuListView;
	private RadioGroup history_group;
	private WexinViewGroup viewAnimator;
	private View mainView;
	private View broastcastLayout;
	private TextView chatContent;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.wechat_history_layout, null);
		return mainView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		viewAnimator = (WexinViewGroup) findViewById(R.id.history_viewAnimator);
		history_group = (RadioGroup) findViewById(R.id.history_radiogroup);
		// The first button is checked before the listener is attached, so the initial selection
		// does not trigger snapToScreen.
		history_group.check(R.id.rb1);
		history_group.setOnCheckedChangeListener(onCheckedChangeListener);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal depends on the host activity, so other hosts ignore the click.
				if(activity instanceof WorkCenterPadActivity){
					((WorkCenterPadActivity) activity).removeRightFragMent(WeChatHisoryFragment.this);
				}
			}
		});
		initMainView();
	}
	
	private View findViewById(int id){
		return mainView.findViewById(id);
	}
	
	
	private void initMainView() {
		contactListView = (ListView) findViewById(R.id.history_contact_listview);
		qunListView = (ListView) findViewById(R.id.history_qun_listview);
		zuListView = (ListView) findViewById(R.id.history_zu_listview);
		broastcastLayout = findViewById(R.id.broastcast_layout);
		chatContent = (TextView) findViewById(R.id.chat_content);
		broastcastLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// chatType 2 is passed on to the fragment added into the right pane.
				bundle.putInt("chatType", 2);
				((WorkCenterPadActivity)getActivity()).addFragment("12", "", "",
						"", "12,SendBroadcastFragment", R.id.right, false, bundle);
			}
		});
	}
	@Override
	public void onResume() {
		
		// The adapters are rebuilt on every resume, so the lists show database changes made while
		// the screen was away.
		ArrayList<Map<String, String>> contactDataList = SQLTransaction
				.getInstance().queryContactPeople();
		HistoryContactAdapter contactAdapter = new HistoryContactAdapter(contactDataList, this);
		contactListView.setAdapter(contactAdapter);
		ArrayList<ChatGroupBean> qunArrayList = SQLTransaction.getInstance().queryContactRoom("group");
		HistoryGroupAdapter qunAdapter = new HistoryGroupAdapter(qunArrayList, this);
		qunListView.setAdapter(qunAdapter);
		
		ArrayList<ChatGroupBean> zuArrayList = SQLTransaction.getInstance().queryContactRoom("room");
		HistoryGroupAdapter zuAdapter = new HistoryGroupAdapter(zuArrayList, this);
		zuListView.setAdapter(zuAdapter);
		
		Map<String, String> noticeMap = SQLTransaction.getInstance().queryNotice();
		// A null result leaves the banner's visibility as it was. Otherwise the banner shows only
		// when last_message is not blank: from_name "A" with last_message "hi" displays "A:hi".
		if(noticeMap != null) {
			if(!StringUtils.isBlank(noticeMap.get("last_message"))) {
				broastcastLayout.setVisibility(View.VISIBLE);
				chatContent.setText(noticeMap.get("from_name") + ":" + noticeMap.get("last_message"));
			} else {
				broastcastLayout.setVisibility(View.GONE);
			}
			noticeMap.clear();
		}
		// super.onResume is called last, after all lists and the banner are filled.
		super.onResume();
	}
	
	private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Buttons rb1 to rb4 map to pages 0 to 3; other ids are ignored.
			if (group.getId() == R.id.history_radiogroup) {
				switch(checkedId) {
				case R.id.rb1:
					viewAnimator.snapToScreen(0);
					break;
				case R.id.rb2:
					viewAnimator.snapToScreen(1);
					break;
				case R.id.rb3:
					viewAnimator.snapToScreen(2);
					break;
				case R.id.rb4:
					viewAnimator.snapToScreen(3);
					break;
				}
			}
		}
	};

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
