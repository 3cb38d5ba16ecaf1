/*
 * Shows the stored message history of one chat group as a list that cannot send anything.
 * onActivityCreated reads the group from the fragment arguments and sets the title. It then loads
 * the group's rows from SQLTransaction into dataList, which ChatAdapter draws: create_type picks
 * the incoming or outgoing bubble layout, and content_type picks text, picture, voice or location
 * content. Tapping a picture opens DailogActivity, tapping a location opens the map activity, and
 * tapping a voice clip plays it through the single shared MediaPlayer while a VoiceRunnable
 * animates its icon on mHandler. onDestroy releases the player and clears the handler.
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

public class WeChatHistoryGroupFragment extends ChatBaseFragment {
    private ListView chatListView;
    /**
     * Built from the activity in onActivityCreated; ChatAdapter uses it to inflate row layouts, so
     * no row can be drawn before that call.
     */
    private LayoutInflater mInflater;
    private ChatAdapter chatAdapter;


    /**
     * The group passed in under the "room" argument key; it supplies the title and the id used for
     * every database query.
     */
    private ChatGroupBean chatGroupBean;

    private String contactLoginId;
    private View mainView;
    /**
     * Filled once when the activity is created and then only read; every adapter method and click
     * listener indexes into it by row position.
     */
    private ArrayList<Map<String, String>> dataList;


    /**
     * At most one player exists at a time: a voice click releases the previous player before
     * creating the next one, and onDestroy releases whatever is left.
     */
    private MediaPlayer player;
    // current frame of the voice playback animation (0..2)
    private int playVU = 0;
    /**
     * Bound to the looper of the thread that creates the fragment, so the delayed animation frames
     * posted by VoiceRunnable run on that thread and can touch views.
     */
    private final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is kept in mainView so getMainView can hand it out; onCreateView runs before
        // onActivityCreated, so the view ids looked up there already exist.
        mainView = inflater.inflate(R.layout.we_chat_history_group, null);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        chatGroupBean = (ChatGroupBean) getArguments().getSerializable("room");
        contactLoginId = chatGroupBean.getGroupId();

        SQLTransaction.getInstance().queryMembersByGroupID(contactLoginId);

        TextView titleView = (TextView) findViewById(R.id.text_wechat_top_middle);
        // A non-blank subject is trimmed and used as the title.
        if (chatGroupBean.getSubject() != null && chatGroupBean.getSubject().trim().length() > 0) {
            titleView.setText(chatGroupBean.getSubject().trim());
        } else {
            // Otherwise the title is the part of the group name before the first "|||":
            // "Sales|||42" gives "Sales". The name must contain that marker, because indexOf
            // returns -1 otherwise and substring(0, -1) throws.
            String title = chatGroupBean.getGroupName().substring(0, chatGroupBean.getGroupName().indexOf("|||"));
            titleView.setText(title);
        }

        mInflater = LayoutInflater.from(getActivity());

        findViewById(R.id.btn_wechat_top_leftBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back button removes this fragment only when the host is
                // WorkCenterPadActivity; with any other host the click does nothing.
                if (activity instanceof WorkCenterPadActivity) {
                    ((WorkCenterPadActivity) activity).removeRightFragMent(WeChatHistoryGroupFragment.this);
                }
            }
        });
        chatListView = (ListView) findViewById(R.id.wechat_list);
        dataList = new ArrayList<Map<String, String>>();
        chatAdapter = new ChatAdapter();
        chatListView.setAdapter(chatAdapter);

        // 加载聊天记录
        dataList.addAll(SQLTransaction.getInstance().getContent(contactLoginId, -1, Constants.lowerUser()));
        chatAdapter.notifyDataSetChanged();
        // Scrolls the list to the newest row, which is the last one in dataList.
        chatListView.setSelection(dataList.size() - 1);
    }

    @Override
    public View getMainView() {
        return mainView;
    }

    /**
     * Sending, location, selection, image and voice callbacks are all empty here, because this
     * fragment only lists stored messages.
     */
    @Override
    public void send(String contentString) {
    }

    @Override
    public void sendPosition(String positison, String latLon) {

    }

    @Override
    public void onListItemSelected(String value, int number) {
    }

    /**
     * Turns each row map into a chat bubble. Rows are recycled per view type, and a ChatHolder
     * cached in the view tag avoids repeated findViewById calls.
     */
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
            String createType = dataList.get(position).get("create_type");
            // A create_type of "0" maps to TYPE_FROM and "1" maps to TYPE_TO. A null create_type
            // throws, because String.endsWith does not accept null.
            return ("0".endsWith(createType) ? TYPE_FROM : TYPE_TO);
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of values getItemViewType returns, so that ListView only
            // offers a recycled view that was inflated from the same layout.
            return 2;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ChatHolder chatHolder = null;
            if (convertView == null) {
                chatHolder = new ChatHolder();
                // The two layouts share every child id except the head image, so both branches
                // fill the holder in the same way.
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
                        break;
                }
                convertView.setTag(chatHolder);
            } else {
                chatHolder = (ChatHolder) convertView.getTag();
            }
            // 显示创建时间
            chatHolder.createDate.setVisibility(View.VISIBLE);
            chatHolder.createDate.setText(dataList.get(position).get(
                    "create_date"));
            String headUrl = dataList.get(position).get("HeaderURL");
            if (!StringUtils.isBlank(headUrl)) {
                String fromHeader = Constants.serverAdd.replace("client", "downloadpic")
                        + "?url=" + headUrl + "&thumbnail=1";
                ImageLoader.getInstance(getActivity()).DisplayImage(fromHeader, chatHolder.headPic, false);
            } else {
                // A placeholder is set explicitly, because a recycled row would otherwise keep the
                // previous sender's avatar.
                chatHolder.headPic.setImageResource(R.drawable.widget_dface_loading);
            }
            chatHolder.personName.setText(dataList.get(position).get("Name"));
            // content_type 0 is text, 1 a picture, 2 voice and 3 a location. Each case sets the
            // visibility of all four content containers, since a recycled row may still show
            // another type. A missing or non-numeric value makes parseInt throw.
            switch (Integer.parseInt(dataList.get(position).get("content_type"))) {
                case 0:
                    if (getItemViewType(position) == TYPE_FROM) {
                        // Incoming and outgoing text use different colours, because the two bubble
                        // backgrounds differ.
                        chatHolder.contentText.setTextColor(getResources().getColor(R.color.chat_left_text));
                    } else {
                        chatHolder.contentText.setTextColor(getResources().getColor(R.color.chat_right_text));
                    }
                    // Emoticon codes in the stored text are converted into images before display.
                    chatHolder.contentText.setText(FaceConversionUtil.getInstace().getExpressionString(getActivity(), dataList.get(position).get("content").toString()));
                    chatHolder.contentText.setVisibility(View.VISIBLE);
                    chatHolder.picLayout.setVisibility(View.GONE);
                    chatHolder.mapView.setVisibility(View.GONE);
                    chatHolder.voiceLayout.setVisibility(View.GONE);
                    break;

                case 1:
                    chatHolder.contentPic.setImageResource(R.drawable.sms_default);

                    String imgName = dataList.get(position).get("content")
                            .toString();
                    // The thumbnail is loaded from the stored image name and scaled using the
                    // screen information.
                    chatHolder.contentPic.setImageDrawable(ImageUtils.getThumbNailDrawable(screenInfo, imgName));

                    // A new listener is set on every bind, so a recycled view always opens the
                    // picture of the row it currently shows.
                    chatHolder.contentPic.setOnClickListener(new ShowLargePicListener(position));
                    chatHolder.picLayout.setVisibility(View.VISIBLE);
                    chatHolder.mapView.setVisibility(View.GONE);
                    chatHolder.voiceLayout.setVisibility(View.GONE);
                    chatHolder.contentText.setVisibility(View.GONE);

                    break;

                case 2:
                    String voicePath = dataList.get(position).get("content");
                    // The voice path is kept in the view tag; VoiceOnclickListener reads it back
                    // from the tag to know which clip to play.
                    chatHolder.contentVoice.setTag(voicePath);
                    int playTime = CommonUtil.Mp3PlayTime(getActivity(), voicePath);
                    // playTime / 10 is rounded up. Example: playTime 23 gives 2.3, shown as 3';
                    // playTime 20 gives exactly 2, shown as 2'.
                    int showTime = (int) Math.ceil(playTime / 10f);
                    if (getItemViewType(position) == TYPE_FROM) {
                        chatHolder.leftPlayTime.setText("");
                        chatHolder.rightPlayTime.setText(showTime + "'");
                        // The padding grows with playTime, so longer clips draw a wider bubble. It
                        // goes on the right for incoming rows and on the left for outgoing rows,
                        // to match where the duration label sits.
                        chatHolder.contentVoice.setPadding(0, 0, playTime, 0);
                        // Frame 3 is the still icon; VoiceRunnable switches to frames 0 to 2 only
                        // while the clip plays.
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
                    chatHolder.mapView.setVisibility(View.GONE);
                    chatHolder.picLayout.setVisibility(View.GONE);
                    break;

                case 3:
                    chatHolder.locationInfo.setText(dataList.get(position).get("content"));
                    chatHolder.mapView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String content = dataList.get(position).get("content_big_img");
                            String[] temps = content.split(",");
                            if (temps != null && temps.length == 2) {
                                Intent intent = new Intent(getActivity(), PickOrShowMapActvity.class);
                                intent.putExtra("lat", NumberUtils.toDouble(temps[0]));
                                intent.putExtra("lon", NumberUtils.toDouble(temps[1]));
                                // The text shown in the bubble is also passed as the address label
                                // for the map screen.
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

        private class ShowLargePicListener implements View.OnClickListener {
            /**
             * Holds the row position captured at bind time; the map is looked up only when the
             * click happens.
             */
            int index = 0;

            public ShowLargePicListener(int position) {
                index = position;
            }

            @Override
            public void onClick(View v) {
                Map<String, String> map = dataList.get(index);
                Intent intent = new Intent();
                intent.putExtra("content", map.get("content"));
                // The viewer is always told create_type "1", whatever the row's own create_type
                // is.
                intent.putExtra("create_type", "1");
                intent.setClass(getActivity(), DailogActivity.class);
                startActivity(intent);
            }
        }

        /**
         * Holds the animation of the clip that was started last, so the next click or a completed
         * playback can stop that animation and restore the still icon.
         */
        private VoiceRunnable voiceRunnable;

        private class VoiceOnclickListener implements View.OnClickListener {
            boolean isComeMsg;

            public VoiceOnclickListener(boolean isComeMsg) {
                this.isComeMsg = isComeMsg;
            }

            @Override
            public void onClick(View v) {
                String voicePath = (String) v.getTag();
                if (voicePath != null) {
                    // The previous animation is stopped first, so only one bubble animates at a
                    // time.
                    if (voiceRunnable != null) {
                        voiceRunnable.removeRun(voiceRunnable);
                    }
                    voiceRunnable = new VoiceRunnable((ImageView) v, isComeMsg);
                    Uri playUri = Uri.parse(voicePath);
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        // The old player is released before a new one is created, so that two
                        // clips never play together.
                        player.release();
                        player = null;
                    }

                    if (playUri != null) {
                        // MediaPlayer.create returns null when the clip cannot be opened; start
                        // then throws, and the catch below shows the toast instead of crashing.
                        player = MediaPlayer.create(getActivity(), playUri);
                        try {
                            player.start();
                            // Passes the runnable itself, so that updatePlayerVUM stores it and
                            // can re-post it every frame.
                            voiceRunnable.updatePlayerVUM(voiceRunnable);
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // When the clip ends, the animation stops and the still frame
                                    // 3 icon is restored.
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
            public ImageView contentPic;
            public ImageView contentVoice;
            public TextView contentText;
            public TextView createDate;

            public LinearLayout voiceLayout;
            public TextView leftPlayTime;
            public TextView rightPlayTime;
            public LinearLayout picLayout;
            public TextView personName;
            public View mapView;
            public TextView locationInfo;
        }
    }

    /**
     * Animates one voice icon. Each call draws the frame for playVU, advances it and re-posts
     * itself 500 ms later, so frames 0 to 2 repeat every 1.5 s until removeRun is called.
     */
    class VoiceRunnable implements Runnable {
        final ImageView view;
        final boolean isComeMsg;
        /**
         * The runnable to re-post. It is set on the first updatePlayerVUM call and then reused on
         * every run.
         */
        VoiceRunnable voiceRun;

        public VoiceRunnable(ImageView view, boolean isComeMsg) {
            this.view = view;
            this.isComeMsg = isComeMsg;
        }

        @Override
        public void run() {
            // Each scheduled run draws one frame and posts the next, which keeps the loop going.
            updatePlayerVUM(voiceRun);
        }

        public void updatePlayerVUM(VoiceRunnable voiceRun) {
            this.voiceRun = voiceRun;
            if (isComeMsg) {
                if (playVU == 0) {
                    view.setImageResource(R.drawable.chat_accept0);
                } else if (playVU == 1) {
                    view.setImageResource(R.drawable.chat_accept1);
                } else if (playVU == 2) {
                    view.setImageResource(R.drawable.chat_accept2);
                }
            } else {
                if (playVU == 0) {
                    view.setImageResource(R.drawable.chat_sound0);
                } else if (playVU == 1) {
                    view.setImageResource(R.drawable.chat_sound1);
                } else if (playVU == 2) {
                    view.setImageResource(R.drawable.chat_sound2);
                }
            }
            // playVU is a fragment field shared by every VoiceRunnable, so a newly started clip
            // continues from the frame where the last animation stopped.
            playVU++;
            if (playVU > 2) {
                playVU = 0;
            }
            // Posts with the runnable stored in voiceRun; removeRun must be given the same object,
            // or the pending frame is not removed.
            mHandler.postDelayed(voiceRun, 500L);
        }

        public void removeRun(VoiceRunnable voiceRun) {
            // Removes only the frames still waiting in the queue, then sets the still icon for the
            // bubble's direction.
            mHandler.removeCallbacks(voiceRun);
            if (isComeMsg) {
                view.setImageResource(R.drawable.chat_accept3);
            } else {
                view.setImageResource(R.drawable.chat_sound3);
            }
        }
    }

    @Override
    public void sendImage(String imagePath) {
    }

    @Override
    public void sendVoice(String imagePath) {
    }

    @Override
    public void onDestroy() {
        // Stops the player if it is still playing, frees it and ends the icon animation when the
        // fragment is destroyed.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        // The null token clears every pending callback and message on this handler, not only the
        // animation frames.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
