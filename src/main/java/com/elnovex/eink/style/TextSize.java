/*
 * Applies a text size to the paint as a metric-affecting attribute and always requests layout.
 */
package com.elnovex.eink.style;

import com.elnovex.eink.util.Helper;

public class TextSize implements MetricAffectingAttribute {
	private final float mTextSize;

	public TextSize(float size) {
		mTextSize = size;
	}

	public float getValue() {
		return mTextSize;
	}
	
	private static final float TOLERATE = 1.0f;
	public boolean updateDrawState(InkPaint paint) {
		boolean redrawNeeded = false;

		final float oldSize = paint.getTextSize();

		// Helper.equals with TOLERATE decides whether the paint's current size already counts as
		// this one. Only otherwise is the size set and a redraw reported.
		if (!Helper.equals(oldSize, mTextSize, TOLERATE)) {
		    paint.setTextSize(mTextSize);
		    redrawNeeded = true;
		}

		return redrawNeeded;
	}

	public boolean isNeedLayout() {
		return true;
	}
	
	@Override
	public int hashCode() {
		return Float.floatToIntBits(mTextSize == 0.0f ? 0.0f : mTextSize);
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;

		if (object != null && object instanceof TextSize) {
			TextSize style = (TextSize) object;
			// Unlike updateDrawState, equality here is exact, so 12.0f and 12.5f are different
			// attributes.
			if (getValue() == style.getValue()) {
				result = true;
			}
		}

		return result;
	}
}
