/*
 * Holds one string, content, in a JSON body of the form {content}. The bytes constructor parses
 * that body, and encode writes it back out. CREATOR rebuilds a message from its parcelled bytes
 * through that same constructor, so a parcel round trip works exactly like decoding from the wire.
 */
package com.calvivik.view.rongmessage;

import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * A read-status tag: content carries the status; it is passed on, never kept in the conversation.
 * Sent as "FW:CountMsg" with the JSON body {content}.
 */
@MessageTag(value = "FW:CountMsg", flag = MessageTag.STATUS)
public class MsgStatusTagMessage extends MessageContent {
	private String content;

	public MsgStatusTagMessage() {
	}

	/**
	 * When the bytes are not valid UTF-8 JSON, content stays null and nothing is thrown.
	 */
	public MsgStatusTagMessage(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			content = json.optString("content", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public byte[] encode() {
		JSONObject json = new JSONObject();
		try {
			// putOpt leaves the key out when content is null, so the body becomes "{}".
			json.putOpt("content", content);
			return json.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Creator<MsgStatusTagMessage> CREATOR = new Creator<MsgStatusTagMessage>() {
		@Override
		public MsgStatusTagMessage createFromParcel(Parcel in) {
			return new MsgStatusTagMessage(in.createByteArray());
		}

		@Override
		public MsgStatusTagMessage[] newArray(int size) {
			return new MsgStatusTagMessage[size];
		}
	};
}
