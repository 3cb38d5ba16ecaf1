package com.calvivik.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The gesture lock that WelcomeActivity checks: cells drawn by touch, and the saved pattern. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {

	private static final int SIZE = 300;

	private static float center(int index) {
		return SIZE / 3f * index + SIZE / 6f;
	}

	private static void touch(View view, int action, int row, int column) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, center(column), center(row), 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	/** Draws a pattern through the given cells {row, column} and returns what the listener got. */
	private static List<LockPatternView.Cell> draw(LockPatternView view, int[]... cells) {
		final List<List<LockPatternView.Cell>> detected = new ArrayList<List<LockPatternView.Cell>>();
		view.setOnPatternListener(new LockPatternView.OnPatternListener() {
			public void onPatternStart() {
			}

			public void onPatternCleared() {
			}

			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
			}

			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
				detected.add(pattern);
			}
		});
		touch(view, MotionEvent.ACTION_DOWN, cells[0][0], cells[0][1]);
		for (int i = 1; i < cells.length; i++) {
			touch(view, MotionEvent.ACTION_MOVE, cells[i][0], cells[i][1]);
		}
		touch(view, MotionEvent.ACTION_UP, cells[cells.length - 1][0], cells[cells.length - 1][1]);
		assertEquals(1, detected.size());
		return detected.get(0);
	}

	private static LockPatternView newView() {
		LockPatternView view = new LockPatternView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, SIZE, SIZE);
		return view;
	}

	@Test
	public void joinsPassedOverCellsAndReportsTheOrder() {
		List<LockPatternView.Cell> pattern = draw(newView(), new int[] { 0, 0 }, new int[] { 0, 2 }, new int[] { 2, 2 });
		// (0,1) and (1,2) lie on the straight strokes and are joined on the way.
		assertEquals("[(row=0,clmn=0), (row=0,clmn=1), (row=0,clmn=2), (row=1,clmn=2), (row=2,clmn=2)]", pattern.toString());
	}

	@Test
	public void checksADrawnPatternAgainstTheSavedOne() {
		LockPatternUtils utils = new LockPatternUtils(RuntimeEnvironment.getApplication());
		assertFalse(utils.savedPatternExists());
		utils.saveLockPattern(draw(newView(), new int[] { 0, 0 }, new int[] { 1, 1 }, new int[] { 2, 2 }, new int[] { 2, 1 }));
		assertTrue(utils.checkPattern(draw(newView(), new int[] { 0, 0 }, new int[] { 1, 1 }, new int[] { 2, 2 }, new int[] { 2, 1 })));
		// The same cells in another order are another pattern.
		assertFalse(utils.checkPattern(draw(newView(), new int[] { 2, 1 }, new int[] { 2, 2 }, new int[] { 1, 1 }, new int[] { 0, 0 })));
	}
}
