/*
 * Lets the user pick people from an organization tree of companies, departments and people, shown
 * in a ListView through OrganizationAdapter. The tree is built once by recursive SQLTransaction
 * queries and kept in the static node, so later instances reuse it and its check states. mHandler
 * is shared with the adapter: message 1000 refreshes the selected-count badge, and message 1001
 * counts finished icon animations in the popup menu. Two popup icons switch to other screens.
 * onResume re-syncs check marks from the selected rows in the database into the nodes held by
 * selecteMap.
 */
package com.calvivik.pad;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.adapter.OrganizationAdapter;
import com.calvivik.view.SelectedPeopleActivity;
import com.calvivik.view.animation.MyAnimations;
import com.calvivik.view.base.BaseHrActivity;
import com.calvivik.view.bean.Node;
import com.calvivik.view.sqlite.SQLTransaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Screen for picking people from an organization tree. The tree and the selectable-people map are
 * static fields, so they outlive the activity. If node is still null at creation, it is built from
 * the local organisation tables.
 */
public class OrganizationActivity extends BaseHrActivity {
    /**
     * Looked up by the "ID" value of each selected row in onResume, so every selected ID needs an
     * entry here, because the lookup result is used without a null check.
     */
    public static Map<String, Node> selecteMap;//选择人员
    private ListView mListView;//组织架构列表字顿显示
    private OrganizationAdapter organizationAdapter;
    /**
     * Static, so the tree and its check states outlive this activity; setPreson only builds it
     * while it is still null.
     */
    public static Node node;//组织架构树型字顿数据结构
    private TextView selectedButton;//点击此按钮显示已选人员列表
    private Button comfirmButton;//确定按钮
    private ImageButton goBackButton;//返回按钮
    private TextView selecTextView;//人员图标已选中人数显示

    private TextView composerButtonsShowHideButton;
    private RelativeLayout composerButtonsWrapper;
    private PopupWindow popupMenu;
    private Animation scaleAnimation;
    /**
     * Counts the 1001 messages sent when icon animations end. On the third the popup is dismissed
     * if still showing, and the count resets.
     */
    private int msgCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_layout);
        scaleAnimation = AnimationUtils.loadAnimation(this,R.anim.scale);
        // Must run before setListener, which reads composerButtonsWrapper and
        // composerButtonsShowHideButton from the fields set here.
        findViews();
        setListener();
        selecTextView = (TextView)findViewById(R.id.textview_num);
        // Shows the stored selection count at once, before any message 1000 arrives.
        selecTextView.setText(SQLTransaction.getInstance().getSelectedCount()+"");
        // Must be found before setPreson, which sets the adapter on this list.
        mListView = (ListView)findViewById(R.id.organiztion_list);
        setPreson();
        selectedButton = (TextView)findViewById(R.id.selectedButton);
        selectedButton.setOnClickListener(onClickListener);
        comfirmButton = (Button)findViewById(R.id.comfirm);
        comfirmButton.setOnClickListener(onClickListener);
        goBackButton = (ImageButton)findViewById(R.id.back);
        goBackButton.setOnClickListener(onClickListener);
    }

    /**
     * 设置树型结构字顿数据
     */
    private void setPreson(){
        // If the database has no top-level row, hrTreeData returns null and no adapter or scroll
        // listener is set, so organizationAdapter stays null.
        if(node == null){
            node = hrTreeData();
        }
        if(node != null){
            // The adapter gets mHandler, so it can post messages to this screen.
            organizationAdapter = new OrganizationAdapter(this,mHandler,node);
            organizationAdapter.setCheckBox(true);
            organizationAdapter.setExpandedCollapsedIcon(R.drawable.sys_tree_tree_ex, R.drawable.sys_tree_tree_ec);
            organizationAdapter.setExpandLevel(1);
            mListView.setAdapter(organizationAdapter);
            mListView.setOnScrollListener(mScrollListener);
        }
    }

    private void findViews(){
        // Inflated with no parent, since the PopupWindow supplies the window it is shown in.
        View popView= LayoutInflater.from(this).inflate(R.layout.hr_organization_popup_layout, null);
        composerButtonsWrapper = (RelativeLayout)popView.findViewById(R.id.composer_buttons_wrapper);
        // The popup fills the screen, so taps outside the icons land on popView and run
        // popupDismiss.
        popupMenu = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // The empty background goes together with setOutsideTouchable; on older platform versions
        // a PopupWindow without a background ignores outside touches and the back key.
        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMenu.setFocusable(true);
        popupMenu.setOutsideTouchable(true);
        popupMenu.update();
        popView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDismiss();
            }
        });
        // Unlike the icon wrapper, this trigger lives in the activity layout, not in the popup.
        composerButtonsShowHideButton = (TextView)findViewById(R.id.composer_buttons_show_hide_button);
    }

    private void popupDismiss(){
        MyAnimations.startAnimationsOut(composerButtonsWrapper, 300,popupMenu);
    }

    private void setListener(){
        composerButtonsShowHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the full-screen popup anchored at the bottom centre, then plays the 300 ms
                // in-animation on the icons.
                popupMenu.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                MyAnimations.startAnimationsIn(composerButtonsWrapper, 300);
            }
        });
        // Every child of the wrapper is cast to TextView, so the wrapper may only contain
        // TextViews.
        for(int i = 0, len = composerButtonsWrapper.getChildCount();i < len;i++){
            // Captured so the inner loop can skip the tapped icon when it shrinks the rest.
            final int position = i;
            final TextView smallIcon = (TextView)composerButtonsWrapper.getChildAt(position);
            smallIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View clickedView) {

                    // The tapped icon grows over 400 ms while the others shrink over 300 ms, so
                    // its end event arrives last.
                    Animation composer = MyAnimations.getMaxAnimation(400);
                    composer.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Each finished animation sends one 1001. With three icons, one tap
                            // yields three messages, and the third closes the popup.
                            Message message = new Message();
                            message.what = 1001;
                            mHandler.sendMessage(message);
                            // Only these two ids start another screen and finish this one; any
                            // other icon only plays the animations.
                            switch(clickedView.getId()){
                                case R.id.composer_button_people:
                                    startActivity(new Intent(OrganizationActivity.this,HRAllActivity.class));
                                    finish();
                                    overridePendingTransition(R.anim.in_from_right, R.anim.fade);
                                    break;
                                case R.id.composer_button_sleep:
                                    startActivity(new Intent(OrganizationActivity.this,CommonGroupActivity.class));
                                    finish();
                                    overridePendingTransition(R.anim.in_from_right, R.anim.fade);
                                    break;
                            }
                        }
                    });
                    // Clearing first replaces an animation that is still running, so a fast second
                    // tap restarts it.
                    smallIcon.clearAnimation();
                    smallIcon.startAnimation(composer);
                    // Shrinks every icon except the tapped one, each reporting its end with its
                    // own 1001.
                    for(int k = 0, len = composerButtonsWrapper.getChildCount();k < len;k++){
                        if(k != position){
                            TextView smallIcon = (TextView)composerButtonsWrapper.getChildAt(k);
                            Animation smalAnimation = MyAnimations.getMiniAnimation(300);
                            smalAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    Message message = new Message();
                                    message.what = 1001;
                                    mHandler.sendMessage(message);
                                }
                            });
                            smallIcon.clearAnimation();
                            smallIcon.startAnimation(smalAnimation);
                        }
                    }
                }
            });
        }
    }

    /**
     * Built with the no-argument constructor during activity construction, so it runs on the main
     * thread's Looper and may touch views directly.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 1001:
                    msgCount++;
                    // Example: three ends give counts 1, 2, 3; at 3 the popup is dismissed if
                    // still showing and the count goes back to 0 for the next tap.
                    if(msgCount >= 3){
                        if(popupMenu.isShowing()){
                            popupMenu.dismiss();
                        }
                        msgCount = 0;
                    }
                    break;
                case 1000:
                    // Re-reads the count from the database rather than the message, then plays the
                    // scale animation loaded in onCreate.
                    selecTextView.setText("" + SQLTransaction.getInstance().getSelectedCount());
                        selecTextView.startAnimation(scaleAnimation);
                    break;
            }

        }
    };


    /**
     * 生成组织架构树型数据结构
     * 此处，可修改数据来源
     * @return
     */
    private Node hrTreeData(){
        // Only the first top-level row becomes the root; any further rows are ignored.
        ArrayList<Map<String, String>> top = SQLTransaction.getInstance().queryORGNTopName();
        if(top.isEmpty()){
            return null;
        }
        Node root = new Node(top.get(0).get("Name"), top.get(0).get("ID"));
        root.setIcon(R.drawable.house);
        // The root, companies and departments get no checkbox; only person nodes are left without
        // setCheckBox(false).
        root.setCheckBox(false);
        // "0" asks for companies directly under the head office, per the doc of addSubCompany.
        addSubCompany(root,"0");
        return root;
    }

    /**
     * 添加分部
     * @param supSubCompany
     * @param supSubCompanyID :0表示总部
     */
    private void addSubCompany(Node supSubCompany,String supSubCompanyID){
        // Depth-first: each child company is filled with its own sub-companies and then its
        // departments before it is attached, and the recursion stops when a query returns an empty
        // list.
        ArrayList<Map<String, String>> childSubCompanyList = SQLTransaction.getInstance().queryORGNSubCompany(supSubCompanyID);
        for(int i =0;i<childSubCompanyList.size();i++){
            Node childSubCompany = new Node(childSubCompanyList.get(i).get("Name"),
                    childSubCompanyList.get(i).get("ID"));
            childSubCompany.setCheckBox(false);
            childSubCompany.setIcon(R.drawable.house);
            // The parent link and the add call at the end of the loop join the nodes in both
            // directions.
            childSubCompany.setParent(supSubCompany);
            addSubCompany(childSubCompany,childSubCompanyList.get(i).get("ID"));
            // "0" fetches the departments at the top level of this company; addDepartment then
            // descends into nested ones.
            addDepartment(childSubCompany,childSubCompanyList.get(i).get("ID"), "0");
            supSubCompany.add(childSubCompany);
        }
    }

    /**
     * 添加部门
     * @param supSubCompany
     * @param supDepartmentID :0表示部门
     */
    private void addDepartment(Node supSubCompany,String supSubCompanyID, String supDepartmentID) {
        // Returns the departments of one company under one parent department; the recursion below
        // keeps the same company ID and goes down through department IDs.
        ArrayList<Map<String, String>> departList = SQLTransaction.getInstance().queryORGNDepartment(supSubCompanyID,supDepartmentID);
        for(int i =0;i<departList.size();i++){
            Node departNode = new Node(departList.get(i).get("Name"), departList.get(i).get("ID"));
            departNode.setCheckBox(false);
            departNode.setIcon(R.drawable.house);
            departNode.setParent(supSubCompany);
            addDepartment(departNode,supSubCompanyID,departList.get(i).get("ID"));
            // The people query uses the row's own "SubCompanyID" column, not the supSubCompanyID
            // argument.
            addPeople(departNode, departList.get(i).get("SubCompanyID"));
            supSubCompany.add(departNode);
        }

    }

    /*
    * 在部门中添加
    * 人员信息
    */
    private void addPeople(Node departNode,String subCompanyID) {
        // Uses the department node's value, which is its "ID", with a null third argument.
        ArrayList<Map<String, String>> peopleList = SQLTransaction.getInstance().queryORGNPeople(subCompanyID, departNode.getValue(), null);
        for (int i = 0; i < peopleList.size(); i++) {
            Node peopleNode = new Node(peopleList.get(i).get("Name"), peopleList.get(i).get("ID"));
            peopleNode.setIcon(R.drawable.widget_dface_loading);
            peopleNode.setParent(departNode);
            // Checked only when the "selected" column is exactly "1"; null or any other value
            // leaves it unchecked, and "1".equals never throws on null.
            peopleNode.setChecked("1".equals(peopleList.get(i).get("selected")));
            peopleNode.setHeadUrl(peopleList.get(i).get("HeaderURL"));
            departNode.add(peopleNode);
        }
    }

    /**
     * 注册滚动监听事件
    */
    private OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // The busy flag is true only while flinging; idle and touch-scroll both clear it.
            switch(scrollState){
                case OnScrollListener.SCROLL_STATE_IDLE:
                    organizationAdapter.setFlagBusy(false);
                    break;
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    organizationAdapter.setFlagBusy(false);
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:
                    organizationAdapter.setFlagBusy(true);
                    break;
            }
            // Rebinds the visible rows after each state change so they see the new flag. The
            // listener is only registered when the adapter exists, so it is non-null here.
            organizationAdapter.notifyDataSetChanged();
        }
        @Override
        public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount){

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badge every time the screen returns to the foreground, including after
        // SelectedPeopleActivity.
        if(selecTextView != null){
            selecTextView.setText(""+SQLTransaction.getInstance().getSelectedCount());
        }
        if(organizationAdapter != null && selecteMap != null){
            // Rows are read with the "SelectedOrder" argument; each row's "ID" keys into
            // selecteMap.
            ArrayList<Map<String, String>> selectArrayList = SQLTransaction.getInstance().selectedList("SelectedOrder");
            // With no selected rows the list is empty, so every earlier check mark is cleared.
            if(selectArrayList == null){
                selectArrayList = new ArrayList<Map<String, String>>();
            }
            // Two passes: clear every node, then check the selected ones. Example: map holds A, B,
            // C and rows hold A and C, so all three go false, then A and C go true and B stays
            // unchecked.
            Set<Map.Entry<String, Node>> set = selecteMap.entrySet();
            Iterator<Map.Entry<String, Node>> iterator = set.iterator();
            while(iterator.hasNext()){
                Map.Entry<String, Node> item = iterator.next();
                item.getValue().setChecked(false);
            }
            for(int i = 0;i< selectArrayList.size();i++){
                selecteMap.get(selectArrayList.get(i).get("ID")).setChecked(true);
            }
            // Redraws the list with the synced check marks.
            organizationAdapter.notifyDataSetChanged();
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.selectedButton:
                    // Opens the selected list without finishing, so onResume runs again on return.
                    startActivity( new Intent(OrganizationActivity.this,
                            SelectedPeopleActivity.class));
                    // 0 进入，1 退出
                    overridePendingTransition(R.anim.in_from_right, R.anim.fade);
                    break;
                case R.id.back:
                    // commit() writes the preference synchronously, so the status "2" is stored
                    // before finish.
                    EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
                    finish();
                    break;
                case R.id.comfirm:
                    // Stores status "0" before calling closeAll from the base class.
                    EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
                    closeAll();
                    break;
            }
        }
    };
}
