/*
 * An event describing nodes under a parent that are about to change. The two shorter constructors
 * chain into the three-argument one, supplying type code 3 to AbstractEvent; the getters simply
 * return the stored parent and node sequence.
 */
package com.elnovex.eink.data.impl.event;

import com.elnovex.eink.data.CompositeGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.event.BeforeChangedEvent;
import com.elnovex.eink.data.impl.ArrayNodeSequence;

public class BeforeChangedEventImpl extends AbstractEvent implements
		BeforeChangedEvent {
	private CompositeGraphicsNode mParent;
	private NodeSequence mChangingNodes;

	public BeforeChangedEventImpl(GraphicsNode node) {
		// The node must not be null, since its parent is read here; it is wrapped as a one-element
		// ArrayNodeSequence.
		this(node.getParent(), new ArrayNodeSequence(node), (short) 3);
	}

	public BeforeChangedEventImpl(CompositeGraphicsNode parent,
			NodeSequence nodes) {
		this(parent, nodes, (short) 3);
	}

	/**
	 * Only this constructor assigns fields, so a custom type code is possible only through it.
	 */
	public BeforeChangedEventImpl(CompositeGraphicsNode parent,
			NodeSequence nodes, short type) {
		super(type);
		mParent = parent;
		mChangingNodes = nodes;
	}

	/* (non-Javadoc)
	 * @see com.elnovex.eink.data.event.BeforeChangedEvent#getParent()
	 */
	@Override
	public CompositeGraphicsNode getParent() {
		return mParent;
	}

	/* (non-Javadoc)
	 * @see com.elnovex.eink.data.event.BeforeChangedEvent#getChangingNodes()
	 */
	@Override
	public NodeSequence getChangingNodes() {
		return mChangingNodes;
	}

}
