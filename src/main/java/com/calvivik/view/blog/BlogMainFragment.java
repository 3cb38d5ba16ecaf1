/*
 * Builds a tab bar over a content frame in code and swaps a child fragment into the frame whenever
 * a tab is picked. Each pick creates a new fragment, hands it the moduleid and scopeid held by the
 * base fragment, replaces the frame's content, and recolours the tabs. The home page gets this
 * fragment as its tab listener, so it can call selectTabs itself.
 */
package com.calvivik.view.blog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.blog.listener.BlogTabsSelectListener;

/**
 * Blog screen of the phone work center: two tabs, the blog home page (0) and the user's own blog
 * (1). The home page switches to the own blog after the user has written an entry.
 */
public class BlogMainFragment extends BaseFragment implements BlogTabsSelectListener {

	/**
	 * Filled in onCreateView. selectTabs skips any null entry, so it does not fail if called
	 * before the tabs exist.
	 */
	private TextView[] tabs = new TextView[2];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout tabBar = new LinearLayout(getActivity());
		int[] labels = { R.string.adapters_blog_menu_home_page, R.string.adapters_blog_menu_my_blog };
		for (int i = 0; i < tabs.length; i++) {
			// A final copy of the loop index, because the anonymous listener cannot capture the
			// changing i.
			final int index = i;
			tabs[i] = new TextView(getActivity());
			tabs[i].setText(labels[i]);
			tabs[i].setPadding(24, 24, 24, 24);
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTabs(index);
				}
			});
			// Width 0 with weight 1 gives each tab an equal share of the bar's width.
			tabBar.addView(tabs[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(tabBar);
		FrameLayout content = new FrameLayout(getActivity());
		// The frame must carry this id, because selectTabs replaces the content by this id.
		content.setId(R.id.adapters_blog_main_content);
		root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// Runs only on a fresh start. After a restore, the child fragment manager brings back the
		// last child itself, and another replace would rebuild it.
		if (savedInstanceState == null) {
			selectTabs(0);
		}
		return root;
	}

	@Override
	public void selectTabs(int index) {
		Fragment fragment;
		// Any index other than 1, including out-of-range values, gives the home page.
		if (index == 1) {
			fragment = new MyBlogFragment();
		} else {
			BlogHomePageFragment homePage = new BlogHomePageFragment();
			homePage.setBlogTabsSelectListener(this);
			fragment = homePage;
		}
		Bundle bundle = new Bundle();
		bundle.putString("moduleid", moduleid);
		bundle.putString("scopeid", scopeid);
		fragment.setArguments(bundle);
		// commitAllowingStateLoss lets the swap run even after state is saved. The cost is that
		// the swap is lost if the activity is then rebuilt.
		getChildFragmentManager().beginTransaction().replace(R.id.adapters_blog_main_content, fragment).commitAllowingStateLoss();
		// Only the picked tab is marked selected and coloured blue. For example, index 1 makes tab
		// 0 grey and tab 1 blue.
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] != null) {
				tabs[i].setSelected(i == index);
				tabs[i].setTextColor(i == index ? 0xFF017BFF : 0xFF333333);
			}
		}
	}

	@Override
	public View leftMenuId() {
		// This screen offers no left menu view.
		return null;
	}

	@Override
	public void updateMenu() {
	}

	@Override
	public void firstNotLoadedDestroy() {
	}

}
