package com.elnovex.penpanel;

import android.content.Context;
import android.content.Intent;

/**
 * A box of pens the user picks from. {@link PenManager} keeps panels by name and asks the current
 * one for its pens; a panel reports a newly picked pen through the {@link Callback} it was added
 * with.
 */
public interface PenPanel {

    String getPenPanelName();

    /**
     * Called when the panel is added to a manager (which may be null when the panel is used on
     * its own). The callback is told of every pen change from then on.
     */
    void onAdded(PenManager manager, Callback callback);

    void show(Context context, Intent intent);

    void hide(Context context);

    int getPenCount();

    Pen getPen(int index);

    Pen getCurrentPen();

    int getCurrentPenIndex();

    void setCurrentPen(int index);

    void setPen(int index, Pen pen);

    void setDefault(int index, Pen pen);

    Pen[] getAll();

    interface Callback {
        void sendPenChanged(Context context, Pen pen);
    }

    /**
     * A pen: its name, ARGB color and stroke width.
     */
    class Pen {
        private final String mPenName;
        private final int mPenColor;
        private final float mPenWidth;

        public Pen(String penName, int penColor, float penWidth) {
            mPenName = penName;
            mPenColor = penColor;
            mPenWidth = penWidth;
        }

        public String getPenName() {
            return mPenName;
        }

        public int getPenColor() {
            return mPenColor;
        }

        public float getPenWidth() {
            return mPenWidth;
        }
    }
}
