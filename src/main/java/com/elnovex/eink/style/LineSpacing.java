/*
 * Wraps a line spacing amount as an attribute that leaves the paint untouched but needs layout.
 * The floats are compared with ==.
 */
package com.elnovex.eink.style;

public class LineSpacing implements MetricAffectingAttribute {
    private float mLineSpacing;

    public LineSpacing(float spacing){
        mLineSpacing = spacing;
    }

    public float getValue(){
        return mLineSpacing;
    }


    @Override
    public boolean updateDrawState(InkPaint drawState) {
        return false;
    }

    /**
     *
     * @return  是否需要重布局
     */
    @Override
    public boolean isNeedLayout() {
        return true;
    }

    @Override
    public int hashCode() {
        // -0.0f is folded into 0.0f, so both zeros, which are equal under ==, share one hash.
        return Float.floatToIntBits(mLineSpacing == 0.0f ? 0.0f : mLineSpacing);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof LineSpacing){
            LineSpacing style = (LineSpacing)obj;
            return (getValue() == style.getValue());
        }
        return false;
    }
}
