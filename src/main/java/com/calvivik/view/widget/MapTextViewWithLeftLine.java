/*
 * A TextView that, after its text, draws a vertical line over its full height at x = offset, which
 * the constructor reads from the map_left_offset dimension.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calvivik.pad.R;

/**
 * map上的时间点前面的竖线
 */
public class MapTextViewWithLeftLine extends TextView {

    private int offset =10;
    public MapTextViewWithLeftLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        offset = getResources().getDimensionPixelSize(R.dimen.map_left_offset);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A new Paint is made on each draw; its default stroke width of 0 draws a one-pixel
        // hairline.
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#808080"));
        paint.setAntiAlias(true);

		// 画左侧纵线
		canvas.drawLine(offset, 0, offset, getHeight(), paint);
    }
}
