/*
 * ImageView that paints a translucent grey circle with a divider-colored outline, centered
 * horizontally near its top. It does this instead of the normal image drawing, because
 * super.onDraw is never called.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calvivik.pad.R;

public class WorkCenterBottomImage extends ImageView {

    private Paint paint;
    private RectF rect;
    private int topDiv;
    private float radio;

    public WorkCenterBottomImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        topDiv = getResources().getDimensionPixelSize(R.dimen.work_center_bottom_tipdiv);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(getResources().getColor(R.color.work_center_grey_transparent));
        // The radius is half of chat_title_height plus 10 pixels; for example, a 48 px height
        // gives 24 + 10 = 34.
        radio = context.getResources().getDimensionPixelSize(R.dimen.chat_title_height) / 2.0f;
        radio += 10;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rect == null)
            rect = new RectF(getWidth() * .1f, 1, getWidth() * .9f, getHeight() * 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.work_center_grey_transparent));
        // The center y is radius + 3, so the circle's top sits 3 pixels below the view's top; the
        // same circle is drawn filled first, then stroked.
        canvas.drawCircle(getWidth() / 2, radio + 3.0f, radio, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(R.color.work_center_divider));
        canvas.drawCircle(getWidth() / 2, radio + 3.0f, radio, paint);
    }
}
