/*
 * Builds the conversation-list summary for CommonNotifyMsg messages in the Rong IM kit.
 * getContentSummary parses the message content as JSON, takes content and sendid from the nested
 * para.ding object, and looks the sender's name up through SQLTransaction. It then returns
 * "name:content" after passing the text through AndroidEmoji.ensure.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;

import com.calvivik.view.rongmessage.CommonNotifyMsg;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utils.AndroidEmoji;
import io.rong.imkit.widget.provider.IContainerItemProvider;

import org.json.JSONException;
import org.json.JSONObject;

@ProviderTag(messageContent = CommonNotifyMsg.class)
public class DingCommondMsgProvider extends IContainerItemProvider.MessageProvider<CommonNotifyMsg> {

    @Override
    public View newView(Context context, ViewGroup group) {
        return null;
    }

    @Override
    public void bindView(View v, int position, CommonNotifyMsg content, UIMessage message) {

    }

   

	@Override
	public Spannable getContentSummary(CommonNotifyMsg data) {
		// Null data or null content gives no summary instead of a parse error.
		if (data == null||data.getContent()==null) 
			return null;
		String content = data.getContent();
		String msg_content = null;
		String sendName=null;
		try {
			JSONObject json = new JSONObject(content);
			// The expected shape is {"para":{"ding":{"content":...,"sendid":...}}}. A missing para
			// or ding object throws JSONException, and the summary is null.
			JSONObject para_json = json.getJSONObject("para");
			JSONObject ding_json = para_json.getJSONObject("ding");
			msg_content = ActivityUtil.getDataFromJson(ding_json, "content");
			String sendid = ActivityUtil.getDataFromJson(ding_json, "sendid");
			sendName = SQLTransaction.getInstance().queryNameByID(sendid);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		// If the name lookup or content read yields null, string concatenation writes the text
		// null in that place.
		return new SpannableString(AndroidEmoji.ensure(sendName + ":"
				+ msg_content));
		
	}

    @Override
    public void onItemClick(View view, int position, CommonNotifyMsg content, UIMessage message) {
    }

    @Override
    public void onItemLongClick(View view, int position, CommonNotifyMsg content, UIMessage message) {
    }
}
