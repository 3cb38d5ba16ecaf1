/*
 * Converts between a document element and a TextNode carrying text layout, content and a candidate
 * string with a list of bytes stored beside it. buildShape reads attributes and two kinds of
 * child, named 2368 for content and 2160 for the candidate, into a new TextNode.TextContent.
 * buildElement writes them back, skipping numeric fields still at their defaults. onMutation
 * copies one changed field to the bound element after a type 2 event. Defaults here differ from
 * the text box bridge: font size 25, spacing multiplier 1.3 and spacing add 3.
 */
package com.elnovex.widget.inkBrowser.bridge;

import com.elnovex.dom.Element;
import com.elnovex.dom.Value;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.MutationEvent;
import com.elnovex.widget.inkBrowser.gvt.ShapeNode;
import com.elnovex.widget.inkBrowser.gvt.TextNode;

import java.util.ArrayList;

public class TextElementBridge extends SVGShapeElementBridge {
    public TextElementBridge() {
    }
    
    public int getLocalName() {
        return 2144;
    }
    
    public int getNodeType() {
        return 7;
    }
    
    protected GraphicsNode instantiateGraphicsNode() {
        return new TextNode();
    }

    /**
     * Absent attributes fall back to the defaults passed in: font size 25, ascent 0, style 0,
     * spacing multiplier 1.3 and spacing add 3. The edit area, font family and the two line arrays
     * stay unset.
     */
    @Override
    protected void buildShape(BridgeContext bridgeContext, Element e,
            ShapeNode shapeNode) {
        super.buildShape(bridgeContext, e, shapeNode);
        
        TextNode tn = (TextNode) shapeNode;
        TextNode.TextContent textContent = new TextNode.TextContent();
        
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
        textContent.mFontSize = SVGUtilities.convertFloat(value, 25);
        
        // font ascent
        value = e.getAttribute(464);
        textContent.mAscent = SVGUtilities.convertFloat(value, 0);
        
        // font style
        value = e.getAttribute(720);
        textContent.mFontStyle = SVGUtilities.convertInt(value, 0);
        
        // spacing mult
        value = e.getAttribute(432);
        textContent.mSpacingMult = SVGUtilities.convertFloat(value, 1.3f);
        
        // spacing add
        value = e.getAttribute(448);
        textContent.mSpacingAdd = SVGUtilities.convertFloat(value, 3);
        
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
            String content = null;
            String candidate = null;
            ArrayList<Byte> candidateLengths = null;
            for (int i = 0, size = e.size(); i < size; ++i) {
                Element ec = e.get(i);
                
                switch (ec.getName()) {
                case 2160:
                    value = ec.getAttribute(592);
                    if (value != null) {
                       candidate = SVGUtilities.convertString(value);
                    }
                    
                    value = ec.getAttribute(1120);
                    if (value != null) {
                        // The byte array is boxed into a list one entry at a time, so bytes {3, 2}
                        // become [3, 2]; without attribute 1120 the list stays null.
                        byte[] bs = value.getByteArray();
                        candidateLengths = new ArrayList<Byte>(bs.length);
                        for (int j = 0; j < bs.length; ++j) {
                            candidateLengths.add(Byte.valueOf(bs[j]));
                        }
                    }
                    
                    break;
                case 2368:
                    value = ec.getAttribute(576);
                    if (value != null) {
                        content = SVGUtilities.convertString(value);
                    }
                    break;
                }
            }
            
            // setContent receives whatever was found, so any of its three arguments may be null; a
            // lone 2368 child passes a null candidate and null lengths. With no children this call
            // is skipped entirely.
            textContent.setContent(content, candidate, candidateLengths);
        }
        
        tn.setTextContent(textContent);
    }

    @Override
    public void buildElement(BridgeContext bridgeContext, GraphicsNode node, Element e) {
        super.buildElement(bridgeContext, node, e);
        
        TextNode tn = (TextNode) node;
        TextNode.TextContent textContent = tn.getTextContent();
        
        if (textContent.mArea != null) {
            e.setAttribute(112, SVGUtilities.convertRectF(textContent.mArea));
        }
        
        if (textContent.mFontFamily != null) {
            e.setAttribute(688, SVGUtilities.convertString(textContent.mFontFamily));
        }
        
        if (textContent.mFontSize != 25) {
            e.setAttribute(704, SVGUtilities.convertFloat(textContent.mFontSize));
        }
        
        if (textContent.mAscent != 0) {
            e.setAttribute(464, SVGUtilities.convertFloat(textContent.mAscent));
        }
        
        if (textContent.mFontStyle != 0) {
            e.setAttribute(720, SVGUtilities.convertInt(textContent.mFontStyle));
        }

        if (textContent.mSpacingMult != 1.3f) {
            e.setAttribute(432, SVGUtilities.convertFloat(textContent.mSpacingMult));
        }
        
        if (textContent.mSpacingAdd != 3) {
            e.setAttribute(448, SVGUtilities.convertFloat(textContent.mSpacingAdd));
        }
        
        if (textContent.mLinesStart != null) {
            e.setAttribute(736, SVGUtilities.convertIntArray(textContent.mLinesStart));
        }
        
        if (textContent.mLinesLeftBottom != null) {
            e.setAttribute(752, SVGUtilities.convertFloatArray(textContent.mLinesLeftBottom));
        }
        
        String content = textContent.getContent();
        if (content != null) {
            Element ec = mBridgeContext.getDocument().createElement(2368);
            ec.setAttribute(576, SVGUtilities.convertString(content));
            e.add(ec);
            
            // The content's characters are also passed to the document's addText; the candidate
            // text is not.
            mBridgeContext.getDocument().addText(content.toCharArray());
        }
        
        String candidate = textContent.getCandidateText();
        if (candidate != null) {
            Element ec = mBridgeContext.getDocument().createElement(2160);
            ec.setAttribute(592, SVGUtilities.convertString(candidate));
            // The bytes from getCandidateTextLenghts go into the same child as the candidate,
            // under attribute 1120, which buildShape reads back into the lengths list.
            ec.setAttribute(1120, SVGUtilities.convertByteArray(textContent.getCandidateTextLenghts()));
            e.add(ec);
        }
    }

    @Override
    public boolean onMutation(MutationEvent evt) {
        if (super.onMutation(evt)) {
            return false;
        }
        
        if (evt.getEventType() == 2) {
            int attrName = evt.getAttrName();
            TextNode tn = (TextNode) evt.getTargetNode();
            Element e = mBridgeContext.getElement(tn);
            
            TextNode.TextContent textContent = tn.getTextContent();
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
            case 464:
                e.setAttribute(attrName, SVGUtilities.convertFloat(textContent.mAscent));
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
            // Only the first 2368 child is updated. None is created when the element has no such
            // child, and in that case nothing is written.
            case 576:
                for (int i = 0, size = e.size(); i < size; ++i) {
                    Element ec = e.get(i);
                    if (ec.getName() == 2368) {
                        ec.setAttribute(attrName, SVGUtilities.convertString(textContent.getContent()));
                        break;
                    }
                }
                break;
            // Key 2160 matches a child element's name rather than an attribute. The first 2160
            // child is removed when the candidate is now null; otherwise its two attributes are
            // rewritten. With no 2160 child nothing is added. The loop breaks right after the
            // removal, so the shifted indices are never read.
            case 2160:
                for (int i = 0, size = e.size(); i < size; ++i) {
                    Element ec = e.get(i);
                    if (ec.getName() == 2160) {
                        String candidate = textContent.getCandidateText();
                        if (candidate == null) {
                            e.remove(ec);
                        } else {
                            ec.setAttribute(592, SVGUtilities.convertString(textContent.getCandidateText()));
                            ec.setAttribute(1120, SVGUtilities.convertByteArray(textContent.getCandidateTextLenghts()));
                        }
                        break;
                    }
                }
                break;
            }
        }
        return false;
    }
}
