/*
 * Holds a graphics node's ordered children and performs every structural change to them. The
 * package-private mutators (append, insert, delete, replace, bringForeground, restoreOriginLocate)
 * share one sequence: dispatch a BeforeChangedEvent, change mChildren, call the optional reset
 * listener, then dispatch a MutationEvent describing what changed. Parent, root and online state
 * are pushed down to children, and depth-first walks flatten the tree into lists of leaf or
 * type-matched nodes. EditableImpl drives these mutators and relies on the reset callback to drop
 * its cached views.
 */
package com.elnovex.eink.data.impl;

import com.elnovex.eink.data.ChangeOnlineException;
import com.elnovex.eink.data.CompositeGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.data.event.BeforeChangedEvent;
import com.elnovex.eink.data.event.MutationEvent;
import com.elnovex.eink.data.impl.event.AttributeEventImpl;
import com.elnovex.eink.data.impl.event.BeforeChangedEventImpl;
import com.elnovex.eink.data.impl.event.MutationEventImpl;
import com.elnovex.eink.util.ArraysUtil;
import com.elnovex.eink.util.CopyOnWriteArrayList;
import com.elnovex.eink.util.GraphicNodeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class CompositeGraphicsNodeImpl extends GraphicsNodeImpl implements CompositeGraphicsNode {
    /**
     * Direct children in drawing order; only some of the mutators below dispatch events or call
     * the reset listener.
     */
    protected CopyOnWriteArrayList<GraphicsNode> mChildren = new CopyOnWriteArrayList<GraphicsNode>();
    /**
     * At most one listener; setting a new one replaces the old.
     */
    private OnResetDirtyListener mResetDirtyListener;

    /**
     * Sets each node's parent before adding, but dispatches no events and does not call the reset
     * listener, unlike append. Every element must be a GraphicsNodeImpl or the cast throws.
     */
    public boolean addAll(Collection<? extends GraphicsNode> collection) {
        Iterator<? extends GraphicsNode> iterator = collection.iterator();
        while (iterator.hasNext()) {
            GraphicsNodeImpl node = (GraphicsNodeImpl)iterator.next();
            node.setParent(this);
        }
        return mChildren.addAll(collection);
    }

    public ListIterator<GraphicsNode> listIterator() {
        return mChildren.listIterator();
    }

    /**
     * Returns the live list itself, so callers see later changes and can change it without any
     * events being dispatched.
     */
    List<GraphicsNode> getChildren() {
        return mChildren;
    }

    @Override
    public CompositeGraphicsNodeImpl clone() {
        // The field copied by super.clone is replaced with mChildren.clone(), so the copy doesn't
        // keep the reference held by this node.
        CompositeGraphicsNodeImpl result = (CompositeGraphicsNodeImpl) super.clone();
        result.mChildren = mChildren.clone();
        return result;
    }

    @Override
    protected void onRootChanged(RootGraphicsNode root) {
        super.onRootChanged(root);
        ListIterator<GraphicsNode> i = this.listIterator();
        while (i.hasNext()) {
            GraphicsNodeImpl child = (GraphicsNodeImpl) i.next();
            child.onRootChanged(root);
        }
    }

    @Override
    protected void setOnline(boolean online) {
        super.setOnline(online);
        ListIterator<GraphicsNode> i = this.listIterator();
        while (i.hasNext()) {
            GraphicsNodeImpl child = (GraphicsNodeImpl) i.next();
            child.setOnline(online);
        }
    }

    @Override
    public boolean isAtomicNode() {
        return false;
    }

    /**
     * Depth-first walk that expands nodes GraphicNodeUtil reports as recursive instead of adding
     * them, so the list receives only non-recursive nodes in tree order. The list is appended to,
     * not cleared.
     */
    protected void collectRealNodes(List<GraphicsNode> realNodes) {
        ListIterator<GraphicsNode> iterator = mChildren.listIterator();
        while (iterator.hasNext()) {
            GraphicsNodeImpl child = (GraphicsNodeImpl)iterator.next();
            if (GraphicNodeUtil.isRecursiveNode(child)) {
                // A recursive node is assumed to be a CompositeGraphicsNodeImpl; any other type
                // would throw here.
                CompositeGraphicsNodeImpl prg = (CompositeGraphicsNodeImpl)child;
                prg.collectRealNodes(realNodes);
            } else {
                realNodes.add(child);
            }
        }
    }

    protected void collectTypeNodes(List<GraphicsNode> nodes, Class<?> klass) {
        // Integer.MAX_VALUE makes the size check never stop the walk.
        collectTypeNodes(nodes, klass, Integer.MAX_VALUE);
    }

    /**
     * Unlike collectRealNodes, a matching composite is itself added and is still descended into.
     * The limit is checked on entry and after each add, so a list already holding more than
     * maxSize entries is left as it is.
     */
    protected void collectTypeNodes(List<GraphicsNode> nodes, Class<?> klass, int maxSize) {
        if (nodes.size() <= maxSize) {
            ListIterator<GraphicsNode> iterator = mChildren.listIterator();
            while (iterator.hasNext()) {
                GraphicsNodeImpl child = (GraphicsNodeImpl)iterator.next();
                if (klass.isInstance(child)) {
                    nodes.add(child);
                }
                if (nodes.size() > maxSize) {
                    break;
                }
                if (GraphicNodeUtil.isRecursiveNode(child)) {
                    CompositeGraphicsNodeImpl prg = (CompositeGraphicsNodeImpl)child;
                    prg.collectTypeNodes(nodes, klass, maxSize);
                }
            }
        }
    }

    /**
     * Called after each structural change made by the mutators below, so a cached flattened view
     * can be discarded.
     */
    interface OnResetDirtyListener {
        void onResetDirty();
    }

    void setOnResetDirtyListener(OnResetDirtyListener listener) {
        mResetDirtyListener = listener;
    }

    /**
     * Splits the change three ways by membership test: new-only nodes are appended, nodes in both
     * are replaced in place, and old-only nodes are deleted, in that order. For example, old [A,B]
     * and new [B,C] give addition [C], replacement [B] and deletion [A]. All three lists are built
     * before any mutation, so a live sequence passed in, such as an EditableImpl whose cache the
     * reset listener clears, can't change the outcome.
     */
    void replace(NodeSequence oldNodes, NodeSequence newNodes) {
        List<GraphicsNode> addition = new ArrayList<GraphicsNode>();
        List<GraphicsNode> deletion = new ArrayList<GraphicsNode>();
        List<GraphicsNode> replacement = new ArrayList<GraphicsNode>();
        // A null on either side is treated as an empty sequence, so replace(seq, null) deletes and
        // replace(null, seq) appends.
        if (oldNodes == null) {
            oldNodes = new ArrayNodeSequence(new GraphicsNode[0]);
        }
        if (newNodes == null) {
            newNodes = new ArrayNodeSequence(new GraphicsNode[0]);
        }
        int newLength = newNodes.length();
        int oldLength;

        for (int i = 0; i < newLength; i++) {
            GraphicsNode node = newNodes.nodeAt(i);
            if (oldNodes.indexOf(node) == -1) {
                addition.add(node);
            } else {
                replacement.add(node);
            }
        }

        oldLength = oldNodes.length();
        for (int i = 0; i < oldLength; i++) {
            GraphicsNode node = oldNodes.nodeAt(i);
            if (newNodes.indexOf(node) == -1) {
                deletion.add(node);
            }
        }

        if (addition.size() > 0) {
            append(new ArrayNodeSequence(addition));
        }
        if (replacement.size() > 0) {
            replace(new ArrayNodeSequence(replacement));
        }
        if (deletion.size() > 0) {
            delete(new ArrayNodeSequence(deletion));
        }
    }

    /**
     * Adds the nodes to the end. Parents are set before the list changes so that listeners of the
     * later event see children already attached.
     */
    void append(NodeSequence nodes) {
        if (nodes != null) {
            BeforeChangedEvent beforeEvt = new BeforeChangedEventImpl(this, nodes);
            dispatchEvent(beforeEvt);

            for (int i = 0; i < nodes.length(); ++i) {
                GraphicsNodeImpl impl = (GraphicsNodeImpl)nodes.nodeAt(i);
                impl.setParent(this);
            }

            this.mChildren.addAll(ArraysUtil.toList(nodes));

            if (mResetDirtyListener != null) {
                mResetDirtyListener.onResetDirty();
            }

            // Carries no old nodes, only the appended ones.
            MutationEvent event = new MutationEventImpl((short) 1, null, nodes);
            dispatchEvent(event);
        }
    }

    void insert(int where, NodeSequence nodes) {
        // A position outside 0..size does nothing and dispatches no event; inserting at size is
        // handled as an append.
        if (nodes != null && where >= 0 && where <= this.mChildren.size()) {
            if (where == this.mChildren.size()) {
                this.append(nodes);
            } else {
                BeforeChangedEvent beforeEvt = new BeforeChangedEventImpl(this, nodes);
                dispatchEvent(beforeEvt);
                // The child just before the insertion point goes into the event as reference; it
                // stays null when inserting at index 0.
                GraphicsNode refer = null;
                if (where > 0 && where < mChildren.size()) {
                    refer = this.mChildren.get(where - 1);
                }

                for (int i = 0; i < nodes.length(); ++i) {
                    GraphicsNodeImpl impl = (GraphicsNodeImpl)nodes.nodeAt(i);
                    impl.setParent(this);
                }

                this.mChildren.addAll(where, ArraysUtil.toList(nodes));

                if (mResetDirtyListener != null) {
                    mResetDirtyListener.onResetDirty();
                }

                MutationEvent event = new MutationEventImpl((short) 2, null, nodes, refer);
                dispatchEvent(event);
            }
        }
    }

    /**
     * Only nodes currently found among the direct children are removed, each at its first equal
     * position; the before-event lists what was requested, while the mutation event lists only
     * what was actually removed.
     */
    void delete(NodeSequence nodes) {
        if (nodes != null) {
            BeforeChangedEvent beforeEvt = new BeforeChangedEventImpl(this, nodes);
            dispatchEvent(beforeEvt);

            List<GraphicsNode> deletion = new ArrayList<GraphicsNode>();

            int length = nodes.length();
            for (int i = 0; i < length; i++) {
                GraphicsNode node = nodes.nodeAt(i);
                int index = this.mChildren.indexOf(node);
                if (index != -1) {
                    deletion.add(node);
                    mChildren.remove(index);
                }
            }

            if (mResetDirtyListener != null) {
                mResetDirtyListener.onResetDirty();
            }

            MutationEvent event = new MutationEventImpl((short) 3, new ArrayNodeSequence(deletion), null);
            dispatchEvent(event);
        }
    }

    /**
     * Moves the given nodes to the end of the list while keeping their current relative order. The
     * buffer is indexed by present position, so order comes from the list rather than from the
     * argument, and duplicates collapse into one slot. For example, children [A,B,C,D] and nodes
     * [C,A] give original [A,C] and result [B,D,A,C]. The move is reported as a removal event
     * followed by an append event with the same codes delete and append use.
     */
    void bringForeground(NodeSequence nodes) {
        if (nodes != null) {
            BeforeChangedEvent beforeEvt = new BeforeChangedEventImpl(this, nodes);
            dispatchEvent(beforeEvt);
            GraphicsNode[] buffer = new GraphicsNode[this.mChildren.size()];
            int length = nodes.length();
            int i, index;
            GraphicsNode node;
            for (i = 0; i < length; ++i) {
                node = nodes.nodeAt(i);
                index = this.mChildren.indexOf(node);
                if (index != -1) {
                    buffer[index] = this.mChildren.get(index);
                }
            }
            List<GraphicsNode> original = new ArrayList<GraphicsNode>();
            for (i = 0; i < buffer.length; ++i) {
                if (buffer[i] != null) {
                    original.add(buffer[i]);
                }
            }
            // 发出移除事件
            this.mChildren.removeAll(original);

            if (mResetDirtyListener != null) {
                mResetDirtyListener.onResetDirty();
            }

            MutationEvent event = new MutationEventImpl((short) 3, new ArrayNodeSequence(original), null);
            dispatchEvent(event);

            // 发出添加新事件
            this.mChildren.addAll(original);

            if (mResetDirtyListener != null) {
                mResetDirtyListener.onResetDirty();
            }

            // build event
            MutationEvent appendEvent = new MutationEventImpl((short) 1, null, new ArrayNodeSequence(original));
            dispatchEvent(appendEvent);
        }
    }

    /**
     * Puts nodes back at the indices given as keys after removing them wherever they are. Keys are
     * inserted in ascending order so each insertion only shifts positions already greater than the
     * ones handled. For example, [B,D,A,C] with {0:A, 2:C} becomes [B,D], then [A,B,D], then
     * [A,B,C,D]. Each key must be within 0..size when its turn comes, or List.add throws after the
     * removal event has gone out.
     */
    void restoreOriginLocate(HashMap<Integer, GraphicsNode> hashNodes) {
        if (hashNodes != null) {
            BeforeChangedEvent beforeEvt = new BeforeChangedEventImpl(this,new ArrayNodeSequence(hashNodes.values()));
            dispatchEvent(beforeEvt);

            // 发出移除事件
            this.mChildren.removeAll(hashNodes.values());

            if (mResetDirtyListener != null) {
                mResetDirtyListener.onResetDirty();
            }

            MutationEvent event = new MutationEventImpl((short) 3, new ArrayNodeSequence(hashNodes.values()), null);
            dispatchEvent(event);

            // 发出添加新事件
            Object[] key_arr = hashNodes.keySet().toArray();
            Arrays.sort(key_arr);
            for (Object key : key_arr) {
                this.mChildren.add(((Integer) key).intValue(), hashNodes.get(key));
            }
            if (mResetDirtyListener != null) {
                mResetDirtyListener.onResetDirty();
            }

            // build event
            MutationEvent appendEvent = new MutationEventImpl((short) 5, null, new ArrayNodeSequence(hashNodes.values()),null,hashNodes);
            dispatchEvent(appendEvent);
        }
    }

    /**
     * Swaps each given node into the slot of the child it equals. Since indexOf matches by equals,
     * the stored element may be a different but equal object, and that object is what gets
     * reported as original.
     */
    private void replace(NodeSequence nodes) {
        if (nodes != null) {
            BeforeChangedEvent beforeEvt = new BeforeChangedEventImpl(this, nodes);
            dispatchEvent(beforeEvt);

            List<GraphicsNode> original = new ArrayList<GraphicsNode>();
            List<GraphicsNode> replacement = new ArrayList<GraphicsNode>();

            int length = nodes.length();
            for (int i = 0; i < length; ++i) {
                GraphicsNode node = nodes.nodeAt(i);
                int index = mChildren.indexOf(node);
                if (index != -1) {
                    original.add(mChildren.get(index));
                    replacement.add(node);

                    mChildren.set(index, node);
                }
            }

            if (mResetDirtyListener != null) {
                mResetDirtyListener.onResetDirty();
            }

            MutationEvent event = new MutationEventImpl((short) 4, new ArrayNodeSequence(original), new ArrayNodeSequence(replacement));
            dispatchEvent(event);
        }
    }

    /**
     * Rejected with ChangeOnlineException while online, before any event is sent. Attributes pair
     * with nodes by index, so the array must be at least as long as the sequence.
     */
    public void setAttributes(NodeSequence nodes, Object[] attributes) {
        if (nodes != null) {
            if (isOnline()) {
                throw new ChangeOnlineException();
            }

            BeforeChangedEvent beforeEvt = new BeforeChangedEventImpl(this, nodes,
                    (short) 4);
            dispatchEvent(beforeEvt);

            int length = nodes.length();

            for (int i = 0; i < length; ++i) {
                GraphicsNode node = nodes.nodeAt(i);

                // Wrapping the single attribute and filtering nulls leaves an empty array for a
                // null attribute, so that node keeps its attributes untouched.
                Object[] filtered = filterNull(new Object[] { attributes[i] });
                if (filtered != null && filtered.length > 0) {
                    node.setAttr(filtered);
                }
            }

            // The unfiltered attributes, nulls included, are reported to listeners.
            AttributeEventImpl evt = new AttributeEventImpl((short) 1, nodes, attributes);
            dispatchEvent(evt);
        }
    }

    /**
     * Never returns null; a null or all-null input gives an empty array.
     */
    private Object[] filterNull(Object[] objects) {
        List<Object> result = new ArrayList<Object>();
        if (objects != null) {
            for (int i = 0; i < objects.length; ++i) {
                if ((objects[i]) != null)
                    result.add(objects[i]);
            }
        }

        return result.toArray(new Object[0]);
    }

    /**
     * Searches only the half-open range [from, to), matching null by identity and anything else by
     * equals; -1 means not found.
     */
    static int indexOf(Object o, Object[] data, int from, int to) {
        if (o == null) {
            for (int i = from; i < to; i++) {
                if (data[i] == null) {
                    return i;
                }
            }
        } else {
            for (int i = from; i < to; i++) {
                if (o.equals(data[i])) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Same search as the array overload, reading elements through nodeAt.
     */
    static int indexOf(Object o, NodeSequence data, int from, int to) {
        if (o == null) {
            for (int i = from; i < to; i++) {
                if (data.nodeAt(i) == null) {
                    return i;
                }
            }
        } else {
            for (int i = from; i < to; i++) {
                if (o.equals(data.nodeAt(i))) {
                    return i;
                }
            }
        }
        return -1;
    }
}
