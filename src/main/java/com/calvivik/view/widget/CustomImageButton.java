/*
 * Image button that draws one line of text centred over its image. The text, colour and size are
 * kept in fields and applied on each draw.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CustomImageButton extends ImageButton{
	private String _text = "" ;
	private int _color = Color.parseColor("#ffffff");
	/**
	 * Text size in pixels, passed straight to Paint.setTextSize.
	 */
	private float _textsize = 23; 
	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * These setters do not call invalidate, so changes appear on the next redraw.
	 */
	public void setText(String text){
		_text = text;
	}
	
	public void setColor(int color){
		_color = color;
	}
	
	public void setTextSize(float textsize){
		_textsize = textsize;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(2);
		paint.setColor(_color);
		paint.setTextSize(_textsize);
		// CENTER alignment makes x the horizontal middle. The y value is the text baseline, 8 px
		// below the vertical middle, so a height of 60 puts it at 38.
		canvas.drawText(_text, getWidth()/2, getHeight()/2+8, paint);
	}

}
