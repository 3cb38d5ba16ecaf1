/*
 * Canvas node built on FlattenableNode with true passed to its constructor. It keeps an optional
 * view box and a canvas width and height that start at 0 and change only through setCanvasSize.
 */
package com.elnovex.eink.data.impl;

import android.graphics.RectF;

import com.elnovex.eink.data.CanvasGraphicsNode;

public class CanvasGraphicsNodeImpl extends FlattenableNode
            implements CanvasGraphicsNode {

    protected RectF   mViewBox;
    protected float      mCanvasWidth  = 0;
    protected float      mCanvasHeight = 0;

    
    public CanvasGraphicsNodeImpl() {
        super(true);
    }

    @Override
    public RectF getViewBox() {
        return mViewBox;
    }

    @Override
    public void setViewBox(RectF rect) {
        // Does nothing for the same object or an equal rectangle. A null argument clears the view
        // box; otherwise the values are copied into a RectF owned by this node, created on first
        // use, so the caller's rectangle is never kept.
        if (rect != mViewBox && (rect == null || !rect.equals(mViewBox))) {
            if (rect == null) {
                mViewBox = null;
            } else {
                if (mViewBox == null) {
                    mViewBox = new RectF();
                }
                mViewBox.set(rect);
            }
        }
    }

    @Override
    public float getCanvasWidth() {
        return mCanvasWidth;
    }

    @Override
    public float getCanvasHeight() {
        return mCanvasHeight;
    }

    @Override
    public void setCanvasSize(float width, float height) {
        mCanvasWidth = width;
        mCanvasHeight = height;
    }

}
