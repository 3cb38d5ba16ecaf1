package com.calvivik.view.widget;

import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * A rich-text message: content is the text, extra the JSON of its title, picture and link.
 * Sent as "FW:richTextMsg" with the JSON body {content, extra}.
 */
@MessageTag(value = "FW:richTextMsg")
public class NewRichContentMessage extends MessageContent {
	private String content;
	private String extra;

	public NewRichContentMessage() {
	}

	public NewRichContentMessage(byte[] data) {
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

	public static final Creator<NewRichContentMessage> CREATOR = new Creator<NewRichContentMessage>() {
		@Override
		public NewRichContentMessage createFromParcel(Parcel in) {
			return new NewRichContentMessage(in.createByteArray());
		}

		@Override
		public NewRichContentMessage[] newArray(int size) {
			return new NewRichContentMessage[size];
		}
	};
}
