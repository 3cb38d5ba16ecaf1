/*
 * Shows a list of filter conditions, each drawn from a ListCondition's name and isSelected flag.
 * The isParent flag picks the row style: parent rows mark the selected entry with a white
 * background and no arrow, while child rows always show a divider line. Callers change the
 * selection through selecItemFromPosition, which clears every other flag and then refreshes the
 * list, so getView always draws exactly what the flags hold.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.ListCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView 当筛选的单项数据
 */

public class ListConditionAdapter extends BaseAdapter{

	private Context context;
	 private List<ListCondition> list;
	 
	 /**
	  * Chosen once in the constructor; it switches getView between the parent style (grey
	  * background, arrow, hidden line) and the child style (white background, visible line, no
	  * arrow).
	  */
	 private boolean isParent;

	  public ListConditionAdapter(Context context, List<ListCondition> list,boolean isParent) {
	    this.list = list;
	    // A null list is replaced with an empty one, so getCount returns 0 and getView is never
	    // asked for a row.
	    if(this.list == null)
	    	this.list = new ArrayList<ListCondition>();
	    this.context = context;
	    this.isParent = isParent;
	  }

	  public int getCount() {
		  return  list != null ?list.size() : 0;
	  }

	  public Object getItem(int position) {
		  // Returns null for an empty list instead of indexing into it; a position past the end of
		  // a non-empty list still throws.
		  return  list != null && !list.isEmpty() ?list.get(position) : null;
	  }

	  public long getItemId(int position) {
	    return position;
	  }

	  class Hodler {
		  TextView textview;
		  View right_image;
		  View line;
	  }
	  
	  public View getView( int position, View convertView, ViewGroup parent) {
	    
		  Hodler hodler = null;
	    if (convertView == null) {
	      convertView = View.inflate(context, R.layout.list_condition_item, null);
	      hodler = new Hodler();
	      hodler.textview = (TextView) convertView.findViewById(R.id.textview);
	      hodler.line = convertView.findViewById(R.id.line);
	      hodler.right_image = convertView.findViewById(R.id.right_image);
	      convertView.setTag(hodler);
	    } else {
	      hodler = (Hodler) convertView.getTag();
	    }
	    ListCondition item = list.get(position);
	    // Every row sets background, line and arrow visibility in both branches, because a
	    // recycled convertView may still carry another row's state.
	    if(isParent){
	    	hodler.line.setVisibility(View.INVISIBLE);
	    	if(item.isSelected){
	    		convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
	    		hodler.right_image.setVisibility(View.GONE);
	    	}else{
	    		convertView.setBackgroundColor(context.getResources().getColor(R.color.pop_bg_grey));
	    		hodler.right_image.setVisibility(View.VISIBLE);
	    	}
	    }else{
	    	hodler.line.setVisibility(View.VISIBLE);
	    	hodler.right_image.setVisibility(View.GONE);
	    	convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
	    }
	    
	    // Applied after the style branch in both modes, so the selected row gets blue text and a
	    // blue line; in parent mode that line stays invisible.
	    if(item.isSelected){
	    	hodler.line.setBackgroundColor(context.getResources().getColor(R.color.blue));
	    	hodler.textview.setTextColor(context.getResources().getColor(R.color.blue));
	    }else{
	    	hodler.line.setBackgroundColor(context.getResources().getColor(R.color.line_gre));
	    	hodler.textview.setTextColor(context.getResources().getColor(R.color.pop_text));
	    }
	    hodler.textview.setText(item.name);
	   
	    return convertView;
	  }

	  //外部调用
	  public void selecItemFromPosition(int position){
		  // A position at or beyond the size does nothing. A negative position passes this check
		  // but matches no index, so every item ends up deselected.
		  if (list != null &&position < list.size()) {
				for (int i = 0; i < list.size(); i++) {
					ListCondition condition = list.get(i);
					if(i == position){
						condition.isSelected = true;
					}else{
						condition.isSelected = false;
					}
				}
				notifyDataSetChanged();
			  }
	  }
}
