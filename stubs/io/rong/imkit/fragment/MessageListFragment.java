// Stand-in for the RongCloud IM SDK (io.rong.imkit.fragment.MessageListFragment): the messages of the open
// conversation, oldest first. It follows the client's changes, and marks the conversation read while it is shown.
package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class MessageListFragment extends Fragment {
	private final MessageListAdapter adapter = new MessageListAdapter();
	private ListView listView;
	private Conversation.ConversationType conversationType;
	private String targetId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root takes the id of the layout's fragment tag, so the list keeps its own id inside it.
		FrameLayout root = new FrameLayout(inflater.getContext());
		listView = new ListView(inflater.getContext());
		listView.setId(R.id.rc_list);
		listView.setAdapter(adapter);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		root.addView(listView);
		RongContext.getInstance().getEventBus().register(this);
		return root;
	}

	@Override
	public void onDestroyView() {
		RongContext.getInstance().getEventBus().unregister(this);
		super.onDestroyView();
	}

	public MessageListAdapter getAdapter() {
		return adapter;
	}

	void setConversation(Conversation.ConversationType type, String targetId) {
		this.conversationType = type;
		this.targetId = targetId;
		reload();
		if (listView != null)
			listView.setSelection(adapter.getCount() - 1);
	}

	private void reload() {
		if (targetId == null)
			return;
		// The whole history is loaded at once on every change, whereas the SDK's list fetches
		// older messages in pages as the user scrolls up.
		List<Message> history = RongIMClient.getInstance().getHistoryMessages(conversationType, targetId, -1, Integer.MAX_VALUE);
		List<UIMessage> list = new ArrayList<UIMessage>();
		for (int i = history.size() - 1; i >= 0; i--)
			list.add(UIMessage.obtain(history.get(i)));
		adapter.setMessages(list);
		if (isResumed())
			RongIMClient.getInstance().clearMessagesUnreadStatus(conversationType, targetId);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (targetId != null)
			RongIMClient.getInstance().clearMessagesUnreadStatus(conversationType, targetId);
	}

	public void onEventMainThread(Message message) {
		if (message.getConversationType() == conversationType && message.getTargetId().equals(targetId)) {
			boolean atEnd = listView != null && listView.getLastVisiblePosition() >= adapter.getCount() - 1;
			reload();
			// With the new-message icon enabled, this stub jumps to the newest message, while the
			// SDK keeps the position and shows an icon to tap instead.
			if (listView != null && (atEnd || RongIM.getInstance().isNewComingMessageIconEnabled()))
				listView.setSelection(adapter.getCount() - 1);
		}
	}

	public void onEventMainThread(Conversation conversation) {
		if (conversation.getConversationType() == conversationType && conversation.getTargetId().equals(targetId)
				&& conversation.getLatestMessage() == null)
			reload();
	}
}
