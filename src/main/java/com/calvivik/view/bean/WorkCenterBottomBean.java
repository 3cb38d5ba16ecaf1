/*
 * Drives one bottom tab's look: setSelected and setUnSelected swap the ImageView's drawable and
 * the TextView's color between two preset states. Either view may be null and is then skipped, so
 * a tab with only an icon or only text still works.
 */
package com.calvivik.view.bean;

import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

public class WorkCenterBottomBean {

	private ImageView iamgeView;
	private TextView textView;

	private int imageSelectedResId;
	private int imageUnselectedResId;

	/**
	 * Both colors are parsed once per instance, and despite the names they hold ARGB color ints,
	 * not resource ids, passed straight to setTextColor.
	 */
	private int textSelectedColorId = Color.parseColor("#017afd");
	private int textUnSelectedColorId = Color.parseColor("#6f6f6f");

	public WorkCenterBottomBean(ImageView iamgeView, TextView textView, int imageSelectedResId, int imageUnselectedResId) {
		this.iamgeView = iamgeView;
		this.textView = textView;
		this.imageSelectedResId = imageSelectedResId;
		this.imageUnselectedResId = imageUnselectedResId;
	}

	/**
	 * The bean keeps no record of which state is current, so calling either method twice just
	 * reapplies it.
	 */
	public void setSelected() {
		if (iamgeView != null)
			iamgeView.setImageResource(imageSelectedResId);
		if (textView != null)
			textView.setTextColor(textSelectedColorId);
	}

	public void setUnSelected() {
		if (iamgeView != null)
			iamgeView.setImageResource(imageUnselectedResId);
		if (textView != null)
			textView.setTextColor(textUnSelectedColorId);
	}

	public ImageView getIamgeView() {
		return this.iamgeView;
	}

	/**
	 * Replacing a view does not apply the current state to it; call setSelected or setUnSelected
	 * afterwards.
	 */
	public void setIamgeView(ImageView imageView) {
		this.iamgeView = imageView;
	}

	public TextView getTextView() {
		return this.textView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public int getImageSelectedResId() {
		return imageSelectedResId;
	}

	public void setImageSelectedResId(int imageSelectedResId) {
		this.imageSelectedResId = imageSelectedResId;
	}

	public int getImageUnselectedResId() {
		return imageUnselectedResId;
	}

	public void setImageUnselectedResId(int imageUnselectedResId) {
		this.imageUnselectedResId = imageUnselectedResId;
	}

	public int getTextSelectedColorId() {
		return textSelectedColorId;
	}

	/**
	 * Takes a color int; the new value appears only on the next setSelected call.
	 */
	public void setTextSelectedColorId(int textSelectedColorId) {
		this.textSelectedColorId = textSelectedColorId;
	}

	public int getTextUnSelectedColorId() {
		return textUnSelectedColorId;
	}

	public void setTextUnSelectedColorId(int textUnSelectedColorId) {
		this.textUnSelectedColorId = textUnSelectedColorId;
	}
}
