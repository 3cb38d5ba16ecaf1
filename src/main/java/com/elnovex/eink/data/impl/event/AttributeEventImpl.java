/*
 * An attribute-change event that carries either one changed node plus its origin node, or a
 * sequence of changed nodes, together with the changed attribute values and a short change kind.
 * Each constructor fills only its own group of fields and passes its own type code to
 * AbstractEvent, so the getters for the other group return null.
 */
package com.elnovex.eink.data.impl.event;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.event.AttributeEvent;

public class AttributeEventImpl extends AbstractEvent implements AttributeEvent {
    private GraphicsNode mChangeNode = null;
    /**
     * Set only by the sequence constructor; stays null for single-node events.
     */
    private NodeSequence mChangeNodes;
    private Object[] mChangeAttributes;
    private GraphicsNode mOriginNode = null;
    final short mChanged;

    public AttributeEventImpl(short changed, GraphicsNode changeNode, GraphicsNode originNode, Object[] changeAttris) {
        // Single-node form: getChangingNodes returns null for events built here.
        super((short) 1);
        mChangeNode = changeNode;
        // The caller's array is stored as given and getChangeAttributes hands back that same
        // reference, so later changes to it show through the event.
        mChangeAttributes = changeAttris;
        mOriginNode = originNode;
        mChanged = changed;
    }

    public AttributeEventImpl(short changed, NodeSequence changeNodes, Object[] changeAttris) {
        // Sequence form: getChangeNode and getOriginNode return null for events built here.
        super((short) 5);
        mChangeNodes = changeNodes;
        mChangeAttributes = changeAttris;
        mChanged = changed;
    }

    /* (non-Javadoc)
	 * @see com.elnovex.eink.data.event.AttributeEvent#getChangedType()
	 */
    @Override
    public short getChangedType() {
        return mChanged;
    }

    /* (non-Javadoc)
	 * @see com.elnovex.eink.data.event.AttributeEvent#getChangeNode()
	 */
    @Override
    public GraphicsNode getChangeNode() {
        return mChangeNode;
    }

    /* (non-Javadoc)
	 * @see com.elnovex.eink.data.event.AttributeEvent#getChangeAttributes()
	 */
    @Override
    public Object[] getChangeAttributes() {
        return mChangeAttributes;
    }

    /* (non-Javadoc)
	 * @see com.elnovex.eink.data.event.AttributeEvent#getOriginNode()
	 */
    @Override
    public GraphicsNode getOriginNode() {
        return mOriginNode;
    }

    /* (non-Javadoc)
	 * @see com.elnovex.eink.data.event.AttributeEvent#getChangingNodes()
	 */
    @Override
    public NodeSequence getChangingNodes() {
        return mChangeNodes;
    }
}
