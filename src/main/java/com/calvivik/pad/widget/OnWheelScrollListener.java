package com.calvivik.pad.widget;

import com.calvivik.view.widget.WheelView;

/**
 * 滑轮滚动事件侦听器接口
 * 
 */
public interface OnWheelScrollListener {
	/**
	 * 滚动开始
	 * 
	 * @param wheel 滑轮视图
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * 滚动结束
	 *
	 * @param wheel 滑轮视图
	 */
	void onScrollingFinished(WheelView wheel);
}
