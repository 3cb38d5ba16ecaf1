package com.megvii.livenesslib.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the face screen: the session's time stamp and the detector's model.
 */
public class ConUtil {

	/** The time as yyyyMMddHHmmss, which names a detection session in the failure log. */
	public static String getFormatterTime(long time) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time));
	}

	/**
	 * The liveness model the detector loads, from the app's raw resource "livenessmodel"; empty
	 * when the app ships none, null when it can't be read.
	 */
	public static String readModel(Context context) {
		int id = context.getResources().getIdentifier("livenessmodel", "raw", context.getPackageName());
		if (id == 0) {
			return "";
		}
		try {
			InputStream in = context.getResources().openRawResource(id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("ISO-8859-1");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
