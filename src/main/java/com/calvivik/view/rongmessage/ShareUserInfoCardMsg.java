package com.calvivik.view.rongmessage;

import android.os.Parcel;

import io.rong.imlib.MessageTag;

/**
 * A shared person card: content is the text shown, extra the JSON of the person.
 * Sent as "FW:PersonCardMsg" with the JSON body {content, extra}.
 */
@MessageTag(value = "FW:PersonCardMsg")
public class ShareUserInfoCardMsg extends ContentExtraMessage {

	public ShareUserInfoCardMsg() {
	}

	public ShareUserInfoCardMsg(byte[] data) {
		super(data);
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
