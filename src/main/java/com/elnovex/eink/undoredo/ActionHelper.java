/*
 * Builds UndoRedo actions for changes to an Editable and for attribute changes on a GraphicsNode.
 * Each action pairs a redo step with its inverse. Append and insert are undone by deleting the
 * same sequence, deletion by reinserting at a recorded index, and an attribute set by restoring
 * the old value. Single-node overloads wrap the node in an ArrayNodeSequence and delegate.
 */
package com.elnovex.eink.undoredo;

import com.elnovex.eink.data.Editable;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.impl.ArrayNodeSequence;
import com.elnovex.eink.util.undoredo.UndoRedo;

public class ActionHelper {
	
	private ActionHelper() {
	}
	
	public static UndoRedo.Action createAppendAction(final Editable editable, final NodeSequence ns) {
		UndoRedo.Action action = new UndoRedo.Action() {
			
			public void redo() {
				if (null != editable) {
					editable.append(ns);
				}
			}
	
			public void undo() {
				if (null != editable) {
					// Undo removes exactly the nodes that redo appended, located by the sequence
					// rather than by position.
					editable.delete(ns);
				}
			}
		};

		return action;
	}

	public static UndoRedo.Action createAppendAction(Editable editable, GraphicsNode node) {
		return createAppendAction(editable, new ArrayNodeSequence(node));
	}

	public static UndoRedo.Action createInsertAction(final Editable editable, final int where, final NodeSequence ns) {
		UndoRedo.Action action = new UndoRedo.Action() {
	
			public void redo() {
				if (null != editable) {
					editable.insert(where, ns);
				}
			}
	
			public void undo() {
				if (null != editable) {
					// The insert position is not needed here; deleting the same sequence removes
					// the nodes wherever they now sit.
					editable.delete(ns);
				}
			}
		};

		return action;
	}

	public static UndoRedo.Action createInsertAction(Editable editable, int where, GraphicsNode node) {
		return createInsertAction(editable, where, new ArrayNodeSequence(node));
	}

	public static UndoRedo.Action createDeleteAction(final Editable paper, final GraphicsNode node) {
		// The index is read now, while the node is still in paper, so this action must be created
		// before the deletion runs.
		final int where = paper.indexOf(node);
		UndoRedo.Action action = new UndoRedo.Action() {
	
			public void redo() {
				if (null != paper) {
					paper.delete(node);
				}
			}
	
			public void undo() {
				if (null != paper) {
					// Reinserts at the captured index, which is correct only while paper is laid
					// out as it was just after the delete.
					paper.insert(where, node);
				}
			}
		};

		return action;
	}

	/**
	 * Deletes the nodes back to front so each recorded index stays valid on undo.
	 */
	public static UndoRedo.Action createDeleteAction(Editable paper, NodeSequence ns) {
		UndoRedo.ActionList actions = new UndoRedo.ActionList();
		// For nodes at 2, 5 and 7, the action for 7 is added first, then 5, then 2.
		for (int i = ns.length() - 1; i >= 0; --i) {
			GraphicsNode node = ns.nodeAt(i);
			UndoRedo.Action action = createDeleteAction(paper, node);
			actions.addAction(action);
		}
		return actions;
	}

	/**
	 * The caller supplies oldAttribute, so it must be read from the node before newAttribute is
	 * applied. Redo and undo each just set one of the two values.
	 */
	public static UndoRedo.Action createSetAttributeAction(final GraphicsNode node, final Object oldAttribute, final Object newAttribute) {
		
		final UndoRedo.Action action = new UndoRedo.Action() {
	
			@Override
			public void redo() {
				if (null != node) {
					node.setAttribute(newAttribute);
				}
			}
	
			@Override
			public void undo() {
				if (null != node) {
					node.setAttribute(oldAttribute);
				}
			}
		};
		return action;
	}
}
