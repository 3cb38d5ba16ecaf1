// Stand-in for the RongCloud IM SDK (io.rong.imkit.widget.provider.LocationMessageItemProvider): the default place row,
// the place's name.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.message.LocationMessage;

@ProviderTag(messageContent = LocationMessage.class)
public class LocationMessageItemProvider extends IContainerItemProvider.MessageProvider<LocationMessage> {

	@Override
	public View newView(Context context, ViewGroup group) {
		return new TextView(context);
	}

	/**
	 * Only the place name shows here; the SDK's row also shows the map picture the message
	 * carries.
	 */
	@Override
	public void bindView(View v, int position, LocationMessage content, UIMessage message) {
		((TextView) v).setText(content.getPoi());
	}

	@Override
	public Spannable getContentSummary(LocationMessage data) {
		return new SpannableString(data.getPoi() == null ? "" : data.getPoi());
	}

	@Override
	public void onItemClick(View view, int position, LocationMessage content, UIMessage message) {
	}

	@Override
	public void onItemLongClick(View view, int position, LocationMessage content, UIMessage message) {
	}
}
