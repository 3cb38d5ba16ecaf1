/*
 * Draws voice-message items in the chat list and handles playback, read status, deletion,
 * forwarding and saving to favorites. The constructor creates one voice handler that every item
 * bound by this provider shares, and registers the provider on the kit's event bus so that onEvent
 * receives voice-input status changes. newView inflates an item and caches its child views in a
 * ViewHolder. bindView reads that holder, styles the item as sent or received through rightSet or
 * leftSet, and attaches the tap and long-press handlers. A tap starts or stops playback through
 * the shared handler and records the playing content in mCurrentMessageContent, which
 * PlayListener.onStop posts on the bus and then clears.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.MsgReadDetailActivity;
import com.calvivik.view.ResendListActivity;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utils.IVoiceHandler;
import io.rong.imkit.widget.ArraysDialogFragment;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.PublicServiceProfile;
import io.rong.imlib.model.UserInfo;
import io.rong.message.VoiceMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tag binds this provider to VoiceMessage content, so the kit uses it to draw and summarize
 * those messages.
 */
@ProviderTag(messageContent = io.rong.message.VoiceMessage.class)
public class NewVoiceMessageItemProvider extends IContainerItemProvider.MessageProvider<VoiceMessage> {

    /**
     * Child views of one inflated item. newView stores the holder as the view's tag, and bindView
     * and the tap handler read it back by casting getTag().
     */
    class ViewHolder {
        TextView left;
        TextView right;
        TextView tv_readstatus;
        ImageView img;
        ImageView unread;
    }

    /**
     * One player shared by every item. Its current play URI decides which bubble shows a running
     * animation when items are bound.
     */
    IVoiceHandler mVoiceHandler;
    /**
     * Set when a tap starts playback. PlayListener.onStop posts it on the event bus and then
     * resets it to null.
     */
    MessageContent mCurrentMessageContent;
    /**
     * Assigned in newView, so the click handlers and popups use the context of the most recent
     * inflation. It stays null until newView has run once.
     */
    private Context context;

    /**
     * The constructor's context only feeds the voice handler. Registering on the bus is what makes
     * onEvent(VoiceInputOperationEvent) receive status changes.
     */
    public NewVoiceMessageItemProvider(Context context) {
        mVoiceHandler = new IVoiceHandler.VoiceHandler(context);
        mVoiceHandler.setPlayListener(new PlayListener());
        RongContext.getInstance().getEventBus().register(this);
    }

    /**
     * Holds the last status from onEvent. While it equals STATUS_INPUTING, a tap only stops any
     * playback and never starts it.
     */
    private int voiceInputOperationStatus = Event.VoiceInputOperationEvent.STATUS_DEFAULT;

    @Override
    public View newView(Context context, ViewGroup group) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.rc_item_voice_message, null);

        ViewHolder holder = new ViewHolder();

        holder.left = (TextView) view.findViewById(R.id.rc_left);
        // This id comes from the kit's R class, not the app's R. Every other id here comes from
        // the app's R.
        holder.tv_readstatus = (TextView) view.findViewById(io.rong.imkit.R.id.tv_readstatus);
        holder.right = (TextView) view.findViewById(R.id.rc_right);
        holder.img = (ImageView) view.findViewById(R.id.rc_img);
        holder.unread = (ImageView) view.findViewById(R.id.rc_voice_unread);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final View v, int position, final VoiceMessage content, final UIMessage message) {
        final ViewHolder holder = (ViewHolder) v.getTag();

        // The bubble width grows with the clip length: (60 + 2 × seconds) dp, converted to pixels
        // by the screen density. For example, 10 s at density 2.0 gives (60 + 20) × 2 = 160 px.
        ViewGroup.LayoutParams p = holder.img.getLayoutParams();
        float density = v.getResources().getDisplayMetrics().density;
        p.width = (int) ((60 + content.getDuration() * 2) * density);

        // The value stored under "ryudid" is appended after "|" to Constants.contactItem.id. The
        // result is the account id that the sender and target checks below compare against.
        String RYudid = EMobileApplication.mPref.getString("ryudid", "");

        String udid = null;
        View parent = null;
        // The ancestor lookup and the JSON parse share one try. A failure in either one is only
        // printed, and udid and parent keep whatever values they had reached.
        try {
            // the message item's outer container
            parent = (View) v.getParent().getParent().getParent().getParent();
            // The extra must be JSON that carries "msg_id". This id is what the read-status
            // helpers receive.
            JSONObject json = new JSONObject(content.getExtra());
            udid = ActivityUtil.getDataFromJson(json, "msg_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent messages show their duration on the left, never show the unread dot, and use the
        // sent-side bubble from rightSet.
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.left.setText(content.getDuration() + "\"");
            holder.left.setVisibility(View.VISIBLE);
            holder.right.setVisibility(View.GONE);
            holder.unread.setVisibility(View.GONE);
            rightSet(holder, content);
            parent.setVisibility(View.VISIBLE);
            // If both the sender and the target equal this account's own "id|ryudid", the message
            // went to oneself, so the read label stays hidden. Otherwise setSendMsgReadStatus
            // fills in the label from msg_id, the conversation type and the target.
            if (message.getSenderUserId().equals(Constants.contactItem.id + "|" + RYudid) && message.getTargetId().equals(Constants.contactItem.id + "|" + RYudid)) {
                holder.tv_readstatus.setVisibility(View.GONE);
            } else {
                holder.tv_readstatus.setVisibility(View.VISIBLE);
                ActivityUtil.setSendMsgReadStatus(holder.tv_readstatus, udid, message.getConversationType(), message.getTargetId());
            }
        } else {
            // A received message whose sender is this account's own id stays hidden, and bindView
            // returns early. No click listeners are attached to such an item on this pass.
            parent.setVisibility(View.GONE);
            if (message.getSenderUserId().equals(Constants.contactItem.id + "|" + EMobileApplication.mPref.getString("ryudid", ""))) {
                parent.setVisibility(View.GONE);
                return;
            } else {
                parent.setVisibility(View.VISIBLE);
                holder.right.setText(content.getDuration() + "\"");
                holder.right.setVisibility(View.VISIBLE);
                holder.left.setVisibility(View.GONE);
                // The dot stays visible until the received status is marked as listened. The tap
                // handler does that when playback starts.
                if (!message.getReceivedStatus().isListened())
                    holder.unread.setVisibility(View.VISIBLE);
                else
                    holder.unread.setVisibility(View.GONE);
                // Received clips align their icon to the start. rightSet sets FIT_END for sent
                // clips.
                holder.img.setScaleType(ImageView.ScaleType.FIT_START);
                leftSet(holder, content);
                holder.tv_readstatus.setVisibility(View.GONE);
                // Every bind of a visible received item passes msg_id and the sender to
                // checkReciveMsgReadStatus. A tap on the clip does the same again.
                ActivityUtil.checkReciveMsgReadStatus(udid, message.getSenderUserId());
            }
        }

        // Tapping the read label opens MsgReadDetailActivity only in DISCUSSION conversations. The
        // msg_id goes along as "Msg_Only_UUID". In other conversation types the click does
        // nothing.
        holder.tv_readstatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.getConversationType() == Conversation.ConversationType.DISCUSSION) {
                    Intent intent = new Intent();
                    try {
                        JSONObject contentJson = new JSONObject(content.getExtra());
                        String msg_uuid = ActivityUtil.getDataFromJson(contentJson, "msg_id");

                        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called
                        // from a context that is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("Msg_Only_UUID", msg_uuid);
                        intent.setClass(context, MsgReadDetailActivity.class);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // A tap has three outcomes. During voice input, any playing clip is stopped and the bubble
        // gets a fresh, unstarted animation drawable. Tapping the clip that is already playing
        // stops it. Tapping any other clip plays it, marks it as listened and starts its
        // animation.
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                    try {
                        JSONObject contentJson = new JSONObject(content.getExtra());
                        String udid = ActivityUtil.getDataFromJson(contentJson, "msg_id");
                        ActivityUtil.checkReciveMsgReadStatus(udid, message.getSenderUserId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The holder comes from the outer bound view v, and it shadows the holder captured
                // when the item was bound.
                ViewHolder holder = (ViewHolder) v.getTag();
                if (voiceInputOperationStatus == Event.VoiceInputOperationEvent.STATUS_INPUTING) {
                    if (mVoiceHandler.getCurrentPlayUri() != null) {
                        AnimationDrawable animation;
                        if (message.getMessageDirection() == Message.MessageDirection.SEND)
                            animation = (AnimationDrawable) v.getContext().getResources().getDrawable(R.drawable.rc_an_voice_sent);
                        else
                            animation = (AnimationDrawable) v.getContext().getResources().getDrawable(R.drawable.rc_an_voice_receive);
                        holder.img.setImageDrawable(animation);
                        mVoiceHandler.stop();
                    }
                } else {
                    // The URIs must be equal for the tap to count as the same clip. Comparing them
                    // is how a second tap on a playing bubble becomes a stop.
                    if (mVoiceHandler.getCurrentPlayUri() != null && mVoiceHandler.getCurrentPlayUri().equals(content.getUri())) {
                        mVoiceHandler.stop();
                    } else {
                        AnimationDrawable animation;
                        if (message.getMessageDirection() == Message.MessageDirection.SEND)
                            animation = (AnimationDrawable) v.getContext().getResources().getDrawable(R.drawable.rc_an_voice_sent);
                        else
                            animation = (AnimationDrawable) v.getContext().getResources().getDrawable(R.drawable.rc_an_voice_receive);
                        holder.img.setImageDrawable(animation);
                        holder.unread.setVisibility(View.GONE);
                        // The listened flag is set on this message object before it is persisted,
                        // so a later bind from the same UIMessage hides the unread dot.
                        message.getReceivedStatus().setListened();
                        RongIM.getInstance().setMessageReceivedStatus(message
                                .getMessageId(), message.getReceivedStatus(), null);
                        // Posts MessageListenedEvent with the conversation type, target and
                        // message id, so other bus subscribers see that the clip was listened to.
                        RongContext.getInstance().getEventBus().post(new Event.MessageListenedEvent(message
                                .getConversationType(), message.getTargetId(), message.getMessageId()));
                        mVoiceHandler.play(v.getContext(), content.getUri(), 0);
                        // The content is remembered so that PlayListener.onStop can post it when
                        // playback ends.
                        mCurrentMessageContent = content;
                        animation.start();
                    }
                }
            }
        });

        // A long press opens a full-screen popup offering delete, forward and favorite, with copy
        // hidden. Tapping the popup's root view closes it, and the handler returns true so the
        // press is consumed.
        holder.img.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View view = View.inflate(context, R.layout.rong_conversation_popup, null);

                // The popup is MATCH_PARENT in both directions and focusable, so it covers the
                // window and takes input while it is open.
                final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pop != null) {
                            pop.dismiss();
                        }
                    }
                });

                pop.setOutsideTouchable(true);
                pop.setFocusable(true);
                // On older Android versions, a PopupWindow with no background drawable does not
                // close on outside touches or Back, so an empty BitmapDrawable is set.
                pop.setBackgroundDrawable(new BitmapDrawable());

                view.findViewById(R.id.bt_delete_msg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletes only this one message, by its id, through the IM client, then
                        // closes the popup.
                        int[] messageIds = new int[1];
                        messageIds[0] = message.getMessageId();
                        RongIM.getInstance().getRongIMClient().deleteMessages(messageIds);
                        pop.dismiss();
                    }
                });


                // A voice clip has no text, so the copy entry is hidden.
                view.findViewById(R.id.ll_copy).setVisibility(View.GONE);

                view.findViewById(R.id.bt_resend_msg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(context, ResendListActivity.class);
                        // The whole VoiceMessage goes to ResendListActivity as the "content_msg"
                        // extra.
                        intent.putExtra("content_msg", content);
                        context.startActivity(intent);
                        pop.dismiss();
                    }
                });

                //	收藏
                view.findViewById(R.id.ll_collection).setVisibility(View.VISIBLE);
                // The favorite handler builds the upload fields from the message. It then runs
                // ActivityUtil.UpCollectionMsgData off the click through EMobileTask.doAsync. On a
                // true result it shows a success toast; on false or on an exception it shows the
                // failure toast. Every outcome closes the popup.
                view.findViewById(R.id.bt_collection_bt).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //                  1.提交服务器
                        //                  2.关闭窗口
                        //                  3.弹出提示提交结果
                        String RYId = message.getSenderUserId();
                        // The user id is the part of the sender id before the first "|". For
                        // example, "1234|abcd" gives "1234".
                        int index = RYId.indexOf("|");
                        final String userId = RYId.substring(0, index);
                        final Map<String, String> mapData = new HashMap<>();
                        final Uri uri = content.getUri();
                        // The audio file at the URI's path is Base64-encoded by the helper and
                        // sent as contentHtml.
                        String content_html = ActivityUtil.imageToBase64(uri.getPath());
                        // The extra is JSON built by string concatenation. For example, a
                        // 12-second clip gives {"duration":"12"}.
                        String extra = "{\"duration\":\"" + content.getDuration() + "\"}";

                        mapData.put("favid", "");
                        mapData.put("favtype", "6");    //      语音
                        mapData.put("msgobjname", message.getObjectName());
                        mapData.put("senderid", userId);
                        mapData.put("sendtime", message.getSentTime() + "");
                        mapData.put("extra", extra);
                        mapData.put("contentHtml", content_html);

                        EMobileTask.doAsync(context, null,
                                context.getString(R.string.doc_net_request), new Callable<Boolean>() {
                                    @Override
                                    public Boolean call() throws Exception {
                                        // Runs inside the Callable passed to doAsync. Its Boolean
                                        // result picks the toast in the callback below.
                                        return ActivityUtil.UpCollectionMsgData(mapData, Constants.contactItem.id);
                                    }
                                }, new Callback<Boolean>() {
                                    @Override
                                    public void onCallback(Boolean pCallbackValue) {
                                        if (pCallbackValue) {
                                            Toast.makeText(context, context.getString(R.string.doc_favorite_success), Toast.LENGTH_SHORT).show();
                                        } else
                                            Toast.makeText(context, context.getString(R.string.collection_falied), Toast.LENGTH_SHORT).show();
                                        pop.dismiss();
                                    }
                                }, new Callback<Exception>() {
                                    @Override
                                    public void onCallback(Exception pCallbackValue) {
                                        Toast.makeText(context, context.getString(R.string.collection_falied), Toast.LENGTH_SHORT).show();
                                        pop.dismiss();
                                    }
                                }, false, true);
                    }
                });


                // The cast to Activity means newView's context must be an Activity for a long
                // press to work.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive() && ((Activity) context).getCurrentFocus() != null) {
                    // Hides the soft keyboard using the window token of the activity's focused
                    // view; skipped when no view has focus.
                    imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // The popup is centred in the window of the long-pressed view.
                pop.showAtLocation(v, Gravity.CENTER, 0, 0);
                // Returning true consumes the long press.
                return true;
            }
        });
    }

    /**
     * Styles a sent item. If the shared handler is playing this clip, it shows a running
     * animation; otherwise it shows the static icon. Because every bind reapplies this, a recycled
     * view does not keep another item's animation.
     */
    private void rightSet(ViewHolder holder, VoiceMessage voice) {
        if (mVoiceHandler.getCurrentPlayUri() != null && mVoiceHandler.getCurrentPlayUri().equals(voice.getUri())) {
            AnimationDrawable animation = (AnimationDrawable) holder.img.getResources().getDrawable(R.drawable.rc_an_voice_sent);
            holder.img.setImageDrawable(animation);
            animation.start();
        } else {
            holder.img.setImageDrawable(holder.img.getResources().getDrawable(R.drawable.rc_ic_voice_sent));
        }

        holder.img.setScaleType(ImageView.ScaleType.FIT_END);
        holder.img.setBackgroundResource(R.drawable.rc_ic_bubble_right);
    }

    /**
     * The received-side counterpart of rightSet, with the left bubble. The caller sets the scale
     * type before calling it.
     */
    private void leftSet(ViewHolder holder, VoiceMessage voice) {
        if (mVoiceHandler.getCurrentPlayUri() != null && mVoiceHandler.getCurrentPlayUri().equals(voice.getUri())) {
            AnimationDrawable animation = (AnimationDrawable) holder.img.getResources().getDrawable(R.drawable.rc_an_voice_receive);
            holder.img.setImageDrawable(animation);
            animation.start();
        } else {
            holder.img.setImageDrawable(holder.img.getResources().getDrawable(R.drawable.rc_ic_voice_receive));
        }

        holder.img.setBackgroundResource(R.drawable.rc_ic_bubble_left);
    }

    /**
     * Taps on the item body do nothing. Playback is handled by the listener on the voice image.
     */
    @Override
    public void onItemClick(View view, int position, VoiceMessage content, UIMessage message) {

    }

    /**
     * Opens a dialog titled with the sender's name and one delete entry. For public-service
     * conversations, the name comes from the message's user info or else the cached public-service
     * profile. For other conversations, it comes from the message's user info or else the cached
     * info of the sender. The name can stay null if no lookup finds it.
     */
    @Override
    public void onItemLongClick(View view, int position, VoiceMessage content, UIMessage message) {

        String name = null;

        if (message.getConversationType().getName().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE.getName())
                || message.getConversationType().getName().equals(Conversation.ConversationType.PUBLIC_SERVICE.getName())) {

            if (message.getUserInfo() != null)
                name = message.getUserInfo().getName();
            else {
                // Turns the conversation type's numeric value into a public-service type, which
                // the profile lookup needs together with the target id.
                Conversation.PublicServiceType publicServiceType = Conversation.PublicServiceType.setValue(message.getConversationType().getValue());
                PublicServiceProfile info = RongUserInfoManager.getInstance().getPublicServiceProfile(publicServiceType, message.getTargetId());

                if (info != null) {
                    name = info.getName();
                }
            }

        } else {
            UserInfo userInfo = message.getUserInfo();

            if (userInfo == null)
                userInfo = RongUserInfoManager.getInstance().getUserInfo(message.getSenderUserId());
            if (userInfo != null) {
                name = userInfo.getName();
            }
        }

        String[] items = new String[]{view.getContext().getResources().getString(R.string.rc_dialog_item_message_delete)};

        ArraysDialogFragment.newInstance(name, items).setArraysDialogItemListener(new ArraysDialogFragment.OnArraysDialogItemListener() {
            @Override
            public void OnArraysDialogItemClick(DialogInterface dialog, int which) {
                // Index 0 is the only item, the delete entry.
                if (which == 0) {
                    RongIM.getInstance().deleteMessages(new int[]{message.getMessageId()}, null);
                }
            }
        }).show(((FragmentActivity) view.getContext()).getSupportFragmentManager());
    }

    @Override
    public Spannable getContentSummary(VoiceMessage data) {
        SpannableString spannableString = new SpannableString(RongContext.getInstance().getString(R.string.rc_message_content_voice));

        return spannableString;
    }

    /**
     * The event bus calls this on voice-input status changes. Entering STATUS_INPUTING stops any
     * playing clip. Every other status is stored as STATUS_DEFAULT, so the field only ever holds
     * those two values.
     */
    public void onEvent(Event.VoiceInputOperationEvent operation) {
        voiceInputOperationStatus = operation.getStatus();

        if (voiceInputOperationStatus == Event.VoiceInputOperationEvent.STATUS_INPUTING) {

            if (mVoiceHandler.getCurrentPlayUri() != null) {
                mVoiceHandler.stop();
            }
        } else {
            voiceInputOperationStatus = Event.VoiceInputOperationEvent.STATUS_DEFAULT;
        }
    }

    /**
     * Callbacks from the shared voice handler. onPlay keeps the Activity's decor view in mParent,
     * and onStop posts the last started content on the bus.
     */
    class PlayListener implements IVoiceHandler.OnPlayListener {

        @Override
        public void onPlay(Context context, boolean storageExist, int playStatus) {
            if (context instanceof Activity) {
                mParent = ((Activity) context).getWindow().getDecorView();
            }
        }

        @Override
        public void onStop() {
            // The field is cleared right after posting, so it again means "nothing started from a
            // tap".
            RongContext.getInstance().getEventBus().post(mCurrentMessageContent);
            mCurrentMessageContent = null;
        }

        @Override
        public void onCover(boolean limited) {
        }

        @Override
        public void onFinish() {
        }

        View mParent;

    }
}
