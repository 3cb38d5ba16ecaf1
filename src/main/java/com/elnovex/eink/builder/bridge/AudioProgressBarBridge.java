/*
 * Stores an audio progress bar as one int under local name 864. Rebuilding passes that int, or 0
 * for a null value, to the AudioProgressBar constructor.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.IntValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.style.AudioProgressBar;

/**
 * The bridge class for {@link AudioProgressBar}.
 * 
 */
public class AudioProgressBarBridge extends AbstractBridge {
    public int getLocalName() {
        return 864;
    }

    @Override
    public Value buildValue(Object attribute) {
        IntValue value = null;

        if (attribute != null) {
            AudioProgressBar audioProgressBar = (AudioProgressBar) attribute;
            // Only getMax() is written, and buildAttribute hands that number back to the
            // constructor.
            value = new IntValue(audioProgressBar.getMax());
        }

        return value;
    }

    @Override
    public Object buildAttribute(Value value) {
        AudioProgressBar style = new AudioProgressBar(value == null ? 0 : value
                .getInt());
        return style;
    }
}
