package com.calvivik.view.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.calvivik.view.http.CustomMultipartEntity;

import java.util.concurrent.Callable;

/**
 * Runs a job off the UI thread and hands its result, or the exception it threw, to the callbacks
 * on the UI thread. While it runs, a progress dialog with the given title and message is shown
 * when there is a message to show (or when showDialog asks for it).
 */
public class EMobileTask<T> extends AsyncTask<Void, Integer, T> {

	private final Context context;
	private final CharSequence title;
	private final CharSequence message;
	private final Callable<T> callable;
	private final NewCallable<T> newCallable;
	private final Callback<T> callback;
	private final Callback<Exception> exceptionCallback;
	private final boolean cancelable;
	private final boolean showDialog;
	private ProgressDialog dialog;
	private Exception exception;

	private EMobileTask(Context context, CharSequence title, CharSequence message, Callable<T> callable,
			NewCallable<T> newCallable, Callback<T> callback, Callback<Exception> exceptionCallback,
			boolean cancelable, boolean showDialog) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.callable = callable;
		this.newCallable = newCallable;
		this.callback = callback;
		this.exceptionCallback = exceptionCallback;
		this.cancelable = cancelable;
		this.showDialog = showDialog;
	}

	public static <T> void doAsync(Context context, CharSequence title, CharSequence message,
			Callable<T> callable, Callback<T> callback) {
		doAsync(context, title, message, callable, callback, null);
	}

	public static <T> void doAsync(Context context, CharSequence title, CharSequence message,
			Callable<T> callable, Callback<T> callback, boolean cancelable) {
		doAsync(context, title, message, callable, callback, null, cancelable, message != null);
	}

	public static <T> void doAsync(Context context, CharSequence title, CharSequence message,
			Callable<T> callable, Callback<T> callback, Callback<Exception> exceptionCallback) {
		doAsync(context, title, message, callable, callback, exceptionCallback, false, message != null);
	}

	public static <T> void doAsync(Context context, CharSequence title, CharSequence message,
			Callable<T> callable, Callback<T> callback, Callback<Exception> exceptionCallback,
			boolean cancelable, boolean showDialog) {
		doAsyncReturnAsyTask(context, title, message, callable, callback, exceptionCallback, cancelable, showDialog);
	}

	public static <T> AsyncTask<Void, Integer, T> doAsyncReturnAsyTask(Context context, CharSequence title,
			CharSequence message, Callable<T> callable, Callback<T> callback, Callback<Exception> exceptionCallback) {
		return doAsyncReturnAsyTask(context, title, message, callable, callback, exceptionCallback, false,
				message != null);
	}

	public static <T> AsyncTask<Void, Integer, T> doAsyncReturnAsyTask(Context context, CharSequence title,
			CharSequence message, Callable<T> callable, Callback<T> callback, Callback<Exception> exceptionCallback,
			boolean cancelable, boolean showDialog) {
		return new EMobileTask<T>(context, title, message, callable, null, callback, exceptionCallback,
				cancelable, showDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Like doAsync, for an upload: the job gets a multipart entity whose written bytes move the
	 * dialog's progress bar.
	 */
	public static <T> void doAsyncProgress(Context context, CharSequence title, CharSequence message,
			NewCallable<T> callable, Callback<T> callback, Callback<Exception> exceptionCallback,
			boolean cancelable) {
		new EMobileTask<T>(context, title, message, null, callable, callback, exceptionCallback,
				cancelable, message != null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onPreExecute() {
		if (!showDialog || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		if (newCallable != null) {
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(100);
		} else {
			dialog.setIndeterminate(true);
		}
		dialog.show();
	}

	@Override
	protected T doInBackground(Void... params) {
		try {
			if (newCallable != null) {
				final CustomMultipartEntity[] entity = new CustomMultipartEntity[1];
				entity[0] = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						long length = entity[0].getContentLength();
						if (length > 0) {
							publishProgress((int) (num * 100 / length));
						}
					}
				});
				return newCallable.call(entity[0]);
			}
			return callable.call();
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (dialog != null && values.length > 0) {
			dialog.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(T result) {
		dismiss();
		if (exception != null) {
			if (exceptionCallback != null) {
				exceptionCallback.onCallback(exception);
			} else {
				exception.printStackTrace();
			}
		} else if (callback != null) {
			callback.onCallback(result);
		}
	}

	@Override
	protected void onCancelled() {
		dismiss();
	}

	private void dismiss() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			// the activity went away while the job ran
		}
		dialog = null;
	}
}
