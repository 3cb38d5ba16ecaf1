/*
 * Immutable stroke width attribute that leaves the paint untouched and needs layout. Equality uses
 * float ==, and the hash treats both zeros alike.
 */
package com.elnovex.eink.style;

/**
 * Stroke width of renderer.
 */
public class StrokeWidth implements MetricAffectingAttribute {

	private final float mWidth;

	public StrokeWidth(float width) {
		mWidth = width;
	}

	public float getValue() {
		return mWidth;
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
        // Example: 0.0f and -0.0f compare equal, and both hash as the bits of 0.0f.
        return Float.floatToIntBits(mWidth == 0.0f ? 0.0f : mWidth);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof StrokeWidth){
        	StrokeWidth style = (StrokeWidth)obj;
            return (getValue() == style.getValue());
        }
        return false;
    }
}
