/*
 * Linear layout that draws a light grey hairline along its bottom edge, over whatever super.onDraw
 * has painted.
 */
package com.calvivik.pad.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BottomLinearyLayout extends LinearLayout {
    private Paint paint = new Paint();

    public BottomLinearyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#c5c5c5"));
        paint.setStrokeWidth(0.5f);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line runs at y = height - 1, so it stays inside the view's bounds. The 0.5 stroke
        // width makes it a hairline.
        canvas.drawLine(0, getHeight() - 1,
                getWidth(), getHeight() - 1, paint);
    }
}
