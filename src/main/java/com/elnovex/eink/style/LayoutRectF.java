/*
 * Wraps the rect a node is laid out in. Applying it stores that rect on the paint, and a change to
 * it requires layout.
 */
package com.elnovex.eink.style;

import android.graphics.RectF;

public class LayoutRectF implements MetricAffectingAttribute {

    private final RectF mRect;

    public LayoutRectF(RectF rect) {
        mRect = rect;
    }

    public RectF getValue() {
        return mRect;
    }

    @Override
    public boolean updateDrawState(InkPaint drawState) {
        // Compares references, so it returns true only when a different RectF object is stored.
        if (drawState.mLayoutRect != mRect) {
            drawState.mLayoutRect = mRect;
            return true;
        } else {
            return false;
        }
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
        if(obj!=null && obj instanceof LayoutRectF){
            LayoutRectF style = (LayoutRectF)obj;
            RectF rectf = getValue();
            RectF sRectf = style.getValue();
            // Each rect containing the other means, for non-empty rects, that all four edges
            // match.
            return (rectf.contains(sRectf) && sRectf.contains(rectf));
        }
        return false;
    }
}
