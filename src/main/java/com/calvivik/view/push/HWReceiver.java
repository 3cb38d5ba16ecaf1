package com.calvivik.view.push;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;

import org.json.JSONObject;

/**
 * Huawei push receiver of the IM push messages. A JSON payload is shown as a notification of its
 * "content" (else its "alert", else the whole payload); plain-text payloads are handled by
 * MessageReceiver.
 */
public class HWReceiver extends PushReceiver {

	@Override
	public void onToken(Context context, String token, Bundle extras) {
	}

	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
		try {
			String payload = new String(msg, "UTF-8");
			JSONObject json = new JSONObject(payload);
			String text = json.optString("content", json.optString("alert", payload));
			PushManager.getInstance().pushMessageAppKilled(context, text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
