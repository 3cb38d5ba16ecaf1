// Stand-in for the RongCloud IM SDK (io.rong.imkit.fragment.SetConversationNotificationFragment): the settings row for
// message notification. This stand-in posts no notifications, so the row only shows.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SetConversationNotificationFragment extends UriFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new TextView(inflater.getContext());
	}

	@Override
	protected void initFragment(Uri uri) {
	}
}
