// Stand-in for the RongCloud IM SDK (io.rong.imkit.fragment.ConversationFragment): one conversation, made of the
// message list (android.R.id.list) and the input bar (android.R.id.toggle) from layout rc_fr_conversation; the uri
// rong://<package>/conversation/<type>?targetId=… names the conversation.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.R;
import io.rong.imlib.model.Conversation;

public class ConversationFragment extends UriFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.rc_fr_conversation, container, false);
	}

	@Override
	protected void initFragment(Uri uri) {
		Conversation.ConversationType type = typeOf(uri);
		String targetId = uri.getQueryParameter("targetId");
		MessageListFragment list = (MessageListFragment) getChildFragmentManager().findFragmentById(android.R.id.list);
		if (list != null)
			list.setConversation(type, targetId);
		MessageInputFragment input = (MessageInputFragment) getChildFragmentManager().findFragmentById(android.R.id.toggle);
		if (input != null)
			input.setConversation(type, targetId);
	}
}
