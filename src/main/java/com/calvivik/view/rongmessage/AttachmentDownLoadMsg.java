package com.calvivik.view.rongmessage;

import android.os.Parcel;

import io.rong.imlib.MessageTag;

/**
 * An attachment to download: content is the file's text, extra the JSON with its download details.
 * Sent as "FW:attachmentMsg" with the JSON body {content, extra}.
 */
@MessageTag(value = "FW:attachmentMsg")
public class AttachmentDownLoadMsg extends ContentExtraMessage {

	public AttachmentDownLoadMsg() {
	}

	public AttachmentDownLoadMsg(byte[] data) {
		super(data);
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
