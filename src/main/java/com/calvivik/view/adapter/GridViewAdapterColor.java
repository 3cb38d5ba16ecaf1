/*
 * Builds a square swatch per pen colour for a grid.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Pen colour choices of the handwriting pane: one swatch per colour, the current one framed.
 */
public class GridViewAdapterColor extends BaseAdapter {

	private Context context;
	private int[] colors;
	private int currentIndex;

	public GridViewAdapterColor(Context context, int[] colors) {
		this.context = context;
		this.colors = colors;
	}

	/**
	 * Only stores the index; the frame moves when the grid next redraws. It starts at 0, so the
	 * first swatch is framed until set.
	 */
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		return colors[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// 36 dp in pixels: at density 2.0 a cell is 72 px square.
			int side = (int) (36 * context.getResources().getDisplayMetrics().density);
			view = new View(context);
			view.setLayoutParams(new AbsListView.LayoutParams(side, side));
		}
		// A fresh drawable on every call, so a recycled cell never keeps another swatch's frame or
		// colour.
		GradientDrawable swatch = new GradientDrawable();
		swatch.setColor(colors[position]);
		if (position == currentIndex) {
			swatch.setStroke(4, 0xFFFFA000);
		} else {
			swatch.setStroke(1, 0xFF9E9E9E);
		}
		view.setBackgroundDrawable(swatch);
		return view;
	}

}
