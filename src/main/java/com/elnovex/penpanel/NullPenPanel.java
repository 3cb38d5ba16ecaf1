package com.elnovex.penpanel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

/**
 * The panel {@link PenManager} falls back to when no panel is registered under a name and the
 * device has no pen service: one black pen that cannot be changed, and nothing to show.
 */
final class NullPenPanel implements PenPanel {

    private static final Pen DEFAULT_PEN = new Pen(null, Color.BLACK, 2.5f);

    @Override
    public String getPenPanelName() {
        return null;
    }

    @Override
    public void onAdded(PenManager manager, Callback callback) {
    }

    @Override
    public void show(Context context, Intent intent) {
    }

    @Override
    public void hide(Context context) {
    }

    @Override
    public int getPenCount() {
        return 1;
    }

    @Override
    public Pen getPen(int index) {
        return DEFAULT_PEN;
    }

    @Override
    public Pen getCurrentPen() {
        return DEFAULT_PEN;
    }

    @Override
    public int getCurrentPenIndex() {
        return 0;
    }

    @Override
    public void setCurrentPen(int index) {
    }

    @Override
    public void setPen(int index, Pen pen) {
    }

    @Override
    public void setDefault(int index, Pen pen) {
    }

    @Override
    public Pen[] getAll() {
        return new Pen[] { DEFAULT_PEN };
    }
}
