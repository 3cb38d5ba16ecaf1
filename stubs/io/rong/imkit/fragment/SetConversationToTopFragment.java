// Stand-in for the RongCloud IM SDK (io.rong.imkit.fragment.SetConversationToTopFragment): the settings switch that
// keeps the conversation the host activity's uri names at the top of the conversation list.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import io.rong.imkit.R;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class SetConversationToTopFragment extends UriFragment {
	private CheckBox box;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		box = new CheckBox(inflater.getContext());
		box.setText(R.string.rc_setting_set_top);
		return box;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Uri uri = getUri() != null ? getUri() : getActivity().getIntent().getData();
		if (uri == null)
			return;
		final Conversation conversation = RongIMClient.getInstance().obtainConversation(typeOf(uri), uri.getQueryParameter("targetId"), null);
		box.setChecked(conversation.isTop());
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				conversation.setTop(isChecked);
			}
		});
	}

	@Override
	protected void initFragment(Uri uri) {
	}
}
