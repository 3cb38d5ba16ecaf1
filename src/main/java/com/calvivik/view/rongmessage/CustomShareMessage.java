package com.calvivik.view.rongmessage;

import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * A shared item (workflow, document, ...): content is its title, extra the JSON with its link; shareType and shareId name the item.
 * Sent as "FW:CustomShareMsg" with the JSON body {content, extra, shareType, shareId}.
 */
@MessageTag(value = "FW:CustomShareMsg")
public class CustomShareMessage extends MessageContent {
	private String content;
	private String extra;
	private String shareType;
	private String shareId;

	public CustomShareMessage() {
	}

	public CustomShareMessage(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			content = json.optString("content", null);
			extra = json.optString("extra", null);
			shareType = json.optString("shareType", null);
			shareId = json.optString("shareId", null);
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

	public String getShareType() {
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

	public String getShareId() {
		return shareId;
	}

	public void setShareId(String shareId) {
		this.shareId = shareId;
	}

	@Override
	public byte[] encode() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("content", content);
			json.putOpt("extra", extra);
			json.putOpt("shareType", shareType);
			json.putOpt("shareId", shareId);
			return json.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Creator<CustomShareMessage> CREATOR = new Creator<CustomShareMessage>() {
		@Override
		public CustomShareMessage createFromParcel(Parcel in) {
			return new CustomShareMessage(in.createByteArray());
		}

		@Override
		public CustomShareMessage[] newArray(int size) {
			return new CustomShareMessage[size];
		}
	};
}
