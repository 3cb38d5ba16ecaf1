/*
 * Immutable text color attribute that applies its color to the paint and needs no layout. The
 * color int serves directly as the hash.
 */
package com.elnovex.eink.style;

public class ForegroundColor implements CharacterStyle, UpdateAppearance {
    private final int mColor;

    public ForegroundColor(int color) {
        mColor = color;
    }

    public int getValue() {
        return mColor;
    }

    @Override
    public boolean updateDrawState(InkPaint drawState) {
        // Reports a change every time, even when the paint already has this color.
        drawState.setColor(mColor);
        return true;
    }

    @Override
    public boolean isNeedLayout() {
        return false;
    }

    @Override
    public int hashCode() {
        return mColor;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof  ForegroundColor){
            ForegroundColor style = (ForegroundColor)obj;
            return (getValue() == style.getValue());
        }
        return false;
    }
}
