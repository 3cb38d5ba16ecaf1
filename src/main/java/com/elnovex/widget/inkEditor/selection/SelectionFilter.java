/*
 * Decides whether a touch event should go to the selection, and rewrites events whose points cross
 * a writable rectangle. eatEvent gates on the flags and the tool type. modifyEvent maps each point
 * into content space and turns boundary crossings into stroke ends, restarts or cancels.
 * modifyEvent does nothing until a writable area has been set.
 */
package com.elnovex.widget.inkEditor.selection;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.elnovex.pennable.widget.PennableLayout;
import com.elnovex.util.Helper;

public final class SelectionFilter {
    private boolean mWritable = true;
    private boolean mEditable = false;
    private RectF mWritableArea = new RectF();
    private Selection mSelection = null;

    /**
     * Scratch objects reused by every modifyEvent call, overwritten each time.
     */
    private PointF mTempPointF = new PointF();
    private Matrix mTempMatix = new Matrix();

    /**
     * Whether the previous point fell outside the area; comparing against it detects a crossing.
     */
    private boolean currentIsOutSide = false;
    private boolean activeModify = false;

    public SelectionFilter(Selection selection) {
        mSelection = selection;
        mWritableArea.set(Float.MIN_VALUE, Float.MIN_VALUE,
                Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public boolean eatEvent(MotionEvent event) {
        final int toolType = event.getToolType(0);
        boolean can = mWritable
                && (mSelection.svgCanvas.getSvgBrowser() != null)
                && toolType != MotionEvent.TOOL_TYPE_UNKNOWN;

        // Fingers pass only when the selection sub-mode is nonzero; stylus and mouse skip this
        // test.
        can = can && (toolType != MotionEvent.TOOL_TYPE_FINGER
                || (mSelection.mSelectionSubMode != 0));

        // A non-editable filter rejects only a down press with the secondary button, e.g. a stylus
        // barrel-button press while mEditable is false returns false.
        return can && (mEditable || event.getAction() != MotionEvent.ACTION_DOWN
                        || event.getButtonState() != MotionEvent.BUTTON_SECONDARY);
    }

    public void modifyEvent(MotionEvent event) {
        if (!activeModify)
            return;

        PennableLayout penableLayout = mSelection.svgCanvas.getPennableLayout();
        Matrix matrix = mTempMatix;
        penableLayout.getRenderer().getViewTransform(matrix);
        // The inverted view transform maps view pixels into the content coordinates in which the
        // writable area is stored.
        matrix.invert(matrix);

        PointF touchPoint = mTempPointF;
        touchPoint.set(event.getX(), event.getY());
        Helper.transform(matrix, touchPoint, touchPoint);

        // Crossing the writable area border during a move ends or restarts the stroke.
        boolean isOutSide = !mWritableArea.contains(touchPoint.x, touchPoint.y);
        final int action = event.getAction();
        if (isOutSide != currentIsOutSide) {
            currentIsOutSide = isOutSide;
            // A crossing on any other action falls through, so a point outside is still cancelled
            // below.
            if (action == MotionEvent.ACTION_MOVE) {
                if (isOutSide) {
                    event.setAction(MotionEvent.ACTION_UP);
                } else {
                    event.setAction(MotionEvent.ACTION_DOWN);
                }
                return;
            }
        }
        // Points that stay outside, or cross on a non-move action, become cancels.
        if (isOutSide) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
    }

    public boolean isWritable() {
        return mWritable;
    }

    public void setWritable(boolean mWritable) {
        this.mWritable = mWritable;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void setEditable(boolean mEditable) {
        this.mEditable = mEditable;
    }

    public RectF getWritableArea() {
        return mWritableArea;
    }

    public void setWritableArea(RectF rect) {
        setWritableArea(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void setWritableArea(float left, float top, float right, float bottom) {
        mWritableArea.set(left, top, right, bottom);
        // Turns on modifyEvent.
        activeModify = true;
    }
}
