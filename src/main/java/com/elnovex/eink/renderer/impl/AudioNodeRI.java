/*
 * Gives an audio node a size and position on the page without drawing it: primitivePaint is empty
 * and setValue ignores its value. Both the size and the offset come from the node's LayoutRectF
 * attribute. getBounds and getTransform each rebuild only while their bit in mDirtyFlags is set,
 * and keep the result in mBounds or mMatrix until that bit is set again.
 */
package com.elnovex.eink.renderer.impl;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.elnovex.eink.data.AudioNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.style.InkPaint;
import com.elnovex.eink.style.LayoutRectF;

public class AudioNodeRI extends GraphicsNodeRI {

    private RectF mBounds;
    private Matrix mMatrix;

    public AudioNodeRI(GraphicsNode d) {
        super(d);
    }

    @Override
    public AudioNode getData() {
        return (AudioNode) super.getData();
    }

    @Override
    protected RectF getBounds() {
        if ((mDirtyFlags & 0x1000000) != 0) {
            if (getData() != null) {
                RectF rect = getLayoutBounds();
                if (rect == null) {
                    mBounds = null;
                } else {
                    if (mBounds == null) {
                        // Bounds are local, with their origin at 0,0; only the width and height
                        // come from the layout rect, and its offset goes into the transform. For
                        // example, a layout rect of (10,20,110,70) gives bounds of (0,0,100,50).
                        mBounds = new RectF(0, 0, rect.width(), rect.height());
                    } else {
                        mBounds.set(0, 0, rect.width(), rect.height());
                    }
                }
            } else {
                mBounds = null;
            }
            mDirtyFlags &= ~0x1000000;
        }
        return mBounds;
    }

    @Override
    protected void primitivePaint(Canvas canvas, InkPaint paint) {
    }

    @Override
    protected Matrix getTransform() {
        if ((mDirtyFlags & 0x8000000) != 0) {
            RectF rect = getLayoutBounds();
            final Matrix matrix = super.getTransform();
            Matrix tmpMatrix;
            if (matrix != null) {
                tmpMatrix = new Matrix(matrix);
            } else {
                tmpMatrix = new Matrix();
            }
            if (rect != null) {
                // preTranslate applies the layout offset in the node's own space, before the
                // inherited transform.
                tmpMatrix.preTranslate(rect.left, rect.top);
            }
            mMatrix = tmpMatrix;
            mDirtyFlags &= ~0x8000000;
        }
        return mMatrix;
    }

    protected RectF getLayoutBounds() {
        LayoutRectF rectF = getAttribute(LayoutRectF.class);
        return rectF == null ? null : rectF.getValue();
    }

    @Override
    public void setValue(Integer value) {
    }
}
