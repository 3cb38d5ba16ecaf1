package com.calvivik.view.task;

/**
 * Receives the result (or the exception) of a background task on the UI thread.
 */
public abstract class Callback<T> {

	public abstract void onCallback(T pCallbackValue);

}
