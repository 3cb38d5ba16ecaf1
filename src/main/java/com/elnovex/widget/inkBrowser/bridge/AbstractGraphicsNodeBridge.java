package com.elnovex.widget.inkBrowser.bridge;

import android.graphics.Matrix;

import com.elnovex.dom.Element;
import com.elnovex.dom.Value;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.MutationEvent;
import com.elnovex.widget.inkBrowser.gvt.MutationEventListener;

/**
 * Keeps element attributes and node state in step both ways: element to node in
 * createGraphicsNode, node to element in buildElement and onMutation.
 */
public abstract class AbstractGraphicsNodeBridge implements
		GraphicsNodeBridge, MutationEventListener {

	/**
	 * The bridge context.
	 */
	protected BridgeContext mBridgeContext;

	/**
	 * Creates a graphics node using the specified Element and BridgeContext.
	 */
	public GraphicsNode createGraphicsNode(BridgeContext ctx, Element e) {
		// Set first because subclass create steps and onMutation read mBridgeContext; with the
		// default getInstance returning this, one bridge keeps the context of its latest call.
		mBridgeContext = ctx;
		GraphicsNode node = instantiateGraphicsNode();
		Value v = null;
		// transform
		if ((v = e.getAttribute(512)) != null) {
			node.setTransform(SVGUtilities.convertTransform(v));
		}
		// visible
		if ((v = e.getAttribute(480)) != null) {
			node.setVisible(SVGUtilities.convertBoolean(v, true));
		}
		// read-only flag, stored as the inverse of editable
		if ((v = e.getAttribute(496)) != null) {
			// An absent attribute leaves the node's own default; a true read-only value makes the
			// node non-editable.
			node.setEditable(!SVGUtilities.convertBoolean(v, false));
		}
		return node;
	}

	/**
	 * Builds using the specified BridgeContext and element, the specified
	 * graphics node.
	 */
	public void buildGraphicsNode(BridgeContext ctx, Element e,
			GraphicsNode node) {
		initializeDynamicSupport(ctx, e, node);
	}

	/**
	 * Initializes the given context to be dynamic, given the specified element
	 * and node.
	 */
	protected void initializeDynamicSupport(BridgeContext ctx, Element e,
			GraphicsNode node) {
		// can potentially be dynamic, annotate
		if (ctx.isInteractive() || !ctx.isReadOnly()) {
			// onMutation finds the target element through this binding; an unbound node gets a
			// null element and its mutations are ignored.
			ctx.bind(e, node);

			mBridgeContext = ctx;

			// Only an editable context listens for node changes; an interactive read-only context
			// binds but never writes back.
			if (!ctx.isReadOnly()) {
				node.setMutationEventListener(this);
			}
		}
	}

	/**
	 * Returns true indicating, by default, the element is displayed.
	 */
	public boolean getDisplay(Element e) {
		return true;
	}

	/**
	 * Returns false indicating, by default, the element this BridgeUpdateHandler
	 * handles is not a container.
	 */
	public boolean isComposite() {
		return false;
	}

	/**
	 * The analog of createInstance()
	 */
	public Bridge getInstance() {
		return this;
	}

	/**
	 * Updates the value of that Element property for a mutation event.
	 */
	public boolean onMutation(MutationEvent evt) {
		boolean handled = false;
		int eventType = evt.getEventType();
		switch (eventType) {
		case 2: { // attribute modified
			int attrName = evt.getAttrName();
			GraphicsNode gn = evt.getTargetNode();
			Element e = mBridgeContext.getElement(gn);
			if (e != null) {
				GraphicsNode relatedNode = evt.getRelatedNode();
				// The related node's element is removed and then added again, so it sits in e once
				// rather than twice.
				if (relatedNode != null) {
					Element relatedElement = mBridgeContext.getElement(relatedNode);
					e.remove(relatedElement);
					e.add(relatedElement);
				}
				// Only these three attributes set handled; any other returns false so subclasses
				// can take it.
				switch (evt.getAttrName()) {
				case 480:
					e.setAttribute(attrName, SVGUtilities
							.convertBoolean(gn.isVisible()));
					handled = true;
					break;
				case 496:
					// If editable == false
					// => !editable == true ==> 1(represent true)
					// => !editable == false ==> 0(represent false)
					// so attribute readonly = !editable
					e.setAttribute(attrName, SVGUtilities
							.convertBoolean(evt.getTargetNode().isEditable() ? false : true));
					handled = true;
					break;
				case 512:
					e.setAttribute(attrName, SVGUtilities.convertTransform(gn
							.getTransform()));
					handled = true;
					break;
				}
			}
			break;
		}
		}
		return handled;
	}

	/**
	 * Creates the element that this bridge supports
	 */
	public Element createElement(BridgeContext ctx, GraphicsNode gn) {
		return ctx.getDocument().createElement(getLocalName());
	}

	/**
	 * Initializes the element from the node, including transform, visibility and editability
	 */
	public void buildElement(BridgeContext ctx, GraphicsNode gn, Element e) {
		Matrix t = gn.getTransform();
		// Default values write no attribute, matching createGraphicsNode, which reads only
		// attributes that are present.
		if (t != null && !t.isIdentity()) {
			e.setAttribute(512, SVGUtilities.convertTransform(t));
		}
		if (!gn.isVisible()) {
			e.setAttribute(480,
					SVGUtilities.convertBoolean(false));
		}
		if (!gn.isEditable()) { // !gn.isEditable() == true ==> 1(represent true)
			e.setAttribute(496, 
					SVGUtilities.convertBoolean(true));
		}

		// Binding comes after the attributes are written.
		initializeDynamicSupport(ctx, e, gn);
	}

	/**
	 * creates a <code>GraphicsNode</code> implementation to represent a SVG element
	 */
	protected abstract GraphicsNode instantiateGraphicsNode();
}
