// Stand-in for the RongCloud IM SDK (io.rong.imkit.widget.provider.InputProvider): the input area's parts. Extend
// providers are the plug-ins behind the "+" button of the conversation's input bar (RongIM.resetInputExtensionProvider).
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imlib.model.Conversation;

public abstract class InputProvider {
	private RongContext context;
	private Conversation currentConversation;

	public InputProvider(RongContext context) {
		this.context = context;
	}

	public RongContext getContext() {
		return context;
	}

	/** The conversation whose input bar shows this provider. */
	public Conversation getCurrentConversation() {
		return currentConversation;
	}

	public void setCurrentConversation(Conversation conversation) {
		currentConversation = conversation;
	}

	public static abstract class ExtendProvider extends InputProvider {

		public ExtendProvider(RongContext context) {
			super(context);
		}

		public abstract Drawable obtainPluginDrawable(Context context);

		public abstract CharSequence obtainPluginTitle(Context context);

		public abstract void onPluginClick(View view);
	}
}
