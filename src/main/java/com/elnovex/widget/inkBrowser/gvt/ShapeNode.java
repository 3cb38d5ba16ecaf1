/*
 * Draws a single Path with a Paint shared across instances, using per-node stroke width, color and
 * style. Each setter brackets its change with fireGraphicsNodeChangeStarted, fireAttrChangedEvent
 * and fireGraphicsNodeChangeCompleted, and passes the same code to the first two. Geometry bounds
 * and primitive bounds are cached and recomputed lazily, guarded by two dirty bits that
 * invalidateGeometryCache sets. Primitive bounds are always derived from geometry bounds grown by
 * the stroke width.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class ShapeNode extends GraphicsNode 
{    
    public static final float DEFAULT_STROKE_WIDTH = 1f;
    
    public static final int DEFAULT_STROKE_COLOR = Color.BLACK;
    
    public static final Paint.Style DEFAULT_PAINT_STYLE = Paint.Style.FILL;
    
    /**
     * These bits live in the inherited mDirtyFlags, and DIRTY_MASK is the two of them combined.
     */
    private static final int DIRTY_PRIMITIVE_BOUNDS = 0x00010000; 
    private static final int DIRTY_GEOMETRY_BOUNDS  = 0x00020000;
    private static final int DIRTY_MASK             = 0x00030000;
    
    /**
     * A single Paint shared by every ShapeNode. primitivePaint locks it while it reconfigures and
     * draws, so concurrent painters cannot mix their settings.
     */
    private static Paint gPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    private RectF mGeometryBounds;
    private RectF mPrimitiveBounds;
    
    public ShapeNode () {
        
    }
    
    public ShapeNode (Path shape) {
        setShape(shape);
    }
    
    @Override
    public int getNodeType() {
        return 1;
    }
    
    protected float mStrokeWidth = DEFAULT_STROKE_WIDTH;
    protected int mStrokeColor = DEFAULT_STROKE_COLOR;
    protected Paint.Style mStyle = DEFAULT_PAINT_STYLE;
    
    protected Path mPath; 
    
    public void setShape (Path shape) {
        fireGraphicsNodeChangeStarted(640);
        
        if (shape != null) {
            if (mPath == null) {
                // The first shape is copied into a new Path and later shapes are copied into that
                // same Path, so the caller's Path object is never kept.
                mPath = new Path(shape);
            } else {
                mPath.set(shape);
            }
        } else if (mPath != null){
            // A null shape empties the current path instead of dropping it, so getShape stays
            // non-null once a path has been set.
            mPath.reset();
        }
        
        invalidateGeometryCache();
        fireAttrChangedEvent(640);
        fireGraphicsNodeChangeCompleted();
    }
    
    public Path getShape() {
        return mPath;
    }
    
    public void move(float x, float y) {
        fireGraphicsNodeChangeStarted(640);
        
        if (mPath != null) {
            // Translates the path in place by (x, y); a node with no path still fires all three
            // events.
            mPath.offset(x, y);
        }
        
        invalidateGeometryCache();
        fireAttrChangedEvent(640);
        fireGraphicsNodeChangeCompleted();
    }
    
    public void setStrokeWidth(float strokeWidth) {
        fireGraphicsNodeChangeStarted(656);
        mStrokeWidth = strokeWidth;
        // Stroke width does not change geometry bounds, so the geometry dirty bit is saved and
        // restored around the full invalidation. If geometry bounds were clean, they stay clean
        // and only the primitive bit is newly set by this class.
        int saved = mDirtyFlags&DIRTY_GEOMETRY_BOUNDS;
        
        invalidateGeometryCache();
        mDirtyFlags |= saved;
        
        fireAttrChangedEvent(656);
        fireGraphicsNodeChangeCompleted();
        
    }
    public float getStrokeWidth() {
        return mStrokeWidth;
    }
    
    public void setStrokeColor(int strokeColor) {
        // A color change affects no bounds, so no cache is invalidated here.
        fireGraphicsNodeChangeStarted(256);
        mStrokeColor= strokeColor;
        
        fireAttrChangedEvent(256);
        fireGraphicsNodeChangeCompleted();        
    }    
    public int getStrokeColor() {
        return mStrokeColor;
    }
    
    public void setStyle(Paint.Style style) {
        fireGraphicsNodeChangeStarted(672);
        mStyle = style;
        
        fireAttrChangedEvent(672);
        fireGraphicsNodeChangeCompleted();         
    }
    public Paint.Style getStyle() {
        return mStyle;
    }
    
    @Override
    protected void primitivePaint (Canvas canvas) {
        synchronized (gPaint) {
            gPaint.setColor(mStrokeColor);
            gPaint.setStrokeWidth(mStrokeWidth);
            gPaint.setStyle(mStyle);
            
            canvas.drawPath(mPath, gPaint);
        }
    }
    
    @Override
    protected void invalidateGeometryCache() {
        super.invalidateGeometryCache();
        // After the base class invalidation, marks both cached rectangles stale.
        mDirtyFlags |= DIRTY_MASK;
    }
    
    @Override
    public RectF getGeometryBounds() {
        if (mPath == null) return null;
        
        if ((mDirtyFlags&DIRTY_GEOMETRY_BOUNDS) != 0) {
            if (mGeometryBounds == null) {
                mGeometryBounds = new RectF();
            }
            
            // Fills the reused rectangle in place and clears the bit, so later calls return the
            // cached value until the next invalidation.
            mPath.computeBounds(mGeometryBounds, true);
            mDirtyFlags &= ~DIRTY_GEOMETRY_BOUNDS;
        }
        
        // The same RectF instance is returned every time, so a caller holding it will see later
        // recomputations.
        return mGeometryBounds;
    }  
    
    @Override
    public Path getOutline() {
        return mPath;
    }
    
    @Override
    public RectF getPrimitiveBounds() {
        if (mPath == null) return null;
        
        if ((mDirtyFlags&DIRTY_PRIMITIVE_BOUNDS) != 0) {
            // Reading geometry bounds first refreshes them if they are stale.
            RectF pathRect = getGeometryBounds();
            // For example, geometry bounds (10,10,50,30) with stroke width 2 are inset by -3 on
            // every side, giving (7,7,53,33).
            if (mPrimitiveBounds == null) {
                mPrimitiveBounds = new RectF(pathRect);
            } else {
                mPrimitiveBounds.set(pathRect);
            }
            
            // 按线宽粗略外扩，未考虑画笔的具体情况
            mPrimitiveBounds.inset(-mStrokeWidth - 1f, -mStrokeWidth - 1f);
            mDirtyFlags &= ~DIRTY_PRIMITIVE_BOUNDS;
        }
        
        return mPrimitiveBounds;
    }    
}
