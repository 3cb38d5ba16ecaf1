// Stand-in for the RongCloud IM SDK (io.rong.imlib.model.MessageContent): a message body that encodes itself as JSON bytes.
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {

	public abstract byte[] encode();

	@Override
	public int describeContents() {
		return 0;
	}

	/** A content travels in a parcel as its encoded bytes; each class's CREATOR decodes them. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(encode());
	}
}
