/*
 * Exercises the tablet app's workflow screens end to end under Robolectric. Each test starts a
 * fresh local HTTP server, logs in through the real login screen, opens a module's list from the
 * menu and then taps, clicks and reads views the way a user would. WebView runs no JavaScript
 * here, so ShadowPageWebView records every URL the app loads. The helpers fetch the form page over
 * HttpURLConnection, pull variables and returned literals out of its HTML with regexes, and call
 * the app's bridge objects with those values. Most helpers read the pad field and
 * Constants.sessionKey, so each test must call logIn before using them.
 */
package com.valberen.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.pad.workflow.ChartFragment;
import com.calvivik.pad.workflow.MainFlowFragment;
import com.calvivik.view.DocScreens;
import com.calvivik.view.DownLoadActivity;
import com.calvivik.view.ListAdvanceSearchActivity;
import com.calvivik.view.base.OptionApproveMoreAdapter;
import com.calvivik.view.bean.Attachment;
import com.calvivik.view.bean.CreateFlowMainBean;
import com.calvivik.view.bean.FlowListItem;
import com.calvivik.view.bean.ListCondition;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.bean.OptionApproveBean;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.ChartView;
import com.calvivik.view.widget.RefreshableListView;

import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import server.StandInServer;

/**
 * Workflows on the main screen, logged in on the login screen against a
 * stand-in server of their own (each test changes workflows). WebView JavaScript does not run
 * here: the form page's part is played by fetching and posting its URLs and calling the bridge
 * objects with what the page's functions return.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkflowTest.ShadowPageWebView.class, qualifiers = "w1280dp-h800dp-land-mdpi")
public class WorkflowTest {

	/**
	 * The Robolectric application, used for strings and resources, for granting permissions and,
	 * through its shadow, for reaching the most recently shown popup window.
	 */
	Application app;
	/**
	 * A new server for every test, so workflows that one test approves, returns or creates never
	 * leak into the next.
	 */
	StandInServer server;
	/**
	 * Replaced on every logIn. All later list, fragment and form lookups go through the newest
	 * main screen, so logging in a second user moves the rest of the test onto that user's screen.
	 */
	WorkCenterPadActivity pad;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestEnv.signWithDevelopmentCertificate();
		// Granted before any activity is built, so the screens' permission checks find these
		// permissions already held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		// Port 0 lets the system choose a free port; base() reads the chosen one back through
		// getPort, so every URL the test builds points at this run's server.
		server = StandInServer.start(0);
		// The views list is static and would otherwise keep WebViews from earlier tests, which
		// formPage and operate could then pick up.
		ShadowPageWebView.views.clear();
	}

	@After
	public void tearDown() {
		// the chat's puller would go on asking the stopped server and bring the next test what comes
		RongIMClient.getInstance().disconnect();
		server.stop();
	}

	@Test
	public void toDoListPagesAndSearches() throws Exception {
		// Eleven requests filed here plus the December leave request already on this user's list
		// make twelve: ten on the first page and two more returned by loadMoreDatas, as the
		// assertions count.
		for (int i = 1; i <= 11; i++) {
			request("alice", "10", "Leave " + i);
		}
		logIn("carol");
		final FlowListFragment list = openList("1");
		// a page of ten, and the rest when the list is scrolled to its end
		TestEnv.await("the first page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.listItems.size() == 10;
			}
		});
		// Called directly rather than by scrolling; it returns only the next page's items, not the
		// whole list.
		List<?> more = list.loadMoreDatas();
		assertEquals(2, more.size());

		((EditText) list.getView().findViewById(R.id.condition_text)).setText("December");
		list.getView().findViewById(R.id.search_image).performClick();
		waitFor(list, "Leave request - 20 to 22 December");
		assertEquals(1, list.listItems.size());
	}

	@Test
	public void listMenuSwitchesBatchModeOn() throws Exception {
		request("alice", "10", "Leave for the menu");
		logIn("carol");
		FlowListFragment list = openList("1");
		waitFor(list, "Leave for the menu");
		// The batch bar starts hidden and is shown only by the menu entry chosen below.
		View batchBar = list.getView().findViewById(R.id.bottom_layout);
		assertEquals(View.GONE, batchBar.getVisibility());

		list.getView().findViewById(R.id.rightview).performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		ListView entries = (ListView) menu.getContentView().findViewById(R.id.listView);
		// Passing null as convertView makes the adapter inflate a fresh row, so the entry's text
		// and padding can be read without the popup laying it out.
		TextView entry = (TextView) entries.getAdapter().getView(0, null, entries).findViewById(R.id.textView);
		assertEquals(app.getString(R.string.batch_submission), entry.getText().toString());
		// the menu is wide enough for the entry on one line
		assertTrue(menu.getWidth() > entry.getPaddingLeft() + entry.getPaint().measureText(entry.getText().toString()));
		// ListView's item click uses only the position and id, so a null view is enough; choosing
		// the entry must also dismiss the popup.
		entries.performItemClick(null, 0, 0);
		assertFalse(menu.isShowing());
		assertEquals(View.VISIBLE, batchBar.getVisibility());
	}

	@Test
	public void thisQuarterFilterSendsTheQuarterOfToday() throws Exception {
		logIn("bob");
		FlowListFragment list = openList("1");
		waitFor(list, "Expense claim - taxi to the airport");
		String[] dates = filteredDates(list, R.id.this_season_text);
		// from the first day of today's quarter to the last day of its last month
		Calendar today = Calendar.getInstance();
		// MONTH is 0-based. Integer division gives the quarter's first month, and adding one makes
		// it 1-based. For example, August is 7, 7 / 3 * 3 = 6, and 6 + 1 = 7, which is July.
		int first = today.get(Calendar.MONTH) / 3 * 3 + 1;
		assertEquals(String.format("%d-%02d-01", today.get(Calendar.YEAR), first), dates[0]);
		// The GregorianCalendar constructor takes a 0-based month, so first + 1 there is the
		// quarter's third month. For July (first = 7), index 8 is September, whose maximum day is
		// 30, and first + 2 prints it 1-based as 09.
		Calendar last = new GregorianCalendar(today.get(Calendar.YEAR), first + 1, 1);
		assertEquals(String.format("%d-%02d-%02d", today.get(Calendar.YEAR), first + 2, last.getActualMaximum(Calendar.DAY_OF_MONTH)), dates[1]);
	}

	@Test
	public void thisWeekRunsSundayToSaturdayWhereWeeksStartOnMonday() throws Exception {
		logIn("bob");
		FlowListFragment list = openList("1");
		waitFor(list, "Expense claim - taxi to the airport");
		Locale locale = Locale.getDefault();
		// a device set to French, whose weeks start on Monday
		Locale.setDefault(Locale.FRANCE);
		String[] dates;
		try {
			dates = filteredDates(list, R.id.this_week_text);
		} finally {
			Locale.setDefault(locale);
		}
		// from the Sunday of today's week to the Saturday after it
		Calendar day = Calendar.getInstance();
		// Calendar.SUNDAY is 1, so subtracting today's DAY_OF_WEEK steps back to Sunday whatever
		// the locale's first weekday is. For example, a Wednesday is 4, and 1 - 4 moves back three
		// days.
		day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
		assertEquals(String.format("%d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)), dates[0]);
		// Year, month and day are read again after each add, so a week that crosses a month or
		// year end still formats both of its ends correctly.
		day.add(Calendar.DAY_OF_MONTH, 6);
		assertEquals(String.format("%d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)), dates[1]);
	}

	/** Picks a date range on the list's filter screen and returns the dates of the list's next request, as the app posts them. */
	private String[] filteredDates(FlowListFragment list, int choice) throws Exception {
		// An array, so the anonymous client below can write the two dates into a variable that is
		// final.
		final String[] dates = new String[2];
		// The app's current client is kept and used for the real posts, and the static field is
		// replaced by a subclass. Every list request the app makes from now on has its date
		// parameters recorded.
		final EMobileHttpClient client = EMobileApplication.mClient;
		EMobileApplication.mClient = new EMobileHttpClient() {
			@Override
			public JSONObject postAndGetJson(String url, NameValuePair... params) throws Exception {
				for (NameValuePair p : params) {
					if ("createdatestart".equals(p.getName())) {
						dates[0] = p.getValue();
					} else if ("createdateend".equals(p.getName())) {
						dates[1] = p.getValue();
					}
				}
				// Delegating keeps the list's real answer, so the fragment still loads normally
				// after its request has been recorded.
				return client.postAndGetJson(url, params);
			}
		};
		list.getView().findViewById(R.id.advanced_search).performClick();
		// The pad only records the activity it starts for a result; the test builds that filter
		// screen from the recorded intent.
		Intent filter = shadowOf(pad).getNextStartedActivityForResult().intent;
		ListAdvanceSearchActivity advanced = Robolectric.buildActivity(ListAdvanceSearchActivity.class, filter).setup().get();
		advanced.findViewById(choice).performClick();
		advanced.findViewById(R.id.search).performClick();
		// The filter screen's result code and intent are handed back to the pad as if that screen
		// had finished, which triggers the list's new request.
		shadowOf(pad).receiveResult(filter, shadowOf(advanced).getResultCode(), shadowOf(advanced).getResultIntent());
		// Waiting for a non-empty start date skips earlier list requests whose date parameters are
		// empty.
		TestEnv.await("the dates", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dates[0] != null && dates[0].length() > 0;
			}
		});
		return dates;
	}

	@Test
	public void typeFilterOpensAfterARefreshCameWhileItLoaded() throws Exception {
		logIn("bob");
		FlowListFragment list = openList("10");
		waitFor(list, "Leave request - 20 to 22 December");
		// Waiting until the first load has finished makes the onRefresh call below start a fresh
		// load rather than join the running one.
		final RefreshableListView rows = (RefreshableListView) list.getView().findViewById(R.id.list_view);
		TestEnv.await("the list loaded", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !rows.isLoading;
			}
		});
		list.getView().findViewById(R.id.condition_layout).performClick();
		// Opening the filter shows a dialog while the types are read; its closing is the signal
		// that the reading has finished.
		final Dialog reading = ShadowDialog.getLatestDialog();
		// the list reloads, as a handled form's broadcast asks, before the filter's types are read
		list.onRefresh();
		TestEnv.await("the types read", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !reading.isShowing();
			}
		});
		// typeFilter waits for the popup whose left column holds the groups, and returns that
		// column.
		ListView groups = typeFilter(list);
		assertEquals(Arrays.asList(app.getString(R.string.all_type), "HR", "Finance"), names(groups));
	}

	@Test
	public void customDatesNarrowTheToDoList() throws Exception {
		request("alice", "10", "Leave today");
		logIn("carol");
		FlowListFragment list = openList("1");
		waitFor(list, "Leave today");
		// a custom range on the list's filter screen: the day the seeded leave request was made
		list.getView().findViewById(R.id.advanced_search).performClick();
		Intent filter = shadowOf(pad).getNextStartedActivityForResult().intent;
		ListAdvanceSearchActivity advanced = Robolectric.buildActivity(ListAdvanceSearchActivity.class, filter).setup().get();
		advanced.findViewById(R.id.custom_text).performClick();
		// Both ends of the custom range are set to the same day through the picker dialog. The
		// idle call lets each dialog's listener run before the next field opens its own picker.
		for (int field : new int[] { R.id.show_begein_date_text, R.id.show_end_date_text }) {
			advanced.findViewById(field).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateDate(2026, Calendar.DECEMBER, 11);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestEnv.idle();
		}
		advanced.findViewById(R.id.search).performClick();
		shadowOf(pad).receiveResult(filter, shadowOf(advanced).getResultCode(), shadowOf(advanced).getResultIntent());
		// The leave request filed today falls outside the chosen day and leaves the list; the
		// December request stays.
		waitUntilGone(list, "Leave today");
		assertEquals(Arrays.asList("Leave request - 20 to 22 December"), titles(list));
	}

	@Test
	public void typeFilterListsTheListsTypesAndNarrowsToOne() throws Exception {
		logIn("bob");
		// the organisation's sync, which brings the workflow types, ends before the chat connects
		TestEnv.await("the chat connected", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
			}
		});
		FlowListFragment list = openList("10");
		waitFor(list, "Leave request - 20 to 22 December");
		// Row 0 of the left column is the "all types" entry, and the groups follow it.
		ListView groups = typeFilter(list);
		assertEquals(Arrays.asList(app.getString(R.string.all_type), "HR", "Finance"), names(groups));
		// the list is as high as its rows: the last one shows whole
		assertTrue(groups.getChildAt(2).getBottom() <= groups.getHeight());
		// a group row other than the chosen one reads dark on a light grey
		int behind = ((ColorDrawable) groups.getChildAt(1).getBackground()).getColor();
		TextView hr = (TextView) groups.getChildAt(1).findViewById(R.id.textview);
		assertTrue(ColorUtils.calculateLuminance(behind) > 0.5 && ColorUtils.calculateContrast(hr.getCurrentTextColor(), behind) >= 3);
		// Choosing the Finance group fills the right column with that group's types, again led by
		// the "all types" entry.
		groups.performItemClick(null, 2, 2);
		ListView types = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.right_listview);
		assertEquals(Arrays.asList(app.getString(R.string.all_type), "Expense claim"), names(types));
		// Choosing "Expense claim" narrows the list, so the leave request has to disappear while
		// both expense claims stay.
		types.performItemClick(null, 1, 1);
		waitUntilGone(list, "Leave request - 20 to 22 December");
		assertEquals(Arrays.asList("Expense claim - taxi to the airport", "Expense claim - hotel in Shanghai"), titles(list));

		// Choosing "all types" in the left column brings back all three flows.
		typeFilter(list).performItemClick(null, 0, 0);
		waitFor(list, "Leave request - 20 to 22 December");
		assertEquals(3, list.listItems.size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void flowOpensItsForm() throws Exception {
		logIn("bob");
		FlowListFragment list = openList("1");
		waitFor(list, "Expense claim - taxi to the airport");
		// the row shows its title and, under it, the type and creator whole
		View row = row(list, "Expense claim - taxi to the airport");
		for (int id : new int[] {R.id.wftype, R.id.creater}) {
			TextView line = (TextView) row.findViewById(id);
			// The text layout's height must fit inside the view's height minus its padding;
			// otherwise the line would be clipped.
			assertTrue(line.getLayout().getHeight() <= line.getHeight() - line.getTotalPaddingTop() - line.getTotalPaddingBottom());
		}
		tapRow(list, "Expense claim - taxi to the airport");
		// the tapped row shows chosen: a light grey (the others are white), its title darker
		View front = row(list, "Expense claim - taxi to the airport").findViewById(R.id.front);
		int chosen = ((ColorDrawable) front.getBackground()).getColor();
		TextView title = (TextView) front.findViewById(R.id.page_list_item_title);
		assertTrue(chosen != Color.WHITE && ColorUtils.calculateLuminance(chosen) > 0.5
				&& ColorUtils.calculateContrast(title.getCurrentTextColor(), chosen) >= 3);
		WebView page = formPage();
		String url = lastPageUrl(page);
		// The form page is loaded through client.do with the session key. The detail id 101 is the
		// same request id that the chart and state URLs carry in the next test.
		assertTrue(url, url.startsWith(base() + "/client.do?sessionkey="));
		assertTrue(url, url.contains("&method=getpage&detailid=101&module=1&scope=1"));
		assertTrue(load(page).contains("Expense claim - taxi to the airport"));
	}

	@Test
	public void pageCallsThroughBothBridgesReachTheApp() throws Exception {
		logIn("bob");
		WebView page = open("1", "Expense claim - taxi to the airport");
		String html = load(page);
		FlowFragment.WebViweFinishDo showhtml = showhtml(page);
		// the app asks the page once it has loaded
		List<String> asked = shadow(page).loaded;
		// These javascript: URLs are recorded but never run. The test answers them itself by
		// calling the bridge with what the page's functions return, read from its HTML.
		assertTrue(asked.contains("javascript:window.showhtml.hasOperation(window.hasOperation());"));
		assertTrue(asked.contains("javascript:window.showhtml.getFlowPicture(window.getWfPicUrl());"));

		// A positive answer from hasOperation makes the app ask the page for its operation list,
		// which the next assertion checks.
		showhtml.hasOperation(returned(html, "hasOperation"));
		TestEnv.idle();
		assertEquals("javascript:window.showhtml.getOperation(window.getOperationList());", shadow(page).getLastLoadedUrl());
		// The ops string from the page becomes the form's bottom buttons, here Approve and Return.
		showhtml.getOperation(jsVar(html, "ops"));
		showhtml.getFlowPicture(returned(html, "getWfPicUrl"));
		showhtml.getProcessStateUrl(returned(html, "getWfStatusUrl4hv"));
		TestEnv.idle();
		MainFlowFragment main = mainFlow();
		assertEquals("Approve", main.flow_one.getText().toString());
		assertEquals("Return", main.flow_two.getText().toString());
		// Both URLs are kept in static fields by the bridge calls, so they outlive this form. The
		// state tests below set process_state_url themselves.
		assertEquals("/mobile/plugin/1/flowChart.jsp?requestid=101", FlowFragment.pictureUrl);
		assertEquals("/mobile/plugin/1/status/requestStatusJson.jsp?requestid=101", ProcessStateFragment.process_state_url);

		Object mobileInterface = shadow(page).getJavascriptInterface("mobileInterface");
		// getClientVersion answers with the device's SDK level as a string.
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), ((FlowFragment.MobileInterface) mobileInterface).getClientVersion());
	}

	@Test
	public void approvingWithTextOpinionSubmitsAndLeavesToDoList() throws Exception {
		logIn("bob");
		FlowListFragment list = openList("1");
		WebView page = open(list, "Expense claim - taxi to the airport");
		String html = load(page);
		showhtml(page).getOperation(jsVar(html, "ops"));
		TestEnv.idle();
		// Index 0 presses the popup's first button. The app passes the typed opinion to
		// setSign2Form and then asks the page to submit.
		String js = operate("Looks fine", 0);
		assertTrue(js, js.contains("setSign2Form('Looks fine',"));
		assertTrue(js, js.contains("javascript:window.showhtml.workFlowBegin(window.doSubmit());"));

		MainFlowFragment form = mainFlow();
		// The opinion posted to the server is the one the app handed to the page, not the one
		// typed here.
		submitAsPage(page, html, "submit", remarkOf(js));
		waitUntilGone(list, "Expense claim - taxi to the airport");
		// A successful submit closes the form as well as removing the flow from the list.
		assertFalse(pad.rightFragments.contains(form));
		// the opinion is in the flow's log
		assertTrue(http(base() + "/mobile/plugin/1/RequestLogJson.jsp?requestid=101", null).contains("\"remark\":\"Looks fine\""));
	}

	@Test
	public void approvingFlowHandledMeanwhileFailsAndKeepsForm() throws Exception {
		logIn("bob");
		WebView page = open("1", "Expense claim - taxi to the airport");
		String html = load(page);
		showhtml(page).getOperation(jsVar(html, "ops"));
		TestEnv.idle();
		// bob approves it on another device first
		String login = http(base() + "/client.do", "method=login&loginid=bob&password=bob1&clienttype=android", null);
		Matcher key = Pattern.compile("\"sessionkey\":\"([^\"]+)\"").matcher(login);
		assertTrue(key.find());
		// Approves request 101 through the list's batch operation with that session, before the
		// app submits its own approval.
		http(base() + "/mobile/plugin/1/list/RequestListOperation.jsp", "multiSubIds=101&remark=done", key.group(1));

		MainFlowFragment form = mainFlow();
		// The app's submit now gets the server's failure. The form stays open and shows the
		// failure tip instead of closing.
		submitAsPage(page, html, "submit", remarkOf(operate("Looks fine", 0)));
		TextView tip = (TextView) form.getView().findViewById(R.id.complete_text);
		assertEquals(app.getString(R.string.flow_failed), tip.getText().toString());
		assertTrue(pad.rightFragments.contains(form));
	}

	@Test
	public void batchSubmissionApprovesCheckedFlows() throws Exception {
		logIn("bob");
		FlowListFragment list = openList("1");
		waitFor(list, "Expense claim - taxi to the airport");
		// the list menu's batch entry
		list.showBatchViewVisible(true);
		tapRow(list, "Expense claim - taxi to the airport");
		list.getView().findViewById(R.id.batch_submission).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog sends the batch; success removes the row and shows the success
		// toast.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntilGone(list, "Expense claim - taxi to the airport");
		assertEquals(app.getString(R.string.submission_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void returningMovesFlowBackToCreator() throws Exception {
		logIn("carol");
		FlowListFragment list = openList("1");
		WebView page = open(list, "Leave request - 20 to 22 December");
		String html = load(page);
		showhtml(page).getOperation(jsVar(html, "ops"));
		TestEnv.idle();
		// Index 1 is the second button, Return. The opinion is empty, so remarkOf finds no quoted
		// opinion and returns "".
		String js = operate("", 1);
		assertTrue(js, js.contains("javascript:window.showhtml.workFlowBegin(window.doReject());"));
		submitAsPage(page, html, "reject", remarkOf(js));
		waitUntilGone(list, "Leave request - 20 to 22 December");

		// Logging in again replaces pad, so the list opened next belongs to the creator, who gets
		// the returned flow back.
		logIn("bob");
		waitFor(openList("1"), "Leave request - 20 to 22 December");
	}

	@Test
	public void emptyRequiredOpinionIsRefusedAsPageSays() throws Exception {
		logIn("carol");
		FlowListFragment list = openList("1");
		WebView page = open(list, "Leave request - 20 to 22 December");
		String html = load(page);
		FlowFragment.WebViweFinishDo showhtml = showhtml(page);
		// Telling the app that an opinion is required changes what it hands the page: an empty
		// opinion becomes null below.
		showhtml.isMustInputRemark(returned(html, "isMustInputRemark"));
		showhtml.getOperation(jsVar(html, "ops"));
		TestEnv.idle();
		String js = operate("", 0);
		assertTrue(js, js.contains("setSign2Form(null,"));
		// the page's doSubmit refuses an empty opinion with a message for the app
		Matcher refusal = Pattern.compile("return '(emobile:Message:[^']*)'").matcher(html);
		assertTrue(refusal.find());
		showhtml.workFlowBegin(refusal.group(1));
		TestEnv.idle();
		assertEquals("Please enter an opinion", ShadowToast.getTextOfLatestToast());
		// and the server keeps it waiting for an opinion
		String refused = http(actionOf(html), "op=submit&remark=");
		assertEquals("false:an opinion is required", jsVar(refused, "result"));
		assertTrue(titles(list).contains("Leave request - 20 to 22 December"));
	}

	@Test
	public void chartAndStateShowTheFlowsNodes() throws Exception {
		logIn("bob");
		WebView page = open("1", "Expense claim - taxi to the airport");
		String html = load(page);
		FlowFragment.WebViweFinishDo showhtml = showhtml(page);
		showhtml.getFlowPicture(returned(html, "getWfPicUrl"));
		showhtml.getProcessStateUrl(returned(html, "getWfStatusUrl4hv"));
		showhtml.getAllAttachmentsData(jsVar(html, "files"));
		TestEnv.idle();

		MainFlowFragment main = mainFlow();
		// Tab 1 of the title menu is the flow chart.
		chooseTab(main, 1);
		final ChartFragment chart = (ChartFragment) main.getCurrentFragment();
		final ChartView chartView = (ChartView) chart.getView().findViewById(R.id.chart_view);
		TestEnv.await("the chart", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chart.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
			}
		});
		// the current node, "Approval 1 (Bob Li)", is drawn at x 150, y 40, 110 x 40
		float density = app.getResources().getDisplayMetrics().density;
		tap(chartView, 205 * density, 60 * density);
		PopupWindow operators = shadowOf(app).getLatestPopupWindow();
		GridView waiting = (GridView) operators.getContentView().findViewById(R.id.operater_third);
		// the app splits the node's operators at spaces: one operator, its name whole
		assertEquals(1, waiting.getAdapter().getCount());
		// The name holds a non-breaking space, so splitting at ordinary spaces leaves it as one
		// operator.
		assertEquals("Bob\u00a0Li", waiting.getAdapter().getItem(0));

		// Tab 2 is the state page. It counts the flow's three nodes: one submitted and two not.
		chooseTab(main, 2);
		final ProcessStateFragment state = (ProcessStateFragment) main.getCurrentFragment();
		TestEnv.await("the state", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) state.parent.findViewById(R.id.sum_size)).getText().length() > 0;
			}
		});
		assertEquals("3", ((TextView) state.parent.findViewById(R.id.sum_size)).getText().toString());
		assertEquals("1", ((TextView) state.parent.findViewById(R.id.submitted_size)).getText().toString());
		assertEquals("2", ((TextView) state.parent.findViewById(R.id.unsubmitted_size)).getText().toString());
	}

	@Test
	public void attachmentsOpenUnderTheirNames() throws Exception {
		logIn("bob");
		// bob files an expense claim with a receipt and a note, uploaded as the app uploads files
		String files = upload("receipt.pdf", "%PDF-1.4\n%%EOF\n") + "," + upload("notes.txt", "Taxi at six.");
		assertEquals("true:created", jsVar(http(base() + "/mobile/plugin/1/client.jsp?workflowid=20",
				"op=submit&f_title=Taxi+with+receipts&attachments=" + files), "result"));
		WebView page = open("8", "Taxi with receipts");
		showhtml(page).getAllAttachmentsData(jsVar(load(page), "files"));
		TestEnv.idle();
		// Tab 3 is the attachment list; download() finds rows there by their file title.
		chooseTab(mainFlow(), 3);

		// the pdf goes straight to the viewer
		final DownLoadActivity pdf = download("receipt.pdf");
		TestEnv.await("the viewer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent next = shadowOf(pdf).getNextStartedActivity();
				// The viewer is started by the download screen, not the pad, so the poll reads the
				// download activity's next started intent.
				return next != null && MuPDFActivity.class.getName().equals(next.getComponent().getClassName());
			}
		});
		// the txt, which no app here opens, is offered the "open as" types, under its name
		DownLoadActivity txt = download("notes.txt");
		assertEquals("notes.txt", ((TextView) txt.findViewById(R.id.file_name)).getText().toString());
		TestEnv.await("the chooser", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
				return chooser != null && chooser.isShowing()
						&& app.getString(R.string.choose_file_style).equals(shadowOf(chooser).getTitle().toString());
			}
		});
	}

	@Test
	public void newRequestIsCreatedFromTypeList() throws Exception {
		logIn("alice");
		// as the "+" menu opens it for a workflow module
		Bundle bundle = new Bundle();
		bundle.putBoolean("isNewWorkFlow", true);
		bundle.putBoolean("shouldCloseCenter", true);
		// Built from the server address and session key that logIn left in Constants, so this must
		// come after logging in.
		String url = Constants.serverAdd + "?method=getpage&sessionkey=" + Constants.sessionKey + "&module=1&title=&scope=1";
		pad.addFragment("1", "1", "New request", url, "1,1,create", R.id.center, false, bundle);
		final CreateFlowFragment types = (CreateFlowFragment) fragment(CreateFlowFragment.class);
		final ExpandableListView listview = (ExpandableListView) types.getView().findViewById(R.id.listview);
		TestEnv.await("the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return listview.getExpandableListAdapter() != null;
			}
		});
		// Scans every group for the HR type; if HR were listed twice the last match would win, and
		// -1 means it was not found.
		int hr = -1;
		for (int g = 0; g < listview.getExpandableListAdapter().getGroupCount(); g++) {
			if ("HR".equals(((CreateFlowMainBean) listview.getExpandableListAdapter().getGroup(g)).getTypename())) {
				hr = g;
			}
		}
		assertTrue(hr >= 0);
		listview.expandGroup(hr);
		TestEnv.idle();
		// performItemClick takes flat positions, which count group rows as well as child rows. For
		// example, with HR as group 0 expanded, its first child sits at flat position 1.
		int flat = listview.getFlatListPosition(ExpandableListView.getPackedPositionForChild(hr, 0));
		listview.performItemClick(null, flat, 0);
		TestEnv.idle();

		WebView page = formPage();
		String form = lastPageUrl(page);
		assertTrue(form, form.startsWith(base() + "/mobile/plugin/1/client.jsp?workflowid=10"));
		String html = load(page);
		showhtml(page).getOperation(jsVar(html, "ops"));
		TestEnv.idle();
		MainFlowFragment main = mainFlow();
		assertEquals("Submit", main.flow_one.getText().toString());
		main.flow_one.performClick();
		TestEnv.idle();
		assertEquals("javascript:window.showhtml.workFlowBegin(window.doSubmit());", shadow(page).getLastLoadedUrl());
		String done = http(actionOf(html), "op=submit&remark=&f_title=" + URLEncoder.encode("Leave for the dentist", "UTF-8")
				+ "&field_Reason=Dentist");
		assertEquals("true:created", jsVar(done, "result"));
		// Reporting the action URL as finished makes the app ask the page for its submit result,
		// which is then given through the bridge.
		shadow(page).getWebViewClient().onPageFinished(page, actionOf(html));
		showhtml(page).submitResult(jsVar(done, "result"));
		TestEnv.idle();

		logIn("carol");
		waitFor(openList("1"), "Leave for the dentist");
	}

	/** The approval log's rows are reused as it scrolls: a row opened on one entry shows the next entry closed. */
	@Test
	public void approvalLogRowReusedForTheNextEntryShowsItClosed() {
		List<OptionApproveBean> entries = new ArrayList<OptionApproveBean>();
		for (String name : new String[] { "Alice", "Bob" }) {
			OptionApproveBean entry = new OptionApproveBean();
			entry.setOperatorName(name);
			entries.add(entry);
		}
		// Two entries, so that row 0's view can be handed back as convertView for entry 1.
		OptionApproveMoreAdapter log = new OptionApproveMoreAdapter(app, entries, "1", "1");
		ListView list = new ListView(app);
		// A null convertView inflates a new row; clicking it opens that entry's details.
		View row = log.getView(0, null, list);
		row.performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.childView).getVisibility());

		// The opened row is passed in as convertView for entry 1, and the adapter must hide the
		// details again for the new entry.
		assertEquals(View.GONE, log.getView(1, row, list).findViewById(R.id.childView).getVisibility());
	}

	// ------------------------------------------------------------------ the user's steps

	/** Logs in on the login screen and starts the main screen it opens. */
	void logIn(String user) throws Exception {
		// Every test user's password is the user name followed by "1"; the login screen's next
		// activity intent is what the main screen is built from.
		Intent next = TestEnv.awaitNextActivity(TestEnv.typeAndLogIn(base(), user, user + "1"));
		pad = Robolectric.buildActivity(WorkCenterPadActivity.class, next).setup().get();
		// the main screen opens its first centre page a moment later
		TestEnv.await("a centre page of the main screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Fragment> shown = pad.getSupportFragmentManager().getFragments();
				// A centre page counts as open only once the last fragment in the manager has a
				// view; an empty or null fragment list keeps the wait going.
				return shown != null && !shown.isEmpty() && shown.get(shown.size() - 1).getView() != null;
			}
		});
	}

	/** Chooses a workflow module in the menu; its list loads in the centre. */
	private FlowListFragment openList(String module) throws Exception {
		MenuItem item = new MenuItem();
		// The fields are set as the menu item for a workflow module would carry them: the
		// component and the module are both the module id, with scope 1.
		item.component = module;
		item.module = module;
		item.scope = "1";
		item.lable = "Workflows";
		pad.onItemClick(item);
		// Waits for a FlowListFragment that has a view; if several are in the manager, the last
		// one in the manager's order is returned.
		return (FlowListFragment) fragment(FlowListFragment.class);
	}

	WebView open(String module, String subject) throws Exception {
		FlowListFragment list = openList(module);
		return open(list, subject);
	}

	private WebView open(FlowListFragment list, String subject) throws Exception {
		waitFor(list, subject);
		tapRow(list, subject);
		return formPage();
	}

	/** Taps a row of the list, as a finger does. */
	private void tapRow(FlowListFragment list, String subject) throws Exception {
		ListView view = (ListView) list.getView().findViewById(R.id.list_view);
		View row = row(list, subject);
		// Coordinates are in the list's own space, because getTop is relative to the list. The tap
		// lands an eighth of the width in from the left, at the row's vertical middle.
		tap(view, view.getWidth() / 8f, row.getTop() + row.getHeight() / 2f);
	}

	/** The list's row showing the flow of that subject. */
	private static View row(FlowListFragment list, String subject) {
		ListView view = (ListView) list.getView().findViewById(R.id.list_view);
		// Adapter positions count header views first, and getChildAt counts only the visible
		// children, so both offsets are applied to the item's index.
		int position = titles(list).indexOf(subject) + view.getHeaderViewsCount();
		return view.getChildAt(position - view.getFirstVisiblePosition());
	}

	private void tap(View view, float x, float y) {
		// Both events share the same down time, with the up event 50 ms later; idle then runs the
		// click that the list posts after the touch.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestEnv.idle();
	}

	/**
	 * Opens the opinion popup from the form's bottom bar, types the opinion and presses the
	 * popup's operation button at index; returns the JavaScript the app then gave the page.
	 */
	private String operate(String opinion, int index) {
		mainFlow().feed_back_btn.performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View content = popup.getContentView();
		((EditText) content.findViewById(R.id.sign_content)).setText(opinion);
		// The most recently registered WebView is the one the form page runs in.
		WebView page = ShadowPageWebView.views.get(ShadowPageWebView.views.size() - 1);
		// Counting the URLs first means only those loaded by the button press are returned, one
		// per line.
		int before = shadow(page).loaded.size();
		content.findViewById(index == 0 ? R.id.first : R.id.second).performClick();
		TestEnv.idle();
		String js = "";
		for (String url : shadow(page).loaded.subList(before, shadow(page).loaded.size())) {
			js += url + "\n";
		}
		return js;
	}

	/** The page's form posted with op and the opinion, its answer loaded and its result given to the app. */
	private void submitAsPage(WebView page, String html, String op, String remark) throws Exception {
		// Passing "true" to workFlowBegin tells the app that the page's submit went ahead. The
		// test then posts the form itself, as the page would.
		showhtml(page).workFlowBegin("true");
		String answer = http(actionOf(html), "op=" + op + "&remark=" + URLEncoder.encode(remark, "UTF-8"));
		// Reporting the action URL as finished is what makes the app ask for
		// window.submitResult(), which is asserted right after.
		shadow(page).getWebViewClient().onPageFinished(page, actionOf(html));
		assertTrue(shadow(page).loaded.contains("javascript:window.showhtml.submitResult(window.submitResult());"));
		showhtml(page).submitResult(jsVar(answer, "result"));
		TestEnv.idle();
	}

	private void chooseTab(MainFlowFragment main, int index) {
		main.titleTextView.performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		ListView items = (ListView) menu.getContentView().findViewById(R.id.listView);
		// the row reads its item alone
		assertEquals(items.getAdapter().getItem(index), DocScreens.text(items.getAdapter().getView(index, null, items)).trim());
		items.performItemClick(null, index, index);
		TestEnv.idle();
	}

	/** Opens the list's type filter; its left column, the type groups, once shown. */
	private ListView typeFilter(FlowListFragment list) throws Exception {
		list.getView().findViewById(R.id.condition_layout).performClick();
		TestEnv.await("the type filter", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				PopupWindow pop = shadowOf(app).getLatestPopupWindow();
				return pop != null && pop.isShowing() && pop.getContentView().findViewById(R.id.left_listview) != null;
			}
		});
		return (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.left_listview);
	}

	/** Taps the attachment of this name on the form's attachment tab; the download screen it starts. */
	private DownLoadActivity download(String name) {
		ListView files = (ListView) mainFlow().getCurrentFragment().getView().findViewById(R.id.attachments_list_listview);
		// Every attachment with that title is clicked, and the download screen is built from the
		// pad's next started activity.
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (name.equals(((Attachment) files.getAdapter().getItem(i)).getFileTitle())) {
				files.performItemClick(null, i, i);
			}
		}
		return Robolectric.buildActivity(DownLoadActivity.class, shadowOf(pad).getNextStartedActivity()).setup().get();
	}

	// ------------------------------------------------------------------ what the screen shows

	private static List<String> names(ListView column) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < column.getAdapter().getCount(); i++) {
			// Reads the name field of each row's ListCondition, in adapter order, the "all types"
			// entry included.
			names.add(((ListCondition) column.getAdapter().getItem(i)).name);
		}
		return names;
	}

	MainFlowFragment mainFlow() {
		// Searching from the end returns the most recently added form when several are open on the
		// right.
		for (int i = pad.rightFragments.size() - 1; i >= 0; i--) {
			if (pad.rightFragments.get(i) instanceof MainFlowFragment) {
				return (MainFlowFragment) pad.rightFragments.get(i);
			}
		}
		throw new AssertionError("no workflow open");
	}

	private Fragment fragment(final Class<?> type) throws Exception {
		final Fragment[] found = new Fragment[1];
		TestEnv.await("the page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only fragments that already have a view count, and the last match in the
				// manager's order wins.
				for (Fragment f : pad.getSupportFragmentManager().getFragments()) {
					if (type.isInstance(f) && f.getView() != null) {
						found[0] = f;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The form's WebView, once the form has asked it to load a page. */
	private WebView formPage() throws Exception {
		final WebView[] found = new WebView[1];
		TestEnv.await("the page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (WebView w : ShadowPageWebView.views) {
					// A WebView qualifies only when it carries the form's showhtml bridge and has
					// been asked for an http page; the last such view wins.
					if (shadow(w).getJavascriptInterface("showhtml") instanceof FlowFragment.WebViweFinishDo
							&& lastPageUrl(w) != null) {
						found[0] = w;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	private static List<String> titles(FlowListFragment list) {
		List<String> titles = new ArrayList<String>();
		for (FlowListItem item : list.listItems) {
			titles.add(item.name);
		}
		return titles;
	}

	private void waitFor(final FlowListFragment list, final String subject) throws Exception {
		TestEnv.await("the flow listed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return titles(list).contains(subject);
			}
		});
	}

	private void waitUntilGone(final FlowListFragment list, final String subject) throws Exception {
		TestEnv.await("the flow gone", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !titles(list).contains(subject);
			}
		});
	}

	// ------------------------------------------------------------------ the page's side

	FlowFragment.WebViweFinishDo showhtml(WebView page) {
		return (FlowFragment.WebViweFinishDo) shadow(page).getJavascriptInterface("showhtml");
	}

	private static ShadowPageWebView shadow(WebView page) {
		return (ShadowPageWebView) Shadow.extract(page);
	}

	private static String lastPageUrl(WebView page) {
		String url = null;
		for (String u : shadow(page).loaded) {
			// javascript: URLs are skipped, so the result is the last real page, or null if none
			// has been loaded yet.
			if (u.startsWith("http")) {
				url = u;
			}
		}
		return url;
	}

	/** Fetches the page the WebView was asked for, as the WebView does, and tells the app it has finished. */
	String load(WebView page) throws Exception {
		String url = lastPageUrl(page);
		// The page is fetched with the app's session cookie, as the WebView would fetch it.
		String html = http(url, null, Constants.sessionKey);
		// Finishing the page makes the app load its javascript: questions; idle lets those loads
		// run before the HTML is returned.
		shadow(page).getWebViewClient().onPageFinished(page, url);
		TestEnv.idle();
		return html;
	}

	private String actionOf(String html) throws Exception {
		// Only the form with id "wf" is read, and its HTML-escaped ampersands are turned back into
		// plain ones.
		Matcher m = Pattern.compile("<form id=\"wf\" method=\"post\" action=\"([^\"]*)\"").matcher(html);
		assertTrue(m.find());
		String action = m.group(1).replace("&amp;", "&");
		// Actions starting with client.do sit at the server root; any other action is relative to
		// the plugin directory. For example, client.jsp?workflowid=10 becomes base +
		// /mobile/plugin/1/client.jsp?workflowid=10.
		String dir = action.startsWith("client.do") ? "/" : "/mobile/plugin/1/";
		return base() + dir + action;
	}

	/** The opinion the app hands to the page's setSign2Form (null: none). */
	private static String remarkOf(String js) {
		Matcher m = Pattern.compile("setSign2Form\\('([^']*)',").matcher(js);
		// A null opinion is written unquoted, so the pattern finds nothing and the empty string is
		// returned.
		return m.find() ? m.group(1) : "";
	}

	/** A JavaScript string variable of the page: var name='...'. */
	static String jsVar(String html, String name) {
		// The name goes into the pattern unquoted. The value may contain backslash escapes, such
		// as var result='true:created'; which yields true:created.
		Matcher m = Pattern.compile("var " + name + "='((?:[^'\\\\]|\\\\.)*)';").matcher(html);
		assertTrue(name, m.find());
		return unescape(m.group(1));
	}

	/** What a page function returns when it returns a string literal. */
	private static String returned(String html, String function) {
		// The pattern matches only the compact form window.name=function(...){return '...' with no
		// spaces between the parts.
		Matcher m = Pattern.compile("window\\." + function + "=function\\([^)]*\\)\\{return '((?:[^'\\\\]|\\\\.)*)'").matcher(html);
		assertTrue(function, m.find());
		return unescape(m.group(1));
	}

	private static String unescape(String js) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < js.length(); i++) {
			char c = js.charAt(i);
			// A backslash followed by n becomes a newline and any other escaped character stands
			// for itself, so \' gives '. A lone backslash at the end is kept as it is.
			if (c == '\\' && i + 1 < js.length()) {
				char n = js.charAt(++i);
				b.append(n == 'n' ? '\n' : n);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	// ------------------------------------------------------------------ plumbing

	private String base() {
		return "http://127.0.0.1:" + server.getPort();
	}

	/** A request made outside the app: alice files a request of a workflow type with a title. */
	private void request(String user, String type, String title) throws Exception {
		// A login made directly to the server, outside the app, with the same name-plus-"1"
		// password rule that logIn uses.
		String login = http(base() + "/client.do", "method=login&loginid=" + user + "&password=" + user + "1&clienttype=android", null);
		Matcher key = Pattern.compile("\"sessionkey\":\"([^\"]+)\"").matcher(login);
		assertTrue(login, key.find());
		// The workflow type is sent as workflowid and the title is URL-encoded; the new session
		// key travels as the cookie.
		String done = http(base() + "/mobile/plugin/1/client.jsp?workflowid=" + type,
				"op=submit&f_title=" + URLEncoder.encode(title, "UTF-8"), key.group(1));
		assertEquals("true:created", jsVar(done, "result"));
	}

	/** A file of that name and text uploaded as the app uploads files; its upload key. */
	private String upload(String name, String text) throws Exception {
		// Written to the app's cache directory and then sent through the app's own client, which
		// gives the upload the app's session.
		File file = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "upload");
		// The upload key is the file name, and it is what upload returns for the attachments
		// field.
		params.put("uploadKey", name);
		EMobileApplication.mClient.uploadMediaFile(Constants.serverAdd + "?sessionkey=" + Constants.sessionKey, params, file);
		return name;
	}

	/** A page request as the form's WebView makes it, with the app's session cookie. */
	private static String http(String url, String form) throws Exception {
		// Reads Constants.sessionKey at call time, so it carries whichever session the latest
		// logIn produced.
		return http(url, form, Constants.sessionKey);
	}

	private static String http(String url, String form, String session) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A null session sends no cookie, which the direct logins rely on.
		if (session != null) {
			c.setRequestProperty("Cookie", "sessionkey=" + session);
		}
		// A non-null form turns the request into a URL-encoded POST; with a null form it stays a
		// GET.
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		return new String(TestEnv.readAll(c.getInputStream()), "UTF-8");
	}

	/** Keeps every URL a WebView is asked to load, javascript: ones included, in order. */
	@Implements(WebView.class)
	public static class ShadowPageWebView extends ShadowWebView {
		/**
		 * Static, so a WebView created anywhere is found by formPage and operate; setUp clears it
		 * before each test.
		 */
		static final List<WebView> views = new ArrayList<WebView>();
		/**
		 * Per view, in load order, so operate can slice off just the URLs that a single action
		 * caused.
		 */
		final List<String> loaded = new ArrayList<String>();
		@RealObject
		private WebView realView;

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> headers) {
			// A view is registered on its first load only, which keeps each WebView in the list
			// once.
			if (!views.contains(realView)) {
				views.add(realView);
			}
			loaded.add(url);
			// Calling the parent keeps Robolectric's own record of the last URL, which
			// getLastLoadedUrl reads.
			super.loadUrl(url, headers);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void flowSignLayoutDrawsItsLineWithoutABackground() {
		com.calvivik.view.widget.FlowSignLayout sign = new com.calvivik.view.widget.FlowSignLayout(app, null);
		android.widget.FrameLayout parent = new android.widget.FrameLayout(app);
		// The layout gets exactly 100 by 50 pixels, so the line is checked at mid-height, y 25.
		parent.addView(sign, 100, 50);
		parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 100, 50);
		android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(100, 50, android.graphics.Bitmap.Config.ARGB_8888);
		parent.draw(new android.graphics.Canvas(shot));
		// the vertical line sits sign_left_margin in, over the whole height
		int x = app.getResources().getDimensionPixelSize(R.dimen.sign_left_margin);
		// That pixel must be exactly the line colour, which it can only be if nothing else is
		// painted over the line.
		assertEquals(app.getResources().getColor(R.color.line_gre), shot.getPixel(x, 25));
	}

	@Test
	public void stateWhoseRequestFailsEndsItsLoadingAndSaysSo() throws Exception {
		logIn("bob");
		// The server is stopped after login, so the state page's request fails.
		server.stop();
		// Set by hand here, because in the app only the page's bridge call sets this static field.
		ProcessStateFragment.process_state_url = "/mobile/plugin/1/status/requestStatusJson.jsp?requestid=101";
		final ProcessStateFragment state = new ProcessStateFragment();
		DocScreens.host(state, new Bundle());
		TestEnv.await("the loading ended", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return state.parent.findViewById(R.id.load_webview).getVisibility() == View.GONE;
			}
		});
		assertTrue(ShadowToast.showedToast(app.getString(R.string.request_failed)));
	}

	@Test
	public void stateLeftBeforeItsReplyComesIsLeftAlone() throws Exception {
		logIn("bob");
		ProcessStateFragment.process_state_url = "/mobile/plugin/1/status/requestStatusJson.jsp?requestid=101";
		ProcessStateFragment state = new ProcessStateFragment();
		// The fragment is removed right after it is hosted, while its request is still in flight.
		DocScreens.host(state, new Bundle()).getSupportFragmentManager().beginTransaction().remove(state).commitNow();
		// Polls for up to 15 seconds until the reply message is queued on the fragment's handler.
		for (long end = System.currentTimeMillis() + 15000; !state.handler.hasMessages(ProcessStateFragment.SETDATA)
				&& System.currentTimeMillis() < end; ) {
			TestEnv.pause(20);
		}
		assertTrue(state.handler.hasMessages(ProcessStateFragment.SETDATA));
		// Idle delivers the queued reply to a fragment that no longer has a view; the test passes
		// if that delivery throws nothing.
		TestEnv.idle();
	}

	/** The form's page asks for the location on its bridge thread while no fix comes (AMap's client gets none here): it is answered "". */
	@Test
	public void locationAskedWithNoFixIsAnsweredEmpty() throws Exception {
		logIn("bob");
		final FlowFragment.MobileInterface bridge = (FlowFragment.MobileInterface) shadow(open("1", "Expense claim - taxi to the airport"))
				.getJavascriptInterface("mobileInterface");
		java.util.concurrent.FutureTask<String> asked = new java.util.concurrent.FutureTask<String>(new Callable<String>() {
			public String call() {
				return bridge.getLocation();
			}
		});
		// A daemon thread, so a call that never returns cannot keep the JVM alive after the test.
		Thread page = new Thread(asked);
		page.setDaemon(true);
		page.start();
		// get throws TimeoutException after 60 seconds, which fails the test instead of hanging
		// it.
		assertEquals("", asked.get(60, java.util.concurrent.TimeUnit.SECONDS));
	}

	/** The state tab's view is made again (as on coming back from the back stack) and loads again: still five pages. */
	@Test
	public void stateShownAgainKeepsItsFivePages() throws Exception {
		logIn("bob");
		ProcessStateFragment.process_state_url = "/mobile/plugin/1/status/requestStatusJson.jsp?requestid=101";
		final ProcessStateFragment state = new ProcessStateFragment();
		android.support.v4.app.FragmentManager fm = DocScreens.host(state, new Bundle()).getSupportFragmentManager();
		Callable<Boolean> loaded = new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return state.getmViewPager().getAdapter() != null;
			}
		};
		TestEnv.await("the state", loaded);
		// Detaching and attaching again destroys the fragment's view and builds a new one, which
		// starts a second load.
		fm.beginTransaction().detach(state).commitNow();
		fm.beginTransaction().attach(state).commitNow();
		TestEnv.await("the state again", loaded);
		// After the second load the pager must still hold five pages rather than adding a second
		// set.
		assertEquals(5, state.getmViewPager().getAdapter().getCount());
	}
}
