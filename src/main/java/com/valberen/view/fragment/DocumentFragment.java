/*
 * Hosts the document module as three child fragments in a ViewPager, each given the same moduleid
 * and scopeid and registered to call back here when a search is asked for. The bottom radio group
 * moves the pager, and the title-bar menu opens a one-entry pop-up that starts the advanced search
 * for a result. Every activity result is first passed to the tab shown. A result with request and
 * result code 102 is then opened as a new fragment in the right pane.
 */
package com.valberen.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.DocSuperSearchActivity;
import com.calvivik.view.adapter.MenuWorkAdapter;
import com.calvivik.view.adapter.WorkCenterContionPopAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.base.DocBaseFragment;
import com.calvivik.view.bean.WorkCenterBean;
import com.calvivik.view.widget.PopLayout;
import com.calvivik.view.widget.WorkCenterPopWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档
 */
public class DocumentFragment extends BaseFragment implements DocBaseFragment.OnClickSearchListener, View.OnClickListener {
    private RadioGroup bottomGroup;
    /**
     * Tabs in page order; instantiateItem swaps in the instances the pager actually shows.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>(3);
    private ViewPager mViewPager;
    private TabFragmentPagerAdapter mAdapter;
    private View rootView;
    private View head;
    private View leftview;
    private MenuWorkAdapter adapter;
    /**
     * Built on the first menu tap and reused afterwards.
     */
    private WorkCenterPopWindow menPop;
    private View menu;

    /**
     * Each page must implement this, because instantiateItem casts every page to it.
     */
    public interface OnCapitalListener {
        public void setSearchLisObject(DocBaseFragment.OnClickSearchListener onClickSearchListener);
    }

    public static final BaseFragment newInstance() {
        BaseFragment fragment = new DocumentFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.document_main, container, false);

        head = findViewById(R.id.doc_head);
        leftview = findViewById(R.id.leftview);
        View menu_layout = findViewById(R.id.rightview);
        menu_layout.setVisibility(View.VISIBLE);
        menu = findViewById(R.id.menu);
        menu_layout.setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(title);

        // The same module and scope arguments go to all three tabs.
        Bundle bundle = new Bundle();
        bundle.putString("moduleid", moduleid);
        bundle.putString("scopeid", scopeid);
        DocCapitalFragment docCapitalFragment = new DocCapitalFragment();

        docCapitalFragment.setSearchLisObject(this);
        docCapitalFragment.setArguments(bundle);
        fragments.add(docCapitalFragment);
        DocDirectoryFragment docDirectoryFragment = new DocDirectoryFragment();
        docDirectoryFragment.setSearchLisObject(this);
        fragments.add(docDirectoryFragment);
        docDirectoryFragment.setArguments(bundle);
        DocFavoriteFragment docFavoriteFragment = new DocFavoriteFragment();
        docFavoriteFragment.setSearchLisObject(this);
        docFavoriteFragment.setArguments(bundle);
        fragments.add(docFavoriteFragment);
        setViewPageAdapter();
        bottomGroup = (RadioGroup) findViewById(R.id.doc_main_ll_bottom_tab);
        bottomGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group,
                                         int checkedId) {
                // The mapping runs one way, from radio button to page 0, 1 or 2.
                switch (checkedId) {
                    case R.id.doc_main_rb1:
                        mViewPager.setCurrentItem(0, true);
                        break;
                    case R.id.doc_main_rb2:
                        mViewPager.setCurrentItem(1, true);
                        break;
                    case R.id.doc_main_rb3:
                        mViewPager.setCurrentItem(2, true);
                        break;

                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The shown tab gets the result first, e.g. DocHomeItem-style detail results, before the
        // host handles its own code.
        Fragment item = fragments.get(mViewPager.getCurrentItem());
        item.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);

        // Only the search started from showMenuPop uses 102; its values bundle and title open the
        // result list, and the bundle's toString is passed as the fragment's identifying string.
        if (data != null && resultCode == 102 && requestCode == 102) {
            Bundle bundle = new Bundle();
            Bundle bundleExtra = data.getBundleExtra("values");
            String title = data.getStringExtra("title");
            bundle.putBundle("values", bundleExtra);
            bundle.putString("title", title);
            ((WorkCenterPadActivity) getActivity()).addFragment("-1007", null, title, null, bundleExtra.toString(), R.id.right, true, bundle);
        }
    }

    private void setViewPageAdapter() {
        mViewPager = (ViewPager) findViewById(R.id.doc_main_mViewPager);
        mAdapter = new TabFragmentPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        // Three is at least the two other pages, so every tab stays alive and keeps its state when
        // pages change.
        mViewPager.setOffscreenPageLimit(3);
    }


    private View findViewById(int viewId) {
        return rootView.findViewById(viewId);
    }

    /**
     * Pages come from the fragments list, whose size matches the fixed count of 3.
     */
    class TabFragmentPagerAdapter extends FragmentPagerAdapter {


        public TabFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager may hand back a tab restored by the child manager, so the list and the
            // search listener follow the instance actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            ((OnCapitalListener) fragment).setSearchLisObject(DocumentFragment.this);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

    @Override
    public boolean hasFirstDataLoaded() {
        return true;
    }

    /**
     * Called by a tab's search button; it starts the search without asking for a result, so no
     * result list opens in the right pane.
     */
    @Override
    public void onClickSearchListener() {
        Intent intent = new Intent(getActivity(), DocSuperSearchActivity.class);
        intent.putExtra("moduleid", moduleid);
        intent.putExtra("scopeid", scopeid);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightview:
                showMenuPop();
                break;
            case R.id.top_back:
                activity.finish();
                break;

            default:
                break;
        }
    }

    /**
     * 高级查询
     */
    private void showMenuPop() {
        if (menPop == null) {
            List<WorkCenterBean> addressContonts = new ArrayList<WorkCenterBean>(1);
            addressContonts.add(new WorkCenterBean(getString(R.string.search_document)));
            WorkCenterContionPopAdapter contionPopAdapter = new WorkCenterContionPopAdapter(activity, addressContonts, false);
            View view = LayoutInflater.from(activity).inflate(R.layout.contion_pop, null);
            PopLayout poplayout = (PopLayout) view.findViewById(R.id.poplayout);
            poplayout.setNorrowLeftPadding(getResources().getDimensionPixelSize(R.dimen.main_user_message));
            menPop = new WorkCenterPopWindow(activity, contionPopAdapter, view, R.dimen.work_center_top_pop_width);
            menPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (menPop != null)
                        menPop.dismiss();

                    Intent intent = new Intent(activity, DocSuperSearchActivity.class);
                    intent.putExtra("moduleid", moduleid);
                    intent.putExtra("scopeid", scopeid);
                    intent.putExtra("title", getString(R.string.search_document));
                    startActivityForResult(intent, 102);
                }
            });
        }

        WindowManager wm = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        // The pop-up's right edge goes at 35% of the screen width, e.g. a 1000 px width and a 300
        // px pop-up give xOff 50.
        int widthcenter = (wm.getDefaultDisplay().getWidth() * 35) / 100;
        int xOff = widthcenter
                - getResources().getDimensionPixelSize(
                R.dimen.work_center_top_pop_width);
        // The difference of two dimensions, passed negated, moves the pop-up up by that many
        // pixels below the head.
        int yOff = getResources().getDimensionPixelSize(R.dimen.pop_norrow)
                - getResources().getDimensionPixelSize(R.dimen.pop_line_size);

        menPop.showAsDropDown(head, xOff, -yOff);
    }


    @Override
    public View leftMenuId() {
        // The host asks for this view through leftMenuId; here it is the left part of the title
        // bar.
        return leftview;
    }

    @Override
    public void firstNotLoadedDestroy() {

    }

    @Override
    public void updateMenu() {

    }
}
