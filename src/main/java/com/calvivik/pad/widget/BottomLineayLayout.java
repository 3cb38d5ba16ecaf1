/*
 * Linear layout that draws a light grey line with a 3 px stroke across its bottom edge.
 */
package com.calvivik.pad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BottomLineayLayout extends LinearLayout {

    private Paint paint=new Paint();

    public BottomLineayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#c5c5c5"));
        paint.setStrokeWidth(3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line is centred on y = height - 1. With a 3 px stroke, part of it extends past the
        // bottom edge and is cut off by the view bounds.
        canvas.drawLine(0, this.getHeight()-1, this.getWidth(), this.getHeight()-1, paint);
    }
}
