package com.calvivik.view.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvivik.view.adapter.BaseDynamicGridAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app grid's drag sorting: a lifted cell moves through the cells it passes, then drops. */
@RunWith(RobolectricTestRunner.class)
public class DynamicGridViewTest {

	private int drops;

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	@Test
	public void movesTheLiftedCellWhereItIsDropped() {
		final List<String> apps = new ArrayList<String>(Arrays.asList("mail", "flow", "docs", "news"));
		DynamicGridView grid = new DynamicGridView(RuntimeEnvironment.getApplication());
		grid.setNumColumns(4);
		grid.setAdapter(new BaseDynamicGridAdapter(RuntimeEnvironment.getApplication(), apps, 4) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = new TextView(parent.getContext());
				view.setText((String) getItem(position));
				view.setMinHeight(100);
				return view;
			}
		});
		grid.setOnDropListener(new DynamicGridView.OnDropListener() {
			public void onActionDrop() {
				drops++;
			}
		});
		grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 400, 400);
		touch(grid, MotionEvent.ACTION_DOWN, 50, 50);
		grid.startEditMode(0);
		touch(grid, MotionEvent.ACTION_MOVE, 150, 50);
		touch(grid, MotionEvent.ACTION_MOVE, 250, 50);
		touch(grid, MotionEvent.ACTION_UP, 250, 50);
		assertEquals(Arrays.asList("flow", "docs", "mail", "news"), apps);
		assertEquals(1, drops);
	}
}
