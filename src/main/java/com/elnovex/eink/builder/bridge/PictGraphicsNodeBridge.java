/*
 * Bridge for local name 2288. Reading reuses dest or creates a strokes text node, and writing
 * produces a bare element with no attributes.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;

public class PictGraphicsNodeBridge extends AbstractBridge {
    @Override
    public int getLocalName() {
        return 2288;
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
