/*
 * An ImageView that, while its hasDel flag is set, paints a round close badge with an X over its
 * top-right corner after the normal image drawing. hasDel, the long-press flag and isAddPhoto are
 * plain state that callers set and read. Setting hasDel does not redraw the view by itself, so the
 * view must be invalidated for the change to show. The two nested listener interfaces are declared
 * here for callers to implement.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 图片带删除选项控件
 * 
 */
public class DelImageView extends ImageView {
	private Bitmap close;

	private Paint paint = new Paint();

	private boolean hasDel = false;

	private boolean isLongPress = false;

   private Context context;
	public boolean isAddPhoto = false;

	public boolean isLongPress() {
		return isLongPress;
	}

	public void setLongPress(boolean isLongPress) {
		this.isLongPress = isLongPress;
	}

	public DelImageView(Context context) {
		super(context);
		this.context = context;
		paint.setAntiAlias(true);
	}

	public DelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The badge centre sits half the 35-pixel badge size in from the right and top edges; a
		// width of 200 puts it at (183, 17). A white ring of radius 20 frames a dark disc of
		// radius 17, and two lines rotated 45 degrees form the X.
		if (hasDel) {
			int close_width=35;
			int close_hight = 35;
			int x=getWidth() - close_width / 2;
			int y=close_hight / 2;
			paint.setColor(Color.WHITE);
			canvas.drawCircle(x, y, 20, paint);
			paint.setColor(Color.parseColor("#43433F"));
			canvas.drawCircle(x, y, close_hight / 2, paint);
			paint.setColor(Color.WHITE);
			canvas.save();
			canvas.rotate(45, x, y);
			canvas.drawLine(getWidth() - close_width + 8, y, getWidth() - 8, y, paint);
			canvas.drawLine(x, 8, x, close_hight - 8, paint);
			canvas.restore();
		}
	}

	public void setHasDel(boolean hasDel) {
		this.hasDel = hasDel;
	}

	public boolean isHasDel() {
		return hasDel;
	}

	public interface onCloseListener {
		void setOnCloseListener(View view);
	}

	public interface onContentListener {
		void setOnContentListener(View view);
	}
}
