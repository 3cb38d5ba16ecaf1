/*
 * Shows a full-screen popup, slid in from the bottom, with a grid of operations taken from a list
 * of OperationBean entries. The constructor builds the whole view, wires the close button and
 * grid, and keeps the popup ready; showPop only displays it. Tapping a grid cell closes the popup
 * and runs that entry's callback in the fragment's page through loadUrl, flagging the fragment
 * first when the type is "10". The adapter and the click handler both index the same private copy
 * of the list, so grid position and list index always match.
 */
package com.calvivik.view.widget;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valberen.view.fragment.FlowFragment;
import com.calvivik.pad.R;
import com.calvivik.view.bean.OperationBean;

import java.util.ArrayList;

public class MonitorPopWindow{

	private View view;
	private PopupWindow window;
	private FlowFragment context;
	/**
	 * Private copy of the operations; the adapter draws cells from it and the item-click handler
	 * looks entries up in it by the same position.
	 */
	private ArrayList<OperationBean> datas=new ArrayList<OperationBean>();
	
	public MonitorPopWindow(final FlowFragment context,ArrayList<OperationBean> datas){
		this.context=context;
		// addAll copies the entries into a new list, so adding to or removing from the caller's
		// list afterwards does not change the grid.
		this.datas.addAll(datas);
		view = View.inflate(context.getActivity(), R.layout.monitor_layout, null);
		view.findViewById(R.id.bottom_close).setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// window is assigned further down in this constructor, so the check only matters
				// if a click could arrive before that assignment.
				if(window!=null)
					window.dismiss();
				
			}
		});
		window = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		window.setFocusable(true);
		// A non-null background lets the PopupWindow close on outside touches and the back key on
		// older Android versions.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setAnimationStyle(R.style.mypopwindow_anim_style);
		GridView gridview = (GridView)view.findViewById(R.id.gridview);
		gridview.setAdapter(new GridAdapter());
		gridview.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					window.dismiss();	
				    // Qualified with MonitorPopWindow.this so the copied field is used rather than
				    // the constructor parameter of the same name.
				    OperationBean item=MonitorPopWindow.this.datas.get(position);

					if("10".equals(item.getType())){
						context.shouldRemoveItemAfterDoFlow=true;
					}
				    // The callback name is placed inside window.<name>; for a callback "cb1" the
				    // URL is "javascript:window.showhtml.doFiinish(window.cb1);", so the page
				    // resolves the function as a property of window.
				    String url="javascript:window.showhtml.doFiinish(window."+item.getCallback()+");";
					context.loadUrl(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});
	}
	
	class Holder{
		ImageView image;
		TextView textView;
	}
	
	public void showPop() {
		if(window==null||view==null)
			return;
		// The inflated view only supplies a window token here; the popup is placed at the bottom
		// edge with no offset.
		window.showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}
	
	class GridAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			Holder holder=null;
			// Standard holder pattern: a new cell is inflated and its views cached in a Holder
			// tag, while a recycled cell reuses the tag, so findViewById runs once per cell view.
			if(convertView==null){
				
				holder=new Holder();
				convertView = View.inflate(context.getActivity(), R.layout.monitor_grid_item, null);
				holder.image=(ImageView)convertView.findViewById(R.id.image);
				holder.textView=(TextView)convertView.findViewById(R.id.lable);
				convertView.setTag(holder);	
				
			}else{
				holder=(Holder)convertView.getTag();
			}
			OperationBean item=datas.get(position);
			holder.textView.setText(item.getName());
			String type=item.getType();
			// Types "10" to "15" each pick their own icon; any other value, including null, falls
			// back to flow_back, the same icon as "13".
			if("10".equals(type)){
				holder.image.setImageResource(R.drawable.flow_delete);
			}else if("11".equals(type)){
				holder.image.setImageResource(R.drawable.flow_pause);
			}else if("12".equals(type)){
				holder.image.setImageResource(R.drawable.flow_on);
			}else if("13".equals(type)){
				holder.image.setImageResource(R.drawable.flow_back);
			}else if("14".equals(type)){
				holder.image.setImageResource(R.drawable.flow_guidang);
			}else if("15".equals(type)){
				holder.image.setImageResource(R.drawable.flow_shouhui);
			}else{
				holder.image.setImageResource(R.drawable.flow_back);
			}  
			return convertView;
		}
		
	}
}
