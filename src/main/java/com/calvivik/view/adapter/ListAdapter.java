/*
 * Adapts ListItem beans to page list rows, filling an icon, title, descriptions, hidden id fields,
 * optional extra text fields and markers for new and preloaded items. Icon addresses are built
 * from Constants.serverAdd in one of three ways, chosen by the flag given at construction and by
 * the shape of the icon path. The busy flag for image loading comes from the swipe base class's
 * isSliding state at bind time.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.ListItem;
import com.calvivik.view.util.Constants;

import java.util.List;

public class ListAdapter extends SwipeBaseAdapter {
    private List<ListItem> listItemList;
    private LayoutInflater layoutInflater;
    private ImageLoader mImageLoader;

    /**
     * The flag argument picks how icon addresses are built (0 or any other value). defaultImageId
     * is the fallback shown for empty icon paths and passed to the image loader.
     */
    public ListAdapter(Context context, List<ListItem> list, ListView viewById,
            int defaultImageId, int flag, boolean needPara) {
        this.listItemList = list;
        layoutInflater = LayoutInflater.from(context);
        this.defaultImageId = defaultImageId;
        this.needPara = needPara;
        this.imageType = flag;
        mImageLoader = ImageLoader.getInstance(context);
    }

    private int defaultImageId = 0;
    /**
     * When false, getView never writes the para1 to para11 views.
     */
    private boolean needPara;
    private int imageType;

    class viewHolder {
        ImageView icon;
        TextView title;
        TextView desc;
        TextView desc1;
        TextView id;
        TextView scopeid;
        TextView modeleid;
        TextView para1;
        TextView para2;
        TextView para3;
        TextView para4;
        TextView para5;
        TextView para6;
        TextView para7;
        TextView para8;
        TextView para9;
        TextView para10;
        TextView para11;
        ImageView newtip;
        ImageView isPreLoaded;
        View paddingView;
    };

    /**
     * Appends to the list given at construction, so the caller's list grows too, and then
     * refreshes the view.
     */
    public void addAll(List addList) {
        listItemList.addAll(addList);
        notifyDataSetChanged();
    }

    /**
     * The list must be non-null here and in addAll; there is no null guard.
     */
    @Override
    public int getCount() {
        return listItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return listItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public synchronized View getView(int position, View view, ViewGroup viewGroup) {
        viewHolder holder;
        if (view == null) {
            holder = new viewHolder();
            view = layoutInflater.inflate(R.layout.page_list_item, null);
            holder.icon = (ImageView) view
                    .findViewById(R.id.page_list_item_icon);
            holder.title = (TextView) view
                    .findViewById(R.id.page_list_item_title);
            holder.desc = (TextView) view
                    .findViewById(R.id.page_list_item_desc);
            holder.desc1 = (TextView) view
                    .findViewById(R.id.page_list_item_desc1);
            holder.id = (TextView) view.findViewById(R.id.page_list_item_id);
            holder.scopeid = (TextView) view
                    .findViewById(R.id.page_list_item_scope);
            holder.modeleid = (TextView) view
                    .findViewById(R.id.page_list_item_module);
            holder.para1 = (TextView) view.findViewById(R.id.para1);
            holder.para2 = (TextView) view.findViewById(R.id.para2);
            holder.para3 = (TextView) view.findViewById(R.id.para3);
            holder.para4 = (TextView) view.findViewById(R.id.para4);
            holder.para5 = (TextView) view.findViewById(R.id.para5);
            holder.para6 = (TextView) view.findViewById(R.id.para6);
            holder.para7 = (TextView) view.findViewById(R.id.para7);
            holder.para8 = (TextView) view.findViewById(R.id.para8);
            holder.para9 = (TextView) view.findViewById(R.id.para9);
            holder.para10 = (TextView) view.findViewById(R.id.para10);
            holder.para11 = (TextView) view.findViewById(R.id.para11);
            holder.newtip = (ImageView) view.findViewById(R.id.newtip);
            holder.isPreLoaded = (ImageView) view
                    .findViewById(R.id.isPreload);
            holder.paddingView = view.findViewById(R.id.padding_view);
            view.setTag(holder);
        } else {
            holder = (viewHolder) view.getTag();
        }
        // Every row except the last shows the padding view.
        if (position < listItemList.size() - 1) {
            holder.paddingView.setVisibility(View.VISIBLE);
        } else {
            holder.paddingView.setVisibility(View.GONE);
        }

        if (needPara == true) {
            holder.para1.setText(listItemList.get(position).getPara1());
            holder.para2.setText(listItemList.get(position).getPara2());
            holder.para3.setText(listItemList.get(position).getPara3());
            holder.para4.setText(listItemList.get(position).getPara4());
            holder.para5.setText(listItemList.get(position).getPara5());
            holder.para6.setText(listItemList.get(position).getPara6());
            holder.para7.setText(listItemList.get(position).getPara7());
            holder.para8.setText(listItemList.get(position).getPara8());
            holder.para9.setText(listItemList.get(position).getPara9());
            holder.para10.setText(listItemList.get(position).getPara10());
            holder.para11.setText(listItemList.get(position).getPara11());
        }

        // Module "3" always uses the fixed notice icon and never loads from the server;
        // getModuleid must be non-null.
        if (listItemList.get(position).getModuleid().equals("3")) {// 公告栏目无图标问题
            holder.icon.setImageResource(R.drawable.icon_notic_defualt);
        } else {
            String imagePath = listItemList.get(position).getIconStr();
            if (!"".equals(imagePath)) {
                String address = null;
                // For type 0, a path containing both "download" and ".do" is treated as a relative
                // server path. "/client.do" is stripped from the base, the path is appended, and
                // then "&thumbnail=1". For example, a base ending "/client.do" with path
                // "/download.do?fileid=7" gives the base plus "/download.do?fileid=7&thumbnail=1".
                // Other type-0 paths go to downloadpic with url and thumbnail=1.
                if (imageType == 0) {
                    if (imagePath.indexOf("download") > -1
                            && imagePath.indexOf(".do") > -1) {
                        address = Constants.serverAdd.replace("/client.do", "");
                        address = address + imagePath + "&thumbnail=" + "1";
                    } else {
                        address = Constants.serverAdd.replace("client",
                                "downloadpic");
                        address = address + "?url=" + imagePath + "&thumbnail="
                                + "1";
                    }

                } else {
                    // Non-zero types treat the icon string as a file id:
                    // downloadpic?thumbnail=1&fileid=<iconStr>.
                    address = Constants.serverAdd.replace("client",
                            "downloadpic");
                    address = address + "?thumbnail=" + "1" + "&fileid="
                            + listItemList.get(position).getIconStr();
                }

                // isSliding() is read at bind time and passed as the busy flag, with
                // defaultImageId given to the loader.
                mImageLoader.DisplayImage(address, holder.icon, isSliding(),
                        defaultImageId);
            } else {
                holder.icon.setImageResource(defaultImageId);
            }
        }
        holder.title.setText(listItemList.get(position).getName());
        holder.desc.setText(listItemList.get(position).getDesc());
        holder.desc1.setText(listItemList.get(position).getDesc1());
        holder.id.setText(listItemList.get(position).getItemid());
        holder.scopeid.setText(listItemList.get(position).getScopeid());
        holder.modeleid.setText(listItemList.get(position).getModuleid());

        // Only the exact value "1" shows the new marker; null or any other value hides it.
        if (null != listItemList.get(position).getIsnew()
                && listItemList.get(position).getIsnew().equals("1")) {
            holder.newtip.setVisibility(View.VISIBLE);
        } else {
            holder.newtip.setVisibility(View.GONE);
        }
        if (listItemList.get(position).getIsPreLoaded()) {
            holder.isPreLoaded.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not
            // they are preloaded.
            holder.isPreLoaded.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
