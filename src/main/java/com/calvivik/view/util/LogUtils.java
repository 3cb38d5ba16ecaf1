/*
 * Sends error and warning logs to Log.e and Log.w behind shouldShow, which is true here, so both
 * always print.
 */
package com.calvivik.view.util;

import android.util.Log;

public class LogUtils {
	private static boolean shouldShow=true;
	public static void showErrorLog(String activityName, String information) {
		if(shouldShow) {
			Log.e(activityName, information);
		}
	}
	  
	public static void showWarnLog(String activityName, String information) {
		if(shouldShow) {
			Log.w(activityName, information);
		}
	}
}
