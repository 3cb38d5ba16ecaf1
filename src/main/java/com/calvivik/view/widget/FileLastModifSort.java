/*
 * Orders files by modification time, oldest first, returning -1, 0 or 1 from explicit comparisons.
 */
package com.calvivik.view.widget;

import java.io.File;
import java.util.Comparator;

class FileLastModifSort implements Comparator<File> {

	@Override
	public int compare(File file, File newFile) {
		if (file.lastModified() > newFile.lastModified()) {
			return 1;
		} else if (file.lastModified() == newFile.lastModified()) {
			return 0;
		} else {
			return -1;
		}
	}

}
