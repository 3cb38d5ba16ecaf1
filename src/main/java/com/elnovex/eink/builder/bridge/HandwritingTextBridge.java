/*
 * Bridge for local name 2272. Reading reuses the supplied node or creates a new strokes text node.
 * Writing emits an element that has only its name, with no attributes or children.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;

public class HandwritingTextBridge extends AbstractBridge {
    @Override
    public int getLocalName() {
        return 2272;
    }

    @Override
    public GraphicsNode buildGraphicsNode(GraphicsNode dest, Element source) {
        return dest == null ? GraphicsNodeFactory.newStrokesTextNode() : dest;
    }

    @Override
    public Element buildElement(Document doc, GraphicsNode source) {
        return doc.createElement(getLocalName());
    }
}
