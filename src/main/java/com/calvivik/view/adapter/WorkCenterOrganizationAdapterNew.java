package com.calvivik.view.adapter;

import android.os.Handler;
import android.view.View;

import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.Node;
import com.calvivik.view.widget.SwipeListView;
import com.valberen.view.fragment.OrganizationFragmentNew;

/**
 * Organization tree of OrganizationFragmentNew. In select mode a tap on a person goes to the
 * fragment, which keeps the selection (single select finishes at once).
 */
public class WorkCenterOrganizationAdapterNew extends WorkCenterOrganizationAdapter {

	private OrganizationFragmentNew fragment;

	public WorkCenterOrganizationAdapterNew(BaseActivity activity, OrganizationFragmentNew fragment, Handler handler,
			Node root, SwipeListView listView, View searchLayout, boolean isSelectMode, boolean isSingleSelect) {
		super(activity, handler, root, searchLayout, isSelectMode);
		this.fragment = fragment;
	}

	@Override
	protected ContactItem onPersonClick(Node n) {
		if (isSelectMode) {
			fragment.doOtherClickForOrigan(n);
			return null;
		}
		return super.onPersonClick(n);
	}

}
