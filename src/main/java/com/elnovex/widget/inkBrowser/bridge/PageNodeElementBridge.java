/*
 * Bridges page elements to PageNode containers and adds a page rectangle on top of the group
 * bridge's behaviour. createGraphicsNode and buildElement copy the rectangle between the element's
 * attribute and the node. onMutation writes the rectangle back to the element when it changes on
 * the node. getInstance builds a new bridge on each call, which the context hands out when it is
 * dynamic.
 */
package com.elnovex.widget.inkBrowser.bridge;

import com.elnovex.dom.Element;
import com.elnovex.dom.Value;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.MutationEvent;
import com.elnovex.widget.inkBrowser.gvt.PageNode;

public class PageNodeElementBridge extends SVGGElementBridge {
	@Override
	public int getLocalName() {
		return 2064;
	}
	
	@Override
	public int getNodeType() {
		return 9;
	}
	
	@Override
	public Bridge getInstance() {
		return new PageNodeElementBridge();
	}
	
	@Override
	protected GraphicsNode instantiateGraphicsNode() {
		// The node starts at zero size; createGraphicsNode then sets its rectangle from the
		// element.
		return new PageNode(0.0F, 0.0F);
	}
	
	@Override
	public GraphicsNode createGraphicsNode(BridgeContext ctx, Element e) {
		PageNode node = (PageNode) super.createGraphicsNode(ctx, e);
		
		// page rectangle
		Value v = e.getAttribute(112);
		node.setPageRect(SVGUtilities.convertRectF(v));
		return node;
	}
	
	@Override
	public boolean onMutation(MutationEvent evt) {
		// A rectangle change is handled by neither parent bridge, so it falls through to the case
		// below.
		boolean hasEvent = super.onMutation(evt);
		if (!hasEvent) {
			int type = evt.getEventType();
			switch (type) {
				case 2: { // attribute modified
					PageNode pageNode = (PageNode) evt.getTargetNode();
					Element elem = mBridgeContext.getElement(pageNode);
					switch (evt.getAttrName()) {
					case 112:
						elem.setAttribute(112, SVGUtilities.convertRectF(pageNode.getPageRect()));
						hasEvent = true;
						break;
					}
					break;
				}
			}
		}
		return hasEvent;
	}
	
	public void buildElement(BridgeContext ctx, GraphicsNode gn, Element e) {
		super.buildElement(ctx, gn, e); // transform, visibility
		PageNode pageNode = (PageNode) gn;
				e.setAttribute(112, SVGUtilities.convertRectF(pageNode.getPageRect()));
	}
}
