/*
 * Converts an audio status to an int value and back, under local name 832. A null status gives
 * null, and a null value builds a status with 0.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.IntValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.style.AudioStatus;

/**
 * The bridge class for {@link AudioStatus}.
 * 
 */
public class AudioStatusBridge extends AbstractBridge {
    public int getLocalName() {
        return 832;
    }

    @Override
    public Value buildValue(Object attribute) {
        IntValue value = null;

        if (attribute != null) {
            AudioStatus audioStatus = (AudioStatus) attribute;
            value = new IntValue(audioStatus.getValue());
        }

        return value;
    }

    @Override
    public Object buildAttribute(Value value) {
        AudioStatus style = new AudioStatus(value == null ? 0 : value.getInt());
        return style;
    }
}
