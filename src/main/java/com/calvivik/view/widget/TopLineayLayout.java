/*
 * LinearLayout that draws one grey line, 3 pixels thick, across its full width near the top edge.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TopLineayLayout extends LinearLayout {
	private Paint paint ;
	public TopLineayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		initPaint();
	}
	private void initPaint(){
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#c5c5c5"));
		paint.setStrokeWidth(3);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is centered on y 2, so the 3-pixel line covers about y 0.5 to 3.5.
		super.onDraw(canvas);
		//头部的横线
		canvas.drawLine(0, 2,getWidth(), 2, paint);
	}
}
