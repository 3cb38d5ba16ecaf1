package com.elnovex.eink.api;

import android.content.Context;

import com.elnovex.recognizer.latest.Result;

/**
 * The recognizer of a pennable view: recognition results go to its listener. The pen pad only
 * sets the listener and hands it no strokes, so it holds no recognition of its own; the
 * recognition service it would reach runs outside the application, on the pen device.
 */
public class StrokeRecognizer {

    private OnResultListener mOnResultListener;

    public StrokeRecognizer(Context context) {
    }

    /**
     * Replaces any listener set before; null removes it.
     */
    public void setOnResultListener(OnResultListener l) {
        mOnResultListener = l;
    }

    public interface OnResultListener {
        /**
         * A recognition of the given type has finished.
         */
        void onComplete(int type, Result result);

        /**
         * A recognition of the given type was cancelled before it had a result.
         */
        void onCancel(int type);
    }
}
