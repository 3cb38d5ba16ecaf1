/*
 * Checks the calendar screens against the server the test environment logs into, as alice before
 * each test, closing the chat connection after. Events are made either through AddCalActivity or
 * straight through EMobileHttpClientData.doCal, and serverEvent reads them back from the server's
 * full event list by title. The two sync tests register PhoneCalendar as the CalendarContract
 * authority, so the app's copy to the phone lands in its in-memory SQLite tables, which the tests
 * then query. The screen tests build the month fragment or the day list screen and walk the view
 * tree with markedDays, shows and rowsShow to see what is displayed.
 */
package com.calvivik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.CaItem;
import com.calvivik.view.calendarcard.CardGridItem;
import com.calvivik.view.calendarcard.CheckableLayout;
import com.calvivik.view.calendarcard.WeekCalendarCard;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.CalCheckedTextView;
import com.valberen.view.fragment.CalFragment;
import com.valberen.view.fragment.MyFragment;

import io.rong.imlib.RongIMClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The calendar: events kept on the stand-in server, and copied into the phone's calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	/**
	 * Formats the day part of event times and also parses the server's startdate strings;
	 * parse(String) stops after the date and ignores the time that follows.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	private Context app;
	/**
	 * The day after logIn ran, as yyyy-MM-dd; Calendar.add rolls the month over, so a run on a
	 * month's last day gives the 1st of the next month.
	 */
	private String tomorrow;

	/** Messages still coming to this user would reach the next test's screens before it starts. */
	@After
	public void disconnectChat() {
		RongIMClient.getInstance().disconnect();
	}

	@Before
	public void logIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestEnv.logIn("alice", "alice1");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow = DAY.format(c.getTime());
	}

	/** The events the server lists for the logged-in user, keyed by the list's own fields. */
	static JSONObject serverEvent(String title) throws Exception {
		// Empty fromdate and enddate ask for the whole list, and the sessionkey is whichever login
		// ran last. The first event with an equal title wins, and null means none, which the
		// delete and refused tests assert.
		JSONArray data = EMobileHttpClient.getInstance(RuntimeEnvironment.getApplication()).getAndGetJson(
				Constants.serverAdd + "?method=getjson&module=4&scope=1&func=list&fromdate=&enddate=&sessionkey=" + Constants.sessionKey)
				.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			if (title.equals(data.getJSONObject(i).optString("title"))) {
				return data.getJSONObject(i);
			}
		}
		return null;
	}

	private AddCalActivity open(CalInfo info, boolean add) {
		Intent intent = new Intent(app, AddCalActivity.class).putExtra("calInfo", info).putExtra("isAdd", add)
				.putExtra("scopeid", "1");
		// As the tests use it, isAdd is true for a new event and false for a saved one; scopeid 1
		// matches the scope of the server calls.
		AddCalActivity activity = Robolectric.buildActivity(AddCalActivity.class, intent).setup().get();
		// as on the phone, the title field has the focus (the buttons close its keyboard)
		shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.cal_title));
		return activity;
	}

	private CalInfo event(String title, String start, String end, String touser) {
		CalInfo info = new CalInfo();
		info.setTitle(title);
		info.setStartdate(start);
		info.setEnddate(end);
		info.setTouser(touser);
		return info;
	}

	private static void confirm() {
		// Finish and delete ask for confirmation; this clicks the positive button of the newest
		// dialog, which must be an AlertDialog for the cast to hold.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void eventIsAddedEditedFinishedAndDeletedOnTheServer() throws Exception {
		// add: title, times, urgency (picked on the choice screen) and bob as invitee
		final AddCalActivity add = open(event("Plan", tomorrow + " 09:00:00", tomorrow + " 10:30:00", "2"), true);
		add.findViewById(R.id.important).performClick();
		// The urgency button starts AddCalSelectActivity for a result; instead of running it, the
		// test hands back a CaItem for "urgent" with value 3, which the server then stores as
		// urgentlevel.
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(AddCalSelectActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(add).receiveResult(pick, 0, new Intent().putExtra("CaItem", new CaItem("urgent", "3", true)));
		add.findViewById(R.id.sure).performClick();
		// Saving goes to the server and the screen finishes once that is done, so the test waits
		// on isFinishing rather than a fixed delay.
		TestEnv.await("event created", new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
		JSONObject created = serverEvent("Plan");
		assertNotNull(created);
		assertEquals(tomorrow + " 09:00:00", created.getString("startdate"));
		assertEquals(tomorrow + " 10:30:00", created.getString("enddate"));
		assertEquals("3", created.getString("urgentlevel"));
		assertEquals("2", created.getString("touser"));

		// edit the title
		CalInfo saved = event("Plan", created.getString("startdate"), created.getString("enddate"), "2");
		saved.setId(created.getString("id"));
		saved.setCreatorid("1");
		saved.setCanEdit("1");
		saved.setCanFinish("1");
		saved.setUrgentlevel("3");
		saved.setAlarmtype("1");
		saved.setAlarmstart("0");
		saved.setAlarmend("0");
		final AddCalActivity edit = open(saved, false);
		((EditText) edit.findViewById(R.id.cal_title)).setText("Plan B");
		edit.findViewById(R.id.sure).performClick();
		TestEnv.await("event edited", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return edit.isFinishing();
			}
		});
		// The same id under the new title shows the edit changed the record instead of adding a
		// second one.
		assertEquals(created.getString("id"), serverEvent("Plan B").getString("id"));

		// finish it: the server no longer offers to finish or edit it
		saved.setTitle("Plan B");
		final AddCalActivity over = open(saved, false);
		over.findViewById(R.id.accomplish).performClick();
		confirm();
		TestEnv.await("event finished", new Callable<Boolean>() {
			public Boolean call() {
				return over.isFinishing();
			}
		});
		assertEquals("0", serverEvent("Plan B").getString("canFinish"));

		// delete it
		final AddCalActivity del = open(saved, false);
		del.findViewById(R.id.delete).performClick();
		confirm();
		TestEnv.await("event deleted", new Callable<Boolean>() {
			public Boolean call() {
				return del.isFinishing();
			}
		});
		// Delete returns result code 1; the session test drives the calendar fragment's
		// onActivityResult with that same code.
		assertEquals(1, shadowOf(del).getResultCode());
		assertNull(serverEvent("Plan B"));
	}

	@Test
	public void readOnlyEventClosesOnBack() {
		CalInfo info = event("Visit", tomorrow + " 09:00:00", tomorrow + " 10:00:00", "1");
		info.setId("1");
		info.setCanEdit("0");
		info.setCanFinish("0");
		info.setUrgentlevel("1");
		info.setAlarmtype("1");
		info.setAlarmstart("0");
		info.setAlarmend("0");
		Intent intent = new Intent(app, AddCalActivity.class).putExtra("calInfo", info).putExtra("isAdd", false)
				.putExtra("scopeid", "1");
		AddCalActivity view = Robolectric.buildActivity(AddCalActivity.class, intent).setup().get();
		// its fields are disabled, so nothing has the focus when Back is tapped
		view.findViewById(R.id.top_back).performClick();
		assertTrue(view.isFinishing());
		// Back on a read-only event cancels rather than returning a result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
	}

	@Test
	public void endBeforeStartIsRefused() throws Exception {
		// The end at 10:00 lies before the start at 11:00.
		AddCalActivity add = open(event("Backwards", tomorrow + " 11:00:00", tomorrow + " 10:00:00", "1"), true);
		add.findViewById(R.id.sure).performClick();
		// Idling the main looper lets the toast post before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.start_time_end_time_error), ShadowToast.getTextOfLatestToast());
		assertTrue(!add.isFinishing());
		// Nothing reached the server, so its list has no "Backwards".
		assertNull(serverEvent("Backwards"));
	}

	@Test
	public void syncWritesTheEventsIntoThePhoneCalendar() throws Exception {
		// PhoneCalendar answers for CalendarContract.AUTHORITY, so Events.CONTENT_URI's first path
		// segment, "events", selects its events table.
		Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
		// Creates "Dentist" tomorrow from 08:00 to 09:00 directly on the server.
		EMobileHttpClientData.doCal(Constants.serverAdd + "?method=postjson&module=4&scope=1&operation=create&sessionkey="
				+ Constants.sessionKey, "", "Dentist", "", tomorrow + " 08:00:00", tomorrow + " 09:00:00", "1", "1", "0", "1",
				"15", "0");
		com.calvivik.view.util.ActivityUtil.updateSchduleDate(app, "1", CalUtil.getPreYearTime(Calendar.getInstance()),
				CalUtil.getNextYearTime(Calendar.getInstance()));
		// The server's id is what the sync stores with each phone event.
		String id = serverEvent("Dentist").getString("id");

		CalUtil.synchronToLocal(app);
		// Syncing twice checks that the second run finds the event it wrote before and does not
		// insert it again.
		CalUtil.synchronToLocal(app);

		// customAppPackage holds the server's event id, so this selects exactly the phone events
		// copied from "Dentist".
		Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] { CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART },
				CalendarContract.Events.CUSTOM_APP_PACKAGE + "=?", new String[] { id }, null);
		assertEquals("a second sync updates the same phone event", 1, c.getCount());
		c.moveToFirst();
		assertEquals("Dentist", c.getString(0));
		Calendar start = Calendar.getInstance();
		// DTSTART is in milliseconds; read back in the default time zone it must give tomorrow at
		// 8, as entered.
		start.setTimeInMillis(c.getLong(1));
		assertEquals(tomorrow, DAY.format(start.getTime()));
		assertEquals(8, start.get(Calendar.HOUR_OF_DAY));
		c.close();
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void loginSyncWritesTheSeedsEventsIntoThePhoneCalendar() throws Exception {
		// The provider must exist before login, as the login sync writes to it.
		Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("alice");
		// "me", its calendar sync row, and "to the phone" turned on
		TestEnv.await("the bottom tabs", new Callable<Boolean>() {
			public Boolean call() {
				// The test takes a tag on the sing tab as the sign that the bottom tabs are ready
				// to click.
				return main.findViewById(R.id.sing).getTag() != null;
			}
		});
		main.findViewById(R.id.sing).performClick();
		// A one-element array lets the anonymous Callable hand back the ListView it finds.
		final ListView[] list = new ListView[1];
		TestEnv.await("the \"me\" list", new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : main.getSupportFragmentManager().getFragments()) {
					if (f instanceof MyFragment && f.getView() != null) {
						list[0] = (ListView) f.getView().findViewById(R.id.list_view);
					}
				}
				return list[0] != null;
			}
		});
		ListView me = list[0];
		int row = -1;
		// Picks the row whose item is the start_sync string; clicking it opens the sync pane on
		// the right, where the phone toggle lives.
		for (int i = 0; i < me.getAdapter().getCount(); i++) {
			if (app.getString(R.string.start_sync).equals(me.getAdapter().getItem(i))) {
				row = i;
			}
		}
		me.performItemClick(null, row, row);
		TestEnv.idle();
		main.getCurrentRightFragment().getView().findViewById(R.id.toggle_to_local).performClick();

		// the next login copies the server's events into the phone's calendar
		TestEnv.logInOnLoginScreen("alice");
		TestEnv.await("the seeded event in the phone's calendar", new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
						CalendarContract.Events.TITLE + "=?", new String[] { "Budget review" }, null);
				// Exactly one row is needed, so a duplicate copy fails the wait as surely as none;
				// the cursor is closed on every poll.
				boolean found = c.getCount() == 1;
				c.close();
				return found;
			}
		});
	}

	/** The month grid's cells whose day has an event mark, as day-of-month numbers. */
	private static List<Integer> markedDays(View view, int month) {
		List<Integer> days = new ArrayList<Integer>();
		// Only cells of the shown month count: a CheckableLayout tagged with a CardGridItem,
		// flagged current month, whose date is in the asked month and whose first child shows a
		// schedule mark.
		if (view instanceof CheckableLayout && view.getTag() instanceof CardGridItem && ((CheckableLayout) view).isCurrMonth()) {
			Calendar date = ((CardGridItem) view.getTag()).getDate();
			if (date.get(Calendar.MONTH) == month && ((CalCheckedTextView) ((CheckableLayout) view).getChildAt(0)).isHasSchedule()) {
				days.add(date.get(Calendar.DAY_OF_MONTH));
			}
		} else if (view instanceof ViewGroup && !(view instanceof WeekCalendarCard)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				for (Integer day : markedDays(((ViewGroup) view).getChildAt(i), month)) {
					if (!days.contains(day)) {
						days.add(day);
					}
				}
			}
		}
		return days;
	}

	/** The list is a few rows high: each of its rows, as scrolling shows them. */
	private static boolean rowsShow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no view to reuse builds every row, including those scrolled out of
			// sight.
			if (shows(list.getAdapter().getView(i, null, list), text)) {
				return true;
			}
		}
		return false;
	}

	private static boolean shows(View view, String text) {
		// Depth-first search for a TextView whose whole text equals the given one; partial matches
		// don't count.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void monthShowsItsEvents() throws Exception {
		final Calendar today = Calendar.getInstance();
		String day = DAY.format(today.getTime());
		// "Standup" runs 00:05 to 00:20 today, so this month has at least today's mark whatever
		// time the test runs.
		EMobileHttpClientData.doCal(Constants.serverAdd + "?method=postjson&module=4&scope=1&operation=create&sessionkey="
				+ Constants.sessionKey, "", "Standup", "", day + " 00:05:00", day + " 00:20:00", "1", "1", "0", "1", "0", "0");
		// the days of this month that the server has events on
		final List<Integer> expected = new ArrayList<Integer>();
		JSONArray all = EMobileHttpClient.getInstance(app).getAndGetJson(Constants.serverAdd
				+ "?method=getjson&module=4&scope=1&func=list&fromdate=&enddate=&sessionkey=" + Constants.sessionKey).getJSONArray("data");
		for (int i = 0; i < all.length(); i++) {
			Calendar start = Calendar.getInstance();
			// Only the date part of startdate is parsed; days are kept once and only for this year
			// and month, so an event on the 3rd of next month is left out.
			start.setTime(DAY.parse(all.getJSONObject(i).getString("startdate")));
			if (start.get(Calendar.YEAR) == today.get(Calendar.YEAR) && start.get(Calendar.MONTH) == today.get(Calendar.MONTH)
					&& !expected.contains(start.get(Calendar.DAY_OF_MONTH))) {
				expected.add(start.get(Calendar.DAY_OF_MONTH));
			}
		}

		final BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		Bundle args = new Bundle();
		args.putString("moduleid", "4");
		args.putString("scopeid", "1");
		CalFragment calendar = new CalFragment();
		calendar.setArguments(args);
		// A plain BaseActivity hosts the fragment in android.R.id.content, given module 4 and
		// scope 1 as the server calls use.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, calendar).commit();
		TestEnv.await("month marked", new Callable<Boolean>() {
			public Boolean call() {
				List<Integer> marked = markedDays(host.getWindow().getDecorView(), today.get(Calendar.MONTH));
				// Both lists hold each day once, so equal sizes and containsAll mean the same set
				// of days.
				return marked.size() == expected.size() && marked.containsAll(expected);
			}
		});
		assertTrue(shows(calendar.getView(), "Standup"));
		// the bar's Menu shows its word and takes taps (the left pop-up opens over the main screen's centre pane)
		View menu = calendar.getView().findViewById(R.id.leftview);
		assertEquals(app.getString(R.string.cal_menu), ((TextView) menu).getText().toString());
		// isShown and a width above 0 mean the word is laid out and visible, not just set.
		assertTrue(menu.isShown() && menu.getWidth() > 0 && menu.hasOnClickListeners());
		// the title's menu: each row's text reads on its row image, the picked row ("My schedule") apart
		calendar.getView().findViewById(R.id.title).performClick();
		// The title click opens a popup window; its list is taken from the latest popup
		// Robolectric recorded.
		ListView rows = (ListView) shadowOf(host.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		rowsReadPickedApart(rows, 0);
		// and once "All events" is picked, "My schedule" reads on the top row's image
		rows.performItemClick(null, 2, 2);
		rowsReadPickedApart(rows, 2);
	}

	/** WCAG contrast of each menu row's text on its row image (>= 4.5), and the picked row's image apart from the others'. */
	private static void rowsReadPickedApart(ListView menu, int picked) {
		int[] back = new int[menu.getAdapter().getCount()];
		for (int i = 0; i < back.length; i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			// Each row's colour is the top-left pixel of its background bitmap.
			back[i] = ((BitmapDrawable) row.findViewById(R.id.layout).getBackground()).getBitmap().getPixel(0, 0);
			TextView text = (TextView) row.findViewById(R.id.textView);
			double contrast = ColorUtils.calculateContrast(text.getCurrentTextColor(), back[i]);
			assertTrue(text.getText() + ": " + contrast, contrast >= 4.5);
		}
		for (int i = 0; i < back.length; i++) {
			// Every other row's colour must reach at least 3:1 contrast against the picked row's.
			assertTrue("row " + i, i == picked || ColorUtils.calculateContrast(back[i], back[picked]) >= 3);
		}
	}

	@Test
	public void calendarScreenPulledDownShowsTheServersEvents() throws Exception {
		String day = DAY.format(Calendar.getInstance().getTime());
		EMobileHttpClientData.doCal(Constants.serverAdd + "?method=postjson&module=4&scope=1&operation=create&sessionkey="
				+ Constants.sessionKey, "", "Review", "", day + " 00:05:00", day + " 00:20:00", "1", "1", "0", "1", "0", "0");
		Intent intent = new Intent(app, CalActivity.class).putExtra("scopeid", "1").putExtra("title", "Calendar");
		// windowFocusChanged(true) delivers window focus after setup, as a shown screen would
		// have.
		CalActivity screen = Robolectric.buildActivity(CalActivity.class, intent).setup().windowFocusChanged(true).get();
		assertTrue(shows(screen.getWindow().getDecorView(), "Calendar"));
		// The day list is the first child of bottom_content; it must not show "Review" until the
		// pull-down fetches from the server.
		final ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.bottom_content)).getChildAt(0);
		assertTrue(!rowsShow(list, "Review"));
		TestEnv.pullDown(list);
		TestEnv.await("the day list shows the server's event", new Callable<Boolean>() {
			public Boolean call() {
				return rowsShow(list, "Review");
			}
		});
	}

	@Test
	public void aFetchAfterTheSessionEndedLogsInAgainAndShowsTheServersEvents() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		final BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		Bundle args = new Bundle();
		args.putString("moduleid", "4");
		args.putString("scopeid", "1");
		final CalFragment calendar = new CalFragment();
		calendar.setArguments(args);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, calendar).commit();
		TestEnv.await("the calendar shown", new Callable<Boolean>() {
			public Boolean call() {
				return calendar.getView() != null;
			}
		});
		String day = DAY.format(Calendar.getInstance().getTime());
		EMobileHttpClientData.doCal(Constants.serverAdd + "?method=postjson&module=4&scope=1&operation=create&sessionkey="
				+ Constants.sessionKey, "", "Retro", "", day + " 00:05:00", day + " 00:20:00", "1", "1", "0", "1", "0", "0");
		// the session ends on the server, then the add screen returns and the calendar fetches anew
		TestEnv.fetch(Constants.serverAdd + "?method=logout&sessionkey=" + Constants.sessionKey, null);
		// Request 100 with result 1, as the add screen returns after a change, makes the fragment
		// fetch again; with the ended session it must log in anew before the list can show
		// "Retro".
		calendar.onActivityResult(100, 1, null);
		TestEnv.await("the day list shows the server's event", new Callable<Boolean>() {
			public Boolean call() {
				return shows(calendar.getView(), "Retro");
			}
		});
	}

	/** The phone's calendar provider: one calendar account, events and reminders in SQLite. */
	public static class PhoneCalendar extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// SQLiteDatabase.create(null) opens an in-memory database, so every provider instance
			// starts empty apart from its one calendar.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table calendars (_id integer primary key, account_name text, calendar_displayName text)");
			db.execSQL("create table events (_id integer primary key, calendar_id integer, title text, description text,"
					+ " dtstart integer, dtend integer, eventTimezone text, eventEndTimezone text, customAppPackage text)");
			db.execSQL("create table reminders (_id integer primary key, event_id integer, minutes integer, method integer)");
			// The single calendar row gets _id 1, being the first in an empty table.
			db.execSQL("insert into calendars (account_name, calendar_displayName) values ('phone', 'Phone')");
			return true;
		}

		private static String table(Uri uri) {
			// The first path segment names the table: events, reminders or calendars, matching the
			// names in CalendarContract's URIs.
			return uri.getPathSegments().get(0);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query(table(uri), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row's id is appended to the asked URI; a failed insert gives -1.
			return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update(table(uri), values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(table(uri), selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
