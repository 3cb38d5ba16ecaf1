/*
 * Does the same RectF round trip as the layout rectangle, for padding under local name 128. Null
 * padding gives a null value, and a null value gives padding of an empty RectF.
 */
package com.elnovex.eink.builder.bridge;

import android.graphics.RectF;

import com.elnovex.dom.Value;
import com.elnovex.eink.style.Padding;
import com.elnovex.util.ValueUtils;

public class PaddingBridge extends AbstractBridge {
    @Override
    public int getLocalName() {
        return 128;
    }

    @Override
    public Value buildValue(Object attribute) {
        Value value = null;

        if (attribute != null) {
            Padding padding = (Padding) attribute;
            value = ValueUtils.toValue(padding.getValue());
        }

        return value;
    }

    @Override
    public Object buildAttribute(Value value) {
        Object object = new Padding(value == null ? new RectF() : 
                                    ValueUtils.toRectF(value));
        return object;
    }
}
