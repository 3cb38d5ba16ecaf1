/*
 * Deletes stroke nodes that an eraser tool or an erase-mode touch sweeps over. onTouch passes
 * accepted events to erasingStroke, which builds mErasePath from points spaced at least
 * ERASE_MIN_MOVE apart. After each move that extends the path, getIntersectingNodes widens the
 * path into a band-shaped region and asks the renderer's Selection for StrokesNode instances
 * touching it. Any hits are removed in one undoable delete action, and the path restarts from the
 * last accepted point. onLoad must run first so that mSelection and mEditable are set; onUnload
 * clears them.
 */
package com.elnovex.widget.ui;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.eink.data.Editable;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.StrokesNode;
import com.elnovex.eink.renderer.Selection;
import com.elnovex.eink.undoredo.ActionHelper;
import com.elnovex.eink.util.undoredo.UndoRedo;
import com.elnovex.widget.InkView;
import com.elnovex.widget.UI;

/**
 * Erase Only UI
 */
public class EraseOnlyUI extends UI.AbstractUI {
    /**
     * Stroke width of mEarsePaint, so getFillPath turns the swept polyline into a band 5 pixels
     * wide.
     */
    private static final int DEFAULT_ERASER_WIDTH = 5;
    /**
     * Smallest change in x or y, in view pixels, that lets a touch point extend the eraser path;
     * see addErasePoint.
     */
    private static final float ERASE_MIN_MOVE = 3.0f;
    /**
     * Node types that the filter in getIntersectingNodes passes on to the region test; nodes of
     * any other type are never erased.
     */
    private static final Class<?>[] ALLOW_ERASE_NODES = { StrokesNode.class };
    /**
     * Polyline of accepted eraser points since the last pen down or the last deletion.
     */
    private Path mErasePath = new Path();
    private Paint mEarsePaint = new Paint();
    /**
     * Last point appended to mErasePath; both the spacing test and the restart after a deletion
     * start from it.
     */
    private PointF mErasePoint;
    private Selection mSelection;
    private Editable mEditable;
    /**
     * Scratch geometry reused by getIntersectingNodes on every move; the filter callback also
     * reads mTransformRegion and mViewTransform.
     */
    private Region mTransformRegion;
    private RectF mBounds;
    private Path mFillPath;
    private Rect mBound;
    private Matrix mViewTransform;
    private Matrix mTemp;

    public EraseOnlyUI() {
        mEarsePaint.setStrokeWidth(DEFAULT_ERASER_WIDTH);
        mEarsePaint.setStyle(Paint.Style.STROKE);
        mErasePoint = new PointF();
        mTransformRegion = new Region();
        mBounds = new RectF();
        mFillPath = new Path();
        mBound = new Rect();
        mViewTransform = new Matrix();
        mTemp = new Matrix();
    }

    @Override
    public void onLoad(InkView inkView) {
        super.onLoad(inkView);
        // The Editable is stored only when the ink data's node sequence implements it, and it is
        // the target of every delete action.
        mSelection = inkView.getInkEditor().getInkRenderer().getSelection();
        NodeSequence seq = inkView.getInkData().getNodeSequence();
        if (seq instanceof Editable) {
            mEditable = (Editable) seq;
        }
    }

    @Override
    public void onUnload() {
        mSelection = null;
        mEditable = null;
        super.onUnload();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Events that are neither in the view's erase mode nor from an eraser tool are reported as
        // not handled.
        if (!acceptEvent(event))
            return false;

        erasingStroke(event);

        return true;
    }

    @Override
    public void endEdit() {
        // nothing
    }

    private void erasingStroke(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        final Path path = mErasePath;

        int action = event.getAction();
        switch (action) {
        //  Pen Up
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Lifting or cancelling discards the path, so the next pen down starts a new one.
            path.rewind();
            break;

        //  Pen Down
        case MotionEvent.ACTION_DOWN:
            path.moveTo(x, y);
            mErasePoint.set(x, y);
            break;
        //  Pen Move
        case MotionEvent.ACTION_MOVE:
            boolean changed = false;

            // Batched samples recorded between move events are added in order before the current
            // point, so a fast sweep does not skip over nodes.
            int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                final float hx = event.getHistoricalX(i);
                final float hy = event.getHistoricalY(i);
                // addErasePoint is evaluated before changed, so every sample is appended even
                // after an earlier one was accepted.
                if (addErasePoint(hx, hy) || changed) {
                    changed = true;
                }
            }

            if (addErasePoint(x, y) || changed) {
                changed = true;
            }

            if (changed) {
                // Hit testing runs only when the path grew, so jitter within ERASE_MIN_MOVE
                // triggers no query.
                NodeSequence removeNodeSequence = getIntersectingNodes(path);
                if (removeNodeSequence.length() > 0) {
                    UndoRedo.Action action0 = ActionHelper.createDeleteAction(mEditable,
                        removeNodeSequence);
                    addAndDoAction(action0);
                    // After a deletion the path restarts at the last accepted point, so later hit
                    // tests cover only new movement.
                    path.rewind();
                    path.moveTo(mErasePoint.x, mErasePoint.y);
                }
            }
            break;
        }

    }

    //Translate the eraser's coordinates according to offset.
    private void getEraseMatrixRect(Rect nodeRect) {
        Rect viewRect = new Rect();
        getInkView().getLocalVisibleRect(viewRect);
        // mViewTransform is refreshed from the renderer on each call; the filter later passes it
        // to isNodeIntersecting.
        getInkView().getInkEditor().getInkRenderer().getViewTransform(mViewTransform);
        // An offset applies only when the visible bottom reaches 32767. For example, top 40000 and
        // bottom 40500 give 40000 - 7733 - 3000 = 29267, and both the view transform and nodeRect
        // shift up by that amount. Otherwise both keep their values.
        if (viewRect.bottom >= 32767) {
            int distanceMatrix = viewRect.top - (viewRect.bottom - 32767)
                - 3000;
            if (mViewTransform != null) {
                mViewTransform.setTranslate(0, -distanceMatrix);
            }
            nodeRect.bottom -= distanceMatrix;
            nodeRect.top -= distanceMatrix;
        }

    }

    private NodeSequence getIntersectingNodes(Path path) {
        // Converts the zero-width path into the outline of a band as wide as the paint stroke,
        // then takes its bounds rounded outward to whole pixels.
        mEarsePaint.getFillPath(path, mFillPath);
        mFillPath.computeBounds(mBounds, true);
        mBounds.roundOut(mBound);
        getEraseMatrixRect(mBound);
        NodeSequence intersectNode = null;

        // The region starts as the rounded bounds, so setPath below clips the band outline to
        // them.
        mTransformRegion.set(mBound);
        if (null != mTemp) {
            mTemp.set(mViewTransform);
            // roundOut floors the top, so this translation is zero when no offset was applied and
            // minus the offset when getEraseMatrixRect shifted mBound.
            mTemp.setTranslate(0, mBound.top - (float) Math.floor(mBounds.top));
            mFillPath.transform(mTemp);
        }
        mTransformRegion.setPath(mFillPath, mTransformRegion);

        // Candidates are gathered by the unrounded float bounds; each one is then filtered by type
        // and tested against the band region.
        intersectNode = mSelection.getIntersectingNodes(mBounds, new Selection.Filter() {
            @Override
            public boolean onSelect(GraphicsNode node) {
                boolean result = false;
                boolean allow = false;
                for (Class<?> cls : ALLOW_ERASE_NODES) {
                    if (cls.isInstance(node)) {
                        allow = true;
                        break;
                    }
                }
                if (allow) {
                    result = mSelection.isNodeIntersecting(node, mTransformRegion, mViewTransform);
                }
                return result;
            }
        });
        return intersectNode;
    }

    /**
     * @return true: accept point ; false: ignore point
     */
    private boolean addErasePoint(float x, float y) {
        // A point is accepted only if it moved ERASE_MIN_MOVE or more on either axis: from
        // (10,10), the point (12,12) is dropped while (13,10) is appended.
        final float dx = x - mErasePoint.x;
        final float dy = y - mErasePoint.y;
        if (dx < ERASE_MIN_MOVE && dx > -ERASE_MIN_MOVE &&
            dy < ERASE_MIN_MOVE && dy > -ERASE_MIN_MOVE) {
            return false;
        }

        mErasePath.lineTo(x, y);
        mErasePoint.set(x, y);
        return true;
    }

    protected boolean acceptEvent(MotionEvent event) {
        // Only the first pointer's tool type is checked.
        if (getInkView().isEarseMode() || event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
            return true;
        }

        return false;
    }
}
