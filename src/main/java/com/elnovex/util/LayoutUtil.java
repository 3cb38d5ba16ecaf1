/*
 * Sizes and lays out text in the FZKT typeface from TypefaceUtils. Line height is the font's
 * ascent-to-descent span times DEFAULT_SPACEING_MULT plus DEFAULT_SPACEING_ADD, and getTextSize
 * inverts that by bisection. The other methods read an android.text.Layout, such as one built by
 * makeLayout: getTextOutline turns its lines into a Path, getTextEnd finds where the last line
 * ends, and getOffset maps a point back to a character offset. The static Paint and FontMetrics
 * are reused by every size query, so each call overwrites the state the previous one left.
 */
package com.elnovex.util;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

/**
 * 获取行高及文字
 */
public class LayoutUtil {
    /**文字行高补偿系数*/
    public static final float DEFAULT_SPACEING_MULT = 1.3f;
    /**文字行高补偿量*/
    public static final float DEFAULT_SPACEING_ADD = 3f;
    public static final char DUMP_CHARACTER = 0x7F;

    private static final float MIN_TEXT_SIZE = 1f;
    private static final float MAX_TEXT_SIZE = 1000f;
    public static final float TOLERATE = 0.01f;
    /**
     * Scratch buffer that each getLineHeight(Paint) call refills before reading it.
     */
    private static Paint.FontMetrics s_fm = new Paint.FontMetrics();

    /**
     * Shared measuring paint whose text size getLineHeight(float) and getTextSize reset on every
     * call.
     */
    private static final Paint s_Paint = new Paint();

    static {
        s_Paint.setTypeface(TypefaceUtils.getTypefaceFZKT());
    }

    public static float getLineHeight(float textSize) {
        s_Paint.setTextSize(textSize);
        return getLineHeight(s_Paint);
    }

    public static float getLineHeight(Paint paint) {
        paint.getFontMetrics(s_fm);

        // Example: ascent -28 and descent 7 give (7 + 28) * 1.3 + 3 = 48.5.
        return (s_fm.descent - s_fm.ascent) * DEFAULT_SPACEING_MULT
                + DEFAULT_SPACEING_ADD;
    }

    /**
     * Bisects between MIN_TEXT_SIZE and lh, starting at size 30, until a size's line height is
     * within TOLERATE of lh; line heights above 1000 or below 4 throw. Example: if size 30
     * measures 48.5 and lh is 60, the gap is positive, so l becomes 30 and the next try is (30 +
     * 60) / 2 = 45.
     */
    public static float getTextSize(float lh) {
        if (lh > MAX_TEXT_SIZE) {
            throw new RuntimeException("to large LineHeight");
        }
        if (lh < 4) {
            throw new RuntimeException("to small LineHeight");
        }

        float l = MIN_TEXT_SIZE, r = lh;
        float textSize = 30;
        while (true) {
            s_Paint.setTextSize(textSize);
            float h = getLineHeight(s_Paint);
            float t = lh - h;
            if (t >= -TOLERATE && t <= TOLERATE) {
                return textSize;
            }

            if (t > TOLERATE) {
                l = textSize;
                textSize = (textSize + r) / 2;
            } else {
                // lh is below the line height of the smallest size: that size is returned.
                if (textSize <= MIN_TEXT_SIZE) {
                    return MIN_TEXT_SIZE;
                }
                r = textSize;
                textSize = (textSize + l) / 2;
            }
        }
    }

    /**
     * 获取文字的轮廓路径
     *
     * @param textLayout
     * @param leftPadding
     * @param topPadding
     * @return
     */

    public static Path getTextOutline(Layout textLayout, float leftPadding, float topPadding) {
        return getTextOutline(textLayout, leftPadding, topPadding, Integer.MAX_VALUE);
    }

    /**
     * Appends each line's glyph outline, shifted by the paddings, and stops at the first line
     * whose baseline lies below maxHeight; linePath is refilled for each line and then copied into
     * path by addPath.
     */
    public static Path getTextOutline(Layout textLayout, float leftPadding,
            float topPadding, int maxHeight) {
        int nLineCount = textLayout.getLineCount();
        Path path = new Path();
        Path linePath = new Path();

        Paint paint = textLayout.getPaint();
        String str = textLayout.getText().toString();
        for (int i = 0; i < nLineCount; i++) {
            int h = textLayout.getLineBaseline(i);
            if(h > maxHeight) {
                break;
            }
            paint.getTextPath(str, textLayout.getLineStart(i),
                    textLayout.getLineEnd(i),
                    leftPadding + textLayout.getLineLeft(i),
                    topPadding + textLayout.getLineBaseline(i), linePath);
            path.addPath(linePath);
        }
        return path;
    }

    /**
     * 使用方正楷体创建文字布局
     *
     * @param text
     * @param textSize
     * @param width
     * @return
     */

    public static Layout makeLayout(CharSequence text, float textSize, int width, float mult, float add,boolean dynamic) {
        TextPaint pp = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);

        pp.setTypeface(TypefaceUtils.getTypefaceFZKT());
        pp.setTextSize(textSize);

        return dynamic ? new DynamicLayout(text, pp, width, Layout.Alignment.ALIGN_NORMAL, mult, add,
                false).getLayout() : new StaticLayout(text, pp, width, Layout.Alignment.ALIGN_NORMAL, mult, add,
                        false).getLayout();
    }

    /**
     * 获取最后一行文字末尾的位置
     *
     * @param textLayout
     * @return
     */
    public static PointF getTextEnd(Layout textLayout) {
        PointF p = new PointF();
        int nLineCount = textLayout.getLineCount();
        // y is the bottom of the last line; x is the measured width of the text from that line's
        // start to the end of the text, counted from 0 whatever the line's horizontal position.
        p.y = textLayout.getLineBottom(nLineCount - 1);
        int start = textLayout.getLineStart(nLineCount - 1);
        CharSequence cs = textLayout.getText();
        p.x = Layout.getDesiredWidth(cs, start, cs.length(), textLayout.getPaint());
        return p;
    }

    /**
     * 将坐标点转化为文字偏移量
     * 
     * @param x<br>区域坐标<br>
     * @param y<br>区域坐标<br>
     * @param isTrim<br>false 表示当y坐标超出文字区域时不进行处理<br>
     * @return <p align="left">
     *         [目的]将坐标点转化为文字偏移量]<br>
     *         [原因]方便使用和计算<br>
     *         [使用]int offset = LayoutUtil.getOffset(layout, 233, 800, false);<br>
     *         [使用注意]返回值有极小的可能为0, 表示在文字初位置<br>
     *         </p>
     */
    public static int getOffset(Layout textLayout, float x, float y, boolean isTrim) {
        // -1 means no offset. It is returned for a null layout, and for a point below the last
        // line when isTrim is false.
        int result = -1;
        if (textLayout == null)
            return result;
        float maxY = textLayout.getLineBottom(textLayout.getLineCount() - 1);
        if (!isTrim && y > maxY) {
            return result;
        }

        int line = textLayout.getLineForVertical((int) y);
        // endOff is the last character on the line, because getLineEnd is exclusive.
        int endOff = textLayout.getLineEnd(line) - 1/* 只能选到A（行为左闭右开区间）不能跨行选择 */;
        int startOff = textLayout.getLineStart(line) /* 不可以选择最后一个字符 */;
        float lineWidth = textLayout.getLineWidth(line);
        float lstart = textLayout.getPrimaryHorizontal(startOff);
        float lend = lstart + lineWidth;

        // With isTrim, an x left or right of the line snaps to its first or last character;
        // without isTrim, such an x yields -1.
        if (isTrim || (lend >= x && lstart <= x)) {
            if (lend < x) {
                return endOff;
            }
            if (lstart > x) {
                return startOff;
            }

            int s = startOff;
            int e = endOff;
            if (e == s) {
                return s;
            }

            // Binary search for the first offset whose right edge, taken as the position of the
            // next character or lend for the last one, is at or beyond x. Example: characters at
            // 0, 10 and 20 with lend 30 and x = 15 give center 1 (edge 20, so e = 1), then center
            // 0 (edge 10, so s = 1), and the result is 1.
            while (s < e) {
                if (s >= e || s >= endOff) {
                    break;
                }

                int center = (s + e) / 2;
                float lc;
                if (center >= endOff) {
                    lc = lend;
                } else {
                    lc = textLayout.getPrimaryHorizontal(center + 1);
                }

                if (lc < x) {
                    s = center + 1 ;
                } else {
                    e = center;
                }
            }
            result = s;
        }
        return result;
    }

}
