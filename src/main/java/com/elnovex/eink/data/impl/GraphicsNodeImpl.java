/*
 * Base for every node of the ink graphics tree: it keeps the parent link, an attribute set, lazily
 * created listener storage, a numeric id and an online flag. Attribute edits are refused with
 * ChangeOnlineException while the node is online. The event-sending edits surround the change with
 * a before-change event and an attribute event, both dispatched through EventSupport. setParent
 * copies the parent's online state and, when the reachable root differs, draws a fresh id from
 * that root's counter, and equals and hashCode rest only on that id.
 */
package com.elnovex.eink.data.impl;

import com.elnovex.eink.data.ChangeOnlineException;
import com.elnovex.eink.data.CompositeGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.data.event.BeforeChangedEvent;
import com.elnovex.eink.data.event.Event;
import com.elnovex.eink.data.event.EventListener;
import com.elnovex.eink.data.event.EventTarget;
import com.elnovex.eink.data.impl.event.AttributeEventImpl;
import com.elnovex.eink.data.impl.event.BeforeChangedEventImpl;
import com.elnovex.eink.data.impl.event.EventSupport;
import com.elnovex.eink.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphicsNodeImpl implements GraphicsNode, EventTarget {
	/**
	 * 节点状态：在线
	 */
	protected static final int STATUS_ONLINE = 1;

	/**
	 * 父节点
	 */
	private CompositeGraphicsNode mParent;

	protected AttributeSet mAttrSet = new AttributeSet();

	private EventSupport mEventSupport;

	/**
	 * Stays 0 until the node is attached under a root; ids then come from RootGNI.generateId,
	 * whose first value is 1.
	 */
	private int mId = 0;

	/**
	 * 节点当前所处的状态：在线或离线
	 */
	private volatile int mStatus = 0;

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public CompositeGraphicsNodeImpl getParent() {
		return (CompositeGraphicsNodeImpl) mParent;
	}

	@Override
	public RootGraphicsNode getRoot() {
		// Walks up one parent at a time until the root returns itself; a detached node yields
		// null.
		return (mParent == null) ? null : mParent.getRoot();
	}

	@Override
	public void dispose() {
		// throw an exception if this node is online
		if (isOnline()) {
			throw new ChangeOnlineException();
		}
		// Drops the parent link and the attribute set, so mAttrSet is null for any later call.
		mParent = null;
		mAttrSet.clear();
		mAttrSet = null;
	}

	@Override
	public void setAttributes(Object[] attributes) {
		// if this node is online, throw a ChangeOnlineException
		if (isOnline()) {
			throw new ChangeOnlineException();
		}
		// The before-change event names the parent and this node, so listeners see the old
		// attributes before they are overwritten.
		BeforeChangedEvent beforeEvt = new BeforeChangedEventImpl(
				getParent(), new ArrayNodeSequence(this), (short) 4);
		dispatchEvent(beforeEvt);
		// set attributes
		Object[] filteredAttrs = filterNull(attributes);
		if (null != filteredAttrs && 0 < filteredAttrs.length) {
			mAttrSet.set(filteredAttrs);
		}
		AttributeEventImpl evt = new AttributeEventImpl(
				(short) 1, this, this, attributes);
		dispatchEvent(evt);
	}

	/**
	 * Always returns a new array, never null: [a, null, b] gives [a, b], and null or all-null
	 * input gives an empty array.
	 */
	private Object[] filterNull(Object[] array) {
		List<Object> list = new ArrayList<Object>();
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (null != array[i]) {
					list.add(array[i]);
				}
			}
		}
		return list.toArray(new Object[0]);
	}

	@Override
	public void setAttribute(Object attribute) {
		// if this node is online, throw a ChangeOnlineException
		if (isOnline()) {
			throw new ChangeOnlineException();
		}
		// Wraps the single value so it takes the same filtering and event path; a null attribute
		// changes nothing but still fires both events.
		setAttributes(new Object[]{attribute});
	}

	@Override
	public void replaceAttributes(Object[] attributes) {
		// if this node is online, throw a ChangeOnlineException
		if (isOnline()) {
			throw new ChangeOnlineException();
		}
		// replace attributes
		mAttrSet.replace(attributes);
	}

	@Override
	public void removeAttribute(final Object attribute) {
		// if this node is online, throw a ChangeOnlineException
		if (isOnline()) {
			throw new ChangeOnlineException();
		}
		// Here the before-change event is built from this node alone, not from the parent and a
		// node sequence as in setAttributes.
		BeforeChangedEvent beforeEvt = new BeforeChangedEventImpl(this);
		dispatchEvent(beforeEvt);
		// remove attribute
		mAttrSet.remove(attribute);
		// The value is reported in a one-element array whether or not the set held it.
		Object[] attributes = { attribute };
		AttributeEventImpl evt = new AttributeEventImpl(
				(short) 2, this, this, attributes);
		dispatchEvent(evt);

	}

	
	public <T> T[] getAttributes(Class<T> clazz) {
		return mAttrSet.getAll(clazz);
	}

	
	public <T> T getAttribute(Class<T> clazz) {
		return mAttrSet.get(clazz);
	}

	
	public boolean isOnline() {
		return (STATUS_ONLINE == mStatus) ? true : false;
	}

	@Override
	public GraphicsNodeImpl clone() {
		try {
			// Object.clone copies fields shallowly, so parent and id are shared with the source
			// until the copy is reattached.
			GraphicsNodeImpl n = (GraphicsNodeImpl) super.clone();
			// mark output node as not online
			n.setOnline(false);
			// deep clone for attribute set
			n.mAttrSet = (AttributeSet) mAttrSet.clone();
			// The copy refers to the same EventSupport object as the original, so both see the
			// same registered listeners.
			n.mEventSupport = this.mEventSupport;
			return n;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError("GraphicsNode clone error");
		}
	}

	
	/**
	 * Equality and hash use only the id, so distinct nodes never attached to a root both have id 0
	 * and compare equal.
	 */
	public int hashCode() {
		return mId;
	}

	
	public boolean equals(Object node) {
		return (node instanceof GraphicsNode)
				&& (((GraphicsNode) node).getId() == this.getId());
	}

	protected void setOnline(boolean isOnline) {
		if (isOnline) {
			mStatus = STATUS_ONLINE;
		} else {
			mStatus = 0;
		}
	}

 	protected void setParent(CompositeGraphicsNode parent) {
 		if (parent != mParent) {
 			// set parent
 			RootGraphicsNode root = null;
 			if (null != parent) {
 				root = parent.getRoot();
 				// Only switches the node online; moving under an offline parent or to null leaves
 				// the status as it was.
 				if (parent.isOnline()) {
 					setOnline(true);
 				}
 			}
 			// Evaluated before mParent is assigned, because getRoot still walks the old parent
 			// here; swapping these two lines would hide every root change.
 			boolean rootChanged = (getRoot() != root);
 			mParent = parent;
 			// generate child id only when this node's root changed
 			if (rootChanged) {
 				onRootChanged(root);
 			}
 		}
 	}
 	
 	protected void onRootChanged(RootGraphicsNode root) {
 		if (null != root) {
			// A node moved under a new root gets a fresh id from that root; when detached with a
			// null root it keeps its last id.
			mId = ((RootGNI) root).generateId();
 		}
 	}
	
	@Override
	public void addEventListener(EventListener listener, boolean useCapture) {
		if (mEventSupport == null) {
			// Created on first registration, so nodes without listeners carry no storage.
			mEventSupport = new EventSupport();
		}
		mEventSupport.addEventListener(listener, useCapture);
	}

	@Override
	public void removeEventListener(EventListener listener) {
		if (mEventSupport != null) {
			// Removes the listener under both useCapture values, as the caller does not say which
			// one it was registered with.
			mEventSupport.removeEventListener(listener, true);
			mEventSupport.removeEventListener(listener, false);
		}
	}

	@Override
	public void dispatchEvent(Event evt) {
		EventSupport.dispatchEvent(this, evt);
	}

	public EventSupport getEventSupport() {
		return mEventSupport;
	}

	@Override
	public boolean isAtomicNode() {
		return true;
	}

	@Override
	public AttributeSet getAttributeSet() {
		return mAttrSet;
	}

	@Override
	public boolean equalsAttributes(GraphicsNode node) {
		if (node != null) {
			AttributeSet set1 = node.getAttributeSet();
			if (set1 == null) {
				// When the other node has no attribute set, for example after dispose, the two
				// match only if this node has no attributes.
				return mAttrSet.getAll().length == 0;
			}
			return mAttrSet.equals(set1);
		}
		return false;
	}

	@Override
	public void setAttr(Object[] attrs) {
		// Stores directly, with no online check, null filtering or events.
		mAttrSet.set(attrs);
	}
}
