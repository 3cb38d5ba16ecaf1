/*
 * Paints a row of small white triangles along the bottom edge of a LinearLayout, over whatever the
 * normal drawing produced, stepping across the width by a fixed pixel amount.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BottomTriangleLinearLayout extends LinearLayout
{	
	 /**
	  * This is the horizontal step between triangle starts in pixels, and the loop stops once
	  * fewer than this many pixels remain. For example, a width of 100 gives starts 0, 12, … 84,
	  * which is 8 triangles, the last ending at 98.
	  */
	 private int size = 12;
	 private Paint paint = new Paint();
	public BottomTriangleLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	// Draws a row of white triangles along the bottom edge
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		paint.setColor(Color.WHITE);
	     for (int i = 0; i <= getWidth()-size; i += size) {
	    	 Path path = new Path();
	    	  path.moveTo(i, getHeight());
	    	  // Each triangle is 14 px wide and 7 px tall, with its apex pointing up from the
	    	  // bottom edge. With the 12 px step, neighbouring triangles overlap by 2 px.
	    	  path.lineTo(i + 7, getHeight() - 7);
	    	  path.lineTo(i + 14, getHeight());  
		      path.close();  
		      canvas.drawPath(path, paint);        
		}
	}

}
