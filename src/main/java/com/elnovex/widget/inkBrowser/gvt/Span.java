/*
 * Gathers the custom span types used in the text. There is a marker interface for spans meant to
 * be serialized, a CharacterStyle that only carries candidate characters for one position, and a
 * ReplacementSpan that draws a dashed line in place of its text. Neither span changes the
 * TextPaint in updateDrawState.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ReplacementSpan;

import java.io.Serializable;

/**
 * 文本中所有使用的 Span 定义
 */
public class Span {
    /**
     * A marker only: implementing spans gain Serializable and nothing else.
     */
    public interface Storable extends Serializable {}
    
    /**
     * 候选字
     */
    public static class CandidateSpan extends CharacterStyle {
        /**
         * The array is stored exactly as given, and getCandidates returns that same array.
         */
        private char[] mCandidates;
        public CandidateSpan (char[] candidates) {
            mCandidates = candidates;
        }
        
        public char[] getCandidates() {
            return mCandidates;
        }
                
        @Override
        public void updateDrawState(TextPaint ds) {            
        }
    }    
    /**
     * 以虚线代替文字绘制的占位 Span
     */
    public static class DumpSpan extends ReplacementSpan {
        /**
         * Scratch metrics that are reused and refilled on every getSize call.
         */
        private Paint.FontMetricsInt fmt = new Paint.FontMetricsInt();
        
        public DumpSpan(float lineBaseShift) {
            linebaseShift = lineBaseShift;
        }
        @Override
        public void updateDrawState(TextPaint ds) {
        }
        
        static final float STROKE_WIDTH = 2;
        /**
         * A static Paint shared by all instances; draw locks on it while drawing.
         */
        static Paint s_Paint;
        static {
            s_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            s_Paint.setStrokeWidth(STROKE_WIDTH);
            s_Paint.setColor(0xff888888);
            s_Paint.setStrokeJoin(Paint.Join.ROUND);
            s_Paint.setStrokeCap(Paint.Cap.ROUND);
            // The dash pattern is 10 on, 5 off, 5 on, 5 off, starting 1 unit into the pattern.
            PathEffect effect = new DashPathEffect(new float[]{10, 5, 5, 5}, 1);
            s_Paint.setPathEffect(effect);
        }
        
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Copies the paint's line metrics into fm so the line keeps its normal height; fm may
            // be null when only the width is requested.
            paint.getFontMetricsInt(fmt);
            if (fm != null) {
            fm.ascent = fmt.ascent;
            fm.descent = fmt.descent;

            fm.bottom = fmt.bottom;
            fm.top = fmt.top;
            }

            // The measured width is stored, but the reported width is the text size, whatever the
            // text; at text size 24 the span is 24 pixels wide.
            mTextWidth = paint.measureText(text, start, end);

            return (int) paint.getTextSize();
        }
        
        private float mTextWidth = 0;
        private float linebaseShift = 0;

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
               int y, int bottom, Paint paint) {
            synchronized (s_Paint) {
                float textSize = paint.getTextSize();
                // The line sits linebaseShift plus the stroke width above the line bottom and runs
                // textSize across, matching getSize. For example, bottom 100 with a shift of 4
                // gives y0 = 94.
                float y0 = bottom - linebaseShift - STROKE_WIDTH;
                canvas.drawLine(x, y0, x + textSize, y0, s_Paint);
            }
        }
    }
    
}
