/*
 * Shows an organisation tree of sub-companies and departments as a flat list with expand/collapse
 * and single selection. allsCache holds every node loaded so far in display order, and alls holds
 * the rows currently visible; filterNode and setExpandLevel rebuild alls from allsCache, and
 * getCount, getItem and getView index alls. Loading is lazy: the constructor starts an AsyncTask
 * that reads the top company and its direct sub-companies from SQLTransaction, then sets the
 * expand level and calls the activity's showNext. Deeper branches are queried only when a node is
 * first expanded. Selection is exclusive and tracked in selectNode, whether the checkbox or a leaf
 * department row is tapped.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.OrganizationForDeptActivity;
import com.calvivik.view.bean.Node;
import com.calvivik.view.sqlite.SQLTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrganizationforDeptAdapter extends BaseAdapter {

	/**
	 * Every loaded node in display order; children are inserted right after their parent, so this
	 * list is also the order rows appear in.
	 */
	private List<Node> allsCache = new ArrayList<Node>();

	/**
	 * Visible subset of allsCache; positions passed to getView and ExpandOrCollapse refer to this
	 * list.
	 */
	private List<Node> alls = new ArrayList<Node>();

	private boolean hasCheckBox = true;

	private OrganizationForDeptActivity mActivity;

	private LayoutInflater lif;

	private ImageLoader mImageLoader;

	/**
	 * -1 means no icon was configured; getView then leaves the expander image untouched.
	 */
	private int expandedIcon = -1;

	private int collapsedIcon = -1;

	private boolean isMultiChoice;

	/**
	 * Kept so a new load or destory can cancel the running query.
	 */
	private AsyncTask<Void, Void, Node> task;

	public boolean isMultiChoice() {
		return isMultiChoice;
	}

	public void setMultiChoice(boolean isMultiChoice) {
		this.isMultiChoice = isMultiChoice;
	}

	public OrganizationforDeptAdapter(OrganizationForDeptActivity mActivity) {
		this.mActivity = mActivity;
		mImageLoader = new ImageLoader(mActivity);
		lif = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		hrTreeData();
	}

	private void hrTreeData() {
        // Cancelling first keeps two loads from both appending to allsCache.
        if(task != null){
            task.cancel(true);
            task = null;
        }
        task = new AsyncTask<Void, Void, Node>() {
            @Override
            protected Node doInBackground(Void... params) {
                ArrayList<Map<String, String>> topSubComList = SQLTransaction.getInstance().queryORGNTopName();
                Node top_department;
                // With no top row the task returns null, so onPostExecute does nothing and the
                // list stays empty.
                if (topSubComList.size()>0) {
                    top_department = new Node(topSubComList.get(0).get("Name"),topSubComList.get(0).get("ID"));
                    top_department.setIcon(R.drawable.house);
                    top_department.setCheckBox(false);
                    allsCache.add(top_department);
                    // Position 0 makes addSubCompany append, which puts the children straight
                    // after the top node already at index 0.
                    addSubCompany(top_department,"0",0);
                } else return null;
                return top_department;
            }

            @Override
            protected void onPostExecute(Node result) {
                if(result != null){
                    // Nodes below level 1 are marked expanded, level-1 nodes collapsed, and deeper
                    // nodes are left out of alls.
                    setExpandLevel(1);
                    notifyDataSetChanged();
                    mActivity.showNext();
                }

                super.onPostExecute(result);
            }
        }.execute();
	}

    /**
     * Called on teardown so a finished query cannot touch a dead activity.
     */
    public void destory(){
        if(task != null){
            task.cancel(true);
            task = null;
        }
    }

	/**
	 * Sub-companies are non-leaf and never get a checkbox, so they can only be expanded; the two
	 * count queries set the flags that show the expander before any child is loaded.
	 */
	private void addSubCompany(Node supSubCompany,String supSubCompanyID,int position) {
        ArrayList<Map<String, String>> childSubCompanyList = SQLTransaction.getInstance().queryORGNSubCompany(supSubCompanyID);
		for (int i = 0; i < childSubCompanyList.size(); i++) {
            Node childSubCompany = new Node(childSubCompanyList.get(i).get("Name"),childSubCompanyList.get(i).get("ID"));
			childSubCompany.setCheckBox(false);
			childSubCompany.setIcon(R.drawable.house);
			childSubCompany.setParent(supSubCompany);
			childSubCompany.setCom(true);
			// Children go directly after the parent: a parent at index 3 gets its children at 4,
			// 5, 6. When the parent is at index 0 or is the last entry, appending gives the same
			// order.
			if(position > 0 && position < allsCache.size()-1){
				allsCache.add(i+position+1, childSubCompany);
			}else{
				allsCache.add(childSubCompany);
			}
            int subCompanyCount = SQLTransaction.getInstance().queryORGNSubCompanyCount(childSubCompany.getValue());
			childSubCompany.setHaveSubCom(subCompanyCount > 0);
            int departmentCount = SQLTransaction.getInstance().queryORGNDepartmentCount(childSubCompany.getValue(), "0");
			childSubCompany.setHaveSubDepart(departmentCount > 0);
			childSubCompany.setLeaf(false);
			supSubCompany.add(childSubCompany);
		}
	}

	private void addDepartment(Node supSubCompany,String supSubCompanyID,String supDepartmentID,int position) {
        ArrayList<Map<String, String>> departList = SQLTransaction.getInstance().queryORGNDepartment(supSubCompanyID, supDepartmentID);
		for (int i = 0; i < departList.size(); i++) {
            Node departNode = new Node(departList.get(i).get("Name"),departList.get(i).get("ID"));
			departNode.setCheckBox(true);
			departNode.setIcon(R.drawable.house);
			departNode.setParent(supSubCompany);
			departNode.setSupSubCompanyID(supSubCompanyID);
			if(position > 0 && position < allsCache.size()-1){
				allsCache.add(i+position+1, departNode);
			}else{
				allsCache.add(departNode);
			}
            int departmentCount = SQLTransaction.getInstance().queryORGNDepartmentCount(supSubCompanyID, departNode.getValue());
			departNode.setHaveSubDepart(departmentCount > 0);
			departNode.setChecked(false);
			departNode.setLeaf(true);
			supSubCompany.add(departNode);
		}
	}

	/**
	 * All checked nodes in display order; with the exclusive selection below this normally holds
	 * at most one.
	 */
	public List<Node> getSeletedNodes() {
		List<Node> nodes = new ArrayList<Node>();
		for (int i = 0; i < allsCache.size(); i++) {
			Node n = allsCache.get(i);
			if (n.isChecked()) {
				nodes.add(n);
			}
		}
		return nodes;
	}

	/**
	 * Returns the first checked node in display order, or null if none is checked.
	 */
	public Node getSelectedNode() {
		for (int i = 0; i < allsCache.size(); i++) {
			Node n = allsCache.get(i);
			if (n.isChecked()) {
				return n;
			}
		}
		return null;
	}

	// 过滤不可见节点
	private void filterNode() {
		alls.clear();
		for (int i = 0; i < allsCache.size(); i++) {
			Node n = allsCache.get(i);
			// A node stays visible when isParentCollapsed is false or it is the root.
			if (!n.isParentCollapsed() || n.isRoot()) {
				alls.add(n);
			}
		}
	}

	/**
	 * Rebuilds alls by depth: with level 1, the root is marked expanded, its children collapsed,
	 * and grandchildren are hidden.
	 */
	public void setExpandLevel(int level) {
		alls.clear();
		for (int i = 0; i < allsCache.size(); i++) {
			Node n = allsCache.get(i);
			if (n.getLevel() <= level) {
				if (n.getLevel() < level) {
					n.setExpanded(true);
				} else {
					n.setExpanded(false);
				}
				alls.add(n);
			}
		}
		notifyDataSetChanged();
	}

	public void setCheckBox(boolean hasCheckBox) {
		this.hasCheckBox = hasCheckBox;
	}

	public void setExpandedCollapsedIcon(int expandedIcon, int collapsedIcon) {
		this.expandedIcon = expandedIcon;
		this.collapsedIcon = collapsedIcon;
	}

	/**
	 * The node is found in alls, but its allsCache index is passed so new children are inserted
	 * after it in the full list. Loading must run before the toggle because it only loads while
	 * the node is still collapsed.
	 */
	public void ExpandOrCollapse(int position) {
		Node n = alls.get(position);
		if (n != null) {
			if (!n.isLeaf() || n.isHaveSubDepart()) {
				addSubCompanyOrDepart(n,allsCache.indexOf(n));
				n.setExpanded(!n.isExpanded());
				filterNode();
				notifyDataSetChanged();
			}
		}
	}

	private void addSubCompanyOrDepart(Node parentNode,int position) { //该方法在parentNode点击的时候才会向数据库取数据，每点击一次执行一次
		// Because a loaded node's children list is non-empty and the check also needs the node
		// collapsed, each branch is queried once, when it is first expanded.
		if(parentNode.getChildren().size() == 0 && !parentNode.isExpanded()){ //如果当前点击的对象的子结点为0且当前对象没展开，说明没从数据库取过值
			// When a node has both kinds, departments are inserted directly after it, ahead of the
			// sub-companies just added, except for the node at index 0, where both are appended.
			if(parentNode.isHaveSubCom()){
				addSubCompany(parentNode,parentNode.getValue(),position);
			}
			if(parentNode.isHaveSubDepart()){
				// A company queries its top departments with parent "0"; a department queries its
				// children under its stored company id.
				if(parentNode.isCom()){
					addDepartment(parentNode,parentNode.getValue(),"0",position);
				} else {
					addDepartment(parentNode,parentNode.getSupSubCompanyID(),parentNode.getValue(),position);
				}
			}
			if(parentNode.isHaveSubCom() || parentNode.isHaveSubDepart()){
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		return alls.size();
	}

	@Override
	public Object getItem(int position) {
		return alls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = lif.inflate(R.layout.organization_list_item, null);
			holder = new ViewHolder();
			holder.chbSelect = (ImageView) convertView.findViewById(R.id.chbSelect);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.tvText = (TextView) convertView.findViewById(R.id.tvText);
			holder.ivExEc = (ImageView) convertView.findViewById(R.id.ivExEc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Node n = alls.get(position);
		if (n != null) {
			final ImageView iView = holder.chbSelect;
			// Exclusive toggle: checking unchecks the previous selection and redraws the list so
			// its row updates; the image changes first, then the node's flag is flipped.
			holder.chbSelect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!n.isChecked()) {
						if (selectNode != null) {
							selectNode.setChecked(false);
							notifyDataSetChanged();
						}
						selectNode = n;
						iView.setImageResource(R.drawable.check_box_selected);
					} else {
						selectNode = null;
						iView.setImageResource(R.drawable.check_box_unselected);
					}
					n.setChecked(!n.isChecked());
				}
			});

			if (n.isChecked()) {
				holder.chbSelect.setImageResource(R.drawable.check_box_selected);
			} else {
				holder.chbSelect.setImageResource(R.drawable.check_box_unselected);
			}

			// -1 marks a node with no icon.
			if (n.getIcon() == -1) {
				holder.ivIcon.setVisibility(View.GONE);
			} else {
				holder.ivIcon.setVisibility(View.VISIBLE);
				holder.ivIcon.setImageResource(n.getIcon());
			}

			// Only a leaf without sub-departments hides the expander; a department with children
			// can still be expanded.
			if (n.isLeaf() && !n.isHaveSubDepart()) {
				holder.ivExEc.setVisibility(View.GONE);
			} else {
				holder.ivExEc.setVisibility(View.VISIBLE);
				if (n.isExpanded()) {
					if (expandedIcon != -1) {
						holder.ivExEc.setImageResource(expandedIcon);
					}
				} else {
					if (collapsedIcon != -1) {
						holder.ivExEc.setImageResource(collapsedIcon);
					}
				}
			}

			// Rows with a checkbox hide the icon. Rows without one hide both, and row 0 reuses the
			// expander view to show the house image.
			if (n.hasCheckBox() && hasCheckBox) {
				holder.chbSelect.setVisibility(View.VISIBLE);
				holder.ivIcon.setVisibility(View.GONE);
			} else {
				holder.chbSelect.setVisibility(View.GONE);
				holder.ivIcon.setVisibility(View.GONE);
				if (position == 0) {
					holder.ivExEc.setImageResource(R.drawable.house);
					holder.ivExEc.setVisibility(View.VISIBLE);
				}
			}

			holder.tvText.setText(n.getText());// 此处是节点数据
			// Indents 35 px per level, e.g. a level-2 node gets 70 px of left padding.
			convertView.setPadding(n.getLevel() * 35, 3, 3, 3);

			// A new listener is set on every bind, so it always holds this binding's position.
			convertView.setOnClickListener(new ConverViewListener(holder.ivIcon, holder.chbSelect, position));
		}
		return convertView;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public Node getSelectNode() {
		return selectNode;
	}

	/**
	 * The single selected node, or null when nothing is selected.
	 */
	private Node selectNode;

	public class ViewHolder {
		ImageView chbSelect;
		ImageView ivIcon;
		TextView tvText;
		ImageView ivExEc;
	}

	/**
	 * 点击底部并展开节点
	 * 
	 */
	class ConverViewListener implements View.OnClickListener {

		ImageView userFace;
		ImageView checkBox;
		int index;

		public ConverViewListener(ImageView userFace, ImageView checkBox,
				int position) {
			this.userFace = userFace;
			this.checkBox = checkBox;
			this.index = position;

		}

		@Override
		public void onClick(View v) {
			// index was stored at bind time and is read against the current alls.
			final Node n = alls.get(index);
			//最末级部门
			if (n.isLeaf() && n.hasCheckBox() && !n.isHaveSubDepart()) {
				// Same exclusive toggle as the checkbox listener, applied when a selectable leaf
				// department row is tapped.
				if (!n.isChecked()) {
					if (selectNode != null) {
						selectNode.setChecked(false);
						notifyDataSetChanged();
					}
					selectNode = n;
					checkBox.setImageResource(R.drawable.check_box_selected);
				} else {
					selectNode = null;
					checkBox.setImageResource(R.drawable.check_box_unselected);
				}
				n.setChecked(!n.isChecked());
			} else {
				// Any other row expands or collapses, including a department that has
				// sub-departments.
				ExpandOrCollapse(index);
			}
		}
	}

}
