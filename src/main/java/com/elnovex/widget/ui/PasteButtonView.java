/*
 * Popup window that shows a single paste button and forwards its click to an
 * OnClickPasteButtonListener. Its content is a PasteButtonEditor layout whose button fills it.
 * setPosition sizes the popup to the button's measured size, then shows it or moves it to the
 * top-left of a given area.
 */
package com.elnovex.widget.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class PasteButtonView extends PopupWindow {
  private final PasteButtonEditor mView;

  public void setOnClickPasteButtonListener(OnClickPasteButtonListener listener) {
    mView.setPasteListener(listener);
  }

  public PasteButtonView(Context context) {
    super(context);
    // The popup has no background of its own, so only the button's background, set through
    // setBackground, is visible.
    setBackgroundDrawable(null);
    mView = new PasteButtonEditor(context);
    setContentView(mView);
  }

  /**
   * Shows the popup at the top-left corner of the area, or moves it there
   * 
   * @param area Target area
   */
  public void setPosition(RectF area) {
    // Measuring with UNSPECIFIED lets the button take its natural size, which then becomes the
    // popup size.
    int measureSpec = View.MeasureSpec.makeMeasureSpec(0,
        View.MeasureSpec.UNSPECIFIED);
    mView.measure(measureSpec, measureSpec);
    int popupWidth = mView.getMeasuredWidth();
    int popupHeight = mView.getMeasuredHeight();
    setWidth(popupWidth);
    setHeight(popupHeight);
    if (isShowing()) {
      // The area's coordinates are truncated to int; -1 for width and height keeps the size set
      // above.
      update((int) area.left, (int) area.top, -1, -1);
    } else {
      showAtLocation(getContentView(), Gravity.TOP | Gravity.LEFT, (int) area.left,
          (int) area.top);
    }
  }

  public void setBackground(Drawable background) {
    mView.setBackground(background);
  }

  private static class PasteButtonEditor extends LinearLayout {
    private final static int PASTE_BUTTON_ID = 11;
    private OnClickPasteButtonListener mPasteListener;
    protected Button mPasteButton = null;

    public PasteButtonEditor(Context context) {
      super(context);
      LayoutParams layoutParams = null;
      layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT);
      final Button pasteButton = new Button(context);
      pasteButton.setId(PASTE_BUTTON_ID);
      addView(pasteButton, layoutParams);
      mPasteButton = pasteButton;
      mPasteButton.setTextColor(Color.WHITE);
      mPasteButton.setText("粘贴");
      mPasteButton.setGravity(Gravity.CENTER);
      mPasteButton.setVisibility(View.VISIBLE);
      mPasteButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Requires that setOnClickPasteButtonListener has already set a listener.
          mPasteListener.doPaste();
        }
      });
    }

    @Override
    public void setBackground(Drawable background) {
      // Applies the background to the button instead of the layout, so the popup's look comes from
      // the button alone.
      mPasteButton.setBackground(background);
    }

    public void setPasteListener(OnClickPasteButtonListener pasteListener) {
      this.mPasteListener = pasteListener;
    }
  }

  public interface OnClickPasteButtonListener {
    void doPaste();
  }
}
