package com.calvivik.view.widget;

import android.os.Parcel;

import com.calvivik.view.rongmessage.ContentExtraMessage;

import io.rong.imlib.MessageTag;

/**
 * A rich-text message: content is the text, extra the JSON of its title, picture and link.
 * Sent as "FW:richTextMsg" with the JSON body {content, extra}.
 */
@MessageTag(value = "FW:richTextMsg")
public class NewRichContentMessage extends ContentExtraMessage {

	public NewRichContentMessage() {
	}

	public NewRichContentMessage(byte[] data) {
		super(data);
	}

	public static final Creator<NewRichContentMessage> CREATOR = new Creator<NewRichContentMessage>() {
		@Override
		public NewRichContentMessage createFromParcel(Parcel in) {
			return new NewRichContentMessage(in.createByteArray());
		}

		@Override
		public NewRichContentMessage[] newArray(int size) {
			return new NewRichContentMessage[size];
		}
	};
}
