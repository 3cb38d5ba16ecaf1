/*
 * Loads font files from a fixed Fonts folder under public external storage and caches each
 * successfully created Typeface by its full path. getTypeface turns a file name into that path and
 * passes it to createFromFile. createFromFile builds the Typeface on the first request and
 * afterwards serves it from the shared static table. Failed loads are not cached, so a later call
 * retries the file.
 */
package com.elnovex.eink.style;

import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Hashtable;

public class TypefaceUtils {
	private static final String TAG = "TypefaceUtils";
	
	private static final String FONT_MSYH = "msyh.TTF";
	private static final String FONT_FZKT = "FZKT_GB18030.TTF";
	private static final String FONT_FZJL = "FZJLJW.TTF";
	
	public static final File FONT_FOLDER = Environment.getExternalStoragePublicDirectory("Appfiles" + "/" + "Fonts");
	
	/**
	 * Ends with the separator so a bare file name can be appended: "FZJLJW.TTF" becomes the folder
	 * path, a separator, then that name.
	 */
	private static final String mFilePath = FONT_FOLDER.getPath() + File.separator;
	
	/**
	 * Keys are full font paths, and only non-null typefaces are stored.
	 */
	private static Hashtable<String, Typeface> mTypefaces = new Hashtable<String, Typeface>();
	
	public static Typeface getDefaultTypeface(){
		return null;
	}
	
	public static Typeface getTypefaceMSYH() {
		return null;
	}
	
	public static Typeface getTypefaceFZKT(){
		return getTypeface(FONT_FZKT);
	}
	
	public static Typeface getTypefaceFZJL(){
		return getTypeface(FONT_FZJL);
	}
	
	public static Typeface getTypeface(final String mFontName){
		return createFromFile(mFilePath + mFontName);
	}
	
    public static Typeface createFromFile(String mFontPath) {
    	if (mTypefaces.get(mFontPath) == null) {
        	Typeface newTypeface = null;
        	try {
        		File font = new File(mFontPath);
        		// A missing file leaves newTypeface null without throwing.
        		if (font.exists()) {
        			newTypeface = Typeface.createFromFile(font);
        		}
        	} catch (Exception e) {
        		// Any exception while reading the font is logged and then treated like a missing
        		// file.
        		Log.e(TAG, e.getMessage()); 
        	}
        	
        	if (null == newTypeface) { 
        		Log.e(TAG, "failed to create typeface, use the default typeface instead."); 
        		// Returns null without caching, so the next call for this path tries the file
        		// again.
        		return null;
        	}
        	mTypefaces.put(mFontPath, newTypeface);
    	}
    	return mTypefaces.get(mFontPath);
    }
    
    public static boolean hasCreatedTypeFont(String mFontPath){
    	// Expects the full path as used by createFromFile, not a bare file name. Returns true only
    	// after a successful load.
    	return mTypefaces.containsKey(mFontPath);
    }
}
