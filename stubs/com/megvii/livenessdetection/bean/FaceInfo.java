/*
 * Stand-in for Megvii's com.megvii.livenessdetection.bean.FaceInfo (Face++ liveness jar, not served
 * by any registry): how much of each part of a found face is covered (0 to 1).
 */
package com.megvii.livenessdetection.bean;

public class FaceInfo {

	public float eyeLeftOcclusion;
	public float eyeRightOcclusion;
	public float mouthOcclusion;
}
