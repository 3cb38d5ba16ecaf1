/*
 * Keeps process-wide push state on a lazily created singleton: the ids from the two push
 * receivers, the foreground flag and a launcher badge count. pushMessage and pushMessageAppKilled
 * each post a notification that opens NotifyingService, then raise the badge by one from the count
 * stored under the hwWindowNum preference. setIsRunningInFront(true) clears the notifications and
 * resets the badge to zero. Badge support is probed once through a system property and the result
 * is cached in HuaWindowState.
 */
package com.calvivik.view.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.service.NotifyingService;
import com.calvivik.view.util.StringUtil;

import java.lang.reflect.Method;

public class PushManager {

	private static PushManager instance;

	public String huaWeiToken;
	public String xiaoMiRegist;

	/**
	 * Starts true, so pushMessage posts nothing until setIsRunningInFront(false) is called.
	 */
	public boolean isRunningInFront = true;

	/**
	 * 0 means not yet probed, 1 means no badge support or a failed attempt, and 2 means the badge
	 * provider is used.
	 */
	private int HuaWindowState = 0;

	public PushManager() {

	}


	public static PushManager getInstance() {
		if (instance == null)
			instance = new PushManager();
		return instance;
	}

	/**
	 * Shows text only while the app is in the background; null or empty text is ignored.
	 */
	public synchronized void pushMessage(Context context, CharSequence info) {
		if (info == null || "".equals(info)) {
			return;
		}

		if (isRunningInFront) {
			return;
		}

		try {
			// The low 32 bits of the current millis serve as both the notification id and the
			// PendingIntent request code, so each notification gets its own id and intent instead
			// of replacing the previous one.
			int notificationId = (int) System.currentTimeMillis();

			Intent i = new Intent("com.calvivik.pad.service.NotifyingService");
			i.setClass(context, NotifyingService.class);

			PendingIntent contentIntent = PendingIntent.getService(context,
					notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// From JELLY_BEAN on, the builder sets PRIORITY_HIGH and calls build(); older versions
			// use getNotification().
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				@SuppressWarnings("deprecation")
				Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setPriority(Notification.PRIORITY_HIGH)
				.setTicker(info)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setContentText(info)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL).setContentIntent(contentIntent).build();
				nm.notify(notificationId, notification);
			}else{
				@SuppressWarnings("deprecation")
				Notification.Builder mBuilder = new Notification.Builder(context);
				mBuilder.setSmallIcon(R.drawable.icon);
				mBuilder.setTicker(info);
				mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
				mBuilder.setContentText(info);
				mBuilder.setAutoCancel(true);
				mBuilder.setDefaults(Notification.DEFAULT_ALL);
				mBuilder.setContentIntent(contentIntent);
				@SuppressWarnings("deprecation")
				Notification notification = mBuilder.getNotification();
				nm.notify(notificationId, notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The count is kept in preferences so it survives restarts. It only grows here and is
			// reset in setIsRunningInFront.
			int num = EMobileApplication.mPref.getInt("hwWindowNum", 0);
			num++;
			PushManager.getInstance().updateHuaWeiWindowNum(context, num);
		} catch (Exception e) {

		}
	}

	public void setIsRunningInFront(boolean isRunningInFront) {
		this.isRunningInFront = isRunningInFront;
		if (isRunningInFront) {
			// Coming to the foreground cancels the app's notifications and zeroes the badge.
			cleanPush(EMobileApplication.mApplication);
			// 把荣耀push窗口数量恢复到0;
			updateHuaWeiWindowNum(
					EMobileApplication.mApplication, 0);
		}
	}

	/**
	 * 清除通知栏
	 */
	public void cleanPush(Context context) {
		try {
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否进入前台
	 * @param context 上下文对象
	 * @return 是否进入前台
	 */
	public boolean isRunningForground(Context context) {
		return isRunningInFront;
	}

	/**
	 * 当应用闪退的时候，push弹窗口
	 * @param context 上下文对象
	 * @param info 消息内容
	 */
	public synchronized void pushMessageAppKilled(Context context,
			CharSequence info) {
		// Unlike pushMessage, this ignores the foreground flag and uses PRIORITY_MAX. It is
		// skipped when the isLoginOut preference is true.
		if (info == null || "".equals(info)) {
			return;
		}
		try {
			if (EMobileApplication.mPref.getBoolean("isLoginOut",
					false)) {// 判断是否需要push
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			int notificationId = (int) System.currentTimeMillis();

			Intent i = new Intent("com.calvivik.pad.service.NotifyingService");
			i.setClass(context, NotifyingService.class);

			PendingIntent contentIntent = PendingIntent.getService(context,
					notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				@SuppressWarnings("deprecation")
				Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setPriority(Notification.PRIORITY_MAX)
				.setTicker(info)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setContentText(info)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL).setContentIntent(contentIntent).build();
				nm.notify(notificationId, notification);
			}else{
				@SuppressWarnings("deprecation")
				Notification.Builder mBuilder = new Notification.Builder(context);
				mBuilder.setSmallIcon(R.drawable.icon);
				mBuilder.setTicker(info);
				mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
				mBuilder.setContentText(info);
				mBuilder.setAutoCancel(true);
				mBuilder.setDefaults(Notification.DEFAULT_ALL);
				mBuilder.setContentIntent(contentIntent);
				@SuppressWarnings("deprecation")
				Notification notification = mBuilder.getNotification();
				nm.notify(notificationId, notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 更新华为的push 窗口数量
		try {
			int num = EMobileApplication.mPref.getInt("hwWindowNum", 0);
			num++;
			PushManager.getInstance().updateHuaWeiWindowNum(context, num);
		} catch (Exception e) {

		}
	}

	/**
	 *
	 * 更新角标提醒数量，只支持华为手机；
	 *
	 * */

	public void updateHuaWeiWindowNum(Context context, int num) {

		try {

			// The probe runs only once. The state is set to 1 first, so an exception or an empty
			// property leaves it at 1 and later calls skip the badge.
			if (HuaWindowState == 0) {
				HuaWindowState = 1;
				Class<?>[] clsArray = new Class<?>[1];
				clsArray[0] = String.class;
				Object[] objArray = new Object[1];
				objArray[0] = "ro.build.version.emui";
				// SystemProperties is not public API, so get(String) is reached by reflection; a
				// non-empty value is taken as badge support.
				Class<?> SystemPropertiesClass = Class
						.forName("android.os.SystemProperties");
				Method get = SystemPropertiesClass.getDeclaredMethod("get",
						clsArray);
				String version = (String) get.invoke(SystemPropertiesClass,
						objArray);
				if (StringUtil.isNotEmpty(version)) {
					HuaWindowState = 2;
				}

			}

			if (HuaWindowState == 2) {

				Bundle bunlde = new Bundle();

				bunlde.putString("package", "com.calvivik.pad");

				bunlde.putString("class", "com.calvivik.view.WelcomeActivity");

				bunlde.putInt("badgenumber", num);

				// The launcher badge provider is called with the package, the launch activity and
				// the count. The count is saved only after this call returns, so a failure leaves
				// the stored count unchanged.
				context.getContentResolver().call(
						Uri.parse("content://com.huawei.android.launcher.settings/badge/"),

						"change_badge", null, bunlde);
				EMobileApplication.mPref.edit().putInt("hwWindowNum", num).commit();
			}
		} catch (Exception e) {
			// Any failure, in the probe or in the provider call, turns badges off for the life of
			// this instance.
			HuaWindowState = 1;
		}
	}
}
