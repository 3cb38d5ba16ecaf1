/*
 * Exercises the ding screens end to end under Robolectric. Activities and fragments are built,
 * their views clicked, and each outcome is checked three ways: through the server's ding list
 * (history, ding), through the local SQLite tables (rows), and through what the screens show.
 * Every test first logs a user in through TestEnv, and a change of user is just another login.
 * Background steps are polled with TestEnv.await on a condition rather than assumed finished. The
 * helpers tab, pane, row, chat and said find views on the main screen and wait until those views
 * exist. The chat client is a shared singleton, disconnected after each test.
 */
package com.calvivik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.util.ActivityUtil;
import com.valberen.view.fragment.DingDetailFragment;
import com.valberen.view.fragment.DingListFragment;
import com.valberen.view.fragment.SuperAwesomeCardFragment;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Dings: one is sent, confirmed by its receiver and answered from its detail pane; a ding to nobody and an empty answer are refused. */
@RunWith(RobolectricTestRunner.class)
public class DingWorkTest {

	/**
	 * Asks the server data for the logged-in user's dings and returns the "list" array of that
	 * JSON. Each call fetches anew, so a later call sees sends and confirmations made since.
	 */
	private static JSONArray history() throws Exception {
		return ActivityUtil.getArrDataFromJson(EMobileHttpClientData.loadDingData(EMobileApplication.mApplication), "list");
	}

	/**
	 * Scans the freshly fetched list and returns the first ding whose "content" equals the text
	 * exactly. It returns null when none matches, which the refusal test relies on.
	 */
	private static JSONObject ding(String content) throws Exception {
		JSONArray list = history();
		for (int i = 0; i < list.length(); i++) {
			if (content.equals(list.getJSONObject(i).getString("content")))
				return list.getJSONObject(i);
		}
		return null;
	}

	/**
	 * Runs raw SQL on the app's shared database helper; each row comes back as a column-name to
	 * string map, so counts and flags are compared as strings.
	 */
	private static ArrayList<Map<String, String>> rows(String sql) {
		return EM_DBHelper.getEMDBHelper().queryBySql(sql);
	}

	/**
	 * RongIMClient is a process-wide instance, so a connection left by one test would carry into
	 * the next test's login.
	 */
	@After
	public void disconnectChat() {
		RongIMClient.getInstance().disconnect();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dingIsSentConfirmedAndAnswered() throws Exception {
		// The sender must be logged in before the create screen is built, because sending uses the
		// current session.
		TestEnv.logIn("alice", "alice1");
		// The extras stand in for the contact picker: the receiver list holds only user id 2,
		// which the DingWork query below filters on.
		final ActivityController<AddDingWorkActivity> add = Robolectric.buildActivity(AddDingWorkActivity.class,
				new Intent().putExtra("isFromCreate", true).putExtra("People_Card_Bing", "2")).setup();
		((EditText) add.get().findViewById(R.id.input_edittext)).setText("Report by five");
		// one receiver picked: the second slot's name stays hidden
		assertFalse(add.get().findViewById(R.id.tv_NO2_name).isShown());
		// Sending runs in the background; the screen finishes only once it succeeds, so
		// isFinishing is the signal to wait for.
		add.get().findViewById(R.id.sure).performClick();
		TestEnv.await("the ding sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return add.get().isFinishing();
			}
		});
		assertEquals(add.get().getString(R.string.create_Bing_success), ShadowToast.getTextOfLatestToast());
		// The server's id for the new ding ties its server copy to the local rows through
		// service_ding_msgId and servicer_dingId.
		final String dingId = ding("Report by five").getString("id");
		// The receiver's row starts unconfirmed; the string "false" is the stored form of the
		// flag.
		assertEquals("false", rows("select ding_confirm from DingWork where ding_reciver = '2'").get(0).get("ding_confirm"));
		// she also dings him a text of their chat, from its long-press menu: the ding keeps the text's msg_id
		ActivityController<WorkCenterPadActivity> mine = Robolectric.buildActivity(WorkCenterPadActivity.class).setup();
		// The chat send and long-press below need a live connection, so the test waits for
		// CONNECTED before opening the conversation.
		TestEnv.await("her main screen connects her chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
			}
		});
		// User id 2 is the ding's receiver, so this is the sender's private chat with him.
		View chat = chat(mine.get(), "2");
		((EditText) chat.findViewById(R.id.rc_edit_text)).setText("Desks move on Monday");
		chat.findViewById(R.id.rc_send_toggle).performClick();
		// said waits until the sent text is listed, so the long-press lands on a drawn bubble.
		said(chat, "Desks move on Monday").performLongClick();
		// The long-press menu is a popup window; its ding button starts the create screen carrying
		// the message.
		shadowOf(mine.get().getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bt_ding_work).performClick();
		// The create screen is built from the intent the main screen just started, so it gets
		// exactly the extras the chat menu put on it.
		final AddDingWorkActivity fromChat = Robolectric.buildActivity(AddDingWorkActivity.class, shadowOf(mine.get()).getNextStartedActivity()).setup().get();
		fromChat.findViewById(R.id.sure).performClick();
		TestEnv.await("the ding from the chat sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return fromChat.isFinishing();
			}
		});
		// she leaves her main screen and the chat, so that bob's main screen connects him
		mine.pause().stop().destroy();
		// Destroying her main screen and disconnecting leave the shared client free for the
		// receiver's main screen to connect.
		RongIMClient.getInstance().disconnect();

		// bob finds the ding in the Received tab of his main screen's Ding module and confirms it
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("bob");
		// the main screen fetches his dings, and anew (he has no replies yet) once the organisation is synced
		TestEnv.await("bob's dings fetched anew by the main screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the ding that carries this server id is checked, and it must be stored
				// exactly once.
				ArrayList<Map<String, String>> mine = rows("select recodeId from DingWork where service_ding_msgId = '" + dingId + "'");
				// A refill deletes and re-inserts rows, so the ding gets a recodeId above the row
				// count. For example, a first fill giving ids 1 to 3 and a refill giving 4 to 6
				// leaves the ding at 5, above the count of 3; a first fill alone would not pass
				// this test.
				return mine.size() == 1 && Integer.parseInt(mine.get(0).get("recodeId"))
						> Integer.parseInt(rows("select count(*) from DingWork").get(0).get("count(*)"));
			}
		});
		// Tab index 2 is the Received list, as the tab helper's index convention gives.
		final ListView list = tab(main, 2);
		// the tab strip sits above the pager, and the tab's list takes the page
		View dings = main.getCurrentCenterFragment().getView();
		// Comparing the strip's bottom with the pager's top proves the two do not overlap in the
		// layout.
		assertTrue(dings.findViewById(R.id.umeng_fb_help_tabs).getBottom() <= dings.findViewById(R.id.umeng_fb_help_pager).getTop());
		// A list of zero height would mean the pager's page was never given room.
		assertTrue(list.getHeight() > 0);
		// the Received page is a light grey, its rows' text darker
		TextView title = (TextView) row(list, "Report by five").findViewById(R.id.title);
		// A luminance above 0.5 marks a light background; a contrast ratio of at least 3 keeps the
		// title readable on it.
		assertTrue(ColorUtils.calculateLuminance(behind(title)) > 0.5
				&& ColorUtils.calculateContrast(title.getCurrentTextColor(), behind(title)) >= 3);
		// the bar's Menu shows (a placeholder image) and a tap on it opens the left pop-up
		View menu = dings.findViewById(R.id.leftview);
		// A zero width would mean the placeholder image gave the menu button no size even though
		// it is marked shown.
		assertTrue(menu.isShown() && menu.getWidth() > 0);
		menu.performClick();
		// The popup opened by the tap is the application's latest one.
		android.widget.PopupWindow left = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(left.isShowing() && left.getContentView().findViewById(R.id.poplistview) != null);
		// Dismissing the popup lets the following clicks reach the list row.
		left.dismiss();
		// The confirm button appears only on a row the receiver has not yet confirmed.
		View sure = row(list, "Report by five").findViewById(R.id.sure_receive);
		assertEquals(View.VISIBLE, sure.getVisibility());
		sure.performClick();
		TestEnv.await("the ding confirmed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The confirm must update this receiver's row for this ding, matched on both the
				// receiver and the server id.
				ArrayList<Map<String, String>> mine = rows("select ding_confirm from DingWork where ding_reciver = '2' and service_ding_msgId = '" + dingId + "'");
				return mine.size() == 1 && "true".equals(mine.get(0).get("ding_confirm"));
			}
		});
		// Re-fetching from the server shows the confirmation was stored there too, on the first
		// receiver entry.
		assertEquals("true", ding("Report by five").getJSONArray("dingRecivers").getJSONObject(0).getString("confirm"));

		// and answers it from its detail pane, which lists the answer at once and again when reopened
		row(list, "Report by five").findViewById(R.id.reply_state_layout).performClick();
		// Passing null waits only for the pane to be built and its list filled, not for any reply.
		final DingDetailFragment pane = pane(main, null);
		// The "not confirmed" summary belongs to the sender's view, so the receiver's header hides
		// it.
		assertEquals(View.GONE, header(pane).findViewById(R.id.all_sure).getVisibility());
		pane.getView().findViewById(R.id.bottom_layout).performClick();
		// The reply editor is built from the intent the pane's bottom bar started, carrying the
		// ding's id.
		final ActivityController<DingReplyEditActivity> reply = Robolectric.buildActivity(DingReplyEditActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		((EditText) reply.get().findViewById(R.id.input_edittext)).setText("On my way");
		// Saving posts the reply in the background; the editor finishes once it is stored.
		reply.get().findViewById(R.id.iv_save).performClick();
		TestEnv.await("the reply sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reply.get().isFinishing();
			}
		});
		// Waiting for the reply in the pane shows it was listed without reopening; the back button
		// then closes the pane.
		pane(main, "On my way").getView().findViewById(R.id.top_back).performClick();
		// Tapping the row again opens the pane afresh.
		row(list, "Report by five").findViewById(R.id.reply_state_layout).performClick();
		// A distinct fragment here shows the reply was read again from storage rather than kept in
		// the old pane.
		assertNotSame(pane, pane(main, "On my way"));
		// The first entry of the server ding's reply list carries the answer text.
		assertEquals("On my way", ding("Report by five").getJSONArray("dingReplys").getJSONObject(0).getString("content"));
		// The reply is also stored locally, keyed by the server's ding id.
		assertEquals("On my way", rows("select reply_content from DingReply where servicer_dingId = '" + dingId + "'").get(0).get("reply_content"));
		// in his chat with alice her text shows on the ding's bubble, its Confirm in a tone that reads there
		TestEnv.await("her text received", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Asking the client for the single latest message, with -1 as the starting id,
				// shows her text has reached his private conversation with user 1.
				return !RongIMClient.getInstance().getHistoryMessages(io.rong.imlib.model.Conversation.ConversationType.PRIVATE,
						TestEnv.rongId("1"), -1, 1).isEmpty();
			}
		});
		// User id 1 is the sender, so this opens his side of the chat with her.
		TextView text = said(chat(main, "1"), "Desks move on Monday");
		// Searching from the text's parent keeps the Confirm label to the bubble that holds this
		// text.
		TextView confirm = (TextView) ((View) text.getParent()).findViewById(R.id.tv_unsave);
		// The bubble's colour is taken from the top-left pixel of its bitmap background.
		int bubble = ((BitmapDrawable) ((View) text.getParent()).getBackground()).getBitmap().getPixel(0, 0);
		assertEquals(main.getString(R.string.is_confirmed), confirm.getText().toString());
		// A contrast ratio of 4.5 is the stricter bar, for text as small as this label.
		assertTrue(ColorUtils.calculateContrast(confirm.getCurrentTextColor(), bubble) >= 4.5);

		// alice logs in anew on the login screen; her main screen fetches her dings, and her Sent tab counts the reply
		final WorkCenterPadActivity hers = TestEnv.logInOnLoginScreen("alice");
		TestEnv.await("alice's dings fetched anew by the main screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The reply row exists locally once her main screen has stored the fetched dings
				// with their replies.
				return rows("select recodeId from DingReply where servicer_dingId = '" + dingId + "'").size() == 1;
			}
		});
		// Tab index 1 is her Sent list, where the row counts the ding's replies.
		View sent = row(tab(hers, 1), "Report by five");
		assertEquals("1 reply", ((TextView) sent.findViewById(R.id.reply_text_num)).getText().toString());
	}

	@Test
	public void senderSeesWhoConfirmed() throws Exception {
		TestEnv.logIn("alice", "alice1");
		// Two receivers, user ids 2 and 3, let the count of those not confirmed differ from the
		// total.
		final ActivityController<AddDingWorkActivity> add = Robolectric.buildActivity(AddDingWorkActivity.class,
				new Intent().putExtra("isFromCreate", true).putExtra("People_Card_Bing", "2,3")).setup();
		((EditText) add.get().findViewById(R.id.input_edittext)).setText("Sign the minutes");
		add.get().findViewById(R.id.sure).performClick();
		TestEnv.await("the ding sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return add.get().isFinishing();
			}
		});
		String dingId = ding("Sign the minutes").getString("id");
		// Switching to the second user lets his confirmation be posted under his own session.
		TestEnv.logIn("bob", "bob1");
		// The confirmation is posted straight to the server without his screens; the null first
		// argument passes no handler.
		EMobileHttpClientData.setData2Services(EMobileApplication.mApplication, null, dingId, "confirm", "/mobile/plugin/ding/postjson.jsp");

		// alice's sent tab, filled from the server as after a login, tells how many have not confirmed and opens the detail
		TestEnv.logIn("alice", "alice1");
		// A one-element array gives the anonymous handler a flag it can set from inside its
		// callback.
		final boolean[] synced = new boolean[1];
		// The handler runs on the main looper, so its message arrives when the await loop lets
		// that looper run.
		ActivityUtil.loadHrData(EMobileApplication.mApplication, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				synced[0] = true;
			}
		});
		TestEnv.await("the sync", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return synced[0];
			}
		});
		// her dings are kept but no replies: the main screen refills them from the server
		EM_DBHelper.getEMDBHelper().getSQLDatabase().execSQL("delete from DingWork");
		// The activity is created only to reach its insert method; it is never attached or
		// started.
		new WorkCenterPadActivity().insertDingDatas(EMobileHttpClientData.loadDingData(EMobileApplication.mApplication));
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Index 1 is the Sent page, hosted alone in a bare activity rather than in the main
		// screen's pager.
		SuperAwesomeCardFragment sent = SuperAwesomeCardFragment.newInstance(1);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, sent).commitNow();
		View row = row((ListView) sent.getView().findViewById(R.id.list_view), "Sign the minutes");
		// With two receivers and one confirmed, one person remains unconfirmed.
		assertEquals("1 person Not confirmed", ((TextView) row.findViewById(R.id.all_sure)).getText().toString());
		row.findViewById(R.id.all_sure).performClick();
		// Tapping the summary starts the confirmation detail screen; only its intent is captured
		// here.
		Intent detail = shadowOf(host).getNextStartedActivity();
		assertEquals(DingSureDetailActivity.class.getName(), detail.getComponent().getClassName());

		// The detail screen is built from that captured intent and loads the confirmations in the
		// background.
		final DingSureDetailActivity sure = Robolectric.buildActivity(DingSureDetailActivity.class, detail).setup().get();
		TestEnv.await("the confirmations loaded", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The loading layout is hidden once the confirmations have arrived.
				return sure.findViewById(R.id.loading_layout).getVisibility() == View.GONE;
			}
		});
		ListView people = (ListView) sure.findViewById(R.id.list_view);
		// Positions count past the list's headers: the first entry is the unconfirmed group, the
		// next the confirmed group.
		View notYet = people.getAdapter().getView(people.getHeaderViewsCount(), null, people);
		View done = people.getAdapter().getView(people.getHeaderViewsCount() + 1, null, people);
		// The expected label is formatted from the app's string with the count of 1.
		assertEquals(String.format(sure.getString(R.string.not_confirmed), 1), ((TextView) notYet.findViewById(R.id.confirm_num)).getText().toString());
		assertEquals("Carol Zhang", ((TextView) notYet.findViewById(R.id.name1)).getText().toString());
		// A group of one person leaves its second name slot hidden.
		assertEquals(View.GONE, notYet.findViewById(R.id.name2).getVisibility());
		assertEquals(String.format(sure.getString(R.string.confirmed), 1), ((TextView) done.findViewById(R.id.confirm_num)).getText().toString());
		assertEquals("Bob Li", ((TextView) done.findViewById(R.id.name1)).getText().toString());
	}

	@Test
	public void twoRepliesSavedOneAfterTheOtherReloadTheDetailPane() throws Exception {
		TestEnv.logIn("alice", "alice1");
		// The ding is written straight into DingWork, so the pane reads it locally without a
		// server send.
		Map<String, String> ding = new HashMap<String, String>();
		ding.put("service_ding_msgId", "901");
		ding.put("ding_sendId", "1");
		ding.put("ding_content", "Lunch at noon");
		ding.put("ding_time", "2026-12-17 10:00:00");
		ding.put("ding_reciver", "2");
		ding.put("ding_confirm", "false");
		assertTrue(EM_DBHelper.getEMDBHelper().insert("DingWork", ding));
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		DingDetailFragment pane = new DingDetailFragment();
		Bundle args = new Bundle();
		// The pane is told which ding to show by its server id, matching service_ding_msgId above.
		args.putString("Reply_datas", "901");
		pane.setArguments(args);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pane).commitNow();
		final ListView list = (ListView) pane.getView().findViewById(R.id.list_view);
		// The pane reads the ding in the background; its list has an adapter once it has.
		TestEnv.await("the pane read", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		// the reply screen reports each saved reply: the pane reloads twice, the second time in full
		final ListAdapter first = list.getAdapter();
		// Two broadcasts in a row stand in for two replies saved one after the other.
		for (int i = 0; i < 2; i++) {
			LocalBroadcastManager.getInstance(host).sendBroadcast(
					new Intent("Ding_Reply_Update_Tag").putExtra("service_ding_id", "901"));
		}
		TestEnv.await("the pane reloaded", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any new adapter shows the pane reloaded at least once.
				return list.getAdapter() != first;
			}
		});
		// Exactly one header after two reloads shows the header is not added again on each reload.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("Lunch at noon", ((TextView) header(pane).findViewById(R.id.title)).getText().toString());
	}

	/** The list of a tab of the Ding module (1: Sent, 2: Received), opened on the main screen. */
	private static ListView tab(final WorkCenterPadActivity main, final int tab) throws Exception {
		// The loop keeps the last item whose module is "-1002"; if none matches, onItemClick
		// receives null.
		MenuItem ding = null;
		for (MenuItem item : WorkCenterActivity.navItems) {
			if ("-1002".equals(item.module))
				ding = item;
		}
		main.onItemClick(ding);
		TestEnv.await("the Ding module", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The module counts as open once the centre fragment is a DingListFragment with
				// its view built.
				return main.getCurrentCenterFragment() instanceof DingListFragment && main.getCurrentCenterFragment().getView() != null;
			}
		});
		final Fragment dings = main.getCurrentCenterFragment();
		// The tab buttons sit in the first child of the strip view, so index tab of that child
		// picks the tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) dings.getView().findViewById(R.id.umeng_fb_help_tabs)).getChildAt(0);
		tabs.getChildAt(tab).performClick();
		final ViewPager pager = (ViewPager) dings.getView().findViewById(R.id.umeng_fb_help_pager);
		TestEnv.await("the tab's page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait ends once the page's fragment for that index has a view.
				return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView() != null;
			}
		});
		return (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.list_view);
	}

	/** The ding's detail pane on the main screen's right, once it lists this reply (or, when null, once it is read). */
	private static DingDetailFragment pane(final WorkCenterPadActivity main, final String reply) throws Exception {
		TestEnv.await("the ding's detail pane", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Until the right-hand fragment is a built detail pane, the check returns false.
				if (!(main.getCurrentRightFragment() instanceof DingDetailFragment) || main.getCurrentRightFragment().getView() == null)
					return false;
				ListView replies = (ListView) main.getCurrentRightFragment().getView().findViewById(R.id.list_view);
				// A null adapter means the pane has not finished reading the ding.
				if (replies.getAdapter() == null)
					return false;
				// The loop runs only when a reply is wanted, scanning rows past the header by
				// their reply_content text.
				for (int i = replies.getHeaderViewsCount(); reply != null && i < replies.getAdapter().getCount(); i++) {
					if (reply.equals(((TextView) replies.getAdapter().getView(i, null, replies).findViewById(R.id.reply_content)).getText().toString()))
						return true;
				}
				// With no reply wanted, a built pane with an adapter is enough; with one wanted
				// and not found, the wait goes on.
				return reply == null;
			}
		});
		return (DingDetailFragment) main.getCurrentRightFragment();
	}

	/** The head of the pane's list (the ding, its confirmations and reply count). */
	private static View header(DingDetailFragment pane) {
		ListView list = (ListView) pane.getView().findViewById(R.id.list_view);
		// Position 0 is the header because the list holds exactly one header, as the reload test
		// checks.
		return list.getAdapter().getView(0, null, list);
	}

	/** The row of the ding with this content as the list shows it, once the tab's page is read and laid out (the list also holds a header and a footer). */
	private static View row(final ListView list, final String content) throws Exception {
		// A one-element array lets the polling callback hand the found row back out.
		final View[] row = new View[1];
		TestEnv.await("the row shown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only laid-out children are scanned, so the row must be on screen; the header and
				// footer have no matching title and are skipped.
				for (int i = 0; i < list.getChildCount(); i++) {
					View v = list.getChildAt(i);
					TextView title = (TextView) v.findViewById(R.id.title);
					// Visibility and height make sure the row is drawn, not just bound. When
					// several rows match, the last one scanned is kept.
					if (title != null && content.equals(title.getText().toString()) && v.isShown() && v.getHeight() > 0)
						row[0] = v;
				}
				return row[0] != null;
			}
		});
		return row[0];
	}

	/** The chat with a seeded user, opened on the main screen by the kit's rong:// intent. */
	private static View chat(WorkCenterPadActivity main, String id) {
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, new Intent(Intent.ACTION_VIEW,
				Uri.parse("rong://com.calvivik.pad/conversation/private?targetId=" + TestEnv.rongId(id))));
		// Idling runs the queued work, so the chat fragment is in place before it is read.
		TestEnv.idle();
		return main.getCurrentRightFragment().getView();
	}

	/** The view of this text in a chat, once the chat lists it. */
	private static TextView said(final View chat, final String text) throws Exception {
		final ArrayList<View> found = new ArrayList<View>();
		TestEnv.await("the text in the chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Views whose text matches are added to found on each poll; the list is never
				// cleared, so the first match found is returned.
				chat.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
				return !found.isEmpty();
			}
		});
		return (TextView) found.get(0);
	}

	/** The plain colour drawn behind a view: its own background's or that of the first view holding it that has one. */
	private static int behind(View view) {
		// Each step goes one parent up until a background is a plain ColorDrawable.
		while (!(view.getBackground() instanceof ColorDrawable))
			view = (View) view.getParent();
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void dingToNobodyAndEmptyAnswerAreRefused() throws Exception {
		TestEnv.logIn("carol", "carol1");
		// The count before the attempt is compared at the end to show nothing was sent.
		int before = history().length();
		// Without a receivers extra, the create screen has no one to send to.
		AddDingWorkActivity add = Robolectric.buildActivity(AddDingWorkActivity.class, new Intent().putExtra("isFromCreate", true))
				.setup().get();
		((EditText) add.findViewById(R.id.input_edittext)).setText("Nobody hears this");
		add.findViewById(R.id.sure).performClick();
		// The refusal is a toast, and the screen stays open for another try.
		assertEquals(add.getString(R.string.selected_none), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// Ding id "1" only gives the editor a target; the text is left empty, so saving must be
		// refused.
		DingReplyEditActivity reply = Robolectric.buildActivity(DingReplyEditActivity.class, new Intent().putExtra("dingID", "1"))
				.setup().get();
		reply.findViewById(R.id.iv_save).performClick();
		assertEquals(reply.getString(R.string.content_is_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(reply.isFinishing());
		// A short pause gives any send started in the background a moment to reach the server
		// before the count is compared.
		Thread.sleep(100);
		assertEquals(before, history().length());
		// A lookup returning null shows the refused text never reached the server list.
		assertTrue(ding("Nobody hears this") == null);
	}

	@Test
	public void dingFromAChatTextWithNoStoredReceiversOpens() throws Exception {
		TestEnv.logIn("alice", "alice1");
		TextMessage text = TextMessage.obtain("Desks move on Monday");
		text.setExtra("{\"msg_id\":\"uuid-no-receivers\"}");
		// The message's target id joins user id 2 with the stored "ryudid" preference.
		Message msg = Message.obtain("2|" + EMobileApplication.mPref.getString("ryudid", ""), Conversation.ConversationType.PRIVATE, text);
		// the text's read-status row, stored before its receivers were known
		Map<String, String> row = new HashMap<String, String>();
		row.put("msg_only_uuid", "uuid-no-receivers");
		// Both id lists are empty, as for a text whose receivers were not yet known when it was
		// stored.
		row.put("has_read_user_ids", "");
		row.put("msg_reciver_ids", "");
		assertTrue(EM_DBHelper.getEMDBHelper().insert("MsgReadStatus", row));
		// The create screen is opened from the message alone, with no receiver extras.
		AddDingWorkActivity add = Robolectric.buildActivity(AddDingWorkActivity.class, new Intent().putExtra("Message", msg)).setup().get();
		// The message text is copied into the input field.
		assertEquals("Desks move on Monday", ((EditText) add.findViewById(R.id.input_edittext)).getText().toString());
		assertFalse(add.findViewById(R.id.rl_ding_work_content).isShown());
	}
}
