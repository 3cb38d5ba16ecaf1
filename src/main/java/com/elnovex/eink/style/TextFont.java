/*
 * Names a font as a metric-affecting attribute. updateDrawState loads the matching Typeface
 * through TypefaceUtils and puts it on the InkPaint. isNeedLayout always asks for layout.
 */
package com.elnovex.eink.style;

import android.graphics.Typeface;

public class TextFont 
implements MetricAffectingAttribute {
	
	private String mFontName;
	
	public TextFont(String fontName) {
		mFontName = fontName;
	}
	
	public String getValue() {
		return mFontName;
	}

	public boolean updateDrawState(InkPaint paint) {
		boolean redrawNeeded = false;
		// When the paint already holds this same name reference, the typeface lookup is skipped
		// and false is returned.
		if (paint.mFontName != mFontName) {
			paint.mFontName = mFontName;
			// getTypeface yields null when the font file is missing or fails to load, and that
			// null is passed on as is.
			Typeface fontface = TypefaceUtils.getTypeface(mFontName);
			paint.setTypeface(fontface);
			redrawNeeded = true;
		}
		return redrawNeeded;
	}

	public boolean isNeedLayout() {
		return true;
	}
	
	@Override
	public int hashCode() {
		return mFontName.hashCode();
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;

		if (object != null && object instanceof TextFont) {
			TextFont style = (TextFont) object;
			if (getValue().equals(style.getValue())) {
				result = true;
			}
		}

		return result;
	}
}
