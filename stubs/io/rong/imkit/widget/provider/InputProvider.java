// Stand-in for the RongCloud IM SDK (io.rong.imkit.widget.provider.InputProvider): the input area's parts. Extend
// providers are the plug-ins behind the "+" button of the conversation's input bar (RongIM.resetInputExtensionProvider).
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import io.rong.imkit.RongContext;

public abstract class InputProvider {
	private RongContext context;

	public InputProvider(RongContext context) {
		this.context = context;
	}

	public RongContext getContext() {
		return context;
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
