/*
 * Binds a list of people, stored as string maps, to rows with a name, a letter header, an avatar
 * and a checkbox, and saves each row's selection both in the row map and through SQLTransaction.
 * getView builds each row from `dataList` and its neighbours: the letter header appears where the
 * first pinyin letter changes, and the underline only where the next row shares that letter. A tap
 * on a row flips its "selected" value and notifies `mHandler`. When the "isSingleSelecte"
 * preference is on, the tap first clears every other selection, in memory and through
 * SQLTransaction.
 */
package com.calvivik.view.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.HrMainActivity;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class HRListAdapter extends BaseAdapter {
    private HrMainActivity mActivity;
    /**
     * Rows shown by the list; all positions, counts and neighbour lookups in getView use this
     * list.
     */
    private ArrayList<Map<String, String>> dataList;
    /**
     * Larger row set that is only written by updateSingle, which clears "selected" on every map in
     * it during single-select taps.
     */
    private ArrayList<Map<String, String>> allDataList;

    public ArrayList<Map<String, String>> getDataList() {
        return dataList;
    }

    public void setDataList(ArrayList<Map<String, String>> dataList) {
        this.dataList = dataList;
    }

    public ArrayList<Map<String, String>> getAllDataList() {
        return allDataList;
    }

    public void setAllDataList(ArrayList<Map<String, String>> allDataList) {
        this.allDataList = allDataList;
    }

    private LayoutInflater layoutInflater;
    /**
     * 句柄传递数据的指针
     */
    private Handler mHandler;
    // 加载图片
    private ImageLoader mImageLoader;

    /**
     * Passed as the busy flag to each ImageLoader.DisplayImage call made by later getView passes;
     * setFlagBusy updates it.
     */
    private boolean mBusy = false;

    public HRListAdapter(HrMainActivity mActivity, Handler mHandler,
            ArrayList<Map<String, String>> dataList, ArrayList<Map<String, String>> allDataList) {
        this.mActivity = mActivity;
        this.layoutInflater = LayoutInflater.from(mActivity);
        this.mHandler = mHandler;
        // 加载图片
        this.mImageLoader = ImageLoader.getInstance(mActivity);

        // A null argument leaves the field unset, so getCount reports 0 until a setter supplies a
        // list.
        if (dataList != null) {
            this.dataList = dataList;
        }

        if (allDataList != null) {
            this.allDataList = allDataList;
        }

    }

    public int getCount() {
        // 通讯录集合不等于空时,返回集合的大小
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * With no list this returns the position itself as a boxed Integer rather than a row map.
     */
    public Object getItem(int position) {
        // 通讯录集合不等于空时,返回元素对象
        return dataList == null ? position : dataList.get(position);
    }

    public long getItemId(int position) {
        // 索引ID
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // 导入布局并赋值给convertview
            convertView = layoutInflater.inflate(R.layout.hr_list_item, null);
            holder = new ViewHolder();

            holder.checkBox = (ImageView) convertView
                    .findViewById(R.id.check_box);
            holder.firstCharHintTextView = (TextView) convertView
                    .findViewById(R.id.text_first_char_hint);
            holder.nameTextView = (TextView) convertView
                    .findViewById(io.rong.imkit.R.id.user_name);
            holder.userFace = (ImageView) convertView
                    .findViewById(R.id.user_face);
            holder.paddingView = convertView.findViewById(R.id.padding_view);
            holder.underLine = convertView.findViewById(R.id.under_line);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Map<String, String> p = dataList.get(position);
        holder.nameTextView.setText(p.get("Name"));

        // The header letter is the first char of "PYName", with '#' for null or blank names. Row 0
        // compares against '#', so it shows a header unless its own name is blank. For example,
        // previous "zhang" and current "li" give 'z' against 'l', so "L" is shown.
        final int pre = position - 1;
        char currenFirstChar = '#';
        char preFirstChar = '#';
        if (pre >= 0) {
            preFirstChar = (dataList.get(pre).get("PYName") != null && dataList
                    .get(pre).get("PYName").trim().length() > 0) ? dataList
                    .get(pre).get("PYName").charAt(0) : '#';
        }
        currenFirstChar = (p.get("PYName") != null && p.get("PYName").trim()
                .length() > 0) ? p.get("PYName").charAt(0) : '#';
        if (currenFirstChar != preFirstChar) {
            holder.firstCharHintTextView.setVisibility(View.VISIBLE);
            holder.firstCharHintTextView.setText(String.valueOf(
                    currenFirstChar).toUpperCase(Locale.getDefault()));
        } else {
            holder.firstCharHintTextView.setVisibility(View.GONE);
        }

        // The underline shows only when the next row starts with the same letter, so it separates
        // entries within a letter group; the last row never shows it.
        final int nextId = position + 1;
        if (nextId < dataList.size()) {
            char nextFirstChar = '#';
            if (nextId >= 0) {
                nextFirstChar = (dataList.get(nextId).get("PYName") != null && dataList
                        .get(nextId).get("PYName").trim().length() > 0) ? dataList
                        .get(nextId).get("PYName").charAt(0) : '#';
            }
            if (currenFirstChar != nextFirstChar) {
                holder.underLine.setVisibility(View.GONE);
            } else {
                holder.underLine.setVisibility(View.VISIBLE);
            }
        } else {
            holder.underLine.setVisibility(View.GONE);
        }

        // Every row except the last shows the padding view.
        if (position < dataList.size() - 1) {
            holder.paddingView.setVisibility(View.VISIBLE);
        } else {
            holder.paddingView.setVisibility(View.GONE);
        }

        if ("1".equals(p.get("selected"))) {
            holder.checkBox.setImageResource(R.drawable.check_box_selected);
        } else {
            holder.checkBox.setImageResource(R.drawable.check_box_unselected);
        }

        // The placeholder is set first so that a recycled row never keeps the previous person's
        // avatar while the new one loads, or when there is no URL.
        holder.userFace.setImageResource(R.drawable.widget_dface_loading);
        if (p.get("HeaderURL") != null
                && p.get("HeaderURL").trim().length() > 0) {
            // The download address comes from the server address with "client" swapped for
            // "downloadpic", plus url and thumbnail=1 query values. For example, a base ending in
            // client.do becomes downloadpic.do?url=<HeaderURL>&thumbnail=1.
            String address = Constants.serverAdd.replace("client",
                    "downloadpic");
            address = address + "?url=" + p.get("HeaderURL")
                    + "&thumbnail="
                    + "1";
            mImageLoader.DisplayImage(address, holder.userFace, mBusy);

        }
        final ImageView checkBox = holder.checkBox;
        final ImageView iView = holder.userFace;
        // The listener captures this row's map and checkbox; since getView sets a new listener on
        // every bind, a recycled view always acts on the row it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The select path sends message 1000 with arg2 0, then empty message 1001. The
                // deselect path sends 1000 with arg2 1.
                if (!("1".equals(p.get("selected")))) {
                    if (iView != null) {
                        Message message = new Message();
                        message.what = 1000;
                        message.arg2 = 0;
                        mHandler.sendMessage(message);
                        mHandler.sendEmptyMessage(1001);

                    }
                    // In single-select mode, the order is: clear the full list in memory, reset
                    // every person in the database, clear the first selected row of the visible
                    // list, then refresh. The tapped row is marked afterwards.
                    if (EMobileApplication.mPref.getBoolean("isSingleSelecte",
                            false)) {
                        updateSingle();
                        SQLTransaction.getInstance().resetPeopleUnseletect();// 更新所有的为未选中
                        int last = getLastSelected();
                        if (last != -1) {
                            dataList.get(last).put("selected", "0");
                        }
                        notifyDataSetChanged();
                    }
                    // The activity counter is advanced twice per selection, and the value after
                    // the second increment is saved as the selection order. For example, a counter
                    // of 4 becomes 6, and "6" is stored.
                    mActivity.selectOrderIndex++;
                    SQLTransaction.getInstance().updateHrmResource(
                            p.get("ID"),
                            "1",
                            (++mActivity.selectOrderIndex) + "");
                    p.put("selected", "1");
                    checkBox.setImageResource(R.drawable.check_box_selected);

                } else {
                    // Deselecting writes "0" both to the row map and through updateHrmResource,
                    // with no order argument.
                    p.put("selected", "0");
                    SQLTransaction.getInstance().updateHrmResource(p.get("ID"),
                            "0");
                    checkBox.setImageResource(R.drawable.check_box_unselected);

                    Message message = new Message();
                    message.what = 1000;
                    message.arg2 = 1;
                    mHandler.sendMessage(message);

                }
            }
        });

        return convertView;
    }

    public void setFlagBusy(boolean mBusy) {
        this.mBusy = mBusy;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Index of the first row marked "1", or -1 when no row is selected.
     */
    private int getLastSelected() {
        int m = -1;
        for (int i = 0; i < dataList.size(); i++) {
            if ("1".equals(dataList.get(i).get("selected"))) {
                m = i;
                break;
            }
        }
        return m;
    }

    /**
     * Only allDataList is cleared here; the database and the visible list are handled by the
     * caller, onClick.
     */
    private void updateSingle() {
        for (int i = 0; i < allDataList.size(); i++) {
            allDataList.get(i).put("selected", "0");
        }
    }

    /**
     * Clears only the in-memory flags of the visible rows. It neither refreshes the list nor
     * touches the database, so callers must call notifyDataSetChanged themselves.
     */
    public void setAllUnselect() {
        for (int i = 0; i < dataList.size(); i++) {
            dataList.get(i).put("selected", "0");
        }
    }

    static class ViewHolder {
        public ImageView checkBox;
        public TextView firstCharHintTextView;
        public View paddingView;
        public View underLine;
        public TextView nameTextView;
        public ImageView userFace;
    }
}
