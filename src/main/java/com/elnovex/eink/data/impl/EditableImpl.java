/*
 * Presents a CompositeGraphicsNodeImpl as an Editable. Reads go to a cached, flattened list of the
 * non-recursive nodes gathered by collectRealNodes, and writes are passed to the target's
 * mutators, after which the cache is dropped. The constructor also registers a reset listener, so
 * changes the target makes through its mutators discard the cache as well. posAt is the one read
 * that uses the target's direct children instead of the flattened list.
 */
package com.elnovex.eink.data.impl;

import com.elnovex.eink.data.Editable;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeChangeListener;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.util.EmptyArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditableImpl implements Editable {
    protected CompositeGraphicsNodeImpl mTargetNode;
    /**
     * Flattened cache; it is rebuilt when empty or marked dirty, so an empty view is recollected
     * on every read.
     */
    protected ArrayList<GraphicsNode> mChildrenList = new ArrayList<GraphicsNode>();
    /**
     * Array form of the cache, returned as-is by toArray, so callers receive this same array
     * object.
     */
    protected GraphicsNode[] mChildrenArray;
    /**
     * Live reference to the target's direct children, fetched once and never reset.
     */
    protected List<GraphicsNode> mChildrens;

    /**
     * Set by invalidateChildrenList and cleared by whichever collect method refills first.
     */
    private boolean mDirtyArray;

    public EditableImpl(CompositeGraphicsNodeImpl root) {
        mTargetNode = root;
        // Changes the target makes through its mutators, including ones not started here, go
        // through this listener and drop the cache.
        mTargetNode.setOnResetDirtyListener(new CompositeGraphicsNodeImpl.OnResetDirtyListener() {
            public void onResetDirty() {
                invalidateChildrenList();
            }
        });
    }

    public int length() {
        collectChildrenList();
        return mChildrenList.size();
    }

    public boolean contains(GraphicsNode node) {
        collectChildrenList();
        return mChildrenList.contains(node);
    }

    public int indexOf(GraphicsNode node) {
        collectChildrenList();
        return mChildrenList.indexOf(node);
    }

    public GraphicsNode nodeAt(int index) {
        collectChildrenList();
        return mChildrenList.get(index);
    }

    /**
     * start and end index into the flattened view, not into the target's direct children.
     */
    public NodeSequence subSequence(int start, int end) {
        collectChildrenArray();
        return new ArrayNodeSequence(mChildrenArray, start, end);
    }

    /**
     * Copies [start, end) of the flattened view into dest starting at destoff; dest must have room
     * for end - start nodes.
     */
    public void getNodes(int start, int end, GraphicsNode[] dest, int destoff) {
        collectChildrenList();
        for (int i = start; i < end; i++) {
            dest[destoff + i - start] = mChildrenList.get(i);
        }
    }

    public GraphicsNode[] toArray() {
        collectChildrenArray();
        return mChildrenArray;
    }

    public void replace(GraphicsNode oldNode, GraphicsNode newNode) {
        replace(new ArrayNodeSequence(oldNode), new ArrayNodeSequence(newNode));
    }

    public void replace(NodeSequence oldNodes, NodeSequence newNodes) {
        mTargetNode.replace(oldNodes, newNodes);
        invalidateChildrenList();
    }

    public void bringForeground(GraphicsNode node) {
        bringForeground(new ArrayNodeSequence(node));
    }

    public void bringForeground(NodeSequence nodes) {
        mTargetNode.bringForeground(nodes);
        invalidateChildrenList();
    }

    public void restoreOriginLocate(HashMap<Integer, GraphicsNode> hashNodes) {
        mTargetNode.restoreOriginLocate(hashNodes);
        invalidateChildrenList();
    }

    public void append(GraphicsNode newNode) {
        append(new ArrayNodeSequence(newNode));
    }

    public void append(NodeSequence newNodes) {
        mTargetNode.append(newNodes);
        invalidateChildrenList();
    }

    public void insert(int where, GraphicsNode newNode) {
        insert(where, new ArrayNodeSequence(newNode));
    }

    public void insert(int where, NodeSequence newNodes) {
        mTargetNode.insert(where, newNodes);
        invalidateChildrenList();
    }

    public void delete(GraphicsNode oldNode) {
        delete(new ArrayNodeSequence(oldNode));
    }

    public void delete(NodeSequence oldNodes) {
        // A null or empty sequence returns before the target is touched, so no events are
        // dispatched.
        if (oldNodes != null && oldNodes.length() != 0) {
            mTargetNode.delete(oldNodes);
            invalidateChildrenList();
        }
    }

    public void clear() {
        // Passes the flattened view as the old nodes and null as the new ones, so each node in the
        // view is placed in the deletion list.
        replace(this, null);
    }

    public NodeSequence setAttribute(NodeSequence nodes, Object attribute) {
        return setAttributes(nodes, new Object[] { attribute });
    }

    /**
     * Applies the whole attribute array to each node separately, without the target's online check
     * or events, unlike setBatchAttributes, which pairs one attribute with each node.
     */
    public NodeSequence setAttributes(NodeSequence nodes, Object[] attributes) {
        int length = nodes.length();
        for (int i = 0; i < length; i++) {
            GraphicsNodeImpl node = (GraphicsNodeImpl) nodes.nodeAt(i);
            node.setAttributes(attributes);
        }
        invalidateChildrenList();
        return nodes;
    }

    public NodeSequence setBatchAttributes(NodeSequence nodes, Object[] attributes) {
        mTargetNode.setAttributes(nodes, attributes);
        invalidateChildrenList();
        return nodes;
    }

    public void removeAttribute(NodeSequence nodes, Object attribute) {
        int length = nodes.length();
        for (int i = 0; i < length; i++) {
            GraphicsNodeImpl node = (GraphicsNodeImpl) nodes.nodeAt(i);
            node.removeAttribute(attribute);
        }
        invalidateChildrenList();
    }

    public void addGraphicsNodeChangeListener(GraphicsNodeChangeListener listener) {

    }

    public void removeGraphicsNodeChangeListener(GraphicsNodeChangeListener listener) {

    }

    protected void invalidateChildrenList() {
        mChildrenList.clear();
        // the cached array must be rebuilt even if the list is refilled first
        mChildrenArray = null;
        mDirtyArray = true;
    }

    /**
     * Appends to the current list, which relies on invalidateChildrenList having cleared it
     * beforehand so nodes are not added twice.
     */
    private void collectChildrenList() {
        if (mChildrenList.size() == 0 || mDirtyArray) {
            mTargetNode.collectRealNodes(mChildrenList);
            mDirtyArray = false;
        }
    }

    private void collectChildrens() {
        if (null == mChildrens) {
            mChildrens = mTargetNode.getChildren();
        }
    }

    private void collectChildrenArray() {
        if (mChildrenArray == null || mDirtyArray) {
            collectChildrenList();
            mChildrenArray = mChildrenList.toArray(EmptyArray.GRAPHICS_NODES);
            mDirtyArray = false;
        }
    }

    /**
     * Position among the target's direct children, which can differ from indexOf when nested nodes
     * are flattened.
     */
    public int posAt(GraphicsNode node) {
        collectChildrens();
        return mChildrens.indexOf(node);
    }
}
