/*
 * Renders a ShapeNode. Its outline and bounds are computed lazily and cached behind two dirty bits
 * in mDirtyFlags. Painting goes through a StrokesRenderer when the node has stroke data and a
 * renderer has been built, and otherwise draws the node's own outline path. getBounds calls
 * getOutline, so refreshing the bounds also refreshes a dirty outline first. Stroke width comes
 * from the StrokeWidth attribute, defaulting to 1, and is scaled by a screen density before a
 * renderer is built.
 */
package com.elnovex.eink.renderer.impl;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.ShapeNode;
import com.elnovex.eink.style.InkPaint;
import com.elnovex.eink.style.StrokeWidth;
import com.elnovex.epen.Strokes;
import com.elnovex.epen.StrokesFactory;
import com.elnovex.epen.StrokesRenderer;

public class ShapeNodeRI extends GraphicsNodeRI {
    private static final float DEFAULT_STROKE_WIDTH = 1f;
    /**
     * Padding added on each side of non-empty bounds; for example, outline bounds from 10 to 20
     * become 8 to 22.
     */
    private static final float ANTIALIAS = 2f;

    private Path mOutline;
    private RectF mBounds;
    /**
     * Set by getOutline when it builds an outline from stroke data. primitivePaint draws strokes
     * only once this is non-null, then replaces it with a renderer built for the paint's density
     * and color.
     */
    private StrokesRenderer mStrokeRenderer;


    ShapeNodeRI() {
        super();
    }
    
    ShapeNodeRI(GraphicsNode node) {
        super(node);
    }

    @Override
    public void setData(GraphicsNode data) {
        super.setData(data);
    }

    /**
     * Rebuilds the outline only while the outline dirty bit is set, then clears the bit. A null
     * node returns null and leaves the bit set, so the next call tries again. Stroke data becomes
     * an outline through a renderer built at the attribute width times InkPaint.SCREEN_DENSITY;
     * without stroke data, the node's own outline is cached.
     */
    @Override
    public Path getOutline() {
        // 0x2000000: outline dirty bit
        if ((mDirtyFlags & 0x2000000) != 0) {
            ShapeNode node = getData();

            /* 1. Get the data */
            if (node == null) {
                return null;
            }
            Strokes strokes = node.getStrokeData();

            if (strokes != null) {
                // Get or construct an outline of strokes
                StrokesFactory factory = StrokesFactory.getInstance();
                factory.setWidth(getStrokeWidth() * InkPaint.SCREEN_DENSITY);
                mStrokeRenderer = factory.getRenderer(strokes);
                mOutline = mStrokeRenderer.getOutline();
            }//The shapenode has no strokedata,maybe use the node's outline.
            else{
                mOutline = node.getOutline();
            }

            /* 2. Clean the dirty flags */
            mDirtyFlags &= ~0x2000000;
        }
        return mOutline;
    }

    @Override
    public ShapeNode getData() {
        return (ShapeNode) super.getData();
    }

    /**
     * Bounds are the exact path bounds (computeBounds with exact set to true), widened by
     * ANTIALIAS on each side unless they are empty. A null outline returns null and keeps the
     * bounds dirty bit set.
     */
    @Override
    public RectF getBounds() {
        // 0x1000000: bounds dirty bit
        if ((mDirtyFlags & 0x1000000) != 0) {
            Path path = getOutline();
            if (path == null) {
                return null;
            }
            RectF rect = new RectF();
            if (path != null) {
                path.computeBounds(rect, true);
            }
            if (!rect.isEmpty()) {
                rect.inset(-ANTIALIAS, -ANTIALIAS);
            }
            
            mBounds = rect;
            
            /* Clean the dirty flags */
            mDirtyFlags &= ~0x1000000;
        }
        return mBounds;
    }

    /**
     * Strokes are drawn through a new renderer that uses the paint's density and color rather than
     * InkPaint.SCREEN_DENSITY, and that renderer replaces the cached one. If getOutline has not
     * yet set mStrokeRenderer, or the node has no stroke data, the node's own outline is drawn
     * with the paint.
     */
    @Override
    protected void primitivePaint(Canvas canvas, InkPaint paint) {
        ShapeNode node = getData();

        if (node != null) {
            /* Draw the node */
            Strokes strokes = node.getStrokeData();
            if (mStrokeRenderer != null && strokes != null) {
                float screenWidth = getStrokeWidth();
                StrokesFactory factory = StrokesFactory.getInstance();
                screenWidth *= paint.getScreenDensity();
                factory.setWidth(screenWidth);
                factory.setColor(paint.getColor());
                mStrokeRenderer = factory.getRenderer(strokes);
                mStrokeRenderer.draw(canvas, paint);
            }else{
                if (node.getOutline() != null) {
                    canvas.drawPath(node.getOutline(), paint);
                }
            }
        }
    }

    /**
     * Returns the StrokeWidth attribute value, or DEFAULT_STROKE_WIDTH when the attribute is
     * absent, before any density scaling.
     */
    private float getStrokeWidth() {
        StrokeWidth sw = getAttribute(StrokeWidth.class);
        float width = sw == null ? DEFAULT_STROKE_WIDTH : sw.getValue();
        return width;
    }
    
    /**
     * Accepts the value and discards it.
     */
    @Override
    public void setValue(Integer value) {
    }
}
