/*
 * Turns a tree of Node objects into a flat ListView of people, with indented rows, expand and
 * collapse icons, checkboxes and avatars. The constructor flattens the tree depth-first into
 * allsCache, and setExpandLevel and filterNode rebuild the visible list alls from it. Tapping a
 * selectable leaf toggles its checked state, stores it through SQLTransaction and tells the
 * Handler with message what 1000. Tapping any other row expands or collapses it. Selecting a
 * person also flies a copy of the avatar from the row toward the selected-people button, and the
 * Handler message is sent when that flight ends.
 */
package com.calvivik.pad.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.CommonGroupActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.Node;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * 上下级人员适配器  人力资源
 *
 * @see android.widget.ListView
 * @see android.widget.ListAdapter
 */

public class OrganizationAdapter extends BaseAdapter {
    private LayoutInflater lif;//ListItem加载器
    private Handler mHandler;
    private Activity mActivity;

    /**
     * allsCache holds every node in tree order and is filled once in the constructor. alls is the
     * subset shown, so every position passed to this adapter indexes alls, not allsCache.
     */
    private List<Node> allsCache = new ArrayList<Node>();//缓存
    private List<Node> alls = new ArrayList<Node>();//显示在列表里的节点
    private boolean hasCheckBox = true;//是否需要复选框
    private int expandedIcon = -1;//扩展图标
    private int collapsedIcon = -1;//压缩图标
    /**
     * Passed to ImageLoader.DisplayImage for row avatars and changed only through setFlagBusy.
     */
    private boolean mBusy = false;// 异步加载缓存图片，标志为
    private ImageLoader mImageLoader;//图片加载器
    /**
     * The flight overlays are added to the window's decor view so they draw above the list.
     */
    private ViewGroup rootView;//头像动画层容器
    /**
     * Looked up when the adapter is built, so the activity's layout has to contain selected_text
     * by then, because setAnim reads its window position.
     */
    private TextView selectedButton;//已选人员按钮
    /**
     * Durations are in milliseconds. The first stage takes 300 and the second 500, so one flight
     * takes about 800.
     */
    private final int AnimationDuration = 500;
    private final int firstAnimationDuration = 300;

    /**
     * 递归添加节点及其子节点
     *
     * @param n
     */
    private void addNode(Node n) {
        // Pre-order: a parent is added before its children. For root A with children B (child C)
        // and D, both lists become A, B, C, D.
        try {
            if (n == null)
                return;
            if (alls != null)
                alls.add(n);
            if (allsCache != null)
                allsCache.add(n);
            if (!n.isLeaf()) {//若为父节点
                for (int i = 0; i < n.getChildren().size(); i++) {
                    addNode(n.getChildren().get(i));//递归添加
                }
            }
        } catch (Exception e) {
            // Each recursive call catches its own exceptions, so a failure in one subtree still
            // lets later siblings be added.
            e.printStackTrace();
        }
    }

    /**
     * 选中或反选 节点
     *
     * @param n
     * @param checked
     */
    private void checkNode(Node n, boolean checked) {
        // Recursively sets the whole subtree to the same state; this needs getChildren() to return
        // a non-null list at every level.
        n.setChecked(checked);//设置checked
        for (int i = 0; i < n.getChildren().size(); i++) {
            checkNode(n.getChildren().get(i), checked);//递归设置子节点
        }
    }

    /**
     * 取得选定的列表
     *
     * @return
     */
    public List<Node> getSeletedNodes() {
        // Scans allsCache, so checked nodes hidden under collapsed parents are still returned.
        // Results come in tree order, not in the order they were picked.
        List<Node> rtlist = new ArrayList<Node>();
        for (int i = 0; i < allsCache.size(); i++) {
            Node n = allsCache.get(i);
            if (n.isChecked())//被选中
            {
                rtlist.add(n);
            }
        }
        return rtlist;
    }

    /**
     * 过滤多余节点，将其从alls中移去，并不从allsCached中移去
     */
    private void filterNode() {
        // Rebuilds alls from allsCache in tree order. Root nodes stay visible whatever their
        // parent state.
        alls.clear();
        for (int i = 0; i < allsCache.size(); i++) {
            Node n = allsCache.get(i);
            // 父节点折叠且自身不是根节点时，不显示
            if (n.isParentCollapsed() && !n.isRoot())
                continue;
            alls.add(n);
        }
    }

    /**
     * 初始化
     *
     * @param activity 所在的Activity
     * @param handler  接收已选人员变化消息的Handler
     * @param rootnode 根节点
     */
    public OrganizationAdapter(Activity activity, Handler handler, Node rootnode) {
        // Reads the decor view and the selected button here, so it must be called after the
        // activity's content view is set.
        this.mHandler = handler;
        this.mActivity = activity;
        mImageLoader = new ImageLoader(activity);
        rootView = (ViewGroup) activity.getWindow().getDecorView();
        selectedButton = (TextView) activity.findViewById(R.id.selected_text);
        lif = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//取得ListItem Inflater
        addNode(rootnode);
    }

    /**
     * 设置是否需要出现复选框
     *
     * @param check
     */
    public void setCheckBox(boolean check) {
        hasCheckBox = check;
    }

    public void setExpandedCollapsedIcon(int expandedicon, int collapsedericon) {
        expandedIcon = expandedicon;
        collapsedIcon = collapsedericon;
    }

    /**
     * 加载级次:显示级次不大于level的节点，并展开级次小于level的节点
     *
     * @param level
     */
    public void setExpandLevel(int level) {
        // Sets the expanded flags directly instead of going through filterNode. With level 1,
        // level-0 nodes are shown expanded, level-1 nodes are shown collapsed, and level 2 and
        // deeper are hidden.
        alls.clear();
        for (int i = 0; i < allsCache.size(); i++) {
            Node n = allsCache.get(i);
            if (n.getLevel() > level)
                continue;
            if (n.getLevel() < level) {
                n.setExpanded(true);
            } else {
                n.setExpanded(false);
            }
            alls.add(n);
        }
        this.notifyDataSetChanged();//数据集变化后,通知adapter
    }

    /**
     * 扩展和压缩下级节点
     *
     * @param position
     */
    public void ExpandOrCollapse(int position) {

        // Position indexes alls. A leaf does nothing; otherwise its flag flips and filterNode
        // recomputes which descendants are visible.
        Node n = alls.get(position);
        if (n != null && !n.isLeaf()) {//若不为leaf
            n.setExpanded(!n.isExpanded());
            filterNode();
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return alls.size();
    }

    public Object getItem(int position) {
        return alls.get(position);
    }

    public long getItemId(int position) {
        return position;//返回position本身
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the row's ViewHolder when the list passes back a recycled view, which avoids
        // repeated findViewById calls.
        ViewHolder holder = null;
        if (convertView == null) {//之前没有生成过
            convertView = lif.inflate(R.layout.organization_list_item, null);//生成adapter使用的view
            holder = new ViewHolder();
            holder.chbSelect = (ImageView) convertView.findViewById(R.id.chbSelect);//选中框
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);//头像icon
            holder.tvText = (TextView) convertView.findViewById(R.id.tvText);//姓名
            holder.ivExEc = (ImageView) convertView.findViewById(R.id.ivExEc);//展开/折叠的图标
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each visual property is set in both branches because a recycled row still shows whatever
        // the previous node set.
        Node n = alls.get(position);//每一个节点对象
        if (n != null) {
            //CheckBox是否被选中
            if (n.isChecked())
                holder.chbSelect.setBackgroundResource(R.drawable.check_box_selected);
            else
                holder.chbSelect.setBackgroundResource(R.drawable.check_box_unselected);

            //自定义图标
            if (n.getIcon() == -1)
                holder.ivIcon.setVisibility(View.GONE);
            else {
                holder.ivIcon.setVisibility(View.VISIBLE);
                holder.ivIcon.setImageResource(n.getIcon());//有图标就使用自定义图标
            }

            //展开与关闭
            if (n.isLeaf())//如果是子节点，将文件夹的图标隐去即可
                holder.ivExEc.setVisibility(View.GONE);
            else {//若不为叶子节点
                holder.ivExEc.setVisibility(View.VISIBLE);//将文件夹的图片显示出来
                if (n.isExpanded()) {//如果是展开的
                    if (expandedIcon != -1)
                        holder.ivExEc.setImageResource(expandedIcon);//就设置为展开的图标
                } else {
                    if (collapsedIcon != -1)
                        holder.ivExEc.setImageResource(collapsedIcon);//否则就设为闭合的图标
                }
            }
            // Only when the node and the adapter both allow checkboxes are the avatar and checkbox
            // shown. The placeholder replaces any custom icon set above, and a network image
            // replaces it if the node has a head URL.
            if (n.hasCheckBox() && hasCheckBox) {
                holder.ivIcon.setImageResource(R.drawable.widget_dface_loading);//默认头像
                if (n.getHeadUrl() != null
                        && n.getHeadUrl().trim().length() > 0) {
                    // The image URL swaps "client" for "downloadpic" in the server address, then
                    // appends the head URL and thumbnail=1. setAnim builds the same URL.
                    String temp = Constants.serverAdd.replace("client",
                            "downloadpic");
                    temp += "?url=" + n.getHeadUrl() + "&thumbnail=1";//加载自定义头像
                    mImageLoader.DisplayImage(temp, holder.ivIcon, mBusy);//是否是忙滚动状态
                }
                holder.chbSelect.setVisibility(View.VISIBLE);//选中框可以显示
                holder.ivIcon.setVisibility(View.VISIBLE);//头像可以显示
            } else {
                holder.chbSelect.setVisibility(View.GONE);//不需要复选框时,将选中框隐藏
                holder.ivIcon.setVisibility(View.GONE);//将头像设置为不显示
                // Rows without a checkbox hide both images, and only the first row gets the house
                // picture in the expand slot.
                if (position == 0) {
                    holder.ivExEc.setImageResource(R.drawable.house);//自定义图标
                    holder.ivExEc.setVisibility(View.VISIBLE);
                }
            }
            holder.tvText.setText(n.getText());//节点的名称
            // Indentation is 35 px per level in pixels, so a level-2 node gets 70 px of left
            // padding.
            convertView.setPadding(n.getLevel() * 35, 3, 3, 3);//设置缩进
            // A new listener is made on every bind, holding this row's views and position. It
            // reads alls at click time, so alls must not change between a bind and a click without
            // a refresh.
            convertView.setOnClickListener(new ConverViewListener(holder.ivIcon, holder.chbSelect, position));
        }
        return convertView;//返回产生的view
    }

    public class ViewHolder {
        ImageView chbSelect;//选择器
        ImageView ivIcon;//头像icon
        TextView tvText;//姓名
        ImageView ivExEc;//展开折叠
    }

    public void setFlagBusy(boolean busy) {
        mBusy = busy;
    }

    class ConverViewListener implements View.OnClickListener {
        ImageView userFace;//头像
        ImageView checkBox;
        int index;

        /**
         * 自定义点击监听器
         *
         * @param im       ImageView  头像icon
         * @param checkBox CheckBox选中框
         * @param position position本身
         */
        public ConverViewListener(ImageView im, ImageView checkBox, int position) {
            this.userFace = im;
            this.checkBox = checkBox;
            this.index = position;
        }

        public void onClick(View v) {//点击人员时，给父类发送消息
            Node n = alls.get(index);
            // Only leaves with a checkbox toggle selection; a tap on any other row expands or
            // collapses it.
            if (n.isLeaf() && n.hasCheckBox()) {//叶子节点且包含checkbox
                if (!n.isChecked()) {//未被选中
                    // The animation runs only on selecting. For a new selection, the Handler is
                    // told when the flight ends, while deselecting notifies it at once.
                    if (userFace != null)//把当前的头像的位置和缩进当成参数传进去
                        setAnim(userFace, n.getLevel() * 35, index);
                    // The single-select preference is read again on every click, so a change takes
                    // effect without rebuilding the adapter.
                    boolean isSingleSelect = EMobileApplication.mPref.getBoolean("isSingleSelecte", false);//控制是否是单选
                    // In single-select mode, all people are first reset in the database. Then the
                    // first checked node in tree order is unchecked, and the list is redrawn
                    // before the new node is checked.
                    if (isSingleSelect) {//单选时先清除之前的选择
                        SQLTransaction.getInstance().resetPeopleUnseletect();
                        getLastSelected();//取消上一个选中的人员
                        notifyDataSetChanged();//刷新列表
                    }
                    checkBox.setBackgroundResource(R.drawable.check_box_selected);
                    // selectOrderIndex is pre-incremented, so each pick stores the next order
                    // number. If it was 4, the row is stored as "5" and the counter becomes 5.
                    SQLTransaction.getInstance().updateHrmResource(n.getValue(), "1", ++CommonGroupActivity.selectOrderIndex + "");
                } else {
                    //变为没有选中的状态
                    checkBox.setBackgroundResource(R.drawable.check_box_unselected);
                    SQLTransaction.getInstance().updateHrmResource(n.getValue(), "0");
                    Message message = new Message();
                    message.what = 1000;
                    message.arg2 = 0;
                    //通知父界面刷新已选人员
                    mHandler.sendMessage(message);
                }
                // The node's flag flips after the database write. The checkbox image was already
                // changed directly, so this row needs no adapter refresh.
                n.setChecked(n.isChecked() ? false : true);//点击一次改变一次状态

            } else {
                ExpandOrCollapse(index);//如果不是叶子节点,点击名称时就展开
            }
        }

    }

    /**
     * 取得用于加载网络图片缓存文件的对象
     *
     * @return ImageLoader对象
     */
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * 取消第一个已选中节点的选中状态
     */
    private void getLastSelected() {
        // Stops at the first checked node in allsCache, so at most one node is cleared per call.
        for (int i = 0; i < allsCache.size(); i++) {
            if (allsCache.get(i).isChecked()) {
                allsCache.get(i).setChecked(false);
                break;
            }
        }
    }

    private ViewGroup createAnimLayout() {
        // A full-window transparent layer is added to the decor view on each call and holds one
        // flying avatar.
        LinearLayout animLayout = new LinearLayout(mActivity);
        animLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        animLayout.setBackgroundResource(android.R.color.transparent);
        rootView.addView(animLayout);
        return animLayout;
    }

    private View addViewToAnimLayout(final ViewGroup parent, final View view,
                                     int[] location) {
        // The 64x64 copy is placed by margins equal to the row avatar's window coordinates, so it
        // starts on top of the original.
        int x = location[0];
        int y = location[1];
        parent.addView(view);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(64, 64);
        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * n is the row's indentation in pixels (level × 35) and is subtracted from the target x. index
     * picks the node in alls whose avatar is copied.
     */
    private void setAnim(final View v, final int n, final int index) {
        Animation mScaleAnimation = new ScaleAnimation(0.8f, 0.1f, 0.8f, 0.1f,
                Animation.RELATIVE_TO_SELF, 0.01f, Animation.RELATIVE_TO_SELF,
                0.01f);
        mScaleAnimation.setDuration(AnimationDuration);
        mScaleAnimation.setFillAfter(true);

        int[] start_location = new int[2];
        v.getLocationInWindow(start_location);

        ImageView imageView = new ImageView(mActivity);
        if (alls.get(index).getHeadUrl() != null && alls.get(index).getHeadUrl().trim().length() > 0) {
            String temp = Constants.serverAdd.replace("client", "downloadpic");
            temp += "?url=" + alls.get(index).getHeadUrl() + "&thumbnail=1";
            mImageLoader.DisplayImage(temp, imageView, true);
        } else {
            imageView.setImageResource(R.drawable.widget_dface_loading);
        }
        final ViewGroup anim_mask_layout = createAnimLayout();
        final View view = addViewToAnimLayout(anim_mask_layout, imageView,
                start_location);
        int[] end_location = new int[2];
        selectedButton.getLocationInWindow(end_location);

        // Example: button at x 600, y 40, avatar at y 400 on a level-2 row gives endX = 600 − 70 =
        // 530 and endY = 40 − 400 = −360.
        int endX = end_location[0] - n;
        int endY = end_location[1] - start_location[1];
        // The second stage starts at (50, −80), where the first stage leaves the view, so the
        // motion has no jump between stages.
        Animation mTranslateAnimation = new TranslateAnimation(50, endX, -80,
                endY);
        mTranslateAnimation.setDuration(AnimationDuration);
        final AnimationSet mAnimationSet = new AnimationSet(false);
        mAnimationSet.setFillAfter(false);
        mAnimationSet.addAnimation(mScaleAnimation);
        mAnimationSet.addAnimation(mTranslateAnimation);
        // Both scale steps pivot near the view's top-left corner. The first goes from 1.0 to 0.8,
        // and the second continues from 0.8 to 0.1.
        Animation firstScaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f,
                0.8f, Animation.RELATIVE_TO_SELF, 0.01f,
                Animation.RELATIVE_TO_SELF, 0.01f);
        firstScaleAnimation.setDuration(firstAnimationDuration);
        firstScaleAnimation.setFillAfter(true);
        Animation firstAnimation = new TranslateAnimation(0, 50, 0, -80);
        firstAnimation.setDuration(firstAnimationDuration);
        firstAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Chaining through onAnimationEnd makes the second stage start only after the 300
                // ms first stage finishes.
                view.startAnimation(mAnimationSet);
            }
        });
        AnimationSet firstAnimationSet = new AnimationSet(false);
        firstAnimationSet.setFillAfter(false);
        firstAnimationSet.addAnimation(firstAnimation);
        firstAnimationSet.addAnimation(firstScaleAnimation);
        view.startAnimation(firstAnimationSet);
        // This listener can be attached after the first stage has started, because the translate
        // it watches only runs in the second stage.
        mTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The same message is sent on deselect, so the parent refreshes the
                // selected-people display the same way for both.
                Message message = new Message();
                message.what = 1000;
                message.arg2 = 0;
                mHandler.sendMessage(message);
                view.clearAnimation();
                // The flying copy is removed once the Handler message is sent, leaving the overlay
                // layer empty.
                anim_mask_layout.removeAllViews();
            }
        });
    }


}
