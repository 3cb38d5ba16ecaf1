package com.calvivik.view.AsynImage.cache;

import com.calvivik.view.AsynImage.util.FileManager;

import java.io.File;

/**
 * Where downloaded images are kept on storage: one file per address, named by the address's hash.
 */
public class FileCache {

	private final File cacheDir;

	public FileCache() {
		cacheDir = new File(FileManager.getSaveFilePath());
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public String getSavePath(String url) {
		return getFile(url).getAbsolutePath();
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			f.delete();
		}
	}
}
