// Stand-in for the RongCloud IM SDK (io.rong.common.ParcelUtils): null-safe String fields in a Parcel.
package io.rong.common;

import android.os.Parcel;

public class ParcelUtils {

	public static String readFromParcel(Parcel in) {
		return in.readInt() == 1 ? in.readString() : null;
	}

	public static void writeToParcel(Parcel out, String value) {
		out.writeInt(value == null ? 0 : 1);
		if (value != null)
			out.writeString(value);
	}
}
