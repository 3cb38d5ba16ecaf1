/*
 * Maps elements with local name 2304 to span-text graphics nodes and back. Reading creates a fresh
 * node only when no destination is supplied, and writing returns an element from the document with
 * nothing added to it.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;

public class SpanTextBridge extends AbstractBridge {

    @Override
    public int getLocalName() {
        return 2304;
    }

    @Override
    public GraphicsNode buildGraphicsNode(GraphicsNode dest, Element source) {
        // A supplied destination is returned unchanged, so this method reads none of the source
        // element's attributes or children.
        return dest == null ? GraphicsNodeFactory.newSpanTextNode() : dest;
    }

    @Override
    public Element buildElement(Document doc, GraphicsNode source) {
        Element e = doc.createElement(getLocalName());

        return e;
    }

}
