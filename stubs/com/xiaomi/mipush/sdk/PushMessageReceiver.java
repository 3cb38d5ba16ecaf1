/*
 * Stand-in for Xiaomi push's receiver base com.xiaomi.mipush.sdk.PushMessageReceiver (vendor SDK, not
 * served by any registry). It turns the broadcasts that MiPushClient sends into the callbacks.
 */
package com.xiaomi.mipush.sdk;

import java.util.ArrayList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String ACTION_MESSAGE_CLICKED = "com.xiaomi.mipush.MESSAGE_CLICKED";
	static final String EXTRA_COMMAND = "command";
	static final String EXTRA_ARGUMENTS = "arguments";
	static final String EXTRA_RESULT_CODE = "result_code";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction()) && intent.hasExtra(EXTRA_COMMAND)) {
			ArrayList<String> arguments = intent.getStringArrayListExtra(EXTRA_ARGUMENTS);
			MiPushCommandMessage message = new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND),
					arguments, intent.getLongExtra(EXTRA_RESULT_CODE, -1L));
			if ("register".equals(message.getCommand())) {
				onReceiveRegisterResult(context, message);
			}
		} else if (ACTION_MESSAGE_CLICKED.equals(intent.getAction())) {
			// The clicked message handed on is always empty here, unlike the SDK, which passes the
			// pushed message with its content and extras.
			onNotificationMessageClicked(context, new MiPushMessage());
		}
	}

	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
	}
}
