package com.calvivik.view.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The QR scanner reads codes out of camera preview frames (NV21: luminance plane first). */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	private static byte[] frame(BitMatrix matrix) {
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				yuv[y * w + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		return yuv;
	}

	@Test
	public void decodesTheTextOfAQrCodeInAFrame() throws Exception {
		BitMatrix code = new QRCodeWriter().encode("WF:1024", BarcodeFormat.QR_CODE, 240, 240);
		assertEquals("WF:1024", CaptureActivity.decode(frame(code), 240, 240));
	}

	@Test
	public void aFrameWithoutACodeGivesNothing() {
		assertNull(CaptureActivity.decode(new byte[240 * 240 * 3 / 2], 240, 240));
	}
}
