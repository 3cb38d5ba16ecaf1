package com.calvivik.view.blog.photo;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The blog screens' picture tasks, shared by every blog fragment of the activity; a fragment that
 * goes away cancels those still running.
 */
public class BitmapLoader {

	private static BitmapLoader instance;

	private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<AsyncTask<?, ?, ?>>();

	private BitmapLoader() {
	}

	public static synchronized BitmapLoader getInstance(Context context) {
		if (instance == null) {
			instance = new BitmapLoader();
		}
		return instance;
	}

	public synchronized void cancelAllTasks() {
		for (AsyncTask<?, ?, ?> task : tasks) {
			task.cancel(false);
		}
		tasks.clear();
	}

}
