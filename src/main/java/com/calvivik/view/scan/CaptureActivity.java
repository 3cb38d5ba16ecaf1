/*
 * Builds its screen in code: a full-screen camera preview with a hint line near the bottom. When
 * the preview surface appears, it opens the camera and registers the activity as the frame
 * callback. Each preview frame is decoded in turn until one yields text, which is then returned.
 * The camera is released on pause and when the surface is destroyed. If the surface still exists
 * on resume, the camera is opened again.
 */
package com.calvivik.view.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR code scanner: shows the camera preview and decodes its frames with ZXing. The first code
 * read ends the activity with RESULT_OK and the decoded text as the result intent's action.
 * Without a camera it says so and waits for the user to go back.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private TextView hintView;
	/**
	 * Set once a code has been read, so that frames already queued before the camera is released
	 * cannot return a second result.
	 */
	private boolean decoding;
	private SurfaceHolder surfaceHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		hintView = new TextView(this);
		hintView.setTextColor(Color.WHITE);
		hintView.setGravity(Gravity.CENTER);
		hintView.setText(R.string.widgets_scan_hint);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM;
		// Converts 48 dp to pixels; at density 2.0 this gives 96 px.
		lp.bottomMargin = (int) (48 * getResources().getDisplayMetrics().density);
		root.addView(hintView, lp);
		setContentView(root);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		try {
			// Camera.open returns null when the device has no back-facing camera, and throws when
			// the camera cannot be opened. Both cases end in the no-camera hint.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			hintView.setText(R.string.widgets_no_camera);
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// A failed preview setup releases the camera so it is not left held open.
			releaseCamera();
			hintView.setText(R.string.widgets_no_camera);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder stops onResume from reopening the camera onto a surface that is
		// gone.
		surfaceHolder = null;
		releaseCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A surface that survives a pause does not call surfaceCreated again, so that path is run
		// by hand here. The camera == null check prevents a second open.
		if (surfaceHolder != null && camera == null) {
			surfaceCreated(surfaceHolder);
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame arrives for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (decoding || data == null) {
			return;
		}
		// Decoding relies on the default NV21 layout, in which the first width*height bytes are
		// luminance.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			decoding = true;
			returnResult(text);
		}
	}

	/** Decodes a code from an NV21 preview frame; null when the frame holds none. */
	static String decode(byte[] yuv, int width, int height) {
		// Each frame gets a fresh reader. TRY_HARDER trades speed for accuracy, and any decode
		// failure returns null.
		MultiFormatReader reader = new MultiFormatReader();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader.setHints(hints);
		try {
			// The crop region is the whole frame, with no horizontal flip.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (Exception e) {
			return null;
		}
	}

	private void returnResult(String text) {
		releaseCamera();
		// The decoded text is carried as the Intent's action, so the caller reads it with
		// getAction().
		setResult(RESULT_OK, new Intent(text));
		finish();
	}
}
