/*
 * Renders selectable condition rows in one of two styles chosen at construction. Parent rows use
 * the background and a right arrow to show selection; child rows always show the separator line.
 * selecItemFromPosition keeps a single selection by setting isSelected on the given index and
 * clearing every other, then redraws; getView only reads isSelected.
 */
package com.calvivik.view.blog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.ListCondition;

import java.util.ArrayList;
import java.util.List;

public class ListConditionAdapter extends BaseAdapter {

	private Context context;

	private List<ListCondition> list;

	private boolean isParent;

	public ListConditionAdapter(Context context, List<ListCondition> list, boolean isParent) {
		this.list = list;
		// A null argument becomes an empty list; list is never reassigned afterwards, so the later
		// null checks cannot be true.
		if (this.list == null) {
			this.list = new ArrayList<ListCondition>();
		}
		this.context = context;
		this.isParent = isParent;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an empty list instead of throwing.
		return list == null || list.isEmpty() ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Hodler holder;
		if (null == convertView) {
			convertView = View.inflate(context, R.layout.list_condition_item, null);
			holder = new Hodler();
			holder.textview = (TextView) convertView.findViewById(R.id.textview);
			holder.line = convertView.findViewById(R.id.line);
			holder.right_image = convertView.findViewById(R.id.right_image);
			convertView.setTag(holder);
		}else {
			holder = (Hodler) convertView.getTag();
		}
		
		ListCondition itemStatus= list.get(position);
		// Parent style hides the line with INVISIBLE, which keeps its space. The selected row is
		// white without the arrow; the others are grey with it.
		if (isParent) {
			holder.line.setVisibility(View.INVISIBLE);
			if (itemStatus.isSelected) {
				convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
				holder.right_image.setVisibility(View.GONE);
			} else {
				convertView.setBackgroundColor(context.getResources().getColor(R.color.pop_bg_grey));
				holder.right_image.setVisibility(View.VISIBLE);
			}
		} else {
			// Child style always shows the line, never the arrow, and keeps a white background.
			holder.line.setVisibility(View.VISIBLE);
			holder.right_image.setVisibility(View.GONE);
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		
		// Applies in both styles; in parent style the line is invisible, so only the text colour
		// change is seen.
		if(itemStatus.isSelected){
			holder.line.setBackgroundColor(context.getResources().getColor(R.color.blue));
			holder.textview.setTextColor(context.getResources().getColor(R.color.blue));
		}else {
			holder.line.setBackgroundColor(context.getResources().getColor(R.color.line_gre));
			holder.textview.setTextColor(context.getResources().getColor(R.color.pop_text));
		}
		
		holder.textview.setText(itemStatus.name);
		return convertView;
	}

	class Hodler {
		TextView textview;
		View line;
		View right_image;
	}
	
	public void selecItemFromPosition(int position) {
		// A position at or past the end is ignored. A negative one passes the check, matches no
		// index and so clears every selection; for example, -1 leaves all rows unselected.
		if (list != null && position < list.size()) {
			for (int i = 0; i < list.size(); i++) {
				ListCondition listCondition = list.get(i);
				if (i == position) {
					listCondition.isSelected = true;
				} else {
					listCondition.isSelected = false;
				}
			}
			this.notifyDataSetChanged();
		}
	}

}
