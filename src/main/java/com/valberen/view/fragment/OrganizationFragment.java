package com.valberen.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.HrMainActivity;
import com.calvivik.pad.R;
import com.calvivik.view.adapter.WorkCenterOrganizationAdapter;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.Node;
import com.calvivik.view.sqlite.SQLTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The "organization" page of the person picker (HrMainActivity): the organisation tree from the
 * synced HR tables, opened a level per tap, with a check box per person. A tap on a person marks
 * or unmarks them in HrmResource the way the picker's other pages do (one person at a time when
 * isSingleSelecte is set) and tells the picker's handler (message 1000).
 */
public class OrganizationFragment extends Fragment {
	private WorkCenterOrganizationAdapter organizationAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.organization_fragment, null);
		ListView listView = (ListView) view.findViewById(R.id.organiztion_list);
		final HrMainActivity picker = (HrMainActivity) getActivity();
		organizationAdapter = new WorkCenterOrganizationAdapter(picker, picker.getHandler(), null, null, true) {
			@Override
			protected List<Node> buildTree() {
				List<Node> tops = super.buildTree();
				ArrayList<String> ids = new ArrayList<String>();
				ArrayList<Map<String, String>> selected = SQLTransaction.getInstance().selectedList("SelectedOrder");
				if (selected != null) {
					for (Map<String, String> row : selected) {
						ids.add(row.get("ID"));
					}
				}
				for (Node top : tops) {
					check(top, ids);
				}
				return tops;
			}

			private void check(Node node, List<String> ids) {
				node.setChecked(isPerson(node) && ids.contains(node.getValue()));
				for (Node child : node.getChildren()) {
					check(child, ids);
				}
			}

			@Override
			protected ContactItem onPersonClick(Node n) {
				if (n.isChecked()) {
					n.setChecked(false);
					SQLTransaction.getInstance().updateHrmResource(n.getValue(), "0");
				} else {
					if (EMobileApplication.mPref.getBoolean("isSingleSelecte", false)) {
						SQLTransaction.getInstance().resetPeopleUnseletect();
						setAllUnselect();
					}
					n.setChecked(true);
					SQLTransaction.getInstance().updateHrmResource(n.getValue(), "1", (++picker.selectOrderIndex) + "");
				}
				notifyDataSetChanged();
				picker.getHandler().sendEmptyMessage(1000);
				return null;
			}
		};
		organizationAdapter.setCheckBox(true);
		organizationAdapter.setExpandedCollapsedIcon(R.drawable.sys_tree_tree_ex, R.drawable.sys_tree_tree_ec);
		listView.setAdapter(organizationAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				organizationAdapter.doClick(position);
			}
		});
		return view;
	}
}
