package com.elnovex.utils.latest;

/**
 * Debug logging of the ink library, written to the Android log.
 */
public final class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    private Log() {
    }
}
