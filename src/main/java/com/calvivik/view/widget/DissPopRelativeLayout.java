/*
 * A tap outside the content view dismisses the popup only when the owner has set both the popup
 * and its content view; until then, touches are handled as in any RelativeLayout.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

/**
 * Root layout of a popup: a tap outside its content view dismisses the popup.
 */
public class DissPopRelativeLayout extends RelativeLayout {

	private View contentView;
	private PopupWindow pop;
	private final Rect rect = new Rect();

	public DissPopRelativeLayout(Context context) {
		super(context);
	}

	public DissPopRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
	}

	public void setPop(PopupWindow pop) {
		this.pop = pop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && pop != null && contentView != null) {
			contentView.getHitRect(rect);
			// getHitRect gives the rectangle in the parent's coordinates, which match the event's
			// only when the content view is a direct child of this layout.
			if (!rect.contains((int) event.getX(), (int) event.getY())) {
				pop.dismiss();
				return true;
			}
		}
		// Returning true for ACTION_DOWN keeps the touch stream coming to this view, so the later
		// ACTION_UP arrives.
		return super.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN;
	}
}
