// Stand-in for the RongCloud IM SDK (io.rong.message.DiscussionNotificationMessage): a discussion change notice, JSON {type, extension, operator}.
package io.rong.message;

import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:DizNtf")
public class DiscussionNotificationMessage extends MessageContent {
	/**
	 * These fields can be set but not read back in this stub, unlike the RongCloud class, which
	 * offers getType, getExtension and getOperator.
	 */
	private int type;
	private String extension;
	private String operator;
	private boolean hasReceived;

	public DiscussionNotificationMessage() {
	}

	public DiscussionNotificationMessage(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			type = json.optInt("type");
			extension = json.optString("extension", null);
			operator = json.optString("operator", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public void setHasReceived(boolean hasReceived) {
		this.hasReceived = hasReceived;
	}

	@Override
	public byte[] encode() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.putOpt("extension", extension);
			json.putOpt("operator", operator);
			return json.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Creator<DiscussionNotificationMessage> CREATOR = new Creator<DiscussionNotificationMessage>() {
		@Override
		public DiscussionNotificationMessage createFromParcel(Parcel in) {
			return new DiscussionNotificationMessage(in.createByteArray());
		}

		@Override
		public DiscussionNotificationMessage[] newArray(int size) {
			return new DiscussionNotificationMessage[size];
		}
	};
}
