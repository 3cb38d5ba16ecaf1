/*
 * Robolectric tests that drive the contact screens end to end: HR tables synced into SQLite, the
 * people picker in single and multiple mode, the address book pages, the picked-people order
 * screens and the colleague card. Most tests start with syncHr, which runs the HR load and blocks
 * until its handler gets a message, so later queries see the synced rows. Small helpers read one
 * SQL cell, open the picker on a menu page, find rows by displayed name and synthesise taps and
 * long-press drags. Some state outlives a test, such as the application's preferences, its
 * selected list and the static AddressFragment.allUserList, so tests set or clear it before
 * relying on it.
 */
package com.calvivik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.HrMainActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.Node;
import com.calvivik.view.http.CustomMultipartEntity;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.valberen.view.fragment.AddressFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Contacts: the HR tables synced into SQLite, and the people picker. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Application context from Robolectric, set before each test and used to build intents and
	 * reach the package manager.
	 */
	private Context app;

	/**
	 * Runs before every test, so each one starts with the same user logged in through TestEnv.
	 */
	@Before
	public void logIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestEnv.logIn("alice", "alice1");
	}

	/** ActivityUtil.loadHrData as the main screen runs it after login, waited for. */
	private void syncHr() throws Exception {
		final boolean[] done = new boolean[1];
		// The handler is bound to the main looper, so handleMessage runs on the main thread; any
		// message at all counts as the sync being finished, whatever its what or payload.
		ActivityUtil.loadHrData(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				done[0] = true;
			}
		});
		// The one-element array lets the anonymous classes share a mutable flag, since they can
		// only capture final locals.
		TestEnv.await("HR sync", new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}

	private static String cell(String sql) {
		ArrayList<Map<String, String>> rows = EM_DBHelper.getEMDBHelper().queryBySql(sql);
		// Takes the first value of the first row, which is the only value for a one-column query
		// such as count(*) as n; an empty result gives null rather than an exception.
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	@Test
	public void firstLoginSyncsTheHrTablesAndALaterSyncOnlyWhatChanged() throws Exception {
		syncHr();
		// Three people and three departments after the first sync; the picker helpers below also
		// wait for exactly three people.
		assertEquals("3", cell("select count(*) as n from HrmResource"));
		assertEquals("Bob Li", SQLTransaction.getInstance().queryNameByID("2"));
		assertEquals("3", cell("select count(*) as n from HrmDepartment"));
		String departments = cell("select syncLastTime from SyncInfo where syncType = 'HrmDepartment'");
		String people = cell("select syncLastTime from SyncInfo where syncType = 'HrmResource'");
		// The department sync time must be recorded and non-empty, so the later equality check
		// compares real values.
		assertTrue(departments.length() > 0);

		// alice sets a new photo: only her HrmResource row changes on the server
		File photo = File.createTempFile("face", ".png");
		FileOutputStream out = new FileOutputStream(photo);
		// A few bytes are enough as image content; nothing checks their meaning.
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		out.close();
		// The upload and the photo request share the key face-key, which ties the stored image to
		// the HR row with ID 1.
		EMobileHttpClientData.uploadImageForRong("face-key", photo.getPath(), null,
				new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
					public void transferred(long num) {
					}
				}));
		EMobileHttpClientData.sendPhotoRequest("1", photo.getName(), "face-key");
		String oldHead = cell("select HeaderURL from HrmResource where ID = '1'");
		// The pause lets the clock move on before the second sync, whose people syncLastTime is
		// expected to differ from the first.
		Thread.sleep(5);

		syncHr();
		assertNotEquals(oldHead, cell("select HeaderURL from HrmResource where ID = '1'"));
		assertNotEquals(people, cell("select syncLastTime from SyncInfo where syncType = 'HrmResource'"));
		// Only the people table changed on the server, so the department sync time must stay
		// exactly as before.
		assertEquals("unchanged tables are not fetched again", departments,
				cell("select syncLastTime from SyncInfo where syncType = 'HrmDepartment'"));
		assertEquals("3", cell("select count(*) as n from HrmDepartment"));
	}

	/** Opens the picker on its "all people" page, as chosen from the title's menu. */
	private HrMainActivity openPickerOnAll(Intent intent) throws Exception {
		final HrMainActivity picker = openPicker(intent, "all");
		TestEnv.await("all people listed", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) picker.findViewById(R.id.content_list);
				// Waits for three entries, the people count the first test asserts after a sync.
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 3;
			}
		});
		return picker;
	}

	/** Opens the picker and chooses the page with this id from the title's menu. */
	private HrMainActivity openPicker(Intent intent, String page) throws Exception {
		// setup() takes the activity through create, start and resume; the wait then covers a
		// content list that appears later.
		final HrMainActivity picker = Robolectric.buildActivity(HrMainActivity.class, intent).setup().get();
		TestEnv.await("picker ready", new Callable<Boolean>() {
			public Boolean call() {
				return picker.findViewById(R.id.content_list) != null;
			}
		});
		// Clicking the title opens the page menu as a PopupWindow, which the shadow application
		// reports as the latest one.
		picker.findViewById(R.id.title).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView entries = (ListView) menu.getContentView().findViewById(R.id.listView);
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			// Each menu entry is a Map whose ID is compared with the page asked for; the loop does
			// not stop, so every entry with that ID gets clicked.
			if (page.equals(((Map<?, ?>) entries.getAdapter().getItem(i)).get("ID"))) {
				entries.performItemClick(null, i, i);
			}
		}
		// Runs work the menu click posted to the main looper before the picker is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return picker;
	}

	/** Taps the row of the person with this name. */
	private static void tap(HrMainActivity picker, String name) {
		ListView list = (ListView) picker.findViewById(R.id.content_list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches on the Name value and clicks only the first hit; the row is built afresh
			// through getView with no recycled view, so the row's own click listener fires rather
			// than the list's item click.
			if (name.equals(((Map<?, ?>) adapter.getItem(i)).get("Name"))) {
				adapter.getView(i, null, list).performClick();
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static int listed(HrMainActivity picker) {
		return ((ListView) picker.findViewById(R.id.content_list)).getAdapter().getCount();
	}

	@Test
	public void roomMembersAddPeopleOpensThePickerForSeveralPeople() throws Exception {
		// Set to true first, so the final assertion shows that opening the picker from the members
		// screen switched to multiple selection.
		EMobileApplication.mPref.edit().putBoolean("isSingleSelecte", true).commit();
		RoomMembersActivity members = Robolectric.buildActivity(RoomMembersActivity.class,
				new Intent(app, RoomMembersActivity.class).putExtra("roomID", "sales").putExtra("roomType", "room")).setup().get();
		members.findViewById(R.id.selectedButton).performClick();
		Intent opened = shadowOf(members).getNextStartedActivity();
		// A missing started intent turns into a failed comparison with null instead of a
		// NullPointerException.
		assertEquals(HrMainActivity.class.getName(), opened == null ? null : opened.getComponent().getClassName());
		assertEquals(false, EMobileApplication.mPref.getBoolean("isSingleSelecte", true));
	}

	@Test
	public void pickerSearchesByNameAndPinyinAndReturnsOneOrSeveralPeople() throws Exception {
		syncHr();
		SQLTransaction.getInstance().resetPeopleUnseletect();
		EMobileApplication.mPref.edit().putBoolean("isSingleSelecte", true).commit();
		HrMainActivity single = openPickerOnAll(new Intent());
		EditText filter = (EditText) single.findViewById(R.id.filter_edittext);
		// Each filter narrows the list to one person; the second uses a lower-case spelling.
		filter.setText("Bob");
		assertEquals(1, listed(single));
		filter.setText("carol");
		assertEquals(1, listed(single));
		// Clearing the filter brings all rows back so both people can be tapped.
		filter.setText("");
		tap(single, "Bob Li");
		tap(single, "Carol Zhang");
		// a row reads the person's name, picked or not, and no "Selected"
		String rows = DocScreens.rows((ListView) single.findViewById(R.id.content_list));
		assertTrue(rows, rows.contains("Bob Li") && rows.contains("Carol Zhang") && !rows.contains("Selected"));
		// the picker's own bar: its page (common_group_layout) also holds pad.CommonGroupActivity's, hidden
		single.findViewById(R.id.select_layout).findViewById(R.id.comfirm).performClick();
		// The confirm button is looked up inside select_layout because the same page also holds
		// another, hidden bar with that id.
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(single).getResultCode());
		assertEquals("0", EMobileApplication.mPref.getString("operationStatus", ""));
		ArrayList<Map<String, String>> chosen = SQLTransaction.getInstance().selectedList("SelectedOrder");
		assertEquals(1, chosen.size());
		// In single mode the second tap replaces the first, so only ID 3 is left in the selection.
		assertEquals("3", chosen.get(0).get("ID"));

		// multiple mode, opened from the calendar form's invitees: both come back to the form
		CalInfo info = new CalInfo();
		// The form starts with ID 1 as invitee, which is why the expected receiver text lists
		// three names after two are picked.
		info.setTouser("1");
		Intent form = new Intent(app, AddCalActivity.class).putExtra("calInfo", info).putExtra("isAdd", true)
				.putExtra("scopeid", "1");
		org.robolectric.android.controller.ActivityController<AddCalActivity> controller = Robolectric
				.buildActivity(AddCalActivity.class, form).setup();
		AddCalActivity add = controller.get();
		shadowOf(add).setCurrentFocus(add.findViewById(R.id.cal_title));
		add.findViewById(R.id.receiver_layouot).performClick();
		Intent opened = shadowOf(add).getNextStartedActivity();
		assertEquals(HrMainActivity.class.getName(), opened.getComponent().getClassName());
		// The form is paused while the picker is in front and resumed after confirming, which is
		// when it is expected to show the combined invitees.
		controller.pause();
		HrMainActivity multiple = openPickerOnAll(opened);
		tap(multiple, "Bob Li");
		tap(multiple, "Carol Zhang");
		multiple.findViewById(R.id.select_layout).findViewById(R.id.comfirm).performClick();
		controller.resume();
		assertEquals("Alice Wang,Bob Li,Carol Zhang", ((TextView) add.findViewById(R.id.receiver)).getText().toString());
	}

	@Test
	public void pickerOrganisationPageOpensDepartmentsAndPicksAPerson() throws Exception {
		syncHr();
		SQLTransaction.getInstance().resetPeopleUnseletect();
		EMobileApplication.mPref.edit().putBoolean("isSingleSelecte", true).commit();
		final HrMainActivity picker = openPicker(new Intent(), "organization");
		TestEnv.await("tree loaded", new Callable<Boolean>() {
			public Boolean call() {
				ListView tree = (ListView) picker.findViewById(R.id.organiztion_list);
				return tree != null && rows(tree).contains("Head Office");
			}
		});
		ListView tree = (ListView) picker.findViewById(R.id.organiztion_list);
		// Row indexes are looked up again before every click because opening a department inserts
		// rows and shifts the ones below.
		tree.performItemClick(null, rows(tree).indexOf("Head Office"), 0);
		tree.performItemClick(null, rows(tree).indexOf("Sales"), 0);
		tree.performItemClick(null, rows(tree).indexOf("Bob Li"), 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The picked counter reads 1 after a single person in the tree is tapped.
		assertEquals("1", ((TextView) picker.findViewById(R.id.textview_num)).getText().toString());
		picker.findViewById(R.id.comfirm).performClick();
		ArrayList<Map<String, String>> chosen = SQLTransaction.getInstance().selectedList("SelectedOrder");
		assertEquals(1, chosen.size());
		assertEquals("2", chosen.get(0).get("ID"));
	}

	/** Opens the address book page with this index (AddressDeatilActivity) and waits for its list. */
	private AddressDeatilActivity openAddressPage(String currIndex) throws Exception {
		final AddressDeatilActivity page = Robolectric.buildActivity(AddressDeatilActivity.class,
				new Intent(app, AddressDeatilActivity.class).putExtra("currIndex", currIndex)).setup().get();
		TestEnv.await("address list", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) page.findViewById(R.id.userListView);
				// The count must exceed header plus footer views, so at least one real data row is
				// present.
				return list != null && list.getAdapter() != null
						&& list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
			}
		});
		return page;
	}

	/** A finger tap on the row at this list position (the list reacts to touches, not item clicks). */
	private static void tapRow(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// Measuring and laying out at 480 by 1600 pixels gives the list attached children with
		// real positions to aim at.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// getChildAt takes a child index, so the adapter position is shifted by the first visible
		// position; at the top of the list these are equal.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + 10;
		// Aims 10 pixels in from the row's left edge and at its vertical middle, e.g. a row from
		// 100 to 200 gives y 150.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up follows down after 50 ms, well inside the long-press timeout, so the list treats it
		// as a tap.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ArrayList<String> rows(ListView list) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Tree rows give their Node text and person rows their Name value; any other item adds
			// null, so indexes still match adapter positions.
			names.add(item instanceof Node ? ((Node) item).getText() : item instanceof Map ? String.valueOf(((Map<?, ?>) item).get("Name")) : null);
		}
		return names;
	}

	/** A finger lifts the row at position from with a long press and drops it on the row at position to. */
	private static void drag(ListView list, int from, int to) {
		shadowOf(Looper.getMainLooper()).idle();
		// No measure or layout here; the tests that drag set a 480 by 1600 screen through their
		// qualifiers so the rows are already placed.
		View lifted = list.getChildAt(from - list.getFirstVisiblePosition());
		View target = list.getChildAt(to - list.getFirstVisiblePosition());
		float x = list.getWidth() / 2f;
		float y = lifted.getTop() + lifted.getHeight() / 2f;
		float y2 = target.getTop() + target.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper past the long-press timeout lets the long press fire and lift
		// the row before any move arrives.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
				android.view.ViewConfiguration.getLongPressTimeout() + 100));
		// the list takes over the gesture on the first move and follows the finger from the next
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_MOVE, x, y2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 750, MotionEvent.ACTION_MOVE, x, y2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, y2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** alice, bob and carol picked, in this order. */
	/** The picked-people screen over Alice, Bob and Carol, picked in that order. */
	private static SelectedCommonListActivity openThreePicked() {
		ArrayList<Map<String, String>> picked = new ArrayList<Map<String, String>>();
		for (String name : new String[] { "Alice Wang", "Bob Li", "Carol Zhang" }) {
			Map<String, String> entry = new HashMap<String, String>();
			// The id is the first letter of the name, so the three entries get distinct ids.
			entry.put("id", name.substring(0, 1));
			entry.put("show1", name);
			entry.put("selected", "1");
			picked.add(entry);
		}
		// The list goes onto the application before the screen is built, so the screen sees it
		// during setup.
		EMobileApplication.mApplication.setSelectedList(picked);
		SelectedCommonListActivity screen = Robolectric.buildActivity(SelectedCommonListActivity.class).setup().get();
		return screen;
	}

	private static void pickAllThree() {
		SQLTransaction.getInstance().resetPeopleUnseletect();
		// IDs 1 to 3 get the same second argument and a third one that rises with the call order,
		// giving a fixed pick order.
		SQLTransaction.getInstance().updateHrmResource("1", "1", "1");
		SQLTransaction.getInstance().updateHrmResource("2", "1", "2");
		SQLTransaction.getInstance().updateHrmResource("3", "1", "3");
	}

	@Test
	@Config(qualifiers = "w480dp-h1600dp")
	public void pickedPeopleKeepTheirDraggedOrderWhenTheScreenIsRecreated() throws Exception {
		syncHr();
		pickAllThree();
		org.robolectric.android.controller.ActivityController<SelectedPeopleActivity> controller = Robolectric
				.buildActivity(SelectedPeopleActivity.class).setup();
		// Dragging position 0 onto 2 moves the first entry to the end, so the order becomes the
		// second, third, then first person.
		drag((ListView) controller.get().findViewById(R.id.dragSortListView), 0, 2);
		controller.recreate();
		ListView list = (ListView) controller.get().findViewById(R.id.dragSortListView);
		// The order read after recreate must match the dragged order, so it has to survive the
		// activity being rebuilt.
		assertEquals("[Bob Li, Carol Zhang, Alice Wang]", rows(list).toString());
	}

	@Test
	@Config(qualifiers = "w480dp-h1600dp")
	public void draggingAPickedEntryKeepsTheWholeSelection() throws Exception {
		SelectedCommonListActivity screen = openThreePicked();
		drag((ListView) screen.findViewById(R.id.dragSortListView), 0, 2);
		ArrayList<String> order = new ArrayList<String>();
		for (Map<String, String> entry : EMobileApplication.mApplication.getSelectedList()) {
			order.add(entry.get("show1"));
		}
		assertEquals("[Bob Li, Carol Zhang, Alice Wang]", order.toString());
		// the screen's own list still holds all three: the filter finds Carol in it
		((EditText) screen.findViewById(R.id.filter_edittext)).setText("Carol");
		assertEquals(1, ((ListView) screen.findViewById(R.id.dragSortListView)).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "w480dp-h1600dp")
	public void aQuickTapOnRemoveLiftsNoRowAfterwards() throws Exception {
		SelectedCommonListActivity screen = openThreePicked();
		ListView list = (ListView) screen.findViewById(R.id.dragSortListView);
		shadowOf(Looper.getMainLooper()).idle();
		View remove = list.getChildAt(0).findViewById(R.id.click_remove);
		float x = list.getWidth() / 2f;
		// The y value adds the remove button's top inside the row to the row's top, aiming at the
		// button's middle.
		float y = list.getChildAt(0).getTop() + remove.getTop() + remove.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling past the long-press timeout after the quick tap gives any pending long press the
		// chance to fire and lift a row.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
				android.view.ViewConfiguration.getLongPressTimeout() + 100));
		// Alice is removed and Bob's row, now first, stays in sight
		assertEquals(2, list.getAdapter().getCount());
		// With one entry removed, the new first row must still be visible, so no row stays lifted.
		assertEquals(View.VISIBLE, list.getChildAt(0).getVisibility());
	}

	@Test
	@Config(qualifiers = "w480dp-h1600dp")
	public void aPersonCanBePickedAgainAfterTheOrderScreenClearedAll() throws Exception {
		syncHr();
		SQLTransaction.getInstance().resetPeopleUnseletect();
		final AddressDeatilActivity page = Robolectric.buildActivity(AddressDeatilActivity.class,
				new Intent(app, AddressDeatilActivity.class).putExtra("currIndex", "-3")
						.putExtra("isSelectMode", true).putExtra("shouldOrder", true)).setup().get();
		final ListView people = (ListView) page.findViewById(R.id.userListView);
		TestEnv.await("address list", new Callable<Boolean>() {
			public Boolean call() {
				return people.getAdapter() != null && rows(people).contains("Bob Li");
			}
		});
		final android.widget.LinearLayout picked = (android.widget.LinearLayout) page.findViewById(R.id.select_add);
		try {
			tapRow(people, rows(people).indexOf("Bob Li"));
			// Each person picked adds one view to select_add, so its child count is the number
			// picked.
			assertEquals(1, picked.getChildCount());
			// the order screen comes back with everyone cleared, and the page reloads
			page.findViewById(R.id.right_text).performClick();
			// The order screen's result is fed back by hand: cancelled, with clearAllData set, so
			// the page clears every pick and reloads.
			shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED,
					new Intent().putExtra("clearAllData", true));
			TestEnv.await("reloaded", new Callable<Boolean>() {
				public Boolean call() {
					return page.findViewById(R.id.load_view).getVisibility() == View.GONE;
				}
			});
			// No picks remain after the reload, so the next tap on the same person must add
			// exactly one again.
			assertEquals(0, picked.getChildCount());
			((EditText) page.findViewById(R.id.condition_text)).setText("Bob");
			tapRow(people, rows(people).indexOf("Bob Li"));
			assertEquals(1, picked.getChildCount());
		} finally {
			// the shared list of people keeps the picks in its entries
			AddressFragment.allUserList.clear();
		}
	}

	@Test
	public void organisationTreeOpensDepartmentByDepartment() throws Exception {
		syncHr();
		AddressDeatilActivity page = openAddressPage("-5");
		ListView tree = (ListView) page.findViewById(R.id.userListView);
		// The tree starts closed, so departments under the top node are not yet listed.
		assertTrue(!rows(tree).contains("Finance"));
		tapRow(tree, rows(tree).indexOf("Head Office"));
		// Finance's index is taken before it opens, so the row right after it must be its first
		// member.
		int finance = rows(tree).indexOf("Finance");
		assertTrue(rows(tree).contains("Sales"));
		assertTrue(!rows(tree).contains("Alice Wang"));
		tapRow(tree, finance);
		assertEquals("Alice Wang", rows(tree).get(finance + 1));
		assertTrue(!rows(tree).contains("Bob Li"));
		tapRow(tree, rows(tree).indexOf("Sales"));
		assertTrue(rows(tree).contains("Bob Li"));
	}

	@Test
	public void organisationSearchFindsAPersonByFullPinyin() throws Exception {
		syncHr();
		// a colleague with a Chinese name, kept as the sync keeps people: her pinyin in initials and in full
		Map<String, String> wang = new HashMap<String, String>();
		wang.put("ID", "4");
		wang.put("Name", "王芳");
		wang.put("PYName", "wf");
		wang.put("FullPYName", "wangfang");
		wang.put("DepartmentID", "12");
		// The new row carries both the short and the full pinyin column, as synced people do.
		EM_DBHelper.getEMDBHelper().insert("HrmResource", wang);
		// the people are read anew after a login (a logout empties the list they are kept in)
		AddressFragment.allUserList.clear();
		AddressDeatilActivity page = openAddressPage("-5");
		((EditText) page.findViewById(R.id.condition_text)).setText("wangfang");
		assertTrue(rows((ListView) page.findViewById(R.id.search_list_view)).contains("王芳"));
	}

	/** A phone app that dials and a mail app, as the card asks the package manager for them. */
	private void installPhoneAndMailApps() throws Exception {
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
		android.content.ComponentName dialer = new android.content.ComponentName("phone.app", "phone.app.Dial");
		android.content.ComponentName mailer = new android.content.ComponentName("mail.app", "mail.app.Write");
		pm.addActivityIfNotPresent(dialer);
		pm.addActivityIfNotPresent(mailer);
		android.content.IntentFilter dial = new android.content.IntentFilter(Intent.ACTION_DIAL);
		// The DEFAULT category is needed for an implicit intent from startActivity to match the
		// filter.
		dial.addCategory(Intent.CATEGORY_DEFAULT);
		dial.addDataScheme("tel");
		pm.addIntentFilterForActivity(dialer, dial);
		android.content.IntentFilter mail = new android.content.IntentFilter(Intent.ACTION_SENDTO);
		mail.addCategory(Intent.CATEGORY_DEFAULT);
		// With tel and mailto filters registered, the card can find handlers for dialling and
		// mailing.
		mail.addDataScheme("mailto");
		pm.addIntentFilterForActivity(mailer, mail);
	}

	@Test
	public void colleagueCardShowsAndCallsOrMails() throws Exception {
		syncHr();
		installPhoneAndMailApps();
		final AddressDeatilActivity page = openAddressPage("-3");
		ListView people = (ListView) page.findViewById(R.id.userListView);
		tapRow(people, rows(people).indexOf("Bob Li"));
		TestEnv.await("card loaded", new Callable<Boolean>() {
			public Boolean call() {
				TextView name = (TextView) page.findViewById(R.id.userinfo_name);
				return name != null && "Bob Li".equals(name.getText().toString());
			}
		});
		assertEquals("13800000002", ((TextView) page.findViewById(R.id.userinfo_cellphone_no)).getText().toString());

		// the card lies over the list, whose rows have mail buttons of their own
		List<android.support.v4.app.Fragment> shown = page.getSupportFragmentManager().getFragments();
		// The last fragment the manager reports is taken as the card, so its buttons are used
		// instead of the list's.
		View card = shown.get(shown.size() - 1).getView();
		card.findViewById(R.id.make_phone_call).performClick();
		// getNextStartedActivity returns the started intents one at a time in order, so the dial
		// intent comes first and the mail intent next.
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000002", dial.getDataString());
		card.findViewById(R.id.send_email).performClick();
		Intent mail = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:bob@company.example", mail.getDataString());
	}

	/** The group list's title drops down the user's groups; picking one shows its people. */
	@Test
	public void groupListTitleSwitchesTheGroup() throws Exception {
		syncHr();
		// two groups of alice's: one of herself, one of bob
		android.database.sqlite.SQLiteDatabase db = EM_DBHelper.getEMDBHelper().getSQLDatabase();
		// Two groups owned by user 1, each with one member: group 8 holds ID 1 and group 9 holds
		// ID 2.
		db.execSQL("insert into HrmGroup(ID, Name, UserID) values ('8', 'Lunch', '1'), ('9', 'Sales', '1')");
		db.execSQL("insert into HrmGroupMember(GroupID, UserID) values ('8', '1'), ('9', '2')");
		android.os.Bundle args = new android.os.Bundle();
		args.putString("currIndex", "-4");
		com.valberen.view.fragment.AddressDetailFragment groups = new com.valberen.view.fragment.AddressDetailFragment();
		// The fragment is hosted on its own with currIndex -4 in its arguments, and its list is
		// waited for until the first group's member shows.
		DocScreens.host(groups, args);
		final ListView people = (ListView) groups.getView().findViewById(R.id.userListView);
		TestEnv.await("the first group", new Callable<Boolean>() {
			public Boolean call() {
				return people.getAdapter() != null && rows(people).contains("Alice Wang");
			}
		});
		groups.getView().findViewById(R.id.title).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) menu.getContentView().findViewById(R.id.listView)).performItemClick(null, 1, 1);
		TestEnv.await("the second group", new Callable<Boolean>() {
			public Boolean call() {
				return rows(people).contains("Bob Li") && !rows(people).contains("Alice Wang");
			}
		});
	}

	/** A three-letter pinyin search colours the name without breaking its markup. */
	@Test
	public void threeLetterPinyinSearchShowsTheNameWhole() throws Exception {
		syncHr();
		AddressDeatilActivity page = openAddressPage("-3");
		((EditText) page.findViewById(R.id.condition_text)).setText("bob");
		ListView people = (ListView) page.findViewById(R.id.userListView);
		// The row is built afresh through getView after the three-letter query, and its name text
		// must be the plain full name.
		View row = people.getAdapter().getView(rows(people).indexOf("Bob Li"), null, people);
		assertEquals("Bob Li", ((TextView) row.findViewById(R.id.lastname)).getText().toString());
	}
}
