/*
 * Builds a horizontal row of channel radio buttons from userChannelList and keeps it in step with
 * a drag-grid popup that lists the same channels. reSetRadioButtons rebuilds the row inside the
 * subclass's group view and tracks the selection in curIndex. Clicking a button moves the check,
 * asks the subclass to replace the shown fragment by channel id, and scrolls the row. showPop
 * opens the grid over a given view, and choosing a cell clicks the matching button. changeChannels
 * relabels the buttons after the list changes and writes the list to storage under
 * getStringChannelsID().
 */
package com.calvivik.view.base;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;

import com.calvivik.pad.R;
import com.calvivik.view.adapter.DragAdapter;
import com.calvivik.view.bean.ChannelItem;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.widget.DocHorizontalScrollView;
import com.calvivik.view.widget.DragGrid;
import com.calvivik.view.widget.RadioButtonWithBottomBG;

import java.util.ArrayList;

public abstract class DocDragBaseFragment extends DocBaseFragment{
	
	protected DocHorizontalScrollView scrollView;
	/**
	 * One button per entry of userChannelList, in the same order, so index i in both refers to the
	 * same channel.
	 */
	protected ArrayList<RadioButtonWithBottomBG> rbtns;
	protected ArrayList<ChannelItem> userChannelList;
	/**
	 * Index of the selected channel in both rbtns and userChannelList; starts at 0.
	 */
	public int curIndex;
	
	public DocDragBaseFragment(){
		
	}
	
	public DocDragBaseFragment(OnClickSearchListener onClickSearchListener) {
		super(onClickSearchListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	/**
	 * 频道类型的id
	 */
	public abstract String getStringChannelsID();

	/**
	 * 更新fragment
	 */
	public abstract void replaceFragment(String id);
	
	/**
	 * reSetRadioButtons calls this with R.id.doc_cap_group and casts the result to LinearLayout.
	 */
	public abstract View docGroupView(int id);
	
	/**
	 * Built on the first showPop call and reused; its width stays that of the first anchor view.
	 */
	private PopupWindow topPopupWindow;// 顶部弹出框
	private DragAdapter userAdapter;
	/**
	 * 弹出顶部弹框；
	 */
	protected void showPop(View view) {
		
		if (topPopupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View pview = layoutInflater.inflate(R.layout.doc_capital_pop, null);

			// Width matches the anchor view; height wraps the grid.
			topPopupWindow = new PopupWindow(pview,view.getWidth(), LayoutParams.WRAP_CONTENT);
			
			pview.findViewById(R.id.doc_capital_top).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					topPopupWindow.dismiss();
				}
			});

			DragGrid userGridView = (DragGrid) pview.findViewById(R.id.userGridView);
			userGridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long arg3) {
					// Choosing the current cell does nothing and leaves the popup open. Otherwise
					// the old button is unchecked and the new one clicked, which runs its listener
					// to switch the fragment and scroll the row. Then curIndex is set again and
					// the popup closes.
					if (curIndex != position) {
						rbtns.get(curIndex).setChecked(false);// 取消原值
						rbtns.get(position).performClick();
						curIndex = position;
						rbtns.get(curIndex).setChecked(true);
						topPopupWindow.dismiss();// 消失
					}
				}
			});

			userAdapter = new DragAdapter(DocDragBaseFragment.this, userChannelList);
			
			userGridView.setAdapter(userAdapter);

			topPopupWindow.setFocusable(true);
			topPopupWindow.setTouchable(true);
			topPopupWindow.setOutsideTouchable(true);
			topPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		}else{
			// When reused, the adapter is pointed at userChannelList only if its list is null or
			// empty, then refreshed.
			if(userAdapter.getChannnelLst()==null||userAdapter.getChannnelLst().size()==0){
				userAdapter.setChannelList(userChannelList);
			}
			userAdapter.notifyDataSetChanged();
		}
		
		int[] location = new int[2];
		view.getLocationOnScreen(location);// 获取在整个屏幕内的绝对坐标
		topPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0],location[1]);
		topPopupWindow.update();
	}

	// 自动修正位置
	private void autoScroll() {
		if (scrollView != null) {
			int length = scrollView.computeHorizontalScrollRange();
			int itemWidth = length / rbtns.size();
			int pos = itemWidth * curIndex;
		}

	}
	/**
	 * Container for the channel row, looked up once through docGroupView and reused on every
	 * rebuild.
	 */
	private LinearLayout parent;
	/**
	 * 改变频道信息
	 */
	public void changeChannels() {
		// Needs rbtns to hold at least as many buttons as userChannelList has entries. Custom
		// channels show their stored name. Other names are looked up as string resource names in
		// the app package.
		if (userChannelList != null) {
			for (int i = 0; i < userChannelList.size(); i++) {
				ChannelItem item = userChannelList.get(i);
				if (item.isCustom()) {
					rbtns.get(i).setText(item.getName());
				} else {
					rbtns.get(i).setText(
							getResources()
									.getString(
											getResources()
													.getIdentifier(
															item.getName(),
															"string",
															getActivity()
																	.getPackageName())));
				}
				// Every button is unchecked first, and then only curIndex is checked, so exactly
				// one stays selected.
				rbtns.get(i).setChecked(false);
			}
			rbtns.get(curIndex).setChecked(true);
			// Saves the updated list under the subclass's channel key.
			ObjectToFile.writeObject(userChannelList, getStringChannelsID());
		}
	}
	/**重置通道*/
	protected void reSetRadioButtons() {
		// Each rebuild starts from an empty list and an empty container, so buttons never pile up
		// across calls.
		if(rbtns==null){
			rbtns=new ArrayList<RadioButtonWithBottomBG>();
		}
		rbtns.clear();
		if(parent==null){
			parent=(LinearLayout)docGroupView(R.id.doc_cap_group);
		}
		parent.removeAllViews();
		for (int i = 0; i < userChannelList.size(); i++) {
				// Stops once the activity is gone or finishing, because inflating views and
				// looking up resources need it; isDestroyed exists only from API 17, hence the
				// version check.
				if(getActivity()==null||getActivity().isFinishing()||(Build.VERSION.SDK_INT>=17&&getActivity().isDestroyed())){
					break;
				}
				RadioButtonWithBottomBG rbtBg = (RadioButtonWithBottomBG) LayoutInflater.from(getActivity()).inflate(R.layout.doc_captical_radiobtn, null);
				if(userChannelList.get(i).isCustom()){
					rbtBg.setText(userChannelList.get(i).getName());
				}else{
					rbtBg.setText(getResources().getString(getResources().getIdentifier(
							userChannelList.get(i).getName(), "string", getActivity().getPackageName())));
				}
				LayoutParams params=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
				// Fixed 35 px horizontal padding; each button wraps its label and fills the row's
				// height.
				rbtBg.setPadding(35, 0, 35, 0);
				parent.addView(rbtBg, params);
				rbtns.add(rbtBg);
				final int index=i;
				rbtBg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if(curIndex!=index){
							// Skips the switch if curIndex points past a shorter, rebuilt button
							// list.
							if(rbtns.size()>curIndex){
								rbtns.get(curIndex).setChecked(false);
								curIndex=index;
								rbtns.get(curIndex).setChecked(true);
								replaceFragment(userChannelList.get(curIndex).getId());
								if (scrollView != null) {
									// Scroll offset is the sum of the measured widths of the
									// buttons left of the new one. With widths 120, 90 and 150,
									// clicking the fourth button scrolls to 360 px, placing it at
									// the row's left edge.
									int leftlength=0;
									for(int m=0;m<curIndex;m++){
										leftlength+=rbtns.get(m).getMeasuredWidth();
									}
									scrollView.scrollTo(leftlength, 0);
								}
							}
							
						}
						
					}
				});
		}
		// Checks curIndex again after a rebuild if that index still exists; if the list became
		// shorter, no button is checked.
		if(rbtns.size()>curIndex){
			rbtns.get(curIndex).setChecked(true);// 给指定位置赋值；
		}
	}

}
