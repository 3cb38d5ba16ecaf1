/*
 * Shows the stored "notice" conversation as a list of text, image and voice rows, and plays voice
 * rows on tap. onActivityCreated fixes the chat id to "notice", builds the views through initView,
 * loads rows from SQLTransaction into dataList and registers broadcastReceiver, which reloads the
 * same rows when a matching broadcast arrives. ChatAdapter renders dataList. A voice click swaps
 * in a new MediaPlayer and starts a VoiceRunnable that cycles the speaker icon through mHandler
 * using the shared playVU counter. onDestroy releases the player, clears mHandler and unregisters
 * the receiver. The send overrides have empty bodies.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.AsynImage.util.CommonUtil;
import com.calvivik.view.common.FaceConversionUtil;
import com.calvivik.view.common.FileUtils;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.DailogActivity;
import com.calvivik.view.util.ImageUtils;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.RemoteImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class WeChatBroastCastFragment extends ChatBaseFragment {
	/**
	 * The path strings are built by concatenation, so File_IMG_RECEIVE_DIR ends up as
	 * "/Android/data/com.calvivik.view/chat/receive/image/" and the send variants swap "receive/"
	 * for "send/".
	 */
	private final String File_CHAT = "/Android/data/com.calvivik.view/chat/";
	private final String File_RECEIVE_DIR = File_CHAT + "receive/";
	private final String File_SEND_DIR = File_CHAT + "send/";
	
	public final String File_IMG_RECEIVE_DIR = File_RECEIVE_DIR + "image/";
	public final String File_AUDIO_RECEIVE_DIR = File_RECEIVE_DIR + "audio/";
	
	public final String File_IMG_SEND_DIR = File_SEND_DIR + "image/";
	public final String File_AUDIO_SEND_DIR = File_SEND_DIR + "audio/";
	
	
	/**
	 * This is the only message code mHandler reacts to; a message with what 100 refreshes the
	 * adapter.
	 */
	private final int MESSAGE_WHAT_THUMBILE = 100;
	private final int FRESH_COUNT = -1;
	private ChatAdapter chatAdapter;
	private View mainView;

	private RefreshableListView chatListView;
	private ViewSwitcher viewSwitcher;// 左右切换
	private TextView titleView;
	/**
	 * Each map is one row; the adapter and listeners read the keys "create_date", "content_type",
	 * "content", "HeaderURL", "Name" and "ID".
	 */
	private ArrayList<Map<String, String>> dataList;
	private LayoutInflater mInflater;
	/**
	 * At most one player is held; each voice click releases it before creating the next, and
	 * onDestroy releases the last.
	 */
	private MediaPlayer player;
	/**
	 * Set to "notice" in onActivityCreated and compared with the "loginid" extra of incoming
	 * broadcasts.
	 */
	private String contactLoginId;

	public WeChatBroastCastFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflating with a null parent means the container's layout params are not applied; the
		// result is also what getMainView returns.
		mainView = inflater.inflate(R.layout.we_chat_broast_xmpp, null);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		contactLoginId = "notice";
		EMobileApplication.mApplication.setChatToLoginId(contactLoginId);
		
		mInflater = LayoutInflater.from(getActivity());
		// initView creates dataList and chatAdapter, so it must run before the list is filled
		// below.
		initView();
		
		dataList.clear();
		// dataList was just cleared, so the first argument passed here is always -1.
		dataList.addAll(SQLTransaction.getInstance().getNoticeContent(dataList.size()-1, Constants.lowerUser()));
		chatAdapter.notifyDataSetChanged();
		
		// 注册广播接收
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvivik.pad.WeXinMainActivity");

		filter.addAction("com.calvivik.pad.WeChatActivity");
		// Registered on the application context; onDestroy unregisters on that same context, and
		// the two calls must stay paired.
		getActivity().getApplicationContext().registerReceiver(broadcastReceiver, filter);
	}

	/**
	 * Every header button shares onClickListener, which dispatches on the view id.
	 */
	private void initView() {
		viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
		titleView = (TextView) findViewById(R.id.text_wechat_top_middle);
		chatListView = (RefreshableListView) findViewById(R.id.wechat_list);
		dataList = new ArrayList<Map<String, String>>();
		chatAdapter = new ChatAdapter();
		chatListView.setAdapter(chatAdapter);
		titleView.setText("广播");
		findViewById(R.id.btn_wechat_top_leftBtn).setOnClickListener(onClickListener);
		findViewById(R.id.btn_wechat_top_rightBtn).setOnClickListener(onClickListener);//聊天设置页面
		findViewById(R.id.back).setOnClickListener(onClickListener);//返回聊天主页面
		findViewById(R.id.clear_history).setOnClickListener(onClickListener);//清除聊天记录
	}
	
	// 清除历史记录
	private void clearHistoryDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("确认清空历史记录吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SQLTransaction.getInstance().deleteRecordByChatId("notice");
				dataList.clear();
				chatAdapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onListItemSelected(String value, int number) {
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
	
	/**
	 * Each run shows one icon frame and re-posts itself to mHandler after 500 ms, so the loop
	 * continues until removeRun cancels it. run reuses the instance stored by the first
	 * updatePlayerVUM call, so that call must come first, as VoiceOnclickListener does.
	 */
	class VoiceRunnable implements Runnable {
		VoiceRunnable voiceRun;
		final ImageView view;
		final boolean isComeMsg;

		public VoiceRunnable(ImageView view, boolean isComeMsg) {
			this.view = view;
			this.isComeMsg = isComeMsg;
		}

		@Override
		public void run() {
			updatePlayerVUM(voiceRun);
		}

		/**
		 * Trace: with playVU at 3 the frame-3 image is shown, playVU becomes 4 and wraps to 0, so
		 * the next tick shows frame 0. isComeMsg selects the accept images rather than the sound
		 * images.
		 */
		public void updatePlayerVUM(VoiceRunnable voiceRun) {
			this.voiceRun = voiceRun;
			if (isComeMsg) {
				if (playVU == 0) {
					view.setImageResource(R.drawable.chat_accept0);
				} else if (playVU == 1) {
					view.setImageResource(R.drawable.chat_accept1);
				} else if (playVU == 2) {
					view.setImageResource(R.drawable.chat_accept2);
				} else {
					view.setImageResource(R.drawable.chat_accept3);
				}
			} else {
				if (playVU == 0) {
					view.setImageResource(R.drawable.chat_sound0);
				} else if (playVU == 1) {
					view.setImageResource(R.drawable.chat_sound1);
				} else if (playVU == 2) {
					view.setImageResource(R.drawable.chat_sound2);
				} else {
					view.setImageResource(R.drawable.chat_sound3);
				}
			}
			playVU++;
			if (playVU > 3) {
				playVU = 0;
			}
			mHandler.postDelayed(voiceRun, 500);
		}

		/**
		 * Resets the icon to frame 3, the same still image getView sets; playVU is left as is, so
		 * the next animation starts from wherever this one stopped.
		 */
		public void removeRun(VoiceRunnable voiceRun) {
			mHandler.removeCallbacks(voiceRun);
			if (isComeMsg) {
				view.setImageResource(R.drawable.chat_accept3);
			} else {
				view.setImageResource(R.drawable.chat_sound3);
			}
		}
	}
	/**
	 * A fragment field, so every VoiceRunnable steps the same counter, which stays within 0 to 3.
	 */
	private int playVU = 0;

	private class ChatAdapter extends BaseAdapter {
		/**
		 * Holds the animation currently running so a later voice click can stop it first.
		 */
		private VoiceRunnable voiceRunnable;
		private final int TYPE_FROM = 0;
		private final int TYPE_TO = 1;

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Every position returns TYPE_FROM, so each row is inflated from chat_from_item_xmpp
			// and takes the TYPE_FROM branches below.
			return TYPE_FROM;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * New rows cache their child views in a ChatHolder stored as the tag; recycled rows read
		 * it back. Because rows are reused, each content case sets the visibility of all three
		 * panes. A content_type outside 0 to 2 keeps the recycled visibility, and a missing or
		 * non-numeric value makes parseInt throw.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ChatHolder chatHolder = null;
			if (convertView == null) {
				chatHolder = new ChatHolder();
				switch (getItemViewType(position)) {
				case TYPE_FROM:
					convertView = mInflater.inflate(R.layout.chat_from_item_xmpp, null);
					chatHolder.headPic = (ImageView) convertView.findViewById(R.id.chat_from_image);
					chatHolder.picLayout = (LinearLayout) convertView.findViewById(R.id.pic_layout);
					chatHolder.contentPic = (ImageView) convertView.findViewById(R.id.content_pic);
					chatHolder.contentVoice = (ImageView) convertView.findViewById(R.id.content_voice);
					chatHolder.contentText = (TextView) convertView.findViewById(R.id.content_text);
					chatHolder.createDate = (TextView) convertView.findViewById(R.id.tv_time);
					chatHolder.voiceLayout = (LinearLayout) convertView.findViewById(R.id.voice_layout);
					chatHolder.leftPlayTime = (TextView) convertView.findViewById(R.id.left_play_time);
					chatHolder.rightPlayTime = (TextView) convertView.findViewById(R.id.right_play_time);
					chatHolder.personName = (TextView) convertView.findViewById(R.id.person_name);
					break;
				case TYPE_TO:
					convertView = mInflater.inflate(R.layout.chat_to_item_xmpp, null);
					chatHolder.headPic = (RemoteImageView) convertView.findViewById(R.id.chat_to_image);
					chatHolder.picLayout = (LinearLayout) convertView.findViewById(R.id.pic_layout);
					chatHolder.contentPic = (ImageView) convertView.findViewById(R.id.content_pic);
					chatHolder.contentVoice = (ImageView) convertView.findViewById(R.id.content_voice);
					chatHolder.contentText = (TextView) convertView.findViewById(R.id.content_text);
					chatHolder.createDate = (TextView) convertView.findViewById(R.id.tv_time);
					chatHolder.voiceLayout = (LinearLayout) convertView.findViewById(R.id.voice_layout);
					chatHolder.leftPlayTime = (TextView) convertView.findViewById(R.id.left_play_time);
					chatHolder.rightPlayTime = (TextView) convertView.findViewById(R.id.right_play_time);
					chatHolder.personName = (TextView) convertView.findViewById(R.id.person_name);
					break;
				}
				convertView.setTag(chatHolder);
			} else {
				chatHolder = (ChatHolder) convertView.getTag();
			}

			chatHolder.createDate.setVisibility(View.VISIBLE);
			chatHolder.createDate.setText(dataList.get(position).get("create_date"));

			switch (getItemViewType(position)) {
			// 来人
			case TYPE_FROM:
				// String.replace swaps every "client" in the server address for "downloadpic",
				// then the row's HeaderURL is appended as the url parameter with thumbnail=1.
				String fromHeader = Constants.serverAdd.replace("client", "downloadpic") + "?url="+ dataList.get(position).get("HeaderURL")+"&thumbnail=1";
				ImageLoader.getInstance(getActivity()).DisplayImage(fromHeader, chatHolder.headPic, false);
				chatHolder.headPic.setTag(0);
				// The listener captures the bound position and opens the person info for that
				// row's "ID".
				chatHolder.headPic.setOnClickListener(new ContactOnclickListener(position));
				chatHolder.personName.setText(dataList.get(position).get("Name"));
				break;
			// 发送
			case TYPE_TO:
				break;
			}

			switch (Integer.parseInt(dataList.get(position).get("content_type"))) {
			// 消息
			case 0:
				if(getItemViewType(position) == TYPE_FROM){//来人
					chatHolder.contentText.setTextColor(getResources().getColor(R.color.chat_left_text));
				}else{
					chatHolder.contentText.setTextColor(getResources().getColor(R.color.chat_right_text));
				}
				chatHolder.contentText.setText(FaceConversionUtil.getInstace().getExpressionString(getActivity(), dataList.get(position).get("content").toString()));
				chatHolder.contentText.setVisibility(View.VISIBLE);
				chatHolder.picLayout.setVisibility(View.GONE);
				chatHolder.voiceLayout.setVisibility(View.GONE);
				break;
			case 1:// 图片
				// The placeholder is set first, and the decoded file replaces it right away
				// because the decoding is done in this call.
				chatHolder.contentPic.setImageResource(R.drawable.sms_default);
				String imgName = dataList.get(position).get("content").toString();
				File imageFile = new File(imgName);
				chatHolder.contentPic.setImageDrawable(ImageUtils.getDrawable(ImageUtils.getBitmap(FileUtils.getFileBytes(imageFile), 2)));
				
				chatHolder.contentPic.setOnClickListener(new ShowLargePicListener(position));
				chatHolder.picLayout.setVisibility(View.VISIBLE);
				chatHolder.voiceLayout.setVisibility(View.GONE);
				chatHolder.contentText.setVisibility(View.GONE);
				break;
			case 2:// 语音
				String voicePath = dataList.get(position).get("content");
				// The path is stored on the view, so VoiceOnclickListener reads it back from the
				// clicked view rather than keeping a position.
				chatHolder.contentVoice.setTag(voicePath);
				int playTime = CommonUtil.Mp3PlayTime(getActivity(), voicePath);
				// playTime / 10 is rounded up: playTime 23 gives 3, and playTime 20 gives 2.
				int showTime = (int) Math.ceil(playTime / 10f);
				if (getItemViewType(position) == TYPE_FROM) {// 来人
					chatHolder.leftPlayTime.setText("");
					chatHolder.rightPlayTime.setText(showTime + "'");
					// playTime is used as padding, so longer clips widen the bubble: rows from
					// others pad on the right, sent rows on the left.
					chatHolder.contentVoice.setPadding(0, 0, playTime, 0);
					chatHolder.contentVoice.setImageResource(R.drawable.chat_accept3);
					chatHolder.contentVoice.setOnClickListener(new VoiceOnclickListener(true));
				} else {
					// 发送
					chatHolder.leftPlayTime.setText(showTime + "'");
					chatHolder.rightPlayTime.setText("");
					chatHolder.contentVoice.setPadding(playTime, 0, 0, 0);
					chatHolder.contentVoice.setImageResource(R.drawable.chat_sound3);
					chatHolder.contentVoice.setOnClickListener(new VoiceOnclickListener(false));
				}
				chatHolder.voiceLayout.setVisibility(View.VISIBLE);
				chatHolder.contentText.setVisibility(View.GONE);
				chatHolder.picLayout.setVisibility(View.GONE);
				break;
			}

			return convertView;
		}

		private class ShowLargePicListener implements View.OnClickListener {
			int index = 0;

			/**
			 * The position is captured at bind time; the click opens DailogActivity with that
			 * row's content path and create_type "1".
			 */
			public ShowLargePicListener(int position) {
				this.index = position;
			}

			@Override
			public void onClick(View v) {
				Map<String, String> map = dataList.get(index);
				Intent intent = new Intent();
				intent.putExtra("content", map.get("content"));
				intent.putExtra("create_type", "1");
				intent.setClass(getActivity(), DailogActivity.class);
				startActivity(intent);
			}
		}

		private class VoiceOnclickListener implements View.OnClickListener {
			boolean isComeMsg;

			public VoiceOnclickListener(boolean isComeMsg) {
				this.isComeMsg = isComeMsg;
			}

			@Override
			public void onClick(View v) {
				// Order matters: the old animation is stopped before its reference is replaced,
				// and the old player is released before a new one is made.
				String voicePath = (String) v.getTag();
				if (voicePath != null) {
					if (voiceRunnable != null) {
						voiceRunnable.removeRun(voiceRunnable);
					}
					voiceRunnable = new VoiceRunnable((ImageView) v, isComeMsg);
					Uri playUri = Uri.parse(voicePath);
					// The old player is stopped if still playing and released before it is
					// replaced.
					if (player != null) {
						if (player.isPlaying()) {
							player.stop();
						}
						player.release();
						player = null;
					}
					if (playUri != null) {
						// MediaPlayer.create returns null when the media cannot be prepared; start
						// then throws, and the catch below shows the error toast.
						player = MediaPlayer.create(getActivity(), playUri);
						try {
							player.start();
							voiceRunnable.updatePlayerVUM(voiceRunnable);
							// The completion listener returns the icon to its still frame once
							// playback ends.
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									voiceRunnable.removeRun(voiceRunnable);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), "播放异常！", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}

		private class ChatHolder {
			public ImageView headPic;
			public LinearLayout picLayout;
			public LinearLayout voiceLayout;
			public ImageView contentPic;
			public ImageView contentVoice;
			public TextView personName;
			public TextView contentText;
			public TextView createDate;
			public TextView leftPlayTime;
			public TextView rightPlayTime;
		}
	}

	@Override
	public View getMainView() {
		return mainView;
	}
	
	/**
	 * Back and the right button flip the ViewSwitcher between the chat list and the settings page
	 * with opposite slide directions; the left button asks a WorkCenterPadActivity host to remove
	 * this fragment.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:// 返回聊天主页面
				viewSwitcher.setInAnimation(getActivity(), R.anim.push_right_in);
				viewSwitcher.setOutAnimation(getActivity(), R.anim.push_right_out);
				viewSwitcher.showPrevious();
				break;
			case R.id.btn_wechat_top_leftBtn:
				if (activity instanceof WorkCenterPadActivity) {
					((WorkCenterPadActivity) activity).removeRightFragMent(WeChatBroastCastFragment.this);
				}
				break;
			case R.id.btn_wechat_top_rightBtn:
				viewSwitcher.setInAnimation(getActivity(), R.anim.push_left_in);
				viewSwitcher.setOutAnimation(getActivity(), R.anim.push_left_out);
				viewSwitcher.showNext();
				break;
			case R.id.clear_history:
				clearHistoryDialog();
				break;
			default:
				break;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_WHAT_THUMBILE:
				chatAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
    // 获取接收到的广播 
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() { 
        @Override 
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals("com.calvivik.pad.WeChatActivity")) {
        		if (intent.getStringExtra("loginid").equals(contactLoginId)) {
        			dataList.clear();
    				dataList.addAll(SQLTransaction.getInstance().getNoticeContent(dataList.size()-1, Constants.lowerUser()));
					chatAdapter.notifyDataSetChanged();
					// Scrolls to the newest row after the reload.
					chatListView.setSelection(dataList.size() - 1);
    			}
            }
        } 
    };
    
    @Override
    public void onDestroy() {
		// A player still playing is stopped; any player is released here, and the icon loop ends.
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
		// Clearing every callback stops any VoiceRunnable still reposting itself.
		mHandler.removeCallbacksAndMessages(null);
		// Undoes the chat id set in onActivityCreated.
		EMobileApplication.mApplication.setChatToLoginId("");
    	// 注销广播
        getActivity().getApplicationContext().unregisterReceiver(broadcastReceiver);
    	super.onDestroy();
    }
    
    /**
     * The row index is fixed when getView binds the header, so the click looks up that row's "ID"
     * in dataList.
     */
    private class ContactOnclickListener implements View.OnClickListener {
		int index;
		public ContactOnclickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			Map<String, String> userMap = dataList.get(index);
			showPersonInfo(userMap.get("ID"));
		}
	}
}
