// Stand-in for the RongCloud IM SDK (io.rong.message.TextMessage): a text message, JSON {content, extra}.
package io.rong.message;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:TxtMsg")
public class TextMessage extends MessageContent {
	private String content;
	private String extra;

	public TextMessage(String content) {
		this.content = content;
	}

	public TextMessage(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			content = json.optString("content", null);
			extra = json.optString("extra", null);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static TextMessage obtain(String text) {
		return new TextMessage(text);
	}

	public String getContent() {
		return content;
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
			json.put("content", content);
			json.putOpt("extra", extra);
			return json.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Creator<TextMessage> CREATOR = new Creator<TextMessage>() {
		@Override
		public TextMessage createFromParcel(Parcel in) {
			return new TextMessage(in.createByteArray());
		}

		@Override
		public TextMessage[] newArray(int size) {
			return new TextMessage[size];
		}
	};
}
