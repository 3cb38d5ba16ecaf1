/*
 * Holds a pen-select on/off flag set by callers and reports it as a PenSelectState; the Context is
 * only stored, and init and dispose do nothing.
 */
package com.elnovex.util;

import android.content.ContentResolver;
import android.content.Context;

public class PenSelectAction {
    public static final String SP_PEN_SELECT_ENABLED = "pen_select";

    private Context mContext;
    private boolean mPenSelectEnabled = false;
    ContentResolver mContentResolver;

    public enum PenSelectState {

        PEN_SELECT_DISENABLED_ON,

        PEN_SELECT_DISENABLED_OFF,

        PEN_SELECT_ON,

        PEN_SELECT_OFF;
    }

    public void init() {
    }

    public void dispose() {

    }

    public PenSelectAction(Context context) {
        mContext = context;
    }


    /**
     * Always true, so getPenSelectState only returns PEN_SELECT_ON or PEN_SELECT_OFF.
     */
    private boolean isSideKeyEnable() {
        return true;
    }

    public void setPenSelectEnable(boolean enable) {
        mPenSelectEnabled = enable;
    }

    public boolean isPenSelectEnable() {
        return mPenSelectEnabled;
    }

    /**
     * Combines the side-key check with the flag; for example, the flag set to true with the side
     * key enabled gives PEN_SELECT_ON.
     */
    public PenSelectState getPenSelectState() {
        if (isSideKeyEnable()) {
            if (mPenSelectEnabled) {
                return PenSelectState.PEN_SELECT_ON;
            }
            return PenSelectState.PEN_SELECT_OFF;
        } else {
            if (mPenSelectEnabled) {
                return PenSelectState.PEN_SELECT_DISENABLED_ON;
            }
            return PenSelectState.PEN_SELECT_DISENABLED_OFF;
        }
    }
}
