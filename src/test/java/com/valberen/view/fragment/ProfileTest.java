package com.valberen.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.util.Constants;

import io.rong.imlib.RongIMClient;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The account setting screen that the "me" tab opens when the server allows more
 * accounts: "belong to show" is kept on the server, and a related account is switched to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ProfileTest {

	/** Messages still coming to this user would reach the next test's screens before it starts. */
	@After
	public void disconnectChat() {
		RongIMClient.getInstance().disconnect();
	}

	@Before
	public void pauseFrames() {
		// the account screen's loading animation never ends
		ShadowChoreographer.setPaused(true);
	}

	@Test
	public void belongToShowReachesServerAndShowsAfterReload() throws Exception {
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("alice");
		Fragment first = openAccountSetting(main, null);
		View view = first.getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.main_layout).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.all_online_image).getVisibility());

		view.findViewById(R.id.only_online).performClick();
		final View onlyMark = view.findViewById(R.id.only_online_image);
		TestEnv.await("online only marked", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return onlyMark.getVisibility() == View.VISIBLE;
			}
		});

		// a fresh screen reads the account list from the server again
		View again = openAccountSetting(main, first).getView();
		assertEquals(View.VISIBLE, again.findViewById(R.id.only_online_image).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.all_online_image).getVisibility());
	}

	@Test
	public void switchingThereRestartsAsTheRelatedAccount() throws Exception {
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("alice");
		View pane = openAccountSetting(main, null).getView();
		ListView accounts = (ListView) pane.findViewById(R.id.list_view);
		// the list takes the pane and shows, below its pull header, alice (master, current), then her
		// related account bob
		assertTrue(accounts.getHeight() + " px list", accounts.getHeight() > pane.getHeight() / 2);
		View bob = accounts.getChildAt(2 - accounts.getFirstVisiblePosition());
		assertEquals("Bob Li", ((TextView) bob.findViewById(R.id.lastname)).getText().toString());
		// the master account has the message centre on
		Constants.config.messagecenter = true;
		// a tap on bob's row, as a finger does
		long t = SystemClock.uptimeMillis();
		float y = bob.getTop() + bob.getHeight() / 2f;
		accounts.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		accounts.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
		Intent next = TestEnv.awaitNextActivity(main);
		assertEquals(WorkCenterPadActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isFromAccountChange", false));
		assertEquals("2", Constants.contactItem.id);
		// only the master account keeps the message centre
		assertFalse(Constants.config.messagecenter);
	}

	/** Taps "me" and then the account setting row; returns the screen once its account list has loaded. */
	private static Fragment openAccountSetting(final WorkCenterPadActivity main, final Fragment before) throws Exception {
		TestEnv.await("the bottom tabs", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.findViewById(R.id.sing).getTag() != null;
			}
		});
		main.findViewById(R.id.sing).performClick();
		TestEnv.await("the \"me\" list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return myList(main) != null;
			}
		});
		ListView list = myList(main);
		assertEquals(main.getString(R.string.main_account_setting), list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		TestEnv.await("the account list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment f = main.getCurrentRightFragment();
				return f instanceof AcountSettingFragment && f != before && f.getView() != null
						&& f.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
			}
		});
		assertNotSame(before, main.getCurrentRightFragment());
		return main.getCurrentRightFragment();
	}

	private static ListView myList(WorkCenterPadActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MyFragment && f.getView() != null) {
				return (ListView) f.getView().findViewById(R.id.list_view);
			}
		}
		return null;
	}
}
