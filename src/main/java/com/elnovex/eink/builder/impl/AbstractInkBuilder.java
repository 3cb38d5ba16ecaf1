/*
 * Converts between DOM elements and graphics nodes in both directions, recursively. It uses the
 * shared BridgeContext, which finds a bridge by an element's name, an attribute key, a node or an
 * attribute object. Elements, nodes and attributes without a registered bridge are skipped, and
 * when an element or node is skipped its whole subtree goes with it. Text elements with one fixed
 * name are passed to a SpanText5Bridge, which holds the margins set through setMargins.
 */
package com.elnovex.eink.builder.impl;

import android.util.SparseArray;

import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.dom.Value;
import com.elnovex.eink.builder.InkBuilder;
import com.elnovex.eink.builder.bridge.Bridge;
import com.elnovex.eink.builder.bridge.BridgeContext;
import com.elnovex.eink.builder.bridge.SpanText5Bridge;
import com.elnovex.eink.data.CompositeGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.impl.GraphicsNodeImpl;

import java.util.ArrayList;
import java.util.ListIterator;

public abstract class AbstractInkBuilder implements InkBuilder {
    /**
     * Receives the margins from setMargins and handles the special text elements in
     * buildGvtChildren.
     */
    private SpanText5Bridge mS5b = new SpanText5Bridge();
    protected final BridgeContext mBridgeContext;


    public AbstractInkBuilder(BridgeContext bridgeContext) {
        this.mBridgeContext = bridgeContext;
    }

    public void setMargins(int left, int top, int right, int bottom) {
        mS5b.setMargins(left, top, right, bottom);
    }


    /**
     * src 父xml节点 返回gvt父节点
     */
    protected GraphicsNode buildGvtChildren(Element element) {
        // Element is the declared type, so this check only rejects null.
        if (!(element instanceof com.elnovex.dom.Element)) {
            return null;
        }
        GraphicsNode parent = buildGraphicsNodeOnce(element);
        if (parent != null && parent instanceof CompositeGraphicsNode) {
            ArrayList<GraphicsNode> list = new ArrayList<GraphicsNode>();
            // Children built through bridges are collected and added in one batch after the loop.
            // Span-text children are handed to mS5b with the parent as the loop reaches them.
            for (int i = 0, count = element.size(); i < count; i++) {
                Element node = element.get(i);
                // 2176: 由 SpanText5Bridge 处理的文本元素
                if (node.getName() == 2176) {
                    mS5b.buildSpanTextNode(parent, node);
                } else {
                    GraphicsNode gn = buildGvtChildren(node);
                    if (gn == null) {
                        continue;
                    }
                    list.add(gn);
                }
            }
            GraphicsNodeFactory.addChildren((CompositeGraphicsNode) parent, list);
        }
        return parent;
    }

    /**
     * 从xml节点生成图形节点及其属性
     * 
     * @param element xml的节点
     */
    private GraphicsNode buildGraphicsNodeOnce(Element element) {
        // Looks up the bridge by the element's name; the node is built without a parent and then
        // given the element's attributes.
        Bridge bridge = mBridgeContext.getBridge(element.getName());
        if (bridge != null) {
            return buildGraphicsNodeAttributes(bridge.buildGraphicsNode(null, element), element);
        }
        return null;
    }

    /**
     * 生成图形节点的属性 dst 图形节点 src xml节点 返回图形节点.
     */
    protected GraphicsNode buildGraphicsNodeAttributes(GraphicsNode dst, Element src) {
        if (dst == null)
            return null;
        if (src instanceof com.elnovex.dom.Element) {
            SparseArray<Value> attrs = ((Element) src).getAttributes();

            Bridge bridge;
            // Each attribute key picks its own bridge, so an attribute with no registered bridge
            // is dropped while the others are still applied.
            for (int i = 0; i < attrs.size(); i++) {
                bridge = mBridgeContext.getBridge(attrs.keyAt(i));
                if (bridge != null) {
                    dst.setAttribute(bridge.buildAttribute(attrs.valueAt(i)));
                }
            }
        }
        return dst;
    }

    /**
     * parent 父xml节点 ，src 原始图形节点
     */
    protected void buildDomChildren(Document doc, Element parent, GraphicsNode src) {
        Element element = buildDomOnce(doc, src);
        if (element == null) {
            return;
        }
        // The element is attached to its DOM parent before its children are built, so children
        // always land under an element that is already in the tree.
        parent.add(element);

        
        if (!(src instanceof CompositeGraphicsNode)) {
            return;
        }
        CompositeGraphicsNode parentNode = (CompositeGraphicsNode) src;

        ListIterator<GraphicsNode> iterator = parentNode.listIterator();
        while (iterator.hasNext()) {
            GraphicsNode node = iterator.next();
            buildDomChildren(doc, (com.elnovex.dom.Element) element, (GraphicsNodeImpl) node);
        }
    }

    /**
     * doc 目标文档 ,src 原始图形节点
     */
    private Element buildDomOnce(Document doc, GraphicsNode src) {
        Bridge bridge = mBridgeContext.getBridge(src);
        return bridge == null ? null : buildDomAttributes(bridge.buildElement(doc, src), src);
    }

    /**
     * dst 目标xml节点，src 提供属性的图形节点
     */
    protected Element buildDomAttributes(Element dst, GraphicsNode src) {
        if (dst == null || src == null)
            return dst;
        // Asking for Object.class returns every attribute of the node, whatever its type.
        Object[] attrs = src.getAttributes(Object.class);

        Bridge bridge;
        if (attrs != null) {
            for (Object obj : attrs) {
                bridge = mBridgeContext.getBridge(obj);
                if (bridge != null) {
                    // The bridge supplies both the attribute's name and its encoded value, the
                    // reverse of buildAttribute on load.
                    dst.setAttribute(bridge.getLocalName(), bridge.buildValue(obj));
                }
            }
        }
        return dst;
    }

    @Override
    public <T> void registerBridge(Class<T> type, Bridge bridge) {
        mBridgeContext.registerBridge(type, bridge);
    }

}
