/*
 * Measures, positions and paints the text of one CharNode inside a layout parent. setData marks
 * the node for measuring, and prepareDraw then runs measure once. measure sizes the text with the
 * ink paint and marks the bounds dirty, so getBounds rebuilds a rectangle with its origin at 0,0.
 * The parent calls layout to set the offset that getTransform adds after the inherited transform.
 * primitivePaint then draws an optional background rectangle and the text inside those bounds.
 */
package com.elnovex.eink.renderer.impl;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;
import com.elnovex.eink.renderer.Layoutable;
import com.elnovex.eink.style.InkPaint;
import com.elnovex.eink.style.WordBackground;

public class CharNodeRI extends GraphicsNodeRI implements Layoutable {

    /**
     * A size of -1 means the text has not been measured yet. measure replaces it with the text's
     * width and height, or with 0 when the text is null.
     */
    private float mDesireWidth = -1;
    private float mDesireHeight = -1;

    private float mLeft;

    private float mTop;

    private Matrix mMatrix;

    private RectF mBound;

    private boolean mIsNeedMeasure;

    /**
     * This colour is set through setValue and is used only when the node has no WordBackground
     * attribute.
     */
    private Integer mBackground = null;

    CharNodeRI(GraphicsNode node) {
        super(node);
    }

    @Override
    public void setData(GraphicsNode data) {
        super.setData(data);
        mIsNeedMeasure = true;
    }

    @Override
    public void prepareDraw() {
        if (mIsNeedMeasure) {
            measure();
            mIsNeedMeasure = false;
        }
    }

    @Override
    protected void onGraphicsNodeAttributeChange(GraphicsNode changeNode) {
        super.onGraphicsNodeAttributeChange(changeNode);
        GraphicsNodeRenderer parentRenderer = getParent();
        // A changed attribute can change the text's size, so a layout parent is asked to lay out
        // its children again.
        if (parentRenderer instanceof LayoutGraphicNodeRenderer) {
            ((LayoutGraphicNodeRenderer) parentRenderer).requsetLayout();
        }
    }

    @Override
    public RectF getBounds() {
        // Sizes stay -1 until measure runs; measure marks the bounds dirty again.
        if ((mDirtyFlags & 0x1000000) != 0) {
            RectF rect = new RectF();
            rect.set(0, 0, mDesireWidth, mDesireHeight);
            mBound = rect;
            mDirtyFlags &= ~0x1000000;
        }
        return mBound;
    }

    @Override
    protected Matrix getTransform() {
        if ((mDirtyFlags & 0x8000000) != 0) {
            final Matrix matrix = super.getTransform();
            Matrix tmpMatrix;
            if (matrix != null) {
                tmpMatrix = new Matrix(matrix);
            } else {
                tmpMatrix = new Matrix();
            }
            // postTranslate adds the offset after the inherited transform, so mLeft and mTop are
            // in the parent's coordinates.
            tmpMatrix.postTranslate(mLeft, mTop);
            mMatrix = tmpMatrix;
            mDirtyFlags &= ~0x8000000;
        }
        return mMatrix;
    }

    @Override
    protected void primitivePaint(Canvas canvas, InkPaint paint) {
        Integer background = getBackground();
        if(background == null)
            background = mBackground;
        
        if (background != null) {
            RectF bgRectF = getBounds();
            Paint tmpPaint = new Paint();
            tmpPaint.setColor(background);
            canvas.drawRect(bgRectF, tmpPaint);
        }
        CharNode node = (CharNode) getData();
        String text = node.getText();
        if (text != null && !text.isEmpty()) {
             float textHeight = paint.getTextHeight();
             // The baseline sits textHeight × (1 - bottom spacing) below the top. For example, a
             // textHeight of 20 with a spacing of 0.2 puts it 16 below mBound.top.
             float drawHeight = textHeight * (1 - paint.getTextSpacingBottom());
             canvas.drawText(text, mBound.left, mBound.top + drawHeight, paint);           
        }
    }
    
    protected Integer getBackground() {
        WordBackground bg = getAttribute(WordBackground.class);
        return bg == null ? null : bg.getValue();
    }

    @Override
    public float getDesiredWidth() {
        return mDesireWidth;
    }

    @Override
    public float getDesiredHeight() {
        return mDesireHeight;
    }

    @Override
    public void layout(float left, float top) {
        mLeft = left;
        mTop = top;
        // Only the transform is invalidated; the measured size stays as it is.
        invalidateTransform();
    }

    @Override
    public void measure() {
        InkPaint paint = getInkPaint();
        CharNode node = (CharNode) getData();
        String text = node.getText();
        if(text != null){
            mDesireWidth = paint.measureText(text);
            mDesireHeight = paint.getTextHeight();
        }else{
            mDesireWidth = 0;
            mDesireHeight = 0;
        }
        mDirtyFlags |= DIRTY_BOUNDS | DIRTY_OUTLINE;
    }

    @Override
    public void setValue(Integer value) {
        mBackground = value;
    }

}
