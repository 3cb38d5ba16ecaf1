/*
 * Shows a dropdown list of strings under a title TextView and keeps one row highlighted as
 * current. The constructor inflates work_flow_menu_pop, binds the inner PopAdapter to its
 * ListView, and sets up a focusable window that outside touches close. showAsDropDown centers the
 * window under the anchor, refreshes the rows and switches the title's arrow to the up drawable. A
 * row click reports its index to the listener, records it as current and dismisses the window,
 * which restores the down arrow. PopAdapter reads itemList directly, so this class and the caller
 * share the same list.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.common.DensityUtil;

import java.util.ArrayList;

public class WorkflowMenuPop implements AdapterView.OnItemClickListener {
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	private PopAdapter popAdapter;
	private ListView listView;
	/**
	 * This is the position of the highlighted row. It starts at the first row and changes only
	 * through onItemClick.
	 */
	private int current = 0;
	private OnItemClickListener listener;
	private ArrayList<String> itemList;
	private TextView titleTextView;
	private int statusBarHeight;
	private Context context;

	/**
	 * The strings list must be non-null, because the adapter reads its size and entries on every
	 * layout pass.
	 */
	public WorkflowMenuPop(final Context context, TextView titleTextViwe, ArrayList<String> strings) {
		this.context = context;
		this.titleTextView = titleTextViwe;
		this.itemList = strings;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.work_flow_menu_pop, null);

		listView = (ListView) view.findViewById(R.id.listView);

		popAdapter = new PopAdapter();
		listView.setAdapter(popAdapter);
		listView.setOnItemClickListener(this);

		int height = listView.getMeasuredHeight() * itemList.size() + DensityUtil.dip2px(context, 60) + statusBarHeight;
		// The window width is fixed at 210dp, and its height wraps the list content.
		popupWindow = new PopupWindow(view, DensityUtil.dip2px(context, 210), LayoutParams.WRAP_CONTENT);
		// 正着无响应touch事件
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// 去除popupwindow的边框阴影,点击空白处弹出框消失，否则返回键才有效。
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		// This runs on every dismissal, including outside touches, so the title always returns to
		// the down arrow with 10dp of padding.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				Drawable img_off = context.getResources().getDrawable(R.drawable.flow_title_down);
				img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
				titleTextView.setCompoundDrawables(null, null, img_off, null);
				titleTextView.setCompoundDrawablePadding(DensityUtil.dip2px(context, 10));
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// current is updated only when a listener is set. Without one, a click closes the menu but
		// leaves the highlight where it was.
		if (listener != null) {
			listener.onItemClick(position);
			current = position;
		}
		dismiss();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void showAsDropDown(View v) {
		int width = context.getResources().getDimensionPixelSize(R.dimen.work_center_top_pop_width);
		int absOffset = context.getResources().getDimensionPixelSize(R.dimen.pop_offset)
				+ context.getResources().getDimensionPixelSize(R.dimen.pop_norrow)
				- context.getResources().getDimensionPixelSize(R.dimen.pop_line_size);
		// The x offset centers the window on the anchor and then shifts it 20 px further left; for
		// example, a 300 px window on a 100 px anchor gives -100 - 20 = -120. The y offset lifts
		// the window by absOffset.
		popupWindow.showAsDropDown(v, -(width - v.getWidth()) / 2 - 20, -absOffset);
		popupWindow.update();
		// The rows are rebuilt so that the highlight matches the latest value of current.
		if (popAdapter != null) {
			popAdapter.notifyDataSetChanged();
		}
		Drawable img_off = context.getResources().getDrawable(R.drawable.flow_title_up);
		img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
		titleTextView.setCompoundDrawables(null, null, img_off, null);
		titleTextView.setCompoundDrawablePadding(DensityUtil.dip2px(context, 10));
	}

	/**
	 * dismiss() triggers the dismiss listener set in the constructor, which sets the same drawable
	 * again and also adds its padding.
	 */
	public void dismiss() {
		popupWindow.dismiss();
		Drawable img_off = context.getResources().getDrawable(R.drawable.flow_title_down);
		img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
		titleTextView.setCompoundDrawables(null, null, img_off, null);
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
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled row reuses the ViewHolder stored in its tag. A new row is inflated without a
		 * parent.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.pomenu_item, null);
				viewHolder = new ViewHolder();
				view.setTag(viewHolder);
				viewHolder.groupItem = (TextView) view.findViewById(R.id.textView);
				viewHolder.layout = view.findViewById(R.id.layout);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.groupItem.setText(itemList.get(position));
			if (current == position) {
				viewHolder.groupItem.setTextColor(Color.WHITE);
				viewHolder.layout.setBackgroundResource(getLayoutBackgroudId(position, true));
			} else {
				viewHolder.groupItem.setTextColor(Color.parseColor("#505050"));
				viewHolder.layout.setBackgroundResource(getLayoutBackgroudId(position, false));
			}
			return view;
		}

		/**
		 * Chooses the corner shape by position: a single item gets full corners, the first row
		 * gets top corners, the last row bottom corners and middle rows none. The select variants
		 * are used for the current row. For example, with 3 items, unselected position 2 gives
		 * pop_connner_bottom.
		 */
		private int getLayoutBackgroudId(int position, boolean isselect) {
			int res = 0;
			if (isselect) {
				if (position == 0 && position == itemList.size() - 1) {
					res = R.drawable.pop_connner_select;
				} else if (position == 0) {
					res = R.drawable.pop_connner_top_select;
				} else if (position == itemList.size() - 1) {
					res = R.drawable.pop_connner_bottom_select;
				} else {
					res = R.drawable.pop_connner_none_select;
				}
			} else {
				if (position == 0 && position == itemList.size() - 1) {
					res = R.drawable.pop_connner;
				} else if (position == 0) {
					res = R.drawable.pop_connner_top;
				} else if (position == itemList.size() - 1) {
					res = R.drawable.pop_connner_bottom;
				} else {
					res = R.drawable.pop_connner_none;
				}
			}
			return res;
		}

		private final class ViewHolder {
			TextView groupItem;
			View layout;
		}
	};

	public interface OnItemClickListener {
		/**
		 * The index is the clicked row's position in itemList.
		 */
		void onItemClick(int index);
	}
}
