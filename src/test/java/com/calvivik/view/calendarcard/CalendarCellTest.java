package com.calvivik.view.calendarcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.calvivik.view.widget.CalCheckedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picking a day on the month card: the picked cell draws its circle with white text, then gives both back. */
@RunWith(RobolectricTestRunner.class)
public class CalendarCellTest {

	@Test
	public void checkingACellMarksItsDayAndUncheckingRestoresIt() {
		CheckableLayout cell = new CheckableLayout(RuntimeEnvironment.getApplication());
		CalCheckedTextView day = new CalCheckedTextView(RuntimeEnvironment.getApplication(), null);
		day.setTextColor(Color.parseColor("#bfbfbf"));
		cell.addView(day);

		cell.setChecked(true);
		assertTrue(cell.isChecked());
		assertTrue(day.isCheckedCell());
		assertEquals(Color.WHITE, day.getCurrentTextColor());

		cell.setChecked(false);
		assertFalse(day.isCheckedCell());
		assertEquals(Color.parseColor("#bfbfbf"), day.getCurrentTextColor());
	}
}
