package com.calvivik.view.rongmessage;

import android.os.Parcel;

import io.rong.imlib.MessageTag;

/**
 * A Ding command notice: content is the text shown, extra its JSON details.
 * Sent as "FW:CMDMsg" with the JSON body {content, extra}.
 */
@MessageTag(value = "FW:CMDMsg")
public class CommonNotifyMsg extends ContentExtraMessage {

	public CommonNotifyMsg() {
	}

	public CommonNotifyMsg(byte[] data) {
		super(data);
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
