/*
 * Maps elements with local name 2096 to text-block graphics nodes and back. A node is created only
 * when no destination is given, and writing returns an element with nothing added to it.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;

public class TextBlockNodeBridge extends AbstractBridge {

    @Override
    public int getLocalName() {
        return 2096;
    }

    @Override
    public GraphicsNode buildGraphicsNode(
            GraphicsNode dest, Element source) {
        // A supplied destination is returned as is, so none of the source element's data is copied
        // in this method.
        return dest == null ? GraphicsNodeFactory.newTextBlockNode() : dest;
    }

    @Override
    public Element buildElement(Document doc, GraphicsNode source) {
        Element element = doc.createElement(getLocalName());

        return element;
    }

}
