package com.calvivik.view.rongmessage;

import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * A discussion's public notice: content is the notice text, extra its JSON details.
 * Sent as "RC:PublicNoticeMsg" with the JSON body {content, extra}.
 */
@MessageTag(value = "RC:PublicNoticeMsg")
public class RCPublicNoticeMessage extends MessageContent {
	private String content;
	private String extra;

	public RCPublicNoticeMessage() {
	}

	public RCPublicNoticeMessage(byte[] data) {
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

	public static final Creator<RCPublicNoticeMessage> CREATOR = new Creator<RCPublicNoticeMessage>() {
		@Override
		public RCPublicNoticeMessage createFromParcel(Parcel in) {
			return new RCPublicNoticeMessage(in.createByteArray());
		}

		@Override
		public RCPublicNoticeMessage[] newArray(int size) {
			return new RCPublicNoticeMessage[size];
		}
	};
}
