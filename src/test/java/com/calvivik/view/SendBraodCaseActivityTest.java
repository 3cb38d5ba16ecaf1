/*
 * Covers the broadcast composer and the picker screens it opens, all run against the test server.
 * The main test seeds the local people table and a status preference, then waits for the recipient
 * slot. It checks the recipient chip, picks a flow and a document through the pick helper, sends,
 * and then, as the receiving user, pulls pushed messages to fetch the broadcast page. The other
 * tests check one behaviour each. They hold back AsyncTask's serial executor to delay the document
 * picker, and call onActivityResult directly with the extras a returning screen would hand back.
 * Waits go through TestEnv.await because the screens load from the server in the background.
 */
package com.calvivik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A broadcast with a picked workflow and document reaches its receiver through the server. */
@RunWith(RobolectricTestRunner.class)
public class SendBraodCaseActivityTest {

	@Test
	public void broadcastWithPickedFlowAndDocumentReachesTheServer() throws Exception {
		TestEnv.logIn("alice", "alice1");
		// hrSyncData fills the local people table, which updateHrmResource then edits by id.
		EMobileHttpClientData.hrSyncData(RuntimeEnvironment.getApplication());
		// bob picked as the people picker leaves him: selected, and a pending selection
		SQLTransaction.getInstance().updateHrmResource("2", "1", "1");
		// The wait below needs this preference to reach "2", so it is reset to "0" first. A value
		// left by an earlier test could otherwise pass the wait at once.
		EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();

		// The controller is kept because pick runs the composer from pause back to resume after
		// each picker.
		final ActivityController<SendBraodCaseActivity> controller = Robolectric.buildActivity(SendBraodCaseActivity.class).setup();
		final SendBraodCaseActivity send = controller.get();
		// the one recipient fills the first slot; the others' names are hidden with their slots
		TestEnv.await("the recipient's slot", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "2".equals(EMobileApplication.mPref.getString("operationStatus", "")) && send.findViewById(R.id.tv_NO1_name).isShown();
			}
		});
		// Only one recipient was set, so the second slot must stay hidden.
		assertFalse(send.findViewById(R.id.tv_NO2_name).isShown());

		// the recipient picker shows bob as a chip in its bar, whole; a tap on the chip unpicks him
		send.findViewById(R.id.rl_receiver).performClick();
		// The picker is built from the intent the composer recorded, so it gets the composer's
		// extras.
		Activity picker = Robolectric.buildActivity(ChatSelectPeopleActivity.class, shadowOf(send).getNextStartedActivity()).setup().get();
		final ViewGroup chips = (ViewGroup) picker.findViewById(R.id.select_add);
		TestEnv.await("bob's chip", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chips.getChildCount() == 1;
			}
		});
		// Runs the looper so the chip is laid out before its height is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ViewGroup chip = (ViewGroup) chips.getChildAt(0);
		// The face is the chip's first child when that child is visible, otherwise the second.
		View face = chip.getChildAt(chip.getChildAt(0).getVisibility() == View.VISIBLE ? 0 : 1);
		// The chip must be at least as tall as its padding plus the face, so the face is not cut
		// off. The failure message gives both heights.
		assertTrue(chip.getHeight() + " px chip, " + face.getHeight() + " px face", chip.getHeight() >= chip.getPaddingTop() + face.getHeight() + chip.getPaddingBottom());
		chip.performClick();
		assertEquals(0, chips.getChildCount());
		// Unpicking also empties the SelectedOrder selection in the local database.
		assertTrue(SQLTransaction.getInstance().selectedList("SelectedOrder").isEmpty());

		// pick taps the sheet entry whose text matches the given string resource, so R.string.flow
		// and R.string.document lead to the two list screens.
		pick(controller, R.string.flow, ListFlowRongActivity.class, "Expense claim - hotel in Shanghai");
		pick(controller, R.string.document, ListDocRongActivity.class, "Year-end meeting on 28 December");
		// The text of both areas is joined and used as the failure message, so a failure shows
		// what was on screen.
		String shown = DocScreens.text(send.findViewById(R.id.flow_layout)) + DocScreens.text(send.findViewById(R.id.doc_layout));
		assertTrue(shown, shown.contains("Expense claim - hotel in Shanghai") && shown.contains("Year-end meeting on 28 December"));

		((EditText) send.findViewById(R.id.content_edit)).setText("Please read before Friday");
		send.findViewById(R.id.sure).performClick();
		// Finishing is the sign that the send request went through.
		TestEnv.await("the notice sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return send.isFinishing();
			}
		});

		// bob's device is told of the broadcast, and its page holds the text, the flow and the document
		TestEnv.logIn("bob", "bob1");
		String base = Constants.serverAdd.replace("/client.do", "");
		String page = null;
		// Makes at most 50 pulls. The loop stops early when a page is found or a pull returns no
		// para, and it skips pushes whose para is not a broadcast.
		for (int i = 0; i < 50 && page == null; i++) {
			JSONObject push = EMobileApplication.mClient.getAndGetJson(Constants.serverAdd + "?method=pullmsg&udid=udid-bob");
			String para = push.optString("para", null);
			if (para == null) {
				break;
			}
			if (para.startsWith("broadid=")) {
				// para is passed unchanged as the query string, so the details page gets the
				// broadcast reference exactly as pushed.
				page = EMobileApplication.mClient.get(base + "/mobile/plugin/social/broadcastdetails.jsp?" + para);
			}
		}
		// String.valueOf keeps the failure message readable when no page came back.
		assertTrue(String.valueOf(page), page != null && page.contains("Please read before Friday")
				&& page.contains("Expense claim - hotel in Shanghai") && page.contains("Year-end meeting on 28 December"));
	}

	@Test
	public void documentPickersFirstTabListsTheColumnTheServerNames() throws Exception {
		TestEnv.logIn("alice", "alice1");
		// the column list comes after the screen has laid out its tabs, as on a slow network
		final CountDownLatch reply = new CountDownLatch(1);
		// The first task on AsyncTask's serial executor blocks on the latch, so every task the
		// screen queues waits behind it until countDown.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					reply.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		final FragmentActivity docs;
		try {
			docs = Robolectric.buildActivity(ListDocRongActivity.class).setup().get();
		} finally {
			// countDown sits in finally, so the executor is released even if setup throws;
			// otherwise later tasks would stay blocked.
			reply.countDown();
		}
		// the server's columns end with Notices, which holds "Office closed on 1 January"
		TestEnv.await("the first tab's notice", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>,
				// so position 0 is the first tab.
				Fragment first = docs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.umeng_fb_help_pager + ":0");
				// The tab's root view is itself the ListView, which is only there once the tab has
				// been created.
				return first != null && first.getView() instanceof ListView
						&& DocScreens.rowOf((ListView) first.getView(), "Office closed on 1 January") >= 0;
			}
		});
	}

	@Test
	public void broadcastIsRefusedOnceEveryRecipientIsRemoved() throws Exception {
		TestEnv.logIn("alice", "alice1");
		EMobileHttpClientData.hrSyncData(RuntimeEnvironment.getApplication());
		SQLTransaction.getInstance().updateHrmResource("2", "1", "1");
		EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
		final SendBraodCaseActivity send = Robolectric.buildActivity(SendBraodCaseActivity.class).setup().get();
		TestEnv.await("the recipient's slot", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "2".equals(EMobileApplication.mPref.getString("operationStatus", "")) && send.findViewById(R.id.tv_NO1_name).isShown();
			}
		});
		// the member screen hands back an empty list: bob was removed
		send.onActivityResult(1011, 2020, new Intent().putStringArrayListExtra("deleteDingMember", new ArrayList<String>()));
		((EditText) send.findViewById(R.id.content_edit)).setText("Please read before Friday");
		send.findViewById(R.id.sure).performClick();
		// The toast is checked without waiting, so the refusal happens within the click.
		assertEquals(send.getString(R.string.selected_none), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recipientRemovedInTheMemberScreenStaysGoneAfterASearch() throws Exception {
		TestEnv.logIn("alice", "alice1");
		EMobileHttpClientData.hrSyncData(RuntimeEnvironment.getApplication());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDiscussionMemberActivity.class)
				.putStringArrayListExtra("dingMemIds", new ArrayList<String>(Arrays.asList("2", "3")));
		final ShowDiscussionMemberActivity members = Robolectric.buildActivity(ShowDiscussionMemberActivity.class, intent).setup().get();
		final ListView list = (ListView) members.findViewById(R.id.list_view);
		TestEnv.await("both recipients listed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter may be wrapped with header and footer rows, so rows counts only the
				// members.
				return list.getAdapter() != null && rows(list).getCount() == 2;
			}
		});
		// Deletes the first member through the delete button in its row.
		rows(list).getView(0, null, list).findViewById(R.id.bt_delete).performClick();
		assertEquals(1, rows(list).getCount());
		EditText search = (EditText) members.findViewById(R.id.condition_text);
		search.setText("b");
		// Typing and then clearing the search rebuilds the list from the full set, and the deleted
		// member must not come back.
		search.setText("");
		assertEquals(1, rows(list).getCount());
	}

	/** The member rows, without the list's header and footer rows. */
	private static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// ListView wraps its adapter in a HeaderViewListAdapter once it has headers or footers;
		// otherwise the adapter is returned as is.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	@Test
	public void searchingTheSameKeywordAgainKeepsTheAdvancedFilters() throws Exception {
		TestEnv.logIn("alice", "alice1");
		ListFlowRongActivity list = Robolectric.buildActivity(ListFlowRongActivity.class).setup().get();
		// what the advanced search screen hands back: a keyword and a request mark
		list.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("keywork", "hotel").putExtra("flowId", "REQ-7")
				.putExtra("selects_user", "").putExtra("selects_user_name", "").putExtra("currParentSelectId", "")
				.putExtra("currChildSelectedId", "").putExtra("listtypestr", ""));
		list.findViewById(R.id.search_image).performClick();
		// A second search with the same keyword must keep the flowId from the advanced result
		// instead of resetting it.
		assertEquals("REQ-7", list.flowId);
	}

	/** Opens the flow or document list from the "+" sheet, ticks the row showing text and confirms. */
	private static void pick(ActivityController<SendBraodCaseActivity> controller, int sheetItem, Class<? extends Activity> listType,
			final String text) throws Exception {
		SendBraodCaseActivity send = controller.get();
		send.findViewById(R.id.add_flow_and_doc).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		// The "+" button opens a dialog sheet, and its entry is found by text through the dialog's
		// decor view.
		click(sheet.getWindow().getDecorView(), send.getString(sheetItem));
		Intent started = shadowOf(send).getNextStartedActivity();
		// The list screen is built from the intent the composer recorded, so it gets the extras
		// the composer set.
		final FragmentActivity list = (FragmentActivity) Robolectric.buildActivity(listType, started).setup().get();
		final ListView[] rows = new ListView[1];
		TestEnv.await("the picker", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The rows sit in one of the screen's fragments, so every fragment with a ListView
				// root is searched for the text.
				for (Fragment f : list.getSupportFragmentManager().getFragments()) {
					if (f != null && f.getView() instanceof ListView && DocScreens.rowOf((ListView) f.getView(), text) >= 0) {
						rows[0] = (ListView) f.getView();
						return true;
					}
				}
				return false;
			}
		});
		// tapRow uses the row's own click listener when it has one, and otherwise the list's item
		// click.
		DocScreens.tapRow(rows[0], text);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.findViewById(R.id.sure).performClick();
		// After confirming, the composer goes through pause, stop, restart, start and resume, as
		// when a user returns from the list screen, so it can show the pick.
		controller.pause().stop().restart().start().resume();
	}

	private static boolean click(View view, String text) {
		// Searches depth first for the first TextView whose text equals text exactly, clicks it
		// and stops; it returns false when none matches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
