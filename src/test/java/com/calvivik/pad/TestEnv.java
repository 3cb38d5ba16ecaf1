package com.calvivik.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import com.calvivik.view.LoginActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.EM_DataBase;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import server.StandInServer;

/**
 * Shared test support: the stand-in company server (server.StandInServer), started once per JVM
 * on a free loopback port. Robolectric loads test classes anew in each of its sandboxes, so the
 * port is kept in a system property, and a sandbox that finds it uses the running server.
 * Beside it: logging in (with or without the login screen), and running the main looper.
 */
public final class TestEnv {

	private static final String PORT_PROPERTY = "calvivik.test.standin.port";

	private TestEnv() {
	}

	public static synchronized int serverPort() {
		String port = System.getProperty(PORT_PROPERTY);
		if (port == null) {
			final StandInServer server = StandInServer.start(0);
			port = String.valueOf(server.getPort());
			System.setProperty(PORT_PROPERTY, port);
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					server.stop();
				}
			});
		}
		return Integer.parseInt(port);
	}

	/** What a user types as the server address on the login screen. */
	public static String serverAddress() {
		return "http://127.0.0.1:" + serverPort();
	}

	/**
	 * An installed package is always signed: registers the development certificate
	 * src/test/resources/dev-signing-cert.der (self-signed, not the company's) as the app's
	 * signature, so the launcher's signature check runs as written.
	 */
	public static void signWithDevelopmentCertificate() throws IOException {
		byte[] cert = readAll(TestEnv.class.getResourceAsStream("/dev-signing-cert.der"));
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = Shadows.shadowOf(context.getPackageManager())
				.getInternalMutablePackageInfo(context.getPackageName());
		info.signatures = new Signature[] {new Signature(cert)};
	}

	/** What the stream holds, read to its end; the stream is closed. */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			b.write(buffer, 0, n);
		}
		in.close();
		return b.toByteArray();
	}

	/** The stand-in server's answer to a request made outside the app; a form, where given, is posted. */
	public static byte[] fetch(String url, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return readAll(c.getInputStream());
	}

	/** From now on the microphone gives a humming tone, 16000 samples a second, at its own pace. */
	public static void humIntoMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				int n = Math.min(sizeInShorts, 160);
				for (int i = 0; i < n; i++) {
					audioData[offsetInShorts + i] = (short) (3000 * Math.sin(i * 0.3));
				}
				pause(10);
				return n;
			}
		});
	}

	/** Sleeps, as a source that delivers at its own pace does. */
	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A user logs in as the login screen makes it (getconfig, login, then the user's own database,
	 * the old one closed), without the screen: the main screen's menus are kept on the storage card.
	 */
	@SuppressWarnings("unchecked")
	public static void logIn(String user, String password) throws Exception {
		EMobileApplication app = EMobileApplication.mApplication;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Constants.serverAdd = serverAddress() + "/client.do";
		EMobileHttpClientData.getConfig("5.0", Constants.serverAdd);
		WorkCenterActivity.navItems = (List<MenuItem>) EMobileHttpClientData.login(app, user, password, "5.0", "udid-" + user, "",
				"android", "15", "zh", "CN", "", "", "", false).get("modules");
		String dataBaseName = (Constants.serverAdd + Constants.contactItem.id).replace(".", "").replace("/", "")
				.replace(":", "").replace("https", "").replace("http", "");
		EMobileApplication.mPref.edit().putString("dataBaseName", dataBaseName).commit();
		EM_DBHelper.getEMDBHelper().closeDB();
		EM_DataBase.checkSHUDB(app, dataBaseName);
	}

	/** Logs in and connects the chat as the main screen does: gettoken with "<id>|<ryudid>", then connect. */
	public static void logInAndConnectChat(String user, String password) throws Exception {
		logIn(user, password);
		RongIMClient.getInstance().disconnect();
		JSONObject reply = EMobileApplication.mClient.postAndGetJson(Constants.serverAdd + "?method=gettoken",
				new BasicNameValuePair("userid", rongId(Constants.contactItem.id)),
				new BasicNameValuePair("userName", Constants.contactItem.lastname),
				new BasicNameValuePair("sessionkey", Constants.sessionKey));
		RongIM.connect(ActivityUtil.getDataFromJson(reply, "token"), null);
		await("chat connected", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return RongIM.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
			}
		});
	}

	/** The chat id of a seeded user: "<id>|<ryudid>". */
	public static String rongId(String id) {
		return id + "|" + EMobileApplication.mPref.getString("ryudid", "");
	}

	/** A seeded user (password: name + "1") logs in on the login screen; returns the main screen it opens. */
	public static WorkCenterPadActivity logInOnLoginScreen(String user) throws Exception {
		Intent next = awaitNextActivity(typeAndLogIn(serverAddress(), user, user + "1"));
		final WorkCenterPadActivity pad = Robolectric.buildActivity(WorkCenterPadActivity.class, next).setup().get();
		// the main screen opens its first centre page a moment later
		await("a centre page of the main screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return hasCentrePage(pad);
			}
		});
		return pad;
	}

	/** Types the server's address, user and password on the login screen and presses login. */
	public static LoginActivity typeAndLogIn(String server, String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("shouldAutoPass", true)).setup().get();
		((EditText) login.findViewById(R.id.chooseserver)).setText(server);
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	/** The activity that activity starts, waited for while its background work runs. */
	public static Intent awaitNextActivity(final Activity activity) throws Exception {
		await("an activity started by " + activity, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Shadows.shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Runs what is due on the main thread, about a frame at a time. Meanwhile frames wait for the
	 * sandbox's clock, so an endless loading animation can't keep the looper busy for ever; then
	 * the Choreographer is left as the test set it.
	 */
	public static void idle() {
		boolean paused = ShadowChoreographer.isPaused();
		ShadowChoreographer.setPaused(true);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		ShadowChoreographer.setPaused(paused);
		if (!paused && ShadowChoreographer.getNextVsyncTimeNanos() != 0) {
			// a frame asked for meanwhile is still due: until it comes, the Choreographer draws none
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		}
	}

	/** Scrolls the list to its top, pulls it down and lets go, as a finger asks a pull-to-refresh list to reload. */
	public static void pullDown(ListView list) {
		list.setSelection(0);
		idle();
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 100; y <= 900; y += 200) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 900, 0));
	}

	/**
	 * Runs the main looper while background work goes on, until the condition holds (15 s at most),
	 * then once more, so that what the condition saw is laid out.
	 */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(20)) {
			idle();
			if (condition.call()) {
				idle();
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out: " + what);
			}
		}
	}

	private static boolean hasCentrePage(WorkCenterPadActivity pad) {
		List<Fragment> fragments = pad.getSupportFragmentManager().getFragments();
		for (int i = 0; fragments != null && i < fragments.size(); i++) {
			if (fragments.get(i) != null && fragments.get(i).getId() == R.id.center && fragments.get(i).getView() != null) {
				return true;
			}
		}
		return false;
	}
}
