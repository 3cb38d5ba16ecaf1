/*
 * Keeps one header view outside the list's children. It measures and lays out the header at the
 * top after the list does, then draws it over the rows in dispatchDraw. On scroll, the owner calls
 * controlPinnedHeader with the first visible position. The listener's state then decides whether
 * the header is hidden, drawn at the top, or slid up and faded by how far the first row's bottom
 * has risen above the header's height.
 */
package com.calvivik.view.blog;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;

/**
 * Blog list whose date header stays pinned at the top while the rows of that date scroll under
 * it, and is pushed up by the next date's first row. The listener tells, for the first visible
 * position, whether the header is hidden (0), shown (1) or being pushed up (2), and fills it.
 */
public class PinnedHeaderListView extends PullRefreshAndBottomLoadListView {

	public interface PinnedHeaderAdapterListener {
		/**
		 * Returns 0, 1 or 2, matching the constants below. Any other value hides the header.
		 */
		int getPinnedHeaderState(int position);

		/**
		 * Fills the header for the position. Alpha runs from 255 down toward 0 as the header is
		 * pushed out.
		 */
		void configurePinnedHeader(View headerView, int position, int alpha);
	}

	private static final int PINNED_HEADER_GONE = 0;
	private static final int PINNED_HEADER_VISIBLE = 1;
	private static final int PINNED_HEADER_PUSHED_UP = 2;

	private PinnedHeaderAdapterListener mListener;
	private View mHeaderView;
	/**
	 * Set only by controlPinnedHeader. dispatchDraw draws the header only while this is true.
	 */
	private boolean mHeaderVisible;
	private int mHeaderWidth;
	private int mHeaderHeight;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeader(View view) {
		mHeaderView = view;
		if (mHeaderView != null) {
			// While a header is set, the list draws no fading edge.
			setFadingEdgeLength(0);
		}
		// Asks for a new layout pass so onMeasure and onLayout size the new header.
		requestLayout();
	}

	public void setPinnedHeaderAdapterListener(PinnedHeaderAdapterListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// The header is not a child, so the list measures it itself using its own specs.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderWidth = mHeaderView.getMeasuredWidth();
			mHeaderHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			// Resets the header to the top on every layout. controlPinnedHeader moves it up again
			// while it is being pushed.
			mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
		}
	}

	/**
	 * Places the header for the given first visible position; -1 hides it.
	 */
	public void controlPinnedHeader(int position) {
		if (mHeaderView == null) {
			return;
		}
		// A negative position or a missing listener hides the header.
		if (position < 0 || mListener == null) {
			mHeaderVisible = false;
			invalidate();
			return;
		}
		switch (mListener.getPinnedHeaderState(position)) {
		case PINNED_HEADER_VISIBLE:
			mHeaderVisible = true;
			mListener.configurePinnedHeader(mHeaderView, position, 255);
			// Lays the header out again only if it has moved, for example after being pushed up.
			if (mHeaderView.getTop() != 0) {
				mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
			}
			break;
		case PINNED_HEADER_PUSHED_UP:
			View firstView = getChildAt(0);
			int y = 0;
			int alpha = 255;
			// The header shifts only once the first row's bottom is above the header height. For
			// example, height 40 and bottom 30 give y = -10 and alpha 255 * 30 / 40 = 191.
			if (firstView != null && firstView.getBottom() < mHeaderHeight) {
				y = firstView.getBottom() - mHeaderHeight;
				// Math.max keeps the divisor at least 1 when the header measured 0 high.
				alpha = 255 * (mHeaderHeight + y) / Math.max(mHeaderHeight, 1);
			}
			mHeaderVisible = true;
			mListener.configurePinnedHeader(mHeaderView, position, alpha);
			if (mHeaderView.getTop() != y) {
				mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
			}
			break;
		case PINNED_HEADER_GONE:
		default:
			mHeaderVisible = false;
			break;
		}
		// Redraws in every case so dispatchDraw picks up the new visibility and position.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Rows are drawn first, so the header paints over them.
		super.dispatchDraw(canvas);
		if (mHeaderVisible && mHeaderView != null) {
			canvas.save();
			// Shifts by the header's top, which is 0 or negative while pushed, because draw paints
			// from the view's own origin.
			canvas.translate(0, mHeaderView.getTop());
			mHeaderView.draw(canvas);
			canvas.restore();
		}
	}

}
