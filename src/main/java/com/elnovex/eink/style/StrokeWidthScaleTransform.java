/*
 * Carries a Matrix as an attribute that needs layout and leaves the paint untouched. Equality and
 * the hash defer to Matrix's own methods.
 */
package com.elnovex.eink.style;

import android.graphics.Matrix;

/**
 * Scale transform of width of renderer.
 */
public class StrokeWidthScaleTransform implements MetricAffectingAttribute {
	
	private final Matrix mMatrix;
	
	public StrokeWidthScaleTransform(Matrix matrix) {
		// The matrix is kept as given, not copied, so later changes to it alter how this attribute
		// compares.
		mMatrix = matrix;
	}
	
	public Matrix getValue() {
		return mMatrix;
	}

	@Override
	public boolean updateDrawState(InkPaint drawState) {
		return false;
	}

	@Override
	public boolean isNeedLayout() {
		return true;
	}

	@Override
    public int hashCode() {
        return mMatrix.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof StrokeWidthScaleTransform){
        	StrokeWidthScaleTransform style = (StrokeWidthScaleTransform)obj;
            return (getValue().equals(style.getValue()));
        }
        return false;
    }
}
