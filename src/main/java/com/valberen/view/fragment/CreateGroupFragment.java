/*
 * Form for naming a new chat group from people chosen earlier. The "data" argument holds the
 * people, and the "qun" flag selects group mode or room mode, which sets the title and the default
 * name. Confirming hides the keyboard and checks the name and the selection. If the XMPP
 * connection is live, it then creates the room on a background task and replaces the right pane
 * with a WeChatGroupFragment for the result.
 */
package com.valberen.view.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.xmpp.XmppConnection;

import java.util.ArrayList;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;

public class CreateGroupFragment extends ChatBaseFragment {
	private View mainView;
	private ArrayList<Map<String, String>> selecetePeople;
	private EditText groupName;
	/**
	 * When true, the room is created as a "group" with the typed name. When false, it is a "room"
	 * and the typed name is not passed on.
	 */
	private boolean createQun;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.create_group_layout, null);
		return mainView;
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViewById(R.id.back).setOnClickListener(onClickListener);
		findViewById(R.id.comfirm).setOnClickListener(onClickListener);
		groupName=(EditText) findViewById(R.id.group_name);
		// selecetePeople and createQun are set only from arguments. Without arguments, createQun
		// stays false.
		if (getArguments() != null) {
			selecetePeople = (ArrayList<Map<String, String>>) getArguments().getSerializable("data");
			TextView title=(TextView) findViewById(R.id.title);
			createQun=getArguments().getBoolean("qun", false);
				if(createQun){
					title.setText("群名称");
					groupName.setText("普通讨论群");
				}else{
					title.setText("组名称");
					groupName.setText("普通讨论组");
				}
		}
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				if (activity instanceof WorkCenterPadActivity) {
					((WorkCenterPadActivity) activity).removeRightFragMent(CreateGroupFragment.this);
				}
				break;
			case R.id.comfirm:
				hideOrShowSoftInput(false, groupName);
				// Trimmed, so a name made only of spaces counts as empty and is rejected.
				String roomName=groupName.getText().toString().trim();
				if(roomName.length()==0){
					Toast.makeText(getActivity(), "群组名称不能空", Toast.LENGTH_SHORT).show();
					return;
				}
				if(selecetePeople.size()==0){
					Toast.makeText(getActivity(), "未选择人员", Toast.LENGTH_SHORT).show();
					return;
				}
				XMPPConnection xmppConnection = XmppConnection.getConnection();
				// The request starts only on a live connection. Otherwise a failure toast is shown
				// at once.
				if (xmppConnection.isConnected()) {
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
							return createQun?ActivityUtil.createRoom(selecetePeople,"group",groupName.getText().toString()):
								ActivityUtil.createRoom(selecetePeople,"room",null);
						}
						@Override
						protected void onPostExecute(ChatGroupBean result) {
							// The dialog can be cancelled and the fragment closed meanwhile; with no
							// activity left the result is dropped.
							if (getActivity() == null) {
								return;
							}
							if (result != null) {
								FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
								// Sets the enter and exit animations, plus the pop enter and pop
								// exit ones.
								ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
										R.anim.push_right_in, R.anim.push_right_out);
								WeChatGroupFragment fragment=new WeChatGroupFragment();
								Bundle bundle = new Bundle();
								bundle.putSerializable("room", result);
								fragment.setArguments(bundle);
								// No back-stack entry is added, so the new group screen replaces
								// this form outright in R.id.right.
								ft.replace(R.id.right, fragment);
								ft.commit();
							}else{
								Toast.makeText(getActivity(), "创建失败！", Toast.LENGTH_SHORT).show();
							}
							mPD.dismiss();
							super.onPostExecute(result);
						}
					}.execute();
				}else{
					Toast.makeText(getActivity(), "创建失败！",Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onListItemSelected(String cont_type, int position) {
		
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
	
}
