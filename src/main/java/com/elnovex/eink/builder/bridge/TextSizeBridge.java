/*
 * Converts between a TextSize attribute and a float DOM value under local name 704.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.FloatValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.style.TextSize;

public class TextSizeBridge extends AbstractBridge {

	@Override
	public int getLocalName() {
		return 704;
	}

	@Override
	public Value buildValue(Object attribute) {
		FloatValue value;
		if (attribute == null) {
			value = null;
		} else {
			TextSize size = (TextSize) attribute;
			value = new FloatValue(size.getValue());
		}
		return value;
	}

	@Override
	public Object buildAttribute(Value value) {
		// A missing value reads as size 0 rather than null.
		return new TextSize(value == null ? 0 : value.getFloat());
	}

}
