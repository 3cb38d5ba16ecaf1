/*
 * LinearLayout that fills its whole area with the work_center_divider color every time it draws.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.calvivik.pad.R;

public class WorkCenterBottomLine extends LinearLayout {

    private Paint paint;
    private RectF rect;
    private int topDiv;
    private float bottomCicleWidth;

    public WorkCenterBottomLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        topDiv = getResources().getDimensionPixelSize(R.dimen.work_center_bottom_tipdiv);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(getResources().getColor(R.color.work_center_grey_transparent));
        bottomCicleWidth = 50;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle is created on the first draw with the size the view had then, and reused
        // afterward.
        if (rect == null)
            rect = new RectF(0, 0, getWidth(), getHeight());

        // Replaces the grey set in the constructor; the style stays FILL, so the whole rectangle
        // is painted.
        paint.setColor(getResources().getColor(R.color.work_center_divider));
        canvas.drawRect(rect, paint);
    }
}
