/*
 * Drives the main screen after a real login through the login screen against the test server,
 * using TestEnv to poll the main looper until each screen, fragment or count is ready. Tests share
 * static app state that login sets and later code reads: Constants.serverAdd, sessionKey and
 * contactItem, WorkCenterActivity.navItems and EMobileApplication.mPref. serverJson asks the
 * server for the expected counts with the logged-in session, so assertions compare screen against
 * server, not against fixed numbers. The helpers search view trees for app grids and their items,
 * and synthesize touches on the grid and the lock pattern view.
 */
package com.calvivik.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.view.LoginActivity;
import com.calvivik.view.WelcomeActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.WorkCenterQRScanActvitiy;
import com.calvivik.view.WorkCenterSettingActivity;
import com.calvivik.view.adapter.AppDragAdapter2;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.scan.CaptureActivity;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.DynamicGridView;
import com.calvivik.view.widget.LockPatternView;
import com.valberen.view.fragment.AppFragment;
import com.valberen.view.fragment.MyFragment;
import com.valberen.view.fragment.WorkCenterChangeAccountFragment;
import com.valberen.view.fragment.WorkCenterFragment;
import com.valberen.view.fragment.WorkCenterMainUserInfoFragment;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen, reached by logging in to the stand-in server as the program does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WorkCenterPadActivityTest {

	/** Messages still coming to this user would reach the next test's screens before it starts. */
	@After
	public void disconnectChat() {
		// JUnit runs this after every test, including one that failed.
		RongIMClient.getInstance().disconnect();
	}

	@Before
	public void setUp() {
		// Set before each test, so storage is mounted from the very first step of the login.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void showsModuleMenuAndUnreadCounts() throws Exception {
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("carol");
		// the bottom tabs come from the login's navigation list
		TestEnv.await("the bottom tabs", new Callable<Boolean>() {
			public Boolean call() {
				return "Messages".equals(((TextView) main.findViewById(R.id.text_0)).getText().toString());
			}
		});
		assertEquals("Apps", ((TextView) main.findViewById(R.id.text_1)).getText().toString());
		main.findViewById(R.id.app_center).performClick();
		final AppFragment apps = (AppFragment) awaitRight(main, AppFragment.class);
		// no test reads news as carol: the seed's unread news stay
		final String unread = serverJson("getcount&module=2&scope=1").getString("unread");
		assertNotEquals("0", unread);
		TestEnv.await("the news count", new Callable<Boolean>() {
			public Boolean call() {
				MenuItem news = appItem(apps, "News");
				return news != null && unread.equals(news.unread);
			}
		});
		// the main screen's network receiver tells of a lost network
		ConnectivityManager net = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types report no info, so the broadcast below finds no connection at all.
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the receiver queued by the broadcast before the toast is read.
		TestEnv.idle();
		assertEquals(main.getString(R.string.net_not_work), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreadChatCountShowsOnMessagesTab() throws Exception {
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("alice");
		awaitTabs(main);
		final TextView badge = (TextView) main.findViewById(R.id.main_unread_0);
		// the chat tells of 3 unread messages, as its count listener does; told again until the
		// chat's own first report (0, on connecting) has come and gone
		TestEnv.await("the unread badge", new Callable<Boolean>() {
			public Boolean call() {
				if (badge.getVisibility() == View.VISIBLE && "3".equals(badge.getText().toString()))
					return true;
				// Returning false after sending means the next poll sees the receiver's effect
				// only after TestEnv.await has idled the looper.
				main.sendBroadcast(new Intent("com.rongim.unreadNum").putExtra("totalUnreadCount", 3));
				return false;
			}
		});
	}

	@Test
	public void moduleOpensItsFragment() throws Exception {
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("alice");
		// "Me" tab: module 6, the user card, opens on the right
		awaitTabs(main);
		// The "sing" view is the Me tab; here it opens the user card on the right pane.
		main.findViewById(R.id.sing).performClick();
		final WorkCenterMainUserInfoFragment card = (WorkCenterMainUserInfoFragment) awaitRight(main,
				WorkCenterMainUserInfoFragment.class);
		TestEnv.await("the user card", new Callable<Boolean>() {
			public Boolean call() {
				TextView name = (TextView) card.getView().findViewById(R.id.userinfo_name);
				return "Alice Wang".equals(name.getText().toString());
			}
		});
		// the card's menu: each row as high as the pop-up allots it
		card.getView().findViewById(R.id.menu).performClick();
		TestEnv.idle();
		// The menu opens a popup window, found through the application shadow's latest popup, not
		// in the activity's views.
		ListView items = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
		assertEquals(main.getResources().getDimensionPixelSize(R.dimen.my_fragment_pop_item_height), items.getChildAt(0).getHeight());
	}

	@Test
	public void meTabOpensTheSettings() throws Exception {
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("alice");
		awaitTabs(main);
		main.findViewById(R.id.sing).performClick();
		TestEnv.await("the Me list", new Callable<Boolean>() {
			public Boolean call() {
				// The same tab also puts MyFragment in the centre; its view must exist before its
				// list is read.
				return main.getCurrentCenterFragment() instanceof MyFragment && main.getCurrentCenterFragment().getView() != null;
			}
		});
		ListView rows = (ListView) main.getCurrentCenterFragment().getView().findViewById(R.id.list_view);
		int row = 0;
		// The loop ends only on a match, so the Setting row must be in the list.
		while (!main.getString(R.string.setting).equals(rows.getItemAtPosition(row))) {
			row++;
		}
		// getChildAt(row) is the view at position row only while the list shows its first row at
		// the top and this row is on screen.
		rows.performItemClick(rows.getChildAt(row), row, row);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WorkCenterSettingActivity.class.getName(), next.getComponent().getClassName());
		// the settings' scan row opens the scanner
		WorkCenterSettingActivity settings = Robolectric.buildActivity(WorkCenterSettingActivity.class, next).setup().get();
		settings.findViewById(R.id.scan_layout).performClick();
		assertEquals(CaptureActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appsGridReordersByDragging() throws Exception {
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("alice");
		awaitTabs(main);
		main.findViewById(R.id.app_center).performClick();
		// awaitRight returns only once the fragment has a view, so its grids can be searched.
		final AppFragment apps = (AppFragment) awaitRight(main, AppFragment.class);
		TestEnv.await("the apps grid", new Callable<Boolean>() {
			public Boolean call() {
				return appItem(apps, "To do") != null;
			}
		});
		// the groups' grids take the page, under its bar
		assertTrue(apps.getView().findViewById(R.id.myScrollView).getHeight() > apps.getView().getHeight() / 2);
		DynamicGridView grid = firstGrid(apps.getView());
		AppDragAdapter2 adapter = (AppDragAdapter2) grid.getAdapter();
		List<String> before = labels(adapter.getItems());
		View first = grid.getChildAt(0);
		View third = grid.getChildAt(2);
		// Edit mode is started directly after the down, not by a long press; the moves then pass
		// over the second cell to the third before letting go.
		touch(grid, MotionEvent.ACTION_DOWN, first);
		grid.startEditMode(0);
		touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(1));
		touch(grid, MotionEvent.ACTION_MOVE, third);
		touch(grid, MotionEvent.ACTION_UP, third);
		List<String> after = labels(adapter.getItems());
		// Dragging the first item to the third cell turns [A, B, C] into [B, C, A]: A lands at
		// index 2 and B moves up to index 0.
		assertEquals(before.get(0), after.get(2));
		assertEquals(before.get(1), after.get(0));
		String group = ((MenuItem) adapter.getItems().get(0)).group;
		// The new order must also have been written to the file named SHOW_APP_DATA plus the group
		// of the first item.
		assertEquals(after, labels((List<?>) ObjectToFile.readObject("SHOW_APP_DATA" + group)));
	}

	@Test
	public void switchingAccountReloadsModules() throws Exception {
		// the switcher's endless spinner: frames wait for the clock instead of running at once
		ShadowChoreographer.setPaused(true);
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("alice");
		awaitTabs(main);
		final String aliceTodo = todoUnread();
		// The switcher is added straight into the right pane rather than reached through a menu.
		main.addFragment("", "", "Switch", "", "WorkCenterChangeAccountFragment", R.id.right, true, null);
		final Fragment switcher = awaitRight(main, WorkCenterChangeAccountFragment.class);
		// the pane hides the one under it
		assertNotNull(switcher.getView().getBackground());
		final ListView accounts = (ListView) switcher.getView().findViewById(R.id.listview);
		TestEnv.await("the accounts", new Callable<Boolean>() {
			public Boolean call() {
				return accounts.getAdapter() != null && accounts.getAdapter().getCount() == 2;
			}
		});
		// the related account (Bob, id 2) is the second row
		accounts.performItemClick(null, 1, 1);
		TestEnv.await("the restart as the other account", new Callable<Boolean>() {
			public Boolean call() {
				// Only peeks, so the intent is still queued for getNextStartedActivity below.
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WorkCenterPadActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isFromAccountChange", false));
		// The switch has already replaced the static current user before the new screen is even
		// built.
		assertEquals("2", Constants.contactItem.id);
		// the module list now holds the new account's counts
		String bobTodo = serverJson("getcount&module=1&scope=1").getString("unread");
		// The two users' counts differ, so the equality on the next line shows the module list was
		// reloaded, not left as alice's.
		assertFalse(bobTodo.equals(aliceTodo));
		assertEquals(bobTodo, todoUnread());
		// the restarted screen: the related account has no message centre, so Messages opens the work centre list,
		// Menu, its title and More in the bar above the search row, the list under them
		final WorkCenterPadActivity bobs = Robolectric.buildActivity(WorkCenterPadActivity.class, next).setup().get();
		TestEnv.await("the Messages centre", new Callable<Boolean>() {
			public Boolean call() {
				return bobs.getCurrentCenterFragment() instanceof WorkCenterFragment && bobs.getCurrentCenterFragment().getView() != null;
			}
		});
		// the pane is laid out on a later frame
		TestEnv.await("the list laid out", new Callable<Boolean>() {
			public Boolean call() {
				return bobs.getCurrentCenterFragment().getView().findViewById(R.id.list_view).getHeight() > 0;
			}
		});
		View centre = bobs.getCurrentCenterFragment().getView();
		View bar = centre.findViewById(R.id.head);
		assertEquals("Menu", ((TextView) bar.findViewById(R.id.leftview)).getText().toString());
		assertEquals(bobs.getString(R.string.message_center), ((TextView) bar.findViewById(R.id.title)).getText().toString());
		assertEquals("More", ((TextView) bar.findViewById(R.id.rightview)).getText().toString());
		assertEquals("Search", ((TextView) centre.findViewById(R.id.search_image)).getText().toString());
		// The bar must end at or above the top of the row holding condition_text, so the two do
		// not overlap.
		assertTrue(bar.getBottom() <= ((View) centre.findViewById(R.id.condition_text).getParent()).getTop());
		assertTrue(centre.findViewById(R.id.list_view).getHeight() > 0);
		assertNoIdWords(centre);
	}

	/**
	 * Reads the static module list that login fills and the account switch refills; null when no
	 * item is labelled "To do".
	 */
	private static String todoUnread() {
		for (Object o : WorkCenterActivity.navItems) {
			if ("To do".equals(((MenuItem) o).lable)) {
				return ((MenuItem) o).unread;
			}
		}
		return null;
	}

	@Test
	public void settingsClearCacheAndLogOut() throws Exception {
		TestEnv.logInOnLoginScreen("alice");
		WorkCenterSettingActivity settings = Robolectric.buildActivity(WorkCenterSettingActivity.class).setup().get();
		settings.findViewById(R.id.clear_layout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.idle();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Each default is the opposite of the expected value, so a missing key fails the
		// assertion.
		assertFalse(EMobileApplication.mPref.getBoolean("hasLogined", true));
		assertTrue(EMobileApplication.mPref.getBoolean("isLoginOut", false));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void gestureLockIsSetThenAskedAndWrongPatternRefused() throws Exception {
		int[][] pattern = {{0, 0}, {1, 1}, {2, 2}, {2, 1}};
		WorkCenterSettingActivity settings = settingsWithLock(pattern);
		// The pattern runs down the diagonal and then back one cell: (0,0), (1,1), (2,2), (2,1).
		assertTrue(settings.mLockPatternUtils.savedPatternExists());
		assertTrue(EMobileApplication.mPref.getBoolean("isOpenLocked", false));

		// switching it off again asks for the pattern on the lock screen
		settings.findViewById(R.id.lock_image_layout).performClick();
		Intent ask = shadowOf(settings).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), ask.getComponent().getClassName());
		WelcomeActivity lock = Robolectric.buildActivity(WelcomeActivity.class, ask).setup().get();
		assertEquals(View.VISIBLE, lock.findViewById(R.id.lock_layout).getVisibility());
		LockPatternView view = (LockPatternView) lock.findViewById(R.id.lock_view);
		// A wrong pattern down the first column; the lock screen must stay open and its tip must
		// mention 4.
		draw(view, new int[][] {{0, 0}, {0, 1}, {0, 2}, {1, 2}});
		assertFalse(lock.isFinishing());
		assertTrue(((TextView) lock.findViewById(R.id.tip_text)).getText().toString().contains("4"));
		draw(view, pattern);
		assertTrue(lock.isFinishing());
	}

	@Test
	public void gestureLockStaysOnWhenItsCheckIsLeft() throws Exception {
		WorkCenterSettingActivity settings = settingsWithLock(new int[][] {{0, 0}, {1, 1}, {2, 2}, {2, 1}});

		// switching it off asks for the pattern; the lock screen is left without drawing it
		settings.findViewById(R.id.lock_image_layout).performClick();
		// The lock screen is never built or drawn on here, so it is left unanswered.
		assertEquals(WelcomeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// a second try asks again, and the lock stays on
		settings.findViewById(R.id.lock_image_layout).performClick();
		Intent ask = shadowOf(settings).getNextStartedActivity();
		assertNotNull(ask);
		assertEquals(WelcomeActivity.class.getName(), ask.getComponent().getClassName());
		// Leaving the check unanswered must not switch the lock off.
		assertTrue(EMobileApplication.mPref.getBoolean("isOpenLocked", false));
	}

	/** Logs alice in and switches the gesture lock on in the settings, drawing the new pattern twice. */
	private WorkCenterSettingActivity settingsWithLock(int[][] pattern) throws Exception {
		TestEnv.logInOnLoginScreen("alice");
		WorkCenterSettingActivity settings = Robolectric.buildActivity(WorkCenterSettingActivity.class).setup().get();
		// The lock row is opened first; the idle lets its switch appear before it is pressed.
		settings.findViewById(R.id.lock_layout).performClick();
		TestEnv.idle();
		// switching the lock on asks for a new pattern, drawn twice
		settings.findViewById(R.id.lock_image_layout).performClick();
		TestEnv.idle();
		LockPatternView create = (LockPatternView) settings.findViewById(R.id.lock_view);
		draw(create, pattern);
		// The same pattern is drawn a second time to confirm it; the final idle lets the pattern
		// be saved and the preference written.
		draw(create, pattern);
		TestEnv.idle();
		return settings;
	}

	@Test
	public void scannedLoginCodeCallsServer() throws Exception {
		TestEnv.logInOnLoginScreen("alice");
		final WorkCenterQRScanActvitiy scan = Robolectric.buildActivity(WorkCenterQRScanActvitiy.class,
				new Intent().putExtra("qr", "ecologylogin:4f2a")).setup().get();
		scan.findViewById(R.id.pc_login).performClick();
		TestEnv.await("the scan screen closing", new Callable<Boolean>() {
			public Boolean call() {
				return scan.isFinishing();
			}
		});
		// The toast text must be exactly the fixed string the server's success leads to.
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- helpers

	private static void awaitTabs(final WorkCenterPadActivity main) throws Exception {
		TestEnv.await("the bottom tabs", new Callable<Boolean>() {
			public Boolean call() {
				// my_work becomes visible only once the tabs are built from the login's navigation
				// list.
				return main.findViewById(R.id.my_work).getVisibility() == View.VISIBLE;
			}
		});
	}

	/** No label of the page's own (a list's rows are layouts of their own) reads its id in words, as "Search image" for search_image. */
	private static void assertNoIdWords(View view) {
		// A resource id carries its package in the top byte, while ids made by View.generateViewId
		// stay below 0x01000000. Example: search_image becomes "search image", and a label "Search
		// image" fails, since the match ignores case.
		if (view instanceof TextView && view.getId() >>> 24 != 0) { // a resource id, not one made at run time
			String words = view.getResources().getResourceEntryName(view.getId()).replace('_', ' ');
			assertFalse(words, words.equalsIgnoreCase(((TextView) view).getText().toString()));
		}
		// The walk does not enter adapter views, so rows, which carry their own labels, are not
		// checked.
		for (int i = 0; view instanceof ViewGroup && !(view instanceof android.widget.AdapterView) && i < ((ViewGroup) view).getChildCount(); i++) {
			assertNoIdWords(((ViewGroup) view).getChildAt(i));
		}
	}

	private static Fragment awaitRight(final WorkCenterPadActivity main, final Class<?> type) throws Exception {
		TestEnv.await("the right pane", new Callable<Boolean>() {
			public Boolean call() {
				// The fragment is read again on each poll, since the pane can be replaced while
				// loading.
				Fragment f = main.getCurrentRightFragment();
				return type.isInstance(f) && f.getView() != null;
			}
		});
		return main.getCurrentRightFragment();
	}

	private static JSONObject serverJson(String query) throws Exception {
		// The query carries its own extra parameters: "getcount&module=2&scope=1" gives
		// "?method=getcount&module=2&scope=1&sessionkey=…". It goes through the app's own client,
		// with the logged-in user's session.
		return EMobileApplication.mClient.getAndGetJson(Constants.serverAdd + "?method=" + query
				+ "&sessionkey=" + Constants.sessionKey);
	}

	private static DynamicGridView firstGrid(View view) {
		// Depth first; a DynamicGridView with another adapter is passed over, but its children are
		// still searched.
		if (view instanceof DynamicGridView && ((DynamicGridView) view).getAdapter() instanceof AppDragAdapter2) {
			return (DynamicGridView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				DynamicGridView grid = firstGrid(((ViewGroup) view).getChildAt(i));
				if (grid != null) {
					return grid;
				}
			}
		}
		return null;
	}

	private static MenuItem appItem(AppFragment apps, String label) {
		// Null before the fragment has a view, so it can be called inside a poll without failing.
		return apps.getView() == null ? null : appItem(apps.getView(), label);
	}

	/** The item labelled label in the view's app grids (one a group). */
	private static MenuItem appItem(View view, String label) {
		// Searches only the grid found to hold the label, and returns that grid's own item object,
		// so its unread is what the screen holds.
		DynamicGridView grid = appGrid(view, label);
		if (grid != null) {
			for (Object o : ((AppDragAdapter2) grid.getAdapter()).getItems()) {
				if (label.equals(((MenuItem) o).lable)) {
					return (MenuItem) o;
				}
			}
		}
		return null;
	}

	/** The app grid (one a group) under view that holds the item labelled label. */
	public static DynamicGridView appGrid(View view, String label) {
		if (view instanceof DynamicGridView && ((DynamicGridView) view).getAdapter() instanceof AppDragAdapter2) {
			for (Object o : ((AppDragAdapter2) ((DynamicGridView) view).getAdapter()).getItems()) {
				if (label.equals(((MenuItem) o).lable)) {
					return (DynamicGridView) view;
				}
			}
		}
		// The loop condition checks for ViewGroup on each pass, so a leaf view ends the search at
		// once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			DynamicGridView grid = appGrid(((ViewGroup) view).getChildAt(i), label);
			if (grid != null) {
				return grid;
			}
		}
		return null;
	}

	private static List<String> labels(List<?> items) {
		List<String> labels = new ArrayList<String>();
		for (Object o : items) {
			// Label order is what the drag test compares, before and after, and against the saved
			// list.
			labels.add(((MenuItem) o).lable);
		}
		return labels;
	}

	private static void touch(View grid, int action, View cell) {
		long now = SystemClock.uptimeMillis();
		// Cell bounds are in the grid's coordinates, so this is the cell's centre as the grid sees
		// it. Calling onTouchEvent directly skips dispatch and interception.
		MotionEvent event = MotionEvent.obtain(now, now, action, (cell.getLeft() + cell.getRight()) / 2f,
				(cell.getTop() + cell.getBottom()) / 2f, 0);
		grid.onTouchEvent(event);
		event.recycle();
	}

	/** Draws a pattern through the cells {row, column} of a laid-out lock view. */
	private static void draw(LockPatternView view, int[][] cells) {
		for (int i = 0; i < cells.length; i++) {
			// Content is split into a 3×3 grid, and each point sits at the centre of its cell.
			// With width 300 and no padding, column 2 gives x = (2 + 0.5) × 100 = 250.
			float x = view.getPaddingLeft() + (cells[i][1] + 0.5f) * (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
			float y = view.getPaddingTop() + (cells[i][0] + 0.5f) * (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0);
			view.onTouchEvent(event);
			event.recycle();
			// The up comes at the last point's own coordinates, so no extra cell is crossed.
			if (i == cells.length - 1) {
				event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
				view.onTouchEvent(event);
				event.recycle();
			}
		}
		// Lets the view's result, a check or a saved pattern, run on the main looper before the
		// caller asserts.
		TestEnv.idle();
	}
}
