package com.calvivik.view.blog.photo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool that downloads blog pictures.
 */
public class ThreadPoolUtils {

	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

	public static void execute(Runnable runnable) {
		POOL.execute(runnable);
	}

}
