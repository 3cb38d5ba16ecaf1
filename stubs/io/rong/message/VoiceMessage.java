// Stand-in for the RongCloud IM SDK (io.rong.message.VoiceMessage): a voice clip, JSON {content (base64 audio), duration, extra}.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:VcMsg")
public class VoiceMessage extends MessageContent {
	private Uri uri;
	private int duration;
	private String base64;
	private String extra;

	public VoiceMessage(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			base64 = json.optString("content", null);
			duration = json.optInt("duration");
			extra = json.optString("extra", null);
			uri = Media.write(base64, ".amr");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private VoiceMessage(Uri uri, int duration) {
		this.uri = uri;
		this.duration = duration;
	}

	public static VoiceMessage obtain(Uri uri, int duration) {
		return new VoiceMessage(uri, duration);
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public int getDuration() {
		return duration;
	}

	public String getBase64() {
		return base64;
	}

	public void setBase64(String base64) {
		this.base64 = base64;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public byte[] encode() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("content", base64 != null ? base64 : Media.read(uri));
			json.put("duration", duration);
			json.putOpt("extra", extra);
			return json.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Creator<VoiceMessage> CREATOR = new Creator<VoiceMessage>() {
		@Override
		public VoiceMessage createFromParcel(Parcel in) {
			return new VoiceMessage(in.createByteArray());
		}

		@Override
		public VoiceMessage[] newArray(int size) {
			return new VoiceMessage[size];
		}
	};
}
