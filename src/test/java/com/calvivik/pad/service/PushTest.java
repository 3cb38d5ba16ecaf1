package com.calvivik.pad.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;
import com.huawei.hms.support.api.push.PushReceiver;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.WelcomeActivity;
import com.calvivik.view.WorkCenterSettingActivity;
import com.calvivik.view.bean.PushSetBean;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.Constants;
import com.valberen.view.fragment.PushSetFragment;

import io.rong.imlib.RongIMClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Push: the stand-in server's pullmsg queue becomes a notification that opens the flow,
 * and a workflow type taken off push in the push settings pushes no more. Carol is the next
 * approver of bob's expense claim (seed workflow 101).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;

	/** Messages still coming to this user would reach the next test's screens before it starts. */
	@After
	public void disconnectChat() {
		RongIMClient.getInstance().disconnect();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("udid-carol");
		TestEnv.logIn("carol", "carol1");
		// as the login screen keeps it for the push service
		EMobileApplication.mPref.edit().putString("serverAddress", Constants.serverAdd).commit();
		// pushes left from earlier tests
		while (post("/client.do", "method=pullmsg&udid=udid-carol").contains("alert")) {
		}
	}

	/** Bob files an expense claim on his own device; carol approves those. */
	private static void bobFilesExpenseClaim(String title) throws Exception {
		JSONObject login = new JSONObject(post("/client.do", "method=login&loginid=bob&password=bob1&isneedmoulds=0"));
		String page = post("/mobile/plugin/1/view.jsp", "workflowid=20&op=submit&f_title=" + title + "&sessionkey="
				+ login.getString("sessionkey"));
		assertTrue(page, page.contains("true:created"));
	}

	private static String post(String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(TestEnv.serverAddress() + path).openConnection();
		conn.setDoOutput(true);
		conn.getOutputStream().write(body.getBytes("UTF-8"));
		InputStream in = conn.getInputStream();
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return text;
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void polledPushBecomesNotificationThatOpensTheFlow() throws Exception {
		bobFilesExpenseClaim("Taxi");
		ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class).create();
		TestEnv.await("a notification", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return notifications().size() > 0;
			}
		});
		List<Notification> shown = notifications().getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("To do: Taxi", shown.get(0).tickerText.toString());

		// the user taps it: the service opens the app at that flow
		Intent tapped = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		service.withIntent(tapped).startCommand(0, 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("isFromPush", false));
		assertEquals("1", opened.getStringExtra("moduleid"));
		String flow = post("/client.do", "method=getwf&module=1&detailid=" + opened.getStringExtra("detailid") + "&sessionkey="
				+ Constants.sessionKey);
		assertTrue(flow, flow.contains("Taxi"));
		service.destroy();
	}

	@Test
	public void jpushMessageOpensItsFlowWhenTapped() throws Exception {
		Intent received = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, "To do: Taxi")
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"module\":\"1\",\"scope\":\"\",\"detail\":\"101\"}");
		app.sendBroadcast(received);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<Notification> shown = notifications().getAllNotifications();
		assertEquals(1, shown.size());

		Intent tapped = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		Robolectric.buildService(NotifyingService.class, tapped).create().startCommand(0, 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("1", opened.getStringExtra("moduleid"));
		assertEquals("101", opened.getStringExtra("detailid"));
		// the welcome screen hands "alert" on to the main screen as the flow's title
		assertEquals("To do: Taxi", opened.getStringExtra("alert"));
	}

	@Test
	public void pushIsShownAgainAfterLoggingOutAndBackIn() throws Exception {
		// the settings' logout marks the user logged out, which silences push
		EMobileApplication.mPref.edit().putBoolean("isLoginOut", true).commit();
		TestEnv.logInOnLoginScreen("carol");
		// a plain-text push that arrives while the app is not running
		app.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
				.putExtra(PushReceiver.EXTRA_MESSAGE, "To do: Taxi".getBytes("UTF-8")));
		TestEnv.await("a notification", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return notifications().size() > 0;
			}
		});
		assertEquals("To do: Taxi", notifications().getAllNotifications().get(0).tickerText.toString());
	}

	@Test
	public void workflowTakenOffPushNoLongerPushes() throws Exception {
		EMobileHttpClientData.hrSyncData(app);
		// the settings screen's push page; its endless loading spin is stopped before the looper
		// runs, as Robolectric would turn it forever
		WorkCenterSettingActivity settings = Robolectric.buildActivity(WorkCenterSettingActivity.class).setup().get();
		PushSetFragment page = new PushSetFragment();
		settings.getSupportFragmentManager().beginTransaction().replace(R.id.framelayout, page).commitNow();
		page.getView().findViewById(R.id.loading).clearAnimation();
		final ListView list = (ListView) page.getView().findViewById(R.id.list_view);
		TestEnv.await("the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		// untick "Expense claim" (under "Finance") and confirm
		if (row(list, "Expense claim") < 0) {
			list.getAdapter().getView(row(list, "Finance"), null, list).performClick();
		}
		list.getAdapter().getView(row(list, "Expense claim"), null, list).performClick();
		page.getView().findViewById(R.id.sure).performClick();
		final String blocked = "method=syncData&type=getBlackWorkFlow&sessionkey=" + Constants.sessionKey;
		TestEnv.await("the blocked module on the server", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return post("/client.do", blocked).contains("\"20\"");
			}
		});

		bobFilesExpenseClaim("Hotel");
		assertEquals("{}", post("/client.do", "method=pullmsg&udid=udid-carol").trim());
		post("/client.do", "method=syncData&type=setBlackWorkFlow&workflow=&sessionkey=" + Constants.sessionKey);
	}

	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((PushSetBean) list.getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		return -1;
	}
}
