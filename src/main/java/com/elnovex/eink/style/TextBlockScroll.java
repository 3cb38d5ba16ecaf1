/*
 * Holds a float scroll amount as a metric-affecting attribute that leaves the paint untouched and
 * requests no layout, compared by value in equals and hashCode.
 */
package com.elnovex.eink.style;

public class TextBlockScroll 
implements MetricAffectingAttribute {
	
	private float mScroll;
	
	public TextBlockScroll(float scroll) {
		mScroll = scroll;
	}

	public float getValue() {
		return mScroll;
	}

	public boolean updateDrawState(InkPaint paint) {
		return false;
	}

	public boolean isNeedLayout() {
		return false;
	}
	
	@Override
	public int hashCode() {
		// Both 0.0f and -0.0f pass the == 0.0f test and hash as +0.0f, which agrees with equals,
		// where -0.0f == 0.0f is true.
		return Float.floatToIntBits(mScroll == 0.0f ? 0.0f : mScroll);
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;

		if (object != null && object instanceof TextBlockScroll) {
			TextBlockScroll style = (TextBlockScroll) object;
			if (getValue() == style.getValue()) {
				result = true;
			}
		}

		return result;
	}
}
