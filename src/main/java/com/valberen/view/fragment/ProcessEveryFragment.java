/*
 * Displays a list of process nodes in a pinned-header expandable list. Each node is a group titled
 * with its name and count, and each person under it is a child row showing status, receive and
 * operation times, elapsed interval, and an avatar or name badge. The root view is inflated once
 * and kept in parent. onActivityCreated then builds the inner adapter from the list given to the
 * constructor, expands every group and records status 1 for each, or shows the no-data view when
 * the list is null or empty. The adapter builds each row once, caches it by position, and calls
 * back into getState, getStateColor, createDrawable and downLoadHeadImage to style status labels
 * and load avatars through the shared mImageLoader.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.ProcessResponse;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.PinnedHeaderExpandableListView;
import com.calvivik.view.widget.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessEveryFragment extends BaseFragment{

    public View parent;
    public PinnedHeaderExpandableListView listview;
    public ImageLoader mImageLoader;
    public RelativeLayout nodataView;
    /**
     * Process nodes to display. It is set only by the one-argument constructor, so it stays null
     * after the no-argument constructor and the no-data view is shown instead.
     */
    public List<ProcessResponse.ProcessStateItem> list;
    public ProcessStateDataAdapter adapter;
    public ProcessEveryFragment(){

    }
    /**
     * The system recreates fragments through the no-argument constructor, so a list passed here is
     * not restored after recreation; the lint check for that is suppressed.
     */
    @SuppressLint("ValidFragment")
	public ProcessEveryFragment(List<ProcessResponse.ProcessStateItem> list){
        this.list=list;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The root view is inflated once and kept in parent, so later calls reuse the same widgets
        // and initView runs only once.
        if (parent == null) {
            parent = inflater.inflate(R.layout.fragement_process_sum_count, container, false);
            initView();
        }

        // A view can have only one parent. If the kept view is still attached to an earlier
        // container it is detached first; otherwise the framework throws when it attaches the
        // returned view again.
        ViewGroup p = (ViewGroup)parent.getParent();
        if (p != null) {
            p.removeView(parent);
        }

        return parent;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so listview and nodataView are already bound by initView.
        if(list!=null&&list.size()!=0){
            // The pinned header is inflated against listview without being attached; its title is
            // filled in later by configureHeader.
            listview.setHeaderView(getActivity().getLayoutInflater().inflate(R.layout.process_state_headview, listview,false));
            adapter=new ProcessStateDataAdapter(getActivity(),list);
            listview.setAdapter(adapter);
            // Every group is opened at start and gets click status 1 in the adapter's
            // groupStatusMap; with three groups, positions 0, 1 and 2 are expanded and mapped to
            // 1.
            for(int i=0;i<adapter.getGroupCount();i++){
                listview.expandGroup(i);
                adapter.setGroupClickStatus(i,1);
            }
        }else{
            nodataView.setVisibility(View.VISIBLE);
        }

    }
    /**
     * 初始化控件
     */
    private void initView() {
        // nodataView and listview must be bound here before onActivityCreated uses them. The
        // default group indicator is cleared because group rows draw their own up/down flag.
        nodataView = (RelativeLayout) parent.findViewById(R.id.no_data_view);
        mImageLoader=new ImageLoader(getActivity());
        listview = (PinnedHeaderExpandableListView) parent.findViewById(R.id.listView);
        listview.setGroupIndicator(null);
    }

    @Override
    public View leftMenuId() {
        return null;
    }

    @Override
    public void updateMenu() {

    }

    @Override
    public void firstNotLoadedDestroy() {

    }

    /**
     * Adapter over the node list: groups are ProcessStateItem entries and children are the
     * ProcessStatePersonItem entries from each group's getList(). It also implements the
     * pinned-header callbacks that PinnedHeaderExpandableListView calls.
     */
    public class ProcessStateDataAdapter extends BaseExpandableListAdapter implements PinnedHeaderExpandableListView.HeaderAdapter {
        public ProcessStateDataAdapter(Context context, List<ProcessResponse.ProcessStateItem> list) {
            this.context = context;
            this.list = list;
            inflater = LayoutInflater.from(context);
        }
        /**
         * Group rows built so far, keyed by group position. Once a row is present it is returned
         * as is, so its title is not refreshed if the list changes later.
         */
        private HashMap<Integer, View> groupViewCache = new HashMap<Integer, View>();
        /**
         * Child rows keyed by the string group-child. For example, group 1 child 0 is stored under
         * "1-0", and the dash keeps "1-10" apart from "11-0".
         */
        private HashMap<String, View> childViewCache = new HashMap<String, View>();
        /**
         * Click status per group position, written by setGroupClickStatus.
         */
        private SparseIntArray groupStatusMap = new SparseIntArray();
        private Context context;
        private List<ProcessResponse.ProcessStateItem> list;
        private LayoutInflater inflater;

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group's getList() must be non-null; its size gives the child count.
            return list.get(groupPosition).getList().size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final ProcessResponse.ProcessStateItem entity = list.get(groupPosition);

            // The convertView offered by the list is not used. A row is inflated only the first
            // time its position is seen, and after that the cached view for that position is
            // returned.
            if (groupViewCache.get(groupPosition) == null){
                ViewHolder viewholder;
                viewholder=new ViewHolder();
                convertView = inflater.inflate(R.layout.process_state_big_item, null);
                viewholder.big_item_text=(TextView)convertView.findViewById(R.id.big_item_text);
                // The title is set only here, as node name followed by the count in parentheses; a
                // node named Review with count 3 shows Review(3).
                viewholder.big_item_text.setText(entity.getNodename()+"("+entity.getListcount()+")");
                groupViewCache.put(groupPosition,convertView);
                convertView.setTag(viewholder);
            }
            else{
                convertView=groupViewCache.get(groupPosition);
                ViewHolder tag=(ViewHolder) convertView.getTag();
            }
            // The flag is updated on every call, outside the cache branch, because the same cached
            // row is reused while the expanded state changes.
            ImageView flag=(ImageView)convertView.findViewById(R.id.flag);
            if(isExpanded){
                flag.setImageResource(R.drawable.flag_up);
            }
            else{
                flag.setImageResource(R.drawable.flag_down);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the positions themselves; see getGroupId and getChildId.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
            final ProcessResponse.ProcessStatePersonItem entity = list.get(groupPosition).getList().get(childPosition);
            // As with groups, each child row is built once per group-child key and reused
            // afterwards, so all the data binding below runs only on first display.
            if (childViewCache.get(groupPosition+"-"+childPosition) == null){
                ViewHolder viewholder;
                viewholder=new ViewHolder();
                convertView=inflater.inflate(R.layout.process_state_item, null);
                viewholder.operation_time=(TextView)convertView.findViewById(R.id.operation_time);
                viewholder.receiver_time=(TextView)convertView.findViewById(R.id.receive_time);
                viewholder.receiver_time2=(TextView)convertView.findViewById(R.id.receive_time2);
                viewholder.user_name=(TextView)convertView.findViewById(io.rong.imkit.R.id.user_name);
                viewholder.user_head=(RoundImageView)convertView.findViewById(R.id.user_head);
                viewholder.state=(TextView)convertView.findViewById(R.id.state_text);
                viewholder.head_textview=(TextView)convertView.findViewById(R.id.head_round_text);
                viewholder.consumingtime=(TextView)convertView.findViewById(R.id.time_consume_text);
                viewholder.time_consume=(TextView)convertView.findViewById(R.id.time_consume);
                //以下为双行展示时间的控件
                viewholder.operation_time_text=(TextView)convertView.findViewById(R.id.operation_time_text);
                viewholder.receiver_time_text2=(TextView)convertView.findViewById(R.id.receive_text2);
                viewholder.receiver_time2=(TextView)convertView.findViewById(R.id.receive_time2);
                viewholder.receiver_time_text=(TextView)convertView.findViewById(R.id.receive_text);
                viewholder.receiver_time2_below=(TextView)convertView.findViewById(R.id.receive_time2_below);
                viewholder.operation_time_below=(TextView)convertView.findViewById(R.id.operation_time_below);
                viewholder.receiver_time_below=(TextView)convertView.findViewById(R.id.receive_time_below);
                // The first element from getProcessData goes to the main line and the second to
                // the line below it.
                viewholder.receiver_time.setText(ActivityUtil.getProcessData(entity.getReveivedate())[0]);
                viewholder.receiver_time_below.setText(ActivityUtil.getProcessData(entity.getReveivedate())[1]);
                viewholder.user_name.setText(entity.getOperator());
                // getStateColor returns a color resource id, which is resolved here to the actual
                // color for the text; createDrawable outlines the label in the same color.
                viewholder.state.setTextColor(getResources().getColor(getStateColor(entity.getStatuscode())));
                createDrawable(viewholder.state,entity.getStatuscode());
                viewholder.state.setText(getState(entity.getStatuscode()));
                // An empty or missing interval hides both the label and the value. Otherwise the
                // label is made visible and the value gets the interval text.
                if(entity.getIntervel()==null||entity.getIntervel().length()==0||"".equals(entity.getIntervel())){
                    viewholder.consumingtime.setVisibility(View.INVISIBLE);
                    viewholder.time_consume.setVisibility(View.INVISIBLE);

                }else{
                    viewholder.consumingtime.setVisibility(View.VISIBLE);
                    viewholder.time_consume.setText(entity.getIntervel());

                }
                // The operation date must be non-null. A value containing a colon is split over
                // two lines. Any other value hides the operation fields and the first receive
                // fields, and shows the receive date in the alternate receive2 fields instead.
                if(entity.getOperatedate().contains(":")){
                    viewholder.operation_time.setText(ActivityUtil.getProcessData(entity.getOperatedate())[0]);
                    viewholder.operation_time_below.setText(ActivityUtil.getProcessData(entity.getOperatedate())[1]);
                }else{
                    viewholder.operation_time.setVisibility(View.INVISIBLE);
                    viewholder.operation_time_below.setVisibility(View.INVISIBLE);
                    viewholder.operation_time_text.setVisibility(View.INVISIBLE);
                    viewholder.receiver_time.setVisibility(View.INVISIBLE);
                    viewholder.receiver_time_below.setVisibility(View.INVISIBLE);
                    viewholder.receiver_time_text.setVisibility(View.INVISIBLE);
                    viewholder.receiver_time_text2.setVisibility(View.VISIBLE);
                    viewholder.receiver_time2.setVisibility(View.VISIBLE);
                    viewholder.receiver_time2_below.setVisibility(View.VISIBLE);
                    viewholder.receiver_time2.setText(ActivityUtil.getProcessData(entity.getReveivedate())[0]);
                    viewholder.receiver_time2_below.setText(ActivityUtil.getProcessData(entity.getReveivedate())[1]);

                }
                // Operator type "0" loads an avatar. The first row SQLTransaction returns for the
                // operator id supplies HeaderURL, and nothing is loaded if isNull rejects the id
                // or no row is found. Any other type hides the image and shows the operator name
                // in the round text view.
                if(entity.getOperatortype().equals("0")){
                    if (!ActivityUtil.isNull(entity.getOperatorid())) {
                        ArrayList<Map<String, String>> list = SQLTransaction.getInstance().getRecentListDataByUerId(entity.getOperatorid());
                        if (list != null && !list.isEmpty()) {
                            downLoadHeadImage(list.get(0).get("HeaderURL"),viewholder.user_head);
                        }
                    }
                }else{
                    viewholder.user_head.setVisibility(View.GONE);
                    viewholder.head_textview.setText(entity.getOperator());
                    viewholder.head_textview.setVisibility(View.VISIBLE);
                }

                viewholder.user_head.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {

                    }
                });
                childViewCache.put(groupPosition+"-"+childPosition,convertView);
                convertView.setTag(viewholder);

            }
            else {
                convertView=childViewCache.get(groupPosition+"-"+childPosition);
                ViewHolder tag=(ViewHolder) convertView.getTag();

            }
            return convertView;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return list.get(groupPosition).getList().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return list.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return list.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getHeaderState(int groupPosition, int childPosition) {
            // Returns 2 for the last child of a group, 0 for a group row (childPosition -1) whose
            // group is collapsed, and 1 otherwise. With 3 children, childPosition 2 gives 2 and
            // childPosition 1 gives 1. For a group with no children, childCount - 1 is -1, so its
            // group row gives 2 before the collapsed check is reached.
            final int childCount = getChildrenCount(groupPosition);
            if (childPosition == childCount - 1) {//最后条目
                return 2;
            }
            if (childPosition==-1&&!listview.isGroupExpanded(groupPosition)){//有大条目未展开
                return 0;
            }
            return 1;

        }

        @Override
        public void configureHeader(View header, int groupPosition, int childPosition,
                                    int alpha) {
            // Refills the pinned header with the current group's title, in the same name(count)
            // form as getGroupView; alpha is not used.
            TextView big_item_text=(TextView)(header.findViewById(R.id.big_item_text));
            big_item_text.setText(list.get(groupPosition).getNodename() + "(" + list.get(groupPosition).getListcount() + ")");

        }

        @Override
        public void setGroupClickStatus(int groupPosition, int status) {
            // Overwrites any earlier status stored for the group.
            groupStatusMap.put(groupPosition, status);

        }

        @Override
        public int getGroupClickStatus(int groupPosition) {
            if (groupStatusMap.keyAt(groupPosition) >= 0) {
                return groupStatusMap.get(groupPosition);
            } else {
                return 0;
            }
        }

        /**
         * Holds a row's widgets; it is attached as the row's tag when the row is first built.
         */
        class ViewHolder
        {
            public TextView operation_time;
            public TextView receiver_time;
            public TextView receiver_time2;
            public TextView user_name;
            public RoundImageView user_head;
            public TextView head_textview;
            public TextView state;
            public TextView big_item_text;
            public TextView consumingtime;
            public ImageView flag;
            public TextView time_consume;
            public TextView receiver_time_text2;
            public TextView receiver_time_text;
            public TextView receiver_time2_below;
            public TextView operation_time_below;
            public TextView receiver_time_below;
            public TextView operation_time_text;
        }


    }
    /**
     * Maps a status code string to its label. Codes 1 to 6 each have their own string, and any
     * other code falls back to the unviewed label. key must be non-null, since equals is called on
     * it.
     */
    public String getState(String key){
        String text="";

        if(key.equals("1")){
            text=getResources().getString(R.string.process_unviewed);
        }else if(key.equals("2")){
            text=getResources().getString(R.string.process_viewed);
        }
        else if(key.equals("3")){
            text=getResources().getString(R.string.process_submitted);
        }else if(key.equals("4")){
            text=getResources().getString(R.string.process_pause);
        }else if(key.equals("5")){
            text=getResources().getString(R.string.process_undo);
        }
        else if(key.equals("6")){
            text=getResources().getString(R.string.process_use);
        }
        else{
            text=getResources().getString(R.string.process_unviewed);
        }

        return text;
    }

    /**
     * Below API 16 the label gets a plain white background. From 16 on it gets a GradientDrawable
     * with no fill, corner radius 4 and a stroke 3 wide in the state color, both in pixels, so
     * only the border is colored.
     */
    public void createDrawable(TextView view, String statuscode) {
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            int LAYOUT_BG = getResources().getColor(getStateColor(statuscode));
            int ROUND_RADIUS = 4;
            int LAYOUT_STROKEWIDTH = 3;
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(ROUND_RADIUS);
            gd.setStroke(LAYOUT_STROKEWIDTH, LAYOUT_BG);
            view.setBackgroundDrawable(gd);
        }
    }

    /**
     * Returns a color resource id, not a color value; callers pass it to getResources().getColor.
     * Codes 4, 5 and 6 share the unsubmitted color, and any unknown code gives white, which also
     * makes its createDrawable outline white. key must be non-null.
     */
    public int getStateColor(String key){
        int color=R.color.unviewed_color;
        if(key.equals("1")){
            color=R.color.unviewed_color;
        }else if(key.equals("2")){
            color=R.color.viewed_color;
        }
        else if(key.equals("3")){
            color=R.color.submitted_color;
        }else if(key.equals("4")){
            color=R.color.unsubmitted_color;
        }else if(key.equals("5")){
            color=R.color.unsubmitted_color;
        }
        else if(key.equals("6")){
            color=R.color.unsubmitted_color;
        }
        else{
            color=R.color.white;
        }
        return color;
    }



    /**
     * Does nothing for a null or empty path. Otherwise every occurrence of "client" in the server
     * address is replaced by "downloadpic" to form the base, and the path and thumbnail=1 are
     * appended as query parameters. A base ending in /client with path a.png gives
     * .../downloadpic?url=a.png&thumbnail=1, which mImageLoader then shows in the given view.
     */
    private void downLoadHeadImage(String iconStr, final RoundImageView mUserIcon) {
        if (iconStr == null || "".equals(iconStr))
            return;

        String url = Constants.serverAdd.replace("client",
                "downloadpic")
                + "?url=" + iconStr + "&thumbnail=1";

        mImageLoader.DisplayImage(url, mUserIcon,false);
    }


}
