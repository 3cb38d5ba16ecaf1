/*
 * Draws a grey vertical line, line_default pixels wide, at work_center_offset pixels from the left
 * edge and spanning the layout's height, beneath its children.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.calvivik.pad.R;

public class TimeLayout extends RelativeLayout {

    private Context context;
    private Paint paint;
    private Rect rect;
    /**
     * Left edge of the line in pixels, read from work_center_offset.
     */
    private int offsetLeft;
    private int top_off;
    private int pic_high;
    private int lineWidth;

    public TimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        offsetLeft = context.getResources().getDimensionPixelSize(R.dimen.work_center_offset);
        lineWidth = context.getResources().getDimensionPixelSize(R.dimen.line_default);
        init(context);
    }

    private int circleClor = Color.parseColor("#bfbebf");

    @SuppressWarnings("deprecation")
    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setCircleColor(int color) {
        circleClor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            paint.setColor(Color.parseColor("#d2d2d2"));
            // The rectangle is built on the first draw and then reused, so it keeps the height the
            // view had at that moment.
            if (rect == null)
                rect = new Rect(offsetLeft, 0, offsetLeft + lineWidth, getHeight());
            canvas.drawRect(rect, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
