/*
 * Converts between a TextBlockBackground style attribute and an int DOM value under local name
 * 240. A null attribute writes no value, and a null value reads back as background 0.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.IntValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.style.TextBlockBackground;

public class TextBlockBackgroundBridge extends AbstractBridge {

    @Override
    public int getLocalName() {
        return 240;
    }

    @Override
    public Value buildValue(Object attribute) {
        IntValue value;
        if (attribute == null) {
            value = null;
        } else {
            // Any non-null attribute must be a TextBlockBackground, or this cast throws.
            TextBlockBackground textBG = (TextBlockBackground) attribute;
            value = new IntValue(textBG.getValue());
        }

        return value;
    }

    @Override
    public Object buildAttribute(Value value) {
        return new TextBlockBackground(value == null ? 0 : value.getInt());
    }
    
}
