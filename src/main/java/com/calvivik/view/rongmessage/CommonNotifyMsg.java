package com.calvivik.view.rongmessage;

import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * A Ding command notice: content is the text shown, extra its JSON details.
 * Sent as "FW:CMDMsg" with the JSON body {content, extra}.
 */
@MessageTag(value = "FW:CMDMsg")
public class CommonNotifyMsg extends MessageContent {
	private String content;
	private String extra;

	public CommonNotifyMsg() {
	}

	public CommonNotifyMsg(byte[] data) {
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

	public static final Creator<CommonNotifyMsg> CREATOR = new Creator<CommonNotifyMsg>() {
		@Override
		public CommonNotifyMsg createFromParcel(Parcel in) {
			return new CommonNotifyMsg(in.createByteArray());
		}

		@Override
		public CommonNotifyMsg[] newArray(int size) {
			return new CommonNotifyMsg[size];
		}
	};
}
