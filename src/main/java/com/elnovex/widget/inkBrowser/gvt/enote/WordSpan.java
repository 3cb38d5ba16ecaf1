/*
 * Draws a handwritten word, given as Strokes, in place of its text inside Android text layout.
 * Setters record style and baselines and mark the span dirty; invalidate, called from getSize and
 * setLineParam, rebuilds the cached outline Path and its bound under a shared lock. getSize
 * reports the bound width to layout, and draw translates the cached path into the line and adds an
 * underline bar.
 */
package com.elnovex.widget.inkBrowser.gvt.enote;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;
import android.util.Log;

import com.elnovex.epen.Strokes;
import com.elnovex.epen.StrokesFactory;
import com.elnovex.widget.inkBrowser.gvt.StrokeNode;

/**
 * 作为TextView中显示Word的一个span
 * 该span能以Word的Strokes与TextView的baseline画手写字体
 */
public class WordSpan extends ReplacementSpan {
    private static final String TAG = "WordSpan";
    
    /**
     * The underline bar runs from 5.3 to 3.9 units above the bound's bottom, a strip 1.4 units
     * tall.
     */
    private static final float UNDERLINE_TOP_COFFICIENT = 5.3f;
    
    private static final float UNDERLINE_BOTTOM_COFFICIENT = 3.9f;
    
    /**
     * Padding added to each side of the path's bounds, so a word 100 wide reports a width of 108.
     */
    private static final int TEXT_SPACING = 4;
    
    /**
     * Target height, in path units, that the gap between the two baselines is scaled to.
     */
    private static final float DETAULT_LINE_HEIGHT = 53.0f;

    public static final int ALIGN_BOTTOM = 0;
    public static final int ALIGN_TOP = 1;

    // constants about bound and scale
    private static final int STANDARD_STROKE_SIZE = 44;
    
    // constants about italic
    private static final float ITALIC_COFFICIENT = 0.2617994f; // math.pi * 15 / 180
    
    private static final float BOLD_COFFICIENT = 1.5f;
    
    private boolean mUnderline;
    
    private boolean mTempInput;
    
    /**
     * Autoboxed from 1, which Java caches, so every WordSpan locks the same Byte object.
     */
    private final Byte SYNC_SEM_INVALIDATE = 1;
    
    private RectF mBound = new RectF();
    
    private Strokes mStrokeData;
    
    private Path mPath;
    
    private float mStrokeWidth = 3.0f;
    
    private int mStrokeColor = 0xFF000000;
    
    private int mStrokeSize = STANDARD_STROKE_SIZE;
    
    private int mVerticalAlignment = ALIGN_BOTTOM;
    
    private float mTopBaseline = 0f;
    
    private float mBottomBaseline = 0f;
    
    private float mLineHeight = 0f;
   
    private boolean mItalic;
    
    private boolean mBold;
    
    /**
     * Starts true so that the first invalidate builds the path.
     */
    private boolean mIsDirty = true;

    private StrokeNode mStroke;
    
    public WordSpan(Strokes strokeData) {
        mStrokeData = strokeData;
    }
    
    /**
     * Shares the strokes, node and cached path by reference; style flags and alignment keep their
     * defaults, and since mIsDirty starts true, the next invalidate rebuilds the path from the
     * copied sizes.
     */
    public WordSpan(WordSpan ws) {
        mStroke = ws.mStroke;
        mStrokeSize = ws.mStrokeSize;
        mStrokeData = ws.mStrokeData;
        mTopBaseline = ws.mTopBaseline;
        mBottomBaseline = ws.mBottomBaseline;
        mLineHeight = ws.mLineHeight;
        mStrokeWidth = ws.mStrokeWidth;
        mPath = ws.mPath;
        mBound.set(ws.mBound);
        mStrokeColor = ws.getStrokeColor();
    }
    
    public WordSpan(StrokeNode stroke) {
        this(stroke.getStrokeData());
        mStroke = stroke;
    }
    
    public void setVerticalAlignment(int verticalAlignment) {
        if (mVerticalAlignment != verticalAlignment) {
            mVerticalAlignment = verticalAlignment;
            setIsDirty(true);
        }
    }
    
    /**
     * Converts pixel baselines to density-independent units, e.g. 100 and 206 at density 2 become
     * 50 and 103, then rebuilds the path at once.
     */
    public void setLineParam(float topBaseline, float bottomBaseline) {
        mTopBaseline = topBaseline/Resources.getSystem().getDisplayMetrics().density;
        mBottomBaseline = bottomBaseline/Resources.getSystem().getDisplayMetrics().density;
        setIsDirty(true);
        invalidate();
    }
    
    /**
     * 取得Strokes 的数据
     */
    public Strokes getStrokeData() {
        return mStrokeData;
    }

    public void setStrokeWidth(float width) {
        if (mStrokeWidth != width) {
            mStrokeWidth = width;
            setIsDirty(true);
        }
    }

    public void setBold(boolean isBold) {
        if(mBold != isBold) {
            mBold = isBold;
            setIsDirty(true);
        }
    }

    public void setItalic(boolean isItalic) {
        if(mItalic != isItalic) {
            mItalic = isItalic;
            setIsDirty(true);
        }
    }
    
    /**
     * Underline, temp-input and colour only affect draw, so their setters leave the path clean.
     */
    public void setUnderline(boolean isUnderline) {
        mUnderline = isUnderline;
    }
    
    public void setTempInput(boolean isTempInput) {
        mTempInput = isTempInput;
    }

    public void setStrokeColor(int strokeColor) {
        this.mStrokeColor = strokeColor;
    }
    
    public int getStrokeColor() {
        return mStrokeColor;
    }
    
    public void setStrokeSize(int strokeSize) {
        if (mStrokeSize != strokeSize) {
            mStrokeSize = strokeSize;
            setIsDirty(true);
        }
    }
    
    public RectF getBound() {
        return mBound;
    }
    
    public void invalidate() {
        synchronized (SYNC_SEM_INVALIDATE) {
            if (mPath == null || mIsDirty) {
                updatePath();
            }
        }
    }
    
    /**
     * Rebuilds the path if needed so the width reflects the current scale and padding; the line
     * height comes from the paint's own font metrics, not from the strokes.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt fm) {
        invalidate();
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return (int) mBound.width();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
            float x, int top, int y, int bottom, Paint paint) {
        
        RectF bound = getBound();
        
        paint.setColor(mStrokeColor);
        
        canvas.save();
        
        // Shifts so the bound's left edge lands at x; ALIGN_TOP puts the bound's top at the line
        // top, otherwise its bottom sits on the line bottom.
        if (mVerticalAlignment == ALIGN_TOP) {
            canvas.translate(x - bound.left, top);
        }
        else {
            canvas.translate(x - bound.left, bottom - bound.height());
        }
        
        canvas.drawPath(getPath(), paint);
        
        // A temporary input word gets a red bar instead of the underline, and the paint's colour
        // is restored afterwards.
        if (mTempInput) {
            int color = paint.getColor();
            paint.setColor(Color.RED);
            canvas.drawRect(bound.left, bound.bottom - UNDERLINE_TOP_COFFICIENT,
                    bound.right, bound.bottom - UNDERLINE_BOTTOM_COFFICIENT, paint);
            paint.setColor(color);
        } else if (mUnderline) {
            canvas.drawRect(bound.left, bound.bottom - UNDERLINE_TOP_COFFICIENT,
                    bound.right, bound.bottom - UNDERLINE_BOTTOM_COFFICIENT, paint);
        }
        canvas.restore();
    }
    
    private void setIsDirty(boolean isDirty) {
        synchronized (SYNC_SEM_INVALIDATE) {
            mIsDirty = isDirty;
        }
    }
    
    /**
     * For baselines 50 and 103 the gap is 53, giving 53 / 53 = 1; with stroke size 44 at density 2
     * the size factor is 2, so the scale is 2.
     */
    private float getScale() {
        float scale = DETAULT_LINE_HEIGHT
                // 进行缩放的高度
                / (mBottomBaseline - mTopBaseline)
                // 根据传入值将手写字设为合适大小
                * (mStrokeSize*Resources.getSystem().getDisplayMetrics().density / STANDARD_STROKE_SIZE);
        return scale;
    }
    
    private Path getPath() {
        if (mPath == null) {
            invalidate();
        }
        return mPath;
    }
    
    /**
     * Called only from invalidate, which holds the lock, so it writes mIsDirty directly. Bold
     * widens the outline by half, e.g. a width of 3 becomes 4.5.
     */
    private void updatePath() {
        
        // 1.计算生成路径
        
        float addonWidth = mBold ? mStrokeWidth * BOLD_COFFICIENT : mStrokeWidth;

        Log.v(getClass().getSimpleName(), "mStrokeWidth:" + mStrokeWidth);
        final float scale = getScale();
        
        StrokesFactory sf = new StrokesFactory();
        sf.setWidth(addonWidth);
        Path path = sf.getOutline(mStrokeData);
        
        // 2. depend on TOP, and the baseline, move to the correct position
        path.offset(0, -mTopBaseline);
        // The top baseline was moved to y 0 just before; a zero scale, as when stroke size is 0,
        // skips scaling here and leaves mBound unchanged below.
        if (scale != 0f) {
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(scale, scale);
            path.transform(scaleMatrix);
        }
        
        
        // 处理斜体字
        if (mItalic) {
            RectF bound = new RectF();
            path.computeBounds(bound, true);
            float italicTranslateX = (float) Math.tan(ITALIC_COFFICIENT) * bound.height()*scale;
            Matrix italicMatrix = new Matrix();
            italicMatrix.setTranslate(italicTranslateX, 0);
            // The skew shifts each point's x by -0.2618 times its y, slanting the strokes.
            italicMatrix.setSkew(-ITALIC_COFFICIENT, 0);
            path.transform(italicMatrix);
        }
        
        RectF bound = new RectF();
        path.computeBounds(bound, true);
        
        // 3. set bound
        if (scale != 0f) {
            // The bound's top is 0 and its height is the baseline gap times the scale, e.g. 53 × 2
            // = 106, whatever the path's own height.
            mBound.set(bound.left - TEXT_SPACING, 0, bound.right + TEXT_SPACING,
                    (mBottomBaseline - mTopBaseline) * scale);
        }
        
        mPath = path;
        mIsDirty = false;
    }


}
