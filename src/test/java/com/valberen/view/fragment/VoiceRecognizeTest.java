package com.valberen.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.bean.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import java.util.concurrent.Callable;

/**
 * The speech module on the main screen, logged in as WorkflowTest does: its
 * examples list in the centre and the recognition pane on the right, on the speech stand-in,
 * which has no engine, so a tap on the microphone hears nothing and the pane stays ready.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkflowTest.ShadowPageWebView.class, qualifiers = "w1280dp-h800dp-land-mdpi")
public class VoiceRecognizeTest {

	private final WorkflowTest flows = new WorkflowTest();

	@Before
	public void setUp() throws Exception {
		flows.setUp();
		flows.logIn("alice");
	}

	@After
	public void tearDown() {
		flows.tearDown();
	}

	@Test
	public void voiceModuleOpensWithItsRecognitionPane() throws Exception {
		MenuItem item = new MenuItem();
		item.component = "-1001";
		item.module = "-1001";
		item.scope = "";
		item.lable = "Voice";
		flows.pad.onItemClick(item);
		final VoiceRecognizeMainFragment[] main = new VoiceRecognizeMainFragment[1];
		final VoiceRecognizeFragment[] pane = new VoiceRecognizeFragment[1];
		TestEnv.await("the screens", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Fragment f : flows.pad.getSupportFragmentManager().getFragments()) {
					if (f instanceof VoiceRecognizeMainFragment && f.getView() != null) {
						main[0] = (VoiceRecognizeMainFragment) f;
					}
					if (f instanceof VoiceRecognizeFragment && f.getView() != null) {
						pane[0] = (VoiceRecognizeFragment) f;
					}
				}
				return main[0] != null && pane[0] != null;
			}
		});
		// the examples of what can be said
		ListView examples = (ListView) main[0].getView().findViewById(R.id.listview);
		assertTrue(examples.getAdapter().getCount() >= 3);

		View mic = pane[0].getView().findViewById(R.id.voiceinput_round_bg);
		mic.performClick();
		TestEnv.idle();
		assertEquals(View.GONE, pane[0].getView().findViewById(R.id.frame_loading).getVisibility());
		assertNotNull(pane[0].getView());
	}
}
