/*
 * Renders a shared user-card chat message in the RongIM conversation list and wires up its taps.
 * newView inflates the bubble and stores a ViewHolder as the view's tag. bindView reads that tag
 * back and parses the message's JSON extra for the card id and message id. It then looks up the
 * person's title, avatar path and name in the local database and fills the bubble differently for
 * sent and received messages. It also attaches listeners: a tap opens the contact, a tap on the
 * read status opens read details, and a long press opens a delete/favorite popup.
 * getContentSummary supplies the bracketed label shown in conversation previews.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.MsgReadDetailActivity;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.rongmessage.ShareUserInfoCardMsg;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utils.AndroidEmoji;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProviderTag ties this provider to ShareUserInfoCardMsg content, so RongIM uses it to draw those
 * messages.
 */
@ProviderTag(messageContent = ShareUserInfoCardMsg.class)
public class ShareUserInfoCardMsgProvider extends IContainerItemProvider.MessageProvider<ShareUserInfoCardMsg> {
    /**
     * Overwritten by every newView call, so it only refers to the most recently created holder;
     * bindView reads the holder from the view tag instead.
     */
    private ViewHolder holder;
    /**
     * Context from the latest newView call; the listeners set in bindView use it and cast it to
     * Activity when opening a contact and hiding the keyboard.
     */
    private Context context;
    /**
     * Caches the bubble's child views so bindView doesn't search for them again; parent,
     * tv_ding_txt and tv_readstatus use RongIM resource ids, the rest use the app's.
     */
    class ViewHolder {
        View parent;
        RoundImageView ri_headicon;
        TextView tv_ding_txt;
        TextView tv_department; // 岗位
        /**
         * Shown instead of the avatar when no avatar path is stored, holding up to the last two
         * characters of the person's name.
         */
        TextView round_text;
        TextView tv_readstatus;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.share_user_msg_layout, null);
        holder = new ViewHolder();
        holder.parent = view.findViewById(io.rong.imkit.R.id.parent);
        holder.ri_headicon = (RoundImageView) view.findViewById(R.id.ri_headicon);
        holder.tv_ding_txt = (TextView) view.findViewById(io.rong.imkit.R.id.tv_ding_txt);
        holder.tv_department = (TextView) view.findViewById(R.id.tv_department);
        holder.round_text = (TextView) view.findViewById(R.id.round_text);
        holder.tv_readstatus = (TextView) view.findViewById(io.rong.imkit.R.id.tv_readstatus);
        // The tag is the only link between this view and its holder, and bindView casts it back.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, ShareUserInfoCardMsg content, UIMessage uiMessage) {
        // Works only for views created by this provider's newView, since the tag must be a
        // ViewHolder.
        final ViewHolder vh = (ViewHolder) v.getTag();
        String name = content.getContent();

        String headUrl;
        final String extra = content.getExtra();
        String CardIdString;
        String MsgUUid;
        final View ReadStatuslin;
        try{
        	// The ancestor four levels up serves as the read-status row shown or hidden below; it
        	// is assigned inside the try so it is definitely assigned once the catch has returned.
        	ReadStatuslin = (View) v.getParent().getParent().getParent().getParent();
        	// extra is JSON carrying hrmCardid and msg_id; malformed JSON goes to the catch, which
        	// only sets a plain bubble by direction and hides the initials.
        	JSONObject obj= new JSONObject(extra);
        	CardIdString = ActivityUtil.getDataFromJson(obj, "hrmCardid");
        	MsgUUid = ActivityUtil.getDataFromJson(obj, "msg_id");
        }
        catch(JSONException e1){
        	e1.printStackTrace();
        	if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND) {//消息方向，自己发送的
                vh.parent.setBackgroundResource(R.drawable.rc_ic_bubble_right);
            } else {
                vh.parent.setBackgroundResource(R.drawable.rc_ic_bubble_left);
            }
        	vh.round_text.setVisibility(View.GONE);
        	return;
        }
        // Combined with the current contact id as "<id>|<ryudid>", this forms the local user's
        // RongIM id, e.g. contact id 12 and ryudid abc give "12|abc".
        final String RYudid=EMobileApplication.mPref.getString("ryudid","");
        // Only the first row is read, for its title, HeaderURL and Name keys; a null or empty
        // result falls back to empty strings below.
        ArrayList<Map<String, String>> PeopleInfo = SQLTransaction.getInstance().queryPeoplePositionById(CardIdString);
        if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND){//消息方向，自己发送的
            vh.tv_readstatus.setVisibility(View.VISIBLE);
            vh.tv_ding_txt.setText(name);
            vh.tv_department.setText(PeopleInfo != null && PeopleInfo.size() > 0?PeopleInfo.get(0).get("title"):"");
            vh.parent.setBackgroundResource(R.drawable.share_user_msg_right);
            ReadStatuslin.setVisibility(View.VISIBLE);
            // When both the sender and the target equal the local user's id, the message went to
            // oneself, so no read status is shown.
            if(uiMessage.getSenderUserId().equals(Constants.contactItem.id + "|" + RYudid) && uiMessage.getTargetId().equals(Constants.contactItem.id + "|" + RYudid)){
            	vh.tv_readstatus.setVisibility(View.GONE);
            }else{
            	vh.tv_readstatus.setVisibility(View.VISIBLE);
            	// Fills tv_readstatus for msg_id within this conversation type and target.
            	ActivityUtil.setSendMsgReadStatus(vh.tv_readstatus,MsgUUid,uiMessage.getConversationType(),uiMessage.getTargetId());
            }
        }  else {//对方发的
        	 // Hidden first, so the early return below leaves both the row and the status hidden.
        	 ReadStatuslin.setVisibility(View.GONE);
             vh.tv_readstatus.setVisibility(View.GONE);
            // When the sender is the local user's own id, the bubble stays unfilled and no avatar
            // or listeners are set by this call.
            if(uiMessage.getSenderUserId().equals(Constants.contactItem.id + "|" + RYudid)){
            	ReadStatuslin.setVisibility(View.GONE);
            	return;
            }
            ReadStatuslin.setVisibility(View.VISIBLE);
            vh.tv_ding_txt.setText(name);
            vh.tv_department.setText(PeopleInfo != null && PeopleInfo.size() > 0?PeopleInfo.get(0).get("title"):"");
            vh.parent.setBackgroundResource(R.drawable.doc_download_left);
            // Passes msg_id and the sender id to ActivityUtil's received-message read handling.
            ActivityUtil.checkReciveMsgReadStatus(MsgUUid, uiMessage.getSenderUserId());
        }
        // Empty when no database row exists, which selects the initials branch.
        headUrl = PeopleInfo != null && PeopleInfo.size() > 0?PeopleInfo.get(0).get("HeaderURL"):"";
        if(StringUtil.isEmpty(headUrl))
        {
            vh.ri_headicon.setImageResource(R.drawable.widget_dface_loading);
            vh.ri_headicon.setVisibility(View.GONE);
            String operationName = PeopleInfo != null && PeopleInfo.size() > 0?PeopleInfo.get(0).get("Name"):"";
            // Keeps the last two characters, e.g. a four-character name keeps its third and
            // fourth; names of two or fewer characters are used whole.
            if(operationName.length() > 2){
                operationName = operationName.substring(operationName.length() -2, operationName.length());
            }
            vh.round_text.setText(operationName);
            vh.round_text.setVisibility(View.VISIBLE);
        }
        else
        {
            vh.round_text.setVisibility(View.GONE);
            vh.ri_headicon.setVisibility(View.VISIBLE);
            // Builds a thumbnail URL by replacing "client" with "downloadpic" in the server
            // address and appending "?url=<stored path>&thumbnail=1".
            headUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + headUrl + "&thumbnail=1";
            ImageLoader.getInstance(context).DisplayImage(headUrl,vh.ri_headicon, false);
        }
        // Listeners are set again on every bind, replacing those left by an earlier message bound
        // to this reused view.
        vh.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                	// Parses extra again at tap time; only the card id is set on the ContactItem
                	// passed to openAddress.
                	JSONObject obj= new JSONObject(extra);
                	String CardIdString = ActivityUtil.getDataFromJson(obj, "hrmCardid");
                    ContactItem item = new ContactItem();
                    item.id = CardIdString;
                    ActivityUtil.openAddress((Activity) context,item,false);
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });
        vh.tv_readstatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read details open only for discussion conversations; in other conversation types
                // the tap does nothing.
                if(uiMessage.getConversationType() == Conversation.ConversationType.DISCUSSION){
                    Intent intent = new Intent();
                    try{
                        JSONObject obj = new JSONObject(content.getExtra());
                        String msg_uuid = ActivityUtil.getDataFromJson(obj,"msg_id");
                        intent.putExtra("Msg_Only_UUID", msg_uuid);
                        intent.setClass(context,
                                MsgReadDetailActivity.class);
                        context.startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        vh.parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                View view = View.inflate(context, R.layout.rong_conversation_popup, null);
                // A full-screen, focusable popup; the root listener below dismisses it when the
                // area around the buttons is tapped.
                final PopupWindow pop = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pop != null) {
                            pop.dismiss();
                        }
                    }
                });
                pop.setOutsideTouchable(true);
                pop.setFocusable(true);
                // A background drawable is set so touches outside can dismiss the popup.
                pop.setBackgroundDrawable(new BitmapDrawable());
                View copyBtn = view.findViewById(R.id.ll_copy);
                // Copy and resend are hidden, so only delete and favorite are offered for a card
                // message.
                copyBtn.setVisibility(View.GONE);
                View resendBtn = view.findViewById(R.id.ll_resend_layout);
                resendBtn.setVisibility(View.GONE);
                view.findViewById(R.id.bt_delete_msg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int ids[] = {uiMessage.getMessageId()};
                        // Deletes by local message id through the RongIM client and closes the
                        // popup right away, without waiting for a result.
                        RongIM.getInstance().getRongIMClient().deleteMessages(ids);
                        pop.dismiss();
                    }
                });
                View collectionLinner = view.findViewById(R.id.ll_collection);
                collectionLinner.setVisibility(View.VISIBLE);
                View collection = view.findViewById(R.id.bt_collection_bt);
                collection.setOnClickListener(new View.OnClickListener() {
                	
                    @Override
                    public void onClick(View view) {
                    	String userId = null;
                    	String cid = null;
                    	try {
							String RYId = uiMessage.getSenderUserId();
							// The sender id has the form "<userId>|<suffix>", and the part before
							// the bar becomes senderid, e.g. "12|abc" gives "12". Without a bar,
							// substring throws and userId stays null.
							int indexOf = RYId.indexOf("|");
							userId = RYId.substring(0, indexOf);
							JSONObject obj = new JSONObject(extra);
							cid = ActivityUtil.getDataFromJson(obj, "hrmCardid");
						} catch (Exception e) {
							e.printStackTrace();
						}
                    	
                        // favtype is fixed at "6" for this provider; favid carries the card id,
                        // and sendtime carries the sent time as a decimal string.
                        Map<String, String> mapData = new HashMap<String, String>();
                        mapData.put("content", content.getContent());
                        mapData.put("favid", cid);
                        mapData.put("favtype", "6");
                        mapData.put("msgobjname", uiMessage.getObjectName());
                        mapData.put("senderid", userId);
                        mapData.put("sendtime", uiMessage.getSentTime() + "");
                        // Uploads off the UI thread while showing a progress message. The Boolean
                        // callback shows a success or failure toast and closes the popup. The
                        // exception callback does nothing, so the popup stays open.
                        EMobileTask.doAsync(context,null, context.getString(R.string.doc_net_request), new Callable<Boolean>(){
                            @Override
                            public Boolean call() throws Exception {
                                return ActivityUtil.UpCollectionMsgData(mapData, Constants.contactItem.id);
                            }
                        }, new Callback<Boolean>(){
                            @Override
                            public void onCallback(Boolean pCallbackValue) {
                                if (pCallbackValue){
                                    Toast.makeText(context, context.getString(R.string.doc_favorite_success),Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(context,context.getString(R.string.collection_falied), Toast.LENGTH_SHORT).show();
                                }
                                pop.dismiss();
                            }
                        }, new Callback<Exception>(){
                            @Override
                            public void onCallback(Exception pCallbackValue) {

                            }
                        },false,true);
                    }

                });
                pop.showAtLocation(view, Gravity.CENTER, 0, 0);
                // Closes the soft keyboard while the popup is showing, but only if some view in
                // the Activity has focus.
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isActive() && ((Activity)context).getCurrentFocus() != null){
                    imm.hideSoftInputFromWindow(((Activity)context).getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returns true, so the long press is reported as consumed.
                return true;
            }
        });
    }

    /**
     * Returns "[<user_info_card text>]" for conversation previews, or null when the message or its
     * content is null.
     */
    @Override
    public Spannable getContentSummary(ShareUserInfoCardMsg shareUserInfoCardMsg) {
        if (shareUserInfoCardMsg != null && shareUserInfoCardMsg.getContent() != null)
            return new SpannableString(AndroidEmoji.ensure("[" + EMobileApplication.mApplication.getResources().getString(R.string.user_info_card) + "]"));
        else return null;
    }

    /**
     * Left empty; taps are handled by the listeners set in bindView.
     */
    @Override
    public void onItemClick(View v, int position, ShareUserInfoCardMsg data, UIMessage message) {

    }

    @Override
    public void onItemLongClick(View view, int i, ShareUserInfoCardMsg shareUserInfoCardMsg, UIMessage uiMessage) {

    }
}
