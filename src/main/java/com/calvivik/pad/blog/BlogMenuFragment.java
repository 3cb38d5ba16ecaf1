/*
 * Builds a single-choice list in code from the label resources, with the first row checked. A tap
 * asks the hosting WorkCenterPadActivity to put the fragment for that row's tag into the right
 * pane, passing the moduleid and scopeid inherited from BaseFragment. The other BaseFragment hooks
 * are left empty or return null.
 */
package com.calvivik.pad.blog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.base.BaseFragment;

/**
 * Centre pane of the blog module (11): the blog sections. A tap opens the section's fragment in
 * the right pane; WorkCenterPadActivity opens the home page beside this menu by itself.
 */
public class BlogMenuFragment extends BaseFragment {

	/** Right-pane tags, in menu order, that WorkCenterPadActivity.getRightFragment maps to the blog fragments. */
	private static final String[] TAGS = { "IDENTIFIER_4_BLOG_HOME_PAGE", "IDENTIFIER_4_MY_BLOG",
			"IDENTIFIER_4_MY_ATTENTION", "IDENTIFIER_4_MY_FANS", "IDENTIFIER_4_BLOG_DISCUSS_MINE" };

	/**
	 * Must keep the same length and order as TAGS, because a row's position indexes both arrays.
	 */
	private static final int[] LABELS = { R.string.adapters_blog_menu_home_page, R.string.adapters_blog_menu_my_blog,
			R.string.adapters_blog_menu_my_attention, R.string.adapters_blog_menu_my_fans,
			R.string.adapters_blog_menu_discuss_mine };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ListView listView = new ListView(getActivity());
		String[] labels = new String[LABELS.length];
		for (int i = 0; i < LABELS.length; i++) {
			labels[i] = getString(LABELS[i]);
		}
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, labels));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Row 0 is checked at the start to match the home page the activity already shows on the
		// right.
		listView.setItemChecked(0, true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Outside a WorkCenterPadActivity, a tap only moves the checked mark.
				if (getActivity() instanceof WorkCenterPadActivity) {
					((WorkCenterPadActivity) getActivity()).addFragment(moduleid, scopeid, "", "", TAGS[position], R.id.right,
							false, null);
				}
			}
		});
		return listView;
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

}
