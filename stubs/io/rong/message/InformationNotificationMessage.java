// Stand-in for the RongCloud IM SDK (io.rong.message.InformationNotificationMessage): a grey notice line, JSON {message, extra}.
package io.rong.message;

import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:InfoNtf")
public class InformationNotificationMessage extends MessageContent {
	private String message;
	private String extra;

	public InformationNotificationMessage(String message) {
		this.message = message;
	}

	public InformationNotificationMessage(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			message = json.optString("message", null);
			extra = json.optString("extra", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getMessage() {
		return message;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public byte[] encode() {
		JSONObject json = new JSONObject();
		try {
			json.put("message", message);
			json.putOpt("extra", extra);
			return json.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Creator<InformationNotificationMessage> CREATOR = new Creator<InformationNotificationMessage>() {
		@Override
		public InformationNotificationMessage createFromParcel(Parcel in) {
			return new InformationNotificationMessage(in.createByteArray());
		}

		@Override
		public InformationNotificationMessage[] newArray(int size) {
			return new InformationNotificationMessage[size];
		}
	};
}
