/*
 * Stand-in for Xiaomi push's client com.xiaomi.mipush.sdk.MiPushClient (vendor SDK backed by
 * Xiaomi's servers, not served by any registry). registerPush makes a registration id for this
 * install and app id (kept in its own preferences) and reports the "register" result to the app's
 * PushMessageReceiver by broadcast, as the SDK does.
 */
package com.xiaomi.mipush.sdk;

import java.util.ArrayList;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class MiPushClient {

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("mipush", Context.MODE_PRIVATE);
	}

	public static void registerPush(Context context, String appId, String appKey) {
		Context app = context.getApplicationContext();
		SharedPreferences pref = prefs(app);
		long resultCode = 0L;
		ArrayList<String> arguments = new ArrayList<String>();
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
			resultCode = 70000001L;
		} else {
			String regId = pref.getString("regId", null);
			if (regId == null || !appId.equals(pref.getString("appId", null))) {
				regId = UUID.randomUUID().toString().replace("-", "");
				pref.edit().putString("regId", regId).putString("appId", appId).commit();
			}
			arguments.add(regId);
		}
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
		intent.setPackage(app.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, "register");
		intent.putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, arguments);
		intent.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, resultCode);
		app.sendBroadcast(intent);
	}

	public static String getRegId(Context context) {
		return prefs(context).getString("regId", null);
	}
}
