package com.calvivik.pad.adapter;

import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.bean.QuickNews;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of the pop-up grid of the main screen's new button: the quick actions' labels.
 */
public class NewActionPopGridAdapter extends LeftPopGridAdapter {

	public NewActionPopGridAdapter(List<QuickNews> items) {
		super(new ArrayList<MenuItem>());
		for (QuickNews quickNews : items) {
			labels.add(quickNews.label);
		}
	}
}
