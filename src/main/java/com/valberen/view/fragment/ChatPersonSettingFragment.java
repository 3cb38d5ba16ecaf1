/*
 * Settings screen for a one-to-one chat contact. It shows the contact's name, a per-contact
 * notification toggle, a clear-history action and a grid of people that ends with an add entry.
 * The contact is the first map of the "person" argument list, and the toggle is stored in
 * EMobileApplication.mPref under "notice" plus that contact's loginid. When the people picker
 * returns with HR_REQUEST_CODE, the picked people plus this contact are made into a room on a
 * background task, and that room's chat screen opens in the right pane.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.adapter.ChatGridAdapter;
import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * As a ChatGridAdapter.FuncItem it gives fixed answers: no delete mode, no admins, and a single
 * function button.
 */
public class ChatPersonSettingFragment extends ChatBaseFragment implements ChatGridAdapter.FuncItem{
	private Map<String, String> contactMap;
	private View mainView;
	/**
	 * Mirrors the stored preference and is flipped on each tap of noticeSet.
	 */
	private boolean isNotify; //接收消提示
	private RadioButton noticeSet;
	private ChatGridAdapter gridAdapter;
	private GridView gridView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.chat_person_layout, null);
		return mainView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		@SuppressWarnings("unchecked")
		ArrayList<Map<String, String>> temp=(ArrayList<Map<String, String>>) getArguments().getSerializable("person");
		if(temp!=null){
			// The list must hold at least one map. The first map is the contact whose "Name" is
			// shown and whose "loginid" keys the preference and the history.
			contactMap = temp.get(0);
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(contactMap.get("Name"));
			findViewById(R.id.clear_history).setOnClickListener(onClickListener);
			noticeSet = (RadioButton) findViewById(R.id.set_notify);
			// Defaults to true when no value has been stored for this contact.
			isNotify=EMobileApplication.mPref.getBoolean("notice"+contactMap.get("loginid"), true);
			noticeSet.setChecked(isNotify);
			noticeSet.setOnClickListener(onClickListener);
			findViewById(R.id.back).setOnClickListener(onClickListener);
			gridView = (GridView) findViewById(R.id.add_gridview);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			Map<String, String> addMap=new HashMap<String, String>();
			 addMap.put("loginid", "add");
			// The copy leaves the argument list untouched while a sentinel map with loginid "add"
			// is appended, so the adapter gets one extra cell after the people.
			ArrayList<Map<String, String>> gridList = new ArrayList<Map<String, String>>(temp);
			gridList.add(addMap);
			gridAdapter = new ChatGridAdapter(gridList,this,"#2c2c2c");
			gridView.setAdapter(gridAdapter);
		}
		// Set outside the null check so the screen can be closed even without a contact.
		findViewById(R.id.back).setOnClickListener(onClickListener);
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				if (activity instanceof WorkCenterPadActivity) {
					((WorkCenterPadActivity) activity).removeRightFragMent(ChatPersonSettingFragment.this);
				}
				break;
			case R.id.clear_history:
				clearHistoryDialog();
				break;
			case R.id.set_notify:
				// The flag, the button state and the preference are updated together, and commit
				// writes the value synchronously.
				isNotify=!isNotify;
				noticeSet.setChecked(isNotify);
				EMobileApplication.mPref.edit().putBoolean("notice"+contactMap.get("loginid"), isNotify).commit();
				break;
			default:
				break;
			}
		}
	};
	@Override
	public boolean isDelete() {
		return false;
	}
	@Override
	public void changeMode() {
	}
	@Override
	public boolean isAdmin(String loginId) {
		return false;
	}
	@Override
	public int getFunBtnCount() {
		return 1;
	}
	@Override
	public void viewPagerChange(Map<String, String> remveMap) {

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == HR_REQUEST_CODE) {
			// The selection is read first and resetPeopleUnseletect is called afterwards, so the
			// next picker starts with nothing marked.
			final ArrayList<Map<String, String>> selectArrayList = SQLTransaction.getInstance().selectedList();
			SQLTransaction.getInstance().resetPeopleUnseletect();
			if (selectArrayList != null && selectArrayList.size() > 0) {
				// The current contact is added to the picked people, so the room holds both. An
				// empty selection creates no room.
				selectArrayList.add(contactMap);
				new AsyncTask<Void, Void, ChatGroupBean>() {
					private ProgressDialog mPD;
					@Override
					protected void onPreExecute() {
						mPD = ProgressDialog.show(getActivity(), null,
								"网络连接中...", true, true);
						super.onPreExecute();
					}
					@Override
					protected ChatGroupBean doInBackground(Void... params) {
						// "room" mode with a null name. CreateGroupFragment uses the same call
						// when its qun flag is off.
						return ActivityUtil.createRoom(selectArrayList,"room",null);
					}
					@Override
					protected void onPostExecute(ChatGroupBean result) {
						if (result != null) {
							Bundle bundle = new Bundle();
							bundle.putInt("chatType", 1);
							bundle.putSerializable("room", result);
							((WorkCenterPadActivity) getActivity()).addFragment("12", "", "", "", "12,"+result.getGroupId(), R.id.right, false, bundle);
							getActivity().sendBroadcast(new Intent("com.calvivik.pad.WeChatPersonActivity.finish"));
						}else{
							Toast.makeText(getActivity(), "请求失败！", Toast.LENGTH_SHORT).show();
						}
						// The progress dialog is dismissed on both the success and the failure
						// branch.
						mPD.dismiss();
						super.onPostExecute(result);
					}
				}.execute();
			}
		}
	}
	/**
	 * Confirmation dialog for clearing history. On confirm, the records for this contact's loginid
	 * are deleted in the background.
	 */
	private void clearHistoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("确认清空历史记录吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						SQLTransaction.getInstance().deleteRecordByChatId(
								contactMap.get("loginid"));
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Sent only after the deletion has finished, carrying the loginid as
						// "loginID", and followed by notifyRecent so the recent list refreshes
						// too.
						Intent intent = new Intent(
								"com.calvivik.pad.WeChatActivity.clearHistory");
						intent.putExtra("loginID", contactMap.get("loginid"));
						getActivity().sendBroadcast(intent);
						notifyRecent();
						super.onPostExecute(result);
					}
				}.execute();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	@Override
	public void send(String contentString) {
		
	}
	@Override
	public void sendPosition(String positison, String latLon) {
		
	}
	@Override
	public void sendImage(String imagePath) {
		
	}
	@Override
	public void sendVoice(String imagePath) {
		
	}
	@Override
	public View getMainView() {
		return mainView;
	}
	@Override
	public void onListItemSelected(String cont_type, int position) {
		
	}
	
}
