/*
 * Comparator that orders files by last-modified time with older files first. Equal times compare
 * as 0, so the result stays consistent for sorting.
 */
package com.calvivik.pad.widget;

import java.io.File;
import java.util.Comparator;

class FileLastModifSort implements Comparator<File> {

    public int compare(File file1, File file2) {
        return (file1.lastModified() > file2.lastModified()) ? 1
                : (file1.lastModified() == file2.lastModified() ? 0 : -1);

    }
}
