/*
 * Stand-in for JPush's cn.jpush.android.api.JPushInterface (vendor SDK backed by JPush's
 * servers, not served by any registry). The registration id is made once for this install and kept
 * in its own preferences; the constants are the broadcast action and extras JPushReceiver reads.
 */
package cn.jpush.android.api;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class JPushInterface {

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";

	public static synchronized String getRegistrationID(Context context) {
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
		String id = pref.getString("registrationId", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
			pref.edit().putString("registrationId", id).commit();
		}
		return id;
	}
}
