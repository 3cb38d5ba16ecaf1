/*
 * Carries a nullable color as a metric-affecting attribute that neither touches the paint nor
 * requests layout. It acts only as a value, compared through equals and hashCode.
 */
package com.elnovex.eink.style;

public class WordBackground 
implements MetricAffectingAttribute {
	
	private Integer mColor;
	
	public WordBackground(Integer color) {
		mColor = color;
	}

	public Integer getValue() {
		return mColor;
	}

	public boolean updateDrawState(InkPaint paint) {
		return false;
	}

	public boolean isNeedLayout() {
		return false;
	}
	
	@Override
	public int hashCode() {
		return mColor == null ? 0 : mColor.hashCode();
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;

		if (object != null && object instanceof WordBackground) {
			WordBackground style = (WordBackground) object;
			// A null color equals only another null color, and both hash to 0.
			if (getValue() == null ? style.getValue() == null : getValue().equals(style.getValue())) {
				result = true;
			}
		}

		return result;
	}
}
