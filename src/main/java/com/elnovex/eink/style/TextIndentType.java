/*
 * Tags a paragraph with one of four indent kinds (first-line, hanging, left or right) as a
 * paragraph style that always needs layout.
 */
package com.elnovex.eink.style;

public class TextIndentType implements ParagraphStyle {

	public static final int INDENT_FIRSTLINE	= 1;
	public static final int INDENT_HANGING 		= 2;
	public static final int INDENT_LEFT 		= 3;
	public static final int INDENT_RIGHT 		= 4;

	private int mType;

	public TextIndentType(int type) {
		// The type is stored unchecked, so values outside 1..4 are kept as given.
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public boolean isNeedLayout() {
		return true;
	}

	@Override
	public int hashCode() {
		// The raw type code is its own hash, so equal types hash alike.
		return mType;
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;

		if (object != null && object instanceof TextIndentType) {
			TextIndentType style = (TextIndentType) object;
			if (getType() == style.getType()) {
				result = true;
			}
		}

		return result;
	}
}
