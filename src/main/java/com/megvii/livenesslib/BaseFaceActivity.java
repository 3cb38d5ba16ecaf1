package com.megvii.livenesslib;

import com.calvivik.view.base.BaseActivity;

/**
 * Base of the face screens: the app's screen base, whose loginOut ends the session when the face
 * may not be skipped.
 */
public class BaseFaceActivity extends BaseActivity {
}
