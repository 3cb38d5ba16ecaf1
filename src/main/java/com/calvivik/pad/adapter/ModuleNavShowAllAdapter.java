/*
 * Filters FrameActivity.navItems by module code once, in the constructor, and keeps their order.
 * Each kept item is bound through bindRow, which ModuleNavAdapter also uses for its extra "all"
 * row. navItems must be non-null before an adapter is built, because the loop reads it directly.
 */
package com.calvivik.pad.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivik.pad.FrameActivity;
import com.calvivik.pad.R;
import com.calvivik.view.bean.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules of one kind of tab ("workflow": 1, 7, 8, 9, 10; "news": 2, 3; "list": -1) from
 * FrameActivity.navItems, one row each; a row's moduleId and scopeId texts name the tab to show.
 */
public class ModuleNavShowAllAdapter extends BaseAdapter {

	protected List<MenuItem> items = new ArrayList<MenuItem>();

	public ModuleNavShowAllAdapter(String type) {
		for (MenuItem mi : FrameActivity.navItems) {
			String m = mi.module;
			// An unknown type matches no module, so the list stays empty. For example, type "news"
			// keeps items with module "2" or "3" and drops "1". Each item's module must be
			// non-null, because equals is called on it.
			if ("workflow".equals(type) && (m.equals("1") || m.equals("7") || m.equals("8") || m.equals("9") || m.equals("10"))
					|| "news".equals(type) && (m.equals("2") || m.equals("3"))
					|| "list".equals(type) && m.equals("-1")) {
				items.add(mi);
			}
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem mi = items.get(position);
		return bindRow(convertView, parent, mi.lable, mi.module, mi.scope);
	}

	/**
	 * Fills the label, module and scope texts of a menu_item3 row, inflating a new row only when
	 * no recycled one is handed in.
	 */
	protected View bindRow(View convertView, ViewGroup parent, String label, String module, String scope) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item3, null);
		}
		((TextView) convertView.findViewById(R.id.ItemText)).setText(label);
		((TextView) convertView.findViewById(R.id.moduleId)).setText(module);
		((TextView) convertView.findViewById(R.id.scopeId)).setText(scope);
		return convertView;
	}
}
