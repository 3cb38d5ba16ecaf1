/*
 * Converts between a document element and the TextLayerNode that holds layer-wide font, spacing
 * and page settings, and keeps the element's children in step with the node's children.
 * createGraphicsNode reads the settings with defaults and registers the node on the BridgeContext.
 * buildElement writes every setting back unconditionally. onMutation handles attribute changes and
 * two kinds of child events, returning true for each of them.
 */
package com.elnovex.widget.inkBrowser.bridge;

import com.elnovex.dom.Element;
import com.elnovex.dom.Value;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.MutationEvent;
import com.elnovex.widget.inkBrowser.gvt.TextLayerNode;

public class TextLayerBridge extends AbstractGraphicsNodeBridge {
    public TextLayerBridge() {
    }
    
    public int getLocalName() {
        return 2176;
    }
    
    public int getNodeType() {
        return 6;
    }
    
    protected GraphicsNode instantiateGraphicsNode() {
        return new TextLayerNode();
    }

    public boolean isComposite() {
        return true;
    }
    
    @Override
    public GraphicsNode createGraphicsNode(BridgeContext ctx, Element e) {
        TextLayerNode layerNode = (TextLayerNode) super.createGraphicsNode(ctx, e);
        if (layerNode != null) {
            // Font
            Value value = e.getAttribute(688);
            if (value != null) {
                layerNode.setFontFamily(SVGUtilities.convertString(value));
            }
            layerNode.setFontSize(SVGUtilities.convertFloat(e.getAttribute(704), 16));
            layerNode.setFontStyle(SVGUtilities.convertInt(e.getAttribute(720), 0));
            layerNode.setSpacingMult(SVGUtilities.convertFloat(e.getAttribute(432), 1.3f));
            layerNode.setSpacingAdd(SVGUtilities.convertFloat(e.getAttribute(448), 3));
            layerNode.setAscent(SVGUtilities.convertFloat(e.getAttribute(464), 0));
            
            // Page padding and size
            layerNode.setPadding(SVGUtilities.convertRectF(e.getAttribute(784)));
            layerNode.setPageHeight(SVGUtilities.convertFloat(e.getAttribute(960), 0));
            layerNode.setPageWidth(SVGUtilities.convertFloat(e.getAttribute(944), 0));
        }
        
        // The node is registered on the context even when the superclass returned null, in which
        // case null is stored.
        ctx.setTextLayerNode(layerNode);
        return layerNode;
    }

    @Override
    public void buildElement(BridgeContext bridgeContext, GraphicsNode node, Element e) {
        // Unlike the other text bridges, every setting is written, defaults included, so rereading
        // the element yields the same values whichever way they were reached.
        super.buildElement(bridgeContext, node, e);
        
        TextLayerNode layerNode = (TextLayerNode) node;
        e.setAttribute(688, SVGUtilities.convertString(layerNode.getFontFamily()));
        e.setAttribute(704, SVGUtilities.convertFloat(layerNode.getFontSize()));
        e.setAttribute(720, SVGUtilities.convertInt(layerNode.getFontStyle()));
        e.setAttribute(432, SVGUtilities.convertFloat(layerNode.getSpacingMult()));
        e.setAttribute(448, SVGUtilities.convertFloat(layerNode.getSpacingAdd()));
        e.setAttribute(464, SVGUtilities.convertFloat(layerNode.getAscent()));
        e.setAttribute(784, SVGUtilities.convertRectF(layerNode.getPadding()));
        e.setAttribute(960, SVGUtilities.convertFloat(layerNode.getPageHeight()));
        e.setAttribute(944, SVGUtilities.convertFloat(layerNode.getPageWidth()));
    }

    @Override
    public boolean onMutation(MutationEvent evt) {
        if (super.onMutation(evt)) {
            return false;
        }
        
        int type = evt.getEventType();
        int attrName = evt.getAttrName();
        TextLayerNode layerNode = (TextLayerNode) evt.getTargetNode();
        // The element is looked up before the type is checked, so all three branches can use it.
        Element e = mBridgeContext.getElement(layerNode);
        
        if (type == 2) {
            switch (attrName) {
            case 688:
                e.setAttribute(attrName, SVGUtilities.convertString(layerNode.getFontFamily()));
                break;
            case 704:
                e.setAttribute(attrName, SVGUtilities.convertFloat(layerNode.getFontSize()));
                break;
            case 720:
                e.setAttribute(attrName, SVGUtilities.convertInt(layerNode.getFontStyle()));
                break;
            case 432:
                e.setAttribute(attrName, SVGUtilities.convertFloat(layerNode.getSpacingMult()));
                break;
            case 448:
                e.setAttribute(attrName, SVGUtilities.convertFloat(layerNode.getSpacingAdd()));
                break;
            case 464:
                e.setAttribute(attrName, SVGUtilities.convertFloat(layerNode.getAscent()));
                break;
            case 784:
                e.setAttribute(attrName, SVGUtilities.convertRectF(layerNode.getPadding()));
                break;
            case 944:
                e.setAttribute(attrName, SVGUtilities.convertFloat(layerNode.getPageWidth()));
                break;
            case 960:
                e.setAttribute(attrName, SVGUtilities.convertFloat(layerNode.getPageHeight()));
                break;
            }
            return true;
        } else if (type == 0) {
            GraphicsNode node = evt.getRelatedNode();
            mBridgeContext.getGVTBuilder().buildElement(mBridgeContext, node, e);
            return true;
        } else if (type == 1) {
            GraphicsNode node = evt.getRelatedNode();
            Element ec = mBridgeContext.getElement(node);
            if (ec != null) {
                e.remove(ec);
                mBridgeContext.unbind(ec);
            }
            return true;
        }
        
        return false;
    }
}
