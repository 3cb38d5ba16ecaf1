/*
 * Serves as the base for undo/redo actions that work on one Editable, held in a field that
 * subclasses can reach.
 */
package com.elnovex.eink.undoredo;

import com.elnovex.eink.data.Editable;
import com.elnovex.eink.util.undoredo.UndoRedo;

public abstract class AbstractInkAction 
implements UndoRedo.Action {
	
	protected final Editable mEditable;
	
	public AbstractInkAction(Editable editable) {
		mEditable = editable;
	}
}
