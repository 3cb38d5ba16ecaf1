package com.elnovex.widget.inkBrowser.bridge;

import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.pennable.content.ink.Ink;
import com.elnovex.pennable.content.ink.Stroke;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.TextLayerNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * support to the rendering area, including the document, GVTBuilder,
 * and operation on the common Bridge.
 */
public class BridgeContext {
	/**
	 * dynamicStatus is STATIC, INTERACTIVE or DYNAMIC; isInteractive is true for both non-static
	 * values, isDynamic only for DYNAMIC. READONLY and EDIT are values of the separate mode field.
	 */
	public static final int STATIC=0;
	public static final int DYNAMIC = 2;
	public static final int INTERACTIVE = 1;
	public static final int READONLY = 0;
	public static final int EDIT = 1;
	protected HashMap<Integer, Bridge> nodeBridgeMap;
	protected HashMap<Integer, Bridge> elementBridgeMap;

	/**
	 * The document element.
	 */
	protected Document document;

	/**
	 * The GVTBuilder to use.
	 */
	protected GVTBuilder gvtBuilder;

	/**
	 * The GraphicsNode to Element map.
	 */
	protected HashMap<GraphicsNode, Element> nodeElementMap;

	/**
	 * The Element to GraphicsNode map.
	 */
	protected HashMap<Element, GraphicsNode> elementNodeMap;

	/**
	 * Whether this bridge is dynamic.
	 */
	private int dynamicStatus = STATIC;
	
	/**
	 * Starts read-only, so nodes are bound only if the context is made interactive or editable.
	 */
	private int mode = READONLY;
	
	/**
	 * Every bound node that is a Stroke, kept in step by bind and unbind.
	 */
	ArrayList<Stroke> allStrokeNodes = new ArrayList<Stroke>();
	
	private TextLayerNode textLayerNode = null;
	Ink mInk;
	private BridgeExtension mExtension = null;
	
	public ArrayList<Stroke> getAllStrokeNodes() {
		return allStrokeNodes;
	}
	
	public TextLayerNode getTextLayerNode() {
		return textLayerNode;
	}

	public void setTextLayerNode(TextLayerNode textLayerNode) {
		this.textLayerNode = textLayerNode;
	}
	
	public void setInk(Ink ink) {
		mInk = ink;
	}
	
	public Ink getInk() {
		return mInk;
	}

	public void reset() {
		if (nodeElementMap != null || elementNodeMap != null) {
			nodeElementMap.clear();
			elementNodeMap.clear();
			allStrokeNodes.clear();
		}
		textLayerNode = null;
	}

	/**
	 * Returns the document element.
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * Sets the document element.
	 */
	protected void setDocument(Document document) {
		this.document = document;
		// Bridges are registered again for each document through the extension; with no extension
		// set, nothing is registered.
		registerSVGBridges();
	}

	/**
	 * Returns the GVTBuilder to use.
	 */
	public GVTBuilder getGVTBuilder() {
		return gvtBuilder;
	}

	/**
	 * Sets the GVTBuilder to use.
	 */
	protected void setGVTBuilder(GVTBuilder gvtBuilder) {
		this.gvtBuilder = gvtBuilder;
	}

	public boolean isDynamic() {
		return dynamicStatus == BridgeContext.DYNAMIC;
	}

	public boolean isInteractive() {
		return dynamicStatus != BridgeContext.STATIC;
	}
	
	public void setDynamicState(int state) {
		this.dynamicStatus = state;
	}

	/**
	 * Turning either setDynamic or setInteractive off resets the shared state to STATIC, which
	 * turns off the other as well.
	 */
	public void setDynamic(boolean dynamic) {
		if (dynamic) {
			setDynamicState(BridgeContext.DYNAMIC);
		} else {
			setDynamicState(BridgeContext.STATIC);
		}
	}

	public void setInteractive(boolean interactive) {
		if (interactive) {
			setDynamicState(BridgeContext.INTERACTIVE);
		} else {
			setDynamicState(BridgeContext.STATIC);
		}
	}

	public boolean isReadOnly() {
		return mode == READONLY;
	}

	public void setReadOnly(boolean readOnly) {
		if (readOnly) {
			mode = READONLY;
		} else {
			mode = EDIT;
		}
	}
	
	/**
	 * 
	 * @return all GraphicNodes
	 */
	public Collection<GraphicsNode> getAllGraphicNodes() {
		// Needs at least one bind first, since the maps are created lazily; the result is the
		// map's live value view.
		return elementNodeMap.values();
	}

	/**
	 * Binds the specified element with the specified node.
	 *
	 * @param element the element
	 * @param node the node
	 */
	public void bind(Element element, GraphicsNode node) {
		// Both maps are created together, so either one being non-null means both exist.
		if (elementNodeMap == null) {
			elementNodeMap = new HashMap<Element, GraphicsNode>();
			nodeElementMap = new HashMap<GraphicsNode, Element>();
		}

		if (node instanceof Stroke) {
			allStrokeNodes.add((Stroke) node);
		}

		elementNodeMap.put(element, node);
		nodeElementMap.put(node, element);
	}

	/**
	 * Unbinds the specified element with any graphics node.
	 *
	 * @param element the element
	 */
	public void unbind(Element element) {
		if (elementNodeMap == null) {
			return;
		}
		GraphicsNode node = elementNodeMap.get(element);
		// The reverse entry and the stroke list entry are removed only when a node was bound.
		elementNodeMap.remove(element);
		if (node != null) {
			nodeElementMap.remove(node);

			if (node instanceof Stroke) {
				allStrokeNodes.remove(node);
			}
		}
	}

	/**
	 * Returns the <code>GraphicsNode</code> bound to the specified element.
	 */
	public GraphicsNode getGraphicsNode(Element element) {
		return (elementNodeMap != null) ? elementNodeMap.get(element) : null;
	}

	/**
	 * Returns the <code>Element</code> bound to the specified graphics node.
	 *
	 * @param node the graphics node
	 */
	public Element getElement(GraphicsNode node) {
		return (nodeElementMap != null) ? nodeElementMap.get(node) : null;
	}

	public String dump() {
		return "element size = "
				+ (nodeElementMap == null ? 0 : nodeElementMap.size())
				+ ", node size = "
				+ (elementNodeMap == null ? 0 : elementNodeMap.size());
	}

	/**
	 * Returns whether the bridge registered for the element's name is a
	 * GraphicsNodeBridge.
	 */
	public boolean hasGraphicsNodeBridge(Element element) {
		return (elementBridgeMap != null) && (element != null)
				&& (elementBridgeMap.get(element.getName()) instanceof GraphicsNodeBridge);
	}

	public boolean hasGraphicsNodeBridge(GraphicsNode node) {
		return (nodeBridgeMap != null) && (node != null)
				&& (nodeBridgeMap.get(node.getNodeType()) instanceof GraphicsNodeBridge);
	}

	public Bridge getBridge(GraphicsNode node) {
		return (nodeBridgeMap != null && node != null) ?
				nodeBridgeMap.get(node.getNodeType()) : null;
	}

	public Bridge getBridge(Element element) {
		return element == null ? null : getBridge(element.getName());
	}
	
	/**
	 * Returns the bridge registered for the given element name; when dynamic,
	 * the bridge's own instance is returned instead.
	 */
	public Bridge getBridge(int id) {
		if (elementBridgeMap == null) {
			// On the first lookup, bridges are registered through the extension.
			registerSVGBridges();
		}
		Bridge bridge = elementBridgeMap.get(id);
		// In dynamic mode each lookup goes through getInstance, which in some bridges returns a
		// new object, so those elements do not share one bridge's context field.
		return isDynamic() ? (bridge == null ? null : bridge.getInstance()) : bridge;
	}

	public void putBridge(int localName, int nodeType, Bridge bridge) {
		if (elementBridgeMap == null) {
			elementBridgeMap = new HashMap<Integer, Bridge>();
		}
		// A bridge with the same local name or node type replaces the earlier one in that map
		// only.
		elementBridgeMap.put(localName, bridge);

		if (nodeBridgeMap == null) {
			nodeBridgeMap = new HashMap<Integer, Bridge>();
		}
		nodeBridgeMap.put(nodeType, bridge);
	}

	public void putBridge(Bridge bridge) {
		putBridge(bridge.getLocalName(), bridge.getNodeType(), bridge);
	}

	/**
	 * Removes the specified Bridge.
	 * @param localName the local name of the Bridge to remove
	 */
	public void removeBridge(int localName) {
		if (elementBridgeMap == null) {
			return;
		}
		Bridge bridge = elementBridgeMap.get(localName);
		if (bridge != null) {
			elementBridgeMap.remove(localName);
			nodeBridgeMap.remove(bridge.getNodeType());
		}
	}

	/**
	 * Registers SVG bridges on the specified BridgeContext.
	 */
	private void registerSVGBridges() {
		if (mExtension != null) {
				mExtension.registerTags(this);
		}
	}

	public void setBridgeExtension(BridgeExtension extension) {
		mExtension = extension;
	}
}
