/*
 * Shows up to five candidate strings as a row of buttons in a popup anchored to the ink view, and
 * passes the chosen string to a listener. load fills the buttons, measures the row and works out
 * the popup's left and top from the editing bounds. The popup moves above the box or shifts left
 * when the row would pass the given bottom or right limit. show then places or moves the popup
 * using those values, so load has to run first.
 */
package com.elnovex.widget.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.elnovex.widget.ui.shape.resource.ResourceManager;

public class CandidateCharEditor extends PopupWindow {

	private final CandidateCharView mView;
	/**
	 * Popup position in ink-view coordinates; load sets it and show reads it.
	 */
	private int mLeft;
	private int mBottom;
	private View mInkView;

	public CandidateCharEditor(View inkView) {
		super(inkView.getContext());
		setBackgroundDrawable(null);
		mInkView=inkView;
		mView=  new CandidateCharView(inkView.getContext());
		setContentView(mView);
	}

	public void load(String[] candidates, RectF edittingBounds,
			float bottomBounds, float rightBounds) {
		mLeft=(int)edittingBounds.left;
		mBottom =(int)edittingBounds.bottom;
	
		mView.initCandiateButtons(candidates);
		// An UNSPECIFIED spec lets the row report its natural size, which then becomes the popup
		// size.
		int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mView.measure(measureSpec,measureSpec );
		
		int width = mView.getMeasuredWidth();
		int height = mView.getMeasuredHeight();
		
		setWidth(width);
		setHeight(height);	
		// Example: box top 100, bottom 200, height 60, bottomBounds 240; 200+60 passes 240, so
		// mBottom becomes 100-60=40 and the popup sits above the box.
		if (edittingBounds.bottom + height > bottomBounds) {
			// pop top y
			mBottom = (int) (edittingBounds.top - height);
		}

		// Example: left 300, width 250, rightBounds 500; diff = 500-250-300 = -50, so mLeft goes
		// from 300 to 250 and the right edge lands on 500.
		if (edittingBounds.left + width > rightBounds) {
			// pop left X
			float diff = rightBounds - width - edittingBounds.left;
			mLeft += diff;
		}

	}

	public void show() {
		if (isShowing()) {
			// -1 keeps the current width and height
			update(mInkView, mLeft, mBottom - mInkView.getHeight(), -1, -1);
		} else {
			 // showAsDropDown offsets from the anchor's bottom edge; subtracting the anchor height
			 // makes mBottom act as a y measured from the anchor's top.
			 showAsDropDown(mInkView, mLeft, mBottom-mInkView.getHeight());
		}
	}

	public void setOnSelectedLinstener(OnSelectedLinstener ls) {
		mView.setOnSelectedLinstener(ls);
	}

	private static class CandidateCharView extends LinearLayout implements
			View.OnClickListener {
		private static final int MAX_CANDIDATE_NUMBER = 5;
		private String[] mCandidates = null;
		/**
		 * All five buttons are built once and reused, and the ones not needed are hidden.
		 */
		protected Button mButtons[]=new Button[MAX_CANDIDATE_NUMBER];
		protected Drawable mDrawables[]=new Drawable[MAX_CANDIDATE_NUMBER];
		private static final float DEFAULT_BUTTON_WIDTH=50;
		private static final float DEFAULT_TEXT_SIZE=20;
		private static final int EXTRA_BUTTON_WIDTH=14;
		
		private OnSelectedLinstener mListener = null;

		public CandidateCharView(Context context) {
			super(context);
			LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			for (int i=0; i<MAX_CANDIDATE_NUMBER;i++){
				Button btn = new Button(context);
				// The id is the button's index, which onClick uses to look up its candidate
				// string.
				btn.setId(i);
				btn.setTextSize(DEFAULT_TEXT_SIZE);
				this.addView(btn,lp);
				btn.setOnClickListener(this);
				mButtons[i]=btn;
			}
		}

		public void setOnSelectedLinstener(OnSelectedLinstener ls) {
			mListener = ls;
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				int index=v.getId();
				
				String selected = mCandidates[index];
				mListener.onCandidateSelected(selected);
			}
		}

		/**
		 * Caps the count at five and restyles the buttons only when the count differs from the
		 * last call; the text is set on every call.
		 */
		private void initCandiateButtons(String[] candidates) {
			boolean hasInit = true;
			int length = candidates.length;
			if (length > MAX_CANDIDATE_NUMBER)
				length = MAX_CANDIDATE_NUMBER;
			//use same buttons
			if (mCandidates != null && mCandidates.length == length) {
				hasInit = false;
			}
			//create buttons
			if (hasInit) {
				mCandidates = new String[length];
				ResourceManager rm = ResourceManager.getDefault();

				for (int i = 0; i < length; i++) {
					if(i==0){
						// The first and last shown buttons get 50+14=64 pixels and edge
						// backgrounds, and inner ones get 50. With one candidate only the left
						// style is used.
						mButtons[i].setWidth((int) DEFAULT_BUTTON_WIDTH+EXTRA_BUTTON_WIDTH);
						mDrawables[i] = rm
								.getDrawable("eben_candidate_button_left");
					}else if(i == length-1){
						mButtons[i].setWidth((int) DEFAULT_BUTTON_WIDTH+EXTRA_BUTTON_WIDTH);
						mDrawables[i] = rm
								.getDrawable("eben_candidate_button_right");
					}else{
						mButtons[i].setWidth((int) DEFAULT_BUTTON_WIDTH);
						mDrawables[i] = rm
								.getDrawable("eben_candidate_button_middle");
					}
					mButtons[i].setBackgroundDrawable(mDrawables[i]);
					mButtons[i].setTextColor(Color.WHITE);
					mButtons[i].setVisibility(View.VISIBLE);
				}
				// INVISIBLE buttons still take space in the row, so they count toward the measured
				// width.
				for (int i = length;i<MAX_CANDIDATE_NUMBER;i++){
					mButtons[i].setVisibility(View.INVISIBLE);
				}
			}
			for(int i=0;i<length;i++){
				mCandidates[i]=candidates[i];
				mButtons[i].setText(candidates[i]);
			}
		}
	}

	public interface OnSelectedLinstener {
		public void onCandidateSelected(String selected);
	}

}
