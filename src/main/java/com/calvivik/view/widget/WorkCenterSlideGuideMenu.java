/*
 * Provides a horizontal RadioGroup tab bar whose buttons are built from attribute-supplied
 * resource arrays. A baseline is drawn along its bottom edge, with a triangular notch under the
 * selected tab. A click reports the tab index to the SlideGuideClick callback, recolors the
 * buttons, and starts a Handler loop. That loop slides the notch rectangle mNowRect toward the
 * clicked button's hit rect mEndRect in fixed steps, redrawing after each step. onLayout places
 * the notch under the tab at defaultIndex, and onDraw draws the notch from mNowRect, with an x
 * offset chosen by defaultIndex.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calvivik.pad.R;

public class WorkCenterSlideGuideMenu extends RadioGroup {
	/**
	 * MOVE is the only message handled. Each step moves the notch SPEED pixels and waits DELAY
	 * milliseconds before the next.
	 */
	private static final int MOVE = 1;
	private static final int SPEED = 50;
	private static final int DELAY = 5;
	private RadioButton flowButton;
	private RadioButton chartButton;
	private RadioButton statueButton;
	private Drawable sliderDrawable;
	private Context context;
	private TypedArray menuImages;
	private TypedArray menuNames;
	int bitmapHigh = 18;
	int bitmapWidth = 20;
	int xoff = 7;

	private Rect mNowRect = new Rect();
	private Rect mEndRect = new Rect();
	private int defaultIndex = 0;
	private Paint paint = new Paint();

	public RadioButton getFlowButton() {
		return flowButton;
	}

	public RadioButton getChartButton() {
		return chartButton;
	}

	public RadioButton getStatueButton() {
		return statueButton;
	}

	/**
	 * Each MOVE message advances the notch by one step and reposts itself until move() reports
	 * arrival, so a single click drives the whole slide.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MOVE:
				boolean toEnd = move();
				if (!toEnd) {
					sendEmptyMessageDelayed(MOVE, DELAY);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Code-only construction skips menu loading, so no buttons are created and no click callback
	 * exists.
	 */
	public WorkCenterSlideGuideMenu(Context context) {
		super(context);
		initPaint();
	}

	public WorkCenterSlideGuideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		if (!isInEditMode()) {
			// Styleable indexes 0, 1 and 2 are read as the image array, the name array and the
			// slider drawable, with -1 marking an absent resource.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.slideguide);
			int imgId = a.getResourceId(0, -1);
			int nameId = a.getResourceId(1, -1);
			sliderDrawable = a.getDrawable(2);
			if (imgId != -1)
				menuImages = context.getResources().obtainTypedArray(imgId);
			if (nameId != -1)
				menuNames = context.getResources().obtainTypedArray(nameId);
			// loadMenu recycles both resource arrays, so they cannot be read again after this
			// call.
			loadMenu();
			a.recycle();
			initPaint();
		}
	}

	private void initPaint() {
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#d1d2d4"));
		paint.setStrokeWidth(2.2f);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!isInEditMode()) {
			// The notch starts under the child at defaultIndex; a menu without children leaves it
			// where it is.
			View rb = getChildAt(defaultIndex);
			if (rb != null)
				rb.getHitRect(mNowRect);
			invalidate();
			super.onLayout(changed, l, t, r, b);
		}
	}

	/**
	 * Builds one equal-weight button per entry in menuImages. Titles come by index from
	 * R.array.work_center_menuNames, not from menuNames, so that array needs at least as many
	 * entries as menuImages.
	 */
	private void loadMenu() {
		setOrientation(LinearLayout.HORIZONTAL);
		setWillNotDraw(false);
		removeAllViews();
		if (menuImages == null)
			return;

		for (int i = 0; i < menuImages.length(); i++) {
			RadioButton button = new RadioButton(getContext());
			// The tag holds the index as a string, which the click handler parses back into
			// defaultIndex.
			button.setTag("" + i);
			button.setButtonDrawable(new BitmapDrawable());
			button.setPadding(0, 5, 0, 5);
			button.setGravity(Gravity.CENTER);
			String title = getContext().getResources().getStringArray(R.array.work_center_menuNames)[i];
			button.setText(title);
			if (i == defaultIndex) {
				button.setTextColor(getContext().getResources().getColor(R.color.blue));
			} else {
				button.setTextColor(getContext().getResources().getColor(R.color.grey2));
			}
			button.setTextSize(20);

			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (slideGuideClick != null) {
						slideGuideClick.onSlideGuideClick(Integer.parseInt(v.getTag().toString()));
					}
					selectTab(v);
					defaultIndex = Integer.parseInt(v.getTag().toString());
					// The handler recolors every child, making only the clicked index blue.
					for (int i = 0; i < getChildCount(); i++) {
						RadioButton button = (RadioButton) getChildAt(i);
						if (button == null) {
							break;
						}
						if (i == defaultIndex) {
							button.setTextColor(getContext().getResources().getColor(R.color.blue));
						} else {
							button.setTextColor(getContext().getResources().getColor(R.color.grey2));
						}
					}
				}
			});
			addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			// This click runs during construction, before any setter can attach slideGuideClick,
			// so no callback fires. It still sets defaultIndex to 0 and computes mEndRect.
			if (i == 0) {
				button.performClick();
			}
		}
		menuImages.recycle();
		if (menuNames != null)
			menuNames.recycle();
	}

	private void selectTab(View v) {
		v.getHitRect(mEndRect);
		// Matching right edges mean the notch is already under this tab, so no animation starts.
		if (mNowRect.right == mEndRect.right)
			return;
		mHandler.sendEmptyMessage(MOVE);
	}

	/**
	 * Example with SPEED 50: left 0 and target 120 step to 50, then to 100. At that point the gap
	 * is 20, which is at most 50, so the notch snaps to 120 and the method returns true on the
	 * third call.
	 */
	private boolean move() {
		if (Math.abs(mNowRect.left - mEndRect.left) <= SPEED) {
			mNowRect.left = mEndRect.left;
			mNowRect.right = mEndRect.right;

			invalidate();
			return true;
		} else {
			int move = 0;
			if (mNowRect.left < mEndRect.left) {
				move = 1;
			} else {
				move = -1;
			}
			mNowRect.left += move * SPEED;
			mNowRect.right += move * SPEED;

			invalidate();
			return false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 根据left来算出当前图片的left，更具right计算出当前图片的right
		// 根据height和当前图片的高从而计算出top
		int width = 39;
		int height = 21;
		// The notch width of 39 is centred on the rectangle's midpoint. For example, a rect
		// spanning 0 to 200 gives (200 - 39) / 2 = 80.5.
		float left = (mNowRect.left + mNowRect.right - width) / 2.0f;
		float top = getHeight() - height;
		// The paint's text size is never set here, so the xoff for the first two tabs depends on
		// the platform default. At a text size of 12, index 0 gives (int) (7 - 20.4) = -13.
		if (defaultIndex == 0) {
			xoff = (int) (7 - paint.getTextSize() * 1.7);
		} else if (defaultIndex == 1) {
			xoff = (int) (7 - paint.getTextSize());
		} else {
			xoff = 7;
		}
		// There are four segments: the baseline up to the notch, up to the apex 21 px above the
		// bottom, back down, and then the baseline to the right edge. The baseline sits 3 px above
		// the bottom.
		canvas.drawLine(0, getHeight() - 3, left + xoff, getHeight() - 3, paint);
		canvas.drawLine(left + xoff, getHeight() - 3, left + bitmapWidth / 2.0f + xoff, top, paint);
		canvas.drawLine(left + bitmapWidth / 2.0f + xoff, top, left + bitmapWidth + xoff, getHeight() - 3, paint);
		canvas.drawLine(left + bitmapWidth + xoff, getHeight() - 3, getWidth(), getHeight() - 3, paint);
	}

	public interface SlideGuideClick {
		void onSlideGuideClick(int index);
	}

	private SlideGuideClick slideGuideClick;

	public SlideGuideClick getOnSlideGuideClick() {
		return slideGuideClick;
	}

	public void setOnSlideGuideClick(SlideGuideClick slideGuideClick) {
		this.slideGuideClick = slideGuideClick;
	}

}
