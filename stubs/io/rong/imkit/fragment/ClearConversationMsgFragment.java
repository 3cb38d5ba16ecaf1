// Stand-in for the RongCloud IM SDK (io.rong.imkit.fragment.ClearConversationMsgFragment): the settings row that
// deletes the messages of the conversation the host activity's uri names.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import io.rong.imkit.R;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

public class ClearConversationMsgFragment extends UriFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView row = new TextView(inflater.getContext());
		row.setText(R.string.rc_setting_clear_msg);
		row.setPadding(16, 24, 16, 24);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = getUri() != null ? getUri() : getActivity().getIntent().getData();
				if (uri == null)
					return;
				List<Message> list = RongIMClient.getInstance().getHistoryMessages(typeOf(uri), uri.getQueryParameter("targetId"), -1,
						Integer.MAX_VALUE);
				int[] ids = new int[list.size()];
				for (int i = 0; i < ids.length; i++)
					ids[i] = list.get(i).getMessageId();
				RongIMClient.getInstance().deleteMessages(ids);
			}
		});
		return row;
	}

	@Override
	protected void initFragment(Uri uri) {
	}
}
