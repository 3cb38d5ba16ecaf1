/*
 * Text view that draws a one-pixel line along its bottom edge in a settable colour, light grey by
 * default, and setNeedDraw(false) turns the line off. Neither setter invalidates the view, so a
 * change appears only on the next redraw.
 */
package com.calvivik.pad.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class BottomTextView extends TextView {
    private Paint paint = new Paint();
    private int color = Color.parseColor("#c5c5c5");
    private boolean isNeedDraw = true;

    public BottomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isNeedDraw){
            ColorMatrix cMatrix = new ColorMatrix();
            // A saturation of 1 yields the identity matrix, so this filter leaves the line colour
            // exactly as set.
            cMatrix.setSaturation(1.0f);
            paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
            paint.setColor(color);
            // The line sits at height - 1 so it is drawn inside the view's bounds.
            canvas.drawLine(0, getHeight() - 1,
                    getWidth(), getHeight() - 1, paint);
        }
    }

    public void setNeedDraw(boolean isNeedDraw) {
        this.isNeedDraw = isNeedDraw;
    }
    public void setColor(int color) {
        this.color = color;
    }

}
