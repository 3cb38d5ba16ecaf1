// Stand-in for the RongCloud IM SDK (io.rong.message.ImageMessage): a picture, JSON {content (base64 thumbnail), imageUri, localPath, extra}.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:ImgMsg")
public class ImageMessage extends MessageContent {
	private Uri thumUri;
	private Uri localUri;
	private Uri remoteUri;
	private String base64;
	private String extra;

	public ImageMessage() {
	}

	public ImageMessage(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			base64 = json.optString("content", null);
			String imageUri = json.optString("imageUri", null);
			if (imageUri != null && imageUri.length() > 0)
				remoteUri = Uri.parse(imageUri);
			String localPath = json.optString("localPath", null);
			if (localPath != null && localPath.length() > 0)
				localUri = Uri.parse(localPath);
			extra = json.optString("extra", null);
			thumUri = Media.write(base64, ".jpg");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static ImageMessage obtain() {
		return new ImageMessage();
	}

	public static ImageMessage obtain(Uri thumUri, Uri localUri) {
		ImageMessage m = new ImageMessage();
		m.thumUri = thumUri;
		m.localUri = localUri;
		return m;
	}

	public Uri getThumUri() {
		return thumUri;
	}

	public void setThumUri(Uri thumUri) {
		this.thumUri = thumUri;
	}

	public Uri getLocalUri() {
		return localUri;
	}

	public void setLocalUri(Uri localUri) {
		this.localUri = localUri;
	}

	public Uri getRemoteUri() {
		return remoteUri;
	}

	public void setRemoteUri(Uri remoteUri) {
		this.remoteUri = remoteUri;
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
			String content = base64 != null ? base64 : Media.read(thumUri);
			json.putOpt("content", content);
			if (remoteUri != null)
				json.put("imageUri", remoteUri.toString());
			if (localUri != null)
				json.put("localPath", localUri.toString());
			json.putOpt("extra", extra);
			return json.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Creator<ImageMessage> CREATOR = new Creator<ImageMessage>() {
		@Override
		public ImageMessage createFromParcel(Parcel in) {
			return new ImageMessage(in.createByteArray());
		}

		@Override
		public ImageMessage[] newArray(int size) {
			return new ImageMessage[size];
		}
	};
}
