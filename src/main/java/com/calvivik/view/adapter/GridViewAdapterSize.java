/*
 * Builds one square grid cell per pen size, holding a dark dot whose diameter follows the size.
 * The cell at currentIndex gets a highlight behind its dot.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Pen size choices of the handwriting pane: a dot as wide as the stroke, the current one on a
 * highlighted cell.
 */
public class GridViewAdapterSize extends BaseAdapter {

	private Context context;
	private int[] sizes;
	private int currentIndex;

	public GridViewAdapterSize(Context context, int[] sizes) {
		this.context = context;
		this.sizes = sizes;
	}

	/**
	 * Only stores the index; the highlight moves on the next redraw, and index 0 is highlighted
	 * until this is called.
	 */
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	@Override
	public int getCount() {
		return sizes.length;
	}

	@Override
	public Object getItem(int position) {
		return sizes[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 36 dp in pixels: at density 2.0 the cell is 72 px.
		int side = (int) (36 * context.getResources().getDisplayMetrics().density);
		View view = convertView;
		if (view == null) {
			view = new View(context);
			view.setLayoutParams(new AbsListView.LayoutParams(side, side));
		}
		// Twice the size value, capped at the cell: with a 72 px cell, size 5 gives a 10 px dot
		// and size 50 gives 72 px.
		int dot = Math.min(side, sizes[position] * 2);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(0xFF212121);
		// Even insets centre the dot: (72 - 10) / 2 = 31 px on every side.
		Drawable dotDrawable = new InsetDrawable(circle, (side - dot) / 2);
		if (position == currentIndex) {
			// The highlight colour is first in the layer list, so it is drawn under the dot.
			view.setBackgroundDrawable(new LayerDrawable(new Drawable[] { new ColorDrawable(0xFFFFE082), dotDrawable }));
		} else {
			view.setBackgroundDrawable(dotDrawable);
		}
		return view;
	}

}
