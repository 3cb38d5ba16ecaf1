/*
 * Holds padding as a RectF whose left, top, right and bottom give each side's inset. It leaves the
 * paint untouched and needs layout.
 */
package com.elnovex.eink.style;

import android.graphics.RectF;

public class Padding implements MetricAffectingAttribute {
    private final RectF mRect;
    
    public Padding(RectF rect){
        // The rect is stored and returned as given, so changing it later changes this padding.
        mRect = rect;
    }
    
    public RectF getValue(){
        return mRect;
    }
    @Override
    public boolean updateDrawState(InkPaint drawState) {
        return  false;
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
        return mRect.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof  Padding){
            Padding style = (Padding)obj;
            RectF rectf = getValue();
            RectF sRectf = style.getValue();
            // Mutual containment means, for non-empty rects, that all four values match.
            return (rectf.contains(sRectf) && sRectf.contains(rectf));
        }
        return false;
    }
}
