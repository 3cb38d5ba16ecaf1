/*
 * Stand-in for Megvii's liveness detector com.megvii.livenessdetection.Detector (Face++ jar with a
 * native engine, not served by any registry). There is no engine: every frame is reported to the
 * listener as a frame without a face, and an action that is not done within the configured time
 * fails with DetectionFailedType.TIMEOUT, as the SDK's does when no face is shown.
 */
package com.megvii.livenessdetection;

import android.content.Context;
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

	public Detector(Context context, DetectionConfig config) {
		this.config = config;
	}

	public boolean init(Context context, String model, String licence) {
		inited = model != null;
		return inited;
	}

	public void setDetectionListener(DetectionListener listener) {
		this.listener = listener;
	}

	public void reset() {
		type = DetectionType.NONE;
		data = new FaceIDDataStruct();
	}

	public void changeDetectionType(DetectionType detectionType) {
		type = detectionType;
		actionStart = SystemClock.uptimeMillis();
	}

	public boolean doDetection(byte[] frame, int width, int height, int angle) {
		if (!inited || listener == null || type == DetectionType.NONE || type == DetectionType.DONE) {
			return false;
		}
		long left = config.detectionTimeout - (SystemClock.uptimeMillis() - actionStart);
		if (left <= 0) {
			type = DetectionType.NONE;
			listener.onDetectionFailed(DetectionFailedType.TIMEOUT);
			return false;
		}
		listener.onFrameDetected(left, new DetectionFrame(null));
		return true;
	}

	public FaceIDDataStruct getFaceIDDataStruct() {
		return data;
	}

	public void release() {
		inited = false;
		listener = null;
	}
}
