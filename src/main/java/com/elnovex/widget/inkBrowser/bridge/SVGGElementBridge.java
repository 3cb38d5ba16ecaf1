/*
 * Bridges group elements to CompositeGraphicsNode containers and mirrors child changes on the node
 * into the element tree. The base class sees each event first. onMutation then handles an addition
 * by having the context's GVTBuilder build the new child's element under the group's element. It
 * handles a removal by detaching and unbinding the child's element, and a clear by unbinding each
 * child before emptying the element.
 */
package com.elnovex.widget.inkBrowser.bridge;

import com.elnovex.dom.Element;
import com.elnovex.widget.inkBrowser.gvt.CompositeGraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.MutationEvent;

public class SVGGElementBridge extends AbstractGraphicsNodeBridge {
		@Override
	public int getLocalName() {
		return 2208;
	}
	
	@Override
	public int getNodeType() {
		return 0;
	}
	
	@Override
	public Bridge getInstance() {
		return new SVGGElementBridge();
	}
	
	/**
	 * Returns a new instance of CompositeGraphicsNode.
	 */
	protected GraphicsNode instantiateGraphicsNode() {
		return new CompositeGraphicsNode();
	}
	
	@Override
	public boolean isComposite() {
		return true;
	}
	
	@Override
	public boolean onMutation(MutationEvent evt) {
		if (!super.onMutation(evt)) {
			GraphicsNode node = evt.getTargetNode();
			Element elem = mBridgeContext.getElement(node);
			GraphicsNode childNode = evt.getRelatedNode();
			Element childElem;
			int type = evt.getEventType();
			switch (type) {
			case 0:         //add
				GVTBuilder builder = mBridgeContext.getGVTBuilder();
				builder.buildElement(mBridgeContext, childNode, elem);
				return true;
			case 1:          //remove
				childElem = mBridgeContext.getElement(childNode);
				// An unbound child has no element, so nothing is removed, yet the event still
				// counts as handled.
				if (childElem != null) {
					elem.remove(childElem);
					mBridgeContext.unbind(childElem);
				}
				return true;
			case 3:     //clear
				// Clearing empties the element's children and, as removal does, unbinds each of
				// them from the context.
				for (int i = 0; i < elem.size(); i++) {
					mBridgeContext.unbind(elem.get(i));
				}
				// Clearing comes last so that elem.size() and get(i) stay valid during the unbind
				// loop.
				elem.clear();
				return true;
			}
		}
		return false;
	}
}
