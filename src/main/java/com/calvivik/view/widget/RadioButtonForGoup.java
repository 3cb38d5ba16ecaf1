/*
 * Draws a gray line along the bottom of a radio button. When the button is checked, the line rises
 * to a peak in the middle, 20 px high and 40 px wide.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class RadioButtonForGoup extends RadioButton {

    public RadioButtonForGoup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // paint is already set here, because field initializers run before the rest of the
        // constructor body even though the field is declared below.
        paint.setAntiAlias(true);
    }

    private Paint paint = new Paint();
    private final int rageLength = 20;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.parseColor("#D1D2D4"));
        if (isChecked()) {
            // The four segments form a caret, e.g. width 200 and height 60 gives points (0,59),
            // (80,59), (100,40), (120,59), (200,59).
            canvas.drawLine(0, this.getHeight() - 1, this.getWidth() / 2 - rageLength, this.getHeight() - 1, paint);
            canvas.drawLine(this.getWidth() / 2 - rageLength, this.getHeight() - 1, this.getWidth() / 2,
                    this.getHeight() - rageLength, paint);
            canvas.drawLine(this.getWidth() / 2, this.getHeight() - rageLength, this.getWidth() / 2 + rageLength,
                    this.getHeight() - 1, paint);
            canvas.drawLine(this.getWidth() / 2 + rageLength, this.getHeight() - 1, this.getWidth(),
                    this.getHeight() - 1, paint);
        } else {
            canvas.drawLine(0, this.getHeight() - 1, this.getWidth() - 1, this.getHeight() - 1, paint);
        }

    }

}
