/*
 * Drives the hand annotation screen under Robolectric with native graphics on a 1280x800 landscape
 * mdpi screen. Each test writes a 200x100 white PNG, opens the screen on its path, taps the
 * floating dot, draws strokes on the palette, saves and decodes the same file again to check its
 * pixels. The first test then hands the saved file to the filter screen and checks the toned copy
 * it returns; the second checks what undo and clear leave behind.
 */
package com.calvivik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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
import android.view.WindowManager;
import android.widget.ImageView;

import com.calvivik.pad.R;
import com.calvivik.pad.SetImageFilterActivity;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.widget.TouchDotView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A picture annotated by hand as the opinion popup opens it, then filtered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AnnotationTest {

	@Test
	public void pictureIsAnnotatedThenFiltered() throws Exception {
		// The file is named by AnnotationWithZoneActivity.getFileName, and the checks below rely
		// on save writing the annotated picture back over it.
		File picture = whitePicture();
		AnnotationWithZoneActivity annotation = open(picture);
		// a tap on the floating dot leaves reading mode for the pen
		tap(floatingDot());
		View palette = annotation.findViewById(R.id.palette);
		// The stroke runs from (100, 200) to (1000, 300) in the palette's pixels, so its midpoint
		// is (550, 250).
		stroke(palette, 100, 200, 1000, 300);
		annotation.findViewById(R.id.save).performClick();
		assertTrue(annotation.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(annotation).getResultCode());
		Bitmap annotated = read(picture);
		// the picture fills the screen's width, the stroke is drawn on it in the stored (red) pen
		int scaled = annotated.getWidth();
		// The picture keeps its 2:1 shape at the new width: a width of 1280 expects a height of
		// 640, within 1 for rounding.
		assertEquals(100 * scaled / 200, annotated.getHeight(), 1);
		// The midpoint is scaled from the 1280-pixel screen onto the saved width: at 1280 it stays
		// (550, 250), at 640 it becomes (275, 125).
		int mid = annotated.getPixel(scaled * 550 / 1280, 250 * scaled / 1280);
		// Strongly red means red above 200 and more than 100 over green; the hex colour is printed
		// on failure.
		assertTrue(Integer.toHexString(mid), Color.red(mid) > 200 && Color.red(mid) - Color.green(mid) > 100);
		assertTrue(isWhite(annotated.getPixel(10, 10)));

		// the annotated picture gets a colour tone
		Intent filter = new Intent().putExtra(SetImageFilterActivity.IMAGE_PATH_KEY, picture.getPath());
		SetImageFilterActivity filters = Robolectric.buildActivity(SetImageFilterActivity.class, filter).setup().get();
		filters.findViewById(R.id.set_image_filter4_ll).performClick();
		final ImageView shown = (ImageView) filters.findViewById(R.id.imageView);
		// The white corner is captured before filtering, and the await polls the shown bitmap
		// until that corner changes, since the toned picture appears only after the click returns.
		final int white = annotated.getPixel(10, 10);
		TestEnv.await("the toned picture", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(10, 10) != white;
			}
		});
		filters.findViewById(R.id.confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(filters).getResultCode());
		String toned = shadowOf(filters).getResultIntent().getStringExtra(SetImageFilterActivity.IMAGE_PATH_KEY);
		// kept in the app's own folder
		assertTrue(toned, toned.startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
		Bitmap result = read(new File(toned));
		// Same width shows the tone keeps the picture's size; the changed corner shows the tone
		// reached the saved file, not just the preview.
		assertEquals(annotated.getWidth(), result.getWidth());
		assertNotEquals(Integer.toHexString(result.getPixel(10, 10)), annotated.getPixel(10, 10), result.getPixel(10, 10));
	}

	@Test
	public void undoTakesBackLastMarkAndClearTakesAll() throws Exception {
		File picture = whitePicture();
		AnnotationWithZoneActivity annotation = open(picture);
		tap(floatingDot());
		View palette = annotation.findViewById(R.id.palette);
		stroke(palette, 100, 100, 1000, 100);
		stroke(palette, 100, 300, 1000, 300);
		annotation.findViewById(R.id.paint_undo).performClick();
		annotation.findViewById(R.id.paint_clear).performClick();
		stroke(palette, 100, 500, 1000, 500);
		annotation.findViewById(R.id.save).performClick();
		Bitmap saved = read(picture);
		// Stroke positions are read directly as bitmap pixels, so this expects the saved picture
		// at the screen's 1280-pixel width; undo dropped the y=300 line, clear the y=100 one.
		assertTrue(isWhite(saved.getPixel(550, 100)));
		assertTrue(isWhite(saved.getPixel(550, 300)));
		assertFalse(isWhite(saved.getPixel(550, 500)));
	}

	private static File whitePicture() throws Exception {
		File picture = new File(Environment.getExternalStorageDirectory(), "Android/data/com.calvivik.view/image/"
				+ AnnotationWithZoneActivity.getFileName());
		// The folder is made first so FileOutputStream can open the file; PNG ignores the quality
		// value of 100.
		picture.getParentFile().mkdirs();
		Bitmap white = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		FileOutputStream out = new FileOutputStream(picture);
		white.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return picture;
	}

	/** As the opinion popup opens it: the picture's path, then the annotation screen for request 1001. */
	private static AnnotationWithZoneActivity open(File picture) {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), AnnotationWithZoneActivity.class).putExtra("path", picture.getPath());
		return Robolectric.buildActivity(AnnotationWithZoneActivity.class, open).setup().get();
	}

	private static boolean isWhite(int c) {
		return Color.red(c) > 240 && Color.green(c) > 240 && Color.blue(c) > 240;
	}

	private static TouchDotView floatingDot() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// The floating dot sits in the window manager rather than the activity's layout, so it is
		// looked up among the views the shadow window manager holds.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v instanceof TouchDotView) {
				return (TouchDotView) v;
			}
		}
		throw new AssertionError("no floating dot");
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 40 ms apart make a short tap; idling the main looper 500
		// ms runs anything the tap posts with a delay up to then.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void stroke(View view, float x1, float y1, float x2, float y2) {
		HandWritingTest.stroke(view, x1, y1, x2, y2);
	}

	private static Bitmap read(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
