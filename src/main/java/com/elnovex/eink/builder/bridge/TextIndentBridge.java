/*
 * Converts between a TextIndent attribute and a float DOM value under local name 800.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.FloatValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.style.TextIndent;

public class TextIndentBridge extends AbstractBridge {

    @Override
    public int getLocalName() {
        return 800;
    }

    @Override
    public Value buildValue(Object attribute) {
        FloatValue value;
        if (attribute == null) {
            value = null;
        } else {
            TextIndent indent = (TextIndent) attribute;
            // Any non-null attribute must be a TextIndent, or this cast throws.
            value = new FloatValue(indent.getValue());
        }

        return value;
    }

    @Override
    public Object buildAttribute(Value value) {
        // A missing value reads as indent 0: null -> TextIndent(0).
        return new TextIndent(value == null ? 0 : value.getFloat());
    }

}
