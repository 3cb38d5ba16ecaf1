/*
 * Runs jobs through EMobileTask.doAsync under Robolectric and checks which callback receives the
 * outcome. Both tests record into the shared received list and then poll it with TestEnv.await
 * until an entry arrives. The success test's recorder also asserts that it runs on the main
 * looper. The failure test keeps result deliveries in a separate list, so it can show that the
 * result callback stays silent when the job throws.
 */
package com.calvivik.view.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.calvivik.pad.TestEnv;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Background jobs: the result or the failure comes back to the screen on its own thread. */
@RunWith(RobolectricTestRunner.class)
public class EMobileTaskTest {

	/**
	 * Filled by the callbacks and polled by waitForCallback. JUnit builds a new instance for each
	 * test method, so the list starts empty in every test.
	 */
	private final List<Object> received = new ArrayList<Object>();

	/**
	 * Blocks in TestEnv.await until some callback has added an entry, so the tests read received
	 * only after calling this.
	 */
	private void waitForCallback() throws Exception {
		TestEnv.await("a callback", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !received.isEmpty();
			}
		});
	}

	private Callback<Object> record() {
		return new Callback<Object>() {
			@Override
			public void onCallback(Object value) {
				// Fails inside the callback if the result is delivered on the worker thread rather
				// than on the main looper's thread.
				assertEquals(Looper.getMainLooper(), Looper.myLooper());
				received.add(value);
			}
		};
	}

	@Test
	public void resultGoesToTheCallback() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EMobileTask.doAsync(activity, null, "wait", new Callable<Object>() {
			@Override
			public Object call() {
				return "done";
			}
		}, record(), new Callback<Exception>() {
			@Override
			public void onCallback(Exception e) {
				received.add(e);
			}
		});
		waitForCallback();
		assertEquals("done", received.get(0));
	}

	@Test
	public void failureGoesToTheExceptionCallbackOnly() throws Exception {
		final List<Object> results = new ArrayList<Object>();
		EMobileTask.doAsync(Robolectric.buildActivity(Activity.class).setup().get(), null, null, new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				throw new IllegalStateException("server gone");
			}
		}, new Callback<Object>() {
			@Override
			public void onCallback(Object value) {
				results.add(value);
			}
		}, new Callback<Exception>() {
			@Override
			public void onCallback(Exception e) {
				received.add(e);
			}
		});
		waitForCallback();
		assertTrue(received.get(0) instanceof IllegalStateException);
		// Results go to their own list, so an empty list here shows that no result was delivered
		// alongside the exception.
		assertTrue(results.isEmpty());
	}
}
