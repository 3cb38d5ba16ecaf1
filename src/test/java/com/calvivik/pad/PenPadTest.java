/*
 * Drives the pen pad activity in Robolectric with native graphics, so strokes are really drawn and
 * bitmaps can be read. openPad launches it for a result from a plain caller activity, touch feeds
 * it synthetic three-point strokes with a chosen tool type, and findButton looks up dialog buttons
 * by text. The main test checks the ink bounds after each step: writing, changing the pen,
 * erasing, writing again, exporting and saving. The other tests check the zoom box's drawable,
 * ListIteratorHelper's indexed reads and what saving an empty pad returns.
 */
package com.calvivik.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.Arrays;

import com.elnovex.eink.api.PennableLayout;
import com.elnovex.eink.util.ListIteratorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pen pad, opened as the flow form's handwriting field opens it: strokes are written, the pen
 * is changed in the pen panel, the eraser end of the pen clears what was written, and saving hands
 * RESULT_OK back to the caller, or RESULT_CANCELED when nothing is on the pad.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenPadTest {

	/**
	 * Starting through the caller's startActivityForResult makes the shadow record the intent with
	 * its extra and Pan_SC_CODE. The pad is then built from that recorded intent, so it sees what
	 * a real launch would hand it.
	 */
	private static PaneErenEbenActivity openPad() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		Intent intent = new Intent(caller, PaneErenEbenActivity.class);
		intent.putExtra("isFromFlow", true);
		caller.startActivityForResult(intent, PaneErenEbenActivity.Pan_SC_CODE);
		// Robolectric records the start but does not launch it; taking it here also consumes it
		// from the caller's queue.
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PaneErenEbenActivity.class, started).setup().get();
	}

	/**
	 * One stroke of three events sharing the down time t, 10 ms apart, with the move at the
	 * midpoint: (10,10)→(60,40) passes through (35,25). toolType lets the same stroke come from
	 * the stylus or the eraser end.
	 */
	private static void touch(View pad, int toolType, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[][] points = { { x1, y1 }, { (x1 + x2) / 2, (y1 + y2) / 2 }, { x2, y2 } };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
			pp.id = 0;
			pp.toolType = toolType;
			MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
			pc.x = points[i][0];
			pc.y = points[i][1];
			pc.pressure = 1;
			// One pointer, with no meta or button state, precision 1 on both axes, and device,
			// edge flags, source and flags all 0.
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, actions[i], 1,
					new MotionEvent.PointerProperties[] { pp }, new MotionEvent.PointerCoords[] { pc },
					0, 0, 1, 1, 0, 0, 0, 0);
			pad.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/**
	 * Depth first in child order; the first button whose text matches exactly wins, and null means
	 * none in the tree.
	 */
	private static Button findButton(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) view).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@Test
	public void writesChangesPenErasesWritesAgainAndSaves() {
		PaneErenEbenActivity activity = openPad();
		PennableLayout pad = (PennableLayout) activity.findViewById(R.id.ink);

		touch(pad, MotionEvent.TOOL_TYPE_STYLUS, 10, 10, 60, 40);
		touch(pad, MotionEvent.TOOL_TYPE_STYLUS, 20, 60, 70, 60);
		// The touched extent is x 10..70 and y 10..60; the expected bounds grow it by 2 on every
		// side.
		assertEquals(new Rect(8, 8, 72, 62), pad.computeBounds(new Rect()));

		activity.findViewById(R.id.pen_set).performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		// Choosing a pen in the panel also closes the panel, as the next assertion requires.
		findButton(panel.getWindow().getDecorView(), "Brush").performClick();
		assertTrue(!panel.isShowing());

		// The eraser end crosses both strokes, and the pad is empty again.
		touch(pad, MotionEvent.TOOL_TYPE_ERASER, 40, 0, 40, 80);
		assertEquals(new Rect(), pad.computeBounds(new Rect()));

		touch(pad, MotionEvent.TOOL_TYPE_STYLUS, 100, 100, 150, 100);
		Rect bounds = pad.computeBounds(new Rect());
		// The stroke spans x 100..150 at y 100; after Brush was chosen the bounds grow by 4 on
		// each side, not by 2.
		assertEquals(new Rect(96, 96, 154, 104), bounds);
		Bitmap ink = pad.exportBitmap(bounds, bounds.width(), bounds.height());
		// The bitmap is 58×8, exported at the bounds' own size; pixel (29,4) maps back to pad
		// point (125,100), the middle of the stroke, and must have exactly the expected opaque
		// colour.
		assertEquals(0xFFD02020, ink.getPixel(29, 4));

		activity.findViewById(R.id.detail_save_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uncheckedZoomBoxIsClearlyLighterThanChecked() {
		CheckBox zoom = (CheckBox) openPad().findViewById(R.id.chec_textview_zoom);
		zoom.setChecked(true);
		int checked = ((BitmapDrawable) zoom.getCompoundDrawables()[0]).getBitmap().getPixel(0, 0);
		zoom.setChecked(false);
		int unchecked = ((BitmapDrawable) zoom.getCompoundDrawables()[0]).getBitmap().getPixel(0, 0);
		// The unchecked box's top-left pixel must be more than 0.3 brighter in luminance (0..1)
		// than the checked one.
		assertTrue(Color.luminance(unchecked) > Color.luminance(checked) + 0.3f);
	}

	@Test
	public void listIteratorHelperGetsEachIndexFromTheStart() {
		ListIteratorHelper<String> helper = new ListIteratorHelper<String>(Arrays.asList("a", "b", "c").listIterator());
		assertEquals("a", helper.get(0));
		// Index 2 is read after index 0, so the helper must step forward past an element it has
		// not returned.
		assertEquals("c", helper.get(2));
	}

	@Test
	public void savingAnEmptyPadCancels() {
		PaneErenEbenActivity activity = openPad();
		activity.findViewById(R.id.detail_save_btn).performClick();
		// With no ink on the pad, saving gives RESULT_CANCELED and still finishes the activity.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
