/*
 * Drives the guide arrow shown beside the work-center menu list. The constructor decides once
 * whether the arrow is needed, by comparing the total height of all items with the list's height;
 * if not needed the arrow is hidden, otherwise it becomes its own click target. onScroll swaps the
 * arrow between up and down images and records the jump direction in shouldToTop, which onClick
 * uses to scroll to the last or first item.
 */
package com.calvivik.view.listener;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvivik.pad.R;

/**
 * @categery 监听器 类，用于处理 工作中心-菜单栏 滚动监听 的业务逻辑
 */
public class WorkCenterLeftOnScrollListener implements AbsListView.OnScrollListener,View.OnClickListener{

	private ListView listView;
	private ImageView imageView;
	private int dataSize;
	private Context context;
	private boolean shouldShowGuid;
	private boolean shouldToTop;
	
	public WorkCenterLeftOnScrollListener(Context context,ListView listView,ImageView imageView,int size) {
		this.context = context;
		this.listView = listView;
		this.imageView = imageView;
		this.dataSize = size;
		int itemHight = context.getResources().getDimensionPixelSize(R.dimen.work_center_head_hight);
		// For example, a 60 px item height and 10 items give 600 px, and a list height of 500 px
		// turns the guide on. Before layout getHeight() returns 0, so the guide is always shown
		// then.
		if ((itemHight * size) >= listView.getHeight()) {
			shouldShowGuid = true;
		}
		
		if (!shouldShowGuid) {
			this.imageView.setVisibility(View.GONE);
		}else{
			this.imageView.setOnClickListener(this);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (shouldShowGuid) {
			// The arrow points up only while the last item is visible; otherwise it points down.
			if (view.getLastVisiblePosition() == (totalItemCount - 1)) {
				this.imageView.setImageResource(R.drawable.work_center_left_mune_guid_up);
				shouldToTop = false;
			} else {
				this.imageView.setImageResource(R.drawable.work_center_left_mune_guid_down);
				shouldToTop = true;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (shouldToTop) {
			// dataSize comes from the constructor and is not updated if the list later grows or
			// shrinks.
			listView.setSelection(dataSize - 1);
		}else{
			listView.setSelection(0);
		}
	}

}
