/*
 * Shows a row of up to five buttons as a popup next to a given rectangle, each button labelled
 * with one candidate character, and reports the character whose button is tapped. load fills the
 * inner view's buttons and measures the view at its natural size. It then places the popup above
 * or below the rectangle, pulls it back inside the right edge and applies the result as
 * ScaleLayout layout params. Taps reach the caller only through the listener stored in the inner
 * view, so setOnSelectedLinstener must be called before selections are reported.
 */
package com.elnovex.widget.inkEditor.shapes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elnovex.util.TypefaceUtils;
import com.elnovex.widget.inkEditor.resource.Res;

public class CandidateCharEditor extends ScaleLayout {

    private CandidateCharView mView;

    public CandidateCharEditor(Context context) {
        super(context);
        mView = new CandidateCharView(context);
        addView(mView);
    }

    /**
     * bounds is rewritten in place to the popup's final rectangle. The view is measured with
     * UNSPECIFIED specs, so its width and height are the natural size of the buttons.
     */
    public void load(char[] candidateChars, RectF bounds, float maxHeight, float maxWidth) {
        mView.initCandiateButtons(candidateChars);
        int measureSize = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mView.measure(measureSize, measureSize);
        // Example with a measured height of 60: a top of 200 passes the top > 120 test, so the
        // popup spans 140 to 200 and ends where the rectangle starts. A top of 100 fails the test,
        // so the popup starts at the rectangle's bottom instead.
        int width = mView.getMeasuredWidth();
        int height = mView.getMeasuredHeight();
        // 上方放不下就放到下方
        if (bounds.top > height * 2)
            bounds.offset(0, -height);
        else
            bounds.offset(0, bounds.height());

        // 找出合适的位置
        if (bounds.left + width > maxWidth) {
            // Moves the popup left so its right edge lands on maxWidth: left 250, width 300 and
            // maxWidth 480 give ofx = -70, a popup from 180 to 480.
            float ofx = maxWidth - width - bounds.left;
            bounds.offset(ofx, 0);
        }


        // Only the top-left corner of the shifted rectangle is kept; the size becomes the measured
        // size.
        bounds.set(bounds.left, bounds.top, bounds.left + width, bounds.top + height);
        mView.setPosition(bounds);
    }

    public void setOnSelectedLinstener(OnSelectedLinstener ls) {
        mView.setOnSelectedLinstener(ls);
    }

    /**
     * Receives the character shown on the tapped candidate button.
     */
    interface OnSelectedLinstener {

        void onCandidateSelected(char c);
    }

    private static class CandidateCharView extends LinearLayout implements
            View.OnClickListener {

        private static final float DEFAULT_TEXT_SIZE = 20f;

        private static final int MAX_CANDIDATE_NUMBER = 5;

        private static final float DEFAULT_BUTTON_WIDTH = 50f;

        private static final int EXTRA_BUTTON_WIDTH = 14;

        /**
         * Characters currently shown. Its length is the shown button count, at most five, and it
         * stays null until the first load.
         */
        private char[] mCandidates = null;

        /**
         * Built once in the constructor and reused. Each button's id equals its index here and in
         * mCandidates.
         */
        protected Button[] mButtons = new Button[MAX_CANDIDATE_NUMBER];

        private OnSelectedLinstener listener = null;

        public CandidateCharView(Context context) {
            super(context);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Ids 0 to 4 let onClick map a tapped view straight to its candidate index.
            for (int i = 0; i < MAX_CANDIDATE_NUMBER; i++) {
                Button btn = new Button(context);
                btn.setId(i);
                btn.setTextSize(DEFAULT_TEXT_SIZE);
                btn.getPaint().setTypeface(TypefaceUtils.getTypefaceFZKT());
                addView(btn, p);
                btn.setOnClickListener(this);
                mButtons[i] = btn;
            }
        }

        public void setPosition(RectF bounds) {
            ScaleLayout.LayoutParams p = new ScaleLayout.LayoutParams(
                    (int) bounds.width(), (int) bounds.height(), (int) bounds.left,
                    (int) bounds.top);
            setLayoutParams(p);
            requestLayout();
        }

        public void setOnSelectedLinstener(OnSelectedLinstener ls) {
            listener = ls;
        }

        @Override
        public void onClick(View v) {
            // Without a listener the tap is ignored.
            if (listener != null) {
                int i = v.getId();
                char c = mCandidates[i];
                listener.onCandidateSelected(c);
            }
        }

        /**
         * Restyles the buttons only when the candidate count differs from the previous call; the
         * characters are refreshed on every call. Input longer than five is cut to its first five
         * characters.
         */
        private void initCandiateButtons(char[] candidateChars) {
            int newSize = candidateChars.length;
            if (newSize > MAX_CANDIDATE_NUMBER) {
                newSize = MAX_CANDIDATE_NUMBER;
            }
            boolean newButton = false;
            if (mCandidates == null)
                newButton = true;
            else if (mCandidates.length != newSize)
                newButton = true;

            if (newButton) {
                mCandidates = new char[newSize];
                for (int i = 0; i < newSize; i++) {
                    // End buttons are 64 pixels wide (50 + 14) and use the left and right
                    // backgrounds; inner ones are 50. With a single candidate only this first
                    // branch runs, so it gets the left background.
                    if (i == 0) {
                        mButtons[i].setBackgroundDrawable(Res.button_left);
                        mButtons[i]
                                .setWidth((int) (DEFAULT_BUTTON_WIDTH + EXTRA_BUTTON_WIDTH));
                    } else if (i == newSize - 1) {
                        mButtons[i]
                                .setWidth((int) (DEFAULT_BUTTON_WIDTH + EXTRA_BUTTON_WIDTH));
                        mButtons[i].setBackgroundDrawable(Res.button_right);
                    } else {
                        mButtons[i].setWidth((int) (DEFAULT_BUTTON_WIDTH));
                        mButtons[i].setBackgroundDrawable(Res.button_middle);
                    }
                    // 设置成字体颜色
                    mButtons[i].setTextColor(Color.WHITE);
                    mButtons[i].setVisibility(View.VISIBLE);
                }
                for (int i = newSize; i < MAX_CANDIDATE_NUMBER; i++) {
                    mButtons[i].setVisibility(View.INVISIBLE);
                }
            }

            for (int i = 0; i < newSize; i++) {
                mCandidates[i] = candidateChars[i];
                // Shows the one character at index i.
                mButtons[i].setText(candidateChars, i, 1);
            }

        }

    }

}
