/*
 * Marks characters as visible or invisible as a character style that never changes the paint but
 * always requests layout.
 */
package com.elnovex.eink.style;

public class Visibility 
implements CharacterStyle, UpdateAppearance {
	
	public static final int VISIBILITY_INVISIBLE	= 0;
	public static final int VISIBILITY_VISIBLE	= 1;

	private final int mVisibility;

	public Visibility(int visibility) {
		// Any int is accepted; only 0 and 1 have named constants.
		mVisibility = visibility;
	}

	public int getValue() {
		return mVisibility;
	}

	public boolean updateDrawState(InkPaint paint) {
		return false;
	}

	public boolean isNeedLayout() {
		return true;
	}
	
	@Override
	public int hashCode() {
		// Uses the visibility code itself as the hash, so invisible and visible hash to 0 and 1.
		return mVisibility;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;

		if (object != null && object instanceof Visibility) {
			Visibility style = (Visibility) object;
			if (getValue() == style.getValue()) {
				result = true;
			}
		}

		return result;
	}
}
