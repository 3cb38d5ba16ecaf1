/*
 * Draws only a filled circle whose color comes from the first RecleImageView styleable attribute
 * or a gray default; setPaintColor can change it later. onDraw does not call super, so any image
 * set on the view is not drawn.
 */
package com.calvivik.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calvivik.pad.R;

public class RecleImageView extends ImageView {
    private Paint paint = new Paint();

    public RecleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @SuppressLint("Recycle")
    public RecleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RecleImageView(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attribute) {
        paint.setAntiAlias(true);
        int integer = Color.parseColor("#BFBEBF");
        if (attribute != null) {
            // Index 0 is the first attribute of the RecleImageView styleable; if it is missing,
            // the gray default is kept.
            TypedArray a = getContext().obtainStyledAttributes(attribute, R.styleable.RecleImageView);
            integer = a.getColor(0, integer);
            a.recycle();
        }
        paint.setColor(integer);
    }

    public void setPaintColor(int color) {
        // The new color only appears the next time the view is drawn.
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getWidth();
        // Only the width is used: width 50 gives center (25,25) and radius 25. A view shorter than
        // it is wide clips the circle.
        canvas.drawCircle(width / 2, width / 2, width / 2, paint);
    }
}
