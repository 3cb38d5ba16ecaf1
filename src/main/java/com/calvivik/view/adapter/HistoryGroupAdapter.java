/*
 * Shows chat groups from ChatGroupBean objects, one row each, with a title and a set of member
 * avatars. getView sets the title from the subject or the group name, then displayHeaders picks an
 * avatar layout by how many header URLs the group has. Tapping a row passes the whole bean,
 * serialized into a Bundle, to the hosting WorkCenterPadActivity, which opens a group history
 * fragment in the right pane.
 */
package com.calvivik.view.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.ChatGroupBean;

import java.util.ArrayList;

public class HistoryGroupAdapter extends BaseAdapter {
    private ArrayList<ChatGroupBean> dataList;
    private LayoutInflater layoutInflater;
    private Fragment mFragment;

    /**
     * The fragment must be attached, since its activity provides the inflater and the shared
     * ImageLoader. mImageLoader is declared lower in the class but is assigned here.
     */
    public HistoryGroupAdapter(ArrayList<ChatGroupBean> dataList,
            Fragment activity) {
        this.dataList = dataList;
        mFragment = activity;
        this.layoutInflater = LayoutInflater.from(activity.getActivity());
        // 加载图片
        mImageLoader = ImageLoader.getInstance(activity.getActivity());
    }

    public ArrayList<ChatGroupBean> getDataList() {
        return dataList;
    }

    public void setDataList(ArrayList<ChatGroupBean> dataList) {
        this.dataList = dataList;

    }

    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * No null guard, unlike getCount; the list must be set and the position in range.
     */
    public Object getItem(int position) {
        return dataList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    // 加载图片
    private ImageLoader mImageLoader;

    private boolean mBusy = false;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.group_chat_item, null);
            holder = new ViewHolder();
            holder.userFace1 = (ImageView) convertView
                    .findViewById(R.id.head_image1);
            holder.userFace2 = (ImageView) convertView
                    .findViewById(R.id.head_image2);
            holder.userFace3 = (ImageView) convertView
                    .findViewById(R.id.head_image3);
            holder.userFace4 = (ImageView) convertView
                    .findViewById(R.id.head_image4);
            holder.bottomHeadLayout = (LinearLayout) convertView
                    .findViewById(R.id.bottom_header_layout);
            holder.firstTextView = (TextView) convertView
                    .findViewById(R.id.first_textview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChatGroupBean chatGroupBean = dataList.get(position);

        // getSubject must not be null, because it is trimmed before the blank check.
        if(chatGroupBean.getSubject().trim().length()>0) {
            holder.firstTextView.setText(chatGroupBean.getSubject());
        } else {
            // With a blank subject, the text before the group name's last "|||" is shown. For
            // example, "Team|||42" shows "Team". A name without it is shown whole.
            String orginalName = org.apache.commons.lang3.StringUtils.substringBeforeLast(
                    chatGroupBean.getGroupName(), "|||");
            holder.firstTextView.setText(orginalName);
        }
        displayHeaders(holder, position);

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The bean goes into the bundle under "room" with chat type 8. The fragment
                // reached through addFragment gets the full group rather than an id.
                Bundle bundle = new Bundle();
                bundle.putSerializable("room", chatGroupBean);
                bundle.putInt("chatType", 8);

                ((WorkCenterPadActivity) mFragment
                .getActivity()).addFragment(
                        "12", "", "", "",
                        "12,WeChatHistoryGroupFragment", R.id.right, false,
                        bundle);

            }
        });

        return convertView;
    }

    static class ViewHolder {
        public ImageView userFace1;
        public ImageView userFace2;
        public ImageView userFace3;
        public ImageView userFace4;
        public LinearLayout bottomHeadLayout;
        public TextView firstTextView;
    }

    /**
     * Chooses a layout by the number of URLs. 0 hides both top avatars and the bottom row; 1 shows
     * userFace1 alone; 2 shows only the bottom row, using userFace3 and userFace4. Three or more
     * show userFace2 plus the bottom row, and only the first three URLs are used, so a five-member
     * list shows URLs 0, 1 and 2.
     */
    private void displayHeaders(ViewHolder holder, int position) {
        ArrayList<String> urls = dataList.get(position).getHeaderUrls();
        switch (urls.size()) {
        case 0:
            holder.userFace1.setVisibility(View.GONE);
            holder.userFace2.setVisibility(View.GONE);
            holder.bottomHeadLayout.setVisibility(View.GONE);

            break;

        case 1:
            holder.userFace1.setVisibility(View.VISIBLE);
            holder.userFace2.setVisibility(View.GONE);
            holder.bottomHeadLayout.setVisibility(View.GONE);
            // URLs are passed to DisplayImage as they are, with no server prefix, unlike the
            // contact adapters.
            mImageLoader.DisplayImage(urls.get(0), holder.userFace1, mBusy);
            break;
        case 2:
            holder.userFace1.setVisibility(View.GONE);
            holder.userFace2.setVisibility(View.GONE);
            holder.bottomHeadLayout.setVisibility(View.VISIBLE);
            mImageLoader.DisplayImage(urls.get(0), holder.userFace3, mBusy);
            mImageLoader.DisplayImage(urls.get(1), holder.userFace4, mBusy);

            break;
        default:
            holder.userFace1.setVisibility(View.GONE);
            holder.userFace2.setVisibility(View.VISIBLE);
            holder.bottomHeadLayout.setVisibility(View.VISIBLE);
            mImageLoader.DisplayImage(urls.get(0), holder.userFace2, mBusy);
            mImageLoader.DisplayImage(urls.get(1), holder.userFace3, mBusy);
            mImageLoader.DisplayImage(urls.get(2), holder.userFace4, mBusy);

            break;
        }

    }

}
