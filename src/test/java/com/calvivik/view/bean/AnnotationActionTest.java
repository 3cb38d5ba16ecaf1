/*
 * Renders annotation actions onto a fresh transparent 100 by 100 bitmap and reads pixels back,
 * showing that a later MyEraser removes only the part of an earlier MyPath it crosses. Native
 * graphics mode makes the drawing produce real pixels.
 */
package com.calvivik.view.bean;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The annotation screen paints its actions, in order, onto a transparent overlay: the eraser
 * clears what earlier strokes drew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationActionTest {

	/**
	 * Actions are drawn in argument order, so an eraser only affects what was drawn before it.
	 */
	private static Bitmap draw(Action... actions) {
		Bitmap overlay = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		canvas.drawColor(0x00000000);
		for (Action action : actions) {
			action.draw(canvas);
		}
		return overlay;
	}

	@Test
	public void eraserClearsOnlyTheStrokesUnderIt() {
		// A red stroke along y = 50 from x 10 to 90 and an eraser along x = 50 from y 10 to 90
		// cross only around (50, 50): the stroke stays red at x 20 and 80 and is fully transparent
		// at the crossing.
		MyPath path = new MyPath(10, 50, 6, Color.RED);
		path.move(50, 50);
		path.move(90, 50);
		MyEraser eraser = new MyEraser(50, 10, 20, Color.RED);
		eraser.move(50, 90);
		Bitmap overlay = draw(path, eraser);
		assertEquals(Color.RED, overlay.getPixel(20, 50));
		assertEquals(Color.RED, overlay.getPixel(80, 50));
		assertEquals(0, Color.alpha(overlay.getPixel(50, 50)));
	}
}
