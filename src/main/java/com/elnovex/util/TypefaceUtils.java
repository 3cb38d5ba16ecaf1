/*
 * Loads font files from the Appfiles/Fonts folder in public external storage and caches each
 * Typeface by its full path; getDefaultTypeface and getTypefaceMSYH always return null.
 */
package com.elnovex.util;

import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Hashtable;

public class TypefaceUtils {
    private static final String TAG = "TypefaceUtils";

    public static final File FONT_FOLDER = Environment.getExternalStoragePublicDirectory("Appfiles/Fonts");

    private static final String mFilePath = FONT_FOLDER.getPath() + File.separator;

    private static final String FONT_MSYH = "msyh.TTF";
    private static final String FONT_FZJL = "FZJLJW.TTF";
    private static final String FONT_FZKT = "FZKT_GB18030.TTF";

    /**
     * Only successful loads are stored, so a missing or unreadable font is looked up on disk again
     * on every call.
     */
    private static Hashtable<String, Typeface> mTypefaces = new Hashtable<String, Typeface>();

    /**
     * default typeface
     */
    public static Typeface getDefaultTypeface() {
        return null;
    }

    /**
     * msyh typeface
     */
    public static Typeface getTypefaceMSYH() {
        return null;
    }

    /**
     * FZKT typeface from the font folder, or null if it cannot be loaded
     */
    public static Typeface getTypefaceFZKT() {
        return getTypeface(FONT_FZKT);
    }

    /**
     * FZJL typeface from the font folder, or null if it cannot be loaded
     */
    public static Typeface getTypefaceFZJL() {
        return getTypeface(FONT_FZJL);
    }

    public static Typeface getTypeface(String fontName) {
        return createFromFile(mFilePath + fontName);
    }

    public static Typeface createFromFile(String fontPath) {
        // A font file is read only on a cache miss; for example, getTypefaceFZKT looks up
        // FONT_FOLDER's path plus a separator plus FZKT_GB18030.TTF.
        if (mTypefaces.get(fontPath) == null) {
            Typeface newTypeface = null;
            try {
                File font = new File(fontPath);
                if (font.exists()) {
                    newTypeface = Typeface.createFromFile(font);
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, e.getMessage());
            }

            // Null is returned both when the file does not exist and when creating the Typeface
            // throws, and callers receive it as is.
            if (newTypeface == null) {
                android.util.Log.e(TAG, "failed to create typeface, use the default typeface instead.");
                return null;
            }
            mTypefaces.put(fontPath, newTypeface);
        }

        return mTypefaces.get(fontPath);
    }

    /**
     * True only for paths that loaded successfully, because failures are never put in the table.
     */
    public static boolean hasCreatedTypeFont(String fontPath) {
        return mTypefaces.containsKey(fontPath);
    }

}
