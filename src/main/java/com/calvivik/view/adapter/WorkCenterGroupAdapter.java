/*
 * Shows the user's HR groups from the local database as a tree, each group a row with its members
 * as children, on top of the organization adapter's rows, taps and check boxes. Only the tree
 * building and the select-mode tap differ from the base class.
 */
package com.calvivik.view.adapter;

import android.os.Handler;
import android.view.View;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.Node;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.widget.SwipeListView;
import com.valberen.view.fragment.GroupFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's own HR groups as a tree: one closed row per group, its members below it. In select
 * mode a tap on a member goes to GroupFragment.
 */
public class WorkCenterGroupAdapter extends WorkCenterOrganizationAdapter {

	private GroupFragment fragment;

	public WorkCenterGroupAdapter(BaseActivity activity, GroupFragment fragment, Handler handler, Node root,
			SwipeListView listView, View searchLayout, boolean isSelectMode, boolean isSingleSelect) {
		super(activity, handler, root, searchLayout, isSelectMode);
		this.fragment = fragment;
		// Used when the background load sets the rows after this constructor returns: level 0
		// closes every row and shows only level-0 rows. When a root is passed, the base
		// constructor has already set the rows with its level of 1.
		expandLevel = 0;
	}

	@Override
	protected List<Node> buildTree() {
		List<Node> groups = new ArrayList<Node>();
		// One query for the groups, then one member query per group.
		for (Map<String, String> group : SQLTransaction.getInstance().queryHrmGroup()) {
			Node groupNode = new Node(group.get("Name"), group.get("ID"));
			groupNode.setCheckBox(false);
			// Not a leaf and without a check box, so isPerson is false and a tap opens or closes
			// the group, even when it has no members.
			groupNode.setLeaf(false);
			groupNode.setIcon(R.drawable.house);
			for (Map<String, String> people : SQLTransaction.getInstance().queryHrmResourceByGroup(group.get("ID"))) {
				Node peopleNode = new Node(people.get("Name"), people.get("ID"));
				// The parent link ties the member to its group row in the tree.
				peopleNode.setParent(groupNode);
				peopleNode.setHeadUrl(people.get("HeaderURL"));
				// Restores the stored tick; any value other than "1", or none, leaves the member
				// unticked.
				peopleNode.setChecked("1".equals(people.get("selected")));
				groupNode.add(peopleNode);
			}
			groups.add(groupNode);
		}
		return groups;
	}

	@Override
	protected ContactItem onPersonClick(Node n) {
		if (isSelectMode) {
			// In select mode no contact card opens; returning null tells doClick's caller that no
			// contact was opened.
			fragment.doOtherClickForOrigan(n);
			return null;
		}
		return super.onPersonClick(n);
	}

}
