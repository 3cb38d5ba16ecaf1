/*
 * Wraps a nullable Integer style code as a metric-affecting attribute with no effect on the paint
 * or the layout. Two instances are equal when both codes are null or both are equal.
 */
package com.elnovex.eink.style;

public class TextBlockStyle 
implements MetricAffectingAttribute {
	
	private Integer mStyle;
	
	public TextBlockStyle(Integer style) {
		mStyle = style;
	}

	public Integer getValue() {
		return mStyle;
	}

	public boolean updateDrawState(InkPaint paint) {
		return false;
	}

	public boolean isNeedLayout() {
		return false;
	}
	
	@Override
	public int hashCode() {
		return mStyle == null ? 0 : mStyle.hashCode();
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;

		if (object != null && object instanceof TextBlockStyle) {
			TextBlockStyle style = (TextBlockStyle) object;
			// A null style matches only another null style, and both hash to 0, so equal instances
			// land in the same bucket.
			if (getValue() == null ? style.getValue() == null : getValue().equals(style.getValue())) {
				result = true;
			}
		}

		return result;
	}
}
