/*
 * Provides one lazily created session instance through getInstance; its login check isLogined
 * returns false in every case.
 */
package com.calvivik.view.app;

public class EMobileSession {
	private static final String TAG = "EMobileHttpClient";

	private static EMobileSession instance = null;

	private EMobileSession() {
	}

	public static EMobileSession getInstance() {

		if (instance == null) {
			instance = new EMobileSession();
		}
		return instance;
	}

	public boolean isLogined() {
		return false;
	}
}
