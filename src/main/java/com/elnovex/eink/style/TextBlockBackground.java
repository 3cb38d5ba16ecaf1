/*
 * Carries a nullable color value as a metric-affecting attribute that changes neither the paint
 * nor the layout: updateDrawState and isNeedLayout both return false. It serves only as data,
 * matched by value through equals and hashCode.
 */
package com.elnovex.eink.style;

public class TextBlockBackground 
implements MetricAffectingAttribute {
	
	private Integer mColor;
	
	public TextBlockBackground(Integer color) {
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

		if (object != null && object instanceof TextBlockBackground) {
			TextBlockBackground style = (TextBlockBackground) object;
			// Two null colors count as equal, which agrees with hashCode mapping null to 0.
			if (getValue() == null ? style.getValue() == null : getValue().equals(style.getValue())) {
				result = true;
			}
		}

		return result;
	}
}
