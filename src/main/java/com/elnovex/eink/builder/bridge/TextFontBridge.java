/*
 * Converts between a TextFont attribute and a char-array DOM value under local name 688. Reading a
 * missing value falls back to a fixed font file name.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.CharArrayValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.style.TextFont;

public class TextFontBridge extends AbstractBridge {

	@Override
	public int getLocalName() {
		return 688;
	}

	@Override
	public Value buildValue(Object attribute) {
		CharArrayValue value;
		if (attribute == null) {
			value = null;
		} else {
			TextFont font = (TextFont) attribute;
			value = new CharArrayValue(font.getValue().toCharArray());
		}
		return value;
	}

	@Override
	public Object buildAttribute(Value value) {
		// Any non-null value must be a CharArrayValue, and its toString result is taken as the
		// font name.
		return new TextFont(value == null ? "DroidSansFallback.ttf" : ((CharArrayValue) value).toString());
	}

}
