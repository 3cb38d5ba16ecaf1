/*
 * Treats a multi-node selection as one compound shape. Its extent is the union of the nodes'
 * geometry bounds, and its outline joins the outline paths of all nodes. During a gesture, a blue
 * ShapeCanvasPainter on canvas layer 2 draws that outline under a preview matrix, and the
 * inherited mInActionMovie flag records that it is registered. On validation the painter is
 * removed and the same matrix is rebuilt from the final points. Each node is then transformed by
 * its own shape module, and the resulting undo actions are wrapped into one combined action.
 */
package com.elnovex.widget.inkEditor.shapes;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkEditor.InkContext;
import com.elnovex.widget.inkEditor.canvas.InkCanvas;
import com.elnovex.widget.inkEditor.canvas.ShapeCanvasPainter;
import com.elnovex.widget.inkEditor.selection.SelectionItem;
import com.elnovex.widget.inkEditor.selection.SelectionResource;
import com.elnovex.widget.inkEditor.undoRedo.UndoRedoAction;

import java.util.HashSet;

/**
 * “复合“图形行为的抽象基类。 这里的“复合”指的是，当用户选择了多个图形元素后，这多个图形就组成了一个“复合”的图形。
 */
public abstract class MultiAbstractShape extends AbstractShape {

    public MultiAbstractShape(InkContext editor) {
        super(editor);
    }

    @Override
    public HashSet<SelectionItem> getSelectionItems(HashSet<GraphicsNode> nodesSet,
            int selectionHandleType) {

        // getBounds returns a new rectangle, which is mapped through the canvas view matrix before
        // the selection items are laid out around it.
        RectF bounds = getBounds(nodesSet);
        mInkCanvas.mViewMatrix.mapRect(bounds);
        SelectionResource resouces = mInkCanvas.getSelection().getSelectionResource();
        return resouces.getSelectionItems(mInkCanvas, nodesSet, bounds);
    }

    /**
     * Starts from an empty rectangle, which RectF.union replaces with the first non-empty node
     * bounds. Nodes without bounds are skipped, and an empty set yields (0,0,0,0).
     */
    public RectF getBounds(HashSet<GraphicsNode> graphicsNodes) {
        RectF bounds = new RectF();
        for (GraphicsNode node : graphicsNodes) {
            RectF nodeBounds = ShapeToolkit.getNodeGeometryBounds(node);
            if (nodeBounds != null) {
                bounds.union(nodeBounds);
            }
        }
        return bounds;
    }

    @Override
    public Path getOutline(GraphicsNode node) {
        return null;
    }

    /**
     * Reuses one Path and rewinds it on each call, so the returned object is shared and
     * overwritten by the next call.
     */
    public Path getOutline(HashSet<GraphicsNode> graphicsNodes) {

        if (mOutlinePath == null) {
            mOutlinePath = new Path();
        } else {
            mOutlinePath.rewind();
        }

        for (GraphicsNode node : graphicsNodes) {
            Path path = ShapeToolkit.getNodeOutline(node);
            mOutlinePath.addPath(path);
        }

        return mOutlinePath;
    }

    /**
     * Creates the painter once. Every call reloads it with the current combined outline and bounds
     * and anchors it at their top-left corner, updating mOutlineBounds along the way.
     */
    protected void initActionsPainter(HashSet<GraphicsNode> nodes) {
        if (mActionsPainter == null) {
            mActionsPainter = new ShapeCanvasPainter();
            mActionsPainter.setColor(Color.BLUE);
        }

        Path bounds = getOutline(nodes);
        mOutlineBounds.set(getBounds(nodes));
        mActionsPainter.setShape(bounds, mOutlineBounds);
        mActionsPainter.setPosition(mOutlineBounds.left, mOutlineBounds.top);
    }

    @Override
    public boolean notifyDrawingAction(MotionEvent event, int drawingPhase) {
        return false;
    }

    @Override
    public boolean notifyHoveringAction(MotionEvent event) {
        return false;
    }

    @Override
    protected boolean isOriginalShapeVisible(SelectionItem actionsItem) {
        return true;
    }

    @Override
    public void showAction(int selectionHandleType, HashSet<GraphicsNode> nodesSet,
            SelectionItem actionsItem, PointF firstActionPoint, PointF lastActionPoint) {
        // The first call of a gesture registers the painter with the canvas's current view matrix.
        if (!mInActionMovie) {
            initActionsPainter(nodesSet);
            mActionsPainter.setViewTransform(mInkCanvas.mViewMatrix);
            mInkCanvas.addLayerPaintListener(2, mActionsPainter);
            mInActionMovie = true;
        }

        // Recomputed from the nodes on each call; this rectangle is the reference that resize and
        // rotation are measured against.
        RectF bounds = getBounds(nodesSet);
        Matrix transform = null;
        // 4: move, 5: resize, 6: rotate
        switch (actionsItem.mPosition) {
        case 4:
            transform = new Matrix();
            // Translates by the total drag from the first point: (10,20) to (40,15) gives
            // translate(30,-5).
            transform.setTranslate(lastActionPoint.x - firstActionPoint.x, lastActionPoint.y
                    - firstActionPoint.y);
            break;
        case 5:
            transform = getResizeTransform(bounds, actionsItem, firstActionPoint, lastActionPoint);
            mActionsPainter.setTransform(transform);
            // This early return skips only the shared setTransform below, which the line above
            // already did. Positions other than 4 to 6 leave the transform null.
            return;
        case 6:
            transform = getRotationTransform(bounds, firstActionPoint, lastActionPoint);
            break;
        }
        mActionsPainter.setTransform(transform);
    }

    @Override
    public UndoRedoAction validateAction(int selectionHandleType, HashSet<GraphicsNode> nodesSet,
            SelectionItem selectionItem, PointF firstActionPoint, PointF lastActionPoint) {
        // Removes the preview and clears its shape before committing.
        if (mInActionMovie) {
            mInActionMovie = false;
            mInkCanvas.removePaintListener(mActionsPainter);
            mActionsPainter.setShape(null);
        }
        UndoRedoAction undoRedoAction = null;

        RectF bounds = getBounds(nodesSet);
        // Rebuilds the matrix the preview used, from the final points, so the commit matches what
        // was last shown. Other positions return null.
        switch (selectionItem.mPosition) {
        case 4:
            Matrix transform = new Matrix();
            transform.setTranslate(lastActionPoint.x - firstActionPoint.x, lastActionPoint.y
                    - firstActionPoint.y);
            undoRedoAction = transform(nodesSet, transform, mTranslateUndoRedoLabel);
            break;
        case 5:
            transform = getResizeTransform(bounds, selectionItem, firstActionPoint, lastActionPoint);
            undoRedoAction = transform(nodesSet, transform, mResizeUndoRedoLabel);
            break;
        case 6:
            transform = getRotationTransform(bounds, firstActionPoint, lastActionPoint);
            undoRedoAction = transform(nodesSet, transform, mRotateUndoRedoLabel);
            break;
        }

        return undoRedoAction;
    }

    @Override
    public UndoRedoAction transform(HashSet<GraphicsNode> nodesSet, Matrix transform,
            String labelString) {
        // Each node is transformed by the shape module ShapeToolkit returns for it. Nodes without
        // a module, or whose module returns no action, are skipped.
        HashSet<UndoRedoAction> undoRedoActionsSet = new HashSet<UndoRedoAction>();
        for (GraphicsNode node : nodesSet) {
            AbstractShape module = ShapeToolkit.getShapeModule(mInkContext, node);
            if (module != null) {
                UndoRedoAction undoRedoAction = module.applyTransform(node, transform, labelString);
                if (undoRedoAction != null) {
                    undoRedoActionsSet.add(undoRedoAction);
                }
            }
        }
        // The node set is copied, so later changes to the caller's set do not alter the set
        // recorded with the action.
        HashSet<GraphicsNode> elementsSet = new HashSet<GraphicsNode>(nodesSet);
        return getUndoRedoAction(undoRedoActionsSet, elementsSet, labelString);
    }

    /**
     * Wraps the per-node actions in one action whose execute and undo each run every member.
     * HashSet iteration order is unspecified, so members run in no fixed order.
     */
    protected UndoRedoAction getUndoRedoAction(final HashSet<UndoRedoAction> undoRedoActionSet,
            HashSet<GraphicsNode> elementsSet, String labelString) {
        Runnable executeRunnable = new Runnable() {
            @Override
            public void run() {
                for (UndoRedoAction temp : undoRedoActionSet) {
                    temp.execute();
                }
            }
        };
        Runnable undoRunnable = new Runnable() {
            @Override
            public void run() {
                for (UndoRedoAction temp : undoRedoActionSet) {
                    temp.undo();
                }
            }
        };
        return ShapeToolkit.getUndoRedoAction(labelString, executeRunnable, undoRunnable, elementsSet);
    }

    /**
     * Same move preview as in showAction, but the given canvas supplies the view matrix and the
     * layer registration.
     */
    public void showTranslateAction(InkCanvas canvasController, HashSet<GraphicsNode> nodesSet,
            PointF firstActionPoint, PointF lastActionPoint) {
        if (!mInActionMovie) {
            initActionsPainter(nodesSet);
            mActionsPainter.setViewTransform(canvasController.mViewMatrix);
            canvasController.addLayerPaintListener(2, mActionsPainter);
            mInActionMovie = true;
        }
        Matrix transform = new Matrix();
        transform.setTranslate(lastActionPoint.x - firstActionPoint.x, lastActionPoint.y
                - firstActionPoint.y);
        mActionsPainter.setTransform(transform);
    }

    /**
     * There is no minimum distance here: any drag, even one of zero length, commits a translation
     * through transform.
     */
    public UndoRedoAction validateTranslateAction(InkCanvas canvasController,
            HashSet<GraphicsNode> nodesSet, PointF firstActionPoint, PointF lastActionPoint) {
        if (mInActionMovie) {
            mInActionMovie = false;
            canvasController.removePaintListener(mActionsPainter);
            mActionsPainter.setShape(null);
        }
        Matrix transform = new Matrix();
        transform.setTranslate(lastActionPoint.x - firstActionPoint.x, lastActionPoint.y
                - firstActionPoint.y);
        return transform(nodesSet, transform, mTranslateUndoRedoLabel);

    }
}
