package com.calvivik.view;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.ChatLogin;
import com.calvivik.view.base.BaseActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Test support of the document screens: a login as the login screen makes it (getconfig, then
 * login against the stand-in server), a plain host screen for the fragments, waiting for the
 * background loads, and the text that lists show.
 */
public final class DocScreens {

	private DocScreens() {
	}

	/** Logs in as the login screen does, with the user's database opened (ChatLogin). */
	public static void login(String user, String password) throws Exception {
		ChatLogin.login(user, password);
	}

	/** A plain screen of the app hosting fragment, as the main screen's right pane does. */
	public static BaseActivity host(Fragment fragment, Bundle arguments) {
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		fragment.setArguments(arguments);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return activity;
	}

	/** Runs the main looper until done holds (background loads post their results to it). */
	public static void waitUntil(Callable<Boolean> done) throws Exception {
		// the sandbox's clock moves only as the looper is run on: 1 ms a round, so a loading animation
		// that repeats for ever draws a frame only now and then; the rounds are counted (about 15 s)
		for (int round = 0; round < 750; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** The text of every row that the list's adapter binds. */
	public static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			sb.append(text(adapter.getView(i, null, list))).append('\n');
		}
		return sb.toString();
	}

	/** The list position of the first row showing text, -1 when none does. */
	public static int rowOf(ListView list, String text) {
		String[] rows = rows(list).split("\n", -1);
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the first row showing text, as the list's own row or item listener takes it. */
	public static void tapRow(ListView list, String text) {
		int i = rowOf(list, text);
		View row = list.getAdapter().getView(i, null, list);
		if (row.hasOnClickListeners()) {
			row.performClick();
		} else {
			list.performItemClick(row, i, list.getAdapter().getItemId(i));
		}
	}

	/** The text of every TextView under view. */
	public static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
