/*
 * Stand-in for Megvii's com.megvii.livenessdetection.DetectionFrame (Face++ liveness jar, not served
 * by any registry): one camera frame (NV21) as the detector saw it, turned by rotation degrees for
 * the screen. Without an engine no face is ever found, so the detector's frames carry no face info.
 */
package com.megvii.livenessdetection;

import com.megvii.livenessdetection.bean.FaceInfo;

public class DetectionFrame {

	private final FaceInfo faceInfo;
	private final byte[] yuvData;
	private final int imageWidth;
	private final int imageHeight;
	private final int rotation;

	/** A frame as the engine hands it on, with the face found in it (null: none). */
	public DetectionFrame(FaceInfo faceInfo, byte[] yuvData, int imageWidth, int imageHeight, int rotation) {
		this.faceInfo = faceInfo;
		this.yuvData = yuvData;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.rotation = rotation;
	}

	public FaceInfo getFaceInfo() {
		return faceInfo;
	}

	public byte[] getYUVData() {
		return yuvData;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getRotation() {
		return rotation;
	}
}
