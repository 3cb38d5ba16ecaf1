/*
 * Draws a 1-pixel bar along the bottom edge of a radio button, in one color when checked and
 * another when unchecked.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class RadioButtonWithBottomBG extends RadioButton {
    public RadioButtonWithBottomBG(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Paint paint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isChecked()) {
            paint.setColor(Color.parseColor("#5FC5AC"));
            // The rect spans from height-1 to height, so exactly the last pixel row is filled.
            canvas.drawRect(0, this.getHeight() - 1, this.getWidth(), this.getHeight(), paint);
        } else {
            paint.setColor(Color.parseColor("#E5E5E5"));
            canvas.drawRect(0, this.getHeight() - 1, this.getWidth(), this.getHeight(), paint);
        }
    }
}
