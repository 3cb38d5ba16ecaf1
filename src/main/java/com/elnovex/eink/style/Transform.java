/*
 * Wraps an android.graphics.Matrix as a metric-affecting attribute that always requests layout but
 * changes nothing on the paint.
 */
package com.elnovex.eink.style;

import android.graphics.Matrix;

public class Transform 
implements MetricAffectingAttribute {
	
	private final Matrix mMatrix;
	
	public Transform(Matrix matrix) {
		// Keeps the reference passed in, and getValue hands out that same instance; equals then
		// relies on Matrix.equals.
		mMatrix = matrix;
	}

	public Matrix getValue() {
		return mMatrix;
	}

	public boolean updateDrawState(InkPaint paint) {
		return false;
	}

	public boolean isNeedLayout() {
		return true;
	}
	
	@Override
	public int hashCode() {
		return mMatrix.hashCode();
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;

		if (object != null && object instanceof Transform) {
			Transform style = (Transform) object;
			if (getValue().equals(style.getValue())) {
				result = true;
			}
		}

		return result;
	}
}
