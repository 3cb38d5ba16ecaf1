/*
 * Builds three fixed pens from string resources and one button per pen, and keeps mCurrentPen as
 * an index into mPens. Every change of the pens or of the current index goes through updateButton,
 * which reads mCurrentPen to mark the selected button. setCurrentPen and setPen report the pen now
 * in use to the callback, if one was set. The view itself is the dialog's content.
 */
package com.elnovex.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elnovex.epen.R;
import com.elnovex.penpanel.PenManager;
import com.elnovex.penpanel.PenPanel;

/**
 * The pen panel of an application: a list of pens shown in a dialog, one button each. Picking a
 * pen makes it current, tells the callback given to {@link #onAdded} and closes the dialog.
 */
public class PenPickerView extends LinearLayout implements PenPanel {

    private final String mPenPanelName;
    private final Pen[] mPens;
    private final Button[] mButtons;
    /**
     * Starts at 0, so the first pen's button is the selected one when the constructor runs
     * updateButton.
     */
    private int mCurrentPen;
    private Callback mCallback;
    private Dialog mDialog;

    /**
     * @param penPanelName the name of the panel, the package name of the application using it.
     */
    public PenPickerView(Context context, String penPanelName) {
        super(context);
        mPenPanelName = penPanelName;
        setOrientation(VERTICAL);
        mPens = new Pen[] {
                new Pen(context.getString(R.string.pen_pencil), 0xFF000000, 3f),
                new Pen(context.getString(R.string.pen_ballpoint), 0xFF1E50C8, 2f),
                new Pen(context.getString(R.string.pen_brush), 0xFFD02020, 8f) };
        mButtons = new Button[mPens.length];
        for (int i = 0; i < mPens.length; i++) {
            final int index = i;
            mButtons[i] = new Button(context);
            mButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentPen(index);
                    hide(getContext());
                }
            });
            addView(mButtons[i], new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            updateButton(i);
        }
    }

    private void updateButton(int index) {
        mButtons[index].setText(mPens[index].getPenName());
        mButtons[index].setTextColor(mPens[index].getPenColor());
        mButtons[index].setSelected(index == mCurrentPen);
    }

    @Override
    public String getPenPanelName() {
        return mPenPanelName;
    }

    @Override
    public void onAdded(PenManager manager, Callback callback) {
        // The manager is not kept, and a null callback turns off the notices from setCurrentPen
        // and setPen.
        mCallback = callback;
    }

    /**
     * The dialog is made on the first call and shown again on later ones.
     */
    @Override
    public void show(Context context, Intent intent) {
        if (mDialog == null) {
            mDialog = new Dialog(context);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The view becomes the dialog's content only once, so later calls reuse the same
            // dialog and the context given first.
            mDialog.setContentView(this);
        }
        mDialog.show();
    }

    @Override
    public void hide(Context context) {
        // Before the first show there is no dialog, and nothing happens.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public int getPenCount() {
        return mPens.length;
    }

    @Override
    public Pen getPen(int index) {
        return mPens[index];
    }

    @Override
    public Pen getCurrentPen() {
        return mPens[mCurrentPen];
    }

    @Override
    public int getCurrentPenIndex() {
        return mCurrentPen;
    }

    @Override
    public void setCurrentPen(int index) {
        // Both the old and the new button are redrawn: going from index 0 to 2, button 0 loses its
        // selected state and button 2 gains it. The index must lie in 0 to getPenCount() - 1.
        int old = mCurrentPen;
        mCurrentPen = index;
        updateButton(old);
        updateButton(index);
        if (mCallback != null) {
            mCallback.sendPenChanged(getContext(), mPens[index]);
        }
    }

    @Override
    public void setPen(int index, Pen pen) {
        mPens[index] = pen;
        updateButton(index);
        // The callback hears of a replaced pen only when it is the current one, since only then
        // does the pen in use change.
        if (index == mCurrentPen && mCallback != null) {
            mCallback.sendPenChanged(getContext(), pen);
        }
    }

    @Override
    public void setDefault(int index, Pen pen) {
        setPen(index, pen);
    }

    @Override
    public Pen[] getAll() {
        // Returns a copy of the array, so a caller writing into it leaves the panel's pens
        // unchanged. The Pen objects themselves are shared, and their fields are final.
        return mPens.clone();
    }
}
