package com.calvivik.view.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens of the people picker, so that confirming a choice closes them all.
 */
public class HRActivityManager {

	private static HRActivityManager instance;

	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized HRActivityManager getInstance() {
		if (instance == null) {
			instance = new HRActivityManager();
		}
		return instance;
	}

	public void add(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/** Finishes every kept screen and forgets them. */
	public void close() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
