/*
 * ImageView subclass that adds nothing beyond the XML-inflation constructor.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VolumeImageView extends ImageView {
	public VolumeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
