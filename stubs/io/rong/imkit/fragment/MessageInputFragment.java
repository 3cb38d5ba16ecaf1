// Stand-in for the RongCloud IM SDK (io.rong.imkit.fragment.MessageInputFragment): the input bar of the open
// conversation: the primary text box with its send button, and a "+" button that shows the extend providers
// registered for the conversation type (RongIM.resetInputExtensionProvider) as plug-ins.
package io.rong.imkit.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.RongContext;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.TextInputProvider;
import io.rong.imlib.model.Conversation;

public class MessageInputFragment extends Fragment {
	private EditText editText;
	private LinearLayout plugins;
	private HorizontalScrollView pluginBar;
	private Conversation.ConversationType conversationType;
	private String targetId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(bar);

		editText = new EditText(context);
		editText.setId(R.id.rc_edit_text);
		bar.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		// The bar in this stub has only the text box, this plus button and send, while the SDK's
		// input bar also offers voice input and emoji.
		Button more = new Button(context);
		more.setText("+");
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pluginBar.getVisibility() == View.VISIBLE) {
					pluginBar.setVisibility(View.GONE);
				} else {
					showPlugins();
					pluginBar.setVisibility(View.VISIBLE);
				}
			}
		});
		bar.addView(more);

		Button send = new Button(context);
		send.setId(R.id.rc_send_toggle);
		send.setText(R.string.rc_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindText();
				((TextInputProvider) RongContext.getInstance().getPrimaryInputProvider()).send();
			}
		});
		bar.addView(send);

		pluginBar = new HorizontalScrollView(context);
		pluginBar.setVisibility(View.GONE);
		plugins = new LinearLayout(context);
		plugins.setOrientation(LinearLayout.HORIZONTAL);
		pluginBar.addView(plugins);
		root.addView(pluginBar);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		bindText();
	}

	void setConversation(Conversation.ConversationType type, String targetId) {
		this.conversationType = type;
		this.targetId = targetId;
		bindText();
	}

	/** The shared text provider writes into and sends from this bar's box. */
	private void bindText() {
		if (editText != null && targetId != null)
			((TextInputProvider) RongContext.getInstance().getPrimaryInputProvider()).bind(editText, conversationType, targetId);
	}

	private void showPlugins() {
		plugins.removeAllViews();
		if (conversationType == null)
			return;
		for (final InputProvider.ExtendProvider provider : RongContext.getInstance().getExtendProviders(conversationType)) {
			provider.setCurrentConversation(Conversation.obtain(conversationType, targetId, null));
			LinearLayout item = new LinearLayout(getActivity());
			item.setOrientation(LinearLayout.VERTICAL);
			item.setGravity(Gravity.CENTER_HORIZONTAL);
			item.setPadding(16, 8, 16, 8);
			ImageView icon = new ImageView(getActivity());
			TextView title = new TextView(getActivity());
			try {
				icon.setImageDrawable(provider.obtainPluginDrawable(getActivity()));
				title.setText(provider.obtainPluginTitle(getActivity()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			item.addView(icon);
			item.addView(title);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					provider.onPluginClick(v);
				}
			});
			plugins.addView(item);
		}
	}
}
