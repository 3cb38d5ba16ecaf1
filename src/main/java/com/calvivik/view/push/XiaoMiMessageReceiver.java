/*
 * Overrides two callbacks of the io.rong MiPush receiver. A tap on a notification starts
 * NotifyingService, and a successful registration stores the returned id on the PushManager
 * singleton.
 */
package com.calvivik.view.push;

import android.content.Context;
import android.content.Intent;

import com.calvivik.pad.service.NotifyingService;
import com.calvivik.view.util.LogUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import io.rong.push.platform.MiMessageReceiver;

import java.util.List;

public class XiaoMiMessageReceiver extends MiMessageReceiver {

	@Override
	public void onNotificationMessageClicked(Context context,
			MiPushMessage message) {
		try {
			// The explicit class and action match the intent that PushManager puts into its
			// notifications.
			Intent i = new Intent(context,NotifyingService.class);
			i.setAction("com.calvivik.pad.service.NotifyingService");
			context.startService(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceiveRegisterResult(Context context,
			MiPushCommandMessage message) {
		try {
			String command = message.getCommand();
			List<String> arguments = message.getCommandArguments();
			// Only a register command with result code 0 counts, and other results are ignored.
			// The id is the first argument, or null when there are no arguments.
			if ("register".equals(command) && message.getResultCode() == 0L) {
				String registid = null;
				if (arguments != null && arguments.size() > 0) {
					registid = arguments.get(0);
				}
				PushManager.getInstance().xiaoMiRegist = registid;
				LogUtils.showErrorLog("xiaomi", "registid是："+ registid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
