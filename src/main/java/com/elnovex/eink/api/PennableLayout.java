package com.elnovex.eink.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A layout the user writes on with a pen or a finger. Each touch from down to up makes one stroke
 * in the current stroke color and width. A touch with the pen's eraser end, or with the pen's side
 * key held while side key detection is on, erases the strokes it crosses instead. The members
 * are those of com.elnovex.widget.InkView, which needs the whole ink engine; this layout keeps
 * its strokes itself.
 */
public class PennableLayout extends FrameLayout {

    /** The eraser's width, the same as the eraser outline of the ink editor. */
    private static final float ERASER_WIDTH = 5f;

    private final ArrayList<Stroke> mStrokes = new ArrayList<Stroke>();
    private Stroke mCurrentStroke;
    private final PointF mErasePoint = new PointF();
    private boolean mErasing;
    private int mStrokeColor = Color.BLACK;
    private float mStrokeWidth = 1.0f;
    private boolean mSideKeyEnabled = true;

    public PennableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default, and the strokes would not be painted.
        setWillNotDraw(false);
    }

    /**
     * The color of strokes written from now on; strokes already written keep theirs.
     */
    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    /**
     * The width of strokes written from now on.
     */
    public void setStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    /**
     * Start detection of the side key.
     *
     * @param sideKeyEnable True when enabled.
     */
    public void setSideKeyEnable(boolean sideKeyEnable) {
        mSideKeyEnabled = sideKeyEnable;
    }

    /**
     * return the text pattern, the text recognized into the text block of this layout
     * @return null, as this layout holds strokes only
     */
    public String getTextPatterString() {
        return null;
    }

    /**
     * Computes the bounds of all strokes, stroke width included, rounded out to whole pixels.
     * Without strokes dst is returned as given.
     */
    public Rect computeBounds(Rect dst) {
        if (dst == null) {
            dst = new Rect();
        }
        if (!mStrokes.isEmpty()) {
            RectF bounds = new RectF(mStrokes.get(0).bounds);
            for (Stroke stroke : mStrokes) {
                bounds.union(stroke.bounds);
            }
            bounds.roundOut(dst);
        }
        return dst;
    }

    /**
     * Draws the part of the strokes inside bounds on a transparent bitmap of width by height,
     * scaled to fit.
     */
    public Bitmap exportBitmap(Rect bounds, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) width / bounds.width(), (float) height / bounds.height());
        canvas.translate(-bounds.left, -bounds.top);
        drawStrokes(canvas);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
    }

    private void drawStrokes(Canvas canvas) {
        for (Stroke stroke : mStrokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        if (mCurrentStroke != null) {
            canvas.drawPath(mCurrentStroke.path, mCurrentStroke.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mErasing = event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER
                    || (mSideKeyEnabled && (event.getButtonState()
                            & MotionEvent.BUTTON_SECONDARY) == MotionEvent.BUTTON_SECONDARY);
            if (mErasing) {
                mErasePoint.set(event.getX(), event.getY());
                erase(event.getX(), event.getY());
            } else {
                mCurrentStroke = new Stroke(mStrokeColor, mStrokeWidth);
                mCurrentStroke.add(event.getX(), event.getY());
            }
            break;
        case MotionEvent.ACTION_MOVE:
            for (int i = 0; i < event.getHistorySize(); i++) {
                addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            addPoint(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
            addPoint(event.getX(), event.getY());
            if (mCurrentStroke != null) {
                mStrokes.add(mCurrentStroke);
            }
            mCurrentStroke = null;
            mErasing = false;
            break;
        case MotionEvent.ACTION_CANCEL:
            mCurrentStroke = null;
            mErasing = false;
            break;
        default:
            return false;
        }
        invalidate();
        return true;
    }

    private void addPoint(float x, float y) {
        if (mErasing) {
            erase(x, y);
        } else if (mCurrentStroke != null) {
            mCurrentStroke.add(x, y);
        }
    }

    /**
     * Removes every stroke the eraser touches on its way from the last eraser point to (x, y). The
     * way is walked in steps no longer than the eraser's radius, so a fast move skips no stroke.
     */
    private void erase(float x, float y) {
        float dx = x - mErasePoint.x;
        float dy = y - mErasePoint.y;
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / (ERASER_WIDTH / 2)));
        for (int i = 1; i <= steps; i++) {
            float ex = mErasePoint.x + dx * i / steps;
            float ey = mErasePoint.y + dy * i / steps;
            Iterator<Stroke> it = mStrokes.iterator();
            while (it.hasNext()) {
                if (it.next().touches(ex, ey, ERASER_WIDTH / 2)) {
                    it.remove();
                }
            }
        }
        mErasePoint.set(x, y);
    }

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;
        final RectF bounds = new RectF();
        private final ArrayList<PointF> mPoints = new ArrayList<PointF>();

        Stroke(int color, float width) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStrokeWidth(width);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * The bounds grow by half the width around each point, as the round pen covers that much.
         */
        void add(float x, float y) {
            float r = paint.getStrokeWidth() / 2;
            if (mPoints.isEmpty()) {
                path.moveTo(x, y);
                bounds.set(x - r, y - r, x + r, y + r);
            } else {
                bounds.union(x - r, y - r, x + r, y + r);
            }
            // A tap with no move still leaves a dot.
            path.lineTo(x, y);
            mPoints.add(new PointF(x, y));
        }

        /**
         * Whether a circle of the given radius at (x, y) meets the area the stroke covers.
         */
        boolean touches(float x, float y, float radius) {
            float reach = paint.getStrokeWidth() / 2 + radius;
            PointF prev = mPoints.get(0);
            for (PointF p : mPoints) {
                if (distance(x, y, prev, p) <= reach) {
                    return true;
                }
                prev = p;
            }
            return false;
        }

        /**
         * Distance from (x, y) to the segment a-b.
         */
        private static float distance(float x, float y, PointF a, PointF b) {
            float vx = b.x - a.x;
            float vy = b.y - a.y;
            float len2 = vx * vx + vy * vy;
            float t = len2 == 0 ? 0 : ((x - a.x) * vx + (y - a.y) * vy) / len2;
            t = Math.max(0, Math.min(1, t));
            return (float) Math.hypot(x - (a.x + t * vx), y - (a.y + t * vy));
        }
    }
}
