// Stand-in for the RongCloud IM SDK (io.rong.imkit.widget.provider.TextMessageItemProvider): the default text row.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.message.TextMessage;

@ProviderTag(messageContent = TextMessage.class)
public class TextMessageItemProvider extends IContainerItemProvider.MessageProvider<TextMessage> {

	@Override
	public View newView(Context context, ViewGroup group) {
		return new TextView(context);
	}

	@Override
	public void bindView(View v, int position, TextMessage content, UIMessage message) {
		((TextView) v).setText(content.getContent());
	}

	@Override
	public Spannable getContentSummary(TextMessage data) {
		return new SpannableString(data.getContent() == null ? "" : data.getContent());
	}

	@Override
	public void onItemClick(View view, int position, TextMessage content, UIMessage message) {
	}

	/**
	 * A long press does nothing in this stub; the SDK's provider offers to copy or delete the
	 * message.
	 */
	@Override
	public void onItemLongClick(View view, int position, TextMessage content, UIMessage message) {
	}
}
