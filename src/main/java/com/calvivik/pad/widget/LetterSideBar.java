/*
 * A vertical index strip that draws 28 labels in equal slots and reports the label under the
 * finger to a listener. dispatchTouchEvent turns the touch y into a slot index, stores it in
 * choose and redraws. onDraw enlarges the chosen label and moves its neighbours up to three slots
 * away sideways and vertically, by amounts that shrink with distance; labels farther away move 10
 * pixels up or down. Touches only count right of x=40. showBkg is static, so every instance shares
 * it.
 */
package com.calvivik.pad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;

public class LetterSideBar extends View {

	/**
	 * Index 0 is empty and is never reported, because touch handling needs an index above 0; it
	 * only pads the top.
	 */
	String[] letters = { "", "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z" };
	/**
	 * -1 means no selection.
	 */
	int choose = -1;
	Paint paint = new Paint();
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	private String colorLetter = "#808080";
	private String colorLetterBg = "#00ffffff";
	private String colorZzlBig = "#00CED1";
	private String colorZzlSmall = "#2E8B57";

	public LetterSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LetterSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LetterSideBar(Context context) {
		super(context);
	}

	public void setListView(SectionIndexer fstIc) {
		
	}

	/**
	 * Static, so setting it in one instance changes the background of all of them.
	 */
	public static boolean showBkg = false;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBkg) {
			canvas.drawColor(Color.parseColor(colorLetterBg));
		}

		int height = getHeight();
		int width = getWidth();
		// Integer division: a 560-pixel view gives 20-pixel slots, and any remainder at the bottom
		// stays empty.
		int singleHeight = height / letters.length;

		for (int i = 0; i < letters.length; i++) {
			paint.setColor(Color.parseColor(colorLetter));
			paint.setTextSize(18);
			
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			// Centered, then pushed 42 pixels right; the enlarged labels pull back left by 90, 75,
			// 50 or 25 pixels depending on distance.
			float xPos = width / 2
					- paint.measureText(String.valueOf(letters[i])) / 2 + 42;
			// Baseline at the bottom of slot i; with 20-pixel slots, i=2 sits at y=60.
			float yPos = singleHeight * i + singleHeight;
			if (i == choose) {
				paint.setTextSize(25);
				paint.setColor(Color.parseColor(colorZzlBig));
				paint.setFakeBoldText(true);
				canvas.drawText(String.valueOf(letters[i]), xPos - 90, yPos,
						paint);
			} else if (i == choose - 1 || i == choose + 1) {

				paint.setTextSize(20);
				paint.setColor(Color.parseColor(colorZzlSmall));
				paint.setFakeBoldText(true);
				if (i == choose - 1) {
					canvas.drawText(String.valueOf(letters[i]), xPos - 75, yPos
							- 13, paint);
				} else {
					canvas.drawText(String.valueOf(letters[i]), xPos - 75, yPos
							+ 13, paint);
				}
			} else if (i == choose - 2 || i == choose + 2) {
				// With choose at -1, index 1 equals choose+2; this guard draws it unmoved. Only
				// choose=3, where index 1 truly is two slots above, enlarges it.
				if (i == 1 && choose != 3) {
					canvas.drawText(String.valueOf(letters[i]), xPos, yPos,
							paint);
				} else {
					paint.setTextSize(15);
					paint.setColor(Color.parseColor(colorZzlSmall));
					paint.setFakeBoldText(true);
					if (i == choose - 2) {
						canvas.drawText(String.valueOf(letters[i]), xPos - 50,
								yPos - 13, paint);
					} else {
						canvas.drawText(String.valueOf(letters[i]), xPos - 50,
								yPos + 13, paint);
					}
				}
			} else if (i == choose - 3 || i == choose + 3) {
				// Same guard for choose=-1, where index 2 equals choose+3; choose=5 is the real
				// case of two sitting three slots above.
				if (i == 2 && choose != 5) {
					canvas.drawText(String.valueOf(letters[i]), xPos, yPos,
							paint);
				} else {
					paint.setTextSize(11);
					paint.setColor(Color.parseColor(colorZzlSmall));
					paint.setFakeBoldText(true);

					if (i == choose - 3) {
						canvas.drawText(String.valueOf(letters[i]), xPos - 25,
								yPos - 13, paint);
					} else {
						canvas.drawText(String.valueOf(letters[i]), xPos - 25,
								yPos + 13, paint);
					}

				}
			} else {
				// Labels k slots away, for k of 4 and more, keep the default size and shift 10
				// pixels. The i == k-1 guard again draws the label unmoved when choose is -1.
				for (int k = 4; k < letters.length + 1; k++) {
					if (i == choose - k || i == choose + k) {
						if (i == k - 1 && choose != ((2 * k) - 1)) {
							canvas.drawText(String.valueOf(letters[i]), xPos,
									yPos, paint);
						} else {
							if (i == choose - k) {
								canvas.drawText(String.valueOf(letters[i]),
										xPos, yPos - 10, paint);
							} else {
								canvas.drawText(String.valueOf(letters[i]),
										xPos, yPos + 10, paint);
							}
						}
					}
				}
			}

			// Reset so text size, color and fake bold do not carry over to the next label.
			paint.reset();
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float y = event.getY();
		int oldChoose = choose;
		OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
		// Example: y=130 on a 560-pixel view gives 130/560*28 = 6.5, truncated to 6, which is "E".
		// A touch at the very bottom gives 28, which the range checks reject.
		int c = (int) (y / getHeight() * letters.length);

		float x = event.getX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// On touch down, choose only changes when a listener is set; on move it changes either
			// way.
			if (x > 40) {
				showBkg = true;
				if (oldChoose != c && listener != null) {
					if (c > 0 && c < letters.length) {
						listener.onTouchingLetterChanged(letters[c]);
						choose = c;
						invalidate();
					}
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (x > 40) {
				showBkg = true;
				if (oldChoose != c) {
					if (c > 0 && c < letters.length) {
						if (listener != null) {
							listener.onTouchingLetterChanged(letters[c]);
						}
						choose = c;
						invalidate();
					}
				}
			} else {
				// Sliding left of x=40 clears the selection and the background.
				showBkg = false;
				int pos = choose;
				choose = -1;
				invalidate();
				if (pos > 0 && pos < letters.length) {
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// Lifting the finger always clears the selection.
			showBkg = false;
			int pos = choose;
			choose = -1;
			invalidate();
			if (pos > 0 && pos < letters.length) {
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			showBkg = false;
			choose = -1;
			invalidate();
			break;
		}
		// Returning true without calling super consumes every event, so this view's onTouchEvent
		// and any touch listener never run.
		return true;
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Receives the label under the finger, never the empty one at index 0.
	 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);

	}

}
