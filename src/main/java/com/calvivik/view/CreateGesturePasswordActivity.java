package com.calvivik.view;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.valberen.view.fragment.CreateGesturePasswordFragment;
import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;

/**
 * Sets a new gesture pattern in a screen of its own; the work is done by
 * CreateGesturePasswordFragment, which finishes this screen when done.
 */
public class CreateGesturePasswordActivity extends BaseActivity {

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.create_gesture_password_activity);
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.framelayout, new CreateGesturePasswordFragment());
			ft.commit();
		}
		return true;
	}
}
