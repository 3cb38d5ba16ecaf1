// Stand-in for the RongCloud IM SDK (io.rong.imkit.widget.provider.ImageMessageItemProvider): the default picture row.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.message.ImageMessage;

@ProviderTag(messageContent = ImageMessage.class)
public class ImageMessageItemProvider extends IContainerItemProvider.MessageProvider<ImageMessage> {

	@Override
	public View newView(Context context, ViewGroup group) {
		return new ImageView(context);
	}

	@Override
	public void bindView(View v, int position, ImageMessage content, UIMessage message) {
		((ImageView) v).setImageURI(content.getThumUri());
	}

	@Override
	public Spannable getContentSummary(ImageMessage data) {
		return new SpannableString(RongContext.getInstance().getString(R.string.rc_message_content_image));
	}

	/**
	 * A click does nothing in this stub; the SDK's provider opens the picture in its viewer.
	 */
	@Override
	public void onItemClick(View view, int position, ImageMessage content, UIMessage message) {
	}

	@Override
	public void onItemLongClick(View view, int position, ImageMessage content, UIMessage message) {
	}
}
