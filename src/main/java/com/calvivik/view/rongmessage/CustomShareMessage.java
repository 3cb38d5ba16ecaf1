package com.calvivik.view.rongmessage;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.MessageTag;

/**
 * A shared item (workflow, document, ...): content is its title, extra the JSON with its link; shareType and shareId name the item.
 * Sent as "FW:CustomShareMsg" with the JSON body {content, extra, shareType, shareId}.
 */
@MessageTag(value = "FW:CustomShareMsg")
public class CustomShareMessage extends ContentExtraMessage {
	private String shareType;
	private String shareId;

	public CustomShareMessage() {
	}

	public CustomShareMessage(byte[] data) {
		this(parse(data));
	}

	private CustomShareMessage(JSONObject json) {
		super(json);
		shareType = json.optString("shareType", null);
		shareId = json.optString("shareId", null);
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
	protected JSONObject toJson() throws JSONException {
		return super.toJson().putOpt("shareType", shareType).putOpt("shareId", shareId);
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
