package com.calvivik.view.rongmessage;

import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * A shared person card: content is the text shown, extra the JSON of the person.
 * Sent as "FW:PersonCardMsg" with the JSON body {content, extra}.
 */
@MessageTag(value = "FW:PersonCardMsg")
public class ShareUserInfoCardMsg extends MessageContent {
	private String content;
	private String extra;

	public ShareUserInfoCardMsg() {
	}

	public ShareUserInfoCardMsg(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			content = json.optString("content", null);
			extra = json.optString("extra", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExtra() {
		return extra;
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

	public static final Creator<ShareUserInfoCardMsg> CREATOR = new Creator<ShareUserInfoCardMsg>() {
		@Override
		public ShareUserInfoCardMsg createFromParcel(Parcel in) {
			return new ShareUserInfoCardMsg(in.createByteArray());
		}

		@Override
		public ShareUserInfoCardMsg[] newArray(int size) {
			return new ShareUserInfoCardMsg[size];
		}
	};
}
