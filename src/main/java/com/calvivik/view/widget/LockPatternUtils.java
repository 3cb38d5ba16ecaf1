/*
 * Stores and checks the gesture pattern in one file in the app's files directory. saveLockPattern
 * writes the SHA-1 digest of the cell sequence. checkPattern reads the whole file back and
 * compares it with the digest of the given pattern. Exceptions are printed; on check they count as
 * no match.
 */
package com.calvivik.view.widget;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the gesture lock: the drawn pattern is stored as a SHA-1 hash of its cells, in the app's
 * files, and a drawn pattern is checked against it.
 */
public class LockPatternUtils {

	private static final String LOCK_PATTERN_FILE = "gesture.key";

	private final File patternFile;

	public LockPatternUtils(Context context) {
		patternFile = new File(context.getFilesDir(), LOCK_PATTERN_FILE);
	}

	public boolean savedPatternExists() {
		// An empty file counts as no saved pattern.
		return patternFile.exists() && patternFile.length() > 0;
	}

	public void saveLockPattern(List<LockPatternView.Cell> pattern) {
		try {
			FileOutputStream fos = new FileOutputStream(patternFile);
			try {
				fos.write(patternToHash(pattern));
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearLock() {
		patternFile.delete();
	}

	public boolean checkPattern(List<LockPatternView.Cell> pattern) {
		if (!savedPatternExists()) {
			return false;
		}
		try {
			// The buffer is sized to the file; read may return fewer bytes than asked, so it loops
			// until the buffer is full or the stream ends.
			byte[] stored = new byte[(int) patternFile.length()];
			FileInputStream fis = new FileInputStream(patternFile);
			try {
				int off = 0;
				while (off < stored.length) {
					int n = fis.read(stored, off, stored.length - off);
					if (n < 0) {
						break;
					}
					off += n;
				}
			} finally {
				fis.close();
			}
			return Arrays.equals(stored, patternToHash(pattern));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static byte[] patternToHash(List<LockPatternView.Cell> pattern) throws Exception {
		// A null pattern hashes as an empty byte array.
		byte[] cells = new byte[pattern == null ? 0 : pattern.size()];
		for (int i = 0; i < cells.length; i++) {
			LockPatternView.Cell cell = pattern.get(i);
			// Each cell becomes an index from 0 to 8 in row order, so row 1, column 2 gives 5. The
			// pattern (0,0), (1,1), (2,2) hashes the bytes 0, 4, 8.
			cells[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}
		return MessageDigest.getInstance("SHA-1").digest(cells);
	}
}
