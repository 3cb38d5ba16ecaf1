package com.calvivik.pad;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * As on a device, the storage card stays at one place for the life of the program: classes keep
 * paths under it in static fields (CameraTool.CACHE_PATH, the FileProvider's roots), which a sandbox
 * keeps from test to test, while Robolectric would give each test a card of its own. Each test
 * finds the same card, emptied. Registered in META-INF/services; Robolectric runs it before each
 * test sets up its application.
 */
public class OneExternalStorage implements TestEnvironmentLifecyclePlugin {

	private static Path card;

	@Override
	public void onSetupApplicationState() {
		try {
			if (card == null) {
				card = Files.createTempDirectory("robolectric-external");
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						delete(card.toFile());
					}
				});
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		delete(card.toFile());
		card.toFile().mkdir();
		ShadowEnvironment.setExternalStorageDirectory(card);
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}
}
