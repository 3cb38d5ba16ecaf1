/*
 * Debounces clicks with one static timestamp shared by all callers: with rate 500, a call 300 ms
 * after an accepted one returns true and leaves the timestamp unchanged.
 */
package com.calvivik.view.util;

public class KeyUtils {
    private static long lastClickTime;
    /**
     * 防止双击
     */
   public static boolean isFastDoubleClick(long rate) {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if ( 0 < timeD && timeD < rate) {
            return true;
        }
        lastClickTime = time;
        return false;
    } 
	
}
