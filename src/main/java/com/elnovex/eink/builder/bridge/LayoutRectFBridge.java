/*
 * Converts a layout rectangle to a value through ValueUtils and back, under local name 112. A null
 * rectangle gives a null value, and a null value gives an empty RectF. Other bridges read
 * attribute 112 directly as a float array.
 */
package com.elnovex.eink.builder.bridge;

import android.graphics.RectF;

import com.elnovex.dom.Value;
import com.elnovex.eink.style.LayoutRectF;
import com.elnovex.util.ValueUtils;

public class LayoutRectFBridge extends AbstractBridge {
    @Override
    public int getLocalName() {
        return 112;
    }

    @Override
    public Value buildValue(Object attribute) {
        Value value = null;

        if (attribute != null) {
            LayoutRectF width = (LayoutRectF)attribute;
            value = ValueUtils.toValue(width.getValue());
        }

        return value;
    }

    @Override
    public Object buildAttribute(Value value) {
        Object object = new LayoutRectF(value == null ? new RectF()
                : ValueUtils.toRectF(value));
        return object;
    }
}
