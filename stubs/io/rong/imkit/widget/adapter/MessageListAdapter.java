// Stand-in for the RongCloud IM SDK (io.rong.imkit.widget.adapter.MessageListAdapter): the rows of a conversation.
// Each row is the sender line, the view of the provider registered for the content's class, and a warning mark on a
// message that failed to send.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class MessageListAdapter extends BaseAdapter {

	public interface OnItemHandlerListener {
		void onWarningViewClick(int position, Message message, View v);
	}

	private final List<UIMessage> messages = new ArrayList<UIMessage>();
	private OnItemHandlerListener onItemHandlerListener;

	public void setOnItemHandlerListener(OnItemHandlerListener listener) {
		onItemHandlerListener = listener;
	}

	public void setMessages(List<UIMessage> list) {
		messages.clear();
		messages.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public UIMessage getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return messages.get(position).getMessageId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Context context = parent.getContext();
		final UIMessage ui = messages.get(position);
		final MessageContent content = ui.getContent();
		boolean sent = ui.getMessageDirection() == Message.MessageDirection.SEND;

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setGravity(sent ? Gravity.END : Gravity.START);
		row.setPadding(16, 8, 16, 8);

		final IContainerItemProvider.MessageProvider<MessageContent> provider = RongContext.getInstance().getMessageTemplate(content.getClass());
		View contentView;
		if (provider == null) {
			TextView notice = new TextView(context);
			notice.setText(RongContext.getInstance().getSummary(content));
			notice.setTextColor(Color.GRAY);
			row.setGravity(Gravity.CENTER_HORIZONTAL);
			row.addView(notice);
			return row;
		}

		// the providers reach the row four parents up from their view: view, frame, line, column, row
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(sent ? Gravity.END : Gravity.START);
		row.addView(column);

		// Only the sender's name, or their id if unknown, shows here; the SDK's row also shows the
		// sender's portrait.
		TextView sender = new TextView(context);
		sender.setText(ui.getUserInfo() != null ? ui.getUserInfo().getName() : ui.getSenderUserId());
		sender.setTextColor(Color.GRAY);
		column.addView(sender);

		LinearLayout line = new LinearLayout(context);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER_VERTICAL);
		column.addView(line);
		if (ui.getSentStatus() == Message.SentStatus.FAILED) {
			TextView warning = new TextView(context);
			warning.setText("!");
			warning.setTextColor(Color.RED);
			warning.setPadding(8, 0, 8, 0);
			warning.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemHandlerListener != null)
						onItemHandlerListener.onWarningViewClick(position, ui, v);
				}
			});
			line.addView(warning);
		}
		FrameLayout frame = new FrameLayout(context);
		line.addView(frame);
		contentView = provider.newView(context, frame);
		frame.addView(contentView);
		provider.bindView(contentView, position, content, ui);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RongIM.ConversationBehaviorListener listener = RongIM.getInstance().getConversationBehaviorListener();
				if (listener == null || !listener.onMessageClick(v.getContext(), v, ui))
					provider.onItemClick(v, position, content, ui);
			}
		});
		contentView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				RongIM.ConversationBehaviorListener listener = RongIM.getInstance().getConversationBehaviorListener();
				if (listener == null || !listener.onMessageLongClick(v.getContext(), v, ui))
					provider.onItemLongClick(v, position, content, ui);
				return true;
			}
		});
		return row;
	}
}
