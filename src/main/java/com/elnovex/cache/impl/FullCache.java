/*
 * Keeps an off-screen bitmap of a window onto the view, placed at mLeft/mTop in view coordinates,
 * and draws the view through it. Invalidations accumulate in mPendingDirtyRegion. On each draw,
 * updateBitmap slides the window to cover the clip and copies the still-valid overlap into place
 * through the shared TempCache scratch bitmap. It then repaints only the dirty part through
 * mCallback.onDraw, and the bitmap is blitted. When the clip is larger than the cache, draw skips
 * the bitmap and paints directly with the view transform. setCanvasSize sizes the bitmap and
 * allocates it through clear.
 */
package com.elnovex.cache.impl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;

import com.elnovex.cache.TempCache;
import com.elnovex.utils.latest.Log;

/**
 * 实现全图大缓存的控制器。
 */
@SuppressLint("WrongCall")
public class FullCache extends AbstractCache {

    /**
     * Initial viewport size, used until setCanvasSize or setViewport replaces it.
     */
    private static final int DEFAULT_CANVAS_WIDTH = 768;
    private static final int DEFAULT_CANVAS_HEIGHT = 1024;

    /**
     * Bitmap pixel (0,0) corresponds to view point (mLeft, mTop).
     */
    private int mLeft, mTop;

    private Bitmap mCacheBitmap;

    private Canvas mCacheCanvas;

    /**
     * Every access synchronizes on the region itself, so additions and the take-and-empty in paint
     * never interleave.
     */
    private final Region mPendingDirtyRegion = new Region();

    /**
     * Cache bitmap size: it only grows across setCanvasSize calls, is capped at mMaxSize, and
     * drops to zero when allocation fails.
     */
    private int mWidth = 0, mHeight = 0;

    private final Rect mRequestRect = new Rect();
    private final Rect mViewport = new Rect(0, 0, DEFAULT_CANVAS_WIDTH,
            DEFAULT_CANVAS_HEIGHT);
    private final Rect mIntersectRect = new Rect();

    /**
     * Restoring to this count drops any clip or matrix left by earlier drawing.
     */
    private int mTopSaveCount;

    /**
     * SRC replaces destination pixels, transparency included, instead of blending over old
     * content.
     */
    private final Paint mPaint = new Paint();

    /**
     * Most recent requested full size; bounds how far the window origin can move.
     */
    private int mTotalWidth;
    private int mTotalHeight;

    private TempCache mTempCache;

    /**
     * 构造器。
     */
    public FullCache() {
        super();
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mTempCache = TempCache.getTempCache();
    }

    /**
     * 设置可缓存的最大画布大小。
     */
    @Override
    public void setCanvasSize(int w, int h) {
        // Lets the shared scratch bitmap retry allocation after an earlier out-of-memory failure.
        mTempCache.resetFlag();

        if (w < 1 || h < 1)
            return;

        // Sizes only grow: a cache of 800x600 asked for 600x900 becomes 800x900, and is then
        // clamped to mMaxSize.
        mWidth = Math.max(mWidth, w);
        mHeight = Math.max(mHeight, h);

        // Releasing the bitmap here makes clear allocate one at the new size.
        if (mCacheBitmap != null) {
            mCacheCanvas = null;
            mCacheBitmap.recycle();
            mCacheBitmap = null;
        }

        if (mWidth > mMaxSize)
            mWidth = mMaxSize;

        if (mHeight > mMaxSize)
            mHeight = mMaxSize;

        mTotalWidth = w;
        mTotalHeight = h;

        // The viewport keeps its origin and takes the cache size.
        mViewport.right = mViewport.left + mWidth;
        mViewport.bottom = mViewport.top + mHeight;

        clear();

    }

    /**
     * 清除缓存。
     */
    @Override
    public void clear() {

        // Zero size means nothing to allocate, for example after a failed allocation.
        if (mWidth == 0 || mHeight == 0)
            return;

        if (mCacheBitmap != null) {
            // A bitmap is reused only when its size matches exactly.
            if (mCacheBitmap.getWidth() != mWidth || mCacheBitmap.getHeight() != mHeight) {
                mCacheBitmap.recycle();
                mCacheBitmap = null;
            }
        }

        if (mCacheBitmap == null) {
            try {
                mCacheBitmap = Bitmap.createBitmap(mWidth, mHeight,
                        Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // Zeroing the size makes later clear calls return early.
                mHeight = mWidth = 0;
            }
        }

        if (mCacheBitmap != null) {
            if (mCacheCanvas == null) {
                mCacheCanvas = new Canvas(mCacheBitmap);
                // A fresh canvas records its base save, which getCacheCanvas returns to.
                mTopSaveCount = mCacheCanvas.save();
            } else {
                // Returns to the base state first, so a leftover clip cannot limit the clear.
                mCacheCanvas.restoreToCount(mTopSaveCount);
                clearCanvas();
                mTopSaveCount = mCacheCanvas.save();
            }
            // Every pixel is now blank, so the whole area is marked dirty.
            invalidate();
        }
    }

    private void clearCanvas() {
        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR sets every pixel to fully transparent.
        mCacheCanvas.drawPaint(clearPaint);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * 标记需要重绘的矩形区域。
     */
    @Override
    public void invalidate(RectF rectf) {
        
        Log.print("refresh", "FullCache onInvalidate(): rectF="
				+ (rectf == null ? rectf : rectf.toString()));
        
        if (rectf == null) {
            invalidate();
        } else {
            Rect rect = new Rect();
            // roundOut widens to whole pixels so fractional edges stay dirty: (1.2, 0.5, 3.7, 4.1)
            // becomes (1, 0, 4, 5).
            rectf.roundOut(rect);
            invalidate(rect);
        }
    }

    /**
     * Draw the rendered bitmap to canvas.
     * 
     * @param canvas
     */
    @Override
    public void draw(Canvas canvas) {
        // draw the rendered bitmap.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));

        // The clip intersected with the viewport becomes the request that calcCacheRect must
        // cover; if they do not overlap, nothing is drawn.
        canvas.getClipBounds(mRequestRect);
        if (!mRequestRect.intersect(mViewport))
            return;

        if (updateBitmap()) {

            Log.print("cachedraw", "fullcache draw cacheBitmap");
            
            // Placing the bitmap at mLeft/mTop puts each cached pixel back at its view position.
            canvas.drawBitmap(mCacheBitmap, mLeft, mTop, null);
        } else {
        	
        	Log.print("cachedraw", "fullcache draw RendererTree");
        	
            // Direct path: the view transform is applied to this canvas and the callback draws
            // everything in the clip.
            canvas.save();
            Matrix matrix = new Matrix();
            mTransfrom.getViewTransform(matrix);
            canvas.concat(matrix);
            mCallback.onDraw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void dispose() {
        mCacheCanvas = null;
        if (mCacheBitmap != null) {
            mCacheBitmap.recycle();
            mCacheBitmap = null;
        }

        // The shared scratch bitmap is released as well, and this instance stops holding it.
        mTempCache.dispose();
        mTempCache = null;
    }

    private void invalidate() {
        invalidate((Rect)null);
    }

    // hold rect in screen coordinate.
    private void invalidate(Rect rect) {

        synchronized (mPendingDirtyRegion) {
            if (rect == null) {
            	
                // mark everything dirty
                mPendingDirtyRegion.set(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            
            } else {
                mPendingDirtyRegion.union(rect);
            }
            
            // The callback receives the bounds of the entire accumulated region, not just the
            // newly added rectangle.
            if (mCallback != null) {
            	RectF rectf = new RectF(mPendingDirtyRegion.getBounds());
            	Log.print("refresh", "FullCache invalidate rectf = " + rectf.toString());
				mCallback.onInvalidate(rectf);
			}
        }
    }

    // hold region in screen coordinate.
    private void invalidateScreen(Region region) {
        final RectF dstRect = new RectF();
        final Rect rect = new Rect();
        final Matrix mtx = new Matrix();
        // Each rectangle of the region is mapped through the document transform and rounded out
        // before joining the dirty region.
        mTransfrom.getDocTransform(mtx);
        final RegionIterator iterator = new RegionIterator(region);
        
        synchronized(mPendingDirtyRegion) {
        	while (iterator.next(rect)) {
                dstRect.set(rect);
                mtx.mapRect(dstRect);
                dstRect.roundOut(rect);
        		mPendingDirtyRegion.op(rect, Region.Op.UNION);   
        	}

        }
    }

    //获取canvas
    private Canvas getCacheCanvas() {
        final Canvas canvas = mCacheCanvas;
        // Each caller starts from the base state with an identity matrix and no clip, and a fresh
        // save is pushed for the next reset.
        canvas.restoreToCount(mTopSaveCount);
        mTopSaveCount = canvas.save();
        return canvas;
    }

    private boolean calcCacheRect() {
    	Log.print("test", "calcCacheRect() mWidth = " + mWidth + ",mHeight = " + mHeight
    			 			+ ", mRequestRect = " + mRequestRect.toString());

        // Half of the spare room becomes a margin around the request: a cache 1024 wide with a
        // 768-wide request leaves 128 on each side.
        int frameWidth = (mWidth - mRequestRect.width()) / 2;
        int frameHeight = (mHeight - mRequestRect.height()) / 2;

        // The request does not fit in the cache, so the caller draws to the screen directly.
        if (frameWidth < 0 || frameHeight < 0) {
            return false;
        }

        int oldL = mLeft;
        int oldT = mTop;

        // Moving left, the window gets the margin on the request's left and never starts below 0:
        // request left 500, margin 128 gives mLeft 372.
        if (mLeft > mRequestRect.left) {
            mLeft = Math.max(0, mRequestRect.left - frameWidth);
        } else if (mLeft + mWidth < mRequestRect.right) {
            mLeft = Math.min(mTotalWidth,
                    -mWidth + mRequestRect.right + frameWidth);
        }

        if (mTop > mRequestRect.top) {
            mTop = Math.max(0, mRequestRect.top - frameHeight);
        } else if (mTop + mHeight < mRequestRect.bottom) {
            mTop = Math.min(mTotalHeight,
                    -mHeight + mRequestRect.bottom + frameHeight);
        }

        //如果位置产生了偏移
        
        if (mLeft != oldL || mTop != oldT) {
        	//根据新的位置（偏移之后）产生新的区域
            mIntersectRect.set(mLeft, mTop, mWidth + mLeft, mHeight + mTop);
            //新区域和旧区域的交叉区域
            if (mIntersectRect.intersect(oldL, oldT, oldL + mWidth, oldT
                    + mHeight)) {
            	//复用
                final Canvas tmpCanvas = mTempCache.prepareTempBitmap(mWidth, mHeight);

                if (tmpCanvas != null) {
                    
                	tmpCanvas.save();
                	// The offset from the new origin to the old one places each old pixel at its
                	// new bitmap position: moving from mLeft 0 to 100 shifts by -100.
                	tmpCanvas.translate(oldL - mLeft, oldT - mTop);
                    tmpCanvas.drawBitmap(mCacheBitmap, 0, 0, mPaint);
                    tmpCanvas.restore();
                    
                    // The shifted copy comes back through a clip equal to the old window in new
                    // bitmap coordinates.
                    final Canvas canvas = getCacheCanvas();
                    canvas.clipRect(oldL - mLeft, oldT - mTop, oldL - mLeft
                            + mWidth, oldT - mTop + mHeight);
                    canvas.drawBitmap(mTempCache.getTempBitmap(), 0, 0, mPaint);

                    // 需要重绘的区域。
                    Region reg = new Region(mLeft, mTop, mWidth + mLeft, mHeight
                            + mTop);
                    reg.op(mIntersectRect, Region.Op.DIFFERENCE);
                    invalidateScreen(reg);
                	
                    return true;
                }
                
            }

            // With no overlap or no scratch bitmap nothing can be kept, so everything is marked
            // dirty.
            invalidate();
        }
        return true;
    }

    private boolean updateBitmap() {
        if (!calcCacheRect()) {
            return false; // draw to screen directly.
        }

        final Canvas canvas = getCacheCanvas();

        Matrix mtx = new Matrix();
        mTransfrom.getViewTransform(mtx);

        // The view transform is followed by a shift of -mLeft/-mTop, so view points land on bitmap
        // pixels.
        mtx.postTranslate(-mLeft, -mTop);

        canvas.concat(mtx);

        paint(canvas);

        return true;
    }

    private void paint(Canvas canvas) {
        Path path = new Path();
        // The dirty region is taken and emptied under the lock, so invalidations made while
        // drawing wait for the next pass.
        synchronized (mPendingDirtyRegion) {
            path = mPendingDirtyRegion.getBoundaryPath();
            Log.print("test", " bound = " + mPendingDirtyRegion.getBounds());
            
            mPendingDirtyRegion.setEmpty();
        }

        // With nothing dirty, the cached pixels are kept as they are.
        if (path.isEmpty()) {
            return;
        }

        canvas.save();
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));

        // Only the area inside the dirty path is cleared to transparent and redrawn.
        canvas.clipPath(path);
        Log.print("clear", "FullCache clear");
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        
        mCallback.onDraw(canvas);
    }

    @Override
    public void setViewport(Rect viewport) {
        // Values are copied in; draw ignores any clip outside this rectangle.
        mViewport.set(viewport);
    }
    
}
