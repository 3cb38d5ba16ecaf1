/*
 * Wraps a PopupWindow around a ListView that shows a caller's adapter, for use as a dropdown list.
 * Both constructors find the list by R.id.listView inside a supplied or inflated layout, bind the
 * adapter and build the window. The second constructor also computes a height that is capped at
 * half the screen. Callers then attach an item listener, show the window anchored to a view or at
 * a location, and dismiss it. On every dismissal, a TextView registered through setTextView gets
 * the down-arrow drawable on its right side.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.ScreenInfo;
import com.calvivik.view.common.DensityUtil;

import java.lang.reflect.Field;

public class WorkCenterPopWindow implements PopupWindow.OnDismissListener {
	private onDismissListener onDismissListener;

	public interface onDismissListener {
		void onDismiss();
	}

	private ListView listView;
	private PopupWindow popupWindow;
	private BaseAdapter adapter;
	private Context context;
	private TextView textView;

	/**
	 * The width argument is a dimension resource id, not pixels, and is resolved to pixels below.
	 * The window height wraps its content.
	 */
	public WorkCenterPopWindow(Context context, BaseAdapter adapter, View customView, int width) {
		this.context = context;
		this.adapter = adapter;
		listView = (ListView) customView.findViewById(R.id.listView);
		listView.setAdapter(this.adapter);
		listView.setFocusableInTouchMode(true);
		listView.setFocusable(true);
		int widthDimen = context.getResources().getDimensionPixelSize(width);
		popupWindow = new PopupWindow(customView, widthDimen, LayoutParams.WRAP_CONTENT);
		// The window is given a background drawable, like the one in WorkflowMenuPop, so that the
		// outside-touch setting applied in the show methods can close it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOnDismissListener(this);
	}

	/**
	 * The context must be an Activity, because it is cast to read the visible display frame and to
	 * build ScreenInfo.
	 */
	public WorkCenterPopWindow(Context context, BaseAdapter adapter, int resource, int width) {
		this.context = context;
		this.adapter = adapter;
		View view = LayoutInflater.from(context).inflate(resource, null);
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(this.adapter);
		listView.setFocusableInTouchMode(true);
		listView.setFocusable(true);
		// The list is measured with a zero spec, and the measured height is then multiplied by the
		// item count below as if it were one row.
		listView.measure(0, 0);
		Rect frame = new Rect();
		((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		// A zero top offset triggers a reflective lookup of the dimension. If that lookup throws,
		// the stack trace is printed and the height stays 0.
		if (statusBarHeight == 0) {
			try {
				// 使用反射，从源码中得到statusBar_Height属性
				Class<?> aClass = Class.forName("com.android.internal.R$dimen");
				Object object = aClass.newInstance();
				Field field = aClass.getField("status_bar_height");
				int id = Integer.parseInt(field.get(object).toString());
				statusBarHeight = context.getResources().getDimensionPixelSize(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ScreenInfo screenInfo = new ScreenInfo((Activity) context);
		// Example: a 25 px status bar, a 48 px measured row, 5 items and 32dp resolving to 64 px
		// give 25 + 240 + 64 = 329.
		int height = statusBarHeight + (listView.getMeasuredHeight() * adapter.getCount())
				+ DensityUtil.dip2px(context, 32);
		int height_max = screenInfo.getHeightPixels() / 2;
		// The height is capped at half the screen height, so a long list scrolls inside the window
		// instead of growing past it.
		if (height >= height_max) {
			height = height_max;
		}
		int widthDimen = context.getResources().getDimensionPixelSize(width);
		popupWindow = new PopupWindow(view, widthDimen, height);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOnDismissListener(this);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener itemListener) {
		listView.setOnItemClickListener(itemListener);
	}

	public void notifityData() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void showAsDropDown(View v) {
		showAsDropDown(v, 0, 0);
	}

	/**
	 * Focus and outside touch are switched on after showing, and update() applies those flag
	 * changes to the window that is already visible.
	 */
	public void showAsDropDown(View v, int x, int y) {
		popupWindow.showAsDropDown(v, x, y);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}

	public void showAtLocation(View v, int gravity, int x, int y) {
		popupWindow.showAtLocation(v, gravity, x, y);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	/**
	 * This runs on every dismissal, whether from an outside touch or from dismiss().
	 */
	@Override
	public void onDismiss() {
		if (textView != null) {
			Drawable img_off = context.getResources().getDrawable(R.drawable.navigationbar_arrow_down);
			img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
			textView.setCompoundDrawables(null, null, img_off, null);
		}
	}

	/**
	 * This is optional. While it is null, dismissal leaves every view unchanged.
	 */
	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setOnDismissListener(onDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

}
