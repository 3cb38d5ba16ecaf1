/*
 * Draws a vertical index of 28 rows (an empty entry, "#" and A to Z) stacked at equal heights near
 * the right edge. dispatchTouchEvent turns the touch's y into a row index stored in choose and
 * redraws; onDraw then enlarges, colors and shifts left the chosen row and up to three neighbors
 * on each side, and nudges rows farther away 10 px away from it. On release the chosen letter goes
 * to the listener and choose returns to -1. showBkg is static, so all instances share it.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;

import com.calvivik.pad.R;

public class LetterSideBar extends View {

	// 字母触摸变化监听接口
	public interface OnTouchingLetterChangedListener {
		// s -- 当前触摸的字母
		public void onTouchingLetterChanged(String s);
	}

	// 字母
	String[] letters = { "", "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	// 选择的字母
	int choose = -1;
	/**
	 * onDraw resets this paint after each letter, so every row starts from default settings.
	 */
	Paint paint = new Paint();
	// 是否显示背景
	public static boolean showBkg = false;
	private String colorLetter = "#808080";
	private String colorLetterBg = "#00ffffff";
	private String colorZzlBig = "#00CED1";
	private String colorZzlSmall = "#2E8B57";
	private float textXStart = 0;
	private int offsetLeft;

	private boolean isSelected = false;
	// 当前字体大小
	private float textSize = 0;

	public LetterSideBar(Context context) {
		super(context);
		if (textSize == 0) {
			textSize = context.getResources().getDimensionPixelSize(R.dimen.litter_bar_size);
		}
		if (offsetLeft == 0) {
			offsetLeft = context.getResources().getDimensionPixelSize(R.dimen.litter_offset_left);
		}
	}

	public LetterSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (textSize == 0) {
			textSize = context.getResources().getDimensionPixelSize(R.dimen.litter_bar_size);
		}
		if (offsetLeft == 0) {
			offsetLeft = context.getResources().getDimensionPixelSize(R.dimen.litter_offset_left);
		}
	}

	public LetterSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (textSize == 0) {
			textSize = context.getResources().getDimensionPixelSize(R.dimen.litter_bar_size);
		}
		if (offsetLeft == 0) {
			offsetLeft = context.getResources().getDimensionPixelSize(R.dimen.litter_offset_left);
		}
	}

	public void setListView(SectionIndexer sec) {
	}

	private float xPos;

	@Override
	protected void onDraw(Canvas canvas) {
		// 重写onDraw方法

		super.onDraw(canvas);
		if (showBkg) {
			canvas.drawColor(Color.parseColor(colorLetterBg));
		}
		// 获取宽高
		int height = getHeight(); // 获取对应高度
		int width = getWidth(); // 获取对应宽度
		// Integer division: a height of 560 gives 20 px rows.
		int singleHeight = height / letters.length; // 获取每一个字母的高度

		// The letters' x is measured once, with default paint settings, and cached; textXStart
		// ends equal to it and serves as the touch threshold.
		if (xPos == 0) {
			xPos = width - paint.measureText("#") - offsetLeft;
		}
		for (int i = 0; i < letters.length; i++) {
			float xPos = this.xPos;
			if ("I".equals(letters[i])) {
				xPos = xPos + paint.measureText("I");
			}
			paint.setColor(Color.parseColor(colorLetter));
			paint.setTextSize(textSize * 0.6f);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			textXStart = xPos;
			// Baseline at the row's bottom: with 20 px rows, "A" at index 2 sits at 60.
			float yPos = singleHeight * i + singleHeight;
				// The chosen row gets the largest size and moves 90 px left; rows one, two and
				// three away get smaller sizes, move 75, 50 and 25 px left, and move 13 px up or
				// down.
				if (i == choose) {
					paint.setTextSize(textSize * 0.8333333f);
					paint.setColor(Color.parseColor(colorZzlBig));
					paint.setFakeBoldText(true);
					canvas.drawText(letters[i] + "", xPos - 90, yPos, paint);
				} else if (i == choose - 1 || i == choose + 1) {
					paint.setTextSize(textSize * 0.6666667f);
					paint.setColor(Color.parseColor(colorZzlSmall));
					paint.setFakeBoldText(true);
					if (i == choose - 1) {
						canvas.drawText(letters[i] + "", xPos - 75, yPos - 13, paint);
					} else {
						canvas.drawText(letters[i] + "", xPos - 75, yPos + 13, paint);
					}
				} else if (i == choose - 2 || i == choose + 2) {
					// True only when nothing is chosen: i = choose + 2 with i = 1 forces choose =
					// -1, and choose = 3 is excluded, so with no selection "#" keeps its plain
					// look.
					if (i == 1 && choose != 3) {
						canvas.drawText(letters[i] + "", xPos, yPos, paint);

					} else {
							paint.setTextSize(textSize * (1f - 0.5f));
							paint.setColor(Color.parseColor(colorZzlSmall));
							paint.setFakeBoldText(true);
						if (i == choose - 2) {
							canvas.drawText(letters[i] + "", xPos - 50, yPos - 13, paint);
						} else {
							canvas.drawText(letters[i] + "", xPos - 50, yPos + 13, paint);
						}
					}

				} else if (i == choose - 3 || i == choose + 3) {
					// As above, true only for choose -1, which keeps "A" plain.
					if (i == 2 && choose != 5) {
						canvas.drawText(letters[i] + "", xPos, yPos, paint);

					} else {
						paint.setTextSize(textSize * 0.36666667f);
						paint.setColor(Color.parseColor(colorZzlSmall));
						paint.setFakeBoldText(true);
						if (i == choose - 3) {
							canvas.drawText(letters[i] + "", xPos - 25, yPos - 13, paint);
						} else {
							canvas.drawText(letters[i] + "", xPos - 25, yPos + 13, paint);
						}

					}
				} else {
					// Rows four or more away are matched by the j equal to their distance; i == j
					// - 1 with choose != 2j - 1 again holds only for choose -1. Otherwise, with
					// choose 10 and i = 3 (j = 7), the row is drawn 10 px up.
					for (int j = 4; j < letters.length + 1; j++) {
						if (i == choose - j || i == choose + j) {

							if (i == j - 1 && choose != j * 2 - 1) {
								canvas.drawText(letters[i] + "", xPos, yPos, paint);
							} else {
								if (i == choose - j) {
									canvas.drawText(letters[i] + "", xPos, yPos - 10, paint);
								} else {
									canvas.drawText(letters[i] + "", xPos, yPos + 10, paint);
								}
							}
						}
					}
				}

				paint.reset();// 重置画笔

		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handle = false;

		final int action = event.getAction();
		final float y = event.getY();// 点击y坐标
		final float x = event.getX();// 点击x坐标
		final int oldChoose = choose;
		final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
		// y 75 in a 560 px view gives 75 / 560 * 28 = 3.75, truncated to row 3, "B".
		final int c = (int) (y / getHeight() * letters.length);// 点击y坐标所占总高度的比例*b数组的长度就等于点击b中的个数.

		switch (action) {
			case MotionEvent.ACTION_DOWN :
				// A press counts only to the right of textXStart, which is 0 before the first
				// draw; choose changes only when a listener is set, and row 0 is never chosen
				// because c must be above 0.
				if (x > textXStart ) {
					showBkg = true;
					if (oldChoose != c && listener != null) {
						if (c > 0 && c < letters.length) {
							choose = c;
							invalidate();
						} else if (c >= letters.length){
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE :
				// Once a press has set showBkg, moves keep selecting even to the left of the
				// strip; a move left of it with showBkg false clears the selection.
				if (x > textXStart  || showBkg) {
					showBkg = true;
					if (oldChoose != c) {
						if (c > 0 && c < letters.length) {
							if (listener != null) {
								choose = c;
								invalidate();
							}
						} else if (c >= letters.length) {
						}
					}
				} else {
					showBkg = false;
					final int upChoose = choose;
					choose = -1;
					invalidate();
					if (upChoose > 0 && upChoose < letters.length) {
					} else if (upChoose < letters.length) {
					}
				}
				break;
			case MotionEvent.ACTION_UP :
				showBkg = false;
				final int upChoose = choose;
				choose = -1;
				invalidate();
				if (upChoose > 0 && upChoose < letters.length) {
					// upChoose above 0 means choose was set, which DOWN and MOVE do only while a
					// listener is set.
					listener.onTouchingLetterChanged(letters[upChoose]);
				} else if (upChoose >= letters.length) {
				}
				break;

			case MotionEvent.ACTION_CANCEL :
				showBkg = false;
				choose = -1;
				invalidate();
				break;

			default :
				break;
		}
		// super.dispatchTouchEvent is not called, so this value alone decides: handled at or to
		// the right of textXStart.
		if (x < textXStart) {
			handle = false;
		} else {
			handle = true;
		}
		return handle;
	}

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	/** 向外公开的方法 */
	public void setTextSize(float textSize) {
		// Base size: rows are drawn at 0.6 of it and the chosen row at about 0.83.
		this.textSize = textSize;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

}
