/*
 * LinearLayout subclass that can be inflated from XML and adds no behaviour of its own.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ChangeBgLinearLayout extends LinearLayout {
	public ChangeBgLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
