/*
 * Hosts four tabbed child fragments for one workflow item (form, chart, state and attachments) in
 * one frame layout, switched from a drop-down under the title. The view and the values read from
 * the arguments are cached on first creation. setTabSelection creates each child the first time it
 * is selected, passing it a bundle of those values, and afterwards only hides and shows it. The
 * form child gets the header and footer views and, through the head-menu listener, supplies the
 * attachments that decide whether a fourth menu entry exists. The back button and a horizontal
 * fling on the header change the center pane of a WorkCenterPadActivity host.
 */
package com.calvivik.pad.workflow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberen.view.fragment.FlowFragment;
import com.valberen.view.fragment.ProcessStateFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.Attachment;
import com.calvivik.view.common.DensityUtil;
import com.calvivik.view.widget.WorkflowMenuPop;

import java.util.ArrayList;

public class MainFlowFragment extends BaseFragment {

    /**
     * Filled by the head-menu listener and read when the attachments tab is first created; a list
     * that arrives after that tab exists does not reach it.
     */
    private ArrayList<Attachment> attachmentsList = new ArrayList<>();

    private TextView tvBack;
    /**
     * These public views are passed to FlowFragment in setTabSelection so it can work with the
     * header, the scale control and the footer operations.
     */
    public TextView flow_one;
    public TextView flow_two;
    // 标题，点击弹出切换菜单
    public TextView titleTextView;
    private View rootView;// 缓存Fragment view
    private String url;
    private String detailid;
    private String belongtouserid;
    private boolean isUnread;
    // 表单fragment
    private FlowFragment flowFragment;
    // 流程图fragment
    private ChartFragment chartFragment;
    // 流程状态fragmnt
    private Fragment stateFragment;
    // 附件列表
    private AttachementsListFragment attachementsListFragment;

    // 工作流底部操作菜单
    private View mainFlowFootView;
    private FragmentManager fragmentManager;
    public View menu_layout;
    public View scal_layout;
    public ImageView scal_image;
    public View feed_back_btn;
    public View forwarding_botton;
    public View share_botton;
    public View center_operation;
    public View center_forwarding_botton;
    public View center_share_botton;
    private WorkflowMenuPop popMenu;
    /**
     * The selected tab. It is the same number as the menu position and the switch cases in
     * setTabSelection and getCurrentFragment.
     */
    private int currentIndex = 0;

    private String f_weaver_belongto_usertype;
    private boolean isFromRelative;
    //是新建流程还是草稿箱流程
    private boolean isNewWorkFlow;
    private boolean isFromPush;
    private boolean isAllScreen;

    /**
     * FlowFragment receives this listener in setTabSelection and calls it to build the title
     * drop-down. Each call creates a new menu and replaces the title's click handler. The entries
     * are always form, chart and state, plus attachments only when attList is non-empty, so
     * position 3 exists only in that case. A null attList or title leaves the current menu as it
     * was.
     */
    private IMainFlowHeadMenuListener mainFlowHeadMenuListener = new IMainFlowHeadMenuListener() {
        @Override
        public void registerHeadMenuListener(final ArrayList<Attachment> attList) {
            if (titleTextView != null && attList != null) {
                final ArrayList<String> menuList = new ArrayList<>();

                menuList.add(EMobileApplication.mApplication.getApplicationContext()
                        .getString(R.string.flow_form));
                menuList.add(EMobileApplication.mApplication.getApplicationContext()
                        .getString(R.string.flow_chart));
                menuList.add(EMobileApplication.mApplication.getApplicationContext()
                        .getString(R.string.flow_state));
                if (attList != null && attList.size() > 0){
                    // Stored before the menu can be used, so that picking entry 3 creates the
                    // attachments tab with this list.
                    attachmentsList = attList;
                    menuList.add(EMobileApplication.mApplication.getApplicationContext()
                            .getString(R.string.document_resources));
                }
                popMenu = new WorkflowMenuPop(activity, titleTextView, menuList);
                titleTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popMenu.showAsDropDown(view);
                    }
                });
                popMenu.setOnItemClickListener(new WorkflowMenuPop.OnItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        // The clicked position is used directly as the tab index, so the order of
                        // menuList must match the cases in setTabSelection.
                        titleTextView.setText(menuList.get(index));
                        currentIndex = index;
                        setTabSelection(index);
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read once, and getArguments must return a bundle because its values are
        // read without a null check. isAllScreen must be read before initViews, which uses it to
        // hide scal_layout. initViews must run before initParmas, which styles titleTextView.
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.workflow_main, container, false);
            Bundle bundler = getArguments();
            url = bundler.getString("url");
            // title, moduleid and scopeid are inherited fields; setTabSelection later copies them
            // into each child's bundle.
            title = bundler.getString("title");
            moduleid = bundler.getString("moduleid");
            scopeid = bundler.getString("scopeid");
            detailid = bundler.getString("detailid");
            belongtouserid = bundler.getString("belongtouserid");
            f_weaver_belongto_usertype = bundler.getString("f_weaver_belongto_usertype");
            isFromRelative = bundler.getBoolean("isFromRelative", false);
            isNewWorkFlow = bundler.getBoolean("isNewWorkFlow", false);
            isFromPush = bundler.getBoolean("isFromPush", false);
            isUnread = bundler.getBoolean("isUnread", false);
            isAllScreen = bundler.getBoolean("isAllScreen",false);

            initViews();
            initParmas();
            registerListener();
            setTitleGesture();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // The cached view is detached from any earlier parent so the framework can attach it
        // again.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Opens the current tab, the form tab at first. This relies on fragmentManager, which initParmas sets during
        // onCreateView, and onCreateView runs before onActivityCreated.
        super.onActivityCreated(savedInstanceState);
        // 加载表单数据
        setTabSelection(currentIndex);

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
     * Only acts on a WorkCenterPadActivity host; on any other host the click does nothing. Outside
     * full-screen mode, a center pane that is GONE is shown first. With no right-side fragment
     * list, or with only one entry, the center is always made visible. With more entries, a
     * visible center stays visible and any other state becomes GONE; for example, an INVISIBLE
     * center ends up GONE. The host then removes this fragment.
     */
    private void registerListener() {
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity instanceof WorkCenterPadActivity) {
                    if (!isAllScreen){
                        int income = ((WorkCenterPadActivity) activity).center.getVisibility();
                        if(income == View.GONE){
                            ((WorkCenterPadActivity) activity).center.setVisibility(View.VISIBLE);
                        }
                    }
                    if (((WorkCenterPadActivity) activity).rightFragments == null
                            || ((WorkCenterPadActivity) activity).rightFragments.size() == 1) {
                        ((WorkCenterPadActivity) activity).center.setVisibility(View.VISIBLE);
                    } else {
                        int income = ((WorkCenterPadActivity) activity).center.getVisibility();
                        if(income == View.VISIBLE){
                            ((WorkCenterPadActivity) activity).center.setVisibility(View.VISIBLE);
                        } else {
                            ((WorkCenterPadActivity) activity).center.setVisibility(View.GONE);
                        }
                    }
                    ((WorkCenterPadActivity) activity).removeRightFragMent(MainFlowFragment.this);
                }
            }
        });

    }

    /**
     * Uses the child fragment manager so the tabs live inside this fragment, and resets the title
     * and currentIndex to the form tab, entry 0.
     */
    private void initParmas() {
        fragmentManager = getChildFragmentManager();
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flow_title_down, 0);
        // The 10 dp gap beside the drop-down arrow is converted to pixels for the current screen
        // density.
        titleTextView.setCompoundDrawablePadding(DensityUtil.dip2px(activity, 10));
        titleTextView.setText(getString(R.string.flow_form));
        currentIndex = 0;
    }

    private void initViews() {
        tvBack = (TextView) rootView.findViewById(R.id.top_back);
        titleTextView = (TextView) rootView.findViewById(R.id.title);
        flow_one = (TextView) rootView.findViewById(R.id.flow_one);
        flow_two = (TextView) rootView.findViewById(R.id.flow_two);

        mainFlowFootView = rootView.findViewById(R.id.bottom_operation_layout);
        menu_layout = rootView.findViewById(R.id.menu_layout);
        ImageView menu_image = (ImageView) rootView.findViewById(R.id.menu);
        menu_image.setVisibility(View.VISIBLE);
        menu_image.setImageResource(R.drawable.work_center_right_top);
        // INVISIBLE hides the menu button but keeps its space in the layout.
        menu_layout.setVisibility(View.INVISIBLE);
        scal_layout = rootView.findViewById(R.id.scal_layout);
        // In full-screen mode the scale control is taken out of the layout entirely.
        if (isAllScreen){
            scal_layout.setVisibility(View.GONE);
        }
        scal_image = (ImageView)rootView.findViewById(R.id.scal_image);

        feed_back_btn = rootView.findViewById(R.id.feed_back_btn);
        forwarding_botton = rootView.findViewById(R.id.forwarding_botton);
        share_botton = rootView.findViewById(R.id.share_botton);

        center_operation = rootView.findViewById(R.id.center_operation);
        center_forwarding_botton = rootView.findViewById(R.id.center_forwarding_botton);
        center_share_botton = rootView.findViewById(R.id.center_share_botton);

    }

    /**
     * 根据传入的 index 参数来设置选中的tab页。
     *
     * @param index 每个tab页对应的下标。0表表单，1表流程图，2表示状态，3表示附件
     */
    private void setTabSelection(int index) {
        // 开启Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hideFragments(transaction);
        // A fresh bundle is built on every call, but it only reaches a child the first time that
        // child is created; after that the existing fragment is shown with its original arguments.
        Bundle bundle = new Bundle();
        bundle.putString("moduleid", moduleid);
        bundle.putString("scopeid", scopeid);
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putString("detailid", detailid);
        bundle.putString("belongtouserid", belongtouserid);
        bundle.putString("f_weaver_belongto_usertype", f_weaver_belongto_usertype);
        bundle.putBoolean("isNewWorkFlow", isNewWorkFlow);
        bundle.putBoolean("isUnread", isUnread);
        switch (index) {
            case 0:
                // Only the form tab is wired to the head-menu listener and given the shared
                // header, footer and operation views.
                if (flowFragment == null) {
                    // 如果flowFragment为空，则创建一个并添加到界面上
                    flowFragment = (FlowFragment) FlowFragment.newInstance();
                    flowFragment.addMainFlowHeadMenuListener(mainFlowHeadMenuListener);
                    flowFragment.setOperationView(scal_layout, scal_image,
                            menu_layout, mainFlowFootView,feed_back_btn,forwarding_botton,
                            share_botton, center_operation, center_forwarding_botton,
                            center_share_botton, titleTextView, flow_one, flow_two);
                    flowFragment.setArguments(bundle);
                    transaction.add(R.id.workflow_main_frameLayout, flowFragment);
                } else {
                    // 如果flowFragment不为空，则直接将它显示出来
                    transaction.show(flowFragment);
                }
                break;
            case 1:
                if (chartFragment == null) {
                    // 如果chartFragment为空，则创建一个并添加到界面上
                    chartFragment = new ChartFragment();
                    chartFragment.setArguments(bundle);
                    transaction.add(R.id.workflow_main_frameLayout, chartFragment);
                } else {
                    // 如果chartFragment不为空，则直接将它显示出来
                    transaction.show(chartFragment);
                }
                break;
            case 2:
                if (stateFragment == null) {
                    stateFragment = new ProcessStateFragment();
                    stateFragment.setArguments(bundle);
                    transaction.add(R.id.workflow_main_frameLayout, stateFragment);
                } else {
                    transaction.show(stateFragment);
                }
                break;

            case 3:
                if (attachementsListFragment == null) {
                    attachementsListFragment = new AttachementsListFragment();
                    // Only the attachments tab gets the list, taken from whatever the head-menu
                    // listener stored last.
                    bundle.putSerializable("attachmentsList", attachmentsList);
                    attachementsListFragment.setArguments(bundle);
                    transaction.add(R.id.workflow_main_frameLayout, attachementsListFragment);
                } else {
                    transaction.show(attachementsListFragment);
                }

                break;
            // An unknown index leaves every tab hidden, because hideFragments already ran.
            default:
                break;
        }
        // commitAllowingStateLoss lets the switch go through even after the host has saved its
        // state, though such a change may not be restored later.
        transaction.commitAllowingStateLoss();
    }


    /**
     * Returns the child for currentIndex, or null for an index outside 0 to 3 or a tab not yet
     * created. The state tab is held as a plain Fragment and is cast to BaseFragment.
     */
    public BaseFragment getCurrentFragment() {
        BaseFragment fragment = null;
        switch (currentIndex) {
            case 0:
                fragment = flowFragment;
                break;
            case 1:
                fragment = chartFragment;
                break;
            case 2:
                fragment = (BaseFragment) stateFragment;
                break;
            case 3:
                fragment = attachementsListFragment;
                break;
            default:
                break;
        }
        return fragment;
    }

    /**
     * 将所有的Fragment都置为隐藏状态。
     *
     * @param transaction 用于对Fragment执行操作的事务
     */
    private void hideFragments(FragmentTransaction transaction) {
        // The null checks skip tabs that were never selected, since those children were never
        // added.
        if (flowFragment != null) {
            transaction.hide(flowFragment);
        }
        if (chartFragment != null) {
            transaction.hide(chartFragment);
        }
        if (stateFragment != null) {
            transaction.hide(stateFragment);
        }
        if (attachementsListFragment != null) {
            transaction.hide(attachementsListFragment);
        }
    }

    // ====================生命周期=================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These lifecycle overrides only delegate to BaseFragment.
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the form tab, and only once it has been created; the other tabs never
        // receive them.
        if (flowFragment != null) {
            flowFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 工作流表单处理完成后的时候，需要提交处理，返回到代办中心，或者是刷新表单列表，这个时候需要有一个监听事件。
     * 通知表单过来后的fragment作出反应
     */
    public interface IOnActivityResultListener {
        public void onActivityResult(int requestCode, int resultCode,
                                     Intent data);
    }

    /**
     * 来获取流程页中的workcenter的右侧菜单的下拉框文字加载的监听事件
     * 填充下拉菜单数据监听方法
     */
    public interface IMainFlowHeadMenuListener {
        public void registerHeadMenuListener(final ArrayList<Attachment> attList);
    }

    /**
     * Lets a horizontal fling on the header show or hide the host's center pane. A rightward fling
     * of at least 2000 pixels per second shows it, and a leftward one of at least 2000 hides it.
     * For example, velocityX 2500 shows it, -2500 hides it and 1500 changes nothing.
     */
    private void setTitleGesture() {
        View navigateView = rootView.findViewById(R.id.workflow_main_rl_head);
        GestureDetector.OnGestureListener listener = new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {

                if (velocityX >= 2000) {
                    ((WorkCenterPadActivity) activity).setCenterVisiable(View.VISIBLE);
                } else if (velocityX <= -2000) {
                    ((WorkCenterPadActivity) activity).setCenterVisiable(View.GONE);
                }
                return false;
            }
        };
        final GestureDetector mGestureDetector = new GestureDetector(
                getActivity(), listener);
        navigateView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                // Returning true claims the touch sequence from its first event, so the detector
                // keeps receiving the move and up events it needs to recognise a fling, even
                // though onDown returns false.
                return true;
            }
        });
    }

}
