/*
 * Shows the stored chat history with one contact, picked by the "loginid" intent extra, as a
 * scrolling list of text, picture, voice and location bubbles. onCreate looks up the contact,
 * builds the list through initView, and fills dataList once from SQLTransaction, scrolled to the
 * last row. ChatAdapter binds each row map to an incoming or outgoing layout by create_type, and
 * to a content view by content_type. Clicking a voice bubble plays its file with the activity's
 * single MediaPlayer, while a VoiceRunnable, reposted every 500 ms on mHandler, cycles the bubble
 * icon. onDestroy releases the player and clears the handler.
 */
package com.calvivik.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.AsynImage.util.CommonUtil;
import com.calvivik.view.base.WeChatBaseActivity;
import com.calvivik.view.common.FaceConversionUtil;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.DailogActivity;
import com.calvivik.view.util.ImageUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class WeChatContactHistoryActivity extends WeChatBaseActivity{

	private ListView chatListView;	
	private ArrayList<Map<String, String>> dataList;
	private ChatAdapter chatAdapter;	
	private LayoutInflater mInflater;
	/**
	 * Contact row from queryPersonByLoginID; may be null, so every read of "Name" or "HeaderURL"
	 * checks it first.
	 */
	private Map<String, String> userMap;
	private String contactLoginId;
	private TextView titleView;
	/**
	 * The one player shared by every voice bubble; a click releases the old one before creating
	 * the next, and onDestroy releases the last.
	 */
	private MediaPlayer player;
	private final String File_CHAT = "/Android/data/com.calvivik.view/chat/";
	/**
	 * Paths are built by concatenation, so File_IMG_RECEIVE_DIR is
	 * "/Android/data/com.calvivik.view/chat/receive/image/".
	 */
	private final String File_RECEIVE_DIR = File_CHAT + "receive/";
	private final String File_SEND_DIR = File_CHAT + "send/";
	public final String File_IMG_RECEIVE_DIR = File_RECEIVE_DIR + "image/";
	public final String File_AUDIO_RECEIVE_DIR = File_RECEIVE_DIR + "audio/";
	public final String File_IMG_SEND_DIR = File_SEND_DIR + "image/";
	public final String File_AUDIO_SEND_DIR = File_SEND_DIR + "audio/";
	
	/**接收*/
	private final String RECEIVE = "0";
	/**
	 * These values match the numeric "content_type" column that getView parses and switches on.
	 */
	private final int TYPE_TEXT = 0;
	private final int TYPE_PIC = 1;
	private final int TYPE_VOICE = 2;
	protected static final int TYPE_MAP = 3;
	
	private final int MESSAGE_WHAT_THUMBILE = 100;
	/**
	 * Text shown by the toast for handler message 0.
	 */
	private String theLarge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		setContentView(R.layout.we_chat_history_contatct_message);
		contactLoginId = getIntent().getStringExtra("loginid");
		userMap = SQLTransaction.getInstance().queryPersonByLoginID(contactLoginId);
		mInflater = LayoutInflater.from(this);
		
		// Must run before the next lines, since initView creates dataList and chatAdapter and
		// reads userMap for the title.
		initView();
		dataList.clear();
		// The list is loaded once here and not reloaded while the activity lives.
		dataList.addAll(SQLTransaction.getInstance().getContent(contactLoginId, -1, Constants.lowerUser()));
		chatAdapter.notifyDataSetChanged();
		// Scrolls to the newest row, the last one in dataList.
		chatListView.setSelection(dataList.size()-1);
	}
	
	private void initView() {
		titleView = (TextView)findViewById(R.id.text_wechat_top_middle);
		chatListView = (ListView) findViewById(R.id.wechat_list);
		dataList = new ArrayList<Map<String, String>>();
		chatAdapter = new ChatAdapter();
		chatListView.setAdapter(chatAdapter);
		titleView.setText(userMap != null ? userMap.get("Name") : "");
		this.findViewById(R.id.btn_wechat_top_leftBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});		
	}
	
	@Override
	protected void onDestroy() {
		if(player != null){
			if(player.isPlaying()){
				player.stop();
			}
			player.release();
			player = null;
		}
		// Drops any pending VoiceRunnable so the icon animation cannot run after the activity is
		// gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press finishes with the reverse slide animation and reports the key as
		// handled; repeats and other keys go to the base class.
		boolean isEsc = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);						
		}else{
			isEsc = super.onKeyDown(keyCode, event);
		}
		return isEsc;		
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// MESSAGE_WHAT_THUMBILE only redraws rows; message 0 shows theLarge as a long toast
			// before reaching the default break.
			switch (msg.what) {
			case MESSAGE_WHAT_THUMBILE:
				chatAdapter.notifyDataSetChanged();
				break;
			case 0:
				Toast.makeText(WeChatContactHistoryActivity.this, theLarge, Toast.LENGTH_LONG).show();
			default:
				break;
			}
		}
	};
	
	private class ChatAdapter extends BaseAdapter {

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
			// A row is TYPE_FROM when RECEIVE ends with its create_type, so "0" picks the incoming
			// layout and "1" picks the outgoing one.
			return RECEIVE.endsWith(dataList.get(position).get("create_type")) ? TYPE_FROM : TYPE_TO;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of values getItemViewType returns, so ListView only hands back
			// a convertView inflated for the same side and its ChatHolder matches.
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ChatHolder chatHolder = null;
			// A new row inflates the side's layout and caches its child views in a ChatHolder tag;
			// recycled rows reuse that tag.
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
					chatHolder.mapView = convertView.findViewById(R.id.chat_position);
					chatHolder.locationInfo = (TextView) convertView.findViewById(R.id.chatting_location_info);
					break;
				case TYPE_TO:
					convertView = mInflater.inflate(R.layout.chat_to_item_xmpp, null);
					chatHolder.headPic = (ImageView) convertView.findViewById(R.id.chat_to_image);
					chatHolder.picLayout = (LinearLayout) convertView.findViewById(R.id.pic_layout);
					chatHolder.contentPic = (ImageView) convertView.findViewById(R.id.content_pic);
					chatHolder.contentVoice = (ImageView) convertView.findViewById(R.id.content_voice);
					chatHolder.contentText = (TextView) convertView.findViewById(R.id.content_text);
					chatHolder.createDate = (TextView) convertView.findViewById(R.id.tv_time);
					chatHolder.voiceLayout = (LinearLayout) convertView.findViewById(R.id.voice_layout);
					chatHolder.leftPlayTime = (TextView) convertView.findViewById(R.id.left_play_time);
					chatHolder.rightPlayTime = (TextView) convertView.findViewById(R.id.right_play_time);
					chatHolder.personName = (TextView) convertView.findViewById(R.id.person_name);
					chatHolder.mapView = convertView.findViewById(R.id.chat_position);
					chatHolder.locationInfo = (TextView) convertView.findViewById(R.id.chatting_location_info);
				default:
					break;
				}
				convertView.setTag(chatHolder);
			} else {
				chatHolder = (ChatHolder) convertView.getTag();
			}	
			
			// Recycled rows may carry another row's state, so the date and, below, every content
			// view's visibility are set on each bind.
			chatHolder.createDate.setVisibility(View.VISIBLE);
			chatHolder.createDate.setText(dataList.get(position).get("create_date"));
			
			switch (getItemViewType(position)) {
			case TYPE_FROM:
				if(userMap != null && !StringUtils.isBlank(userMap.get("HeaderURL"))){
					// 取小图
					String fromHeader = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + userMap.get("HeaderURL")+"&thumbnail=1";
					ImageLoader.getInstance(WeChatContactHistoryActivity.this).DisplayImage(fromHeader, chatHolder.headPic,false);	
				}else{
					chatHolder.headPic.setImageResource(R.drawable.widget_dface_loading);					
				}
				// Tag 0 or 1 marks the head picture as the contact's or the user's.
				chatHolder.headPic.setTag(0);
				chatHolder.personName.setText(userMap != null ? userMap.get("Name") : "");
				break;
			case TYPE_TO:
				if(!StringUtils.isBlank(Constants.headpic)){
					String myHeader = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + Constants.headpic;
					ImageLoader.getInstance(WeChatContactHistoryActivity.this).DisplayImage(myHeader, chatHolder.headPic,false);
				}else{
					chatHolder.headPic.setImageResource(R.drawable.widget_dface_loading);					
				}
				chatHolder.headPic.setTag(1);
				chatHolder.personName.setText(StringUtils.defaultString(Constants.contactItem.lastname, ""));
				break;
			default:
				break;
			}
			
			// Integer.parseInt throws on a missing or non-numeric value; a number outside 0 to 3
			// matches no case and leaves the recycled view's content as it was.
			int contentType = Integer.parseInt(dataList.get(position).get("content_type"));
			switch (contentType) {
			case TYPE_TEXT:
				// Type 0 is TYPE_FROM: incoming text is black, outgoing white.
				if(getItemViewType(position) == 0){
					chatHolder.contentText.setTextColor(Color.BLACK);
				}else{
					chatHolder.contentText.setTextColor(Color.WHITE);
				}	
			 	// FaceConversionUtil turns the text into a SpannableString that may contain
			 	// expression images.
			 	SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(WeChatContactHistoryActivity.this, dataList.get(position).get("content").toString());
				chatHolder.contentText.setText(spannableString);
				chatHolder.contentText.setVisibility(View.VISIBLE);
				chatHolder.picLayout.setVisibility(View.GONE);
				chatHolder.voiceLayout.setVisibility(View.GONE);
				chatHolder.mapView.setVisibility(View.GONE);
				break;
			case TYPE_PIC:
				// Shows the default picture first, then replaces it with the thumbnail that
				// ImageUtils builds from the stored name and screenInfo.
				chatHolder.contentPic.setImageResource(R.drawable.sms_default);
				String imgName = dataList.get(position).get("content").toString();
				chatHolder.contentPic.setImageDrawable(ImageUtils.getThumbNailDrawable(screenInfo, imgName));
				chatHolder.contentPic.setOnClickListener(new ShowLargePicListener(position));
				chatHolder.picLayout.setVisibility(View.VISIBLE);
				chatHolder.voiceLayout.setVisibility(View.GONE);
				chatHolder.contentText.setVisibility(View.GONE);
				chatHolder.mapView.setVisibility(View.GONE);
				break;
			case TYPE_VOICE:
				String voicePath = dataList.get(position).get("content");
				// The path is stored on the view so VoiceOnclickListener reads it from the clicked
				// view rather than from the position.
				chatHolder.contentVoice.setTag(voicePath);
				int playTime = CommonUtil.Mp3PlayTime(WeChatContactHistoryActivity.this, voicePath);
				// Rounds playTime / 10 up, so the shown length is never smaller. For example, 24
				// gives 2.4, shown as 3; 20 gives exactly 2, shown as 2.
				int showTime = (int) Math.ceil(playTime / 10.0f);
				if (getItemViewType(position) == 0) {
					chatHolder.leftPlayTime.setText("");
					chatHolder.rightPlayTime.setText(showTime + "'");
					// The raw playTime is used as padding in pixels, so longer clips get wider
					// bubbles; incoming pads on the right, outgoing on the left.
					chatHolder.contentVoice.setPadding(0, 0, playTime, 0);
					chatHolder.contentVoice.setImageResource(R.drawable.chat_accept3);
					chatHolder.contentVoice.setOnClickListener(new VoiceOnclickListener(true));
				} else {
					chatHolder.leftPlayTime.setText(showTime + "'");
					chatHolder.rightPlayTime.setText("");
					chatHolder.contentVoice.setPadding(playTime, 0, 0, 0);
					chatHolder.contentVoice.setImageResource(R.drawable.chat_sound3);
					chatHolder.contentVoice.setOnClickListener(new VoiceOnclickListener(false));
				}
				chatHolder.voiceLayout.setVisibility(View.VISIBLE);
				chatHolder.contentText.setVisibility(View.GONE);
				chatHolder.picLayout.setVisibility(View.GONE);
				chatHolder.mapView.setVisibility(View.GONE);
				break;
			case TYPE_MAP:
				chatHolder.locationInfo.setText(dataList.get(position).get("content"));
				chatHolder.mapView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						String[] temps = dataList.get(position).get("content_big_img").split(",");
						if(temps != null && temps.length == 2) {
							Intent intent = new Intent(WeChatContactHistoryActivity.this, PickOrShowMapActvity.class);
							intent.putExtra("lat", NumberUtils.toDouble(temps[0]));
							intent.putExtra("lon", NumberUtils.toDouble(temps[1]));
							intent.putExtra("addr", dataList.get(position).get("content"));
							startActivity(intent);
						}
					}
				});
				chatHolder.mapView.setVisibility(View.VISIBLE);
				chatHolder.contentText.setVisibility(View.GONE);
				chatHolder.picLayout.setVisibility(View.GONE);
				chatHolder.voiceLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			return convertView;
		}
		/**
		 * Caches findViewById results per recycled row; both layouts fill every field, so binding
		 * code can use any of them whatever the side.
		 */
		private class ChatHolder {
			public ImageView headPic;
			public LinearLayout picLayout;
			public ImageView contentPic;
			public ImageView contentVoice;
			public TextView contentText;
			public TextView createDate;
			public LinearLayout voiceLayout;
			public TextView leftPlayTime;
			public TextView rightPlayTime;
			public TextView personName;
			public View mapView;
			public TextView locationInfo;
		}
		
		private class ShowLargePicListener implements OnClickListener {
			int index = 0;

			/**
			 * Keeps the bound position; the row map is read from dataList only when clicked.
			 */
			public ShowLargePicListener(int position) {
				this.index = position;

			}

			@Override
			public void onClick(View v) {
				Map<String, String> map = dataList.get(index);
				Intent intent = new Intent();
				intent.putExtra("content", map.get("content"));
				// create_type is always sent as "1", whatever side the picture came from.
				intent.putExtra("create_type", "1");
				intent.setClass(WeChatContactHistoryActivity.this, DailogActivity.class);
				startActivity(intent);
			}
		}
		
		/**
		 * The one running icon animation across all rows; starting another clip stops it first, so
		 * only one bubble animates.
		 */
		private VoiceRunnable voiceRunnable;
		private class VoiceOnclickListener implements OnClickListener {
			boolean isComeMsg;

			public VoiceOnclickListener(boolean isComeMsg) {
				super();
				this.isComeMsg = isComeMsg;
			}

			@Override
			public void onClick(View v) {
				String voicePath = (String) v.getTag();			
				if (voicePath != null) {
					// Stops the previous animation and resets that bubble's icon before the new
					// one starts.
					if (voiceRunnable != null) {
						voiceRunnable.removeRun(voiceRunnable);
					}
					voiceRunnable = new VoiceRunnable((ImageView) v, isComeMsg);	
					Uri playUri =  Uri.parse(voicePath);
					// The previous player is stopped if still playing and released before a new one
					// is created, so two clips never overlap.
					if(player != null){
						if(player.isPlaying()){
							player.stop();
						}
						player.release();
						player = null;
					}
					if(playUri != null){
						// MediaPlayer.create returns null when the file cannot be opened; the
						// start call then throws and the catch below shows the playback error
						// toast.
						player = MediaPlayer.create(WeChatContactHistoryActivity.this, playUri);
						try{
							player.start();
							// Passes the runnable to itself so it can repost itself every 500 ms.
							voiceRunnable.updatePlayerVUM(voiceRunnable);
							player.setOnCompletionListener(new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									// When the clip ends, the animation stops and the icon returns
									// to its idle frame.
									voiceRunnable.removeRun(voiceRunnable);
								}
							});						
						}catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(WeChatContactHistoryActivity.this, "播放异常！", Toast.LENGTH_LONG).show();
						}
					}									
				}
			}
		}		
	}

	/**
	 * Current animation frame, 0 to 3, kept on the activity; it is not reset when a new clip
	 * starts, so a new animation begins from wherever the last one stopped.
	 */
	private int playVU = 0;

	/**
	 * Animates one voice bubble by switching its icon every 500 ms until removeRun cancels it.
	 */
	class VoiceRunnable implements Runnable {
		final ImageView view;
		/**
		 * The runnable to repost; set by updatePlayerVUM and reused by run, so each tick schedules
		 * the next.
		 */
		VoiceRunnable voiceRun;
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
		 * Shows frame playVU, then advances it with wraparound: at 2 it shows frame 2 and becomes
		 * 3, and the next tick shows frame 3 and wraps to 0.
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
			// Reposting here, and not only in run, is what starts the loop on the first call.
			mHandler.postDelayed(voiceRun, 500);
		}

		/**
		 * Cancels the pending tick and restores frame 3, the same idle icon getView sets.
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
}
