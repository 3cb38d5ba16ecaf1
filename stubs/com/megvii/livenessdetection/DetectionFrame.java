/*
 * Stand-in for Megvii's com.megvii.livenessdetection.DetectionFrame (Face++ liveness jar, not served
 * by any registry): one camera frame as the detector saw it. Without an engine no face is ever
 * found, so its face info is null.
 */
package com.megvii.livenessdetection;

import com.megvii.livenessdetection.bean.FaceInfo;

public class DetectionFrame {

	private final FaceInfo faceInfo;

	DetectionFrame(FaceInfo faceInfo) {
		this.faceInfo = faceInfo;
	}

	public FaceInfo getFaceInfo() {
		return faceInfo;
	}
}
