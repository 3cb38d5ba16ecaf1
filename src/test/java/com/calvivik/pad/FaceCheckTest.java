package com.calvivik.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.calvivik.view.LoginActivity;

import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * Face checks (issue 16, job 24) on a stand-in server of this test's own whose login asks for
 * them (setting standin.faceCheck): the face is collected after login, and verified at the next
 * login, each screen posting its images. The face SDK's detector is played by handing its
 * completion callbacks the images it would have taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FaceCheckTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestEnv.signWithDevelopmentCertificate();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StandInServer.start(0);
	}

	@After
	public void tearDown() {
		System.clearProperty("standin.faceCheck");
		server.stop();
	}

	@Test
	public void faceIsCollectedAfterLoginThenVerifiedAtNextLogin() throws Exception {
		Intent collect = collectionAsked("bob");
		BaiduFaceDetectActivity collecting = Robolectric.buildActivity(BaiduFaceDetectActivity.class, collect).setup().get();
		collecting.onDetectCompletion(FaceStatusNewEnum.OK, "", images("crop"), images("src"));
		assertEquals(View.VISIBLE, collecting.findViewById(R.id.collection_bottom).getVisibility());
		collecting.findViewById(R.id.complete_text).performClick();
		waitUntilFinishing(collecting);
		assertTrue(shadowOf(collecting).getResultIntent().getBooleanExtra("isSuccess", false));

		System.setProperty("standin.faceCheck", "openfaceanalyse");
		LoginActivity login = logIn("bob");
		Intent verify = started(login);
		assertEquals(BaiduLivenessActivity.class.getName(), verify.getComponent().getClassName());
		BaiduLivenessActivity live = Robolectric.buildActivity(BaiduLivenessActivity.class, verify).setup().get();
		live.onLivenessCompletion(FaceStatusNewEnum.OK, "", images("crop"), images("src"), 1);
		waitUntilFinishing(live);
		Intent verdict = shadowOf(live).getResultIntent();
		assertTrue(verdict.getBooleanExtra("isSuccess", false));
		// the login goes on to the main screen
		shadowOf(login).receiveResult(verify, Activity.RESULT_OK, verdict);
		assertEquals(WorkCenterPadActivity.class.getName(), started(login).getComponent().getClassName());
	}

	@Test
	public void verifyingFaceNeverCollectedIsRefused() throws Exception {
		System.setProperty("standin.faceCheck", "openfaceanalyse");
		LoginActivity login = logIn("carol");
		Intent verify = started(login);
		BaiduLivenessActivity live = Robolectric.buildActivity(BaiduLivenessActivity.class, verify).setup().get();
		live.onLivenessCompletion(FaceStatusNewEnum.OK, "", images("crop"), images("src"), 1);
		waitUntilFinishing(live);
		Intent verdict = shadowOf(live).getResultIntent();
		assertFalse(verdict.getBooleanExtra("isSuccess", true));
		assertEquals(1, verdict.getIntExtra("vertifyFailedCount", 0));
		// a first refusal offers another try, and the main screen is not opened
		shadowOf(login).receiveResult(verify, Activity.RESULT_OK, verdict);
		idle();
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void uploadBeforeAFaceIsTakenIsRefused() throws Exception {
		BaiduFaceDetectActivity collecting = Robolectric.buildActivity(BaiduFaceDetectActivity.class, collectionAsked("carol")).setup().get();
		collecting.findViewById(R.id.complete_text).performClick();
		idle();
		assertEquals(collecting.getString(R.string.face_connection_error), ShadowToast.getTextOfLatestToast());
		assertFalse(collecting.isFinishing());
	}

	/** Logs in where the server asks for the face; the main screen opens the collection screen. */
	private Intent collectionAsked(String user) throws Exception {
		System.setProperty("standin.faceCheck", "faceScan");
		Intent main = started(logIn(user));
		WorkCenterPadActivity pad = Robolectric.buildActivity(WorkCenterPadActivity.class, main).setup().get();
		Intent collect = null;
		for (Intent i; (i = shadowOf(pad).getNextStartedActivity()) != null; ) {
			if (BaiduFaceDetectActivity.class.getName().equals(i.getComponent().getClassName())) {
				collect = i;
			}
		}
		assertNotNull("the main screen did not ask for the face", collect);
		return collect;
	}

	/** What the detector hands over: one frame, keyed "<kind>_<index>_<score>", as base64 PNG. */
	private static HashMap<String, ImageInfo> images(String kind) {
		android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		frame.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		HashMap<String, ImageInfo> map = new HashMap<String, ImageInfo>();
		map.put(kind + "_0_0.97", new ImageInfo(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
		return map;
	}

	private LoginActivity logIn(String user) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("shouldAutoPass", true)).setup().get();
		((EditText) login.findViewById(R.id.chooseserver)).setText("http://127.0.0.1:" + server.getPort());
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(user + "1");
		login.findViewById(R.id.login).performClick();
		return login;
	}

	private static Intent started(Activity activity) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("nothing started");
	}

	private static void waitUntilFinishing(Activity activity) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(activity.isFinishing());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}
}
