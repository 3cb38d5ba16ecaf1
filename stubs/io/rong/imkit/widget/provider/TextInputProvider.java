// Stand-in for the RongCloud IM SDK (io.rong.imkit.widget.provider.TextInputProvider): the text box of the open
// conversation's input bar, which the app fills (voice input, @-mentions) and whose send button sends a TextMessage.
package io.rong.imkit.widget.provider;

import android.widget.EditText;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

public class TextInputProvider extends InputProvider {
	private EditText editText;
	private Conversation.ConversationType conversationType;
	private String targetId;

	public TextInputProvider(RongContext context) {
		super(context);
	}

	/** The input bar of the conversation now shown binds its text box here. */
	public void bind(EditText editText, Conversation.ConversationType conversationType, String targetId) {
		this.editText = editText;
		this.conversationType = conversationType;
		this.targetId = targetId;
	}

	public void setEditTextContent(CharSequence content) {
		if (editText != null) {
			editText.setText(content);
			editText.setSelection(editText.getText().length());
		}
	}

	/** Sends the typed text, if any, to the bound conversation and empties the box. */
	public void send() {
		if (editText == null || targetId == null)
			return;
		String text = editText.getText().toString();
		if (text.trim().length() == 0)
			return;
		editText.setText("");
		RongIM.getInstance().sendMessage(Message.obtain(targetId, conversationType, TextMessage.obtain(text)), null, null, null);
	}
}
