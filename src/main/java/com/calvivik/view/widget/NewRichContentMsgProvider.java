/*
 * Renders the app's rich-content message, a title with an icon and a link, as a conversation list
 * item. bindView parses the message's extra JSON for an image URL, a base64 image and a msg_id. It
 * uses them to pick the icon source and to set read status, then attaches listeners. A tap opens
 * the link in any app that can view it. The long-press popup offers delete, copy link and
 * favourite; favourite uploads a cleaned copy of extra on a background task through EMobileTask.
 * onItemClick and onItemLongClick are empty, so all interaction runs through the listeners set in
 * bindView, which use the context captured in newView.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.MsgReadDetailActivity;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 图文混排消息容器
 * <p/>
 */
@ProviderTag(messageContent = NewRichContentMessage.class)
public class NewRichContentMsgProvider extends IContainerItemProvider.MessageProvider<NewRichContentMessage> {
    /**
     * Set on each newView call and shared by every listener, the image loader and the toasts; the
     * last newView context wins.
     */
    private Context context;

    class ViewHolder {
        TextView rich_title;
        ImageView rich_icon;
        LinearLayout rl_parent;
        TextView tv_readstatus;
    }

    /**
     * Inflates the rich item layout without attaching it and caches its four views in a ViewHolder
     * tag; tv_readstatus comes from the IM library's R ids.
     */
    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.rich_msg_item, null);
        this.context = context;

        ViewHolder holder = new ViewHolder();
        holder.rich_title = (TextView) view.findViewById(R.id.rich_title);
        holder.rich_icon = (ImageView) view.findViewById(R.id.rich_icon);
        holder.rl_parent = (LinearLayout) view.findViewById(R.id.rl_parent);
        holder.tv_readstatus = (TextView) view.findViewById(io.rong.imkit.R.id.tv_readstatus);

        view.setTag(holder);
        return view;
    }

    /**
     * Each bind resets the read label, bubble side and icon, since the row may have shown another
     * message before.
     */
    @Override
    public void bindView(final View v, int position, final NewRichContentMessage content, final UIMessage message) {
        final ViewHolder holder = (ViewHolder) v.getTag();
        String title = content.getContent();
        String extra = content.getExtra();
        String imgurl = null;
        String imgBase64 = null;
        String uuid = null;
        // Empty extra, or JSON that fails to parse, leaves imgurl, imgBase64 and uuid null, which
        // gives the default icon and a null msg_id for read tracking.
        if (StringUtil.isNotEmpty(extra)) {
            try {
                JSONObject obj = new JSONObject(extra);
                ActivityUtil.getDataFromJson(obj, "url");
                imgurl = ActivityUtil.getDataFromJson(obj, "imageurl");
                imgBase64 = ActivityUtil.getDataFromJson(obj, "image");
                uuid = ActivityUtil.getDataFromJson(obj, "msg_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Unlike the image provider, sent messages always show the read label, with no check for
        // self-sent messages, and rows are never hidden.
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.tv_readstatus.setVisibility(View.VISIBLE);
            holder.rl_parent.setBackgroundResource(R.drawable.rc_ic_bubble_no_right);
            ActivityUtil.setSendMsgReadStatus(holder.tv_readstatus,uuid,message.getConversationType(),message.getTargetId());
        } else {
            holder.tv_readstatus.setVisibility(View.GONE);
            holder.rl_parent.setBackgroundResource(R.drawable.rc_ic_bubble_no_left);
            ActivityUtil.checkReciveMsgReadStatus(uuid, message.getSenderUserId());
        }

        // Icon choice: only a URL loads through ImageLoader; only base64 decodes to a bitmap; both
        // or neither fall back to share_link_img. With both present, for example, the default icon
        // shows.
        if (StringUtil.isEmpty(imgBase64) && StringUtil.isNotEmpty(imgurl)) {
            ImageLoader.getInstance(context).DisplayImage(imgurl, holder.rich_icon, false);
        } else if (StringUtil.isNotEmpty(imgBase64) && StringUtil.isEmpty(imgurl)) {
            // Decodes with Base64.DEFAULT flags, then turns the bytes into a bitmap for the icon.
            byte[] decode = Base64.decode(imgBase64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            holder.rich_icon.setImageBitmap(bitmap);
        } else {
            holder.rich_icon.setImageResource(R.drawable.share_link_img);
        }
        holder.rich_title.setText(title);

        // Opens the url from extra with ACTION_VIEW only if some activity can answer the intent; a
        // parse failure is printed and the tap does nothing.
        holder.rl_parent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String extraObj = content.getExtra();
                if (StringUtil.isNotEmpty(extraObj)) {
                    try {
                        JSONObject extra = new JSONObject(extraObj);
                        String url = ActivityUtil.getDataFromJson(extra, "url");
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        if (ActivityUtil.isExistIntentCanResponse(intent, context)) {
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Read detail opens only for discussion conversations; extra is parsed again to get
        // msg_id.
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

        // Same full-screen focusable popup as the image provider; a tap on its root dismisses it,
        // and returning true consumes the long press.
        holder.rl_parent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                View view = View.inflate(context,
                        R.layout.rong_conversation_popup, null);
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
                pop.setBackgroundDrawable(new BitmapDrawable());
                // Hides the ll_resend_layout section, so forwarding is not offered for rich
                // messages.
                View ll_resend_layout = view.findViewById(R.id.ll_resend_layout);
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

                View bt_copy_msg = view.findViewById(R.id.bt_copy_msg);
                bt_copy_msg.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Puts the url from extra on the clipboard and closes the popup only on
                        // success; with null extra or a parse failure the popup stays open.
                        ClipboardManager manager = (ClipboardManager) context
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        if (content.getExtra() != null) {
                            String url;
                            try {
                                JSONObject obj = new JSONObject(content.getExtra());
                                url = ActivityUtil.getDataFromJson(obj, "url");
                                manager.setText(url);
                                pop.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

                View ll_collection = view.findViewById(R.id.ll_collection);
                ll_collection.setVisibility(View.VISIBLE);


                View bt_collection_bt = view.findViewById(R.id.bt_collection_bt);
                bt_collection_bt.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sender's user id is the part of the IM id before "|", e.g. "42|abc"
                        // gives "42".
                        String RYId = message.getSenderUserId();
                        int indexOf = RYId.indexOf("|");
                        String userId = RYId.substring(0, indexOf);
                        String str = null;
                        final Map<String, String> mapData = new HashMap<String, String>();
                        // The uploaded extra drops msg_id and receiverids and turns string "null"
                        // values into empty strings, e.g. {"url":"null"} becomes {"url":""}. If
                        // parsing fails, the raw extra is sent unchanged.
                        try {
                            JSONObject obj = new JSONObject(content.getExtra());
                            if (obj.has("msg_id")) {
                                obj.remove("msg_id");
                            }
                            if (obj.has("receiverids")) {
                                obj.remove("receiverids");
                            }
                            str = obj.toString().replaceAll("\"null\"", "\"\"");
                        } catch (Exception e) {
                            e.printStackTrace();
                            str = content.getExtra();
                        }

                        // favid is sent empty, since this payload carries the whole extra instead
                        // of a file id; favtype is the fixed "6".
                        mapData.put("content", content.getContent());
                        mapData.put("favid", "");
                        mapData.put("favtype", "6");
                        mapData.put("msgobjname", message.getObjectName());
                        mapData.put("senderid", userId);
                        mapData.put("sendtime", "" + message.getSentTime());
                        mapData.put("extra", str);
                        // call uploads off the main thread behind a progress message. Both
                        // callbacks toast the result and close the popup.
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

                // Shows the popup centred, then hides the soft keyboard if an Activity view has
                // focus; the cast requires the newView context to be an Activity.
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
     * The conversation list preview is always the fixed rich-text string.
     */
    @Override
    public Spannable getContentSummary(NewRichContentMessage data) {
        return new SpannableString(RongContext.getInstance().getResources().getString(R.string.rc_message_content_rich_text));
    }

    /**
     * Empty: taps are handled by the listeners bindView sets on rl_parent and tv_readstatus.
     */
    @Override
    public void onItemClick(View arg0, int arg1, NewRichContentMessage arg2, UIMessage arg3) {
    }

    /**
     * Empty: the long-press popup is set up in bindView's rl_parent listener.
     */
    @Override
    public void onItemLongClick(View arg0, int arg1, NewRichContentMessage arg2, UIMessage arg3) {
    }

}
