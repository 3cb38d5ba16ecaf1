/*
 * Bridge for local name 2112. Reading reuses the supplied node or makes a new paragraph node.
 * Writing produces an element with only its name; no attributes move in either direction.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;

public class ParagraphNodeBridge extends AbstractBridge {    
    @Override
    public int getLocalName() {
        return 2112;
    }

    @Override
    public GraphicsNode buildGraphicsNode(GraphicsNode dest, Element source) {
        return dest == null ? GraphicsNodeFactory.newParagraphNode() : dest;
    }

    @Override
    public Element buildElement(Document doc, GraphicsNode source) {
        return doc.createElement(getLocalName());
    }
}
