/*
 * Converts between a TextBlockStyle attribute and an int DOM value under local name 816, mirroring
 * the other int-valued bridges.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.IntValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.style.TextBlockStyle;

public class TextBlockStyleBridge extends AbstractBridge {

    @Override
    public int getLocalName() {
        return 816;
    }

    @Override
    public Value buildValue(Object attribute) {
        IntValue value;
        if (attribute == null) {
            value = null;
        } else {
            TextBlockStyle textBT = (TextBlockStyle) attribute;
            value = new IntValue(textBT.getValue());
        }

        return value;
    }

    @Override
    public Object buildAttribute(Value value) {
        // Null reads back as style 0, so a round trip null attribute -> null value ->
        // TextBlockStyle(0) does not restore null.
        return new TextBlockStyle(value == null ? 0 : value.getInt());
    }
}
