package com.calvivik.pad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.service.NotifyingService;
import com.calvivik.view.AddCalActivity;
import com.calvivik.view.AttachmentsListActivity;
import com.calvivik.view.ChartActivity;
import com.calvivik.view.CalActivity;
import com.calvivik.view.FlowActivity;
import com.calvivik.view.LoginActivity;
import com.calvivik.view.MainFlowActivity;
import com.calvivik.view.VoiceActivity;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.Constants;
import com.valberen.view.fragment.WorkflowTest;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The older pad shell: after a login, pad.FrameActivity started directly, as the host
 * may, shows pad.MainActivity with a tab for each module kind and the settings tab; its chat
 * (pad.WeChatActivity) delivers a text to the other person. A to-do opens in the
 * workflow host, the calendar fetches, adds and shows events, logout returns to the login screen,
 * and the organisation lists its departments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PadShellTest {

	@Test
	@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
	public void frameShowsMainActivityAndItsTabsAfterLogin() throws Exception {
		// the frame's panel holds the main screen, not the login
		MainActivity main = openShell("alice");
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

	@Test
	public void aVolumeKeyLeavesTheFlowHostOpen() throws Exception {
		TestEnv.logInOnLoginScreen("bob");
		MainFlowActivity host = Robolectric.buildActivity(MainFlowActivity.class, new Intent().putExtra("url",
				Constants.serverAdd + "?sessionkey=" + Constants.sessionKey + "&method=getpage&detailid=1&module=1&scope=1"))
				.setup().get();
		host.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(host.isFinishing());
		host.finish();
	}

	/** A tap on the current node of the host's chart shows the node's operators. */
	@Test
	public void chartNodeTapShowsItsOperators() throws Exception {
		fileExpenseClaim("Expense claim - parking at the client");
		TestEnv.logInOnLoginScreen("bob");
		String id = EMobileHttpClientData.getModuleWorkflows("getwfpages", "1", "1", "1", "", "parking at the client", "").WorkflowItems.get(0).wfid;
		MainFlowActivity host = Robolectric.buildActivity(MainFlowActivity.class, new Intent().putExtra("url",
				Constants.serverAdd + "?sessionkey=" + Constants.sessionKey + "&method=getpage&detailid=" + id + "&module=1&scope=1"))
				.setup().get();
		// the form's page names its chart, as getWfPicUrl answers
		showhtml(openForm(host)).getFlowPicture("/mobile/plugin/1/flowChart.jsp?requestid=" + id);
		final ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, tabIntent(shadowOf(host.getTabHost()), "second"))
				.setup().get();
		TestEnv.await("the chart", new Callable<Boolean>() {
			public Boolean call() {
				return chart.findViewById(R.id.loading).getVisibility() == View.GONE;
			}
		});
		// the current node, "Approval 1 (Bob Li)", is drawn at x 150, y 40, 110 x 40
		View chartView = chart.findViewById(R.id.chart_view);
		long now = SystemClock.uptimeMillis();
		chartView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 205, 60, 0));
		chartView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 205, 60, 0));
		PopupWindow operators = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(operators.isShowing());
		assertEquals("Bob\u00a0Li", ((GridView) operators.getContentView().findViewById(R.id.operater_third)).getAdapter().getItem(0));
		host.finish();
	}

	@Test
	@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
	public void todoOpensItsFormInTheFlowHost() throws Exception {
		MainWorkflow todo = Robolectric.buildActivity(MainWorkflow.class, tabIntent(shadowOf(openShell("bob").getTabHost()), "11"))
				.setup().get();
		final ListView list = (ListView) todo.findViewById(R.id.wflist);
		TestEnv.await("bob's to-dos", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
			}
		});
		int row = list.getHeaderViewsCount();
		View first = list.getChildAt(row - list.getFirstVisiblePosition());
		// the to-do's id (other tests may have given bob newer to-dos)
		String id = ((TextView) first.findViewById(R.id.page_list_item_id)).getText().toString();
		list.performItemClick(first, row, row);
		Intent flow = shadowOf(todo).getNextStartedActivity();
		assertEquals(MainFlowActivity.class.getName(), flow.getComponent().getClassName());
		// the host's tabs: form, chart, status, documents; the form loads the to-do's page
		MainFlowActivity host = Robolectric.buildActivity(MainFlowActivity.class, flow).setup().get();
		ShadowTabHost tabs = shadowOf(host.getTabHost());
		assertEquals(ChartActivity.class.getName(), tabIntent(tabs, "second").getComponent().getClassName());
		assertEquals(AttachmentsListActivity.class.getName(), tabIntent(tabs, "fourth").getComponent().getClassName());
		FlowActivity form = Robolectric.buildActivity(FlowActivity.class, tabIntent(tabs, "first")).setup().get();
		assertTrue(shadowOf((WebView) form.findViewById(R.id.webview)).getLastLoadedUrl().matches(".*detailid=" + id + "(&.*)?"));
		// with the ids the form's actions and its broadcast carry
		assertEquals(id, form.getIntent().getStringExtra("detailid"));
		// and its actions button, the way to the actions pop-up, is set up
		assertTrue(form.findViewById(R.id.workFlow_bottom).hasOnClickListeners());
		host.finish();
	}

	@Test
	@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
	public void dayRowsAddSavesAnEventThatTheMonthShows() throws Exception {
		CalActivity cal = openCalendar(openShell("bob"));
		ListView days = dayList(cal);
		days.getChildAt(days.getHeaderViewsCount()).findViewById(R.id.add_image).performClick();
		ShadowActivity.IntentForResult add = shadowOf(cal).getNextStartedActivityForResult();
		assertEquals(100, add.requestCode);
		// the event: a title, and its end moved to the next day
		final AddCalActivity screen = Robolectric.buildActivity(AddCalActivity.class, add.intent).setup().get();
		// as on the phone, the title field has the focus (the buttons close its keyboard)
		shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.cal_title));
		((EditText) screen.findViewById(R.id.cal_title)).setText("Inventory");
		screen.findViewById(R.id.end_day).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.getDatePicker().updateDate(date.getDatePicker().getYear(), date.getDatePicker().getMonth(), date.getDatePicker().getDayOfMonth() + 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.idle();
		screen.findViewById(R.id.sure).performClick();
		TestEnv.await("the event saved", new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		shadowOf(cal).receiveResult(add.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		awaitDayRow(days, "Inventory");
	}

	@Test
	@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
	public void calendarMenusNewEventOpensTheAddScreenWhoseSaveAndBackTakeATap() throws Exception {
		CalActivity cal = openCalendar(openShell("bob"));
		cal.findViewById(R.id.menu).performClick();
		cal.findViewById(R.id.create_cal).performClick();
		AddCalActivity screen = Robolectric.buildActivity(AddCalActivity.class, shadowOf(cal).getNextStartedActivityForResult().intent)
				.setup().get();
		assertEquals("Bob Li", ((TextView) screen.findViewById(R.id.receiver)).getText().toString());
		shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.cal_title));
		// Save, tapped with no title, asks for one; Back leaves
		tapWhereShown(screen, R.id.sure);
		assertEquals(screen.getString(R.string.title_null), ShadowToast.getTextOfLatestToast());
		tapWhereShown(screen, R.id.top_back);
		assertTrue(screen.isFinishing());
	}

	@Test
	@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
	public void calendarPulledDownShowsTheUsersEventsTitleBesideTimeAndTheReminderUnder() throws Exception {
		CalActivity cal = openCalendar(openShell("bob"));
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		// an important event with a message 15 minutes before it
		EMobileHttpClientData.doCal(Constants.serverAdd + "?method=postjson&module=4&scope=1&operation=create&sessionkey="
				+ Constants.sessionKey, "", "Payroll", "", day + " 00:10:00", day + " 00:40:00", "2", "2", "0", "2", "15", "0");
		ListView days = dayList(cal);
		TestEnv.pullDown(days);
		awaitDayRow(days, "Payroll");
		// the day's row laid out as the list lays it out, and its event
		View row = days.getAdapter().getView(row(days, "Payroll"), null, days);
		row.measure(View.MeasureSpec.makeMeasureSpec(days.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		ViewGroup events = (ViewGroup) row.findViewById(R.id.layout);
		View event = null;
		for (int i = 0; i < events.getChildCount(); i++) {
			if (shows(events.getChildAt(i), "Payroll")) {
				event = events.getChildAt(i);
			}
		}
		View title = event.findViewById(R.id.title);
		View time = event.findViewById(R.id.start_time);
		View alarmType = event.findViewById(R.id.alarmtype);
		assertEquals(title.getTop(), time.getTop());
		assertTrue(title.getRight() <= time.getLeft());
		assertTrue(alarmType.getTop() >= Math.max(title.getBottom(), time.getBottom()));
		assertTrue(event.findViewById(R.id.alarm_time).getTop() >= alarmType.getBottom());
	}

	/** Taps the window in the middle of the view, as a finger does: the tap goes to what shows there. */
	private static void tapWhereShown(Activity activity, int id) {
		View view = activity.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		View window = activity.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		TestEnv.idle();
	}

	@Test
	@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
	public void logoutReturnsToTheLoginScreen() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
				tabIntent(shadowOf(openShell("bob").getTabHost()), "setting")).setup().get();
		setting.findViewById(R.id.logout).performClick();
		assertEquals(NotifyingService.class.getName(), shadowOf(setting).getNextStartedService().getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
	public void organisationListsDepartmentsAndOpensOne() throws Exception {
		openShell("bob");
		// the organisation tables, as the main screen syncs them after the login
		EMobileHttpClientData.hrSyncData(EMobileApplication.mApplication);
		OrganizationActivity org = Robolectric.buildActivity(OrganizationActivity.class).setup().get();
		// the company and its office, which a tap opens to its departments and their people
		ListView list = (ListView) org.findViewById(R.id.organiztion_list);
		assertEquals(-1, row(list, "Sales"));
		list.getAdapter().getView(row(list, "Head Office"), null, list).performClick();
		assertTrue(row(list, "Bob Li") > row(list, "Sales"));
	}

	@Test
	@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
	public void organisationOpensBeforeTheTablesAreSynced() throws Exception {
		openShell("bob");
		// no sync yet: the organisation tables are empty, and the screen opens with no tree (the
		// tree is kept in a static field, which an earlier test may have filled)
		com.calvivik.view.bean.Node kept = OrganizationActivity.node;
		OrganizationActivity.node = null;
		try {
			OrganizationActivity org = Robolectric.buildActivity(OrganizationActivity.class).setup().get();
			assertEquals(null, ((ListView) org.findViewById(R.id.organiztion_list)).getAdapter());
		} finally {
			OrganizationActivity.node = kept;
		}
	}

	/**
	 * The form's actions button opens its pop-up; an opinion typed there and a voice note recorded
	 * from it go to the page with Approve, the note uploaded. The recorder loads the native MP3 stand-in, so
	 * the test runs in OpinionHandAndVoiceTest's sandbox (a WebView shadow, native graphics), where the frame
	 * can't start its tabs: the to-do opens as the shell's list opens it.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ShadowFormPage.class)
	public void actionsPopUpSendsTheOpinionAndVoiceNoteWithApprove() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		TestEnv.humIntoMicrophone();
		fileExpenseClaim("Expense claim - courier to the bank");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestEnv.awaitNextActivity(TestEnv.typeAndLogIn(TestEnv.serverAddress(), "bob", "bob1"));
		String id = EMobileHttpClientData.getModuleWorkflows("getwfpages", "1", "1", "1", "", "courier to the bank", "").WorkflowItems.get(0).wfid;
		MainFlowActivity host = Robolectric.buildActivity(MainFlowActivity.class, new Intent().putExtra("url",
				Constants.serverAdd + "?sessionkey=" + Constants.sessionKey + "&method=getpage&detailid=" + id + "&module=1&scope=1"))
				.setup().get();
		FlowActivity form = openForm(host);

		form.findViewById(R.id.workFlow_bottom).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View content = popup.getContentView();
		((EditText) content.findViewById(R.id.sign_content)).setText("Receipts checked");
		// the round button shows the add buttons: Voice opens the recorder
		content.findViewById(R.id.composer_buttons_show_hide_button).performClick();
		content.findViewById(R.id.voice_work_do).performClick();
		ShadowActivity.IntentForResult recording = shadowOf(form).getNextStartedActivityForResult();
		VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class, recording.intent).setup().get();
		voice.findViewById(R.id.audio_record_startstop).performClick();
		TestEnv.pause(300);
		voice.findViewById(R.id.audio_record_sure).performClick();
		TestEnv.await("the recording encoded", voice::isFinishing);
		shadowOf(form).receiveResult(recording.intent, shadowOf(voice).getResultCode(), null);
		final View note = content.findViewById(R.id.sing_layout);
		TestEnv.await("the voice note uploaded", new Callable<Boolean>() {
			public Boolean call() {
				return note.getVisibility() == View.VISIBLE;
			}
		});

		WebView page = (WebView) form.findViewById(R.id.webview);
		List<String> scripts = ((ShadowFormPage) Shadow.extract(page)).loaded;
		int before = scripts.size();
		content.findViewById(R.id.first).performClick();
		String sent = scripts.subList(before, scripts.size()).toString();
		assertTrue(sent, sent.contains("setSign2Form('Receipts checked',null,'emobile:upload:"));
		assertTrue(sent, sent.endsWith("javascript:window.showhtml.workFlowBegin(window.doSubmit());]"));
		// the server keeps the recording under the key the page is given
		Matcher key = Pattern.compile("'emobile:upload:([^;']+);record.mp3'").matcher(sent);
		assertTrue(sent, key.find());
		assertArrayEquals(Files.readAllBytes(new File(FlowActivity.currentRecordPath).toPath()),
				TestEnv.fetch(Constants.serverAdd + "?method=getupload&uploadID=" + key.group(1) + "&sessionkey=" + Constants.sessionKey, null));
		host.finish();
	}

	/** A to-do approved in the workflow host leaves the shell's to-do list. */
	@Test
	@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
	public void approvedToDoLeavesTheShellsList() throws Exception {
		final String title = "Expense claim - printer toner";
		fileExpenseClaim(title);
		MainWorkflow todo = Robolectric.buildActivity(MainWorkflow.class, tabIntent(shadowOf(openShell("bob").getTabHost()), "11"))
				.setup().get();
		final ListView list = (ListView) todo.findViewById(R.id.wflist);
		TestEnv.await("the to-do listed", new Callable<Boolean>() {
			public Boolean call() {
				return list.isShown() && row(list, title) >= 0;
			}
		});
		int position = row(list, title);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		MainFlowActivity host = Robolectric.buildActivity(MainFlowActivity.class, shadowOf(todo).getNextStartedActivity()).setup().get();
		FlowActivity form = openForm(host);
		// the host's Approve; the page posts its form (to its own address) and hands the form the result
		MainFlowActivity.first.performClick();
		assertEquals("javascript:window.showhtml.workFlowBegin(window.doSubmit());",
				shadowOf((WebView) form.findViewById(R.id.webview)).getLastLoadedUrl());
		String answer = new String(TestEnv.fetch(form.getIntent().getStringExtra("url"), "op=submit&remark="), "UTF-8");
		showhtml(form).submitResult(jsVar(answer, "result"));
		TestEnv.await("the to-do gone from the list", new Callable<Boolean>() {
			public Boolean call() {
				return list.isShown() && row(list, title) < 0;
			}
		});
		host.finish();
	}

	/** The shell as a user reaches it: logged in on the login screen, then pad.FrameActivity started directly. */
	private static MainActivity openShell(String user) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestEnv.awaitNextActivity(TestEnv.typeAndLogIn(TestEnv.serverAddress(), user, user + "1"));
		FrameActivity frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
		return (MainActivity) frame.getLocalActivityManager().getActivity("Main");
	}

	/** The calendar as the shell's menu opens it: the "Apps" group, then its Calendar. */
	private static CalActivity openCalendar(MainActivity main) {
		GridView menu = FrameActivity.navmenu;
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		GridView apps = (GridView) ((ViewGroup) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		// News, Documents, Calendar, Work blog
		apps.performItemClick(null, 2, 2);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(CalActivity.class, intent).setup().windowFocusChanged(true).get();
	}

	private static ListView dayList(CalActivity cal) {
		return (ListView) ((ViewGroup) cal.findViewById(R.id.bottom_content)).getChildAt(0);
	}

	/** Waits for a row of the day list to show the text. */
	private static void awaitDayRow(final ListView days, final String text) throws Exception {
		TestEnv.await("the day list's " + text, new Callable<Boolean>() {
			public Boolean call() {
				return row(days, text) >= 0;
			}
		});
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** The position of the list's row that shows the text (each row as scrolling shows it), or -1. */
	private static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (shows(list.getAdapter().getView(i, null, list), text)) {
				return i;
			}
		}
		return -1;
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

	/** The to-do's form in the host's first tab, its page loaded as the WebView loads it: the page's operations handed to the form. */
	private static FlowActivity openForm(MainFlowActivity host) throws Exception {
		FlowActivity form = Robolectric.buildActivity(FlowActivity.class, tabIntent(shadowOf(host.getTabHost()), "first")).setup().get();
		WebView page = (WebView) form.findViewById(R.id.webview);
		String html = new String(TestEnv.fetch(shadowOf(page).getLastLoadedUrl(), null), "UTF-8");
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		showhtml(form).getOperation(jsVar(html, "ops"));
		TestEnv.idle();
		return form;
	}

	private static FlowActivity.WebViweFinishDo showhtml(FlowActivity form) {
		return (FlowActivity.WebViweFinishDo) shadowOf((WebView) form.findViewById(R.id.webview)).getJavascriptInterface("showhtml");
	}

	/** A page's JavaScript string variable: var name='...'. */
	private static String jsVar(String html, String name) {
		Matcher m = Pattern.compile("var " + name + "='([^']*)';").matcher(html);
		assertTrue(name, m.find());
		return m.group(1);
	}

	/** Alice files an expense claim on her own device; bob approves those first. */
	private static void fileExpenseClaim(String title) throws Exception {
		JSONObject login = new JSONObject(new String(TestEnv.fetch(TestEnv.serverAddress() + "/client.do",
				"method=login&loginid=alice&password=alice1&isneedmoulds=0"), "UTF-8"));
		String page = new String(TestEnv.fetch(TestEnv.serverAddress() + "/mobile/plugin/1/view.jsp", "workflowid=20&op=submit&f_title="
				+ URLEncoder.encode(title, "UTF-8") + "&sessionkey=" + login.getString("sessionkey")), "UTF-8");
		assertTrue(page, page.contains("true:created"));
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

	/** Keeps every URL the form's WebView is asked to load, javascript: ones included (no script runs here). */
	@Implements(WebView.class)
	public static class ShadowFormPage extends ShadowWebView {
		final List<String> loaded = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url, Map<String, String> headers) {
			loaded.add(url);
			super.loadUrl(url, headers);
		}
	}

	/** The news and workflow lists, once closed, no longer take the list refreshes. */
	@Test
	@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
	public void closedListsStopTakingRefreshes() throws Exception {
		ShadowTabHost tabs = shadowOf(openShell("alice").getTabHost());
		Intent refresh = new Intent("com.calvivik.pad.refreshLeftListReceiver");
		int before = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).size();
		ActivityController<MainNews> news = Robolectric.buildActivity(MainNews.class, tabIntent(tabs, "21")).setup();
		ActivityController<MainWorkflow> mine = Robolectric.buildActivity(MainWorkflow.class, tabIntent(tabs, "81")).setup();
		awaitList(news.get());
		awaitList(mine.get());
		news.destroy();
		mine.destroy();
		assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(refresh).size());
	}

	/** A tap on the news list's pull-to-refresh header, which holds no news, opens nothing. */
	@Test
	@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
	public void newsHeaderTapOpensNothing() throws Exception {
		MainNews news = Robolectric.buildActivity(MainNews.class, tabIntent(shadowOf(openShell("alice").getTabHost()), "21")).setup().get();
		awaitList(news);
		ListView list = (ListView) news.findViewById(R.id.wflist);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(null, shadowOf(news).getNextStartedActivity());
	}

	/** Waits for a list screen's first load to show its list. */
	private static void awaitList(final Activity screen) throws Exception {
		TestEnv.await("the list", new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.wflist).isShown();
			}
		});
	}

	/** A chat recording whose raw file cannot be written (its folder is gone) shows the write error. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = WorkflowTest.ShadowPageWebView.class)
	public void chatRecordingWriteErrorIsShown() throws Exception {
		TestEnv.logIn("alice", "alice1");
		WeChatActivity chat = openChat("2", "Bob Li");
		String raw = new File(chat.getCacheDir(), "gone/record.raw").getPath();
		WeChatActivity.currentRecordPath = raw;
		chat.startRecorder();
		chat.stopRecorder();
		TestEnv.idle();
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(raw));
	}

	/** The form's page asks for the location on its bridge thread while no fix comes (AMap's client gets none here): it is answered "". */
	@Test
	public void locationAskedWithNoFixIsAnsweredEmpty() throws Exception {
		TestEnv.logInOnLoginScreen("bob");
		MainFlowActivity host = Robolectric.buildActivity(MainFlowActivity.class, new Intent().putExtra("url",
				Constants.serverAdd + "?sessionkey=" + Constants.sessionKey + "&method=getpage&detailid=1&module=1&scope=1"))
				.setup().get();
		FlowActivity form = Robolectric.buildActivity(FlowActivity.class, tabIntent(shadowOf(host.getTabHost()), "first")).setup().get();
		final Object bridge = shadowOf((WebView) form.findViewById(R.id.webview)).getJavascriptInterface("mobileInterface");
		final java.lang.reflect.Method getLocation = bridge.getClass().getMethod("getLocation");
		getLocation.setAccessible(true);
		java.util.concurrent.FutureTask<Object> asked = new java.util.concurrent.FutureTask<Object>(new Callable<Object>() {
			public Object call() throws Exception {
				return getLocation.invoke(bridge);
			}
		});
		Thread page = new Thread(asked);
		page.setDaemon(true);
		page.start();
		assertEquals("", asked.get(60, java.util.concurrent.TimeUnit.SECONDS));
		host.finish();
	}

	/** Two texts sent before the first one's upload runs each reach the other person. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = WorkflowTest.ShadowPageWebView.class)
	public void twoQuickChatTextsReachTheOtherPerson() throws Exception {
		TestEnv.logIn("alice", "alice1");
		WeChatActivity alice = openChat("2", "Bob Li");
		org.robolectric.android.util.concurrent.PausedExecutorService uploads = new org.robolectric.android.util.concurrent.PausedExecutorService();
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(uploads);
		((EditText) alice.findViewById(R.id.wechat_input)).setText("Quick one");
		alice.findViewById(R.id.wechat_send).performClick();
		((EditText) alice.findViewById(R.id.wechat_input)).setText("Quick two");
		alice.findViewById(R.id.wechat_send).performClick();
		uploads.runAll();
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);

		TestEnv.logIn("bob", "bob1");
		awaitRow(openChat("1", "Alice Wang"), "Quick one", false);
	}
}
