/*
 * Converts shape elements to ShapeNode objects and back, covering four attributes: stroke width
 * (656), stroke color (256), paint style (672) and path (640). Reading happens in buildShape once
 * the node exists. Writing happens in buildElement, which skips default values, and in onMutation,
 * which copies one changed attribute from the node back to its element.
 */
package com.elnovex.widget.inkBrowser.bridge;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.elnovex.dom.Element;
import com.elnovex.dom.PathValue;
import com.elnovex.dom.Value;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.MutationEvent;
import com.elnovex.widget.inkBrowser.gvt.ShapeNode;

public class SVGShapeElementBridge extends AbstractGraphicsNodeBridge {

    @Override
    public int getLocalName() {
        return 2384;
    }

    @Override
    public int getNodeType() {
        return 1;
    }

    @Override
    protected GraphicsNode instantiateGraphicsNode() {
        return new ShapeNode();
    }

    @Override
    public GraphicsNode createGraphicsNode(BridgeContext ctx, Element e) {
        ShapeNode shapeNode = (ShapeNode) super.createGraphicsNode(ctx, e);
        // When the parent returns no node, buildShape is skipped and the null is returned as is.
        if (shapeNode != null) {
            buildShape(ctx, e, shapeNode);
        }
        return shapeNode;
    }

    protected void buildShape(BridgeContext ctx, Element e, ShapeNode node) {
        // Each attribute is optional, and a missing one leaves the ShapeNode's own value in place.
        // A present value of the wrong type falls back to the converter's second argument, so a
        // stroke width that is not a float becomes 1.
        Value v;
        v = e.getAttribute(656);
        if (v != null) {
            node.setStrokeWidth(SVGUtilities.convertFloat(v, 1));
        }
        v = e.getAttribute(256);
        if (v != null) {
            node.setStrokeColor(SVGUtilities.convertInt(v, 0xff000000));
        }

        v = e.getAttribute(672);
        if (v != null) {
            node.setStyle(SVGUtilities.convertPaintStyle(v, ShapeNode.DEFAULT_PAINT_STYLE));
        }

        v = e.getAttribute(640);
        if (v != null) {
            // The value's object is cast straight to Path, so attribute 640 must carry a
            // Path-backed value such as the PathValue that buildElement writes.
            node.setShape((Path) v.getObject());
        }
    }

    @Override
    public Bridge getInstance() {
        return new SVGShapeElementBridge();
    }

    @Override
    public boolean onMutation(MutationEvent event) {
        if (super.onMutation(event)) {
            return false;
        }

        // Only type-2 events are answered; any other type reports the event as unhandled.
        if (event.getEventType() != 2) {
            return false;
        }

        boolean used = false;
        ShapeNode node = (ShapeNode) event.getTargetNode();
        Element e = mBridgeContext.getElement(node);
        switch (event.getAttrName()) {
            case 656:
                e.setAttribute(656, SVGUtilities.convertFloat(node
                        .getStrokeWidth()));
                used = true;
                break;
            case 256:
                e.setAttribute(256, SVGUtilities.convertInt(node.getStrokeColor()));
                used = true;
                break;
            case 672:
                // The style is stored as its enum ordinal, which convertPaintStyle maps back to a
                // Paint.Style on load.
                e.setAttribute(672,
                        SVGUtilities.convertInt(node.getStyle().ordinal()));
                used = true;
                break;
            case 640:
                e.setAttribute(640, new PathValue(node.getShape()));
                used = true;
                break;
            default:
                break;
        }
        return used;
    }

    @Override
    public void buildElement(BridgeContext ctx, GraphicsNode node, Element e) {
        super.buildElement(ctx, node, e);
        ShapeNode shapeNode = (ShapeNode) node;
        float width = shapeNode.getStrokeWidth();
        // Values equal to 1, black or DEFAULT_PAINT_STYLE are left out of the element. On reload,
        // buildShape then keeps whatever a new ShapeNode starts with for those fields.
        if (width != 1.0f) {
            e.setAttribute(656, SVGUtilities.convertFloat(width));
        }
        int value = shapeNode.getStrokeColor();
        if (value != Color.BLACK) {
            e.setAttribute(256, SVGUtilities.convertInt(value));
        }
        Paint.Style style = shapeNode.getStyle();
        value = style.ordinal();
        if (style != ShapeNode.DEFAULT_PAINT_STYLE) {
            e.setAttribute(672, SVGUtilities.convertInt(value));
        }
        Path path = shapeNode.getShape();
        // A null or empty path writes no attribute 640.
        if (path != null && !path.isEmpty()) {
            e.setAttribute(640, new PathValue(shapeNode.getShape()));
        }
    }

}
