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
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.calvivik.view.LoginActivity;
import com.megvii.livenessdetection.DetectionFrame;
import com.megvii.livenessdetection.Detector;
import com.megvii.livenessdetection.bean.FaceInfo;
import com.megvii.livenesslib.CollectionLivenessActivity;

import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * Face checks on a stand-in server of this test's own whose login asks for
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
		System.clearProperty("standin.kuangShi");
		// the chat's puller would go on asking the stopped server and bring the next test what comes
		RongIMClient.getInstance().disconnect();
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
		Intent verify = TestEnv.awaitNextActivity(login);
		assertEquals(BaiduLivenessActivity.class.getName(), verify.getComponent().getClassName());
		BaiduLivenessActivity live = Robolectric.buildActivity(BaiduLivenessActivity.class, verify).setup().get();
		live.onLivenessCompletion(FaceStatusNewEnum.OK, "", images("crop"), images("src"), 1);
		waitUntilFinishing(live);
		Intent verdict = shadowOf(live).getResultIntent();
		assertTrue(verdict.getBooleanExtra("isSuccess", false));
		// the login goes on to the main screen
		shadowOf(login).receiveResult(verify, Activity.RESULT_OK, verdict);
		assertEquals(WorkCenterPadActivity.class.getName(), TestEnv.awaitNextActivity(login).getComponent().getClassName());
	}

	@Test
	public void verifyingFaceNeverCollectedIsRefused() throws Exception {
		System.setProperty("standin.faceCheck", "openfaceanalyse");
		LoginActivity login = logIn("carol");
		Intent verify = TestEnv.awaitNextActivity(login);
		BaiduLivenessActivity live = Robolectric.buildActivity(BaiduLivenessActivity.class, verify).setup().get();
		live.onLivenessCompletion(FaceStatusNewEnum.OK, "", images("crop"), images("src"), 1);
		waitUntilFinishing(live);
		Intent verdict = shadowOf(live).getResultIntent();
		assertFalse(verdict.getBooleanExtra("isSuccess", true));
		assertEquals(1, verdict.getIntExtra("vertifyFailedCount", 0));
		// a first refusal offers another try, and the main screen is not opened
		shadowOf(login).receiveResult(verify, Activity.RESULT_OK, verdict);
		TestEnv.idle();
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void backAsksBeforeLeavingTheCollection() throws Exception {
		BaiduFaceDetectActivity collecting = Robolectric.buildActivity(BaiduFaceDetectActivity.class, collectionAsked("carol")).setup().get();
		collecting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		collecting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestEnv.idle();
		// the quit dialog is up, and the screen stays until it is confirmed
		assertFalse(collecting.isFinishing());
	}

	@Test
	public void uploadBeforeAFaceIsTakenIsRefused() throws Exception {
		BaiduFaceDetectActivity collecting = Robolectric.buildActivity(BaiduFaceDetectActivity.class, collectionAsked("carol")).setup().get();
		collecting.findViewById(R.id.complete_text).performClick();
		TestEnv.idle();
		assertEquals(collecting.getString(R.string.face_connection_error), ShadowToast.getTextOfLatestToast());
		assertFalse(collecting.isFinishing());
	}

	@Test
	public void megviiLoginCheckIsRefusedUntilTheFaceIsCollectedThenPasses() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
		System.setProperty("standin.faceCheck", "openfaceanalyse");
		System.setProperty("standin.kuangShi", "1");
		LoginActivity login = logIn("bob");
		Intent check = TestEnv.awaitNextActivity(login);
		assertEquals(CollectionLivenessActivity.class.getName(), check.getComponent().getClassName());
		// bob's face was never collected: the server's comparison refuses the check
		Intent refusal = livenessChecked(check);
		assertFalse(refusal.getBooleanExtra("isSuccess", true));
		assertEquals(1, refusal.getIntExtra("vertifyFailedCount", 0));

		CollectionLivenessActivity screen = Robolectric.buildActivity(CollectionLivenessActivity.class, check).setup().get();
		// the detector finds a face in a camera frame (NV21, 8x4); there is no engine, so the test plays it
		screen.onFrameDetected(20000, new DetectionFrame(new FaceInfo(), new byte[8 * 4 * 3 / 2], 8, 4, 90));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.collection_bottom).getVisibility());
		screen.findViewById(R.id.complete_text).performClick();
		waitUntilFinishing(screen);
		assertEquals(screen.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());

		// now the check passes, and the login goes on to the main screen
		Intent verdict = livenessChecked(check);
		assertTrue(verdict.getBooleanExtra("isSuccess", false));
		shadowOf(login).receiveResult(check, Activity.RESULT_OK, verdict);
		assertEquals(WorkCenterPadActivity.class.getName(), TestEnv.awaitNextActivity(login).getComponent().getClassName());
	}

	@Test
	public void megviiScreenOpensTheOnlyCameraWhenItFacesFront() throws Exception {
		// a tablet whose one camera, number 0, faces the user
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		CollectionLivenessActivity screen = Robolectric.buildActivity(CollectionLivenessActivity.class, new Intent()).setup().get();
		// the preview is sized to the camera's picture
		assertTrue(screen.findViewById(R.id.liveness_layout_textureview).getLayoutParams().width > 0);
		assertFalse(screen.isFinishing());
	}

	/**
	 * The Megvii screen's liveness check: its preview's surface comes (Robolectric hands it none), and
	 * the detector finds each action done in a frame with a face (there is no engine, so the test
	 * plays it); returns the screen's result.
	 */
	private static Intent livenessChecked(Intent check) throws Exception {
		CollectionLivenessActivity screen = Robolectric.buildActivity(CollectionLivenessActivity.class, check).setup().get();
		screen.onSurfaceTextureAvailable(new SurfaceTexture(0), 8, 4);
		TestEnv.idle();
		DetectionFrame face = new DetectionFrame(new FaceInfo(), new byte[8 * 4 * 3 / 2], 8, 4, 90);
		while (screen.onDetectionSuccess(face) != Detector.DetectionType.DONE) {
		}
		waitUntilFinishing(screen);
		return shadowOf(screen).getResultIntent();
	}

	/** Logs in where the server asks for the face; the main screen opens the collection screen. */
	private Intent collectionAsked(String user) throws Exception {
		System.setProperty("standin.faceCheck", "faceScan");
		Intent main = TestEnv.awaitNextActivity(logIn(user));
		WorkCenterPadActivity pad = Robolectric.buildActivity(WorkCenterPadActivity.class, main).setup().get();
		// the main screen's start (the organisation's sync, then the chat) ends here, not in the next test
		TestEnv.await("the chat connected", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
			}
		});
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
		return TestEnv.typeAndLogIn("http://127.0.0.1:" + server.getPort(), user, user + "1");
	}

	private static void waitUntilFinishing(final Activity activity) throws Exception {
		TestEnv.await("finishing " + activity, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}
}
