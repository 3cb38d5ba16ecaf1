// Stand-in for the RongCloud IM SDK (io.rong.imkit.widget.provider.LocationInputProvider): the location plug-in of the
// input bar. It asks the app's RongIM.LocationProvider for a place and sends the LocationMessage it gets to the
// conversation whose bar shows the plug-in.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.LocationMessage;

public class LocationInputProvider extends InputProvider.ExtendProvider {

	public LocationInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public Drawable obtainPluginDrawable(Context context) {
		return new ColorDrawable(0xFF2E7D32);
	}

	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return context.getString(R.string.rc_message_content_location);
	}

	@Override
	public void onPluginClick(View view) {
		final Conversation conversation = getCurrentConversation();
		if (RongIM.getLocationProvider() == null || conversation == null)
			return;
		RongIM.getLocationProvider().onStartLocation(view.getContext(), new RongIM.LocationProvider.LocationCallback() {
			@Override
			public void onSuccess(LocationMessage message) {
				RongIM.getInstance().sendMessage(Message.obtain(conversation.getTargetId(), conversation.getConversationType(), message),
						null, null, null);
			}

			@Override
			public void onFailure(String message) {
			}
		});
	}
}
