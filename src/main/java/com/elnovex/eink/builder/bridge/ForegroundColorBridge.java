/*
 * Converts a foreground color to an int value and back, under local name 256. Null maps to null in
 * one direction and to color 0 in the other.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.IntValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.style.ForegroundColor;

public class ForegroundColorBridge extends AbstractBridge {
    @Override
    public int getLocalName() {
        return 256;
    }
    
    @Override
    public Value buildValue(Object attribute) {
        IntValue value = null;

        if (attribute != null) {
            ForegroundColor fcolor = (ForegroundColor) attribute;
            value = new IntValue(fcolor.getValue());
        }

        return value;
    }

    /**
     * Narrows the return type to ForegroundColor, which still satisfies the Object return declared
     * by the interface.
     */
    @Override
    public ForegroundColor buildAttribute(Value value) {
        return new ForegroundColor(value == null ? 0 : value.getInt());
    }
}
