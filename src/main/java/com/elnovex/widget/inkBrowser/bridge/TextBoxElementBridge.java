/*
 * Converts between a document element and a TextBoxNode that holds text-box layout and text.
 * buildShape reads the element's attributes and first child into a new TextBoxNode.TextContent and
 * attaches it to the node. buildElement does the reverse, writing each field back and putting the
 * text into a new child element. onMutation copies one field from the node's TextContent to the
 * bound element after a type 2 event. Reading and writing share the same defaults, so a field left
 * at its default is not written and reads back unchanged.
 */
package com.elnovex.widget.inkBrowser.bridge;

import com.elnovex.dom.Element;
import com.elnovex.dom.Value;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.MutationEvent;
import com.elnovex.widget.inkBrowser.gvt.ShapeNode;
import com.elnovex.widget.inkBrowser.gvt.TextBoxNode;

public class TextBoxElementBridge extends SVGShapeElementBridge {
    public TextBoxElementBridge() {
    }
    
    public int getLocalName() {
        return 2080;
    }
    
    public int getNodeType() {
        return 2;
    }
    
    protected GraphicsNode instantiateGraphicsNode() {
        return new TextBoxNode();
    }
    
    /**
     * Runs the superclass shape build first, then fills a fresh TextContent. Absent attributes
     * leave the edit area, font family and both line arrays null, and leave the numeric fields at
     * the defaults passed to convertFloat and convertInt. For example, with no attribute 704 the
     * font size is 16.
     */
    protected void buildShape(BridgeContext bridgeContext, Element e,
            ShapeNode shapeNode) {
        super.buildShape(bridgeContext, e, shapeNode);
        
        TextBoxNode tbn = (TextBoxNode) shapeNode;
        TextBoxNode.TextContent textContent = new TextBoxNode.TextContent();
        
        // edit area
        Value value = e.getAttribute(112);
        if (value != null) {
            textContent.setEditArea(SVGUtilities.convertRectF(value));
        }
        
        // font family
        value = e.getAttribute(688);
        if (value != null) {
            textContent.mFontFamily = SVGUtilities.convertString(value);
        }
        
        // font size
        value = e.getAttribute(704);
        textContent.mFontSize = SVGUtilities.convertFloat(value, 16);
        
        // font style
        value = e.getAttribute(720);
        textContent.mFontStyle = SVGUtilities.convertInt(value, 0);
        
        // spacing mult
        value = e.getAttribute(432);
        textContent.mSpacingMult = SVGUtilities.convertFloat(value, 1.0f);
        
        // spacing add
        value =  e.getAttribute(448);
        textContent.mSpacingAdd = SVGUtilities.convertFloat(value, 0.0f);
        
        // lines start
        value = e.getAttribute(736);
        if (value != null) {
            textContent.mLinesStart = value.getIntArray();
        }
        
        // lines left bottom
        value = e.getAttribute(752);
        if (value != null) {
            textContent.mLinesLeftBottom = value.getFloatArray();
        }
        
        // text
        if (e.size() > 0) {
            Element ec = e.get(0);
            value = ec.getAttribute(576);
            if (value != null) {
                textContent.mContent = SVGUtilities.convertString(value);
            }
        }
        
        tbn.setTextContent(textContent);
    }

    @Override
    public void buildElement(BridgeContext bridgeContext, GraphicsNode node, Element e) {
        super.buildElement(bridgeContext, node, e);
        
        TextBoxNode tbn = (TextBoxNode) node;
        TextBoxNode.TextContent textContent = tbn.getTextContent();
        
        if (textContent.mArea != null) {
            e.setAttribute(112, SVGUtilities.convertRectF(textContent.mArea));
        }
        
        if (textContent.mFontFamily != null) {
            e.setAttribute(688, SVGUtilities.convertString(textContent.mFontFamily));
        }
        
        if (textContent.mFontSize != 16) {
            e.setAttribute(704, SVGUtilities.convertFloat(textContent.mFontSize));
        }
        
        if (textContent.mFontStyle != 0) {
            e.setAttribute(720, SVGUtilities.convertInt(textContent.mFontStyle));
        }

        if (textContent.mSpacingMult != 1.0f) {
            e.setAttribute(432, SVGUtilities.convertFloat(textContent.mSpacingMult));
        }
        
        if (textContent.mSpacingAdd != 0.0f) {
            e.setAttribute(448, SVGUtilities.convertFloat(textContent.mSpacingAdd));
        }
        
        if (textContent.mLinesStart != null) {
            e.setAttribute(736, SVGUtilities.convertIntArray(textContent.mLinesStart));
        }
        
        if (textContent.mLinesLeftBottom != null) {
            e.setAttribute(752, SVGUtilities.convertFloatArray(textContent.mLinesLeftBottom));
        }
        
        // The text goes into a new 2368 child under attribute 576, appended after any children the
        // superclass build added, and the same characters are passed to the document's addText.
        if (textContent.mContent != null) {
            Element ec = mBridgeContext.getDocument().createElement(2368);
            ec.setAttribute(576, SVGUtilities.convertString(textContent.mContent));
            e.add(ec);
            
            mBridgeContext.getDocument().addText(textContent.mContent.toCharArray());
        }
    }

    @Override
    public boolean onMutation(MutationEvent evt) {
        if (super.onMutation(evt)) {
            return false;
        }
        
        if (evt.getEventType() == 2) {
            int attrName = evt.getAttrName();
            TextBoxNode tbn = (TextBoxNode) evt.getTargetNode();
            Element e = mBridgeContext.getElement(tbn);
            TextBoxNode.TextContent textContent = tbn.getTextContent();
            
            switch (attrName) {
            case 112:
                e.setAttribute(attrName, SVGUtilities.convertRectF(textContent.mArea));
                break;
            case 688:
                e.setAttribute(attrName, SVGUtilities.convertString(textContent.mFontFamily));
                break;
            case 704:
                e.setAttribute(attrName, SVGUtilities.convertFloat(textContent.mFontSize));
                break;
            case 720:
                e.setAttribute(attrName, SVGUtilities.convertInt(textContent.mFontStyle));
                break;
            case 432:
                e.setAttribute(attrName, SVGUtilities.convertFloat(textContent.mSpacingMult));
                break;
            case 448:
                e.setAttribute(attrName, SVGUtilities.convertFloat(textContent.mSpacingAdd));
                break;
            case 736:
                e.setAttribute(attrName, SVGUtilities.convertIntArray(textContent.mLinesStart));
                break;
            case 752:
                e.setAttribute(attrName, SVGUtilities.convertFloatArray(textContent.mLinesLeftBottom));
                break;
            case 576:
                // The content child is at child 0. It is added here if buildElement wrote none.
                if (e.size() == 0) {
                    e.add(mBridgeContext.getDocument().createElement(2368));
                }
                e = e.get(0);
                e.setAttribute(attrName, SVGUtilities.convertString(textContent.mContent));
                break;
            }
        }
        return false;
    }
}
