/*
 * Wraps a default line height as an attribute that leaves the paint alone but reports that layout
 * is needed. Equality compares the floats directly.
 */
package com.elnovex.eink.style;

public class DefaultLineHeight implements MetricAffectingAttribute {
    private float mLineHeight;

    public DefaultLineHeight (float spacing){
        mLineHeight = spacing;
    }

    public float getValue(){
        return mLineHeight;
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
        // Mapping -0.0f to 0.0f keeps the hash the same for the two zeros, which == treats as
        // equal.
        return Float.floatToIntBits(mLineHeight == 0.0f ? 0.0f : mLineHeight);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof DefaultLineHeight){
            DefaultLineHeight style = (DefaultLineHeight)obj;
            return (getValue() == style.getValue());
        }
        return false;
    }
}
