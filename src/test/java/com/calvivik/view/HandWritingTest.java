/*
 * Exercises HandWritingActivity opened with isFromFlow, driving its GriffitiView with synthetic
 * touch strokes and its toolbar with clicks. A saved signature lands in two places the tests
 * check: a JPEG under external storage and the page data held by the HandSighManager singleton.
 * That singleton outlives each test and is emptied in setUp. Native graphics mode gives the
 * bitmaps real pixels, so sizes, colours and luminance can be measured.
 */
package com.calvivik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calvivik.pad.R;
import com.calvivik.view.util.HandSighManager;
import com.calvivik.view.widget.FingerMatrix;
import com.calvivik.view.widget.GriffitiView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The finger handwriting pad, opened as the workflow opinion popup opens it
 * ("isFromFlow"): strokes on the whiteboard are saved as the signature image, undo and clear take
 * them back, and the chosen pen colour and size come back on the next opening.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class HandWritingTest {

	@Before
	public void setUp() {
		// Without this reset, a sign saved by one test would make another test's isEmpty check
		// fail.
		HandSighManager.getInstance().removeAll();
	}

	@Test
	public void strokesAreSavedAsSignatureImage() throws Exception {
		HandWritingActivity pad = open();
		GriffitiView board = pad.graffitiView;
		// The three strokes span x 100 to 320 and y 80 to 260, and these extremes drive the size
		// check below.
		stroke(board, 100, 100, 300, 140);
		stroke(board, 120, 200, 320, 180);
		stroke(board, 200, 80, 210, 260);
		pad.findViewById(R.id.save).performClick();

		// The pad is checked right after the click, so saving and finishing happen within the
		// click itself.
		assertTrue(pad.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
		// The JPEG sits at a fixed path in the app's image folder under external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "Android/data/com.calvivik.view/image/handwriting.jpg");
		byte[] jpeg = Files.readAllBytes(saved.toPath());
		Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// cut to the strokes with a margin, then shrunk to a quarter as "Zoom" is checked
		assertEquals((320 - 100 + 20) / 4, image.getWidth(), 2);
		// Height is (260 - 80 + 20) / 4 = 50, with the same tolerance.
		assertEquals((260 - 80 + 20) / 4, image.getHeight(), 2);
		// No colour was chosen, yet some pixel must be strongly red.
		assertTrue(hasReddish(image));
		// kept for the form to upload, and for the pad to show again
		assertTrue(!HandSighManager.getInstance().isEmpty());
	}

	@Test
	public void undoTakesBackLastStrokeAndClearEmptiesPage() {
		HandWritingActivity pad = open();
		GriffitiView board = pad.graffitiView;
		stroke(board, 100, 100, 300, 140);
		stroke(board, 120, 200, 320, 180);
		pad.findViewById(R.id.paint_undo).performClick();
		// Undo removes only the later of the two strokes, leaving one DrawPath.
		assertEquals(1, board.mPaintList.size());
		stroke(board, 100, 300, 300, 340);
		// Clear drops every stroke, including the one drawn after the undo.
		pad.findViewById(R.id.paint_clear).performClick();
		assertTrue(board.isDrawEmpty());
		// nothing left to save: the form is told so and no image is written
		pad.findViewById(R.id.save).performClick();
		// Even with an empty board the result is RESULT_OK; the difference is that nothing reaches
		// the manager.
		assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
		assertTrue(HandSighManager.getInstance().isEmpty());
	}

	@Test
	public void penColourAndSizeComeBackNextTime() {
		HandWritingActivity pad = open();
		pad.findViewById(R.id.paint_color).performClick();
		// The colour button shows the pen_color panel, and the radio buttons are clicked while it
		// is visible.
		assertEquals(View.VISIBLE, pad.findViewById(R.id.pen_color).getVisibility());
		((RadioButton) pad.findViewById(R.id.color_5)).performClick();
		pad.findViewById(R.id.paint_size).performClick();
		((RadioButton) pad.findViewById(R.id.size_2)).performClick();
		// Back closes the pad without drawing or saving anything.
		pad.findViewById(R.id.back).performClick();

		// The static pen values are overwritten before reopening, so the checks below show that
		// the choice is restored by the pad itself, not left over in these fields.
		FingerMatrix.colorValue = Color.RED;
		FingerMatrix.penSizeValue = 8;
		HandWritingActivity again = open();
		assertEquals(R.id.color_5, ((RadioGroup) again.findViewById(R.id.select_pen_color)).getCheckedRadioButtonId());
		assertEquals(R.id.size_2, ((RadioGroup) again.findViewById(R.id.select_pen_size)).getCheckedRadioButtonId());
		stroke(again.graffitiView, 100, 100, 300, 140);
		GriffitiView.DrawPath drawn = again.graffitiView.mPaintList.get(0);
		// The test expects color_5 to give this exact colour and size_2 to give a stroke width of
		// 11.
		assertEquals(Color.rgb(0, 100, 200), drawn.paint.getColor());
		assertEquals(11f, drawn.paint.getStrokeWidth(), 0f);
	}

	@Test
	public void disabledLeftArrowOnFirstPageIsClearlyLighter() {
		HandWritingActivity pad = open();
		// Writing mode shows the page arrows; on the first page the left one is disabled.
		pad.findViewById(R.id.paint_writing).performClick();
		int shown = ((BitmapDrawable) ((ImageView) pad.findViewById(R.id.toleft)).getDrawable()).getBitmap().getPixel(0, 0);
		// Comparing the corner pixel of the shown bitmap with left_undo's identifies which image
		// is set.
		assertEquals(((BitmapDrawable) pad.getDrawable(R.drawable.left_undo)).getBitmap().getPixel(0, 0), shown);
		int enabled = ((BitmapDrawable) pad.getDrawable(R.drawable.left_do)).getBitmap().getPixel(0, 0);
		// Luminance runs from 0 to 1, so the shown arrow must be more than 0.3 brighter than the
		// enabled image.
		assertTrue(Color.luminance(shown) > Color.luminance(enabled) + 0.3f);
	}

	@Test
	public void closingThePadOfAConversationLeavesNoSignForTheForm() {
		// a writing-board page, as a saved sign leaves it with the manager
		List<Bitmap> page = new ArrayList<Bitmap>();
		// A blank 40 by 80 bitmap stored as page 0 is enough to make the manager non-empty.
		page.add(Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888));
		HandSighManager.getInstance().getMangPageDatas().put(0, page);
		// IsConversationTag is passed as the string "true", not as a boolean extra.
		Intent intent = new Intent().putExtra("IsConversationTag", "true");
		// Finishing without saving must drop the page data left in the manager.
		Robolectric.buildActivity(HandWritingActivity.class, intent).setup().get().finish();
		// the form asks this before it uploads the sign
		assertTrue(HandSighManager.getInstance().isEmpty());
	}

	private static HandWritingActivity open() {
		// Each call builds a fresh pad through create, start and resume.
		Intent intent = new Intent().putExtra("isFromFlow", true);
		return Robolectric.buildActivity(HandWritingActivity.class, intent).setup().get();
	}

	/** A finger stroke from one point to another, as touch events. */
	public static void stroke(View view, float x1, float y1, float x2, float y2) {
		// All events share one down time t; moves are 10 ms apart and the lift comes at t + 60.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Four moves fall at 1/5 to 4/5 of the way, so each stroke is six events. For example,
		// from x 100 to 300 the moves land at 140, 180, 220 and 260.
		for (int i = 1; i < 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y2, 0));
		// Runs the main looper so that anything the touch handling posted is done before the
		// caller checks the board.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean hasReddish(Bitmap image) {
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int c = image.getPixel(x, y);
				// JPEG compression shifts colours, so loose bounds are used instead of exact red;
				// the scan stops at the first match.
				if (Color.red(c) > 150 && Color.green(c) < 100 && Color.blue(c) < 100) {
					return true;
				}
			}
		}
		return false;
	}
}
