/*
 * Drives EMobileHttpClientData against the test server. Each test first loads the config, then
 * logs in, and the results land in static state that the screens read: Constants.sessionKey,
 * EMobileApplication.navItems and WorkCenterActivity.qList. Server errors come back as a
 * ServerMessageException whose message ends in "@" and the error number.
 * ExceptionWorkAndToast.ExceptionToast uses that number to decide whether to only show a toast or
 * to send the user back to the login screen.
 */
package com.calvivik.view.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.LoginActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.exception.ServerMessageException;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The server calls of the start chain: config, login and its modules, and server errors as the screens show them. */
@RunWith(RobolectricTestRunner.class)
public class EMobileHttpClientDataTest {

	@Before
	public void configOfTheStandInServer() throws Exception {
		// Constants.serverAdd is static and later calls read it, so it is set before getConfig
		// runs.
		Constants.serverAdd = TestEnv.serverAddress() + "/client.do";
		assertTrue(EMobileHttpClientData.getConfig("6.0", Constants.serverAdd).isScuess);
	}

	private static Map<String, List<?>> login(String user, String password) throws Exception {
		// The device values are fixed, and only the user and password vary between tests.
		return EMobileHttpClientData.login(RuntimeEnvironment.getApplication(), user, password, "6.0", "udid-1", "",
				"android", "15", "en", "US", "", "", "");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void loginKeepsTheModulesAndQuickItemsOfTheMainScreen() throws Exception {
		Map<String, List<?>> reply = login("alice", "alice1");
		assertFalse(Constants.sessionKey.isEmpty());
		List<MenuItem> modules = (List<MenuItem>) reply.get("modules");
		assertFalse(modules.isEmpty());
		// assertSame means the returned module list is the very object kept in
		// EMobileApplication.navItems.
		assertSame(modules, EMobileApplication.navItems);
		for (MenuItem module : modules) {
			// the chat module is reached from the quick items, not listed with the apps
			assertNotEquals("12", module.module);
		}
		assertEquals(3, reply.get("groups").size());
		// the group chat entry comes first, then the server's quick items
		assertEquals("12", WorkCenterActivity.qList.get(0).module);
		assertEquals("4", WorkCenterActivity.qList.get(1).module);
	}

	@Test
	public void wrongPasswordFailsWithTheServersErrorAndNumber() throws Exception {
		try {
			login("alice", "wrong");
			fail();
		} catch (ServerMessageException e) {
			// The message carries the error number after "@", which is 101 for a wrong password.
			assertTrue(e.getMessage(), e.getMessage().endsWith("@101"));
		}
	}

	@Test
	public void lostSessionIsToldInTheServersWords() throws Exception {
		login("bob", "bob1");
		// A session key the server does not know, together with a fresh client, makes the next
		// call run with a lost session.
		Constants.sessionKey = "lost";
		EMobileApplication.mClient = new EMobileHttpClient();
		try {
			EMobileHttpClientData.getModuleWorkflows("getwfpages", "1", "1", "1", "10", "", "");
			fail();
		} catch (ServerMessageException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("@005"));
			Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
			ExceptionWorkAndToast.ExceptionToast(screen, e);
			// The toast ends with the relogin prompt and the error number in brackets.
			assertTrue(ShadowToast.getTextOfLatestToast().endsWith("请重新登录(005)"));
			// Error 005 only shows a toast, and the screen stays open.
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void refusedUserIsSentBackToTheLogin() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ExceptionWorkAndToast.ExceptionToast(screen, new ServerMessageException("account locked@103"));
		// Error 103 instead starts LoginActivity, finishes the screen and stores hasLogined as
		// false; reading it with a default of true shows that a false value was actually written.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertFalse(EMobileApplication.mPref.getBoolean("hasLogined", true));
	}
}
