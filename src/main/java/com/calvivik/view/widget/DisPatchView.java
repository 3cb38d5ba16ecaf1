package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Root layout that shows every touch event to a listener before its children get it (e.g. to
 * hide the keyboard when the user touches outside the input field).
 */
public class DisPatchView extends LinearLayout {

	private DisPachEvent disPachEvent;

	public DisPatchView(Context context) {
		super(context);
	}

	public DisPatchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface DisPachEvent {
		public void patchEvent(MotionEvent event);
	}

	public void setDisPachEvent(DisPachEvent disPachEvent) {
		this.disPachEvent = disPachEvent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (disPachEvent != null) {
			disPachEvent.patchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
