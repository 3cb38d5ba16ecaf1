/*
 * Shows recent chat contacts from string maps as rows with an avatar, the name, and
 * department/subcompany text. Tapping a row asks the hosting WorkCenterPadActivity to open a
 * contact history fragment in the right pane, passing the contact's loginid.
 */
package com.calvivik.view.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.Map;

/**
 * 通讯录界面适配器
 */
public class HistoryContactAdapter extends BaseAdapter {
    private ArrayList<Map<String, String>> dataList;

    public ArrayList<Map<String, String>> getDataList() {
        return dataList;
    }

    public void setDataList(ArrayList<Map<String, String>> dataList) {
        this.dataList = dataList;
    }

    private Fragment mFragment;
    private LayoutInflater layoutInflater;
    // 加载图片
    private ImageLoader mImageLoader;

    private boolean mBusy = false;

    /**
     * The fragment must already be attached, because its activity is used at once to get the
     * inflater and the ImageLoader. Later clicks also cast that activity to WorkCenterPadActivity.
     */
    public HistoryContactAdapter(ArrayList<Map<String, String>> dataList,
            Fragment activity) {

        this.dataList = dataList;
        mFragment = activity;
        layoutInflater = LayoutInflater.from(activity.getActivity());
        // 加载图片
        mImageLoader = ImageLoader.getInstance(activity.getActivity());
    }

    @Override
    public int getCount() {
        // 通讯录界面的大小，也就是联系人好友数量
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Unlike getCount, this has no null guard; it needs a non-null list and a position within it.
     */
    @Override
    public Object getItem(int position) {
        // 返回联系人元素对象
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // 索引ID
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // listview对象准备画图的时候使用啦
        ViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.history_cotact_item,
                    null);

            holder = new ViewHolder();
            holder.userFace = (ImageView) convertView
                    .findViewById(R.id.head_image);
            holder.firstTextView = (TextView) convertView
                    .findViewById(R.id.first_textview);
            holder.secondeTextView = (TextView) convertView
                    .findViewById(R.id.second_textview);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Map<String, String> personMap = dataList.get(position);

        // Rows with a non-blank "HeaderURL" load a thumbnail from the server address with "client"
        // replaced by "downloadpic", plus url and thumbnail=1 query values. Other rows get the
        // placeholder image.
        if (personMap.get("HeaderURL") != null
                && personMap.get("HeaderURL").trim().length() > 0) {
            String address = Constants.serverAdd.replace("client",
                    "downloadpic");
            address = address + "?url=" + personMap.get("HeaderURL")
                    + "&thumbnail="
                    + "1";
            mImageLoader.DisplayImage(address, holder.userFace, mBusy);
        } else {
            holder.userFace.setImageResource(R.drawable.widget_dface_loading);
        }

        holder.firstTextView.setText(personMap.get("Name"));

        // Missing map values are joined as the text "null", so a row without a department shows
        // "null/<SubCompanyName>".
        holder.secondeTextView.setText(personMap.get("DepartmentName") + "/"
                + personMap.get("SubCompanyName"));

        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // The bundle carries the row's loginid and chat type 7. addFragment receives it
                // with the code "12", the target "12,WeChatContactHistoryFragment" and the
                // R.id.right container.
                Bundle bundle = new Bundle();
                bundle.putString("loginid", personMap.get("loginid"));
                bundle.putInt("chatType", 7);

                ((WorkCenterPadActivity) mFragment
                .getActivity()).addFragment(
                        "12", "", "", "", "12,WeChatContactHistoryFragment",
                        R.id.right, false, bundle);

            }
        });

        return convertView;
    }

    /**
     * The flag is read on the next getView pass and forwarded to DisplayImage; it does not affect
     * rows already bound.
     */
    public void setFlagBusy(boolean mBusy) {
        this.mBusy = mBusy;
    }

    static class ViewHolder {
        public ImageView userFace;
        public TextView firstTextView;
        public TextView secondeTextView;

    }

}
