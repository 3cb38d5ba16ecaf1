/*
 * Builds a horizontal tab bar of radio buttons from styled resource arrays, and draws a divider
 * along the bottom with a triangular notch under the selected tab. The attribute constructor reads
 * the arrays, and loadMenu then creates one equal-width button per icon entry. Each button's click
 * goes to the listener, the slide animation and defaultIndex. onLayout stores the selected child's
 * hit rect in mNowRect. A click stores the target in mEndRect, and mHandler then calls move()
 * every DELAY ms until mNowRect reaches it, invalidating each step so onDraw redraws the notch.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calvivik.pad.R;
import com.calvivik.view.FlowActivity;

/**
 * 可滑动的RadioGroup
 */
public class SlideGuideMenu extends RadioGroup {
	private Drawable sliderDrawable;
	int bitmapHigh = 18;
	/**
	 * Base width of the notch in pixels; its apex sits half this width, 10 px, to the right of the
	 * notch start.
	 */
	int bitmapWidth = 20;
	/**
	 * Horizontal shift of the notch, recomputed on every onDraw from defaultIndex.
	 */
	int xoff = 7;
	/**
	 * mNowRect is where the notch is drawn and moves during the animation; mEndRect is the hit
	 * rect of the tapped tab it moves toward.
	 */
	private Rect mNowRect = new Rect(), mEndRect = new Rect();// 记录按钮的Rect
	private SlideGuideClick slideGuideClick;
	private Context context;
	/**
	 * Index of the selected tab, read by onLayout and onDraw and set after each accepted click.
	 */
	private int defaultIndex = 0;
	private Paint paint = new Paint();
	/**
	 * Set in loadMenu for indexes 0, 1 and 2; each stays null if the icon array has fewer entries.
	 */
	private RadioButton flowButton, chartButton, statueButton;
	private static final int MOVE = 1; // 移动
	private static final int DELAY = 5; // 延迟毫秒
	/**
	 * The notch moves 50 px per step, one step every 5 ms. Example: going from left 0 to left 240
	 * steps to 50, 100, 150 and 200, then snaps to 240 because the 40 px gap is within SPEED.
	 */
	private static final int SPEED = 50; // 移动间距

	public RadioButton getFlowButton() {
		return flowButton;
	}

	public RadioButton getChartButton() {
		return chartButton;
	}

	public RadioButton getStatueButton() {
		return statueButton;
	}

	// 这里的导航图标与文本要对应要导航的图标与导航所在的页面
	private TypedArray menuImages;
	private TypedArray menuNames;

	/**
	 * Without attributes no arrays are read, so no buttons are built; only the divider paint is
	 * set up.
	 */
	public SlideGuideMenu(Context context) {
		super(context);
		initPaint();
	}

	public SlideGuideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// In the layout editor preview, resource loading and paint setup are both skipped.
		if (isInEditMode())
			return;
		// 获取自定义控件的属性
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.slideguide);
		// Attributes are read by position in the styleable; -1 marks an attribute that is not set,
		// which leaves the matching array null.
		int iconsId = ta.getResourceId(0, -1);// 获取图标ID
		int namesId = ta.getResourceId(1, -1);// 获取名称ID
		sliderDrawable = ta.getDrawable(2);
		if (iconsId != -1) {
			this.menuImages = context.getResources().obtainTypedArray(iconsId);
		}
		if (namesId != -1) {
			this.menuNames = context.getResources().obtainTypedArray(namesId);
		}
		loadMenu();

		ta.recycle();
		initPaint();
	}

	/**
	 * Paint for the divider and notch lines, with a 2.2 px stroke.
	 */
	private void initPaint() {
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#d1d2d4"));
		paint.setStrokeWidth(2.2f);
	}

	/**
	 * 在调整View大小,布局将要进行时被调用，这时可以用来确定子视图的位置，在自定义ViewGroup中 会经常用到
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (isInEditMode())
			return;
		// The count check keeps getChildAt from being called with an index that has no button.
		// Each layout snaps the notch back to the selected tab, so after a size change the notch
		// lines up with its tab again.
		if (getChildCount() > defaultIndex)
			getChildAt(defaultIndex).getHitRect(mNowRect);// 获取默认被选中子View矩形
		invalidate();// 刷新
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * 加载底部菜单布局
	 */
	private void loadMenu() {
		setOrientation(HORIZONTAL);
		// ViewGroups skip onDraw by default; without this call the divider and notch would never
		// be drawn.
		setWillNotDraw(false);
		removeAllViews();
		// With no icon array the group stays empty, but the divider is still drawn.
		if (menuImages == null)
			return;
		for (int i = 0; i < menuImages.length(); i++) {
			RadioButton rb = new RadioButton(getContext());
			// The tag holds the index as a string, and the click handler parses it back into the
			// tab index.
			rb.setTag("" + i);
			// An empty drawable replaces the radio circle, so only the text shows.
			rb.setButtonDrawable(new BitmapDrawable());
			rb.setPadding(0, 5, 0, 5);
			rb.setGravity(Gravity.CENTER);
			// Labels are fixed by index; any index from 3 up gets empty text.
			String s = "";
			if (i == 0)
				s = "表单       ";
			else if (i == 1)
				s = "流程图    ";
			else if (i == 2)
				s = "流程状态";
			rb.setText(s);
			if (i == 0) {
				rb.setTextColor(Color.parseColor("#017afd"));
				flowButton = rb;
			} else if (i == 1) {
				rb.setTextColor(Color.parseColor("#e8e8e8"));
				chartButton = rb;
			} else if (i == 2) {
				rb.setTextColor(Color.parseColor("#e8e8e8"));
				statueButton = rb;
			}
			rb.setTextSize(20);
			rb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 未加载不允许点击
					if (FlowActivity.isLoaded) {
						if (slideGuideClick != null)
							slideGuideClick.onSlideGuideClick(Integer
									.parseInt(v.getTag().toString()));
						// 设置平滑移动
						selectTab(v);
						defaultIndex = Integer.parseInt(v.getTag().toString());
					}

				}
			});
			// Width 0 with weight 1 splits the row equally among the buttons.
			LayoutParams params = new RadioGroup.LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1);// 平均分配RadioButton

			addView(rb, params);
			// The first button is clicked through the same listener, which checks it within the
			// group; the listener and slide run only if FlowActivity.isLoaded is already true.
			if (i == 0)
				rb.performClick();// RadioButton的事件触发方法，在设置默认的时候一般需要用到
		}
		// Both arrays are recycled here, so they cannot be read again after the menu is built.
		menuImages.recycle();
		if (menuNames != null)
			menuNames.recycle();
	}

	/**
	 * 设置RadioButton移动
	 */
	private void selectTab(View v) {
		v.getHitRect(mEndRect);
		// Tapping the tab that is already under the notch has the same right edge, so no animation
		// is started.
		if (mNowRect.right != mEndRect.right)
			mHandler.sendEmptyMessage(MOVE);
	}

	/**
	 * 用Handler框架实现平滑移动
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each MOVE message advances one step and posts the next message until move() reports
			// that the notch has arrived.
			if (msg.what == MOVE) {
				if (move()) { // 移动完成
				} else { // 移动未完成
					this.sendEmptyMessageDelayed(MOVE, DELAY); // 延迟再发送msg
																// ，以造成平滑移动
				}
			}
		}
	};

	private boolean move() {
		boolean ended = false;
		if (Math.abs(mNowRect.left - mEndRect.left) <= SPEED) {
			mNowRect.left = mEndRect.left;
			mNowRect.right = mEndRect.right;
			invalidate();
			ended = true;
		} else {
			int sign = (mNowRect.left < mEndRect.left) ? 1 : -1;
			mNowRect.left += sign * SPEED;
			mNowRect.right += sign * SPEED;
			invalidate();
			ended = false;
		}
		return ended;
	}

	/**
	 * 绘制底部分隔线及选中项处的尖角
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = 39;
		int height = 21;
		// Centres a 39 px span on the current rect. Example: a rect from 0 to 240 gives (240 - 39)
		// / 2 = 100.5.
		float left = (mNowRect.left + mNowRect.right - width) / 2.0f;
		float top = getHeight() - height;
		float bottom = getHeight() - 3;
		// Tab 0 shifts the notch left by 1.7 text sizes of the paint, tab 1 by one text size, and
		// every other tab uses a fixed 7.
		if (defaultIndex == 0) {
			xoff = (int) (7 - paint.getTextSize() * 1.7);
		} else if (defaultIndex == 1) {
			xoff = (int) (7 - paint.getTextSize() * 1);
		} else {
			xoff = 7;
		}

		// Four segments: from the left edge to the notch start, up to the apex at top, down to the
		// notch end, then on to the right edge.
		canvas.drawLine(0, bottom, left + xoff, bottom, paint);
		canvas.drawLine(left + xoff, bottom, left + xoff + (bitmapWidth / 2.0f),
				top, paint);
		canvas.drawLine(left + xoff + (bitmapWidth / 2.0f), top, left + xoff
				+ bitmapWidth, bottom, paint);
		canvas.drawLine(left + xoff + bitmapWidth, bottom, getWidth(), bottom,
				paint);
	}

	public SlideGuideClick getOnSlideGuideClick() {
		return slideGuideClick;
	}

	public void setOnSlideGuideClick(SlideGuideClick osgc) {
		slideGuideClick = osgc;
	}

	// 自定义接口
	public interface SlideGuideClick {
		/**
		 * Receives the tapped tab's zero-based index, parsed from its tag.
		 */
		public void onSlideGuideClick(int where);
	}
}
