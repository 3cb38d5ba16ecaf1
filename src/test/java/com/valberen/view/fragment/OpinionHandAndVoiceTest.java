/*
 * Exercises the opinion popup of a workflow form, reusing a WorkflowTest instance for its setup,
 * login, server and activities. Each test taps a popup button and builds the started activity from
 * the captured intent. It drives that activity and hands its result back to the pad activity by
 * hand. It then waits until the form's upLoad map holds a reference and fetches those bytes from
 * the local server, comparing them with the file written on the device. The signature is stored
 * under sign and the recording under sing.
 */
package com.valberen.view.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.HandWritingActivity;
import com.calvivik.view.VoiceActivity;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.HandSighManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/**
 * The opinion popup of a workflow form, logged in as WorkflowTest does:
 * a hand signature and a voice recording made there come back to the form and are uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WorkflowTest.ShadowPageWebView.class, qualifiers = "w1280dp-h800dp-land-mdpi")
public class OpinionHandAndVoiceTest {

	/**
	 * JUnit runs only this class's own lifecycle methods, so this instance's setUp and tearDown
	 * are called from here.
	 */
	private final WorkflowTest flows = new WorkflowTest();

	@Before
	public void setUp() throws Exception {
		flows.setUp();
		// The microphone permission is granted, and external storage reports as mounted, before
		// any screen checks either.
		shadowOf(flows.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Cleared so that signatures from earlier tests in this JVM cannot carry over.
		HandSighManager.getInstance().removeAll();
		flows.logIn("bob");
		WebView page = flows.open("1", "Expense claim - taxi to the airport");
		String html = flows.load(page);
		// The form's operations are read from the ops variable in the loaded page and passed to
		// getOperation. idle then runs the main-looper work that this posts before a test taps
		// anything.
		flows.showhtml(page).getOperation(WorkflowTest.jsVar(html, "ops"));
		TestEnv.idle();
	}

	@After
	public void tearDown() {
		flows.tearDown();
	}

	@Test
	public void handSignatureIsSavedAndUploadedWithOpinion() throws Exception {
		Intent opened = tapInPopup(R.id.hand_word_do);
		assertEquals(HandWritingActivity.class.getName(), opened.getComponent().getClassName());
		HandWritingActivity hand = Robolectric.buildActivity(HandWritingActivity.class, opened).setup().get();
		// Two strokes in view coordinates, from (100,100) to (300,140) and from (120,200) to
		// (320,180), so the signature has content to save.
		com.calvivik.view.HandWritingTest.stroke(hand.graffitiView, 100, 100, 300, 140);
		com.calvivik.view.HandWritingTest.stroke(hand.graffitiView, 120, 200, 320, 180);
		hand.findViewById(R.id.save).performClick();
		// The result is delivered by hand, because the separately built activity does not return
		// it to the pad.
		shadowOf(flows.pad).receiveResult(opened, shadowOf(hand).getResultCode(), shadowOf(hand).getResultIntent());

		final FlowFragment form = form();
		TestEnv.await("the signature attached", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return form.upLoad.containsKey("sign");
			}
		});
		File image = new File(form.handSignImagePath);
		// The uploaded bytes must equal the image file byte for byte.
		assertArrayEquals(Files.readAllBytes(image.toPath()), uploaded(form.upLoad.get("sign")));
	}

	@Test
	public void recordingIsMadePlayedAndUploaded() throws Exception {
		// Supplies audio to the microphone before the voice screen opens.
		TestEnv.humIntoMicrophone();
		Intent opened = tapInPopup(R.id.voice_work_do);
		// Captured now, while the opinion popup is the latest one, for the checks at the end.
		PopupWindow opinion = shadowOf(flows.app).getLatestPopupWindow();
		VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class, opened).setup().get();
		// confirming before anything is recorded is refused
		voice.findViewById(R.id.audio_record_sure).performClick();
		assertEquals("没有录音", ShadowToast.getTextOfLatestToast());
		assertFalse(voice.isFinishing());

		voice.findViewById(R.id.audio_record_startstop).performClick();
		// About 300 ms of recording; the size check below needs more than 2000 bytes.
		TestEnv.pause(300);
		voice.findViewById(R.id.audio_record_sure).performClick();
		// the recording is encoded in the background; the screen closes when that is done
		TestEnv.await("the recording encoded", voice::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());
		File clip = new File(FlowFragment.currentRecordPath);
		byte[] recorded = Files.readAllBytes(clip.toPath());
		assertTrue(recorded.length > 2000);
		// Registers info for this path with the media shadow: 1000 ms long, with no prepare delay,
		// so the clip can be played back.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

		// Only RESULT_OK is sent back, with no data intent. The clip's path is the static
		// currentRecordPath read above.
		shadowOf(flows.pad).receiveResult(opened, Activity.RESULT_OK, null);
		final FlowFragment form = form();
		TestEnv.await("the recording attached", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return form.upLoad.containsKey("sing");
			}
		});
		assertArrayEquals(recorded, uploaded(form.upLoad.get("sing")));

		// the popup shows the recording, and a tap on it plays it back
		View content = opinion.getContentView();
		final View sing = content.findViewById(R.id.sing_layout);
		TestEnv.await("the recording shown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sing.getVisibility() == View.VISIBLE;
			}
		});
		sing.performClick();
		// The voice animation running right after the click shows that playback started.
		assertTrue(((AnimationDrawable) content.findViewById(R.id.voice_anim).getBackground()).isRunning());
	}

	private Intent tapInPopup(int button) {
		// The feedback button opens the popup, and the application's shadow returns it as the
		// latest popup window.
		flows.mainFlow().feed_back_btn.performClick();
		PopupWindow popup = shadowOf(flows.app).getLatestPopupWindow();
		View content = popup.getContentView();
		content.findViewById(button).performClick();
		TestEnv.idle();
		// Null means the button started no activity; asserting here fails the test at once instead
		// of in a later wait.
		Intent next = shadowOf(flows.pad).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private FlowFragment form() {
		for (Fragment f : flows.mainFlow().getChildFragmentManager().getFragments()) {
			if (f instanceof FlowFragment) {
				return (FlowFragment) f;
			}
		}
		// Fails with a message when the main flow has no FlowFragment child.
		throw new AssertionError("no form");
	}

	/** The bytes the stand-in server keeps for "emobile:upload:<key>". */
	private byte[] uploaded(String ref) throws Exception {
		// A reference is emobile:upload: followed by an id. That id is sent to getupload on the
		// local server's port, with the current session key.
		assertTrue(ref, ref.startsWith("emobile:upload:"));
		URL url = new URL("http://127.0.0.1:" + flows.server.getPort() + "/client.do?method=getupload&uploadID="
				+ ref.substring("emobile:upload:".length()) + "&sessionkey=" + Constants.sessionKey);
		return TestEnv.readAll(url.openStream());
	}
}
