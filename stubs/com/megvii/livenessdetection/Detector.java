/*
 * Stand-in for Megvii's liveness detector com.megvii.livenessdetection.Detector (Face++ jar with a
 * native engine, not served by any registry). There is no engine: every frame is reported to the
 * listener as a frame without a face, and a run (from when the listener is set, or from the last
 * action change) that is not done within the configured time fails with
 * DetectionFailedType.TIMEOUT, as the SDK's does when no face is shown; the time runs whether or not
 * the camera sends frames.
 */
package com.megvii.livenessdetection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.megvii.livenessdetection.bean.FaceIDDataStruct;

public class Detector {

	public enum DetectionType {
		NONE,
		BLINK,
		MOUTH,
		POS_PITCH,
		POS_YAW,
		DONE
	}

	public enum DetectionFailedType {
		ACTIONBLEND,
		NOTVIDEO,
		TIMEOUT
	}

	public interface DetectionListener {

		DetectionType onDetectionSuccess(DetectionFrame validFrame);

		void onDetectionFailed(DetectionFailedType failedType);

		void onFrameDetected(long timeout, DetectionFrame detectionFrame);
	}

	private final DetectionConfig config;
	private DetectionListener listener;
	private DetectionType type = DetectionType.NONE;
	private long actionStart;
	private boolean inited;
	private FaceIDDataStruct data = new FaceIDDataStruct();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			if (listener != null && type != DetectionType.DONE) {
				type = DetectionType.NONE;
				listener.onDetectionFailed(DetectionFailedType.TIMEOUT);
			}
		}
	};

	public Detector(Context context, DetectionConfig config) {
		this.config = config;
	}

	public boolean init(Context context, String model, String licence) {
		inited = model != null;
		return inited;
	}

	public void setDetectionListener(DetectionListener listener) {
		this.listener = listener;
		startTimer();
	}

	public void reset() {
		type = DetectionType.NONE;
		data = new FaceIDDataStruct();
		startTimer();
	}

	public void changeDetectionType(DetectionType detectionType) {
		type = detectionType;
		startTimer();
	}

	private void startTimer() {
		actionStart = SystemClock.uptimeMillis();
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, config.detectionTimeout);
	}

	public boolean doDetection(byte[] frame, int width, int height, int angle) {
		long left = config.detectionTimeout - (SystemClock.uptimeMillis() - actionStart);
		if (!inited || listener == null || type == DetectionType.DONE || left <= 0) {
			return false;
		}
		listener.onFrameDetected(left, new DetectionFrame(null, frame, width, height, angle));
		return true;
	}

	public FaceIDDataStruct getFaceIDDataStruct() {
		return data;
	}

	public void release() {
		inited = false;
		listener = null;
		handler.removeCallbacks(timeout);
	}
}
