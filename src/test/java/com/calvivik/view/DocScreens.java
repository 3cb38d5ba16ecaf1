package com.calvivik.view;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.view.base.BaseActivity;

import org.robolectric.Robolectric;

/**
 * Test support of the document screens: a plain host screen for the fragments, and the text
 * that lists show.
 */
public final class DocScreens {

	private DocScreens() {
	}

	/** A plain screen of the app hosting fragment, as the main screen's right pane does. */
	public static BaseActivity host(Fragment fragment, Bundle arguments) {
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		fragment.setArguments(arguments);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return activity;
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

	/** The laid-out row showing text, or null. */
	public static View laidOutRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * A finger put down near the right end of the laid-out row showing text and lifted again, as a
	 * swipe list takes a tap; there a swipe row's back view holds its actions, under the front view.
	 */
	public static void touchRow(ListView list, String text) {
		View row = laidOutRow(list, text);
		float x = row.getRight() - 4;
		float y = (row.getTop() + row.getBottom()) / 2f;
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		list.dispatchTouchEvent(down);
		down.recycle();
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		list.dispatchTouchEvent(up);
		up.recycle();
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
