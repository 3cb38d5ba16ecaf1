package com.calvivik.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.view.LoginActivity;
import com.valberen.view.fragment.WorkflowTest;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The older pad shell (issue 22): after a login, pad.FrameActivity started directly, as the host
 * may, shows pad.MainActivity with a tab for each module kind and the settings tab; its chat
 * (pad.WeChatActivity) delivers a text to the other person.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PadShellTest {

	@Test
	@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
	public void frameShowsMainActivityAndItsTabsAfterLogin() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginActivity login = TestEnv.typeAndLogIn(TestEnv.serverAddress(), "alice", "alice1");
		TestEnv.awaitNextActivity(login);

		FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
		// the frame's panel holds the main screen, not the login
		MainActivity main = (MainActivity) frame.getLocalActivityManager().getActivity("Main");
		assertTrue(main.getWindow().getDecorView().isShown());
		// the frame's menu lists the login's module groups
		assertEquals(3, FrameActivity.navmenu.getAdapter().getCount());
		// a tab per module (tag: module + scope) and the settings tab; the first group's first module is shown
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		assertEquals(MainWorkflow.class.getName(), tabIntent(tabs, "11").getComponent().getClassName());
		assertEquals(MainNews.class.getName(), tabIntent(tabs, "21").getComponent().getClassName());
		assertEquals(SettingActivity.class.getName(), tabIntent(tabs, "setting").getComponent().getClassName());
		assertEquals("11", main.getTabHost().getCurrentTabTag());
		// a workflow tab's screen lists its workflows: alice's own requests
		final MainWorkflow mine = Robolectric.buildActivity(MainWorkflow.class, tabIntent(tabs, "81")).setup().get();
		assertEquals("My requests", ((TextView) mine.findViewById(R.id.text_detail_top_middle)).getText().toString());
		TestEnv.await("alice's requests", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) mine.findViewById(R.id.wflist);
				return list.isShown() && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
			}
		});
		// its rows keep the ids the list reads back out of sight
		ListView list = (ListView) mine.findViewById(R.id.wflist);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals(View.GONE, row.findViewById(R.id.page_list_item_id).getVisibility());
	}

	/**
	 * WeChatActivity loads the native MP3 encoder stand-in, which the JVM lets one class loader load:
	 * the test runs in the sandbox of the other test that loads it (OpinionHandAndVoiceTest's).
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = WorkflowTest.ShadowPageWebView.class)
	public void chatTextReachesTheOtherPerson() throws Exception {
		TestEnv.logIn("alice", "alice1");
		WeChatActivity alice = openChat("2", "Bob Li");
		((EditText) alice.findViewById(R.id.wechat_input)).setText("Lunch at noon?");
		alice.findViewById(R.id.wechat_send).performClick();
		awaitRow(alice, "Lunch at noon?", true);

		TestEnv.logIn("bob", "bob1");
		awaitRow(openChat("1", "Alice Wang"), "Lunch at noon?", false);
	}

	/** The chat with a person, as the shell's chat list (pad.MainList, module 12) opens it. */
	private static WeChatActivity openChat(String userId, String name) {
		return Robolectric.buildActivity(WeChatActivity.class, new Intent().putExtra("detailid", userId)
				.putExtra("title", name).putExtra("moduleid", "12").putExtra("scopeid", "1")).setup().get();
	}

	/** Waits for the chat to list text, sent by the user (delivered: no progress or failure mark) or received. */
	private static void awaitRow(WeChatActivity chat, final String text, final boolean sent) throws Exception {
		final ListView list = (ListView) chat.findViewById(R.id.wechat_list);
		TestEnv.await("the chat's row " + text, new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getChildCount(); i++) {
					View row = list.getChildAt(i);
					TextView content = (TextView) row.findViewById(R.id.content_text);
					View progress = row.findViewById(R.id.chat_item_send_prg);
					if (content != null && content.isShown() && text.equals(content.getText().toString()) && (progress != null) == sent
							&& (!sent || !progress.isShown() && !row.findViewById(R.id.chat_item_send_failed).isShown())) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private static Intent tabIntent(ShadowTabHost tabs, String tag) {
		return shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent();
	}

	/**
	 * The sandbox's package manager can't tell the SDK sandbox's package, which an ActivityGroup's
	 * launch of an embedded activity asks for; no embedded activity is a sandbox's.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class ShadowSdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
