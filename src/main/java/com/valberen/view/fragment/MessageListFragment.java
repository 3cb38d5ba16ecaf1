/*
 * Shows a chat conversation list inside a fragment whose header title also acts as a connection
 * status line and a reconnect button. The view is built once; on that first pass the fragment
 * registers on the RongContext event bus and for an "IS_RONG_IM_CONNECTED" broadcast. Both the
 * first build and each broadcast go through setConversationListData, which embeds a
 * ConversationListFragment only while the client reports CONNECTED. Status events reach
 * onEventMainThread and update the title and loading indicator. Tapping the title while
 * disconnected restarts the pad activity for re-login, or asks the host activity to fetch a token
 * or connect. onDestroy removes both registrations.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.adapter.CreateAdpter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.listener.WorkCenterAddListener;
import com.calvivik.view.push.xmpp.XmppConnection;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;

public class MessageListFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Cached root view, so later onCreateView calls return the same tree without inflating or
	 * registering again.
	 */
	private View view;
	private PopupWindow createPop;
	private TextView top_title;
	/**
	 * Kept so onDestroy can unregister the same receiver instance.
	 */
	private RongBroadcastReceiver rongReciver;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Only the first call inflates, registers and loads the list; later calls skip straight to
		// returning the cached view.
		if(this.view == null){
			this.view = inflater.inflate(R.layout.work_center_message_layout, null);
			try {
				// Registration is what routes ConnectionStatus events to onEventMainThread; a
				// failure is only logged, so the screen still shows without status updates.
				RongContext.getInstance().getEventBus().register(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			initView(this.view);
			Bundle bundle =getArguments();
			// Needs arguments to be set; a missing "title" key shows an empty header.
			top_title.setText(bundle.getString("title", ""));
    		IntentFilter RongFilte = new IntentFilter("IS_RONG_IM_CONNECTED");
    		rongReciver = new RongBroadcastReceiver();
    		this.getActivity().registerReceiver(rongReciver, RongFilte);
    		// setConversationListData also checks the connection status, so this only guards
    		// against a missing RongIM instance.
    		if(RongIM.getInstance() != null){
    			setConversationListData(0);
    		}
		}
		return this.view;
	}
	private void initView(View view){
		top_title = (TextView) view.findViewById(R.id.title);
		top_title.setOnClickListener(this);
		View createBtn = view.findViewById(R.id.rightview);
		// No click listener is attached to this button here, so in this layout only the title
		// reaches onClick.
		createBtn.setVisibility(View.INVISIBLE);
		leftView = view.findViewById(R.id.leftview);
		message_list_loading = view.findViewById(R.id.message_list_loading);
	}

	@Override
	public void firstNotLoadedDestroy() {
	}
	@Override
	public View leftMenuId() {
		return leftView;
	}

	@Override
	public void updateMenu() {
		
	}
	
	private View leftView;
	private View rightView;


	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.rightview:
				showCreatePop();
			break;
			case R.id.title:{
				ConnectionStatus status = RongIM.getInstance().getCurrentConnectionStatus();
				if(status == ConnectionStatus.CONNECTED){
					top_title.setText(title);
				}else{
		    		// With mutiMessage "2" and a kick by another client, the app restarts into
		    		// WorkCenterPadActivity with shouldReLogin, and the break skips all reconnect
		    		// logic below.
		    		String mutiMessage = EMobileApplication.mPref.getString("mutiMessage", "");
		    		if("2".equals(mutiMessage)){
		    			if(status == ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT){
		    				try {
		    					Activity activity = AppClose.getInstance().getCurrActivity();
		    					// commit() writes synchronously, so the flag is stored before the
		    					// new activity starts.
		    					EMobileApplication.mPref.edit().putBoolean("isFromEmobile", true).commit();
		    					Intent intent = new Intent(activity, WorkCenterPadActivity.class);
		    					intent.putExtra("shouldReLogin", true);
		    					activity.finish();
		    					activity.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
		    				break;
		    			}
		    		}
					// The cached token is stored under a key equal to the ryudid value; an empty
					// token leads to a fresh fetch after isGetingToken is cleared, otherwise the
					// cached token is used to connect.
					if(Constants.config != null && (status== ConnectionStatus.DISCONNECTED || status ==ConnectionStatus.NETWORK_UNAVAILABLE || status ==ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT)){
						SharedPreferences mPref = EMobileApplication.mPref;
						String ryudid = mPref.getString("ryudid", "");
						String token = mPref.getString(ryudid, "");
						if (StringUtil.isEmpty(token)) {
							mPref = EMobileApplication.mPref;
							((WorkCenterPadActivity)activity).isGetingToken =false;
							((WorkCenterPadActivity)activity).getConnectToken(mPref,ryudid);
						} else {
							((WorkCenterPadActivity)activity).ConnectRongIM(token);
						}
					}else if(status == ConnectionStatus.TOKEN_INCORRECT){
						SharedPreferences mPref = EMobileApplication.mPref;
						String ryudid = mPref.getString("ryudid", "");
						((WorkCenterPadActivity)activity).isGetingToken =false;
						((WorkCenterPadActivity)activity).getConnectToken(mPref,ryudid);
					}
				}
				break;
			}
		}
	}
	private void showCreatePop(){
		// The popup is built once and reused on every later call.
		if (createPop == null) {
			View contentView = View.inflate(getActivity(), R.layout.create_layout, null);
			contentView.findViewById(R.id.triangview).setVisibility(View.INVISIBLE);
			contentView.findViewById(R.id.triangview_right).setVisibility(View.VISIBLE);
			ListView mListView = (ListView) contentView.findViewById(R.id.listview);
			// Height is item height × min(list size, 5) + arrow height; e.g. 8 entries, 40px items
			// and a 10px arrow give 40×5+10 = 210px. With a null list, one item height plus the
			// arrow is used.
			int popheight =  getResources().getDimensionPixelSize(R.dimen.my_fragment_pop_item_height);
			if(WorkCenterActivity.qList != null){
				if(WorkCenterActivity.qList.size() >= 5){
					popheight = popheight * 5;
				}
				else{
					popheight = popheight * WorkCenterActivity.qList.size();
				}
			}
			popheight += getResources().getDimensionPixelSize(R.dimen.my_fragment_arrow_height);
			mListView.setAdapter(new CreateAdpter(getActivity()));
			
			createPop = new PopupWindow(contentView, getResources().getDimensionPixelSize(R.dimen.my_fragment_pop_width), popheight, true);

			createPop.setOutsideTouchable(false);
			createPop.setBackgroundDrawable(new BitmapDrawable());
			mListView.setOnItemClickListener(new WorkCenterAddListener(getActivity(), createPop, WorkCenterActivity.qList));
		}
		int offsetY = getResources().getDimensionPixelSize(R.dimen.create_offset_heith);
		getResources().getDrawable(R.drawable.top_right_menu);
		// Shifts the popup left by the anchor's width plus 20px; the Y offset is negated so the
		// popup moves up by create_offset_heith.
		int offsetX =  -(rightView.getWidth()+20);
		createPop.showAsDropDown(rightView, offsetX, -offsetY);
	}
	private class RongBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast rebuilds the list, and nothing happens unless the client is
			// connected.
			setConversationListData(0);
		}
	}
	

	
	/**
	 * Only visible == 0 does any work; any other value, or a status other than CONNECTED, leaves
	 * the list unchanged.
	 */
	public void setConversationListData(int visible){

		try {
			ConnectionStatus status = RongIM.getInstance().getRongIMClient().getCurrentConnectionStatus();
			if(status ==ConnectionStatus.CONNECTED){
				if(visible==0){
		        	ConversationListFragment fragment = new ConversationListFragment();
		        	 Uri uri = Uri.parse("rong://" + getActivity().getApplicationInfo().packageName).buildUpon()
		                     .appendPath("conversationlist")
		                     .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false")
		                     .appendQueryParameter(Conversation.ConversationType.DISCUSSION.getName(), "false")
		                     .build();
		        	 fragment.setUri(uri);
		        	 // replace() swaps out any earlier list fragment in the container instead of
		        	 // stacking a new one on each call.
		        	 this.getChildFragmentManager().beginTransaction().replace(R.id.conversationlist, fragment).commit();
		        	 // The Handler is tied to the calling thread's looper; after one second it
		        	 // fetches read message ids for the current activity.
		        	 new Handler().postDelayed(new Runnable() {
						public void run() {
							ActivityUtil.getMsgReadIdsFromWeb(getActivity());                        
						}
					}, 1000);
		        	 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each unregistration sits in its own try, so a failure in the first, such as a null
		// activity, still lets the event bus unregister.
		try {
			if(rongReciver != null){
		    	Activity activity = getActivity();
		    	activity.unregisterReceiver(rongReciver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			RongContext.getInstance().getEventBus().unregister(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The event bus delivers ConnectionStatus events to this method on the main thread, so the UI
	 * updates below run there.
	 */
	public void onEventMainThread(ConnectionStatus connectionStatus) {
		setConnectStatusTips(connectionStatus);
	}
	private View message_list_loading;
	public void setConnectStatusTips(ConnectionStatus connectionStatus){
		// Events that arrive before initView has run are ignored.
		if(top_title != null){
			// Connected: restore the normal title and hide and stop the loading indicator.
			if (connectionStatus == ConnectionStatus.CONNECTED) {
				top_title.setText(title);
				message_list_loading.clearAnimation();
				message_list_loading.setAnimation(null);
				message_list_loading.setVisibility(View.GONE);
			}else if (connectionStatus==ConnectionStatus.DISCONNECTED || connectionStatus ==ConnectionStatus.NETWORK_UNAVAILABLE || connectionStatus ==ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT){
				if(Constants.config != null){
					if(Constants.config.isOpenfireModule){
						top_title.setText(getActivity().getString(R.string.wei_xin_no_connected));
					}else{
						top_title.setText(getActivity().getString(R.string.wei_xin_no_connected));
					}
				}else{
					top_title.setText(getActivity().getString(R.string.wei_xin_no_connected));
				}
				message_list_loading.clearAnimation();
				message_list_loading.setAnimation(null);
				message_list_loading.setVisibility(View.GONE);
				// In Openfire mode the title is restored if the client is connected again, and a
				// live XMPP connection also tells the client's status listener it is CONNECTED.
				try {
					ConnectionStatus status = RongIM.getInstance().getCurrentConnectionStatus();
					if(Constants.config.isOpenfireModule){
						if(status ==ConnectionStatus.CONNECTED){
			        		top_title.setText(title);
						}
						if(XmppConnection.isConnected()){
			        		top_title.setText(title);
			        		try {
			        			RongIMClient.getInstance().mStatusListener.onStatusChange(ConnectionStatus.CONNECTED);
							} catch (Exception e) {
								e.printStackTrace();
							}
			        	}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(connectionStatus == ConnectionStatus.CONNECTING){
				top_title.setText(getActivity().getString(R.string.wei_xin_connecting));
				message_list_loading.setVisibility(View.VISIBLE);
			}
		}
	}
}
