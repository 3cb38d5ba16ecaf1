/*
 * Receives pass-through push payloads. JSON goes to the superclass unless
 * Constants.config.isOpenfireModule is set, and any other text becomes a local notification
 * through PushManager. Non-JSON text is posted to a handler along with a stored context, so the
 * notification is raised from the handler's thread.
 */
package com.calvivik.view.push;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calvivik.view.util.Constants;
import com.calvivik.view.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends HWReceiver {

	@Override
	public void onToken(Context context, String token, Bundle extras) {
		// 获取token
		PushManager.getInstance().huaWeiToken = token;
		LogUtils.showErrorLog("huawei", "toke为" + token);
		super.onToken(context, token, extras);
	}

	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
		boolean isJson = true;

		try {
			// The payload is decoded as UTF-8 and only test-parsed; a JSONException is what marks
			// it as plain text.
			String content = new String(msg, "UTF-8");
			try {
				new JSONObject(content);
			} catch (JSONException e) {
				isJson = false;
				e.printStackTrace();
				// Must be set before sending, because handleMessage reads this field rather than
				// the message.
				this.context = context;
				Message message = Message.obtain();
				message.obj = content;
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (isJson) {
			// 消息内容是json时，交给父类处理
			if (!Constants.config.isOpenfireModule) {
				super.onPushMsg(context, msg, extras);
			}
		}
		// Always returns false, whichever branch ran.
		return false;
	}

	private Context context;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				PushManager.getInstance().pushMessageAppKilled(context,
						msg.obj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

}
