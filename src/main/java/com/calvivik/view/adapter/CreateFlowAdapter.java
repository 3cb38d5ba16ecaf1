/*
 * Feeds an expandable list of the workflow types that can be created, one group per type and one
 * child row per workflow. Group rows use the platform's simple expandable item layout and show the
 * type name; child rows use the simple one-line item and show the workflow name. Rows are inflated
 * through the fragment's activity, so the fragment must be attached while the list draws.
 */
package com.calvivik.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.calvivik.view.bean.CreateFlowChildBean;
import com.calvivik.view.bean.CreateFlowMainBean;
import com.valberen.view.fragment.CreateFlowFragment;

import java.util.ArrayList;

/**
 * Workflow types that can be created: one group per type, one child per workflow.
 */
public class CreateFlowAdapter extends BaseExpandableListAdapter {

	private ArrayList<CreateFlowMainBean> flowList;
	private CreateFlowFragment fragment;

	public CreateFlowAdapter(ArrayList<CreateFlowMainBean> flowList, CreateFlowFragment fragment) {
		this.flowList = flowList;
		this.fragment = fragment;
	}

	/**
	 * Swaps the reference only and tells no observer, so the caller calls notifyDataSetChanged for
	 * the new list to be drawn.
	 */
	public void setFlowList(ArrayList<CreateFlowMainBean> flowList) {
		this.flowList = flowList;
	}

	@Override
	public int getGroupCount() {
		return flowList == null ? 0 : flowList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose child list is null counts as having no children.
		ArrayList<CreateFlowChildBean> childs = flowList.get(groupPosition).getChildBeans();
		return childs == null ? 0 : childs.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return flowList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return flowList.get(groupPosition).getChildBeans().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which point at other items once the list is replaced, so they
		// are declared unstable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row keeps its inflated layout and only gets new text.
			convertView = LayoutInflater.from(fragment.getActivity()).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(flowList.get(groupPosition).getTypename());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(fragment.getActivity()).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		// Goes through getChild so the row shows the same bean the list reports for this position.
		CreateFlowChildBean child = (CreateFlowChildBean) getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(child.getName());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every workflow row is selectable, so child-click listeners get the tap.
		return true;
	}

}
