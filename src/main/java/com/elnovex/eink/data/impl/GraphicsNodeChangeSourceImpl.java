/*
 * Keeps a registration-ordered list of change listeners with no duplicates and forwards before,
 * during and after notifications to each of them in turn. Overloads are told apart by their second
 * argument: a pair of node sequences for structural changes, or an attribute array for attribute
 * changes. Listeners are called synchronously on the calling thread.
 */
package com.elnovex.eink.data.impl;

import com.elnovex.eink.data.GraphicsNodeChangeListener;
import com.elnovex.eink.data.GraphicsNodeChangeSource;
import com.elnovex.eink.data.NodeSequence;

import java.util.ArrayList;
import java.util.Iterator;

class GraphicsNodeChangeSourceImpl implements GraphicsNodeChangeSource {
    /**
     * Iterated directly while dispatching, so a listener that adds or removes listeners during a
     * notification makes the iterator throw ConcurrentModificationException.
     */
    private final ArrayList<GraphicsNodeChangeListener> mNodeChangeListeners = new ArrayList<GraphicsNodeChangeListener>();

    public void addGraphicsNodeChangeListener(GraphicsNodeChangeListener listener) {
        // contains uses equals, so a listener equal to one already registered is ignored rather
        // than notified twice.
        if (!mNodeChangeListeners.contains(listener)) {
            mNodeChangeListeners.add(listener);
        }
    }

    public void removeGraphicsNodeChangeListener(GraphicsNodeChangeListener listener) {
        // Removes only the first equal entry; an unregistered listener is ignored.
        mNodeChangeListeners.remove(listener);
    }

    /**
     * Reports nodes about to be replaced by other nodes, before the change takes effect.
     */
    void fireBeforeGraphicsNodeChanged(NodeSequence oldNodes, NodeSequence newNodes) {
        if (mNodeChangeListeners != null) {
            Iterator<GraphicsNodeChangeListener> i = mNodeChangeListeners.iterator();
            while (i.hasNext()) {
                GraphicsNodeChangeListener ls = (GraphicsNodeChangeListener) i.next();
                ls.beforeGraphicsNodeChanged(oldNodes, newNodes);
            }
        }
    }

    /**
     * Attribute form of the before notification, sending nodes and attribute values together.
     */
    void fireBeforeGraphicsNodeChanged(NodeSequence nodes, Object[] attributes) {
        if (mNodeChangeListeners != null) {
            Iterator<GraphicsNodeChangeListener> i = mNodeChangeListeners.iterator();
            while (i.hasNext()) {
                GraphicsNodeChangeListener ls = (GraphicsNodeChangeListener) i.next();
                ls.beforeGraphicsNodeChanged(nodes, attributes);
            }
        }
    }

    void fireGraphicsNodeChanged(NodeSequence oldNodes, NodeSequence newNodes) {
        if (mNodeChangeListeners != null) {
            Iterator<GraphicsNodeChangeListener> i = mNodeChangeListeners.iterator();
            while (i.hasNext()) {
                GraphicsNodeChangeListener ls = (GraphicsNodeChangeListener) i.next();
                ls.onGraphicsNodeChanged(oldNodes, newNodes);
            }
        }
    }

    void fireGraphicsNodeChanged(NodeSequence nodes, Object[] attributes) {
        if (mNodeChangeListeners != null) {
            Iterator<GraphicsNodeChangeListener> i = mNodeChangeListeners.iterator();
            while (i.hasNext()) {
                GraphicsNodeChangeListener ls = (GraphicsNodeChangeListener) i.next();
                ls.onGraphicsNodeChanged(nodes, attributes);
            }
        }
    }

    /**
     * Last notification of a change, carrying only the affected nodes.
     */
    void fireAfterGraphicsNodeChanged(NodeSequence nodes) {
        if (mNodeChangeListeners != null) {
            Iterator<GraphicsNodeChangeListener> i = mNodeChangeListeners.iterator();
            while (i.hasNext()) {
                GraphicsNodeChangeListener ls = (GraphicsNodeChangeListener) i.next();
                ls.afterGraphicsNodeChanged(nodes);
            }
        }
    }
}
