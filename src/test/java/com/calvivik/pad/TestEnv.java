package com.calvivik.pad;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;

import com.calvivik.view.LoginActivity;

import server.StandInServer;

/**
 * Shared test support: the stand-in company server (server.StandInServer), started once per JVM
 * on a free loopback port. Robolectric loads test classes anew in each of its sandboxes, so the
 * port is kept in a system property, and a sandbox that finds it uses the running server.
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
		InputStream in = TestEnv.class.getResourceAsStream("/dev-signing-cert.der");
		ByteArrayOutputStream cert = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			cert.write(buffer, 0, n);
		}
		in.close();
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = Shadows.shadowOf(context.getPackageManager())
				.getInternalMutablePackageInfo(context.getPackageName());
		info.signatures = new Signature[] {new Signature(cert.toByteArray())};
	}

	/** A seeded user (password: name + "1") logs in on the login screen; returns the main screen it opens. */
	public static WorkCenterPadActivity logInOnLoginScreen(String user) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("shouldAutoPass", true)).setup().get();
		((EditText) login.findViewById(R.id.chooseserver)).setText(serverAddress());
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(user + "1");
		login.findViewById(R.id.login).performClick();
		Intent next = null;
		for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			next = Shadows.shadowOf(login).getNextStartedActivity();
		}
		if (next == null) {
			throw new AssertionError("login did not open the main screen");
		}
		WorkCenterPadActivity pad = Robolectric.buildActivity(WorkCenterPadActivity.class, next).setup().get();
		// the main screen opens its first centre page a moment later
		for (long end = System.currentTimeMillis() + 15000; !hasCentrePage(pad); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the main screen opened no centre page");
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		return pad;
	}

	/**
	 * Runs what is due on the main thread, about a frame at a time. Frames wait for the sandbox's
	 * clock, so an endless loading animation can't keep the looper busy for ever.
	 */
	public static void idle() {
		ShadowChoreographer.setPaused(true);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** Runs the main looper while background work goes on, until the condition holds (15 s at most). */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out: " + what);
			}
			idle();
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
