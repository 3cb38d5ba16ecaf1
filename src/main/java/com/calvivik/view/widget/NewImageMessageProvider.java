/*
 * Renders image chat messages in the Rong IM conversation list in place of the stock image item
 * provider. newView inflates the bubble layout and caches its child views in a ViewHolder stored
 * as the view's tag. bindView reads that holder for each row: it sets the bubble side and the
 * read-status label, hides rows the current account sent to itself from the receive side, loads
 * the thumbnail, shows upload progress, and attaches tap and long-press handlers. The long-press
 * popup offers delete, forward and favourite; favourite builds a form map and posts it on a
 * background task through EMobileTask. Every handler uses the context captured in newView, so
 * newView has to run before any bindView.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.ImagePagerActivity;
import com.calvivik.view.MsgReadDetailActivity;
import com.calvivik.view.ResendListActivity;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.ImageMessageItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 显示图片消息.
 * <p/>
 */
@ProviderTag(messageContent = ImageMessage.class)
public class NewImageMessageProvider extends ImageMessageItemProvider {
    /**
     * Set on each newView call and read by every click handler, toast and keyboard call; a
     * provider instance holds only the most recently passed context.
     */
    private Context context;

    /**
     * Inflates without attaching to the group and caches the four child lookups in the tag;
     * tv_readstatus and fl_image_content use the IM library's R ids rather than the app's.
     */
    @Override
    public View newView(Context context, ViewGroup group) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.rc_item_image_message, null);
        ViewHolder holder = new ViewHolder();
        holder.message = (TextView) view.findViewById(R.id.rc_msg);
        holder.img = (AsyncImageView) view.findViewById(R.id.rc_img);
        holder.tv_readstatus = (TextView) view.findViewById(io.rong.imkit.R.id.tv_readstatus);
        holder.fl_image_content = (android.widget.FrameLayout) view.findViewById(io.rong.imkit.R.id.fl_image_content);
        view.setTag(holder);
        return view;
    }

    /**
     * Rows are recycled for other messages, so the read label, bubble background, progress label
     * and row visibility are set again on every bind.
     */
    @Override
    public void bindView(View v, int position, ImageMessage content, UIMessage message) {
        final ViewHolder holder = (ViewHolder) v.getTag();
        // Hidden first so a recycled row never keeps a stale label; only the branch for sent
        // messages to other users shows it again.
        holder.tv_readstatus.setVisibility(View.GONE);
        // Suffix joined to Constants.contactItem.id with "|" gives the current account's IM user
        // id, e.g. id "42" and suffix "abc" give "42|abc".
        String RYudid =EMobileApplication.mPref.getString("ryudid", "");
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.fl_image_content.setBackgroundResource(R.drawable.rc_ic_bubble_no_right);
        } else {
            holder.fl_image_content.setBackgroundResource(R.drawable.rc_ic_bubble_no_left);
        }
        View parent = null;
        String uuid = null;
        // parent is assigned before the JSON parse, so bad or missing extra JSON still leaves
        // parent set and only uuid stays null.
        try {
            // Four getParent hops reach the enclosing row container, so the whole row, not only
            // the bubble, can be shown or hidden.
            parent=(View) v.getParent().getParent().getParent().getParent();
            JSONObject obj = new JSONObject(content.getExtra());
            uuid = ActivityUtil.getDataFromJson(obj, "msg_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            //发送
            parent.setVisibility(View.VISIBLE);
            // Sender and target both equal to the current account's id means a message sent to
            // oneself, which gets no read status.
            if(message.getSenderUserId().equals(Constants.contactItem.id + "|" + RYudid) && message.getTargetId().equals(Constants.contactItem.id + "|" + RYudid)){
                //发给自己的消息
                holder.tv_readstatus.setVisibility(View.GONE);
            }else{
                holder.tv_readstatus.setVisibility(View.VISIBLE);
                // The label's text comes from ActivityUtil using the msg_id from extra, the
                // conversation type and the target id.
                ActivityUtil.setSendMsgReadStatus(holder.tv_readstatus,uuid,message.getConversationType(),message.getTargetId());
            }
        } else {
            //接收
            parent.setVisibility(View.GONE);
            holder.tv_readstatus.setVisibility(View.GONE);
            // A received message whose sender is the current account is hidden and binding stops
            // here, so no thumbnail, progress or handlers are set for that row.
            if(message.getSenderUserId().equals(Constants.contactItem.id + "|" + EMobileApplication.mPref.getString("ryudid",""))){
                parent.setVisibility(View.GONE);
                return;
            }else {
                parent.setVisibility(View.VISIBLE);
                // Any other incoming message has its read state checked by msg_id and sender.
                ActivityUtil.checkReciveMsgReadStatus(uuid, message.getSenderUserId());
            }
        }
        holder.img.setResource(content.getThumUri());

        int progress = message.getProgress();
        Message.SentStatus status = message.getSentStatus();
        // Progress text shows only while sending and under 100: 0 gives the waiting text, 37 gives
        // "37%"; 100 or any other status hides the label.
        if (Message.SentStatus.SENDING.equals(status) && progress < 100) {
            if (progress == 0) {
                holder.message.setText("等待中");
            } else {
                holder.message.setText(progress + "%");
            }
            holder.message.setVisibility(View.VISIBLE);
        } else {
            holder.message.setVisibility(View.GONE);
        }

        // Opens the read-detail screen only in discussion conversations; a tap in other
        // conversation types does nothing. extra is parsed again here instead of reusing the bound
        // uuid.
        holder.tv_readstatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.getConversationType() == Conversation.ConversationType.DISCUSSION) {
                    Intent intent = new Intent();
                    try {
                        JSONObject obj = new JSONObject(content.getExtra());
                        String msg_uuid = ActivityUtil.getDataFromJson(obj, "msg_id");

                        intent.putExtra("Msg_Only_UUID", msg_uuid);
                        intent.setClass(context, MsgReadDetailActivity.class);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The whole UIMessage is passed as the current item along with target and conversation
        // type, so the pager can place this image among the conversation's images.
        holder.fl_image_content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImagePagerActivity.class);
                intent.putExtra("targetId", message.getTargetId());
                intent.putExtra("conversationType", message.getConversationType());
                intent.putExtra("currMessage", message);
                context.startActivity(intent);
            }
        });

        // Builds a full-screen focusable popup; a tap anywhere on its root dismisses it. Returning
        // true consumes the long press so no click follows it.
        holder.fl_image_content.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View view = View.inflate(context, R.layout.rong_conversation_popup, null);
                final PopupWindow pop = new PopupWindow(view,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT, true);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pop != null) {
                            pop.dismiss();
                        }
                    }
                });
                pop.setOutsideTouchable(true);
                pop.setFocusable(true);
                // PopupWindow needs a background drawable for outside touches to reach its dismiss
                // handling.
                pop.setBackgroundDrawable(new BitmapDrawable());

                // The ll_copy section is hidden for images; the rich-content provider hides
                // ll_resend_layout instead.
                View ll_resend_layout = view.findViewById(R.id.ll_copy);
                ll_resend_layout.setVisibility(View.GONE);

                View bt_delete_msg = view.findViewById(R.id.bt_delete_msg);
                bt_delete_msg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletes by the local message id through the IM client, then closes the
                        // popup.
                        int[] messageIds = new int[1];
                        messageIds[0] = message.getMessageId();
                        RongIM.getInstance().getRongIMClient().deleteMessages(messageIds);
                        pop.dismiss();
                    }
                });

                View bt_resend_msg = view.findViewById(R.id.bt_resend_msg);
                bt_resend_msg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Forwarding hands the ImageMessage content itself to ResendListActivity.
                        Intent intent = new Intent();
                        intent.setClass(context, ResendListActivity.class);
                        intent.putExtra("content_msg", content);
                        context.startActivity(intent);
                        pop.dismiss();
                    }
                });

                View ll_collection = view.findViewById(R.id.ll_collection);
                ll_collection.setVisibility(View.VISIBLE);


                View bt_collection_bt = view.findViewById(R.id.bt_collection_bt);
                bt_collection_bt.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Favourite payload: the thumbnail file as base64 and the sender's user id
                        // as the part before "|", e.g. "42|abc" gives "42".
                        final Map<String, String> mapData = new HashMap<String, String>();
                        String base64 = ActivityUtil.imageToBase64(content.getThumUri().getPath());
                        String RYId = message.getSenderUserId();
                        int indexOf = RYId.indexOf("|");
                        String userId = RYId.substring(0, indexOf);
                        String favId = null;
                        // favId order: the local URI if it is a positive integer without a leading
                        // zero (e.g. "1234"); otherwise the remote URI if numeric; otherwise, if
                        // it contains "fileid", the text after the last "=", e.g. "...?fileid=987"
                        // gives "987". If none match, favId stays null and is put into the map as
                        // null.
                        if (content.getLocalUri() != null) {
                            boolean isNum = content.getLocalUri().toString().matches("^([1-9][0-9]*)$");
                            if (isNum) {
                                favId = content.getLocalUri().toString();
                            } else if (content.getRemoteUri() != null) {
                                String str = content.getRemoteUri().toString();
                                boolean RemoteisNum = str.matches("^([1-9][0-9]*)$");
                                if (RemoteisNum) {
                                    favId = str;
                                } else if (str.contains("fileid")) {
                                    try {
                                        int StrIndex = str.lastIndexOf("=");
                                        favId = str.substring(StrIndex + 1, str.length());
                                    } catch (Exception  e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        } else if (content.getRemoteUri() != null) {
                            String str = content.getRemoteUri().toString();
                            boolean RemoteisNum = str.matches("^([1-9][0-9]*)$");
                            if (RemoteisNum) {
                                favId = str;
                            } else if (str.contains("fileid")) {
                                try {
                                    int StrIndex = str.lastIndexOf("=");
                                    favId = str.substring(StrIndex + 1, str.length());
                                } catch (Exception  e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        mapData.put("content", base64);
                        mapData.put("favid", favId);
                        // favtype is the fixed "6", the same value the rich-content provider
                        // sends; sendtime is the sent timestamp as a decimal string.
                        mapData.put("favtype", "6");
                        mapData.put("msgobjname", message.getObjectName());
                        mapData.put("senderid", userId);
                        mapData.put("sendtime", "" + message.getSentTime());
                        // call runs the upload off the main thread while a progress message shows.
                        // The boolean callback toasts success or failure, the exception callback
                        // toasts failure, and both close the popup.
                        EMobileTask.doAsync(context, null, context.getString(R.string.doc_net_request),
                                new Callable<Boolean>() {

                                    @Override
                                    public Boolean call() throws Exception {
                                        return ActivityUtil.UpCollectionMsgData(mapData, Constants.contactItem.id);
                                    }

                                }, new Callback<Boolean>() {

                                    @Override
                                    public void onCallback(Boolean pCallbackValue) {
                                        if (pCallbackValue) {
                                            Toast.makeText(context, context.getString(R.string.doc_favorite_success), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.collection_falied), Toast.LENGTH_SHORT).show();
                                        }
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

                // After showing the popup, the soft keyboard is hidden when an Activity view holds
                // focus; this cast requires the newView context to be an Activity.
                pop.showAtLocation(view, Gravity.CENTER, 0, 0);

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive() && ((Activity) (context)).getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(((Activity) (context)).getCurrentFocus()
                            .getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
            }
        });
    }

    /**
     * The list preview is always the fixed image text, whatever the message holds.
     */
    @Override
    public Spannable getContentSummary(ImageMessage data) {
        return new SpannableString(RongContext.getInstance().getResources().getString(R.string.rc_message_content_image));
    }

    /**
     * Row views cached by newView and reused by bindView through the view's tag.
     */
    class ViewHolder {
        TextView message;
        AsyncImageView img;

        TextView tv_readstatus;
        FrameLayout fl_image_content;
    }
}
