/*
 * Stand-in for Megvii's com.megvii.livenessdetection.bean.FaceIDDataStruct (Face++ liveness jar, not
 * served by any registry): the signed result ("delta") and the captured images by name.
 */
package com.megvii.livenessdetection.bean;

import java.util.HashMap;
import java.util.Map;

public class FaceIDDataStruct {

	public String delta = "";
	public Map<String, byte[]> images = new HashMap<String, byte[]>();
}
