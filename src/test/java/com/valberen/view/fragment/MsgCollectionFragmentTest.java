package com.valberen.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.pad.workflow.MainFlowFragment;
import com.calvivik.view.DocScreens;
import com.calvivik.view.FavoriteItemDetailActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The favourites module (18): a saved message is listed, opens when tapped, and can be removed. */
@RunWith(RobolectricTestRunner.class)
public class MsgCollectionFragmentTest {

	/** The main screen's chat would bring this user's messages to the next test's screens. */
	@After
	public void disconnectChat() {
		RongIMClient.getInstance().disconnect();
	}

	@Test
	public void savedMessageIsListedOpensAndIsRemoved() throws Exception {
		TestEnv.logIn("carol", "carol1");
		// a chat text kept as the conversation's "collect" keeps it, with its sent time in milliseconds
		Map<String, String> message = new HashMap<String, String>();
		message.put("msgobjname", "RC:TxtMsg");
		message.put("content", "Budget review moved to Thursday");
		message.put("senderid", "2");
		message.put("sendtime", "" + new GregorianCalendar(2025, Calendar.NOVEMBER, 20, 9, 30).getTimeInMillis());
		assertTrue(ActivityUtil.UpCollectionMsgData(message, Constants.contactItem.id));

		final MsgCollectionFragment favourites = new MsgCollectionFragment();
		Bundle b = new Bundle();
		b.putString("moduleid", "18");
		b.putString("scopeid", "1");
		BaseActivity host = DocScreens.host(favourites, b);
		final ListView list = (ListView) favourites.getView().findViewById(R.id.list_view);
		final String text = "Budget review moved to Thursday";
		TestEnv.await("the favourites", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DocScreens.laidOutRow(list, text) != null;
			}
		});

		// the list takes the page, and the row shows the day the message was sent
		assertTrue(list.getHeight() > favourites.getView().getHeight() / 2);
		TextView day = (TextView) DocScreens.laidOutRow(list, text).findViewById(R.id.tv_collection_time);
		assertEquals("2025-11-20", day.getText().toString());

		// a tap on the row opens the saved message
		DocScreens.laidOutRow(list, text).findViewById(R.id.front).performClick();
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals(FavoriteItemDetailActivity.class.getName(), opened.getComponent().getClassName());
		// its buttons read their words; the shade behind the menu reads nothing
		FavoriteItemDetailActivity detail = org.robolectric.Robolectric.buildActivity(FavoriteItemDetailActivity.class, opened).setup().get();
		int[] buttons = {R.id.tv_back, R.id.tv_menu, R.id.tv_forward, R.id.tv_change_directory, R.id.tv_cancel, R.id.view_transparent};
		String[] words = {"Back", "More", "Forward", "Move to folder", "Cancel", ""};
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(words[i], ((TextView) detail.findViewById(buttons[i])).getText().toString());
		}
		detail.finish();

		// in edit mode its check selects it, and delete removes it
		favourites.getView().findViewById(R.id.right_text).performClick();
		TestEnv.idle();
		DocScreens.laidOutRow(list, text).findViewById(R.id.un_move_layout).performClick();
		favourites.getView().findViewById(R.id.rl_delete).performClick();
		TestEnv.await("the favourite removed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !DocScreens.rows(list).contains(text);
			}
		});
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void collectedWorkflowOpensItsForm() throws Exception {
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("bob");
		// a workflow shared in a chat, kept as the share's "collect" keeps it
		Map<String, String> share = new HashMap<String, String>();
		share.put("content", "Expense claim - taxi to the airport");
		share.put("favid", "101");
		share.put("favtype", "6");
		share.put("msgobjname", "FW:CustomShareMsg_workflow");
		share.put("senderid", "1");
		assertTrue(ActivityUtil.UpCollectionMsgData(share, Constants.contactItem.id));
		for (MenuItem item : WorkCenterActivity.navItems) {
			if ("Favourites".equals(item.lable)) {
				main.onItemClick(item);
			}
		}
		final String title = "Expense claim - taxi to the airport";
		TestEnv.await("the favourites", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View page = main.getCurrentRightFragment() instanceof MsgCollectionFragment ? main.getCurrentRightFragment().getView() : null;
				return page != null && DocScreens.laidOutRow((ListView) page.findViewById(R.id.list_view), title) != null;
			}
		});
		ListView list = (ListView) main.getCurrentRightFragment().getView().findViewById(R.id.list_view);
		DocScreens.laidOutRow(list, title).findViewById(R.id.front).performClick();
		TestEnv.await("the workflow's form", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.getCurrentRightFragment() instanceof MainFlowFragment
						&& !main.getCurrentRightFragment().getChildFragmentManager().getFragments().isEmpty();
			}
		});
		FlowFragment form = (FlowFragment) main.getCurrentRightFragment().getChildFragmentManager().getFragments().get(0);
		assertTrue(form.url, form.url.startsWith(Constants.serverAdd + "?method=getpage&sessionkey=") && form.url.endsWith("&detailid=101"));
	}

	@Test
	public void nextPageReachesTheListOnTheMainThread() throws Exception {
		TestEnv.logIn("alice", "alice1");
		// nine saved messages: the first page shows eight, and scrolling to the bottom asks for the ninth
		for (int i = 1; i <= 9; i++) {
			Map<String, String> message = new HashMap<String, String>();
			message.put("msgobjname", "RC:TxtMsg");
			message.put("content", "Stand-up note " + i);
			message.put("senderid", "2");
			assertTrue(ActivityUtil.UpCollectionMsgData(message, Constants.contactItem.id));
		}
		final MsgCollectionFragment favourites = new MsgCollectionFragment();
		Bundle b = new Bundle();
		b.putString("moduleid", "18");
		b.putString("scopeid", "1");
		DocScreens.host(favourites, b);
		final ListView list = (ListView) favourites.getView().findViewById(R.id.list_view);
		TestEnv.await("the first page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DocScreens.laidOutRow(list, "Stand-up note 9") != null;
			}
		});

		// the list's load-more runs on a worker; until the main thread takes the page, the list's
		// adapter reports the rows the list was told of
		int shown = list.getAdapter().getCount();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					favourites.loadMoreDatas();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		worker.start();
		worker.join();
		assertEquals(shown, list.getAdapter().getCount());
		TestEnv.idle();
		assertTrue(DocScreens.rows(list).contains("Stand-up note 1"));
	}

	@Test
	public void voiceRowKeepsOnePlayerAcrossBinds() throws Exception {
		TestEnv.logIn("carol", "carol1");
		Map<String, String> voice = new HashMap<String, String>();
		voice.put("msgobjname", "RC:VcMsg");
		voice.put("content", "Voice note");
		voice.put("contentHtml", Base64.encodeToString("#!AMR\n".getBytes("US-ASCII"), Base64.NO_WRAP));
		voice.put("extra", "{\"duration\":\"3\"}");
		voice.put("senderid", "2");
		assertTrue(ActivityUtil.UpCollectionMsgData(voice, Constants.contactItem.id));
		MsgCollectionFragment favourites = new MsgCollectionFragment();
		Bundle b = new Bundle();
		b.putString("moduleid", "18");
		b.putString("scopeid", "1");
		DocScreens.host(favourites, b);
		final ListView list = (ListView) favourites.getView().findViewById(R.id.list_view);
		TestEnv.await("the voice row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DocScreens.laidOutRow(list, "3秒") != null;
			}
		});

		// each stop of a scroll binds the laid-out rows again; the row's player serves every bind
		final int[] created = {0};
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				created[0]++;
			}
		});
		for (int i = 0; i < 3; i++) {
			((PullRefreshAndBottomLoadListView) list).onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
			TestEnv.idle();
		}
		assertTrue(DocScreens.laidOutRow(list, "3秒") != null);
		assertEquals(0, created[0]);
		// a tap plays the voice and its icon takes the playing animation
		View row = DocScreens.laidOutRow(list, "3秒");
		row.findViewById(R.id.rl_radio_content).performClick();
		assertTrue(((android.widget.ImageView) row.findViewById(R.id.iv_radio_icon)).getDrawable() instanceof android.graphics.drawable.AnimationDrawable);
	}

	@Test
	public void personChatSettingsTakeATapOnTheFirstCell() throws Exception {
		// a person's chat opens the private settings with no target id
		ConversationSettingFragment settings = new ConversationSettingFragment(null, Conversation.ConversationType.PRIVATE);
		DocScreens.host(settings, new Bundle());
		GridView grid = (GridView) settings.getView().findViewById(R.id.rc_list);
		grid.performItemClick(grid, 0, 0);
		assertTrue(settings.isAdded());
	}
}
