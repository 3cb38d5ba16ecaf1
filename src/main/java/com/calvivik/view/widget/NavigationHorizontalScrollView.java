/*
 * Lays out one view per adapter item in a single horizontal LinearLayout and turns taps on them
 * into a selection. Every touch goes to a GestureDetector in dispatchTouchEvent before the scroll
 * view sees it, so a tap is recognised whatever the children do with the event. The tap's x plus
 * the scroll offset is matched against the child bounds. The arrow images are refreshed whenever
 * the scroll position changes, when they are set, and from a posted runnable after a new adapter
 * is shown.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Horizontal row of the adapter's item views. A tapped item becomes the selected one and is
 * reported to the OnItemClickListener; the two arrow images show whether there is more to
 * scroll to on the left and on the right.
 */
public class NavigationHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Sole child of the scroll view; child index equals adapter position, which select and the tap
	 * handler both rely on.
	 */
	private final LinearLayout container;
	private ImageView leftImage;
	private ImageView rightImage;
	private OnItemClickListener onItemClickListener;
	private final GestureDetector tapDetector;

	public NavigationHorizontalScrollView(Context context) {
		this(context, null);
	}

	public NavigationHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(context);
		addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Child bounds are in content coordinates, so the scroll offset is added: with
				// scrollX 200, a tap at x 50 is matched at content x 250.
				float x = e.getX() + getScrollX();
				for (int i = 0; i < container.getChildCount(); i++) {
					View child = container.getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						select(i);
						if (onItemClickListener != null) {
							onItemClickListener.click(i);
						}
						break;
					}
				}
				// dispatchTouchEvent ignores this result and always passes the event on to the
				// scroll view.
				return false;
			}
		});
	}

	public interface OnItemClickListener {
		public void click(int position);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void setImageView(ImageView leftImage, ImageView rightImage) {
		this.leftImage = leftImage;
		this.rightImage = rightImage;
		showArrows();
	}

	/** Shows the adapter's items; selected (or -1 for none) is marked selected. */
	public void setAdapter(BaseAdapter adapter, int selected) {
		container.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// No view to reuse is passed; the old item views were all removed first.
			container.addView(adapter.getView(i, null, container));
		}
		// An index outside 0..count-1, such as -1, leaves every item unselected.
		select(selected);
		post(new Runnable() {
			@Override
			public void run() {
				showArrows();
			}
		});
	}

	private void select(int position) {
		for (int i = 0; i < container.getChildCount(); i++) {
			container.getChildAt(i).setSelected(i == position);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		tapDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		showArrows();
	}

	private void showArrows() {
		if (leftImage != null) {
			// The arrows become INVISIBLE rather than GONE, so they keep their space in the
			// surrounding layout.
			leftImage.setVisibility(canScrollHorizontally(-1) ? View.VISIBLE : View.INVISIBLE);
		}
		if (rightImage != null) {
			rightImage.setVisibility(canScrollHorizontally(1) ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
