/*
 * Keeps a rendered copy of the document in an off-screen bitmap of at most 1024 by 1024 pixels,
 * covering a window of screen space with its origin at mLeft, mTop. Invalidations accumulate in a
 * pending dirty region in document coordinates. Each draw first shifts the window to cover the
 * request, copying pixels that stay valid, then repaints only the dirty area before blitting. When
 * the request is larger than the bitmap, drawing falls back to painting the tree straight onto the
 * screen.
 */
package com.elnovex.widget.inkBrowser.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.util.Log;

import com.elnovex.util.TempCache;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;

public class FullCache extends AbstractCache {
	private static final String TAG = "Cache";
	private static final int MAX_CACHE_SIZE = 1024;

	/**
	 * Bitmap size in pixels; it only grows and is capped at MAX_CACHE_SIZE.
	 */
	private int mWidth, mHeight;
	/**
	 * Latest canvas size, used as the upper bound for the window's origin.
	 */
	private int mTotalWidth, mTotalHeight;
	private int mLeft, mTop;

	private Bitmap mCacheBitmap;
	private Canvas mCacheCanvas;
	/**
	 * Save count taken right after the cache canvas is created; restoring to it drops later clips
	 * and matrices.
	 */
	private int mTopSaveCount;

	/**
	 * Guarded by synchronizing on the region itself.
	 */
	private Region mPendingDirtyRegion;
	private TempCache mTempCache;

	private Rect mRequestRect, mViewport;

	private Matrix mTmpMatrix = new Matrix();
	private Rect mIntersectRect = new Rect();
	private Paint mPaint = new Paint();
	private Paint mDrawPaint = new Paint(7);

	public FullCache() {
		super();
		mPendingDirtyRegion = new Region();
		mRequestRect = new Rect();
		mViewport = new Rect();
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		mTempCache = TempCache.getTempCache();
	}

	@Override
	public void onTransformChanged() {
		invalidate();
	}

	@Override
	public void setViewport(Rect visibleContent) {
		mViewport.set(visibleContent);
	}

	@Override
	public void setCanvasSize(int width, int height) {
		mTempCache.resetFlag();
		// Only grows the bitmap, so a smaller or zero size leaves it unchanged. For a 1280 by 720
		// request on an empty cache, the bitmap becomes 1024 by 720.
		if ((width > mWidth || height > mHeight) && width >= 1 && height >= 1) {
			mWidth = Math.max(mWidth, width);
			mHeight = Math.max(mHeight, height);
			if (mWidth > MAX_CACHE_SIZE) {
				mWidth = MAX_CACHE_SIZE;
			}
			if (mHeight > MAX_CACHE_SIZE) {
				mHeight = MAX_CACHE_SIZE;
			}

			if (mCacheBitmap != null
					&& (mCacheBitmap.getWidth() != mWidth || mCacheBitmap
							.getHeight() != mHeight)) {
				mCacheBitmap.recycle();
				mCacheBitmap = null;
				mCacheCanvas = null;
			}

			mTotalWidth = width;
			mTotalHeight = height;
			if (mCacheBitmap == null) {
				try {
					mCacheBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError err) {
					// With zero dimensions CalcCacheRect fails for any non-empty request, so draw
					// paints directly.
					mWidth = mHeight = 0;
				}
			}
			if (mCacheBitmap != null) {
				if (mCacheCanvas == null) {
					mCacheCanvas = new Canvas(mCacheBitmap);
					mTopSaveCount = mCacheCanvas.save();
				} else {
					// Resets clip and matrix so the clear covers the whole bitmap.
					getCacheCanvas();
					clearCanvas();
				}
				invalidate();
			}
		}
	}
	
	private void clearCanvas(){
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mCacheCanvas.drawPaint(paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	@Override
	public void invalidate(RectF rectF) {
		if (rectF == null) {
			invalidate();
		} else {
			Rect rect = new Rect();
			rectF.roundOut(rect);
			invalidate(rect);
		}
	}

	@Override
	public void invalidate(GraphicsNode node) {
	}

	@Override
	public void draw(Canvas canvas) {
		if (mData != null && mData.isReady()) {
			// Nothing is drawn unless the canvas clip overlaps the viewport, and mRequestRect then
			// holds only that overlap.
			canvas.getClipBounds(mRequestRect);
			if (mRequestRect.intersect(mViewport)) {
				if (updateBitmap()) {
					canvas.drawBitmap(mCacheBitmap, mLeft, mTop, mDrawPaint);
				} else {
					// if failed to draw cache, skip cache
					canvas.save();
					canvas.concat(mRendererImpl.getDoc2ScreenTransform());

					mData.getGVTTree().paint(canvas);
					canvas.restore();
				}

			}
		}
	}

	public Bitmap exportBitmap(Rect viewport) {
		updateBitmap();
		Bitmap bmp = viewport == null ? Bitmap.createBitmap(mCacheBitmap)
				: Bitmap.createBitmap(mCacheBitmap, viewport.left, viewport.top,
						viewport.width(), viewport.height());
		return bmp;
	}

	public void dispose() {
		super.dispose();
		mCacheCanvas = null;
		if (mCacheBitmap != null) {
			mCacheBitmap.recycle();
			mCacheBitmap = null;
		}
		mTempCache.dispose();
		mTempCache = null;
	}

	private void invalidate() {
		invalidate((Rect) null);
	}

	private void invalidate(Rect dirty) {
		synchronized (mPendingDirtyRegion) {
			if (dirty == null) {
				// A null area marks everything dirty, so the next paint redraws the whole bitmap.
				mPendingDirtyRegion.set(Integer.MIN_VALUE, Integer.MIN_VALUE,
						Integer.MAX_VALUE, Integer.MAX_VALUE);
			} else {
				mPendingDirtyRegion.union(dirty);
			}
		}
	}

	/**
	 * Converts screen-space rectangles to document space through the renderer's inverse transform,
	 * rounding outward so they match the coordinates of other invalidations.
	 */
	private void invalidateScreen(Region screenSpaceDirty) {
		RectF rectF = new RectF();
		Rect rect = new Rect();
		Matrix matrix = mRendererImpl.getScreen2DocTransform();

		RegionIterator iterator = new RegionIterator(screenSpaceDirty);
		synchronized (mPendingDirtyRegion) {
			while (iterator.next(rect)) {
				rectF.set(rect);
				matrix.mapRect(rectF);
				rectF.roundOut(rect);
				mPendingDirtyRegion.op(rect, Region.Op.UNION);
			}
		}
	}

	private Canvas getCacheCanvas() {
		Canvas canvas = mCacheCanvas;
		// Restoring and then saving again leaves the canvas in its first saved state with a fresh
		// save point.
		canvas.restoreToCount(mTopSaveCount);
		mTopSaveCount = canvas.save();
		return canvas;
	}

	private boolean CalcCacheRect() {

		// Half of the spare room in the bitmap, used as a margin when recentering; a 1024-wide
		// bitmap and an 800-wide request give 112. A negative value means the request does not
		// fit.
		int xValue = (mWidth - mRequestRect.width()) / 2;
		int yValue = (mHeight - mRequestRect.height()) / 2;
		if (xValue < 0 || yValue < 0) {
			return false;
		}

		int left = mLeft;
		int top = mTop;

		// The window moves only when the request sticks out of it. With mLeft 600, a 1024-wide
		// bitmap and a request from 500 to 1300, the new left is max(0, 500 - 112) = 388.
		if (mLeft > mRequestRect.left) {
			left = Math.max(0, mRequestRect.left - xValue);
		} else if (mLeft + mWidth < mRequestRect.right) {
			left = Math.min(mTotalWidth, mRequestRect.right - mWidth + xValue);
		}

		if (mTop > mRequestRect.top) {
			top = Math.max(0, mRequestRect.top - yValue);
		} else if (mTop + mHeight < mRequestRect.bottom) {
			top = Math.min(mTotalHeight, mRequestRect.bottom - mHeight + yValue);
		}

		if (left != mLeft || top != mTop) {
			mIntersectRect
					.set(left, top, mWidth + left, mHeight + top);
			boolean redraw = true;
			if (mIntersectRect.intersect(mLeft, mTop, mLeft + mWidth, mTop
					+ mHeight)) {
				Log.v(TAG, "copy " + mIntersectRect + " to (" + (mLeft - left)
						+ ", " + (mTop - top) + ")");
				// The still-valid pixels are drawn shifted into a temporary bitmap and copied back
				// clipped to the moved area, with SRC mode replacing pixels rather than blending.
				Canvas tmpCanvas = mTempCache.prepareTempBitmap(mWidth, mHeight);
				if (tmpCanvas != null) {
					tmpCanvas.save();
					tmpCanvas.translate(mLeft - left, mTop - top);
					tmpCanvas.drawBitmap(mCacheBitmap, 0, 0, mPaint);
					tmpCanvas.restore();

					Canvas canvas = getCacheCanvas();
					canvas.clipRect(mLeft - left, mTop - top, mLeft - left
							+ mWidth, mTop - top + mHeight);
					canvas
							.drawBitmap(mTempCache.getTempBitmap(), 0, 0, mPaint);

					// Only the newly exposed part of the window, outside the overlap, is marked
					// dirty.
					Region invalidateRegion = new Region(left, top, mWidth
							+ left, mHeight + top);
					invalidateRegion.op(mIntersectRect, Region.Op.DIFFERENCE);
					invalidateScreen(invalidateRegion);
					redraw = false;
				}
			}

			// Without an overlap or a temporary bitmap, the whole bitmap is redrawn.
			if (redraw) {
				invalidate();
			}

			mLeft = left;
			mTop = top;
		}
		return true;
	}

	private boolean updateBitmap() {
		if (!CalcCacheRect()) {
			return false;
		}

		Canvas canvas = getCacheCanvas();

		// Maps document coordinates to bitmap pixels by shifting the screen transform by the
		// window origin.
		mTmpMatrix.set(mRendererImpl.getDoc2ScreenTransform());
		mTmpMatrix.postTranslate(-mLeft, -mTop);
		canvas.setMatrix(mTmpMatrix);

		paint(canvas);

		return true;
	}

	private void paint(Canvas canvas) {
		Path boundary = new Path();
		// Takes and clears the dirty region under the lock, so invalidations arriving during
		// painting wait for the next paint.
		synchronized (mPendingDirtyRegion) {
			boundary = mPendingDirtyRegion.getBoundaryPath();
			mPendingDirtyRegion.setEmpty();
		}

		if (!boundary.isEmpty()) {
			canvas.save();
			canvas.clipPath(boundary);
			// Dirty pixels are cleared to transparent before the tree repaints them, so removed
			// content disappears.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			mData.getGVTTree().paint(canvas);
			canvas.restore();
		}
	}
}
