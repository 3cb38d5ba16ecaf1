/*
 * Builds a 48 dp translucent blue circle with a white ring as the view's only child, and turns
 * every touch into listener calls. A GestureDetector sees each event first for single tap, double
 * tap and long press. Down, move and up are then turned into screen positions for the dot's
 * window. Nothing here moves the view itself; the listener places the window.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Floating dot shown in its own window. Dragging it reports the new window position; taps,
 * double taps and long presses are reported to the listener.
 */
public class TouchDotView extends FrameLayout {

	public interface OnTouchDotViewListener {
		public void onScrollTo(View v, int x, int y);

		public void onTouchUp(View view, int x, int y);

		public void onSingleTap(View view);

		public boolean onDoubleTap();

		public void onLongPress();
	}

	private final ImageView touchDotImageView;
	private OnTouchDotViewListener listener;
	private final GestureDetector detector;
	private float offsetX;
	/**
	 * Holds the down point inside the view, so the dot's corner keeps the same distance from the
	 * finger while dragging.
	 */
	private float offsetY;

	public TouchDotView(Context context) {
		super(context);
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(Color.argb(0xb0, 0x33, 0x99, 0xff));
		// The ring is a twelfth of the size: at density 2.0 the dot is 96 px across with an 8 px
		// ring.
		dot.setStroke(size / 12, Color.WHITE);
		touchDotImageView = new ImageView(context);
		touchDotImageView.setImageDrawable(dot);
		addView(touchDotImageView, new LayoutParams(size, size));
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null) {
					listener.onSingleTap(TouchDotView.this);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Returns the listener's answer so the listener decides whether the double tap is
				// consumed; without a listener it is not.
				return listener != null && listener.onDoubleTap();
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (listener != null) {
					listener.onLongPress();
				}
			}
		});
	}

	public void setOnTouchDotViewListener(OnTouchDotViewListener listener) {
		this.listener = listener;
	}

	public ImageView getTouchDotImageView() {
		return touchDotImageView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				offsetX = event.getX();
				offsetY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (listener != null) {
					// Raw coordinates are on the screen, so subtracting the down offset gives the
					// window's new top-left corner: a down at (20, 30) and a finger at raw (300,
					// 500) give (280, 470).
					listener.onScrollTo(this, (int) (event.getRawX() - offsetX), (int) (event.getRawY() - offsetY));
				}
				break;
			case MotionEvent.ACTION_UP:
				if (listener != null) {
					listener.onTouchUp(this, (int) (event.getRawX() - offsetX), (int) (event.getRawY() - offsetY));
				}
				break;
			default:
				break;
		}
		// Always returns true so every later event of the gesture reaches this view and its
		// detector.
		return true;
	}
}
