/*
 * Drives the app from launch to login inside Robolectric: the launcher's signature check, login
 * through LoginActivity to WorkCenterPadActivity, remembered and stored passwords, the VPN login,
 * the two login error toasts, and the layout of the captcha dialog. Most tests log in through
 * TestEnv.typeAndLogIn against the server at TestEnv.serverAddress(). They then poll with
 * TestEnv.await or TestEnv.awaitNextActivity until the app's background work has reached the main
 * looper. Tests that set a system property clear it in a finally block, so a failing assertion
 * cannot leak it into the next test.
 */
package com.calvivik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.text.Layout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.util.Constants;
import com.sangfor.ssl.SangforAuth;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start chain: the launcher's checks, then login against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

	/**
	 * The Robolectric application, fetched again in setUp before each test and used for resources,
	 * the package manager, the files directory and the shadow's popup windows.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Signs the package with the development certificate; with this signature the launcher
		// test expects its keystore error dialog, and the login tests run under it too.
		TestEnv.signWithDevelopmentCertificate();
		// Storage is reported as mounted and the two storage permissions and the phone-state
		// permission are granted, so each test starts with all of them held.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
	}

	@Test
	public void launcherRefusesPackageNotSignedByCompany() {
		// Resolving the launcher intent within this package checks that the manifest makes
		// WelcomeActivity the entry point; get(0) throws if nothing matches.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(WelcomeActivity.class.getName(), found.get(0).activityInfo.name);

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		// the splash fades in for 3 s, then the checks run
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		// Robolectric's paused looper runs posted work only when the clock is advanced: 3500 ms
		// covers the 3 s fade plus a margin, so the checks have run and their dialog is the latest
		// one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.keystore_error), shadowOf(dialog).getMessage().toString());
		// After a further 3 s the welcome screen must be finishing with no next activity started,
		// so a refused package never reaches login.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void logInReachesMainScreen() throws Exception {
		// Logs in as alice with her correct password; awaitNextActivity hands back the intent the
		// login screen started next.
		LoginActivity login = TestEnv.typeAndLogIn(TestEnv.serverAddress(), "alice", "alice1");
		Intent next = TestEnv.awaitNextActivity(login);
		assertEquals(WorkCenterPadActivity.class.getName(), next.getComponent().getClassName());
		// A successful login leaves the session key and the contact in the static Constants
		// fields, which other code such as BlogTest's server queries reads.
		assertTrue(Constants.sessionKey.length() > 0);
		assertEquals("Alice Wang", Constants.contactItem.lastname);
		assertTrue(login.isFinishing());
	}

	@Test
	public void secondLoginUsesRememberedPassword() throws Exception {
		// The first login must complete, screen switch included, before a fresh LoginActivity is
		// built, or nothing is remembered yet.
		TestEnv.awaitNextActivity(TestEnv.typeAndLogIn(TestEnv.serverAddress(), "alice", "alice1"));
		// the next login screen fills in the remembered password
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("alice1", ((EditText) again.findViewById(R.id.password)).getText().toString());
		// Tapping login without typing anything shows the prefilled password is accepted by the
		// server.
		again.findViewById(R.id.login).performClick();
		assertEquals(WorkCenterPadActivity.class.getName(), TestEnv.awaitNextActivity(again).getComponent().getClassName());
	}

	@Test
	public void historyRowFillsInPasswordNotKeptInClearText() throws Exception {
		TestEnv.awaitNextActivity(TestEnv.typeAndLogIn(TestEnv.serverAddress(), "alice", "alice1"));
		// The history file in the app's files directory holds a line beginning address,user, and
		// the password part after it must not be the clear text.
		String history = new String(Files.readAllBytes(new File(app.getFilesDir(), "newserverAdd.txt").toPath()), "UTF-8");
		assertTrue(history.startsWith(TestEnv.serverAddress() + ",alice,"));
		assertFalse(history.contains("alice1"));
		// a tap on the history row fills in the password
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText password = (EditText) again.findViewById(R.id.password);
		// Emptying the field first means the value checked below can only come from tapping the
		// history row.
		password.setText("");
		again.findViewById(R.id.selectButton_layout).performClick();
		// The row view is built from the popup list's adapter and clicked directly, which runs the
		// click handling its getView attached.
		ListView rows = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.poplist);
		rows.getAdapter().getView(0, null, rows).performClick();
		assertEquals("alice1", password.getText().toString());
	}

	@Test
	public void vpnLoginKeepsNoClearPassword() throws Exception {
		// The account set here matches the name and password typed below; the finally block logs
		// out and clears the property so neither the VPN session nor the account carries into
		// later tests.
		System.setProperty(SangforAuth.ACCOUNTS_PROPERTY, "vpnuser:vpnpass1");
		try {
			final VPNLoginActivity vpn = Robolectric.buildActivity(VPNLoginActivity.class).setup().get();
			((EditText) vpn.findViewById(R.id.vpn_ip)).setText("127.0.0.1");
			((EditText) vpn.findViewById(R.id.vpn_name)).setText("vpnuser");
			((EditText) vpn.findViewById(R.id.vpn_password)).setText("vpnpass1");
			vpn.findViewById(R.id.vpn_login).performClick();
			// The VPN screen finishing is the signal that the login round trip is done.
			TestEnv.await("the VPN login", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return vpn.isFinishing();
				}
			});
			// The user name is kept in the shared preferences as typed, while the stored password
			// entry must not contain the clear text.
			assertEquals("vpnuser", EMobileApplication.mPref.getString("vpnusername", ""));
			assertFalse(EMobileApplication.mPref.getString("vpnpassword", "").contains("vpnpass1"));
		} finally {
			SangforAuth.getInstance().vpnLogout();
			System.clearProperty(SangforAuth.ACCOUNTS_PROPERTY);
		}
	}

	@Test
	public void wrongPasswordShowsServerError() throws Exception {
		LoginActivity login = TestEnv.typeAndLogIn(TestEnv.serverAddress(), "alice", "wrong");
		// The error arrives as a toast after the server replies, so the test polls for any toast
		// before reading its text.
		TestEnv.await("the server's error", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals("用户名或密码错误 (wrong user name or password)", ShadowToast.getTextOfLatestToast());
		// A refused login neither starts another screen nor finishes the login screen, leaving the
		// user free to try again.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(!login.isFinishing());
	}

	@Test
	public void unreachableServerShowsNetworkError() throws Exception {
		// a port nothing listens on: the connection is refused
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		// Port 0 lets the system pick a free loopback port; reading it before closing the socket
		// yields a port that then has no listener.
		int port = closed.getLocalPort();
		closed.close();
		LoginActivity login = TestEnv.typeAndLogIn("http://127.0.0.1:" + port, "alice", "alice1");
		TestEnv.await("the network error", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		// A refused connection shows the no_wifi_or_server_error string, not a server message, and
		// no next screen starts.
		assertEquals(app.getString(R.string.no_wifi_or_server_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/**
	 * NATIVE graphics mode gives TextViews real text measurement, so the line and ellipsis counts
	 * below reflect actual text widths; the qualifiers pin a 1280 by 800 dp landscape mdpi screen.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void captchaDialogShowsItsTitleAndButtonsWhole() throws Exception {
		// the server asks for the code on its image
		System.setProperty("standin.authcode", "1");
		// The property is cleared in finally so later logins run without the code step.
		try {
			TestEnv.typeAndLogIn(TestEnv.serverAddress(), "alice", "alice1");
			// Waiting for a dialog that has the sad_btn view tells the captcha dialog apart from
			// any other dialog shown before it.
			TestEnv.await("the captcha dialog", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.sad_btn) != null;
				}
			});
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(app.getString(R.string.please_enter_the_verification_code), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
			// the title, Cancel and OK each on one line, not cut
			for (int id : new int[] {R.id.title, R.id.cancel_btn, R.id.sad_btn}) {
				// For each of the three views, exactly one line with no ellipsized characters on
				// it means the text fits whole.
				Layout text = ((TextView) dialog.findViewById(id)).getLayout();
				assertEquals(1, text.getLineCount());
				assertEquals(0, text.getEllipsisCount(0));
			}
		} finally {
			System.clearProperty("standin.authcode");
		}
	}
}
