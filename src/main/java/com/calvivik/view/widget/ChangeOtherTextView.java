/*
 * TextView that copies each text change into a linked TextView as a date label, turning
 * dot-separated text into year and month form.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ChangeOtherTextView extends TextView {
	
	private TextView changeText;

	public ChangeOtherTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// The TextView constructor calls setText before changeText can be assigned, and this null
		// check covers that call.
		if (changeText != null && text != null) {
			String disString = text.toString();
			// Every dot becomes 年 and 月 is appended once, so "A.B" shows as "A年B月".
			changeText.setText(disString.replace(".", "年") + "月");
		}
	}
	
	public void setChangeText(TextView changeText) {
		this.changeText = changeText;
	}
}
