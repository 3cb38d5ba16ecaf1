/*
 * Passes attributes with local name 1792 through as their raw DOM value, wrapping it on read and
 * unwrapping it on write.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.Value;
import com.elnovex.eink.style.UnknownAttribute;

public class UnknownAttributeBridge extends AbstractBridge {

    @Override
    public int getLocalName() {
        return 1792;
    }

    @Override
    public Value buildValue(Object attribute) {
        return attribute == null ? null : ((UnknownAttribute) attribute).getValue();
    }

    @Override
    public UnknownAttribute buildAttribute(Value value) {
        // The wrapper is built with the fixed id 688 and the value as given, including null.
        return new UnknownAttribute(688, value);
    }

}
