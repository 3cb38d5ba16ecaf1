/*
 * Builds one TextView tab per page of a ViewPager and draws an underline, a moving indicator and
 * dividers beneath them. setViewPager installs the strip's own page listener on the pager, which
 * records the scroll position, redraws, scrolls the strip and then forwards each callback to the
 * delegate given to setOnPageChangeListener. currentPosition and currentPositionOffset drive the
 * indicator in onDraw, while selectedPosition drives the text colours in updateTabStyles. The
 * style setters store a value and then either restyle the tabs or just redraw; tabs exist only
 * after setViewPager has been called.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs, one per page of a ViewPager (titled by the adapter's page titles). Tapping a tab
 * shows its page; the indicator under the tabs follows the pager as it scrolls. Page changes are
 * passed on to the listener given to setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Sole child of the scroll view; its child index equals the page index.
	 */
	private final LinearLayout tabsContainer;
	private final Paint rectPaint = new Paint();
	private final Paint dividerPaint = new Paint();
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;
	private int tabCount;
	/**
	 * Page under the left edge during a swipe; together with currentPositionOffset it places the
	 * indicator.
	 */
	private int currentPosition;
	/**
	 * Page last reported by onPageSelected; only its tab gets selectedTextColor.
	 */
	private int selectedPosition;
	private float currentPositionOffset;
	/**
	 * Colours are ARGB ints; the 0x1A alpha makes underline and dividers a faint black.
	 */
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	private int indicatorHeight;
	private int underlineHeight;
	private int tabPadding;
	private int tabTextSize;
	private int tabTextColor = 0xFF666666;
	private int selectedTextColor = 0xFF666666;
	private boolean shouldExpand;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport lets weighted tabs stretch across the full width when shouldExpand is set.
		setFillViewport(true);
		// A ViewGroup skips onDraw unless this is cleared, and the indicator is drawn there.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Sizes are in dp converted to pixels: at density 2 the indicator is 6 px, the underline 4
		// px and the padding 24 px.
		float density = getResources().getDisplayMetrics().density;
		indicatorHeight = (int) (3 * density);
		underlineHeight = (int) (2 * density);
		tabPadding = (int) (12 * density);
		tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		rectPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(density);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// The strip's listener takes the pager's single listener slot; other code gets the
		// callbacks through setOnPageChangeListener.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentPositionOffset = positionOffset;
				View tab = tabsContainer.getChildAt(position);
				if (tab != null) {
					// Keeps the moving tab about a third of the strip's width from its left edge:
					// tab left 400, width 100, offset 0.5 and width 600 give 400 + 50 - 200 = 250.
					smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - getWidth() / 3, 0);
				}
				invalidate();
				if (delegatePageListener != null) {
					delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				selectedPosition = position;
				updateTabStyles();
				if (delegatePageListener != null) {
					delegatePageListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (delegatePageListener != null) {
					delegatePageListener.onPageScrollStateChanged(state);
				}
			}
		});
		// Tabs reflect the adapter as it is at this call.
		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		// A pager without an adapter gets no tabs, and onDraw then draws nothing.
		tabCount = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		for (int i = 0; i < tabCount; i++) {
			// A final copy is captured by the click listener, since the loop variable changes.
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = pager.getAdapter().getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, i, shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// Starts indicator and colours at the pager's current page, before any scroll callback
		// arrives.
		selectedPosition = pager.getCurrentItem();
		currentPosition = selectedPosition;
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			// tabTextSize is already in pixels, converted from sp in the constructor.
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
			tab.setTextColor(i == selectedPosition ? selectedTextColor : tabTextColor);
			if (shouldExpand) {
				// Re-applied here so a setShouldExpand(true) after setViewPager also stretches the
				// existing tabs.
				tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn in the layout editor or with no tabs.
		if (isInEditMode() || tabCount == 0) {
			return;
		}
		int height = getHeight();
		rectPaint.setColor(underlineColor);
		// The underline spans the whole tab container, not just the visible part.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);
		View currentTab = tabsContainer.getChildAt(currentPosition);
		if (currentTab != null) {
			float left = currentTab.getLeft();
			float right = currentTab.getRight();
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			// Mid-swipe the indicator slides linearly toward the next tab: left 0, right 100, next
			// 100..250 and offset 0.4 give 40..160.
			if (currentPositionOffset > 0f && nextTab != null) {
				left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
				right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
			}
			rectPaint.setColor(indicatorColor);
			canvas.drawRect(left, height - indicatorHeight, right, height, rectPaint);
		}
		// A transparent divider colour skips the divider loop.
		if (dividerColor != Color.TRANSPARENT) {
			dividerPaint.setColor(dividerColor);
			// One divider after each tab but the last, across the middle half of the height.
			for (int i = 0; i < tabCount - 1; i++) {
				View tab = tabsContainer.getChildAt(i);
				canvas.drawLine(tab.getRight(), height / 4, tab.getRight(), height * 3 / 4, dividerPaint);
			}
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeightPx) {
		this.indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		this.underlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setDividerColorResource(int resId) {
		this.dividerColor = getResources().getColor(resId);
		invalidate();
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabStyles();
	}

	public void setTextSize(int textSizePx) {
		this.tabTextSize = textSizePx;
		updateTabStyles();
	}

	public void setTextColor(int textColor) {
		this.tabTextColor = textColor;
		updateTabStyles();
	}

	public void setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
		updateTabStyles();
	}

	public void setTabPaddingLeftRight(int paddingPx) {
		this.tabPadding = paddingPx;
		updateTabStyles();
	}
}
