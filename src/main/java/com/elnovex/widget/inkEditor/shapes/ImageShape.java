/*
 * Handles selection and direct manipulation of a single image node. During a move, resize or
 * rotate gesture, the node is hidden in the SVG browser and an ImageCanvasPainter on canvas layer
 * 0 draws the preview instead. The inherited mInActionMovie flag records that this setup is
 * active. The validate methods remove the painter, show the node again and turn the final points
 * into an undo/redo action through the inherited transform and translate helpers. The flags assume
 * repeated show calls during a gesture, followed by one validate call when it ends.
 */
package com.elnovex.widget.inkEditor.shapes;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.ImageNode;
import com.elnovex.widget.inkEditor.InkContext;
import com.elnovex.widget.inkEditor.canvas.ImageCanvasPainter;
import com.elnovex.widget.inkEditor.canvas.InkCanvas;
import com.elnovex.widget.inkEditor.selection.SelectionItem;
import com.elnovex.widget.inkEditor.selection.SelectionResource;
import com.elnovex.widget.inkEditor.undoRedo.UndoRedoAction;

import java.util.HashSet;

/**
 * 图片形状行为。
 */
public class ImageShape extends AbstractShape {

    public ImageShape(InkContext editor) {
        super(editor);
        shapeModuleId = "ImageShape";
    }

    @Override
    public boolean isElementTypeSupported(GraphicsNode element) {
        // A null node is rejected before its type code is read.
        return element != null && element.getNodeType() == 3;
    }

    @Override
    public HashSet<SelectionItem> getSelectionItems(
            HashSet<GraphicsNode> nodesSet, int selectionHandleType) {
        // Only the first node of the set is used; an empty set makes next() throw
        // NoSuchElementException.
        GraphicsNode imageNode = nodesSet.iterator().next();
        RectF bounds = ShapeToolkit.getNodeGeometryBounds(mInkCanvas, imageNode);
        SelectionResource resouces = mInkCanvas.getSelection().getSelectionResource();
        return resouces.getSelectionItems(mInkCanvas, imageNode, bounds);
    }

    /**
     * Preview painter for the current gesture. It is built lazily for the edited image and set
     * back to null on validation, so the next gesture builds a fresh one for whatever image it
     * touches.
     */
    ImageCanvasPainter imageAroundPainter = null;

    @Override
    public void showAction(int selectionHandleType, HashSet<GraphicsNode> nodesSet,
            SelectionItem actionsItem, PointF firstActionPoint, PointF lastActionPoint) {
        // 4: move, 5: resize, 6: rotate
        if (actionsItem.mPosition == 4) {
            showTranslateAction(nodesSet, firstActionPoint, lastActionPoint);
        } else {
            ImageNode image = (ImageNode) nodesSet.iterator().next();
            InkCanvas canvas = mInkCanvas;

            // On the first call of a gesture, registers the preview and hides the real node. It
            // then invalidates the node's old bounds so the canvas repaints without it.
            if (!mInActionMovie) {
                mInActionMovie = true;
                initimageAroundPainter(image);
                canvas.addLayerPaintListener(0, imageAroundPainter);
                canvas.getSvgBrowser().showShapeNode(image, false);
                // TODO:不要每次都都new
                RectF bounds = new RectF(image.getGlobalGeometryBounds());

                canvas.invalidate(bounds);
            }
            // Positions other than resize and rotate hand the painter a null transform.
            Matrix transform = null;
            boolean isResize = false;
            switch (actionsItem.mPosition) {
            case 5:
                transform = getResizeTransform(image, actionsItem, firstActionPoint, lastActionPoint);
                isResize = true;
                break;
            case 6:
                transform = getRotationTransform(image, firstActionPoint, lastActionPoint);
                break;
            }
            imageAroundPainter.setTransform(transform, isResize);
            // After a rotation step, moves the handle to where the painter now draws the rotate
            // item, so the handle follows the preview.
            if (actionsItem.mPosition == 6) {
                PointF newPoint = new PointF();
                imageAroundPainter.getRotateItemPoint(newPoint);
                actionsItem.setPoint(newPoint.x, newPoint.y);
            }

        }

    }

    private void initimageAroundPainter(ImageNode image) {
        if (imageAroundPainter == null) {
            imageAroundPainter = new ImageCanvasPainter(image, mInkCanvas);
        }
    }

    @Override
    public void showTranslateAction(HashSet<GraphicsNode> nodesSet, PointF firstActionPoint,
            PointF lastActionPoint) {
        ImageNode imageNode = (ImageNode) nodesSet.iterator().next();
        InkCanvas canvas = mInkCanvas;
        if (!mInActionMovie) {
            mInActionMovie = true;
            initimageAroundPainter(imageNode);
            canvas.addLayerPaintListener(0, imageAroundPainter);
            canvas.getSvgBrowser().showShapeNode(imageNode, false);
            // TODO:不要每次都都new
            RectF bounds = new RectF(imageNode.getGlobalGeometryBounds());

            canvas.invalidate(bounds);
        }

        // The move preview starts only once the pointer has moved at least 5 units on either axis.
        // mInTransform keeps it tracking afterwards, even if the pointer returns closer. Example:
        // from (100,100), a point at (103,104) shows no move, while (106,101) puts the painter at
        // mOutlineBounds left + 6, top + 1.
        if (mInTransform || Math.abs(lastActionPoint.x - firstActionPoint.x) >= 5.0F
                || Math.abs(lastActionPoint.y - firstActionPoint.y) >= 5.0F) {
            mInTransform = true;
            imageAroundPainter.setPosition(mOutlineBounds.left + lastActionPoint.x
                    - firstActionPoint.x, mOutlineBounds.top + lastActionPoint.y
                    - firstActionPoint.y);
        }

    }

    @Override
    public UndoRedoAction validateAction(int selectionHandleType, HashSet<GraphicsNode> nodesSet,
            SelectionItem selectionItem, PointF firstActionPoint, PointF lastActionPoint) {
        UndoRedoAction undoRedoAction = null;
        if (selectionItem.mPosition == 4) {
            undoRedoAction = validateTranslateAction(nodesSet, firstActionPoint, lastActionPoint);
        } else {
            ImageNode imageNode = (ImageNode) nodesSet.iterator().next();
            InkCanvas canvas = mInkCanvas;

            // Tears down the preview and restores the real node before anything is committed.
            if (mInActionMovie) {
                mInActionMovie = false;
                canvas.removePaintListener(imageAroundPainter);
                imageAroundPainter = null;
                canvas.getSvgBrowser().showShapeNode(imageNode, true);
                RectF bounds = new RectF(imageNode.getGlobalGeometryBounds());
                canvas.invalidate(bounds);
            }
            // Resize and rotate rebuild their matrix from the final points, so the commit matches
            // the last preview. Any other position returns null.
            switch (selectionItem.mPosition) {
            case 5:
                Matrix transform = getResizeTransform(imageNode, selectionItem, firstActionPoint,
                        lastActionPoint);
                undoRedoAction = transform(nodesSet, transform, mResizeUndoRedoLabel, true);
                break;
            case 6:
                transform = getRotationTransform(imageNode, firstActionPoint, lastActionPoint);
                undoRedoAction = transform(nodesSet, transform, mRotateUndoRedoLabel);
                break;
            }
        }

        return undoRedoAction;
    }

    @Override
    protected boolean isOriginalShapeVisible(SelectionItem actionsItem) {
        return true;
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
    public UndoRedoAction validateTranslateAction(HashSet<GraphicsNode> nodesSet, PointF firstActionPoint, PointF lastActionPoint) {

        UndoRedoAction undoRedoAction = null;
        ImageNode imageNode = (ImageNode) nodesSet.iterator().next();
        InkCanvas canvas = mInkCanvas;

        if (mInActionMovie) {
            mInActionMovie = false;
            canvas.removePaintListener(imageAroundPainter);
            imageAroundPainter = null;
            canvas.getSvgBrowser().showShapeNode(imageNode, true);
            RectF bounds = new RectF(imageNode.getGlobalGeometryBounds());
            canvas.invalidate(bounds);
        }

        // If the drag never crossed the 5-unit threshold, nothing is committed and null is
        // returned.
        if (mInTransform) {
            mInTransform = false;
            // lastActionPoint is turned into the drag delta in place, so the caller's object holds
            // the delta afterwards.
            lastActionPoint.offset(-firstActionPoint.x, -firstActionPoint.y);
            undoRedoAction = translate(nodesSet, lastActionPoint);
        }
        return undoRedoAction;

    }

    @Override
    public void dispose() {

    }

}
