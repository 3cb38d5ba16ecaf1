/*
 * Builds a SwipeListView of two rows inside an activity and drives it with synthetic swipes and
 * taps. Each row has a back view and a front view, and the test reads the front's translationX to
 * tell whether the row is open. The listener records opened, closed and click events as text in
 * one shared list, so a test can compare the whole sequence at the end. After each gesture the
 * main looper is idled for a second, so the 100 ms animations finish before anything is checked.
 */
package com.calvivik.view.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvivik.pad.R;
import com.calvivik.view.adapter.SwipeBaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Swipe rows of the contact, document and flow lists: open past half way, tap to close. */
@RunWith(RobolectricTestRunner.class)
public class SwipeListViewTest {

	/**
	 * Ordered log of listener and click events, compared as a whole by the tests.
	 */
	private final List<String> events = new ArrayList<String>();
	private SwipeListView list;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new SwipeListView(activity);
		// Each row stacks a 100 px back view and a 100 px front view. The front is added last, so
		// it sits on top, and its translationX shows how far the row is open.
		SwipeBaseAdapter adapter = new SwipeBaseAdapter() {
			public View getView(int position, View convertView, ViewGroup parent) {
				FrameLayout row = new FrameLayout(parent.getContext());
				View back = new View(parent.getContext());
				back.setId(R.id.back);
				View front = new View(parent.getContext());
				front.setId(R.id.front);
				row.addView(back, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100));
				row.addView(front, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100));
				return row;
			}
		};
		adapter.addAll(Arrays.asList("alice", "bob"));
		list.setAdapter(adapter);
		// Only left swipes are allowed. In the 400 px wide list, an offset of 200 stops an open
		// front at 200 px to the left. Animations of 100 ms end well within the one-second idle.
		list.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		list.setOffsetLeft(200);
		list.setAnimationTime(100);
		list.setSwipeListViewListener(new BaseSwipeListViewListener() {
			public void onOpened(int position, boolean toRight) {
				events.add("opened " + position);
			}

			public void onClosed(int position, boolean fromRight) {
				events.add("closed " + position);
			}

			public void onClickFrontView(int position) {
				events.add("front " + position);
			}

			public void onClickBackView(int position) {
				events.add("back " + position);
			}
		});
		FrameLayout content = new FrameLayout(activity);
		content.addView(list, new FrameLayout.LayoutParams(400, 800));
		activity.setContentView(content);
		// Runs the pending layout so getChildAt finds the rows before the first touch.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	private void swipe(float fromX, float toX, float y) {
		touch(MotionEvent.ACTION_DOWN, fromX, y);
		// A midpoint move comes before the final one, so the listener sees the drag progress
		// rather than a single jump.
		touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
		touch(MotionEvent.ACTION_MOVE, toX, y);
		touch(MotionEvent.ACTION_UP, toX, y);
		// Lets the open or close animation finish before the caller reads any translation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private float frontX(int position) {
		// Child indices count from the first visible position, so while nothing is scrolled,
		// position 1 is child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.front).getTranslationX();
	}

	@Test
	public void opensPastHalfWayAndClosesOnTap() {
		// Position 1 is the first row: the refresh header is position 0.
		swipe(350, 300, 50);
		// A 50 px drag is under half of the 200 px travel, so the row springs back closed and
		// reports closed 1. A 150 px drag is past half and opens it.
		assertEquals(0f, frontX(1), 0f);
		swipe(350, 200, 50);
		// Open, the front view leaves offsetLeft (200 of 400 pixels) in sight.
		assertEquals(-200f, frontX(1), 0f);
		// x 100 lands in the exposed back area of the open row, which reports back 1 and then
		// closes the row.
		tap(100, 50);
		assertEquals(0f, frontX(1), 0f);
		tap(100, 150);
		// y 150 falls in the second 100 px row, position 2, which is closed, so that tap reports a
		// front click.
		assertEquals(Arrays.asList("closed 1", "opened 1", "back 1", "closed 1", "front 2"), events);
	}

	@Test
	public void aRowWithoutOffsetDoesNotSwipe() {
		// Position 2 gets an offset of 100, and every other row 0. The open translation is the
		// list width minus the offset: 400 − 100 gives −300 for position 2. Position 1, with
		// offset 0, does not move even on a 300 px swipe.
		list.setOffSet(new SwipeListView.OffSet() {
			public int leftOffSet(int position) {
				return position == 2 ? 100 : 0;
			}
		});
		swipe(350, 50, 50);
		assertEquals(0f, frontX(1), 0f);
		swipe(350, 50, 150);
		assertEquals(-300f, frontX(2), 0f);
	}

	@Test
	public void aTapTakenByTheRowIsNoLongPressLater() {
		// The front view's own click listener takes the tap. The log must then hold only that
		// click, with no long press after the one-second idle.
		list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.front).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				events.add("clicked");
			}
		});
		list.setLongPressedListener(new SwipeListViewTouchListener.LongPressedListener() {
			public void longPressed() {
				events.add("long press");
			}
		});
		tap(100, 50);
		assertEquals(Arrays.asList("clicked"), events);
	}
}
