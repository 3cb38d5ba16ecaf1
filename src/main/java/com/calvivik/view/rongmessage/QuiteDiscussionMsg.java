package com.calvivik.view.rongmessage;

import android.os.Parcel;

import io.rong.imlib.MessageTag;

/**
 * Tells the other clients of a user that he left a discussion: content and extra name it; not kept.
 * Sent as "FW:SyncQuitGroup" with the JSON body {content, extra}.
 */
@MessageTag(value = "FW:SyncQuitGroup", flag = MessageTag.NONE)
public class QuiteDiscussionMsg extends ContentExtraMessage {

	public QuiteDiscussionMsg() {
	}

	public QuiteDiscussionMsg(byte[] data) {
		super(data);
	}

	public static final Creator<QuiteDiscussionMsg> CREATOR = new Creator<QuiteDiscussionMsg>() {
		@Override
		public QuiteDiscussionMsg createFromParcel(Parcel in) {
			return new QuiteDiscussionMsg(in.createByteArray());
		}

		@Override
		public QuiteDiscussionMsg[] newArray(int size) {
			return new QuiteDiscussionMsg[size];
		}
	};
}
