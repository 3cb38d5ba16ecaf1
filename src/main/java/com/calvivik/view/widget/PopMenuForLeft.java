/*
 * Shows a popup list like the other menu in this package, but it inflates popmenu_left, takes its
 * width from dimension resources, places itself relative to the Activity's center view, and uses
 * navigation-bar arrow images on the title. The constructor wires the list to its inner adapter,
 * measures once to size the window and installs dismiss handling. showAsDropDown opens the popup,
 * and a row tap, a tap on top_view or dismiss closes it. The item list passed in is shared by
 * reference with the adapter, so changes through addItems or getItemList need adapterDataChanged
 * to re-bind.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.ScreenInfo;
import com.calvivik.view.common.DensityUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PopMenuForLeft implements AdapterView.OnItemClickListener {
	private Context context;
	private TextView titleTextView;
	private ArrayList<Map<String, String>> itemList;
	private LayoutInflater inflater;
	private ListView listView;
	private PopAdapter popAdapter;
	private PopupWindow popupWindow;
	/**
	 * Highlighted row, initially the first.
	 */
	private int current=0;
	private OnItemClickListener listener;
	private int statusBarHeight=0;
	public interface OnItemClickListener {
		public void onItemClick(int position);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(listener != null) {
			listener.onItemClick(position);
			current = position;
		}
		dismiss();
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * context must be an Activity, because it is cast for screen info, for the window frame and,
	 * later, for findViewById.
	 */
	public PopMenuForLeft(Context context, TextView titleTextView,
			ArrayList<Map<String, String>> itemList) {
		this.context = context;
		this.titleTextView = titleTextView;
		
		this.itemList = itemList;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popmenu_left, null);
		
		
		this.listView = (ListView) view.findViewById(R.id.listView);
		this.popAdapter = new PopAdapter();
		listView.setAdapter(popAdapter);
		listView.setOnItemClickListener(this);
		// A zero spec means unspecified, so the measured height is the list's natural height,
		// which the sizing below treats as one row's height.
		listView.measure(0, 0);
		
		// Tapping the top_view area closes the menu.
		view.findViewById(R.id.top_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		//获取屏幕信息
		ScreenInfo screenInfo = new ScreenInfo((Activity) context);
		// 用于获取状态栏的高度。首先定义一个矩形对象
		Rect frame = new Rect();
		((Activity) context).getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);// 此方法将应用程序可视窗口的坐标放到frame中, 但在初始化的时候调用，遗憾的是返回0
		
		statusBarHeight = frame.top;

		/**
		 * 初始化时调用时，状态栏高度返回0，因此，我们直接通过反射，用系统资源[内部类R.status_bar_height]获得状态栏高度
		 **/
		if (statusBarHeight == 0) {
			// On any reflection failure the trace is printed, and statusBarHeight stays 0.
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = context.getResources()
						.getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Height is row height times item count, plus 70dp, with no status bar term, capped at
		// half the screen height. For example, 40px rows, 6 items and 140px for 70dp give 380,
		// which is kept under the 400px cap of an 800px screen; 12 items give 620, which is cut to
		// 400.
		int height = listView.getMeasuredHeight() * itemList.size()
				+ DensityUtil.dip2px(context, 70);
		
		if(height >= screenInfo.getHeightPixels()/2)
			height = screenInfo.getHeightPixels()/2;
		
		// Width is the mid_pane dimension minus twice list_min_height; with 400px and 48px that is
		// 304px.
		int width = context.getResources().getDimensionPixelSize(R.dimen.mid_pane) - context.getResources().getDimensionPixelSize(R.dimen.list_min_height)*2 ;
		popupWindow = new PopupWindow(view, width,
				height);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		// A touch outside closes the popup; the transparent background is set so that this
		// dismissal takes effect.
		popupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0);
		popupWindow.setBackgroundDrawable(dw);
		
		// Restores the down arrow on any dismissal, including those that bypass dismiss().
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Drawable img_off = context.getResources().getDrawable(
						 R.drawable.navigationbar_arrow_down);
				img_off.setBounds(0, 0, img_off.getMinimumWidth(),
						img_off.getMinimumHeight());
				titleTextView.setCompoundDrawables(null, null, img_off, null);
			}
		});
	}

	/**
	 * Only appends to the shared list, so call adapterDataChanged to rebuild the rows. The window
	 * height is not recomputed.
	 */
	public void addItems(ArrayList<Map<String, String>> items) {
		this.itemList.addAll(items);
	}
	
	public void showAsDropDown(View v) {
		// The view passed in is replaced. The popup is always anchored to the activity's
		// R.id.center view, which must exist.
		v = ((Activity) context).findViewById(R.id.center);
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// The x offset is twice the center view's screen x, and y is its screen y. Both count from
		// the window's top-left because gravity is 0. A center view at (150, 96) puts the popup at
		// (300, 96).
		int width = location[0]*2;
		popupWindow.showAtLocation(v, 0, width, location[1]);
		popupWindow.update();
		// The up arrow marks the open state until a dismissal swaps it back.
		Drawable img_off = context.getResources().getDrawable(
				R.drawable.navigationbar_arrow_up);
		img_off.setBounds(0, 0, img_off.getMinimumWidth(),
				img_off.getMinimumHeight());
		titleTextView.setCompoundDrawables(null, null, img_off, null);
	}

	public void dismiss() {
		popupWindow.dismiss();
		Drawable img_off = context.getResources().getDrawable(R.drawable.navigationbar_arrow_down);
		img_off.setBounds(0, 0, img_off.getMinimumWidth(),
				img_off.getMinimumHeight());
		titleTextView.setCompoundDrawables(null, null, img_off, null);
	}

	/**
	 * Rebinds every visible row from the item list and current, which also refreshes the highlight
	 * after a tap.
	 */
	public void adapterDataChanged() {
		this.popAdapter.notifyDataSetChanged();
	}

	public ArrayList<Map<String, String>> getItemList() {
		return itemList;
	}

	private final class PopAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int id) {
			// Positions serve as ids.
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated once and its two TextViews are cached in a ViewHolder tag;
			// recycled rows reuse the holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pomenu_item, null);
				holder = new ViewHolder();

				holder.groupItem = (TextView) convertView
						.findViewById(R.id.textView);
				holder.groupCount = (TextView) convertView
						.findViewById(R.id.count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.groupItem.setText(itemList.get(position).get("Name"));
			// A non-blank count is wrapped in parentheses, so "12" becomes "(12)". A blank or
			// absent count clears the field so recycled rows show no old value.
			if (!StringUtils.isBlank(itemList.get(position).get("count")))
				holder.groupCount.setText("("
						+ itemList.get(position).get("count") + ")");
			else
				holder.groupCount.setText("");

			// The selected row's text is white and the others use gray.
			if (current == position) {
				holder.groupItem.setTextColor(Color.WHITE);
				holder.groupCount.setTextColor(Color.WHITE);
			} else {
				holder.groupCount.setTextColor(Color.parseColor("#505050"));
				holder.groupItem.setTextColor(Color.parseColor("#505050"));
			}
			convertView.setBackgroundResource(getLayoutBackgroudId(position,
					current == position));

			return convertView;

		}

		/**
		 * The drawable follows the row's place and selection. With 1 item selected, row 0 gets
		 * pop_connner_select; with 4 items, an unselected row 1 gets pop_connner_none; a selected
		 * first row of several gets pop_connner_top_select.
		 */
		private int getLayoutBackgroudId(int position, boolean isSelect) {
			int layoutId = 0;
			if (isSelect)
				if (position == 0 && position == itemList.size() - 1)
					layoutId = R.drawable.pop_connner_select;
				else if (position == 0)
					layoutId = R.drawable.pop_connner_top_select;
				else if (position == itemList.size() - 1)
					layoutId = R.drawable.pop_connner_bottom_select;
				else
					layoutId = R.drawable.pop_connner_none_select;
			else if (position == 0 && position == itemList.size() - 1)
				layoutId = R.drawable.pop_connner;
			else if (position == 0)
				layoutId = R.drawable.pop_connner_top;
			else if (position == itemList.size() - 1)
				layoutId = R.drawable.pop_connner_bottom;
			else
				layoutId = R.drawable.pop_connner_none;

			return layoutId;

		}

		private final class ViewHolder {
			TextView groupItem;
			TextView groupCount;
		}
	}
}
