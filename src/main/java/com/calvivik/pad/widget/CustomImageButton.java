/*
 * Image button that writes a caption over its image, centred horizontally, in a settable colour
 * and size (white and 23 by default). The setters do not invalidate, so new values show on the
 * next redraw.
 */
package com.calvivik.pad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CustomImageButton  extends ImageButton{
    private String _text = "";
    private int _color =Color.parseColor("#ffffff");
    private float _textsize=23f;
    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text){
        _text=text;
    }
    public void setColor(int color){
        _color=color;
    }
    public void setTextSize(float textsize){
        _textsize=textsize;
    }
    
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();    
        paint.setTextAlign(Paint.Align.CENTER); //文字居中显示
        paint.setStrokeWidth(2);    
        paint.setColor(_color);   
        paint.setTextSize(_textsize);
        // The baseline is 8 px below the vertical centre to bring the text near the middle. This
        // offset is fixed and does not scale with the text size.
        canvas.drawText(_text, getWidth()/2, getHeight()/2+8, paint);
    }
}
