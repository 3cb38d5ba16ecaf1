/*
 * Handles a selection of several graphics nodes by passing every step to one MultipleShape built
 * from the canvas ink context. The selection level cycles through that shape's levels. Each do
 * method draws a live preview of a move or a handle drag. The matching validate method asks the
 * shape for a finished UndoRedoAction; when one comes back it is pushed onto the canvas undo
 * history and true is returned.
 */
package com.elnovex.widget.inkEditor.selection;

import android.graphics.PointF;

import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkEditor.canvas.InkCanvas;
import com.elnovex.widget.inkEditor.shapes.MultipleShape;
import com.elnovex.widget.inkEditor.undoRedo.UndoRedoAction;
import com.elnovex.widget.inkEditor.undoRedo.UndoRedoActionList;

import java.util.HashSet;

public class MultiSelectionManager extends SelectionManager {
	private MultipleShape manyShape;

	public MultiSelectionManager(Selection selection) {
		super(selection);
		manyShape = new MultipleShape(selection.svgCanvas.getInkContext());
	}

	@Override
	public int getNextSelectionLevel(HashSet<GraphicsNode> elements) {
		
		int currentSelectionLevel = selection.mSelectionLevel;
		int maxSelectionLevel = manyShape.getLevelCount();
		// Steps to the next level and wraps back to zero: with three levels, level 2 gives (2 + 1)
		// % 3 = 0. With one level or none the result is always 0, which also avoids a modulo by
		// zero.
		return (maxSelectionLevel > 1) ? ((currentSelectionLevel + 1) % maxSelectionLevel) : 0;
	}


	@Override
	public HashSet<SelectionItem> getSelectionItems(InkCanvas canvas,HashSet<GraphicsNode> elements, int level) {
		return manyShape.getSelectionItems(elements, level);
	}


	@Override
	public void doTranslateAction(HashSet<GraphicsNode> elements, PointF firstPoint, PointF currentPoint) {
		manyShape.showTranslateAction(selection.svgCanvas, elements, firstPoint, currentPoint);
	}


	@Override
	public boolean validateTranslateAction(HashSet<GraphicsNode> elements, PointF firstPoint, PointF currentPoint) {
		UndoRedoAction action = manyShape.validateTranslateAction(selection.svgCanvas, elements, firstPoint, currentPoint);
		boolean result = false;
		if (action != null) {
			// The single action is wrapped in a list named after it because addActionList takes a
			// list, not a lone action.
			UndoRedoActionList list = new UndoRedoActionList(action.getName(), false);
			list.add(action);
			selection.svgCanvas.getUndoRedo().addActionList(list, false);
			result = true;
		}
		return result;
	}

	@Override
	public void doAction(HashSet<GraphicsNode> elements, PointF firstPoint, PointF currentPoint, SelectionItem selectedItem) {
		manyShape.showAction(selection.mSelectionLevel, elements, selectedItem, firstPoint, currentPoint);
	}

	@Override
	public boolean validateAction(HashSet<GraphicsNode> elements, PointF firstPoint, PointF currentPoint, SelectionItem selectedItem) {
		UndoRedoAction action = manyShape.validateAction(selection.mSelectionLevel, elements, selectedItem, firstPoint, currentPoint);
		boolean result = false;
		if (action != null) {
			UndoRedoActionList list = new UndoRedoActionList(action.getName(), false);
			list.add(action);
			selection.svgCanvas.getUndoRedo().addActionList(list, false);
			result = true;
		}
		return result;
	}
}
