// Stand-in for the RongCloud IM SDK (io.rong.imkit.model.RongGridView): a plain grid of the members in settings layouts.
package io.rong.imkit.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class RongGridView extends GridView {

	public RongGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
