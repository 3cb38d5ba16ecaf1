/*
 * A leaf node that draws a Bitmap at its local origin. Its primitive bounds, geometry bounds and
 * outline are all the bitmap's pixel rectangle (0,0,width,height). setBitmap sets the dirty bits,
 * and these caches rebuild lazily on the next read. Placement comes only from the inherited
 * transform, which setPosition computes. Hit testing uses the exact global region instead of the
 * bounding box.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Xfermode;

import com.elnovex.util.Helper;

public class ImageNode extends GraphicsNode {
    /**
     * Low-bit flags for this class's caches, clear of the base class's high bits;
     * invalidateGeometryCache sets both.
     */
    private static final int DIRTY_MASK = 2 | 4;
    /** primitive bounds has been invalidated */
    private static final int DIRTY_PRIMITIVE_BOUNDS = 2;
    /** outline has been invalidated */
    private static final int DIRTY_OUTLINE = 4;

    /**
     * One Paint shared by every ImageNode, with anti-aliasing and bitmap filtering. setXfermode
     * works on a per-node copy so the shared one stays unchanged.
     */
    private static final Paint paint = new Paint();
    
    static {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    public int getNodeType() {
        return TYPE_IMAGE;
    }

    private Bitmap mBitmap;

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
        // Sets the dirty bits, so the new bitmap's size is read on the next bounds or outline
        // request. Until then a fresh node's primitive-bounds cache stays unset.
        invalidateGeometryCache();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Sets the position of this image node.
     * 
     * @param newPosition the position of this image node
     */
    public void setPosition(RectF newPosition) {
        // With no bitmap, p is null and nothing happens. FILL scales each axis separately: a
        // 200x100 bitmap placed at (10,10,110,60) gets a scale of 0.5 on both axes and a translate
        // of (10,10). The result replaces any earlier transform.
        RectF p = getPrimitiveBounds();
        if (p != null && !Helper.equals(newPosition, p, 1f)) {
            Matrix transform = new Matrix();
            transform.setRectToRect(p, newPosition, Matrix.ScaleToFit.FILL);
            setTransform(transform);
        }
    }

    protected void primitivePaint(Canvas canvas) {
        if (mBitmap != null) {
            // Draws at (0,0) in local space; paint has already concatenated the node's transform
            // onto the canvas.
            canvas.drawBitmap(mBitmap, 0, 0, privatePaint != null ? privatePaint : paint);
        }
    }

    private Paint privatePaint;

    @Override
    public void setXfermode(Xfermode xfermode) {
        if (privatePaint == null) {
            // The copy is made once from the shared paint, keeping its anti-alias and filter
            // settings.
            privatePaint = new Paint(paint);
        }
        privatePaint.setXfermode(xfermode);
        super.setXfermode(xfermode);
    }

    @Override
    protected void invalidateGeometryCache() {
        super.invalidateGeometryCache();
        mDirtyFlags |= DIRTY_MASK;
    }

    private RectF mPrimitiveBounds;

    @Override
    public RectF getPrimitiveBounds() {
        if (mBitmap == null)
            return null;
        if ((mDirtyFlags & DIRTY_PRIMITIVE_BOUNDS) != 0) {
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();

            if (mPrimitiveBounds == null) {
                mPrimitiveBounds = new RectF(0, 0, width, height);
            } else {
                mPrimitiveBounds.set(0, 0, width, height);
            }
            mDirtyFlags &= ~DIRTY_PRIMITIVE_BOUNDS;
        }
        return mPrimitiveBounds;
    }

    public RectF getGeometryBounds() {
        return getPrimitiveBounds();
    }

    private Path mOutline;

    /**
     * 返回图片的矩形轮廓
     */
    public Path getOutline() {
        if (mBitmap == null)
            return null;
        if ((mDirtyFlags & DIRTY_OUTLINE) != 0) {
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();

            if (mOutline == null) {
                mOutline = new Path();
            } else {
                mOutline.rewind();
            }
            mOutline.addRect(0, 0, width, height, Path.Direction.CW);
            mDirtyFlags &= ~DIRTY_OUTLINE;
        }
        return mOutline;
    }

    /**
     * 按全局区域判断点是否落在图片上
     */
    @Override
    public boolean contains(PointF p) {
        // The point must be in global coordinates and is truncated to int, so (3.9, 5.2) is tested
        // as (3,5).
        Region r = super.getRegion();
        return r != null && r.contains((int) p.x, (int) p.y);
    }

}
