/*
 * Holds a float indent as a paragraph style that always requests layout. equals compares the
 * indent with ==, and hashCode folds -0.0f into 0.0f to agree with it.
 */
package com.elnovex.eink.style;

public class TextIndent implements ParagraphStyle {

	private float mIndent;

	public TextIndent(float indent) {
		mIndent = indent;
	}

	public float getValue() {
		return mIndent;
	}

	public boolean isNeedLayout() {
		return true;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(mIndent == 0.0f ? 0.0f : mIndent);
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;

		if (object != null && object instanceof TextIndent) {
			TextIndent style = (TextIndent) object;
			if (getValue() == style.getValue()) {
				result = true;
			}
		}

		return result;
	}
}
