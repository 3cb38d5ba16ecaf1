/*
 * Carries the default line height as a float value under local name 80. A null attribute gives a
 * null value, and a null value gives a height of 0f. SpanText5Bridge also reads attribute 80 as a
 * float, using it as the bottom edge of its blocks.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.FloatValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.style.DefaultLineHeight;

public class DefaultLineHeightBridge extends AbstractBridge {
    @Override
    public int getLocalName() {
        return 80;
    }

    @Override
    public Value buildValue(Object attribute) {
        FloatValue value = null;

        if (attribute != null) {
            DefaultLineHeight height = (DefaultLineHeight)attribute;
            value = new FloatValue(height.getValue());
        }

        return value;
    }

    @Override
    public Object buildAttribute(Value value) {
        DefaultLineHeight height = new DefaultLineHeight(
                value == null ? 0f : value.getFloat());
        return height;
    }
}
