package com.calvivik.view.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calvivik.view.adapter.NumericWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reminder wheels of a new event: dragging turns them item by item, within their range. */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

	private static void drag(WheelView wheel, float fromY, float toY) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromY, 0);
		MotionEvent move = MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, 10, toY, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 10, toY, 0);
		wheel.onTouchEvent(down);
		wheel.onTouchEvent(move);
		wheel.onTouchEvent(up);
	}

	@Test
	public void turnsByWholeItemsAndStopsAtTheEnds() {
		WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
		wheel.setViewAdapter(new NumericWheelAdapter(RuntimeEnvironment.getApplication(), 0, 10));
		wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		wheel.layout(0, 0, 200, wheel.getMeasuredHeight());
		int item = wheel.getMeasuredHeight() / 5;
		wheel.setCurrentItem(12);
		assertEquals(10, wheel.getCurrentItem());
		wheel.setCurrentItem(5);
		// Dragging up by two and a third items turns the wheel two items on.
		drag(wheel, 300, 300 - item * 7 / 3);
		assertEquals(7, wheel.getCurrentItem());
		// A drag past the first item stops at it.
		drag(wheel, 0, item * 20);
		assertEquals(0, wheel.getCurrentItem());
	}
}
