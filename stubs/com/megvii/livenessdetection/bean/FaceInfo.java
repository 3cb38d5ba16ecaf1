/*
 * Stand-in for Megvii's com.megvii.livenessdetection.bean.FaceInfo (Face++ liveness jar, not served
 * by any registry): where a found face lies in the frame (fractions of its width and height), and
 * how much of each part of it is covered (0 to 1).
 */
package com.megvii.livenessdetection.bean;

import android.graphics.RectF;

public class FaceInfo {

	public RectF position;

	public float eyeLeftOcclusion;
	public float eyeRightOcclusion;
	public float mouthOcclusion;
}
