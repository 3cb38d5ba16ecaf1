/*
 * TextPaint that also carries a layout rect, a font name and a screen density, and scales every
 * text size by a density shared across all instances.
 */
package com.elnovex.eink.style;

import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

public class InkPaint extends TextPaint {
    private static final String DEFAULT_TYPEFACE = "DroidSansFallback.ttf";
    private static final float SPACING_BOTTOM = 0.2f;
    /**
     * Every paint starts with this same RectF instance.
     */
    private static final RectF DEFAULT_LAYOUT_RECT = new RectF(0, 0, 0, 0);
    /**
     * Shared by all instances. setScreenDensity and the InkPaint copy constructor both overwrite
     * it, so the last call decides how every paint scales its text.
     */
    public static float SCREEN_DENSITY = 1.0f;

    public RectF mLayoutRect = DEFAULT_LAYOUT_RECT;
    public String mFontName = DEFAULT_TYPEFACE;
    public float mScreenDensity = 1.0f;

    public InkPaint() {
        super();
    }

    public InkPaint(int paint) {
        super(paint);
    }

    public InkPaint(Paint paint) {
        super(paint);

        if (paint instanceof InkPaint) {
            InkPaint p = (InkPaint) paint;
            mLayoutRect = p.mLayoutRect;
            mFontName = p.mFontName;
            mScreenDensity = p.mScreenDensity;
            SCREEN_DENSITY = mScreenDensity;
        }
    }
    
    @Override
    public void setTextSize(float textSize) {
    	// Example: with density 2, setTextSize(12) stores 24.
    	super.setTextSize(textSize * SCREEN_DENSITY);
    }

    public float getTextHeight() {
        // Sum of the ascent and descent magnitudes, without leading.
        float textHeight = Math.abs(getFontMetrics().ascent) + Math.abs(getFontMetrics().descent);
        return textHeight ;
    }

    public float getTextSpacingBottom() {
        return SPACING_BOTTOM;
    }

    public float getScreenDensity() {
        return mScreenDensity;
    }

    public void setScreenDensity(float density) {
    	SCREEN_DENSITY = density;
    	mScreenDensity = density;
    }
}
