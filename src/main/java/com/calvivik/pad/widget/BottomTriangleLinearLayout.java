/*
 * Linear layout that draws a row of small white triangles, points upward, along its bottom edge.
 */
package com.calvivik.pad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BottomTriangleLinearLayout extends LinearLayout {

    private int size = 12;
    private Paint paint = new Paint();
    public BottomTriangleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.WHITE);
        // Triangles start every 12 px but are 14 px wide and 7 px tall, so neighbours overlap by 2
        // px. The loop stops when fewer than 12 px remain: a 100 px layout gets triangles at 0,
        // 12, and so on up to 84, with the last one ending at 98.
        for (int i = 0; i <= getWidth() - size; i+=size) {
            Path path = new Path();
            path.moveTo(i, getHeight());
            path.lineTo(i + 7, getHeight() - 7);
            path.lineTo(i + 14, getHeight());
            path.close();
            canvas.drawPath(path, paint);
        }
    }

}
