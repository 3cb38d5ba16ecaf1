package com.calvivik.view.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.calvivik.pad.R;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.Node;
import com.calvivik.view.sqlite.SQLTransaction;
import com.valberen.view.fragment.WeXinMainFragment;

/**
 * Organization tab of the chat contacts. Ticking a person's box starts multi-choice; while it is
 * on, a tap toggles the person. Each change is kept in HrmResource.selected and reported to the
 * handler as in ContactsListAdapter: 1000 (arg2 0 select, 1 unselect), then 1001 after a select.
 */
public class WechatOrganizationAdapter extends WorkCenterOrganizationAdapter {

	private WeXinMainFragment fragment;

	public WechatOrganizationAdapter(WeXinMainFragment fragment, Handler handler) {
		super(fragment.getActivity(), handler, null, null, true);
		this.fragment = fragment;
	}

	@Override
	protected ContactItem onPersonClick(Node n) {
		if (fragment.isMultiChoice) {
			toggle(n);
			return null;
		}
		return super.onPersonClick(n);
	}

	private void toggle(Node n) {
		n.setChecked(!n.isChecked());
		SQLTransaction.getInstance().updateHrmResource(n.getValue(), n.isChecked() ? "1" : "0");
		Message msg = new Message();
		msg.what = 1000;
		msg.arg2 = n.isChecked() ? 0 : 1;
		handler.sendMessage(msg);
		if (n.isChecked()) {
			handler.sendEmptyMessage(1001);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final Node n = (Node) getItem(position);
		view.findViewById(R.id.chbSelect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.isMultiChoice = true;
				toggle(n);
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doClick(position);
			}
		});
		return view;
	}

}
