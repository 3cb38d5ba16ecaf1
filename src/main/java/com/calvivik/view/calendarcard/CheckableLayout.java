package com.calvivik.view.calendarcard;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.calvivik.view.widget.CalCheckedTextView;

/**
 * One day cell of the month and week cards. Checking it draws the check circle of its day text
 * and turns the text white; it also remembers whether its day lies in the shown month, or after
 * it.
 */
public class CheckableLayout extends RelativeLayout implements Checkable {

	private boolean checked;
	private boolean currMonth = true;
	private boolean nextMonth;
	private boolean weekModel;
	private ColorStateList uncheckedColors;

	public CheckableLayout(Context context) {
		super(context);
	}

	public CheckableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		if (this.checked == checked) {
			return;
		}
		this.checked = checked;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof CalCheckedTextView) {
				CalCheckedTextView text = (CalCheckedTextView) child;
				text.setCheckedCell(checked);
				if (checked) {
					uncheckedColors = text.getTextColors();
					text.setTextColor(Color.WHITE);
				} else if (uncheckedColors != null) {
					text.setTextColor(uncheckedColors);
				}
			}
		}
		refreshDrawableState();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	public boolean isCurrMonth() {
		return currMonth;
	}

	public void setCurrMonth(boolean currMonth) {
		this.currMonth = currMonth;
	}

	public boolean isNextMonth() {
		return nextMonth;
	}

	public void setNextMonth(boolean nextMonth) {
		this.nextMonth = nextMonth;
	}

	/**
	 * Marks the cell as part of a one-week card.
	 */
	public void setWeekModel(boolean weekModel) {
		this.weekModel = weekModel;
	}

}
