/*
 * Converts a paragraph alignment span to an int value and back, under local name 272. A null span
 * gives a null value, and a null value gives a span built with 0.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.IntValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.style.ParagraphAlignmentSpan;

public class AlignmentSpanBridge extends AbstractBridge {
    @Override
    public int getLocalName() {
        return 272;
    }

    @Override
    public Value buildValue(Object attribute) {
        IntValue value = null;

        if (attribute != null) {
            // The cast throws ClassCastException if the attribute is not a ParagraphAlignmentSpan.
            ParagraphAlignmentSpan span = (ParagraphAlignmentSpan)attribute;
            value = new IntValue(span.getValue());
        }

        return value;
    }

    @Override
    public Object buildAttribute(Value value) {
        ParagraphAlignmentSpan span = new ParagraphAlignmentSpan(
                value != null ? value.getInt() : 0);
        return span;
    }
}
