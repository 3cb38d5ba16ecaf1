/*
 * Lets the user pick one department from a tree list and returns it to the caller. setPreson
 * builds an OrganizationforDeptAdapter with checkboxes and expand and collapse icons. Confirm
 * reads the adapter's selected node and returns its text as "Name" and its value as "ID" with
 * RESULT_OK. Back finishes without setting a result, and onDestroy releases the adapter through
 * destory.
 */
package com.calvivik.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.R;
import com.calvivik.view.adapter.OrganizationforDeptAdapter;
import com.calvivik.view.bean.Node;

/**
 * @Description:选择部门
 */
public class OrganizationForDeptActivity extends BaseDialogActivity {
	private ViewSwitcher mSwitcher;
	private ListView mListView;

	/**
	 * 部门
	 */
	private OrganizationforDeptAdapter organizationAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organization_dept_layout);
		TextView title = (TextView) findViewById(R.id.title);
		mSwitcher = (ViewSwitcher) findViewById(R.id.depart_org_switcher);
		title.setText(R.string.department);
		mListView = (ListView) findViewById(R.id.departListView);
		setPreson();
		findViewById(R.id.comfirm).setOnClickListener(onClickListener);
		findViewById(R.id.back).setOnClickListener(onClickListener);
	}

	/**
	 * Public so other code can flip the ViewSwitcher to its next child.
	 */
	public void showNext() {
		mSwitcher.showNext();
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.comfirm://确定
				Node selectNode = organizationAdapter.getSelectedNode();
				// With nothing selected, confirm does nothing and the screen stays open.
				if(selectNode != null){
					Intent mIntent = new Intent();
					mIntent.putExtra("Name", selectNode.getText());
					mIntent.putExtra("ID", selectNode.getValue());
					setResult(RESULT_OK, mIntent);
					finish();
				}
				break;
			case R.id.back:
				finish();
				break;
			}
		}
	};
	

	@Override
	protected void onDestroy() {
		// The adapter is created in onCreate, so the null check only matters if destruction comes
		// before setPreson has run.
		if(organizationAdapter != null){
			organizationAdapter.destory();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	private void setPreson() {
		organizationAdapter = new OrganizationforDeptAdapter(this);
		organizationAdapter.setCheckBox(true);
		organizationAdapter.setExpandedCollapsedIcon(
				R.drawable.sys_tree_tree_ex, R.drawable.sys_tree_tree_ec);
		mListView.setAdapter(organizationAdapter);
	}
}
