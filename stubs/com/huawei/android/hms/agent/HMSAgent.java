/*
 * Stand-in for Huawei's HMSAgent (com.huawei.android.hms.agent.HMSAgent, vendor SDK on HMS Core, not
 * served by any registry). There is no HMS Core here: connect succeeds at once, and getToken makes a
 * token for this install (kept in its own preferences), answers 0 and broadcasts the token to the
 * app's PushReceiver, as HMS does.
 */
package com.huawei.android.hms.agent;

import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.PushReceiver;
import com.huawei.hms.support.api.push.TokenResult;

public class HMSAgent {

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static Context appContext;

	public static void connect(Activity activity, final ConnectHandler connectHandler) {
		appContext = activity.getApplicationContext();
		if (connectHandler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					connectHandler.onConnect(0);
				}
			});
		}
	}

	public static class Push {

		public static void getToken(final GetTokenHandler tokenHandler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (appContext == null) {
						if (tokenHandler != null) {
							tokenHandler.onResult(-1, null);
						}
						return;
					}
					SharedPreferences pref = appContext.getSharedPreferences("hms_push", Context.MODE_PRIVATE);
					String token = pref.getString("token", null);
					if (token == null) {
						token = UUID.randomUUID().toString().replace("-", "");
						pref.edit().putString("token", token).commit();
					}
					if (tokenHandler != null) {
						tokenHandler.onResult(0, new TokenResult());
					}
					Intent intent = new Intent(PushReceiver.ACTION_TOKEN);
					intent.setPackage(appContext.getPackageName());
					intent.putExtra(PushReceiver.EXTRA_TOKEN, token);
					appContext.sendBroadcast(intent);
				}
			});
		}
	}
}
