package com.calvivik.view.rongmessage;

import android.os.Parcel;

import io.rong.imlib.MessageTag;

/**
 * A discussion's public notice: content is the notice text, extra its JSON details.
 * Sent as "RC:PublicNoticeMsg" with the JSON body {content, extra}.
 */
@MessageTag(value = "RC:PublicNoticeMsg")
public class RCPublicNoticeMessage extends ContentExtraMessage {

	public RCPublicNoticeMessage() {
	}

	public RCPublicNoticeMessage(byte[] data) {
		super(data);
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
