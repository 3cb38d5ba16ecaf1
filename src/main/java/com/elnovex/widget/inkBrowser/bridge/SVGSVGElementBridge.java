/*
 * Maps a root canvas element to a CanvasGraphicsNode and keeps the node's document rectangle in
 * step with the element's attribute 112, in both directions. createGraphicsNode builds the node
 * through the group bridge and then reads the attribute into it. buildElement writes the rectangle
 * back on save, and onMutation rewrites the attribute after a type-2 event that the group bridge
 * did not handle.
 */
package com.elnovex.widget.inkBrowser.bridge;

import android.graphics.RectF;

import com.elnovex.dom.Element;
import com.elnovex.dom.Value;
import com.elnovex.widget.inkBrowser.gvt.CanvasGraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.MutationEvent;

public class SVGSVGElementBridge extends SVGGElementBridge {

    @Override
    public int getLocalName() {
        return 2048;
    }

    @Override
    public int getNodeType() {
        return 4;
    }

    @Override
    public Bridge getInstance() {
        return new SVGSVGElementBridge();
    }

    @Override
    protected GraphicsNode instantiateGraphicsNode() {
        return new CanvasGraphicsNode();
    }

    @Override
    public GraphicsNode createGraphicsNode(BridgeContext ctx, Element e) {
        CanvasGraphicsNode cgn = (CanvasGraphicsNode) super.createGraphicsNode(ctx, e);
        // If this value is null or is not of type 11, convertRectF returns null and the node gets
        // a null rectangle. A type-11 value is returned in SVGUtilities' shared RectF, which later
        // conversions overwrite.
        Value value = e.getAttribute(112);
        cgn.setDocumentRect(SVGUtilities.convertRectF(value));
        return cgn;
    }

    @Override
    public boolean onMutation(MutationEvent event) {
        // A mutation the group bridge already handled counts as consumed and ends processing here.
        if (super.onMutation(event)) {
            return true;
        }

        if (event.getEventType() != 2) {
            return false;
        }

        boolean used = false;
        CanvasGraphicsNode node = (CanvasGraphicsNode) event.getTargetNode();
        Element e = mBridgeContext.getElement(node);
        switch (event.getAttrName()) {
            case 112:
                e.setAttribute(112, SVGUtilities.convertRectF(node
                        .getDocumentRect()));
                used = true;
                break;
        }
        return used;
    }

    @Override
    public void buildElement(BridgeContext ctx, GraphicsNode node, Element e) {
        super.buildElement(ctx, node, e);
        CanvasGraphicsNode canvasNode = (CanvasGraphicsNode) node;
        RectF svgRect = canvasNode.getDocumentRect();
        // A null rectangle leaves attribute 112 unset instead of writing null.
        if (svgRect != null) {
            e.setAttribute(112, SVGUtilities.convertRectF(svgRect));
        }
    }
}
