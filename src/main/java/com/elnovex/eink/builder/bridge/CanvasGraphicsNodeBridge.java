/*
 * Converts a canvas node to an element with local name 2048 and back. Reading takes the canvas
 * size from the float array under attribute 112. Writing records 0, 0, width, height under 112
 * only when the node has no LayoutRectF. When it has one, an empty rectangle from that LayoutRectF
 * is filled in place with the canvas bounds.
 */
package com.elnovex.eink.builder.bridge;

import android.graphics.RectF;

import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.dom.FloatArrayValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.data.CanvasGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.impl.CanvasGraphicsNodeImpl;
import com.elnovex.eink.style.LayoutRectF;

public class CanvasGraphicsNodeBridge extends AbstractBridge {
    @Override
    public int getLocalName() {
        return 2048;
    }

    @Override
    public GraphicsNode buildGraphicsNode(GraphicsNode dest, Element source) {
        // Always builds a fresh node; dest is ignored.
        CanvasGraphicsNode node = new CanvasGraphicsNodeImpl();
        
        Value v = source.getAttribute(112);
        if (v != null) {
            // Needs at least four floats. Slots 2 and 3 are taken as width and height, which
            // matches the 0, 0, width, height layout buildElement writes. For example, {0, 0, 800,
            // 600} gives an 800 by 600 canvas.
            float[] rect = v.getFloatArray();
            node.setCanvasSize(rect[2], rect[3]);
        }
        
        return node;
    }

    @Override
    public Element buildElement(Document doc, GraphicsNode source) {
        Element element = doc.createElement(getLocalName());
        CanvasGraphicsNode node = (CanvasGraphicsNode)source;
        Object rc = node.getAttribute(LayoutRectF.class);
        
        if (rc != null) {
            LayoutRectF r = (LayoutRectF)rc;
            RectF t = r.getValue();
            // An empty rectangle such as 0,0,0,0 gets the canvas bounds. This branch sets no
            // attribute on the element.
            if (t.isEmpty()) {
                t.left = 0;
                t.top = 0;
                t.right = node.getCanvasWidth();
                t.bottom = node.getCanvasHeight();
            }
        } else {
            float[] rect = new float[] {
                0, 0, node.getCanvasWidth(), node.getCanvasHeight()
            };
            element.setAttribute(112, new FloatArrayValue(rect));
        }
        
        return element;
    }
}
