/*
 * TextBlockNodeRI sets this to its layout width minus the horizontal padding, and a new value
 * requires layout.
 */
package com.elnovex.eink.style;

/**
 * Layout width available to a paragraph.
 */
public class ParagraphLayoutWidth implements MetricAffectingAttribute {
	
	private float mLayoutWidth;
	
	public ParagraphLayoutWidth(float width) {
		mLayoutWidth = width;
	}
	
	public float getValue() {
		return mLayoutWidth;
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
        // The two float zeros share one hash, matching == in equals.
        return Float.floatToIntBits(mLayoutWidth == 0.0f ? 0.0f : mLayoutWidth);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof ParagraphLayoutWidth){
        	ParagraphLayoutWidth style = (ParagraphLayoutWidth)obj;
            return (getValue() == style.getValue());
        }
        return false;
    }
}
