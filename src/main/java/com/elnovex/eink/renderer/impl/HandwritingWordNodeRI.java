/*
 * Renders the text of one handwriting node as a word that a layout parent can measure and
 * position. measure takes the width and height from the current ink paint and marks bounds and
 * outline dirty; getBounds then gives a rectangle at the origin with that size. layout stores a
 * position that getTransform adds as a translation after any Transform attributes, and
 * primitivePaint draws the text inside the local bounds. Measuring is deferred: setData raises
 * mIsNeedMeasure, and the next prepareDraw, which draw calls before getBounds, runs measure.
 */
package com.elnovex.eink.renderer.impl;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.HandwritingTextNode;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;
import com.elnovex.eink.renderer.Layoutable;
import com.elnovex.eink.style.InkPaint;

public class HandwritingWordNodeRI extends CompositeGraphicsNodeRI implements Layoutable {
    /**
     * Stays at -1 until measure runs, so bounds built before measuring would have negative size.
     */
    private float mDesireWidth = -1;
    private float mDesireHeight = -1;
    private float mLeft;
    private float mTop;
    private RectF mBound;
    private Path mOutline;
    private Matrix mMatrix;
    /**
     * Has no initializer on purpose: the super constructor calls the overridden setData, which
     * sets this flag to true, and an initializer would run afterwards and overwrite it.
     */
    private boolean mIsNeedMeasure;
    
    HandwritingWordNodeRI(GraphicsNode data) {
        super(data);
    }
    
    public void setData(GraphicsNode data) {
        super.setData(data);
        mIsNeedMeasure = true;
    }
    
    @Override
    protected void onGraphicsNodeAttributeChange(GraphicsNode n) {
        super.onGraphicsNodeAttributeChange(n);
        GraphicsNodeRenderer renderer = getParent();
        // Changing a word's data can change its size, so a layout parent is asked to lay out its
        // children again.
        if (renderer instanceof LayoutGraphicNodeRenderer) {
            LayoutGraphicNodeRenderer lr = (LayoutGraphicNodeRenderer) renderer;
            lr.requsetLayout();
        }
    }

    /**
     * 取得轮廓
     * 
     * @return 轮廓
     */
    public Path getOutline() {
        if ((mDirtyFlags & DIRTY_OUTLINE) != 0) {
            RectF bound = getBounds();
            if (bound != null) {
                if (mOutline == null) {
                    mOutline = new Path();
                } else {
                    mOutline.rewind();
                }

                mOutline.addRect(bound.left, bound.top, bound.right,
                        bound.bottom, Path.Direction.CW);
            } else {
                mOutline = null;
            }
            mDirtyFlags &= ~DIRTY_OUTLINE;
        }
        return mOutline;
    }

    public void prepareDraw() {
        if (mIsNeedMeasure) {
            // The flag is cleared after measuring, so text is measured once for each data change
            // and not on every draw.
            measure();
            mIsNeedMeasure = false;
        }
    }

    public void layout(float left, float top) {
        mLeft = left;
        mTop = top;
        // Only the transform moves the word; its bounds stay at the local origin.
        invalidateTransform();
    }

    protected Matrix getTransform() {
        if ((mDirtyFlags & DIRTY_TRANSFORM) != 0) {
            // -- Invariant --
            // If the user tries to access mTransform and it is null, we've
            // got a problem
            Matrix m = super.getTransform();
            Matrix t = null;
            if (m != null) {
                t = new Matrix(m);
            } else {
                t = new Matrix();
            }
            
            // postTranslate applies the layout position after the attribute transforms; for
            // example, layout(10, 20) with no Transform attributes gives a plain translation by
            // (10, 20).
            t.postTranslate(mLeft, mTop);
            mMatrix = t;
            mDirtyFlags &= ~DIRTY_TRANSFORM;
        }
        return mMatrix;
    }
    
    protected void primitivePaint(Canvas canvas, InkPaint p) {
        HandwritingTextNode node = (HandwritingTextNode)getData();
        CharNode n = node.getCharNode();
        String s = n.getText();
        if (s == null || s.isEmpty()) {
            return;
        }
        float h = p.getTextHeight();
        // Baseline offset from the top: with a text height of 40 and a bottom spacing of 0.25, y
        // is 40 × 0.75 = 30.
        float y =h * (1 - p.getTextSpacingBottom());
        canvas.drawText(s, mBound.left, mBound.top + y, p);
    }
    
    public RectF getBounds() {
        if ((mDirtyFlags & DIRTY_BOUNDS) != 0) {
            RectF r = new RectF();
            // The bounds always start at (0, 0); the layout position is handled by the transform.
            r.set(0, 0, mDesireWidth, mDesireHeight);
            mBound = r;
            mDirtyFlags &= ~DIRTY_BOUNDS;
        }
        return mBound;
    }

    public float getDesiredWidth() {
        return mDesireWidth;
    }

    public float getDesiredHeight() {
        return mDesireHeight;
    }

    public void measure() {
        InkPaint p = getInkPaint();
        HandwritingTextNode node = (HandwritingTextNode)getData();
        CharNode n = node.getCharNode();
        String s = n.getText();
        // Null text measures as zero size, while empty text is measured and drawn as nothing.
        if (s != null) {
            mDesireWidth = p.measureText(s);
            mDesireHeight = p.getTextHeight();
        } else {
            mDesireWidth = 0;
            mDesireHeight = 0;
        }
        // Only this node's bounds and outline bits are set; the parent's geometry cache is not
        // notified here.
        mDirtyFlags |= DIRTY_BOUNDS | DIRTY_OUTLINE;
    }
}
