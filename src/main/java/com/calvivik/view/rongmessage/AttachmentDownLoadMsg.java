package com.calvivik.view.rongmessage;

import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * An attachment to download: content is the file's text, extra the JSON with its download details.
 * Sent as "FW:attachmentMsg" with the JSON body {content, extra}.
 */
@MessageTag(value = "FW:attachmentMsg")
public class AttachmentDownLoadMsg extends MessageContent {
	private String content;
	private String extra;

	public AttachmentDownLoadMsg() {
	}

	public AttachmentDownLoadMsg(byte[] data) {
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

	public static final Creator<AttachmentDownLoadMsg> CREATOR = new Creator<AttachmentDownLoadMsg>() {
		@Override
		public AttachmentDownLoadMsg createFromParcel(Parcel in) {
			return new AttachmentDownLoadMsg(in.createByteArray());
		}

		@Override
		public AttachmentDownLoadMsg[] newArray(int size) {
			return new AttachmentDownLoadMsg[size];
		}
	};
}
