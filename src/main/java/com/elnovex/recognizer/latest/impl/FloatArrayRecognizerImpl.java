/*
 * submit returns -1 when no strokes were collected; otherwise it converts them to float[][] and
 * returns whatever the subclass's recognize gives back.
 */
package com.elnovex.recognizer.latest.impl;

import com.elnovex.recognizer.latest.Recognizer;

public abstract class FloatArrayRecognizerImpl extends FloatArrayHandwritingContext implements
        Recognizer {

    public int submit() {
        int status;
        if (mStrokes.isEmpty()) {
            status = -1;
        } else {
            float[][] data = convertStrokeList2Array(mStrokes);
            status = recognize(data);
        }
        return status;
    }

    protected abstract int recognize(float[][] data);

}
