// Stand-in for the RongCloud IM SDK (io.rong.message.LocationMessage): a map position, JSON {content (base64 map picture), latitude, longitude, poi, extra}.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:LBSMsg")
public class LocationMessage extends MessageContent {
	private double lat;
	private double lng;
	private String poi;
	private Uri imgUri;
	private String base64;
	private String extra;

	public LocationMessage(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			base64 = json.optString("content", null);
			lat = json.optDouble("latitude");
			lng = json.optDouble("longitude");
			poi = json.optString("poi", null);
			extra = json.optString("extra", null);
			imgUri = Media.write(base64, ".jpg");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private LocationMessage(double lat, double lng, String poi, Uri imgUri) {
		this.lat = lat;
		this.lng = lng;
		this.poi = poi;
		this.imgUri = imgUri;
	}

	public static LocationMessage obtain(double lat, double lng, String poi, Uri imgUri) {
		return new LocationMessage(lat, lng, poi, imgUri);
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getPoi() {
		return poi;
	}

	public Uri getImgUri() {
		return imgUri;
	}

	public void setImgUri(Uri imgUri) {
		this.imgUri = imgUri;
	}

	public String getBase64() {
		return base64;
	}

	public void setBase64(String base64) {
		this.base64 = base64;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public byte[] encode() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("content", base64 != null ? base64 : Media.read(imgUri));
			json.put("latitude", lat);
			json.put("longitude", lng);
			json.putOpt("poi", poi);
			json.putOpt("extra", extra);
			return json.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Creator<LocationMessage> CREATOR = new Creator<LocationMessage>() {
		@Override
		public LocationMessage createFromParcel(Parcel in) {
			return new LocationMessage(in.createByteArray());
		}

		@Override
		public LocationMessage[] newArray(int size) {
			return new LocationMessage[size];
		}
	};
}
