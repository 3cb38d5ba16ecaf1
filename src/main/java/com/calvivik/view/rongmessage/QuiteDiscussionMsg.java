package com.calvivik.view.rongmessage;

import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * Tells the other clients of a user that he left a discussion: content and extra name it; not kept.
 * Sent as "FW:SyncQuitGroup" with the JSON body {content, extra}.
 */
@MessageTag(value = "FW:SyncQuitGroup", flag = MessageTag.NONE)
public class QuiteDiscussionMsg extends MessageContent {
	private String content;
	private String extra;

	public QuiteDiscussionMsg() {
	}

	public QuiteDiscussionMsg(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			content = json.optString("content", null);
			extra = json.optString("extra", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public byte[] encode() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("content", content);
			json.putOpt("extra", extra);
			return json.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Creator<QuiteDiscussionMsg> CREATOR = new Creator<QuiteDiscussionMsg>() {
		@Override
		public QuiteDiscussionMsg createFromParcel(Parcel in) {
			return new QuiteDiscussionMsg(in.createByteArray());
		}

		@Override
		public QuiteDiscussionMsg[] newArray(int size) {
			return new QuiteDiscussionMsg[size];
		}
	};
}
