package com.megvii.livenesslib;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.megvii.livenessdetection.DetectionFrame;

import java.io.ByteArrayOutputStream;

/**
 * The picture of the frame whose face passed the quality check, made for upload.
 */
public class FaceQualityUtil {

	/** The picture as PNG, once getBestImage has made it. */
	public byte[] dataFull;
	private DetectionFrame frame;

	/** Keeps the frame that passed the quality check. */
	public void faceQuality(DetectionFrame frame) {
		this.frame = frame;
	}

	/** The kept frame (NV21), turned as the screen shows it and scaled to the given height. */
	public void getBestImage(int height) {
		int w = frame.getImageWidth();
		int h = frame.getImageHeight();
		byte[] yuv = frame.getYUVData();
		int[] argb = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int y = yuv[j * w + i] & 0xff;
				int uv = w * h + (j >> 1) * w + (i & ~1);
				int v = (yuv[uv] & 0xff) - 128;
				int u = (yuv[uv + 1] & 0xff) - 128;
				argb[j * w + i] = 0xff000000 | clamp(y + 1.402f * v) << 16
						| clamp(y - 0.344f * u - 0.714f * v) << 8 | clamp(y + 1.772f * u);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
		Matrix matrix = new Matrix();
		matrix.postRotate(frame.getRotation());
		if (height > 0) {
			float scale = height / (float) (frame.getRotation() % 180 == 0 ? h : w);
			matrix.postScale(scale, scale);
		}
		Bitmap picture = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		dataFull = out.toByteArray();
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, (int) value));
	}
}
