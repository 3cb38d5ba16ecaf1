/*
 * Renders public-notice chat messages in a RongIM conversation list and attaches the actions a
 * user can take on them. newView inflates the text-message layout and stores a ViewHolder as the
 * view's tag, and bindView reads that tag back, so the two must stay paired. bindView reads
 * "msg_id" from the message's JSON extra and uses it for read status. It then wires a read-detail
 * tap, a long-press popup (copy, delete, resend, collect) and a touch counter. The context
 * captured in newView is the one every listener later uses to start activities, reach system
 * services and show toasts.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.MsgReadDetailActivity;
import com.calvivik.view.ResendListActivity;
import com.calvivik.view.rongmessage.RCPublicNoticeMessage;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utils.AndroidEmoji;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The annotation ties this provider to RCPublicNoticeMessage content, so the kit hands messages of
 * that type to it.
 */
@ProviderTag(messageContent = RCPublicNoticeMessage.class
)
public class NoticeMessageItemProvider extends IContainerItemProvider.MessageProvider<RCPublicNoticeMessage> {
    /**
     * Overwritten on each newView call and read by all listeners created in bindView; it is null
     * until newView has run once.
     */
    private Context context;

    /**
     * Caches the views found in newView so bindView needs no repeated lookups; parent receives the
     * left or right bubble background.
     */
    class ViewHolder {
        TextView message;
        TextView tv_readstatus;
        View parent;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        this.context = context;
        // Inflated with a null parent, so the group's layout params are not applied to the root
        // here.
        View view = LayoutInflater.from(context).inflate(R.layout.rc_item_txtmsg, null);

        ViewHolder holder = new ViewHolder();
        holder.parent = view.findViewById(R.id.parent);

        holder.message = (TextView) view.findViewById(R.id.tv_ding_txt);

        holder.tv_readstatus = (TextView) view.findViewById(R.id.tv_readstatus);

        // Linkify.ALL makes URLs, emails, phone numbers and map addresses into links, and
        // LinkMovementMethod makes them clickable; both also make the TextView keep its text as a
        // Spannable, which bindView relies on.
        holder.message.setAutoLinkMask(Linkify.ALL);
        holder.message.setMovementMethod(LinkMovementMethod.getInstance());

        view.setTag(holder);
        return view;
    }


    @Override
    public void bindView(final View view, final int position, final RCPublicNoticeMessage contentMsg, final UIMessage uiMessage) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Stays null when the extra is missing or not valid JSON; the exception is only logged,
        // and the null still reaches the read-status helpers below.
        String uuid = null;
        try {
            JSONObject jsonObject = new JSONObject(contentMsg.getExtra());
            uuid = ActivityUtil.getDataFromJson(jsonObject, "msg_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent messages get the right bubble and have tv_readstatus filled for this conversation;
        // received ones get the left bubble and only trigger a status check for the sender, with
        // no text set on tv_readstatus here.
        if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.parent.setBackgroundResource(com.calvivik.pad.R.drawable.chat_to_bg_normal_right);

            ActivityUtil.setSendMsgReadStatus(holder.tv_readstatus, uuid, uiMessage.getConversationType(), uiMessage.getTargetId());
        } else {
            holder.parent.setBackgroundResource(com.calvivik.pad.R.drawable.chat_to_bg_normal_left);
            ActivityUtil.checkReciveMsgReadStatus(uuid, uiMessage.getSenderUserId());
        }
        // Listeners are replaced on every bind, so a recycled view never keeps the previous
        // message's handlers. Taps act only in discussion conversations: msg_id is parsed again
        // from the extra and passed to MsgReadDetailActivity as "Msg_Only_UUID".
        holder.tv_readstatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (uiMessage.getConversationType() == Conversation.ConversationType.DISCUSSION) {
                    Intent intent = new Intent();
                    try {
                        JSONObject jsonObject = new JSONObject(contentMsg.getExtra());
                        String uuid = ActivityUtil.getDataFromJson(jsonObject, "msg_id");
                        intent.putExtra("Msg_Only_UUID", uuid);
                        intent.setClass(context, MsgReadDetailActivity.class);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Each long press builds a fresh popup; a tap anywhere on its content dismisses it, and
        // each action button dismisses it after acting.
        holder.message.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View v) {
                View contentView = View.inflate(context, com.calvivik.pad.R.layout.rong_conversation_popup, null);
                // Sized MATCH_PARENT and focusable, so the popup covers the window and its content
                // view catches the dismissing tap.
                final PopupWindow pop = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pop != null) pop.dismiss();
                    }
                });

                pop.setOutsideTouchable(true);
                pop.setFocusable(true);
                // On older Android versions a PopupWindow needs a non-null background before
                // outside touches and the back key will dismiss it.
                pop.setBackgroundDrawable(new BitmapDrawable());
                contentView.findViewById(com.calvivik.pad.R.id.bt_copy_msg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Only the plain content text is copied, not the extra metadata.
                        clipboardManager.setText(contentMsg.getContent());
                        pop.dismiss();
                    }
                });

                contentView.findViewById(com.calvivik.pad.R.id.bt_delete_msg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // deleteMessages takes an array of local message ids; here it holds the
                        // single id of this message.
                        int messageIds[] = new int[1];
                        messageIds[0] = uiMessage.getMessageId();
                        RongIM.getInstance().getRongIMClient().deleteMessages(messageIds);

                        pop.dismiss();
                    }
                });
                contentView.findViewById(com.calvivik.pad.R.id.bt_resend_msg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(context, ResendListActivity.class);
                        // putExtra accepts the whole content object, so RCPublicNoticeMessage must
                        // be Parcelable or Serializable for this line to compile.
                        intent.putExtra("content_msg", contentMsg);
                        context.startActivity(intent);
                        pop.dismiss();
                    }
                });

                View ll_collection = contentView.findViewById(com.calvivik.pad.R.id.ll_collection);
                ll_collection.setVisibility(View.VISIBLE);
                contentView.findViewById(com.calvivik.pad.R.id.bt_collection_bt).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String RYId = uiMessage.getSenderUserId();
                        // The sender id is split at its first '|', and only the part before it is
                        // used; for example, "1024|abc" gives "1024".
                        int loc = RYId.indexOf("|");
                        final String userId = RYId.substring(0, loc);


                        // Form fields for the collection request: the content text, an empty
                        // favid, a fixed favtype, the message object name, the sender and the send
                        // time as a millisecond string.
                        final Map<String, String> mapData = new HashMap<String, String>();
                        mapData.put("content", contentMsg.getContent());
                        mapData.put("favid", "");

                        mapData.put("favtype", "6");
                        mapData.put("msgobjname", uiMessage.getObjectName());

                        mapData.put("senderid", userId);
                        mapData.put("sendtime", uiMessage.getSentTime() + "");
                        // EMobileTask runs the upload with a progress message. The result callback
                        // toasts success or failure from the returned Boolean, and the error
                        // callback toasts failure; both dismiss the popup.
                        EMobileTask.doAsync(context, null, context.getString(com.calvivik.pad.R.string.doc_net_request), new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws Exception {
                                // Uploads under the id held in Constants.contactItem.
                                return ActivityUtil.UpCollectionMsgData(mapData, Constants.contactItem.id);
                            }
                        }, new Callback<Boolean>() {
                            @Override
                            public void onCallback(Boolean pCallbackValue) {
                                if (pCallbackValue) {
                                    Toast.makeText(context, context.getString(com.calvivik.pad.R.string.doc_favorite_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, context.getString(com.calvivik.pad.R.string.collection_falied), Toast.LENGTH_SHORT).show();
                                }
                                pop.dismiss();
                            }
                        }, new Callback<Exception>() {
                            @Override
                            public void onCallback(Exception pException) {
                                Toast.makeText(context, context.getString(com.calvivik.pad.R.string.collection_falied), Toast.LENGTH_SHORT).show();
                                pop.dismiss();
                            }
                        }, false, true);
                    }
                });

                // Shown centered with zero offsets; being MATCH_PARENT it fills the window.
                pop.showAtLocation(contentView, Gravity.CENTER, 0,0);
                // After showing the popup, any open soft keyboard is hidden.
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusView = ((Activity) context).getCurrentFocus();
                if (inputMethodManager.isActive() && focusView != null) {
                    // Needs the context to be an Activity; skipped when no view has focus.
                    inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Returning false leaves the long press unconsumed, so the view's normal click
                // handling can still run when the finger lifts.
                return false;
            }
        });
        // Counts ACTION_DOWN events and records the time of the first and second press, then
        // resets all three fields after each second press. Returning false leaves touches to the
        // link movement method and to long-click detection.
        holder.message.setOnTouchListener(new View.OnTouchListener() {
            // Held in the anonymous listener, so each bind starts from a zero count.
            int firClick, secClick;
            int count = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    count++;
                    if (count == 1) {
                        // Casting to int truncates the clock, but the difference of two truncated
                        // readings is still the true gap while that gap is under about 24 days.
                        firClick = (int) System.currentTimeMillis();
                    } else if (count == 2) {
                        secClick = (int) System.currentTimeMillis();
                        if (secClick - firClick < 1000) {
                        }
                        count = 0;
                        firClick = 0;
                        secClick = 0;
                    }
                }
                return false;
            }
        });


        // White text is set on every bind, whatever the message direction.
        holder.message.setTextColor(context.getResources().getColor(android.R.color.white));
        holder.message.setText(contentMsg.getContent());
        // The Spannable cast holds because of the autolink mask and movement method set in
        // newView; AndroidEmoji.ensure then applies emoji spans to that text in place.
        AndroidEmoji.ensure((Spannable) holder.message.getText());



    }

    @Override
    public Spannable getContentSummary(RCPublicNoticeMessage data) {
        // The list summary ignores the data and shows the localized notice string in 【】 brackets;
        // resources come from the application singleton because no context is passed in.
        return new SpannableString("【" +
                EMobileApplication.mApplication.getResources().getString(
                        com.calvivik.pad.R.string.notice) + "】");
    }

    /**
     * Left empty because tap and long-press handling is attached directly to the views in
     * bindView.
     */
    @Override
    public void onItemClick(View view, int position, RCPublicNoticeMessage content, UIMessage message) {

    }

    @Override
    public void onItemLongClick(View view, int position, RCPublicNoticeMessage content, UIMessage message) {
    }
}
