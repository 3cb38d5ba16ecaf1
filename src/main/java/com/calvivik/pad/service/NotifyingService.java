/*
 * Runs in the background to do two repeating jobs and to open flows from pushes. A calendar cycle
 * starts in onCreate. Each cycle sleeps ten minutes on a worker thread, syncs schedules to the
 * phone and/or the server as the saved preferences say, then posts Syn_Cal_Msg so mHandler starts
 * the next cycle, until onDestroy sets destroyed. A second worker thread polls the server with a
 * pullmsg POST. A reply with an alert goes through mHandler to showNotice, and tapping that
 * notification comes back to onStartCommand and openFlow. openFlow puts the push's module and
 * detail ids on an activity intent and starts either the work center or the welcome screen.
 */
package com.calvivik.pad.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.WelcomeActivity;
import com.calvivik.view.push.PushManager;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class NotifyingService extends Service
{

	protected static final String TAG = "NotifyingService";

	private boolean isLogign = false;

	/**
	 * Used both as the PendingIntent request code and as the notification id. showNotice
	 * increments it after each notify, so each polled message gets its own notification and its
	 * own pending extras instead of replacing the last one.
	 */
	private int noticeID = 0;

	/**
	 * Set in onCreate before pullMsg starts, because getMessage reads its versionName for the
	 * User-Agent header.
	 */
	private PackageInfo packInfo = null;

	/**
	 * What-codes handled by mHandler: Syn_Cal_Msg restarts the calendar cycle, and Pull_Msg
	 * carries a polled JSONObject to showNotice.
	 */
	private final int Syn_Cal_Msg = 1001;

	private final int Pull_Msg = 1002;

	/** Set in onDestroy so the calendar sync cycle is not restarted afterwards. */
	private volatile boolean destroyed = false;

	/** Milliseconds between two pullmsg polls. */
	private static final long PULL_INTERVAL = 60000;

	/**
	 * Identifier sent as udid in the pullmsg request: the telephony device id, or Build.SERIAL
	 * when that id is null.
	 */
	protected String getDeviceId_2()
	{
		String deviceId = "";
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();

		if (deviceId == null)
			deviceId = Build.SERIAL;
		return deviceId;
	}

	/**
	 * Decides which activity openFlow starts: true when any running task's top activity belongs to
	 * this package. Any exception is printed and reported as not running, which sends the user
	 * through the welcome screen.
	 */
	private boolean isRunning(Context context)
	{
		try
		{
			String packName = context.getPackageName();
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(Integer.MAX_VALUE);
			for (ActivityManager.RunningTaskInfo info : runningTaskInfos)
			{
				if (packName.equals(info.topActivity.getPackageName()))
				{
					return true;
				}
			}
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, the
	 * main thread. Worker threads post here to notify and to reschedule on that thread.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			if (msg.what == 1)
			{
				Intent intent = new Intent("com.calvivik.pad.organization");
				sendBroadcast(intent);
			}
			else if (msg.what == Syn_Cal_Msg)
			{
				// Stops a cycle whose worker was still sleeping when onDestroy ran from starting
				// yet another cycle.
				if (!destroyed)
					synCal();
			}
			else if (msg.what == Pull_Msg)
			{
				showNotice((JSONObject) msg.obj);
			}
			super.dispatchMessage(msg);
		}
	};

	/**
	 * Registered from onCreate until onDestroy for the service's own action. It clears pushes
	 * through PushManager, then opens the flow named by the intent's extras.
	 */
	BroadcastReceiver mNoticeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null && "com.calvivik.pad.service.NotifyingService".equals(intent.getAction()))
			{
				PushManager.getInstance().cleanPush(context);
				openFlow(intent);
			}
		}
	};
	/**
	 * Scope id for the schedule sync, taken from the first start intent that carries one. While it
	 * is null or empty, each calendar cycle only sleeps and reschedules.
	 */
	private String scuduleScopeId;

	/**
	 * Runs one calendar cycle, but only when CalUtil.hasLocalCal is true; otherwise no cycle runs
	 * and none is rescheduled. The key prefix comes from EMobileApplication.mPref (server address
	 * plus user name), and the two flags come from this service's own mPref file. Example: server
	 * x and user u read xucalAutoToPhone and xucalAutoToEmobile. The flags are read before the
	 * sleep, so a change made during the wait applies only to the next cycle.
	 */
	private void synCal()
	{
		if (CalUtil.hasLocalCal(NotifyingService.this))
		{
			SharedPreferences mPref = this.getSharedPreferences("mPref", Context.MODE_PRIVATE);
			String servierUser = EMobileApplication.mPref.getString("serverAdd", "")
					+ EMobileApplication.mPref.getString("username", "");
			final boolean shouldToPhone = mPref.getBoolean(servierUser + "calAutoToPhone", false);
			final boolean shouldToServer = mPref.getBoolean(servierUser + "calAutoToEmobile", false);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Ten minutes (600000 ms) between cycles. The wait comes before the work,
						// so the first sync happens ten minutes after onCreate.
						Thread.sleep(600000);
						if (scuduleScopeId != null && !"".equals(scuduleScopeId))
						{
							if (shouldToPhone)
							{
								// Phone direction: refresh schedule data from one year back to one
								// year ahead, then copy it into the local calendar.
								ActivityUtil.updateSchduleDate(NotifyingService.this, scuduleScopeId,
										CalUtil.getPreYearTime(Calendar.getInstance()),
										CalUtil.getNextYearTime(Calendar.getInstance()));
								CalUtil.synchronToLocal(NotifyingService.this);
							}
							if (shouldToServer)
								CalUtil.synchronToEcology(NotifyingService.this, scuduleScopeId);
						}
						// 执行完毕再执行
						if (!destroyed)
							mHandler.sendEmptyMessage(Syn_Cal_Msg);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Performs one pullmsg poll: POSTs method=pullmsg&udid=<device id> to the serverAddress
	 * preference and parses the UTF-8 reply with StringUtil.String2Json. Any exception is printed
	 * and null is returned, which pullMsg treats as no message.
	 */
	private JSONObject getMessage()
	{
		JSONObject jsonObject = null;
		HttpURLConnection conn = null;
		try
		{
			URL url = new URL(EMobileApplication.mPref.getString("serverAddress", ""));
			conn = (HttpURLConnection) url.openConnection();
			// 设置请求参数
			conn.addRequestProperty("Accept-Charset", "utf-8;q=0.7,*;q=0.7");
			conn.addRequestProperty("Accept-Language",
					Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() + ",zh;q=0.5");
			conn.addRequestProperty(
					"User-Agent",
					"E-Mobile/" + packInfo.versionName
							+ " (Linux;U;Android 2.2.1;zh-CN;Nexus One Build.FRG83) AppleWebKit/553.1"
							+ "(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			// Allows 10 s to connect and 2 s for each read.
			conn.setReadTimeout(2000);
			conn.setDoOutput(true);
			StringBuffer params = new StringBuffer();
			params.append("method").append("=").append("pullmsg").append("&").append("udid").append("=")
					.append(getDeviceId_2());
			// The body is sent without URL encoding, and getBytes uses the platform default
			// charset.
			byte[] bypes = params.toString().getBytes();
			OutputStream outStream = conn.getOutputStream();
			try
			{
				outStream.write(bypes);
			}
			finally
			{
				outStream.close();
			}
			InputStream inStream = conn.getInputStream();
			String returnStr = new String(readInputStream(inStream), "utf-8");
			jsonObject = StringUtil.String2Json(returnStr);

		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Disconnects in every case, including after a failed write or read.
			if (conn != null)
				conn.disconnect();
		}
		return jsonObject;
	}

	/**
	 * Reads the stream to its end in 1 KB chunks and closes it. An empty reply gives an empty
	 * array.
	 */
	public byte[] readInputStream(InputStream inStream) throws Exception
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1)
		{
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// 获得手机设备号
		getDeviceId_2();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvivik.pad.service.NotifyingService");
		// Only this app's own broadcasts are taken, never another app's.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(mNoticeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(mNoticeReceiver, filter);
		}
		synCal();
		try
		{
			// Must be filled before pullMsg below, since the poll thread reads packInfo in
			// getMessage.
			packInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		pullMsg();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			// Once set, the scope id is kept; later starts, including notification taps, do not
			// replace it.
			if (StringUtil.isEmpty(scuduleScopeId))
			{
				scuduleScopeId = intent.getStringExtra("scuduleScopeId");
			}
			// A start from a notification tap (this action) or one flagged isFromJPush opens the
			// flow. Other starts only supply the scope id.
			if (intent != null && ("com.calvivik.pad.service.NotifyingService".equals(intent.getAction())
					|| intent.getBooleanExtra("isFromJPush", false)))
			{
				openFlow(intent);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// START_STICKY makes the system restart the service after killing it, and such a restart
		// may deliver a null intent.
		return START_STICKY;
	}

	/**
	 * Brings the running work center forward, or starts the app from the welcome screen, with the
	 * push's module and detail (JPush extras module/scope/detail, a polled message's para
	 * "module=1&detailid=5") as isFromPush/moduleid/scopeid/detailid, which open that flow.
	 */
	private void openFlow(final Intent intent)
	{
		Intent it;
		if (isRunning(NotifyingService.this))
		{
			it = new Intent();
			// Addresses the activity by name: package name plus .WorkCenterPadActivity.
			// RESET_TASK_IF_NEEDED brings the existing task forward.
			it.setComponent(new ComponentName(getPackageName(), getPackageName() + ".WorkCenterPadActivity"));
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}
		else
		{
			it = new Intent(NotifyingService.this, WelcomeActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		String moduleid = intent.getStringExtra("module");
		String scopeid = intent.getStringExtra("scope");
		String detailid = intent.getStringExtra("detail");
		String para = intent.getStringExtra("para");
		// para values override the direct extras. Pairs are split on & and on the first =, and a
		// pair with no = is skipped. Example: module=1&detailid=5 sets moduleid 1 and detailid 5,
		// and scopeid keeps the scope extra.
		if (para != null)
		{
			for (String pair : para.split("&"))
			{
				String[] kv = pair.split("=", 2);
				if (kv.length < 2)
					continue;
				if ("module".equals(kv[0]))
					moduleid = kv[1];
				else if ("scope".equals(kv[0]))
					scopeid = kv[1];
				else if ("detailid".equals(kv[0]))
					detailid = kv[1];
			}
		}
		// Without both a module id and a detail id, the activity starts with no push extras and
		// just opens the app.
		if (!StringUtil.isEmpty(moduleid) && !StringUtil.isEmpty(detailid))
		{
			it.putExtra("isFromPush", true);
			it.putExtra("moduleid", moduleid);
			it.putExtra("scopeid", scopeid);
			it.putExtra("detailid", detailid);
			it.putExtra("title", intent.getStringExtra("alert"));
			it.putExtra("alert", intent.getStringExtra("alert"));
		}
		startActivity(it);
	}

	/**
	 * Polls pullmsg every PULL_INTERVAL while the service lives; a message with an alert becomes a
	 * notification.
	 */
	private void pullMsg()
	{
		// The loop runs while pullThread still points at this thread. onDestroy sets the field to
		// null, so the loop ends after its current poll or sleep.
		pullThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while (pullThread == Thread.currentThread())
					{
						JSONObject message = getMessage();
						// After a message, the next poll follows at once; only an empty or failed
						// poll waits PULL_INTERVAL, so a backlog drains quickly.
						if (message != null && !StringUtil.isEmpty(message.optString("alert")))
						{
							mHandler.obtainMessage(Pull_Msg, message).sendToTarget();
						}
						else
						{
							Thread.sleep(PULL_INTERVAL);
						}
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		});
		pullThread.start();
	}

	/**
	 * Declared volatile so the poll thread sees the null that onDestroy writes.
	 */
	private volatile Thread pullThread;

	/**
	 * A notification of a polled message; tapping it hands the message's para to openFlow.
	 */
	private void showNotice(JSONObject message)
	{
		// The explicit class plus this action sends the tap to onStartCommand, which matches the
		// action and calls openFlow with para and alert.
		Intent intent = new Intent("com.calvivik.pad.service.NotifyingService");
		intent.setClass(this, NotifyingService.class);
		intent.putExtra("para", message.optString("para"));
		intent.putExtra("alert", message.optString("alert"));
		// The distinct request code keeps each notification's extras separate, because
		// FLAG_UPDATE_CURRENT would otherwise overwrite the extras of a matching pending intent.
		PendingIntent pi = PendingIntent.getService(this, noticeID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The content text is the message's msg field, or the alert when msg is missing.
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.notify)
				.setTicker(message.optString("alert")).setContentTitle(getString(R.string.app_name))
				.setContentText(message.optString("msg", message.optString("alert"))).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL).setContentIntent(pi).build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(noticeID++, notification);
	}

	@Override
	public void onDestroy()
	{
		// Order: unregister the receiver, tell the poll loop to stop, set destroyed so a sleeping
		// sync thread won't reschedule, then drop any queued sync message.
		unregisterReceiver(mNoticeReceiver);
		pullThread = null;
		destroyed = true;
		mHandler.removeMessages(Syn_Cal_Msg);
		super.onDestroy();
	}

}
