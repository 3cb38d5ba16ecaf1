/*
 * Draws dashed horizontal ruling lines across a canvas beneath note paragraphs. draw walks the
 * paragraphs top to bottom with a running y offset. A null or empty paragraph advances the offset
 * by one lineHeihgt and gets one rule. A paragraph with content gets a rule at the bottom of every
 * laid-out text line. Rules then continue at lineHeihgt spacing down the rest of the screen, all
 * with the one paint built in the constructor.
 */
package com.elnovex.widget.inkBrowser.gvt.enote;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.text.Layout;

import com.elnovex.pennable.enote.content.Paragraph;

public class GridPainter {
    private Paint mPaint;

    public GridPainter() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(0xFFC3D2D2);
        mPaint.setStrokeWidth(1);
        PathEffect effects = new DashPathEffect(new float[] { 6, 3 }, 1);
        mPaint.setPathEffect(effects);
    }

    /**
     * Example with no paragraphs, lineHeihgt 40 and screenHeight 100: rules land at 40, 80 and
     * 120, and the loop stops once 120 is not below 100, so the last rule can fall past
     * screenHeight.
     */
    public void draw(Canvas canvas, Paragraph[] paragraphs, float screenHeight, float lineHeihgt,
            float lineWidth) {
        float lineBottom = 0;
        if (paragraphs != null) {
            for (Paragraph p : paragraphs) {
                if (p == null || p.length() <= 0) {
                    // 空行
                    lineBottom += lineHeihgt;
                    canvas.drawLine(0, lineBottom, lineWidth, lineBottom, mPaint);
                } else {
                    // 有内容的行
                    Layout[] layout = p.getLayout();
                    for (int i = 0; i < layout.length; i++) {
                        int count = layout[i].getLineCount();
                        for (int k = 0; k < count; k++) {
                            // getLineBottom is measured from the layout's own top, so adding the
                            // running offset puts the rule in canvas coordinates.
                            float y = layout[i].getLineBottom(k) + lineBottom;
                            canvas.drawLine(0, y, lineWidth, y, mPaint);
                        }
                        // Advancing by the full layout height stacks the next layout directly
                        // below this one.
                        lineBottom += layout[i].getHeight();
                    }
                }
            }
        }
        // 填充网格
        while (lineBottom < screenHeight) {
            lineBottom += lineHeihgt;
            canvas.drawLine(0, lineBottom, lineWidth, lineBottom, mPaint);
        }

    }

}
