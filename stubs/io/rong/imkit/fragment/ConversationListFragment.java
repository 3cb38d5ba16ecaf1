// Stand-in for the RongCloud IM SDK (io.rong.imkit.fragment.ConversationListFragment): the conversations of the types
// named in its uri (rong://<package>/conversationlist?private=false&…), top ones and the latest first, each with its
// title (a private one without a title: the user's name), the summary of its latest message and its unread count. A
// tap goes to RongIM's list behaviour listener and, unless that takes it, opens the conversation.
package io.rong.imkit.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class ConversationListFragment extends UriFragment {
	private final List<UIConversation> items = new ArrayList<UIConversation>();
	private final List<Conversation.ConversationType> types = new ArrayList<Conversation.ConversationType>();
	private BaseAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(inflater.getContext());
		list.setId(R.id.rc_conversation_list);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public UIConversation getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return row(parent.getContext(), items.get(position));
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UIConversation item = items.get(position);
				RongIM.ConversationListBehaviorListener listener = RongIM.getConversationListBehaviorListener();
				if (listener == null || !listener.onConversationClick(view.getContext(), view, item))
					RongIM.getInstance().startConversation(view.getContext(), item.getConversationType(),
							item.getConversationTargetId(), item.getUIConversationTitle());
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				RongIM.ConversationListBehaviorListener listener = RongIM.getConversationListBehaviorListener();
				return listener != null && listener.onConversationLongClick(view.getContext(), view, items.get(position));
			}
		});
		RongContext.getInstance().getEventBus().register(this);
		return list;
	}

	@Override
	public void onDestroyView() {
		RongContext.getInstance().getEventBus().unregister(this);
		super.onDestroyView();
	}

	@Override
	protected void initFragment(Uri uri) {
		types.clear();
		for (Conversation.ConversationType type : Conversation.ConversationType.values()) {
			// A type is listed whenever its parameter is present, whatever its value, so no type
			// is ever grouped; the SDK instead shows the conversations of a type whose value is
			// true as one aggregated row.
			if (uri.getQueryParameter(type.getName()) != null)
				types.add(type);
		}
		reload();
	}

	private void reload() {
		if (adapter == null)
			return;
		items.clear();
		for (Conversation c : RongIMClient.getInstance().getConversationList(
				types.toArray(new Conversation.ConversationType[types.size()]))) {
			if (c.getConversationTitle() == null || c.getConversationTitle().length() == 0) {
				Discussion d = c.getConversationType() == Conversation.ConversationType.DISCUSSION
						? RongUserInfoManager.getInstance().getDiscussionInfo(c.getTargetId()) : null;
				if (d == null && c.getConversationType() == Conversation.ConversationType.DISCUSSION)
					d = RongIMClient.getInstance().getCachedDiscussion(c.getTargetId());
				if (d != null && d.getName() != null)
					c.setConversationTitle(d.getName());
				UserInfo user = RongUserInfoManager.getInstance().getUserInfo(c.getTargetId());
				if (user != null && c.getConversationType() == Conversation.ConversationType.PRIVATE)
					c.setConversationTitle(user.getName());
			}
			items.add(UIConversation.obtain(c, false));
		}
		adapter.notifyDataSetChanged();
	}

	public void onEventMainThread(Message message) {
		reload();
	}

	public void onEventMainThread(Conversation conversation) {
		reload();
	}

	/**
	 * Rows here show no portrait, unlike the SDK's list, which draws an avatar for each
	 * conversation.
	 */
	private static View row(Context context, UIConversation item) {
		Conversation c = item.getConversation();
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(16, 12, 16, 12);

		LinearLayout head = new LinearLayout(context);
		head.setOrientation(LinearLayout.HORIZONTAL);
		TextView title = new TextView(context);
		title.setText(item.getUIConversationTitle() != null && item.getUIConversationTitle().length() > 0
				? item.getUIConversationTitle() : item.getConversationTargetId());
		head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if (c.getUnreadMessageCount() > 0) {
			TextView unread = new TextView(context);
			unread.setText(String.valueOf(c.getUnreadMessageCount()));
			unread.setTextColor(Color.WHITE);
			unread.setBackgroundColor(Color.RED);
			unread.setPadding(8, 0, 8, 0);
			head.addView(unread);
		}
		TextView time = new TextView(context);
		time.setText(DateFormat.format("MM-dd HH:mm", Math.max(c.getSentTime(), c.getReceivedTime())));
		time.setTextColor(Color.GRAY);
		time.setPadding(8, 0, 0, 0);
		head.addView(time);
		row.addView(head);

		TextView summary = new TextView(context);
		summary.setSingleLine(true);
		summary.setTextColor(Color.GRAY);
		summary.setText(c.getDraft() != null && c.getDraft().length() > 0 ? c.getDraft() : item.getConversationContent());
		row.addView(summary);
		return row;
	}
}
