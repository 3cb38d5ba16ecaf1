/*
 * Chooses which fragment this activity hosts from the "currIndex" extra: "-4" gives GroupFragment,
 * "-5" gives OrganizationFragmentNew, "-6" gives AddressDetailSignFragment, and anything else,
 * including a missing extra, gives AddressDetailFragment. setBundleParams copies six intent extras
 * into the inherited bundle for that fragment.
 */
package com.calvivik.view;

import com.valberen.view.fragment.AddressDetailFragment;
import com.valberen.view.fragment.AddressDetailSignFragment;
import com.valberen.view.fragment.GroupFragment;
import com.valberen.view.fragment.OrganizationFragmentNew;
import com.calvivik.view.base.BaseFragment;

public class AddressDeatilActivity extends BaseFragmentActivity {

	@Override
	public BaseFragment getFragment() {
		String currIndex = getIntent().getStringExtra("currIndex");
		// Comparing with the constant first means a null extra never throws and falls through to
		// the default fragment.
		if ("-4".equals(currIndex)) {
			return GroupFragment.newInstance();
		} else if ("-5".equals(currIndex)) {
			return OrganizationFragmentNew.newInstance();
		} else if ("-6".equals(currIndex)) {
			return AddressDetailSignFragment.newInstance();
		} else {
			return AddressDetailFragment.newInstance();
		}
	}

	@Override
	public void setBundleParams() {
		// The base class runs first, then the extras are added to the bundle it holds. A missing
		// string is stored as null, and a missing boolean as false.
		super.setBundleParams();
		if (null != getIntent()) {
			bundle.putString("currIndex", getIntent().getStringExtra("currIndex"));
			bundle.putString("operaterId", getIntent().getStringExtra("operaterId"));
			bundle.putBoolean("isSelectMode", getIntent().getBooleanExtra("isSelectMode", false));
			bundle.putBoolean("isSingleSelecte", getIntent().getBooleanExtra("isSingleSelecte", false));
			bundle.putString("title", getIntent().getStringExtra("title"));
			bundle.putBoolean("shouldOrder", getIntent().getBooleanExtra("shouldOrder", false));
		}
	}

}
