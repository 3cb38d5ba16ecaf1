/*
 * Shows a group chat's stored message history as a scrolling list, loaded once in onCreate from
 * SQLTransaction using the group id taken from the "room" intent extra. ChatAdapter picks a
 * received or sent layout for each row map and fills in text, picture, voice or location content
 * according to content_type. Tapping a voice bubble plays the file through the activity's single
 * MediaPlayer. Meanwhile a VoiceRunnable, reposted on mHandler every 500 ms, cycles the bubble
 * icon through three frames until playback completes or another bubble is tapped. Pictures and
 * locations open other activities, and both the back key and the top-left button finish with a
 * slide-out animation.
 */
package com.calvivik.view;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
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
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.AsynImage.util.CommonUtil;
import com.calvivik.view.base.WeChatBaseActivity;
import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.common.FaceConversionUtil;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.DailogActivity;
import com.calvivik.view.util.ImageUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class WeChatHistoryGroupActivity extends WeChatBaseActivity
{
	private ChatGroupBean chatGroupBean;
	private String contactLoginId;
	/**
	 * Each row map is keyed by column names such as create_type, content_type, content,
	 * create_date, Name, HeaderURL and content_big_img. The adapter reads it by position, so
	 * changes to it must be followed by notifyDataSetChanged.
	 */
	private ArrayList<Map<String, String>> dataList;
	private ChatAdapter chatAdapter;
	private ListView chatListView;
	private LayoutInflater mInflater;
	/**
	 * Only one player is held at a time: a new tap and onDestroy both stop and release the
	 * previous one.
	 */
	private MediaPlayer player; // 播放文件
	/**
	 * A create_type equal to this marks a received message. Because getItemViewType tests it with
	 * endsWith, an empty create_type also counts as received.
	 */
	private final String RECEIVE = "0"; // 表示收到的消息的类型
	/**
	 * Current frame index, 0 to 2, of the voice icon animation. It is shared by all rows and never
	 * reset, so a new clip starts on whatever frame the last one reached.
	 */
	private int playVU = 0;
	/**
	 * These four values are matched against the integer parsed from each row's content_type.
	 */
	private final int TYPE_TEXT = 0;
	private final int TYPE_PIC = 1;
	private final int TYPE_VOICE = 2;
	private final int TYPE_MAP = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		setContentView(R.layout.we_chat_history_group);
		// The "room" extra must hold a ChatGroupBean. Its group id keys both the member query and
		// the history query below.
		chatGroupBean = (ChatGroupBean) getIntent().getSerializableExtra("room");
		contactLoginId = chatGroupBean.getGroupId();
		SQLTransaction.getInstance().queryMembersByGroupID(contactLoginId);
		final TextView titleView = (TextView) findViewById(R.id.text_wechat_top_middle);
		if (chatGroupBean.getSubject() != null && chatGroupBean.getSubject().trim().length() > 0)
		{
			titleView.setText(chatGroupBean.getSubject().trim());
		}
		else
		{
			// With a blank or missing subject, the title is the group name's text before the first
			// "|||", e.g. "Team|||123" gives "Team".
			String title = chatGroupBean.getGroupName().substring(0, chatGroupBean.getGroupName().indexOf("|||"));
			titleView.setText(title);
		}
		mInflater = LayoutInflater.from(this);

		findViewById(R.id.btn_wechat_top_leftBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		chatListView = (ListView) findViewById(R.id.wechat_list);
		dataList = new ArrayList<Map<String, String>>();
		chatAdapter = new ChatAdapter();
		chatListView.setAdapter(chatAdapter);
		// Loads this group's stored messages, passing -1 and Constants.lowerUser(). The list is
		// filled after the adapter is attached, so the notifyDataSetChanged call that follows is
		// what makes the rows appear.
		dataList.addAll(SQLTransaction.getInstance().getContent(contactLoginId, -1, Constants.lowerUser()));
		chatAdapter.notifyDataSetChanged();
		// Scrolls so the last row, the end of the loaded history, is in view.
		chatListView.setSelection(dataList.size() - 1);
	}

	/**
	 * Binds dataList to rows, choosing the received or sent layout by create_type and the visible
	 * content area by content_type.
	 */
	private class ChatAdapter extends BaseAdapter
	{
		private final int TYPE_FROM = 0;
		private final int TYPE_TO = 1;
		/**
		 * Animation of the bubble now playing, kept so the next tap can cancel it and restore that
		 * bubble's idle icon.
		 */
		private VoiceRunnable voiceRunnable;

		@Override
		public int getCount()
		{
			return dataList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			// For example, create_type "0" gives TYPE_FROM and "1" gives TYPE_TO.
			if (RECEIVE.endsWith(dataList.get(position).get("create_type")))
			{
				return TYPE_FROM;
			}
			else
			{
				return TYPE_TO;
			}
		}

		@Override
		public int getViewTypeCount()
		{
			// Must equal the number of distinct values getItemViewType returns. ListView then
			// keeps separate recycle pools and never hands a sent-row view to a received row.
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ChatHolder chatHolder;
			// Inflates only when no recycled view is offered, caching the child lookups in a
			// holder stored as the view's tag.
			if (convertView == null)
			{
				chatHolder = new ChatHolder();
				switch (getItemViewType(position))
				{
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
					break;
				}
				convertView.setTag(chatHolder);
			}
			else
			{
				chatHolder = (ChatHolder) convertView.getTag();
			}

			// Everything from here runs for new and recycled views alike, so every per-row value
			// is set again instead of only at inflation.
			chatHolder.createDate.setVisibility(View.VISIBLE);
			chatHolder.createDate.setText(dataList.get(position).get("create_date"));
			String headUrl = dataList.get(position).get("HeaderURL");
			if (StringUtils.isBlank(headUrl) == false)
			{
				// Builds the thumbnail address from the server address with "client" replaced by
				// "downloadpic", adding url= the stored header path and thumbnail=1.
				String fromHeader = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + headUrl + "&thumbnail=1";

				ImageLoader.getInstance(WeChatHistoryGroupActivity.this).DisplayImage(fromHeader, chatHolder.headPic, false);
			}
			else
			{
				// The placeholder also clears a head picture left over from a recycled row.
				chatHolder.headPic.setImageResource(R.drawable.widget_dface_loading);
			}
			chatHolder.personName.setText(dataList.get(position).get("Name"));
			// Each case sets the visibility of all four content areas, because a recycled view may
			// still show another message type's content.
			switch (Integer.parseInt(dataList.get(position).get("content_type")))
			{
			case TYPE_TEXT: // 文本
				if (getItemViewType(position) == TYPE_FROM)
				{
					chatHolder.contentText.setTextColor(Color.BLACK);
				}
				else
				{
					chatHolder.contentText.setTextColor(Color.WHITE);
				}
				// Black text for received and white for sent. The content is passed through
				// FaceConversionUtil to render expression codes.
				chatHolder.contentText.setText(FaceConversionUtil.getInstace().getExpressionString(WeChatHistoryGroupActivity.this,
						dataList.get(position).get("content").toString()));
				chatHolder.contentText.setVisibility(View.VISIBLE);
				chatHolder.picLayout.setVisibility(View.GONE);
				chatHolder.mapView.setVisibility(View.GONE);
				chatHolder.voiceLayout.setVisibility(View.GONE);
				break;

			case TYPE_PIC: // 图片消息
				chatHolder.contentPic.setImageResource(R.drawable.sms_default);
				String imgName = dataList.get(position).get("content").toString();
				// The default image is immediately replaced by a thumbnail built from screenInfo
				// and the image name held in content.
				chatHolder.contentPic.setImageDrawable(ImageUtils.getThumbNailDrawable(screenInfo, imgName));
				chatHolder.contentPic.setOnClickListener(new ShowLargePicListener(position));
				chatHolder.picLayout.setVisibility(View.VISIBLE);
				chatHolder.mapView.setVisibility(View.GONE);
				chatHolder.voiceLayout.setVisibility(View.GONE);
				chatHolder.contentText.setVisibility(View.GONE);
				break;

			case TYPE_VOICE: // 语音消息
				String voicePath = dataList.get(position).get("content");
				// The tag carries the file path to VoiceOnclickListener, which reads it back from
				// the clicked view.
				chatHolder.contentVoice.setTag(voicePath);
				int playTime = CommonUtil.Mp3PlayTime(WeChatHistoryGroupActivity.this, voicePath);
				// Rounds playTime/10 up to a whole number for the label, e.g. 25 gives
				// 2.5, so 3; 20 gives exactly 2, so 2.
				int showTime = (int) Math.ceil(playTime / 10f);
				if (getItemViewType(position) == TYPE_FROM)
				{
					chatHolder.leftPlayTime.setText("");
					chatHolder.rightPlayTime.setText(showTime + "'");
					// Padding grows with playTime, so longer clips give wider bubbles: extra space
					// on the right for received rows, on the left for sent ones. For example, a
					// playTime of 25 adds 25 pixels.
					chatHolder.contentVoice.setPadding(0, 0, playTime, 0);
					// Frame 3 is the idle icon; frames 0 to 2 are used only while playing.
					chatHolder.contentVoice.setImageResource(R.drawable.chat_accept3);
					chatHolder.contentVoice.setOnClickListener(new VoiceOnclickListener(true));
				}
				else
				{
					chatHolder.leftPlayTime.setText(showTime + "'");
					chatHolder.rightPlayTime.setText("");
					chatHolder.contentVoice.setPadding(playTime, 0, 0, 0);
					chatHolder.contentVoice.setImageResource(R.drawable.chat_sound3);
					chatHolder.contentVoice.setOnClickListener(new VoiceOnclickListener(false));
				}
				chatHolder.voiceLayout.setVisibility(View.VISIBLE);
				chatHolder.contentText.setVisibility(View.GONE);
				chatHolder.mapView.setVisibility(View.GONE);
				chatHolder.picLayout.setVisibility(View.GONE);
				break;

			case TYPE_MAP:
				chatHolder.locationInfo.setText(dataList.get(position).get("content"));
				chatHolder.mapView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// content_big_img holds "lat,lon", e.g. "31.2,121.5" gives lat 31.2 and
						// lon 121.5. Any other number of parts opens nothing.
						String[] temps = dataList.get(position).get("content_big_img").split(",");
						if (temps != null && temps.length == 2)
						{
							Intent intent = new Intent(WeChatHistoryGroupActivity.this, PickOrShowMapActvity.class);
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

			}

			return convertView;
		}

		private class ChatHolder
		{
			public TextView contentText;
			public TextView createDate;
			public TextView leftPlayTime;
			public TextView rightPlayTime;
			public ImageView contentVoice;
			public ImageView headPic;
			public ImageView contentPic;
			public LinearLayout picLayout;
			public View mapView;
			public LinearLayout voiceLayout;
			public TextView personName;
			public TextView locationInfo;
		}

		/**
		 * Captures the row index at bind time and opens that row's picture in DailogActivity.
		 */
		private class ShowLargePicListener implements View.OnClickListener
		{
			int index = 0;

			public ShowLargePicListener(int position)
			{
				this.index = position;
			}

			@Override
			public void onClick(View arg0)
			{
				Map<String, String> map = dataList.get(index);
				Intent intent = new Intent();
				intent.putExtra("content", map.get("content"));
				// create_type is fixed to "1" whichever direction the row has.
				intent.putExtra("create_type", "1");
				intent.setClass(WeChatHistoryGroupActivity.this, DailogActivity.class);
				startActivity(intent);
			}
		}

		// 处理声音播放
		private class VoiceOnclickListener implements View.OnClickListener
		{
			boolean isComeMsg = false;

			public VoiceOnclickListener(boolean isComeMsg)
			{
				this.isComeMsg = isComeMsg;
			}

			@Override
			public void onClick(View v)
			{

				String voicePath = (String) v.getTag();
				Uri playUri = null;
				if (voicePath != null)
				{
					if (voiceRunnable != null)
					{
						// Cancels the earlier bubble's pending frames and restores its idle icon
						// before the new clip takes over.
						voiceRunnable.removeRun(voiceRunnable);
					}
					voiceRunnable = new VoiceRunnable((ImageView) v, isComeMsg);
					playUri = Uri.parse(voicePath);
					// Any previous player is stopped and released before the player reference
					// is replaced.
					if (player != null)
					{
						player.stop();
						player.release();
						player = null;
					}
					if (playUri != null)
					{
						// MediaPlayer.create returns null when it cannot prepare the uri. start
						// then throws inside the try, and the catch shows the error toast.
						player = MediaPlayer.create(WeChatHistoryGroupActivity.this, playUri);
						try
						{
							player.start();
							// Passes the runnable itself, so it stores and reposts the same
							// instance on each frame.
							voiceRunnable.updatePlayerVUM(voiceRunnable);
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
							{

								@Override
								public void onCompletion(MediaPlayer mp)
								{
									// On natural completion the animation stops and the icon
									// resets. The player itself stays allocated until the next tap
									// or onDestroy.
									voiceRunnable.removeRun(voiceRunnable);
								}
							});
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Toast.makeText(WeChatHistoryGroupActivity.this, "播放异常！", Toast.LENGTH_LONG).show();
						}

					}
				}
			}

		}

	}

	/**
	 * Animates one voice bubble: each call shows the frame for playVU, advances playVU and reposts
	 * itself on mHandler, until removeRun cancels it.
	 */
	class VoiceRunnable implements Runnable
	{
		final ImageView view;
		final boolean isComeMsg;
		VoiceRunnable voiceRun;

		public VoiceRunnable(ImageView view, boolean isComeMsg)
		{
			this.view = view;
			this.isComeMsg = isComeMsg;
		}

		@Override
		public void run()
		{
			updatePlayerVUM(voiceRun);
		}

		public void updatePlayerVUM(VoiceRunnable voiceRun)
		{
			// Kept so run can call back with the same instance, which keeps the 500 ms loop going.
			this.voiceRun = voiceRun;
			if (isComeMsg)
			{
				if (playVU == 0)
				{
					view.setImageResource(R.drawable.chat_accept0);
				}
				else if (playVU == 1)
				{
					view.setImageResource(R.drawable.chat_accept1);
				}
				else if (playVU == 2)
				{
					view.setImageResource(R.drawable.chat_accept2);
				}
			}
			else
			{
				if (playVU == 0)
				{
					view.setImageResource(R.drawable.chat_sound0);
				}
				else if (playVU == 1)
				{
					view.setImageResource(R.drawable.chat_sound1);
				}
				else if (playVU == 2)
				{
					view.setImageResource(R.drawable.chat_sound2);
				}
			}
			// Cycles 0, 1, 2 and back to 0.
			playVU++;
			if (playVU > 2)
			{
				playVU = 0;
			}
			// Schedules the next frame. The chain continues until removeRun or onDestroy removes
			// the callbacks.
			mHandler.postDelayed(voiceRun, 500);
		}

		public void removeRun(VoiceRunnable voiceRun)
		{
			// removeCallbacks drops every pending post of this runnable, so no further frame
			// overwrites the idle icon set below.
			mHandler.removeCallbacks(voiceRun);
			if (isComeMsg)
			{
				view.setImageResource(R.drawable.chat_accept3);
			}
			else
			{
				view.setImageResource(R.drawable.chat_sound3);
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Requiring repeat count 0 makes a held back key finish only once, with the same slide
		// animation as the top-left button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Created during activity construction on the main thread, so posted frames run on the UI
	 * thread, where changing the ImageView is allowed.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onDestroy()
	{
		// Stops and releases the player and the icon animation so they do not outlive the screen.
		mHandler.removeCallbacksAndMessages(null);
		if (player != null)
		{
			player.stop();
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
