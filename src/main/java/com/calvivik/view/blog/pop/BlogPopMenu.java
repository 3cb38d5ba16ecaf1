/*
 * Drop-down list popup tied to a title TextView, used to pick one entry from a list of maps with a
 * "name" key and an optional "count" key. The field current holds the highlighted index:
 * PopAdapter reads it when drawing rows and onItemClick updates it. The title's right-hand arrow
 * switches to the up image when the popup is shown and back to the down image whenever it closes.
 * The list passed in is kept by reference, so addItems and getItemList work on the caller's own
 * list.
 */
package com.calvivik.view.blog.pop;

import android.content.Context;
import android.graphics.Color;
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
import com.calvivik.view.common.DensityUtil;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BlogPopMenu implements AdapterView.OnItemClickListener {

    private ArrayList<Map<String, String>> itemList;
    private LayoutInflater inflater;
    private Context context;
    private PopupWindow popupWindow;
    private ListView listView;
    private PopAdapter popAdapter;
    private BlogPopMenuOnItemClickListener listener;
    /**
     * Starts at 0, so the first row is highlighted before any selection is made.
     */
    private int current = 0;
    private int statusBarHeight;
    private TextView titleTextView;

    public BlogPopMenu(Context context, ArrayList<Map<String, String>> itemList, TextView textView) {
        this.context = context;
        titleTextView = textView;
        this.itemList = itemList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.blog_pop_menu, null);
        listView = (ListView) contentView.findViewById(R.id.listView);
        popAdapter = new PopAdapter();
        listView.setAdapter(popAdapter);
        listView.setOnItemClickListener(this);

        popupWindow = new PopupWindow(contentView,
                DensityUtil.dip2px(context,210), ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));

        // Covers closes that do not go through dismiss(), such as a tap outside, so the arrow is
        // reset on every close.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable img_off = context.getResources().getDrawable(R.drawable.flow_title_down);
                img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
                titleTextView.setCompoundDrawables(null, null, img_off, null);
            }
        });


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Tapping the row that is already highlighted only closes the popup. The index moves only
        // when a listener is set; without one the highlight stays on the old row, even though the
        // adapter is refreshed.
        if (current != position) {
            if (listener != null) {
                listener.onItemClick(position);
                current = position;

            }
            if (popAdapter != null) {
                popAdapter.notifyDataSetChanged();
            }
        }
        dismiss();
    }

    public void setBlogPopMenuOnItemClickListener(
            BlogPopMenuOnItemClickListener listener) {
        this.listener = listener;
    }

    public interface BlogPopMenuOnItemClickListener {
        public void onItemClick(int position);
    }

    /**
     * Appends without refreshing the list; call adapterDataChanged afterwards so the new rows
     * appear in an open popup.
     */
    public void addItems(ArrayList<Map<String, String>> itemList) {
        this.itemList.addAll(itemList);
    }

    @SuppressWarnings("deprecation")
    public void showAsDropDown(View anchor) {
        // Centers the popup on the anchor horizontally, then shifts it 20 px further left: a 300
        // px popup over a 100 px anchor gives -(300-100)/2-20 = -120. The negative vertical offset
        // lifts the popup by pop_offset plus pop_norrow minus pop_line_size.
        int PopWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.work_center_top_pop_width);
        int offset = context.getResources().getDimensionPixelSize(
                R.dimen.pop_offset)
                + context.getResources().getDimensionPixelSize(
                R.dimen.pop_norrow)
                - context.getResources().getDimensionPixelSize(
                R.dimen.pop_line_size);
        popupWindow.showAsDropDown(anchor, -(PopWidth - anchor.getWidth()) / 2 -20 , -offset);
        popupWindow.update();

        // Refreshing on every show makes the highlight follow current, even if the items changed
        // while the popup was hidden.
        if (popAdapter != null) {
            popAdapter.notifyDataSetChanged();
        }

        Drawable img_off = context.getResources().getDrawable(R.drawable.flow_title_up);
        img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
        titleTextView.setCompoundDrawables(null, null, img_off, null);
    }

    /**
     * Closes the window and sets the down arrow; the dismiss listener then sets the same arrow
     * again.
     */
    public void dismiss() {
        popupWindow.dismiss();
        Drawable img_off = context.getResources().getDrawable(R.drawable.flow_title_down);
        img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
        titleTextView.setCompoundDrawables(null, null, img_off, null);
    }

    public void adapterDataChanged() {
        popAdapter.notifyDataSetChanged();
    }

    private final class PopAdapter extends BaseAdapter {

        public int getCount() {
            return itemList.size();
        }

        public Object getItem(int position) {
            return itemList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pomenu_item, null);
                holder = new ViewHolder();
                holder.groupItem = (TextView) convertView
                        .findViewById(R.id.textView);
                holder.groupCount = (TextView) convertView
                        .findViewById(R.id.count);
                holder.layout = convertView.findViewById(R.id.layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The count appears in brackets only when it is not blank: "5" gives "(5)", while
            // null, empty or whitespace clears the text. Rows are recycled, so both branches must
            // set the text.
            holder.groupItem.setText(itemList.get(position).get("name"));
            if (!StringUtils.isBlank(itemList.get(position).get("count"))) {
                holder.groupCount.setText("(" + itemList.get(position).get("count") + ")");
            } else {
                holder.groupCount.setText("");
            }
            // ### 选中 改变字体颜色
            if (current == position) {
                holder.groupItem.setTextColor(Color.WHITE);
                holder.groupCount.setTextColor(Color.WHITE);
                holder.layout.setBackgroundResource(getLayoutBackgroudId(
                        position, true));
            } else {
                // Both branches set the colors and the background, because a recycled row may
                // still carry the other state.
                holder.groupCount.setTextColor(Color.parseColor("#505050"));
                holder.groupItem.setTextColor(Color.parseColor("#505050"));
                holder.layout.setBackgroundResource(getLayoutBackgroudId(
                        position, false));
            }

            return convertView;
        }

        private final class ViewHolder {
            TextView groupItem;
            TextView groupCount;
            View layout;
        }

        @SuppressWarnings("deprecation")
        private int getLayoutBackgroudId(int position, boolean selected) {
            if (selected) {
                if (position == 0 && position == itemList.size() - 1) {
                    return R.drawable.pop_connner_select;
                } else if (position == 0) {
                    return R.drawable.pop_connner_top_select;
                } else if (position == itemList.size() - 1) {
                    return R.drawable.pop_connner_bottom_select;
                } else {
                    return R.drawable.pop_connner_none_select;
                }
            } else {
                if (position == 0 && position == itemList.size() - 1) {
                    return R.drawable.pop_connner;
                } else if (position == 0) {
                    return R.drawable.pop_connner_top;
                } else if (position == itemList.size() - 1) {
                    return R.drawable.pop_connner_bottom;
                } else {
                    return R.drawable.pop_connner_none;
                }
            }
        }
    }

    /**
     * Returns the same list object the menu displays, so changes made through it also need
     * adapterDataChanged.
     */
    public ArrayList<Map<String, String>> getItemList() {
        return itemList;
    }
}
