/*
 * Builds the settings list of the "me" tab and opens the tapped page. Each row is added through
 * add, which fills two parallel lists in step, so one list position gives both a row's title and
 * its target. Which account row appears depends on Constants.config, and the calendar row appears
 * only when the conditions at the calendar check hold. A tap on the settings row starts
 * WorkCenterSettingActivity; any other row opens in the right pane, and only when the host is
 * WorkCenterPadActivity.
 */
package com.valberen.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.WorkCenterSettingActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The centre pane of the "me" bottom tab: a list of the user's own pages (user card, account,
 * push setting, calendar sync, about); a tap opens the page in the right pane through the tags
 * WorkCenterPadActivity.getRightFragment knows. The settings row opens WorkCenterSettingFragment
 * in WorkCenterSettingActivity, the host it calls back into.
 */
public class MyFragment extends BaseFragment {
	/**
	 * Row titles fed to the ArrayAdapter; index i here matches index i in targets.
	 */
	private final List<String> titles = new ArrayList<String>();
	/** The module id and tag handed to addFragment for each row. */
	private final List<String[]> targets = new ArrayList<String[]>();

	public static BaseFragment newInstance() {
		return new MyFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.my_fragment, null);
		((TextView) view.findViewById(R.id.title)).setText(R.string.setting);
		// Fragment fields outlive a recreated view, so both lists are emptied first; otherwise
		// every new onCreateView would append a second copy of each row.
		titles.clear();
		targets.clear();
		add(R.string.user_info_card, "6", "MyFragmentTag");
		// A null config falls through to the account-switching row.
		if (Constants.config != null && Constants.config.moreaccount) {
			add(R.string.main_account_setting, "", "AcountSettingFragment");
		} else {
			add(R.string.account_switching, "", "WorkCenterChangeAccountFragment");
		}
		add(R.string.push_setting_title, "", "PushSetFragmentTag");
		// The sync row is added only when there is a local calendar and a non-null schedule scope
		// id; when it is skipped, the rows after it move up one position.
		if (CalUtil.hasLocalCal(activity) && !ActivityUtil.isNull(CalUtil.getSceduleScopeId(WorkCenterActivity.navItems))) {
			add(R.string.start_sync, "", "WorkCenterCalSynFragmentTag");
		}
		add(R.string.beans_about, "", "WorkCenterAboutActivityTag");
		add(R.string.setting, "", "SettingTag");
		ListView listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter shows titles in the same order as targets, so the tapped position
				// indexes the target directly.
				String[] target = targets.get(position);
				// The settings row is found by its tag rather than its position, because optional
				// rows change positions.
				if ("SettingTag".equals(target[1])) {
					startActivity(new Intent(activity, WorkCenterSettingActivity.class));
				} else if (activity instanceof WorkCenterPadActivity) {
					((WorkCenterPadActivity) activity).addFragment(target[0], "", titles.get(position), "", target[1],
							R.id.right, true, null);
				}
			}
		});
		return view;
	}

	/**
	 * Adds to both lists together so that they always stay the same length.
	 */
	private void add(int title, String moduleid, String tag) {
		titles.add(getString(title));
		targets.add(new String[] { moduleid, tag });
	}

	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void firstNotLoadedDestroy() {
	}

	@Override
	public void updateMenu() {
	}
}
