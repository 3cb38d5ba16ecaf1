/*
 * Feeds CaptureActivity.decode preview-sized frames built from QR codes, and checks that the
 * camera preview runs again after a pause.
 */
package com.calvivik.view.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The QR scanner reads codes out of camera preview frames (NV21: luminance plane first). */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/**
	 * Builds an NV21 frame of w*h luminance bytes followed by w*h/2 chroma bytes left at 0, which
	 * is 86400 bytes for 240 by 240.
	 */
	private static byte[] frame(BitMatrix matrix) {
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Dark modules become 0 and light ones 255, the brightness the decoder reads.
				yuv[y * w + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		return yuv;
	}

	@Test
	public void decodesTheTextOfAQrCodeInAFrame() throws Exception {
		BitMatrix code = new QRCodeWriter().encode("WF:1024", BarcodeFormat.QR_CODE, 240, 240);
		// The frame is passed with its width and height, which must match the matrix.
		assertEquals("WF:1024", CaptureActivity.decode(frame(code), 240, 240));
	}

	@Test
	public void aFrameWithoutACodeGivesNothing() {
		// An all-zero frame is one flat dark image with no code in it, so decode returns null.
		assertNull(CaptureActivity.decode(new byte[240 * 240 * 3 / 2], 240, 240));
	}

	@Test
	public void previewRunsAgainAfterAPauseThatKeepsTheSurface() throws Exception {
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		CaptureActivity scan = controller.get();
		ViewGroup root = (ViewGroup) scan.findViewById(android.R.id.content);
		// The preview SurfaceView is the first child of the layout's first child, and the test
		// calls surfaceCreated itself with its holder.
		SurfaceHolder holder = ((SurfaceView) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getHolder();
		scan.surfaceCreated(holder);
		// e.g. a dialog of another app over the scanner: paused, not stopped, the surface stays
		controller.pause().resume();
		// camera is private, so it is read by reflection after the resume.
		java.lang.reflect.Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scan);
		assertTrue(camera != null && shadowOf(camera).isPreviewing());
	}
}
