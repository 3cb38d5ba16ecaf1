/*
 * Converts between a StrokeWidth style attribute and a float DOM value under local name 656, in
 * both directions.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.FloatValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.style.StrokeWidth;

public class StrokesWidthBridge extends AbstractBridge {

    @Override
    public int getLocalName() {
        return 656;
    }

    @Override
    public Value buildValue(Object attribute) {
        FloatValue value;
        if (attribute == null) {
            value = null;
        } else {
            // Any non-null attribute must be a StrokeWidth, or this cast throws
            // ClassCastException.
            StrokeWidth width = (StrokeWidth) attribute;
            value = new FloatValue(width.getValue());
        }

        return value;
    }

    @Override
    public Object buildAttribute(Value value) {
        // A missing value reads back as width 0 rather than null, so null attribute -> null value
        // -> StrokeWidth(0).
        return new StrokeWidth(value == null ? 0 : value.getFloat());
    }
}
