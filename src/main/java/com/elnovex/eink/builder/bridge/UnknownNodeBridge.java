/*
 * Keeps elements with local name 32512 by wrapping the source element in an UnknownNode on read
 * and handing back that node's element on write.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.UnknownNode;

public class UnknownNodeBridge extends AbstractBridge {

    @Override
    public int getLocalName() {
        return 32512;
    }

    @Override
    public GraphicsNode buildGraphicsNode(GraphicsNode dest, Element source) {
        return dest == null ? new UnknownNode(source) : dest;
    }

    @Override
    public Element buildElement(Document doc, GraphicsNode source) {
        // The source must be an UnknownNode. The element comes from the node, not from doc, which
        // goes unused here.
        return ((UnknownNode) source).getElement();
    }

}
