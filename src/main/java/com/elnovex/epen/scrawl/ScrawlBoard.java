/*
 * Keeps the finished strokes of a drawing board, renders them, and turns pen input into new
 * strokes or erasures. Pen-down decides between pen and eraser from the listener's returned state
 * and the tool type. Tracing and result callbacks then either remove every stored stroke the
 * eraser outline touches or store the new stroke. Stored strokes may sit in their own coordinates
 * under a board transform, whose inverse maps view input back into them. An optional full-board
 * bitmap cache and a live-stroke cache speed up drawing. The shared flag mNotCacheAll tells draw()
 * to rebuild the full cache, and setSizeChanged must receive a positive size before any cache
 * exists.
 */
package com.elnovex.epen.scrawl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.epen.StrokesFactory;
import com.elnovex.epen.StrokesRenderer;
import com.elnovex.resource.Res;
import com.elnovex.util.Disposable;

import java.util.ArrayList;

public class ScrawlBoard extends StrokeBoard implements Scrawl {

    /**
     * Default pen width.
     */
    public static final float DEFAULT_STROKE_WIDTH = 3;

    /**
     * Default eraser width.
     */
    public static final float DEFAULT_ERASER_WIDTH = 10;

    /**
     * Default color of pen.
     */
    public static final int DEFAULT_STROKE_COLOR = Color.BLACK;

    /**
     * Default pen tip.
     */
    public static final int DEFAULT_PEN_TIP = 0;

    /**
     * Default precision.
     */
    public static final float DEFAULT_PRECISION = 0.25f;

    private static final String TAG = "ScrawlBoard";

    /**
     * Handed to toArray so that a StrokesRenderer[] of the right length is allocated even when the
     * list is empty.
     */
    private static final StrokesRenderer[] EMPTY_STROKES_ARRAY = new StrokesRenderer[0];

    /**
     * Handwriting event listener.
     */
    private HandwritingEventListener mListener;

    /**
     * All strokes on the board.
     */
    private final ArrayList<StrokesRenderer> mAllStrokes = new ArrayList<StrokesRenderer>();

    /**
     * Cache all stroke.
     */
    private Cache mCacheAll;

    /**
     * Cache board width.
     */
    private int mBoardWidth = 0;

    /**
     * Cache board height.
     */
    private int mBoardHeight = 0;

    /**
     * Whether the {@link #mCacheAll} data not updated.
     * 
     */
    private boolean mNotCacheAll = false;

    /**
     * This board can modify stroke data.
     * 
     */
    private boolean mEditable = true;

    /**
     * Whether the eraser can be used on the board.
     * 
     */
    private final boolean mCanErase;

    /**
     * Scrawl content display mode.
     * 
     */
    private int mContentMode = 0;

    /**
     * Scrawl data changed flag
     * 
     */
    private boolean mDataChanged = false;

    /**
     * All stroke transform to fix canvas.
     */
    private Matrix mMatrix;

    /**
     * Inverse transform matrix.
     */
    private final Matrix mInvMatrix = new Matrix();

    /**
     * Cache stroke graphics.
     * 
     * @see #onStrokeEnd(StrokesRenderer)
     * @see #mCacheAll
     * @see #mCacheFlags
     */
    private Cache mCacheStrokes;

    /**
     * Cache flags.
     * 
     * @see #setCacheFlags(int)
     */
    private int mCacheFlags;

    /**
     * Current pen tip.
     */
    private int mPentip = 0;

    /**
     * Current pen width.
     */
    private float mPenWidth = DEFAULT_STROKE_WIDTH;

    /**
     * Current eraser width.
     */
    private float mEraserWidth = DEFAULT_ERASER_WIDTH;

    /**
     * Canvas width and height.
     */
    private RectF mCanvasRect;

    /**
     * Temporary paint.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Whether erasing or not.
     */
    private boolean mOnErasing = false;

    /**
     * Constructor for {@link ScrawlBoard}.
     * 
     * @param canErase
     * @param cacheFlags
     */
    public ScrawlBoard(boolean canErase, int cacheFlags) {
        // Only the colour is set here; pen width, eraser width and pentip start from their field
        // initialisers.
        setColor(DEFAULT_STROKE_COLOR);
        mCacheFlags = cacheFlags;
        mCanErase = canErase;
    }

    /**
     * Gets board's width.
     * 
     * @return
     */
    public final int getBoardWidth() {
        return mBoardWidth;
    }

    /**
     * Gets board's height.
     * 
     * @return
     */
    public final int getBoardHeight() {
        return mBoardHeight;
    }

    /**
     * Gets pen width.
     * 
     * @return Pen width.
     */
    @Override
    public final float getStrokeWidth() {
        return mPenWidth;
    }

    /**
     * Sets pen width.
     * 
     * @param width
     */
    @Override
    public final void setStrokeWidth(float width) {
        mPenWidth = width;
    }

    /**
     * Gets eraser width.
     * 
     * @return Eraser width.
     */
    @Override
    public float getEraserWidth() {
        return mEraserWidth;
    }

    /**
     * Sets current eraser width to the board.
     * 
     * @param width
     */
    @Override
    public void setEraserWidth(float width) {
        mEraserWidth = width;
    }

    /**
     * Gets current pentip.
     * 
     * @return current pentip.
     */
    public final int getCurrentPentip() {
        return mPentip;
    }

    /**
     * Sets pentip to the board.
     * 
     * @param pentip
     */
    @Override
    public final void setPentip(int pentip) {
        super.setPentip(pentip);
        mPentip = pentip;
    }

    /**
     * Sets the pentip and specific bitmap to current board.
     * 
     * @param pentip
     */
    @Override
    public final void setPentip(int pentip, Bitmap pen) {
        super.setPentip(pentip, pen);
        mPentip = pentip;
    }

    /**
     * Sets the transform applied to all strokes.
     * 
     * @hide
     */
    public final void setTransform(Matrix matrix) {
        // Only a different Matrix reference triggers work here, so changing the same object in
        // place and passing it again leaves mInvMatrix and the cache canvas as they were.
        if (mMatrix != matrix) {
            mMatrix = matrix;
            // When the matrix is null the old inverse stays in mInvMatrix, but every reader of
            // mInvMatrix first checks that mMatrix is non-null.
            if (matrix != null) {
                mMatrix.invert(mInvMatrix);
            }
            // The full cache now shows the old mapping, so draw() must redraw every stroke into
            // it.
            mNotCacheAll = true;
            if (mCacheAll != null) {
                // With the matrix on the cache canvas, strokes drawn into it go from their stored
                // coordinates to board coordinates.
                mCacheAll.setTransform(mMatrix);
            }
        }
    }

    /**
     * Gets the transformation matrix.
     * 
     * @return
     */
    public final Matrix getTransform() {
        return mMatrix;
    }

    /**
     * Gets whether the board can be edit or not.
     * 
     * @return Whether the board can be edit.
     */
    public final boolean isEditable() {
        return mEditable;
    }

    /**
     * Sets whether the board can be edit or not.
     * 
     * @param editable
     */
    public final void setEditable(boolean editable) {
        // Turning editing off frees the live-stroke cache at once; checkStrokesCache recreates it
        // only while the board is editable.
        mEditable = editable;
        if (!mEditable && mCacheStrokes != null) {
            mCacheStrokes.dispose();
            mCacheStrokes = null;
        }
    }

    /**
     * Gets whether the scrawl data changed or not.
     * 
     * @return
     */
    public final boolean isDataChanged() {
        return mDataChanged;
    }

    /**
     * Sets scrawl data changed state.
     * 
     * @param changed
     */
    public final void setDataChanged(boolean changed) {
        mDataChanged = changed;
    }

    /**
     * Gets the strokes count.
     * 
     * @return Returns the size of the strokes.
     */
    public final int size() {
        return mAllStrokes.size();
    }

    /**
     * @hide
     */
    public final RectF getCanvasRectF() {
        return mCanvasRect;
    }

    /**
     * Calculate and return the bounds of strokes data of the current board.
     * 
     * @return
     */
    public RectF computeBounds(RectF bounds, boolean fitCanvas) {
        // A caller's RectF is reused and emptied; with no strokes the result stays empty.
        if (bounds == null) {
            bounds = new RectF();
        } else {
            bounds.setEmpty();
        }

        RectF rect = new RectF();
        for (StrokesRenderer strokes : mAllStrokes) {
            // RectF.union adopts the first non-empty stroke bounds because the accumulator starts
            // empty, then grows to cover each later one.
            bounds.union(strokes.getBounds(rect));
        }

        if (fitCanvas && mCanvasRect != null) {
            // If the bounds and the canvas rect do not overlap, RectF.intersect returns false and
            // leaves the bounds unchanged.
            bounds.intersect(mCanvasRect);
        }

        return bounds;
    }

    /**
     * @hide
     */
    @Override
    public final HandwritingEventListener getHandwritingEventListener() {
        return mListener;
    }

    /**
     * @param listener
     */
    @Override
    public final void setHandwritingEventListener(HandwritingEventListener listener) {
        mListener = listener;
    }

    /**
     * @see #setPentip(int, Bitmap)
     * 
     * @param context
     * @return
     */
    public static Bitmap getDefaultHandPen(Context context) {
        // Loads the brush bitmap through Res from the package resource path, for use with
        // setPentip(int, Bitmap).
        return Res.getBitmap("/com/elnovex/epen/res", "brush.png");
    }

    @Override
    public StrokesRenderer[] getAllStrokes() {
        return mAllStrokes.toArray(EMPTY_STROKES_ARRAY);
    }

    /**
     * The caller's Rect must be non-null; it receives the union of all stroke bounds rounded
     * outward, so (1.2, 2.5, 10.1, 8.0) becomes (1, 2, 11, 8), and no strokes give (0, 0, 0, 0).
     */
    public Rect getBounds(Rect bounds) {
        RectF rect = new RectF();
        RectF rectAll = new RectF();
        for (StrokesRenderer strokes : mAllStrokes) {
            rectAll.union(strokes.getBounds(rect));
        }
        rectAll.roundOut(bounds);
        return bounds;
    }

    /**
     * Export to bitmap.
     * 
     * @return The bitmap.
     */
    public Bitmap exportBitmap(Rect bounds) {
        Bitmap bitmap;
        if (mCacheAll != null) {
            // A stale cache is rebuilt first so the copy includes the latest removals; the bounds
            // must lie inside the cache bitmap or createBitmap throws.
            drawCacheAll();
            bitmap = Bitmap.createBitmap(mCacheAll.mBitmap, bounds.left, bounds.top,
                    bounds.width(), bounds.height());
        } else {
            // Without a cache the strokes are drawn directly with no board transform, shifted so
            // that bounds.left and bounds.top land at the bitmap origin.
            bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-bounds.left, -bounds.top);
            drawAllStrokes(canvas);
        }
        return bitmap;
    }

    /**
     * Removes every stored stroke whose outline overlaps the eraser path, deleting whole strokes
     * rather than cutting them.
     */
    public void onErase(View view, Path ePath) {
        if (mAllStrokes.size() > 0) {
            Path eraser;
            if (mMatrix == null) {
                eraser = ePath;
            } else {
                // The eraser path is in view coordinates, so the inverse board transform brings it
                // into the strokes' stored coordinates.
                eraser = new Path();
                ePath.transform(mInvMatrix, eraser);
            }

            RectF eraserBounds = new RectF();
            eraser.computeBounds(eraserBounds, false);

            Region clip = new Region();
            // Truncating to int and adding 1 on the right and bottom keeps the whole path inside
            // the clip, so bounds (10.6, 20.2, 30.9, 40.0) give the rect (10, 20, 31, 41).
            clip.set((int) eraserBounds.left, (int) eraserBounds.top,
                    (int) eraserBounds.right + 1, (int) eraserBounds.bottom + 1);
            // The region becomes the filled eraser path limited to that rect, and serves as the
            // hit area for every stroke.
            clip.setPath(eraser, clip);

            // This starting area is replaced by setPath below; the Region object is reused for
            // each stroke.
            Region region = new Region(0, 0, mBoardWidth, mBoardHeight);

            RectF bounds = new RectF();
            boolean isRemoved = false;
            // Walking from the end keeps the indices of strokes not yet visited valid after
            // remove(i).
            for (int i = mAllStrokes.size() - 1; i >= 0; i--) {
                StrokesRenderer s = mAllStrokes.get(i);

                s.getBounds(bounds);
                // Strokes whose bounding box cannot reach the eraser are skipped before the
                // costlier path-to-region conversion.
                if (!clip.quickReject((int) bounds.left, (int) bounds.top,
                        (int) bounds.right, (int) bounds.bottom)) {
                    region.setPath(s.getOutline(), clip);
                    // The intersect returns true only when the stroke outline and the eraser area
                    // share at least one pixel.
                    if (region.op(clip, Region.Op.INTERSECT)) {
                        mAllStrokes.remove(i);
                        isRemoved = true;
                    }
                }
            }

            if (isRemoved) {
                // The cache is not redrawn here; draw() rebuilds it from the shortened list on the
                // next frame.
                mNotCacheAll = true;
                setDataChanged(true);
                view.invalidate();
            }
        }
    }

    /**
     * Clears the whole bitmap before redrawing so that removed strokes disappear; a clean cache is
     * left untouched.
     */
    private void drawCacheAll() {
        if (mNotCacheAll && mCacheAll != null) {
            mCacheAll.clear();
            drawAllStrokes(mCacheAll.getCanvas());
            mNotCacheAll = false;
        }
    }

    private void drawAllStrokes(Canvas canvas) {
        for (StrokesRenderer s : mAllStrokes) {
            s.draw(canvas, mPaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Cached path: blit the full-board bitmap, then draw the live stroke on top, either
        // through the live-stroke cache or straight onto the canvas.
        if (mCacheAll != null) {
            if (mNotCacheAll) {
                drawCacheAll();
            }
            mCacheAll.draw(canvas, mPaint);

            if (mCacheStrokes != null) {
                super.draw(mCacheStrokes.getCanvas());
                // Only the dirty rectangle kept by onInvalidate is copied from the live-stroke
                // cache, at the same position.
                mCacheStrokes.draw(canvas, mDirtyAll, mPaint);
            } else {
                super.draw(canvas);
            }
        } else {
            // Uncached path: the transform applies to stored strokes only and is restored before
            // super.draw, so the live stroke stays in view coordinates.
            if (mMatrix != null) {
                canvas.save();
                canvas.concat(mMatrix);
            }
            drawAllStrokes(canvas);
            if (mMatrix != null) {
                canvas.restore();
            }
            super.draw(canvas);
        }
    }

    @Override
    public final int stopCurrentStroke() {
        // Always returns 0, whether or not a stroke was being drawn.
        int state = 0;
        if (isDrawing()) {
            stopDrawing();
        }
        return state;
    }

    @Override
    public void clear() {
        // The live stroke is stopped before the list is emptied, and the cache is marked stale so
        // the next draw clears it; the transform and canvas rect are kept.
        stopCurrentStroke();
        mAllStrokes.clear();
        mNotCacheAll = true;

        super.clear();
    }

    @Override
    public void dispose() {
        // Unlike clear(), this also frees both bitmaps and zeroes the board size, so caches return
        // only after setSizeChanged.
        clear();
        disposeCache();
    }

    @Override
    protected void onInvalidate(int l, int t, int r, int b) {
        if (mCacheStrokes != null) {
            // The invalidated area of the live-stroke cache is wiped so the growing stroke can be
            // redrawn there.
            mCacheStrokes.clearClip(l, t, r, b);
            // mDirtyAll is clamped to the board because draw copies it as the source rect from a
            // bitmap of board size.
            if (mDirtyAll.left < 0) {
                mDirtyAll.left = 0;
            }
            if (mDirtyAll.top < 0) {
                mDirtyAll.top = 0;
            }
            if (mDirtyAll.right > mBoardWidth) {
                mDirtyAll.right = mBoardWidth;
            }
            if (mDirtyAll.bottom > mBoardHeight) {
                mDirtyAll.bottom = mBoardHeight;
            }
        }
    }

    @Override
    protected void onTracing(View view, MotionEvent event, StrokesFactory factory) {
        // With a listener, a state whose 0x10 bit is clear ends tracing; a set 1 bit also stops
        // the stroke.
        if (mListener != null) {
            int state = onPenMove(event);
            if ((state & 0x10) == 0) {
                setTracing(false);
                return;
            }
            if ((state & 1) != 0) {
                setTracing(false);
                stopDrawing();
                return;
            }
        }

        if (mOnErasing) {
            // While erasing, the outline built so far is applied on each trace, so strokes vanish
            // as the eraser moves.
            onErase(view, factory.getOutlineInternal());
        }
    }

    @Override
    protected void onResult(View view, StrokesFactory factory) {
        StrokesRenderer strokes = null;
        if (mListener != null) {
            // The renderer is fetched once and reused below; a set 1 bit in the listener's answer
            // drops the stroke without erasing or storing it.
            strokes = factory.getRenderer();
            int state = onStrokeEnd(strokes);
            if ((state & 1) != 0) {
                return;
            }
        }

        if (mOnErasing) {
            onErase(view, factory.getOutlineInternal());
        } else {
            addStrokes(view, strokes != null ? strokes : factory.getRenderer());
            if (mCacheStrokes != null) {
                // The finished stroke now lives in the stroke list and full cache, so its pixels
                // are dropped from the live-stroke cache.
                mCacheStrokes.clear();
            }
        }
    }

    /**
     * Stores a finished pen stroke drawn in view coordinates, fitting it to the board's transform
     * state.
     */
    private void addStrokes(View view, StrokesRenderer strokes) {
        boolean isDraw = true;
        if (mMatrix != null) {
            if (mCanvasRect != null) {
                // With both a transform and a canvas rect, the transform is baked into existing
                // strokes and cleared, so the new stroke needs no mapping; a full invalidate is
                // needed because the cache is stale.
                applyTransform();
                mCanvasRect = null;
                view.invalidate();
                isDraw = false;
            } else {
                // With a transform but no canvas rect, the stroke's data is mapped into the stored
                // coordinates of the other strokes.
                strokes.getData().transform(mInvMatrix);
            }
        }

        setDataChanged(true);
        mAllStrokes.add(strokes);
        if (isDraw) {
            if (mCacheAll != null) {
                // The new stroke is painted onto the current cache instead of rebuilding it, and
                // only its bounds are invalidated.
                strokes.draw(mCacheAll.getCanvas(), mPaint);
            }

            invalidate(view, strokes.getBounds(new RectF()));
        }
    }

    @Override
    protected boolean acceptEvent(MotionEvent ev) {
        boolean accept = false;

        if (mEditable) {
            // Only the first pointer's tool type counts; stylus and eraser are accepted while
            // editable, and a finger only with pentip 2 or 3.
            int toolType = ev.getToolType(0);
            if (toolType == MotionEvent.TOOL_TYPE_ERASER
                    || toolType == MotionEvent.TOOL_TYPE_STYLUS) {
                accept = true;
            } else if (toolType == MotionEvent.TOOL_TYPE_FINGER
                    && (mPentip == 2 || mPentip == 3)) {
                accept = true;
            }
        }

        return accept;
    }

    @Override
    protected boolean onActionDown(View view, MotionEvent event) {
        boolean accept = false;

        // With no listener the state is 0, so the touch proceeds and erases only when the tool
        // type is an eraser.
        int state = onStrokeStart(event);

        // An action value of 1 from the listener rejects the touch outright.
        if (getAction(state) != 1) {
            if (isEraser(state, event)) {
                setTracing(true);
                // Eraser mode hides the live stroke, always traces so onTracing can erase as it
                // goes, and draws with the eraser width and pentip 0.
                setHide(true);
                mOnErasing = true;
                super.setWidth(mEraserWidth);
                super.setPentip(0);
            } else {
                setHide(false);
                mOnErasing = false;

                checkStrokesCache();
                // super setters are used so the board's own pentip and width fields keep the
                // user's choice across eraser strokes.
                super.setPentip(mPentip);
                super.setWidth(mPenWidth);
                // For pen strokes tracing stays on only when the listener sets the 0x10 bit.
                setTracing((state & 0x10) != 0);
            }
            accept = super.onActionDown(view, event);
        }
        return accept;
    }

    @Override
    protected boolean onActionMove(View view, MotionEvent event) {
        // The listener can switch tracing off during a move but never back on.
        if (isTracing() && mListener != null) {
            int state = onPenMove(event);
            if ((state & 0x10) == 0) {
                setTracing(false);
            }
        }

        return super.onActionMove(view, event);
    }

    private boolean isEraser(int state, MotionEvent event) {
        boolean isEraser = false;
        if (mCanErase) {
            // Action 3 forces erasing, action 0 defers to the tool type, and any other action
            // draws; nothing erases when the board was built without erasing.
            if (getAction(state) == 3) {
                isEraser = true;
            } else if (getAction(state) == 0) {
                isEraser = event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER;
            }
        }
        return isEraser;
    }

    private static int getAction(int state) {
        // Keeps the low four bits, so a state of 0x13 gives action 3 while its 0x10 bit is tested
        // separately.
        return state & 0x000F;
    }

    protected int onStrokeStart(MotionEvent event) {
        // These three hooks return 0 without a listener, giving action 0 with the 0x10 and 1 bits
        // clear.
        return mListener == null ? 0 : mListener.onStrokeStart(event);
    }

    protected int onPenMove(MotionEvent event) {
        return mListener == null ? 0 : mListener.onPenMove(event);
    }

    protected int onStrokeEnd(StrokesRenderer strokes) {
        return mListener == null ? 0 : mListener.onStrokeEnd(strokes);
    }

    private void disposeCache() {
        if (mCacheStrokes != null) {
            mCacheStrokes.dispose();
            mCacheStrokes = null;
        }

        if (mCacheAll != null) {
            mCacheAll.dispose();
            mCacheAll = null;
        }

        // A zero size stops checkStrokesCache from allocating until setSizeChanged is called
        // again.
        mBoardWidth = 0;
        mBoardHeight = 0;
    }

    /**
     * Sets the cache flags to this board and recreates the caches when the flags change.
     * 
     * @param flags The cache flags.
     */
    public void setCacheFlags(int flags) {
        if (flags != mCacheFlags) {
            // The size is captured before disposeCache zeroes it, so the caches can be rebuilt at
            // the same size under the new flags.
            final int width = mBoardWidth;
            final int height = mBoardHeight;

            disposeCache();
            mCacheFlags = flags;
            setSizeChanged(width, height);
            mNotCacheAll = true;
        }
    }

    /**
     * Creates the cache for the stroke being drawn if needed.
     */
    private void checkStrokesCache() {
        // The live-stroke cache is created only for an editable board that has a full cache or the
        // 0x2 flag, and only with a known positive size.
        if (mEditable && (mCacheAll != null || (mCacheFlags & 2) != 0)) {
            if (mCacheStrokes == null && mBoardHeight > 0 && mBoardWidth > 0) {
                mCacheStrokes = new Cache(mBoardWidth, mBoardHeight);
                if (!mCacheStrokes.isValid()) {
                    // A failed allocation drops both caches and zeroes the size, so the board
                    // draws uncached until setSizeChanged succeeds.
                    disposeCache();
                }
            }
        }
    }

    /**
     * Sets the cache bitmap when size changed, per recreate the bitmap.
     * 
     * @param width Width.
     * @param height Height.
     * @see #setCacheFlags(int)
     * @see #draw(Canvas)
     */
    public void setSizeChanged(int width, int height) {
        if (width > 0 && height > 0) {
            // The full cache exists if flag bit 1 or 2 is set and is rebuilt only when the size
            // changes or it is missing.
            if ((mCacheFlags & 3) != 0) {
                if (mBoardWidth != width || mBoardHeight != height || mCacheAll == null) {
                    if (mCacheAll != null) {
                        mCacheAll.dispose();
                    }
                    mCacheAll = new Cache(width, height);
                    if (mCacheAll.isValid()) {
                        mBoardHeight = height;
                        mBoardWidth = width;
                        mNotCacheAll = true;
                        if (mMatrix != null) {
                            // A new cache canvas starts with no transform, so the board's
                            // transform is set on it again.
                            mCacheAll.setTransform(mMatrix);
                        }
                    } else {
                        disposeCache();
                    }
                }
            }
            // The size is recorded even when no cache is used or allocation failed, because
            // erasing and live-stroke clamping rely on it.
            mBoardHeight = height;
            mBoardWidth = width;
        } else {
            // A zero or negative dimension frees the caches and zeroes the size.
            disposeCache();
        }
    }

    /**
     * @see #getContentMode()
     */
    @Override
    public void setContentMode(int mode) {
        if (mContentMode != mode) {
            // With strokes present, ScrawlUtils builds a matrix for the new mode from the strokes,
            // the canvas rect or, without one, the board rect, and the board size; with none, only
            // the mode is stored for later addStrokes calls.
            if (mAllStrokes.size() > 0) {
                RectF crect = mCanvasRect;
                if (mCanvasRect == null) {
                    crect = new RectF(0, 0, mBoardWidth, mBoardHeight);
                }
                Matrix matrix = ScrawlUtils.setContentMode(getAllStrokes(), crect,
                        mBoardWidth, mBoardHeight, null, mode);
                setTransform(matrix);
            }

            mContentMode = mode;
            mNotCacheAll = true;
        }
    }

    /**
     * @see #setContentMode(int)
     * 
     * @return
     */
    public final int getContentMode() {
        return mContentMode;
    }

    public final boolean isEmpty() {
        return mAllStrokes.isEmpty();
    }

    /**
     * 
     * @param strokesList
     * @hide
     * @see #addStrokes(StrokesRenderer[], RectF)
     */
    @Override
    public void addStrokes(StrokesRenderer[] strokesList) {
        addStrokes(strokesList, (RectF) null);
    }

    /**
     * Appends specified strokes to the current scrawl view.
     * 
     * @param strokesList
     * @param canvasRect
     * @hide
     */
    @Override
    public void addStrokes(StrokesRenderer[] strokesList, RectF canvasRect) {
        // Emptiness is read before adding, because it decides whether the source canvas rect is
        // remembered.
        final boolean empty = isEmpty();
        Matrix matrix = ScrawlUtils.setContentMode(strokesList, canvasRect, mBoardWidth,
                mBoardHeight, null, mContentMode);

        addStrokes(strokesList, matrix);

        // This runs after the call below, which resets mCanvasRect to null, so the canvas rect
        // survives only when a transform is in force or the board was empty.
        if (mMatrix != null || empty) {
            mCanvasRect = canvasRect;
        }
    }

    /**
     * @hide
     */
    public void addStrokes(StrokesRenderer[] renderers, Matrix transform) {
        if (isEmpty()) {
            // On an empty board the transform is baked into the new strokes when content mode bit
            // 0x1000 is set, otherwise it becomes the board transform, and a null transform clears
            // it.
            if ((mContentMode & 0x1000) != 0 && transform != null) {
                ScrawlUtils.applyTransform(renderers, transform);
            } else {
                setTransform(transform);
            }
        } else {
            if (mMatrix != null) {
                // On a non-empty board the new strokes must end up in the stored coordinates: with
                // a canvas rect the board transform is first baked into existing strokes.
                if (mCanvasRect != null) {
                    applyTransform();
                } else if (transform != null) {
                    // postConcat changes the caller's matrix so that it applies the given
                    // transform and then the inverse board transform.
                    transform.postConcat(mInvMatrix);
                } else {
                    transform = mInvMatrix;
                }
            }
            if (transform != null) {
                ScrawlUtils.applyTransform(renderers, transform);
            }
        }

        mCanvasRect = null;
        for (StrokesRenderer s : renderers) {
            mAllStrokes.add(s);
        }
        mNotCacheAll = true;
        // The flag is set from the array length, so an empty array sets it to false even if it was
        // true before.
        setDataChanged(renderers.length > 0);
    }

    /**
     * Bakes the board transform into every stored stroke's data and then clears it, so rendering
     * stays the same while the coordinates change.
     */
    protected void applyTransform() {
        if (mMatrix != null) {
            for (StrokesRenderer s : mAllStrokes) {
                s.getData().transform(mMatrix);
            }
            setTransform(null);
            setDataChanged(true);
        }
    }

    /**
     * Pairs an ARGB_8888 bitmap with a canvas drawing into it; callers must check isValid because
     * failed allocation leaves both null.
     */
    static class Cache implements Disposable {

        private Bitmap mBitmap;

        private Canvas mCanvas;

        private static final Paint CLEAR = new Paint();

        public Cache(int width, int height) {
            try {
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);

                // The CLEAR paint is shared by every cache and set up again on each construction,
                // and its CLEAR transfer mode writes transparent pixels.
                CLEAR.setStyle(Paint.Style.FILL);
                CLEAR.setColor(Color.TRANSPARENT);
                CLEAR.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } catch (IllegalArgumentException e) {
                // createBitmap throws IllegalArgumentException for zero or negative sizes; dispose
                // leaves the cache invalid rather than letting the error escape.
                dispose();
            }
        }

        public final boolean isValid() {
            return mBitmap != null;
        }

        public final Bitmap getBitmap() {
            return mBitmap;
        }

        public final Canvas getCanvas() {
            return mCanvas;
        }

        public void setTransform(Matrix matrix) {
            if (mCanvas != null) {
                mCanvas.setMatrix(matrix);
            }
        }

        public void draw(Canvas canvas, Paint paint) {
            canvas.drawBitmap(mBitmap, 0, 0, paint);
        }

        public void draw(Canvas canvas, Rect dirty, Paint paint) {
            // Source and destination are the same rect, so dirty must lie within the bitmap, which
            // is why onInvalidate clamps it.
            canvas.drawBitmap(mBitmap, dirty, dirty, paint);
        }

        public void draw(StrokesRenderer stroke, Paint paint) {
            stroke.draw(mCanvas, paint);
        }

        public void clearClip(int l, int t, int r, int b) {
            if (mBitmap != null) {
                // REPLACE swaps out the current clip, and the new clip remains on this canvas,
                // limiting later draws and clear() calls here until the next clearClip.
                mCanvas.clipRect(l, t, r, b, Region.Op.REPLACE);
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }

        }

        public void clear() {
            if (mBitmap != null) {
                // Clears every pixel inside the canvas clip to transparent.
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
        }

        public void clear(Rect dirty) {
            if (mBitmap != null) {
                // These variants draw the rect with the CLEAR paint, so the canvas matrix and clip
                // apply to the rect.
                mCanvas.drawRect(dirty, CLEAR);
            }
        }

        public void clear(int l, int t, int r, int b) {
            if (mBitmap != null) {
                mCanvas.drawRect(l, t, r, b, CLEAR);
            }
        }

        public void clear(RectF dirty) {
            if (mBitmap != null) {
                mCanvas.drawRect(dirty, CLEAR);
            }
        }

        @Override
        public void dispose() {
            // The null check on the bitmap means a second call only nulls the canvas again and
            // does not recycle twice.
            mCanvas = null;
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }

    }
}
