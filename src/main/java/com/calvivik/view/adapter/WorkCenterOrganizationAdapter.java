package com.calvivik.view.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.Node;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.WorkCenterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Organization tree of the address book: companies, departments and their people, read from the
 * local HR tables. A tap on a company or department row opens or closes it; a tap on a person
 * opens the contact card (select mode: see onPersonClick). When no root is given the tree is
 * loaded in the background and message 100 is sent to the handler once the rows are ready.
 */
public class WorkCenterOrganizationAdapter extends SwipeBaseAdapter {

	protected Activity activity;
	protected Handler handler;
	protected boolean isSelectMode;
	/** Deepest level shown open after loading; level+1 rows are shown closed. */
	protected int expandLevel = 1;

	private View searchLayout;
	/** Every node in depth-first order. */
	private List<Node> allsCache = new ArrayList<Node>();
	/** The visible nodes of allsCache, in the same order; positions index this list. */
	private List<Node> alls = new ArrayList<Node>();
	private boolean hasCheckBox = true;
	private int expandedIcon = -1;
	private int collapsedIcon = -1;
	private boolean mBusy;
	private ImageLoader mImageLoader;

	public WorkCenterOrganizationAdapter(Activity activity, Handler handler, Node root, View searchLayout,
			boolean isSelectMode) {
		this.activity = activity;
		this.handler = handler;
		this.searchLayout = searchLayout;
		this.isSelectMode = isSelectMode;
		mImageLoader = ImageLoader.getInstance(activity);
		if (root != null) {
			setTree(Collections.singletonList(root));
		} else {
			loadTree();
		}
	}

	/**
	 * The top nodes of the tree, built on a background thread.
	 */
	protected List<Node> buildTree() {
		List<Node> tops = new ArrayList<Node>();
		if (!SQLTransaction.getInstance().queryORGNTopName().isEmpty()) {
			tops.add(WorkCenterUtil.hrTreeData());
		}
		return tops;
	}

	private void loadTree() {
		if (searchLayout != null) {
			searchLayout.setVisibility(View.GONE);
		}
		new AsyncTask<Void, Void, List<Node>>() {
			@Override
			protected List<Node> doInBackground(Void... params) {
				try {
					return buildTree();
				} catch (Exception e) {
					e.printStackTrace();
					return new ArrayList<Node>();
				}
			}

			@Override
			protected void onPostExecute(List<Node> result) {
				setTree(result);
				if (searchLayout != null) {
					searchLayout.setVisibility(View.VISIBLE);
				}
				if (handler != null) {
					handler.sendEmptyMessage(100);
				}
			}
		}.execute();
	}

	private void setTree(List<Node> tops) {
		allsCache.clear();
		for (Node top : tops) {
			addNode(top);
		}
		setExpandLevel(expandLevel);
	}

	private void addNode(Node n) {
		allsCache.add(n);
		for (Node child : n.getChildren()) {
			addNode(child);
		}
	}

	/**
	 * Opens the levels above level and closes the rest; shows the nodes up to level.
	 */
	public void setExpandLevel(int level) {
		alls.clear();
		for (Node n : allsCache) {
			n.setExpanded(n.getLevel() < level);
			if (n.getLevel() <= level) {
				alls.add(n);
			}
		}
		notifyDataSetChanged();
	}

	private void filterNode() {
		alls.clear();
		for (Node n : allsCache) {
			if (n.isRoot() || !n.isParentCollapsed()) {
				alls.add(n);
			}
		}
	}

	public void ExpandOrCollapse(int position) {
		Node n = alls.get(position);
		if (!n.isLeaf()) {
			n.setExpanded(!n.isExpanded());
			filterNode();
			notifyDataSetChanged();
		}
	}

	/**
	 * A person row: a leaf that may carry a check box (companies and departments may not).
	 */
	protected boolean isPerson(Node n) {
		return n.isLeaf() && n.hasCheckBox();
	}

	/**
	 * Handles a tap on the row at position. Returns the contact that was opened, else null.
	 */
	public ContactItem doClick(int position) {
		if (position < 0 || position >= alls.size()) {
			return null;
		}
		Node n = alls.get(position);
		if (isPerson(n)) {
			return onPersonClick(n);
		}
		ExpandOrCollapse(position);
		return null;
	}

	/**
	 * Opens the contact card of the person; subclasses hand the node to their screen in select
	 * mode.
	 */
	protected ContactItem onPersonClick(Node n) {
		ArrayList<Map<String, String>> rows = SQLTransaction.getInstance().getDataByUerId(n.getValue());
		if (rows == null || rows.isEmpty()) {
			return null;
		}
		Map<String, String> people = rows.get(0);
		ContactItem item = new ContactItem();
		item.id = people.get("ID");
		item.mobile = people.get("mobile");
		item.telephone = people.get("tel");
		item.email = people.get("email");
		item.lastname = people.get("Name");
		item.dept = people.get("DepartmentName");
		item.subcom = people.get("SubCompanyName");
		item.jobtitle = people.get("title");
		item.msgerurl = people.get("HeaderURL");
		item.manager = people.get("managerName");
		item.status = people.get("statusName");
		item.pyName = people.get("PYName");
		item.location = people.get("locationName");
		ActivityUtil.openAddress(activity, item, true);
		return item;
	}

	public void setCheckBox(boolean hasCheckBox) {
		this.hasCheckBox = hasCheckBox;
	}

	public void setExpandedCollapsedIcon(int expandedIcon, int collapsedIcon) {
		this.expandedIcon = expandedIcon;
		this.collapsedIcon = collapsedIcon;
	}

	public void setFlagBusy(boolean busy) {
		mBusy = busy;
	}

	/**
	 * Clears the check of every node, shown or not.
	 */
	public void setAllUnselect() {
		for (Node n : allsCache) {
			n.setChecked(false);
		}
		notifyDataSetChanged();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.organization_list_item, null);
			holder = new ViewHolder();
			holder.chbSelect = convertView.findViewById(R.id.chbSelect);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.tvText = (TextView) convertView.findViewById(R.id.tvText);
			holder.ivExEc = (ImageView) convertView.findViewById(R.id.ivExEc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Node n = alls.get(position);
		holder.tvText.setText(n.getText());
		if (n.isLeaf()) {
			holder.ivExEc.setVisibility(View.GONE);
		} else {
			int icon = n.isExpanded() ? expandedIcon : collapsedIcon;
			holder.ivExEc.setVisibility(icon == -1 ? View.GONE : View.VISIBLE);
			if (icon != -1) {
				holder.ivExEc.setImageResource(icon);
			}
		}
		if (isPerson(n)) {
			holder.ivIcon.setVisibility(View.VISIBLE);
			holder.ivIcon.setImageResource(R.drawable.widget_dface_loading);
			if (n.getHeadUrl() != null && n.getHeadUrl().trim().length() > 0) {
				String url = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + n.getHeadUrl() + "&thumbnail=1";
				mImageLoader.DisplayImage(url, holder.ivIcon, mBusy);
			}
		} else if (n.getIcon() != -1) {
			holder.ivIcon.setVisibility(View.VISIBLE);
			holder.ivIcon.setImageResource(n.getIcon());
		} else {
			holder.ivIcon.setVisibility(View.GONE);
		}
		if (hasCheckBox && isSelectMode && isPerson(n)) {
			holder.chbSelect.setVisibility(View.VISIBLE);
			holder.chbSelect.setBackgroundResource(n.isChecked() ? R.drawable.check_box_selected : R.drawable.check_box_unselected);
		} else {
			holder.chbSelect.setVisibility(View.GONE);
		}
		// Indents 35 px per tree level.
		convertView.setPadding(n.getLevel() * 35, 3, 3, 3);
		return convertView;
	}

	static class ViewHolder {
		View chbSelect;
		ImageView ivIcon;
		TextView tvText;
		ImageView ivExEc;
	}

}
