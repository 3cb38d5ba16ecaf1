/*
 * Pages a fixed list of views: the view itself is the key object, so isViewFromObject compares
 * identity.
 */
package com.calvivik.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager over a fixed list of page views.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private ArrayList<View> pageViews;

	public ViewPagerAdapter(ArrayList<View> pageViews) {
		this.pageViews = pageViews;
	}

	@Override
	public int getCount() {
		return pageViews == null ? 0 : pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = pageViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view from the container only; the list keeps it, so the page can be added
		// again later.
		container.removeView((View) object);
	}

}
