/*
 * Shows the stored chat history with one contact, read-only. onActivityCreated reads the "loginid"
 * argument, looks up that person, builds the list through initView, and then fills dataList from
 * SQLTransaction.getContent and scrolls to the newest message. ChatAdapter picks a received or
 * sent row layout from each message's create_type. It then shows text, image, voice or location
 * content according to content_type. Voice clips share one MediaPlayer and one VoiceRunnable,
 * which cycles the speaker icon through mHandler every 500 ms. onDestroy releases the player and
 * drops pending icon frames.
 */
package com.valberen.view.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.AsynImage.util.CommonUtil;
import com.calvivik.view.PickOrShowMapActvity;
import com.calvivik.view.common.FaceConversionUtil;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.DailogActivity;
import com.calvivik.view.util.ImageUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class WeChatContactHistoryFragment extends ChatBaseFragment{
	private View mainView;

    private ListView chatListView; 
    private String contactLoginId;
    private Map<String, String> userMap;
    
    private LayoutInflater mInflater;
    private ArrayList<Map<String, String>> dataList;  //当前联系人的所有交流记录
    private MediaPlayer         player;	//语音播放器
    private TextView titleView;
    private ChatAdapter chatAdapter;
    
	private final String File_CHAT = "/Android/data/com.calvivik.view/chat/";
	private final String File_RECEIVE_DIR = File_CHAT+"receive/";
	private final String File_SEND_DIR = File_CHAT+"send/";
	public final String File_IMG_RECEIVE_DIR = File_RECEIVE_DIR+"image/";
	public final String File_AUDIO_RECEIVE_DIR = File_RECEIVE_DIR+"audio/";
	public final String File_IMG_SEND_DIR = File_SEND_DIR+"image/";
	public final String File_AUDIO_SEND_DIR = File_SEND_DIR+"audio/";
    
	@Override
	public void onListItemSelected(String contactID, int msgType) {
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout is inflated without a parent, so its root layout parameters come from the
		// host that adds mainView.
		mainView = inflater.inflate(R.layout.we_chat_history_contatct_message, null);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment needs arguments holding "loginid"; without an arguments Bundle this line
		// throws NullPointerException.
		contactLoginId = getArguments().getString("loginid");
		userMap = SQLTransaction.getInstance().queryPersonByLoginID(contactLoginId);
		mInflater = LayoutInflater.from(this.getActivity());
		// initView must run before the next lines because it creates dataList and chatAdapter;
		// calling clear or notifyDataSetChanged first would throw NullPointerException.
		initView();
		dataList.clear();
		dataList.addAll(SQLTransaction.getInstance().getContent(contactLoginId, -1, Constants.lowerUser()));
		chatAdapter.notifyDataSetChanged();
		chatListView.setSelection(dataList.size()-1);
	}

	private void initView() {
		titleView = (TextView) findViewById(R.id.text_wechat_top_middle);
		chatListView = (ListView)findViewById(R.id.wechat_list);
		dataList   = new ArrayList<Map<String, String>>();
		chatAdapter = new ChatAdapter();
		chatListView.setAdapter(chatAdapter);
		// When no person matches the login ID, userMap is null and the title stays empty.
		titleView.setText(userMap != null ? userMap.get("Name") : "");
		
		findViewById(R.id.btn_wechat_top_leftBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// activity comes from the base class; under any other host activity the back
				// button does nothing.
				if(activity instanceof WorkCenterPadActivity){
					((WorkCenterPadActivity)activity).removeRightFragMent(WeChatContactHistoryFragment.this);
				}
			} 
		});
	}

	/**
	 * Reads dataList directly, so onActivityCreated must call notifyDataSetChanged after replacing
	 * its contents.
	 */
	private class ChatAdapter extends BaseAdapter {
	    private final int TYPE_FROM         = 0;
	    private final int TYPE_TO           = 1;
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
            //create_type 0表示接收到，其他表示发出
			return "0".endsWith(dataList.get(position).get("create_type")) ? TYPE_FROM : TYPE_TO;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of values getItemViewType returns, so ListView keeps separate
			// recycle pools and a convertView always matches its row type.
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parentView) {
			ChatHolder   holder  = null;
			int type = getItemViewType(position);
			// New rows cache their child views in a ChatHolder kept as the tag; recycled rows read
			// it back instead of calling findViewById again.
			if(convertView == null) {
				holder = new ChatHolder();
				switch (type) {
					case TYPE_FROM:
						convertView = mInflater.inflate(R.layout.chat_from_item_xmpp, null);
						holder.headPic = (ImageView) convertView.findViewById(R.id.chat_from_image);
						holder.picLayout = (LinearLayout) convertView.findViewById(R.id.pic_layout);
						holder.contentPic = (ImageView) convertView.findViewById(R.id.content_pic);
						holder.contentVoice = (ImageView) convertView.findViewById(R.id.content_voice);
						holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
						holder.createDate = (TextView) convertView.findViewById(R.id.tv_time);
						holder.voiceLayout = (LinearLayout) convertView.findViewById(R.id.voice_layout);
						holder.leftPlayTime = (TextView) convertView.findViewById(R.id.left_play_time);
						holder.rightPlayTime = (TextView) convertView.findViewById(R.id.right_play_time);
						holder.personName = (TextView) convertView.findViewById(R.id.person_name);
						holder.mapView = convertView.findViewById(R.id.chat_position);
						holder.locationInfo = (TextView) convertView.findViewById(R.id.chatting_location_info);
						break;
					case TYPE_TO:
						convertView = mInflater.inflate(R.layout.chat_to_item_xmpp, null);
						holder.headPic = (ImageView) convertView.findViewById(R.id.chat_to_image);
						holder.picLayout = (LinearLayout) convertView.findViewById(R.id.pic_layout);
						holder.contentPic = (ImageView) convertView.findViewById(R.id.content_pic);
						holder.contentVoice = (ImageView) convertView.findViewById(R.id.content_voice);
						holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
						holder.createDate = (TextView) convertView.findViewById(R.id.tv_time);
						holder.voiceLayout = (LinearLayout) convertView.findViewById(R.id.voice_layout);
						holder.leftPlayTime = (TextView) convertView.findViewById(R.id.left_play_time);
						holder.rightPlayTime = (TextView) convertView.findViewById(R.id.right_play_time);
						holder.personName = (TextView) convertView.findViewById(R.id.person_name);
						holder.mapView = convertView.findViewById(R.id.chat_position);
						holder.locationInfo = (TextView) convertView.findViewById(R.id.chatting_location_info);
						break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ChatHolder) convertView.getTag();
			}
			// Recycled rows keep the visibility and listeners of the message they showed before,
			// so every field is set again below for the current message.
			holder.createDate.setVisibility(View.VISIBLE);
			holder.createDate.setText(dataList.get(position).get("create_date"));
			switch (type) {
				case TYPE_FROM:
					if(userMap != null && !StringUtils.isBlank(userMap.get("HeaderURL"))) {
						// String.replace swaps every "client" in the server address for
						// "downloadpic", so a server address ending in "/client" gives a download
						// URL ending in "/downloadpic?url=<HeaderURL>&thumbnail=1".
						String url = Constants.serverAdd.replace("client", "downloadpic");
						String url1 = url + "?url=" + userMap.get("HeaderURL")+ "&thumbnail=1";
						ImageLoader.getInstance(getActivity()).DisplayImage(url1, holder.headPic, false);
					} else {
						holder.headPic.setImageResource(R.drawable.widget_dface_loading);
					}
					// The tag 0 or 1 tells ContactOnclickListener whose ID to open: the contact's
					// for received rows, the current user's for sent rows.
					holder.headPic.setTag(0);
					holder.headPic.setOnClickListener(new ContactOnclickListener());
					holder.personName.setText(userMap != null ? userMap.get("Name") : "");
					break;
				case TYPE_TO:
					if(!StringUtils.isBlank(Constants.headpic)) {
						String url = Constants.serverAdd.replace("client", "downloadpic");
						// The user's own avatar is requested without the thumbnail parameter that
						// received rows add.
						String url1 = url + "?url=" + Constants.headpic;
						ImageLoader.getInstance(getActivity()).DisplayImage(url1, holder.headPic, false);
					} else {
						holder.headPic.setImageResource(R.drawable.widget_dface_loading);
					}
					holder.headPic.setTag(1);
					holder.headPic.setOnClickListener(new ContactOnclickListener());
					holder.personName.setText(StringUtils.defaultString(Constants.contactItem.lastname, ""));
					break;
			}
			// Integer.parseInt throws on a missing or non-numeric content_type. A value outside 0
			// to 3 changes no visibility, so the row keeps whatever a recycled view last showed.
			switch (Integer.parseInt(dataList.get(position).get("content_type"))) {
				case 0: //文本
					if(getItemViewType(position) == TYPE_FROM) {
						holder.contentText.setTextColor(getResources().getColor(R.color.chat_left_text));
					} else {
						holder.contentText.setTextColor(getResources().getColor(R.color.chat_right_text));
					}
					holder.contentText.setText(FaceConversionUtil.getInstace().getExpressionString(getActivity(), dataList.get(position).get("content").toString()));
					holder.contentText.setVisibility(View.VISIBLE);
					holder.picLayout.setVisibility(View.GONE);
					holder.voiceLayout.setVisibility(View.GONE);
					holder.mapView.setVisibility(View.GONE);
					break;
				case 1: //图片
					  {
						// The placeholder is replaced at once by the thumbnail built from the
						// stored path, which uses screenInfo from the base class.
						holder.contentPic.setImageResource(R.drawable.sms_default);  
						String path = dataList.get(position).get("content").toString();
						holder.contentPic.setImageDrawable(ImageUtils.getThumbNailDrawable(screenInfo, path));
						holder.contentPic.setOnClickListener(new ShowLargePicListener(position));
						holder.picLayout.setVisibility(View.VISIBLE);
						holder.voiceLayout.setVisibility(View.GONE);
						holder.contentText.setVisibility(View.GONE);
						holder.mapView.setVisibility(View.GONE);
					  }
					break;
				case 2: //语音
					  {
					  String audioPath = dataList.get(position).get("content");
					  // The tag carries the clip path to VoiceOnclickListener, which reads it back
					  // on click.
					  holder.contentVoice.setTag(audioPath);
					  // time drives both the label and the padding, in pixels, that widens the
					  // bubble. For example, time 25 gives the label "3'" and 25 px of padding: on
					  // the right for received clips and on the left for sent ones.
					  int time = CommonUtil.Mp3PlayTime(getActivity(), audioPath);
					  // time / 10 is rounded up. For example, time 25 gives 2.5, so 3; time 20
					  // gives exactly 2, so 2.
					  int seconds = (int) Math.ceil(time / 10f);
					  if (getItemViewType(position) == TYPE_FROM) {
						  holder.leftPlayTime.setText("");
						  holder.rightPlayTime.setText(seconds + "'");
						  holder.contentVoice.setPadding(0, 0, time, 0);
						  holder.contentVoice.setImageResource(R.drawable.chat_accept3);
						  holder.contentVoice.setOnClickListener(new VoiceOnclickListener(true));
					  } else {
						  holder.leftPlayTime.setText(seconds + "'");
						  holder.rightPlayTime.setText("");
						  holder.contentVoice.setPadding(time, 0, 0, 0);
						  holder.contentVoice.setImageResource(R.drawable.chat_sound3);
						  holder.contentVoice.setOnClickListener(new VoiceOnclickListener(false));
					  }
					  holder.voiceLayout.setVisibility(View.VISIBLE);
					  holder.contentText.setVisibility(View.GONE);
					  holder.picLayout.setVisibility(View.GONE);
					  holder.mapView.setVisibility(View.GONE);
					  }
					
					break;
				// For locations, content holds the address text and content_big_img holds the
				// coordinates as "lat,lon".
				case 3: //位置
					holder.locationInfo.setText(dataList.get(position).get("content"));
					holder.mapView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String temp = dataList.get(position).get("content_big_img");
							String[] temps = temp.split(",");
							if (temps != null && temps.length == 2) {
								Intent i = new Intent(getActivity(), PickOrShowMapActvity.class);
								i.putExtra("lat", NumberUtils.toDouble(temps[0]));
								i.putExtra("lon", NumberUtils.toDouble(temps[1]));
								i.putExtra("addr", dataList.get(position).get("content"));
								startActivity(i);
							}
						}
					});
					holder.mapView.setVisibility(View.VISIBLE);
					holder.contentText.setVisibility(View.GONE);
					holder.picLayout.setVisibility(View.GONE);
					holder.voiceLayout.setVisibility(View.GONE);
					break;
			}
			return convertView;
		}
		

		private class ChatHolder {
			public ImageView headPic;  //头像
			public TextView contentText; //文本框内容视图
			public LinearLayout picLayout;  //图片布局
			public ImageView contentPic;
			public ImageView contentVoice; //语音视图
			public TextView createDate;	//内容创建时间
			public LinearLayout voiceLayout;  //语音布局文件
			public TextView leftPlayTime;	//播放语音左边时间文本
			public TextView rightPlayTime;	//播放语音右边时间文本
			public TextView personName; //发送人或接收人的姓名
			public View mapView; //地图视图
			public TextView locationInfo; //地图地址信息
		}

		/**
		 * Keeps the row index given at bind time and, on click, opens DailogActivity with that
		 * message's content and create_type fixed to "1".
		 */
		private class ShowLargePicListener implements View.OnClickListener {
			int index = 0;
			public ShowLargePicListener(int pos) {
				index = pos;
			}
			@Override
			public void onClick(View v) {
				Map<String, String> msgEntity = dataList.get(index);
				Intent intent = new Intent();
				intent.putExtra("content", msgEntity.get("content"));
				intent.putExtra("create_type", "1");
				intent.setClass(getActivity(), DailogActivity.class);
				startActivity(intent);
			}
		}
		
		
		private class ContactOnclickListener implements View.OnClickListener{

			@Override
			public void onClick(View view) {
				// The cast relies on getView having set an Integer tag of 0 or 1; any other tag
				// value does nothing.
				int tag = (Integer)view.getTag();
				if (tag == 0) {
					showPersonInfo(userMap.get("ID"));
				} else if (tag == 1) {
					showPersonInfo(Constants.contactItem.id);
				}
			}
			
		}

        //点击播放语音
		private class VoiceOnclickListener implements View.OnClickListener {
			/**
			 * Chooses the received icon set (chat_accept) or the sent icon set (chat_sound) for
			 * the animation.
			 */
			boolean isComeMsg;
			public VoiceOnclickListener(boolean isComeMsg) {
				this.isComeMsg = isComeMsg;
			}

			@Override
			public void onClick(View view) {
				String audioPath = (String) view.getTag();
				if (audioPath != null) {
					// Stops the icon loop of the previously playing row and resets its icon before
					// a new VoiceRunnable replaces it, so only one row animates.
					if (voiceRunnable != null) {
						voiceRunnable.removeRun(voiceRunnable);
					}
					voiceRunnable = new VoiceRunnable((ImageView) view, isComeMsg);
					Uri uri = Uri.parse(audioPath);
					// The previous player is stopped if still playing and released here.
					if (player != null){
						if (player.isPlaying()) {//判断播放器是否在播放之中
							player.stop();//停止播放
						}
						player.release();//释放播放器
						player = null;
					}
					if (uri != null) {
						// If MediaPlayer.create returns null, start() throws NullPointerException,
						// which the catch below turns into the error toast.
						player = MediaPlayer.create(getActivity(), uri); //创建播放器
						try {
							player.start();
							// Passing the runnable itself means each later run() reposts the same
							// object, which keeps the loop going until removeRun.
							voiceRunnable.updatePlayerVUM(voiceRunnable);
							// On completion the runnable held in the field at that moment stops
							// and shows its idle icon.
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
		
		/**
		 * Shared by every VoiceOnclickListener of the adapter, so a new click can stop the
		 * animation started by an earlier one.
		 */
		private VoiceRunnable   voiceRunnable;
	}

	//播放语音时轮换语音图标
	class VoiceRunnable implements Runnable{
		VoiceRunnable voiceRun;
		final ImageView  view;
		final boolean   isComeMsg;
		
		public VoiceRunnable(ImageView v,boolean isComeMsg){
			this.view = v;
			this.isComeMsg = isComeMsg;
		}
		@Override
		public void run() {
			// voiceRun is the object stored by the first updatePlayerVUM call, so each run
			// schedules the next frame.
			updatePlayerVUM(voiceRun);
		}
		
		//更新View的语音图片
		public void updatePlayerVUM(VoiceRunnable voiceRun) {
			this.voiceRun = voiceRun;
			if(isComeMsg){
				// playVU picks the frame: 0, 1 and 2 show the matching icon and 3 shows the last
				// one, which is also the idle icon set in getView.
				if (playVU == 0) {
					view.setImageResource(R.drawable.chat_accept0);
				} else if (playVU == 1) {
					view.setImageResource(R.drawable.chat_accept1);
				} else if (playVU == 2) {
					view.setImageResource(R.drawable.chat_accept2);
				} else {
					view.setImageResource(R.drawable.chat_accept3);
				}
			} else{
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
			// Counts 0, 1, 2, 3 and wraps back to 0; it is not reset when playback starts, so a
			// new clip begins on whatever frame the last one reached.
			++playVU;
			if (playVU > 3) {
				playVU = 0;
			}
			// The delay fixes the icon speed at two frames per second.
			mHandler.postDelayed(voiceRun, 500);
		}
		
		public void removeRun(VoiceRunnable voiceRun) {
			// Removing the pending callback ends the loop, and the icon goes back to frame 3 to
			// match the idle row.
			mHandler.removeCallbacks(voiceRun);
			if(isComeMsg){
				view.setImageResource(R.drawable.chat_accept3);
			} else{
				view.setImageResource(R.drawable.chat_sound3);
			}
		}
	}
	
	/**
	 * The frame counter is shared by all VoiceRunnable instances.
	 */
	private int  				playVU = 0;
	/**
	 * new Handler() binds to the looper of the thread that constructs the fragment, so posted icon
	 * updates run there.
	 */
	private final Handler 		mHandler  = new Handler();
	
	@Override
	public void sendPosition(String path, String computerName) {	
	}

	@Override
    public void sendImage(String imagePath){
    }  
    
    @Override
    public void sendVoice(String path){
    }
	@Override
	public View getMainView() {
		// Returns the view inflated in onCreateView; it is null before that call.
		return mainView;
	}

	@Override
	public void onDestroy() {
		// Stops and releases the shared player so playback does not continue after the fragment is
		// gone.
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
		// A null token removes every pending callback and message, so no queued icon frame touches
		// a view after destruction.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void send(String contentString) {
		
	}
}
