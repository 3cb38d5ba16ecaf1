/*
 * Draws a vertical line at x = offset and, centered on that line, a filled circle whose radius is
 * also offset. The circle's y is the first child's height plus half the height of the
 * map_time_background drawable; both are measured during drawing and cached. setCircleColor
 * changes the circle's color and redraws.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.calvivik.pad.R;

/**
 * Timeline row: a gray vertical line plus a filled circle. As a ViewGroup it is set to draw, so
 * onDraw runs without a background too.
 */
public class MapTimeLayout extends RelativeLayout {

    private Paint paint;
    private int top_off; // 第一个子视图（文字）的高度
    private int pic_high; // 图片高度的一半
    private int circleClor = Color.parseColor("#bfbebf");
    private Context context;
    private int offset = 10;

    public MapTimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        offset = getResources().getDimensionPixelSize(R.dimen.map_left_offset);
        setWillNotDraw(false);
    }

    public void setCircleColor(int color) {
        circleClor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {

            if (getChildCount() >= 2) {
                // Zero means not read yet, so a first child that has not been laid out is read
                // again on the next draw; with fewer than two children both stay 0 and the circle
                // is centered at y 0.
                if (top_off == 0) {
                    View view = getChildAt(0);// 获取relativelayout中的第一个元素，也就是文字
                    top_off = view.getHeight();
                }
                if (pic_high == 0) {
                    // The bitmap is decoded only to learn its height and is recycled at once; a
                    // failed decode throws into the catch below, and nothing more is drawn that
                    // frame.
                    Bitmap cal_item = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.map_time_background);
                    pic_high = cal_item.getHeight() / 2; // 图片高度的一半
                    cal_item.recycle();
                }
            }

            // 画左侧纵线
            paint.setColor(Color.parseColor("#808080"));
            canvas.drawLine(offset, 0, offset, getHeight(), paint);

            // 画挨着中线上一排的实心圆
            paint.setColor(circleClor);
            // With offset 10, top_off 40 and pic_high 15, the circle is centered at (10, 55) with
            // radius 10.
            canvas.drawCircle(offset, top_off + pic_high, offset, paint);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
