/*
 * Stand-in for Huawei HMS push's receiver base com.huawei.hms.support.api.push.PushReceiver (vendor
 * SDK, not served by any registry). It turns the token and message broadcasts (the ones the HMSAgent
 * stand-in sends) into onToken and onPushMsg calls.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {

	public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
	public static final String ACTION_PUSH_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
	public static final String EXTRA_TOKEN = "device_token";
	public static final String EXTRA_MESSAGE = "msg_data";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		if (ACTION_TOKEN.equals(intent.getAction())) {
			onToken(context, intent.getStringExtra(EXTRA_TOKEN), extras);
		} else if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
			byte[] msg = intent.getByteArrayExtra(EXTRA_MESSAGE);
			if (msg != null) {
				onPushMsg(context, msg, extras);
			}
		}
	}

	public void onToken(Context context, String token, Bundle extras) {
	}

	public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
		return false;
	}
}
