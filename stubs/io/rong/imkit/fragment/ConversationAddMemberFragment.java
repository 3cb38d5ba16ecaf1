// Stand-in for the RongCloud IM SDK (io.rong.imkit.fragment.ConversationAddMemberFragment): the member row of a
// private chat's settings; the app's settings screen adds members itself, so the row is empty.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ConversationAddMemberFragment extends UriFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new LinearLayout(inflater.getContext());
	}

	@Override
	protected void initFragment(Uri uri) {
	}
}
