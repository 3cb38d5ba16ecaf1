package com.elnovex.penpanel;

import android.content.Context;
import android.content.Intent;

import com.elnovex.util.PenUtilsOld;

/**
 * The pen box of the device's own pen service, reached through {@link PenUtilsOld}. The device
 * shows and hides its panel itself, so show and hide do nothing here. The panel name is the
 * package name the service keys its pens by.
 */
final class PenPanelOld implements PenPanel {

    private String mPenPanelName;

    void setPenPanelName(String name) {
        mPenPanelName = name;
    }

    @Override
    public String getPenPanelName() {
        return mPenPanelName;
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
        return PenUtilsOld.getPenCount(mPenPanelName);
    }

    @Override
    public Pen getPen(int index) {
        return getAll()[index];
    }

    @Override
    public Pen getCurrentPen() {
        return new Pen(null, PenUtilsOld.getCurrentPenColor(mPenPanelName),
                PenUtilsOld.getCurrentPenWidth(mPenPanelName));
    }

    @Override
    public int getCurrentPenIndex() {
        return PenUtilsOld.getCurrentPen(mPenPanelName);
    }

    @Override
    public void setCurrentPen(int index) {
        Pen pen = getPen(index);
        PenUtilsOld.setCurrentPen(mPenPanelName, index, pen.getPenColor(), pen.getPenWidth());
    }

    @Override
    public void setPen(int index, Pen pen) {
        PenUtilsOld.setSinglePen(mPenPanelName, index, pen.getPenColor(), pen.getPenWidth());
    }

    @Override
    public void setDefault(int index, Pen pen) {
        setPen(index, pen);
    }

    @Override
    public Pen[] getAll() {
        int count = getPenCount();
        int[] colors = new int[count];
        float[] widths = new float[count];
        PenUtilsOld.getAllPen(mPenPanelName, colors, widths);
        Pen[] pens = new Pen[count];
        for (int i = 0; i < count; i++) {
            pens[i] = new Pen(null, colors[i], widths[i]);
        }
        return pens;
    }
}
