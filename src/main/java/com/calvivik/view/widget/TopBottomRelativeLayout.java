package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TopBottomRelativeLayout extends LinearLayout {
	private Paint paint ;
	public TopBottomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		initPaint();
	}
	private void initPaint(){
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#c5c5c5"));
		// Paint's default stroke width is 0, so this sets it to 1.
		paint.setStrokeWidth(paint.getStrokeWidth()+1);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//头部的横线
		canvas.drawLine(0, 3,getWidth(), 3, paint);
		//底部的横线
		canvas.drawLine(0, getHeight()-3,getWidth(), getHeight()-3, paint);
	}
}
