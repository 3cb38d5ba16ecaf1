/*
 * Sizes this activity's window to a centred box three fifths of the screen wide and four fifths
 * high.
 */
package com.valberen.view.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.ScreenInfo;

public class BaseDialogActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		ScreenInfo screenInfo = new ScreenInfo(this);
		// Multiplying before dividing keeps integer precision: a 1280×800 screen gives 768 wide
		// and 640 high.
		params.width = screenInfo.getWidthPixels() * 3 / 5;
		params.height = screenInfo.getHeightPixels() * 4 / 5;
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);
	}

}
