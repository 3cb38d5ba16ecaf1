/*
 * Turns a JPush custom-message broadcast into a status-bar notification that starts
 * NotifyingService when tapped. Other broadcast actions are ignored. The JSON in the extras
 * supplies module, detail, scope, url and id. These are copied with the message text into the
 * service intent. The notification is posted under an id taken from the current time.
 */
package com.calvivik.view.JPush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.calvivik.pad.R;
import com.calvivik.pad.service.NotifyingService;
import com.calvivik.view.util.ActivityUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JPush推送 自定义消息接收器
 */
public class JPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);					//自定义内容,获得所有数据
		String msg =bundle.getString(JPushInterface.EXTRA_MESSAGE);						//获得推送提示
		String title =bundle.getString(JPushInterface.EXTRA_TITLE);						//获得推送通知标题
		
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {	//如果是自定义消息就进入如下
			String data = null;
			String id = null;
			String module = null;
			String scope = null;
			String alert = msg;
			// The placeholder "url" survives only when the extra is blank or parsing stops before
			// the url lookup. Otherwise it is replaced by whatever getDataFromJson returns.
			String url = "url";
			
			
			//如果KETY_EXTRAS里面存在数据数据  
			if (!StringUtils.isBlank(extra)) {
				// On a JSONException, fields read before the failure keep their values and the
				// rest stay null, so the service is still started with partial data.
				try {
					JSONObject json = new JSONObject(extra);
					module = ActivityUtil.getDataFromJson(json, "module");			//消息模块
					data = ActivityUtil.getDataFromJson(json, "detail");			//消息详情
					scope = ActivityUtil.getDataFromJson(json, "scope");			//消息类型
					url = ActivityUtil.getDataFromJson(json, "url");			    //消息URL
					id = ActivityUtil.getDataFromJson(json, "id");			    	//消息具体ID
				}catch (JSONException e) {
					//解析JSON异常
					e.printStackTrace();
				}
			}
			Intent serviceIntent = new Intent(context, NotifyingService.class);
			serviceIntent.putExtra("isFromJPush", true);
			serviceIntent.putExtra("detail", data);
			serviceIntent.putExtra("module", module);
			serviceIntent.putExtra("scope", scope);
			serviceIntent.putExtra("url", url);
			serviceIntent.putExtra("alert", alert);
			serviceIntent.putExtra("id", id);
			
			// The millisecond clock is cast to int, keeping only its low 32 bits. It serves both
			// as the notification id and as the PendingIntent request code.
			int notifyId = (int) System.currentTimeMillis();
			long when = System.currentTimeMillis();

			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			@SuppressWarnings("deprecation")
			Notification notification = new Notification(R.drawable.notify, alert, when);
			// A distinct request code per message gives each notification its own PendingIntent.
			// Without it, FLAG_UPDATE_CURRENT would overwrite the extras of a still-visible
			// earlier notification.
			PendingIntent pi = PendingIntent.getService(context, notifyId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.defaults = Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS;	//铃声，指示灯
			notification.setLatestEventInfo(context, title, alert,pi);
			notification.flags = Notification.FLAG_AUTO_CANCEL;							//在通知栏上点击此通知后自动清除此通知 
			
			// 每条通知使用不同的id，多条通知分别展示，不会互相覆盖
			mNotificationManager.notify(notifyId, notification);
		}
	}
}
