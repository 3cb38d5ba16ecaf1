package com.calvivik.view.base;

import com.calvivik.view.util.HRActivityManager;

/**
 * Base of the contact-picking screens. They open one another in a chain, and confirming on any
 * of them ends the whole chain.
 */
public class BaseHrActivity extends BaseActivity {

	/**
	 * Ends every picking screen registered with HRActivityManager, and this one.
	 */
	public void closeAll() {
		HRActivityManager.getInstance().close();
		finish();
	}
}
