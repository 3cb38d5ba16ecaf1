// Stand-in for the RongCloud IM SDK (io.rong.imkit.fragment.UriFragment): a kit fragment configured by a rong:// uri.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.support.v4.app.Fragment;

import io.rong.imlib.model.Conversation;

public abstract class UriFragment extends Fragment {
	private Uri uri;

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
		if (getView() != null)
			initFragment(uri);
	}

	/** Applies the uri once the view exists. */
	protected abstract void initFragment(Uri uri);

	@Override
	public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (uri != null)
			initFragment(uri);
	}

	/** The conversation type of a rong://<package>/conversation/<type>?targetId=… uri. */
	protected static Conversation.ConversationType typeOf(Uri uri) {
		return Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(java.util.Locale.US));
	}
}
