/*
 * Maps an audio duration to an int value and back, under local name 848. buildValue returns null
 * for a null attribute, and buildAttribute falls back to 0 when the value is null.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.IntValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.style.AudioDuration;

/**
 * The bridge class for {@link AudioDuration}.
 * 
 */
public class AudioDurationBridge extends AbstractBridge {
    /**
     * This is the key BridgeContext uses to file this bridge in its int map.
     */
    public int getLocalName() {
        return 848;
    }

    @Override
    public Value buildValue(Object attribute) {
        IntValue value = null;

        if (attribute != null) {
            AudioDuration audioDuration = (AudioDuration) attribute;
            value = new IntValue(audioDuration.getValue());
        }

        return value;
    }

    @Override
    public Object buildAttribute(Value value) {
        AudioDuration style = new AudioDuration(value == null ? 0 : value
                .getInt());
        return style;
    }
}
