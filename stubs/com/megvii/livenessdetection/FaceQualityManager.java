/*
 * Stand-in for Megvii's com.megvii.livenessdetection.FaceQualityManager (Face++ liveness jar, not
 * served by any registry): judges a frame's face. Without an engine no frame carries a face, so
 * each gets FACE_NOT_FOUND.
 */
package com.megvii.livenessdetection;

import java.util.ArrayList;
import java.util.List;

public class FaceQualityManager {

	public enum FaceQualityErrorType {
		FACE_NOT_FOUND,
		FACE_POS_DEVIATED,
		FACE_NONINTEGRITY,
		FACE_TOO_DARK,
		FACE_TOO_BRIGHT,
		FACE_TOO_SMALL,
		FACE_TOO_LARGE,
		FACE_TOO_BLURRY,
		FACE_OUT_OF_RECT
	}

	public float faceMaxSizeRatioThreshold;

	public FaceQualityManager(float faceMaxSizeRatioThreshold, float faceMinSizeRatioThreshold) {
		this.faceMaxSizeRatioThreshold = faceMaxSizeRatioThreshold;
	}

	public List<FaceQualityErrorType> feedFrame(DetectionFrame frame) {
		List<FaceQualityErrorType> errors = new ArrayList<FaceQualityErrorType>();
		if (frame == null || frame.getFaceInfo() == null) {
			errors.add(FaceQualityErrorType.FACE_NOT_FOUND);
		}
		return errors;
	}
}
