package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.calvivik.pad.R;

/**
 * Input bar of a chat: switches between typing (text field and send button) and voice (the
 * press-to-talk button), and hides the attachment panel (the panel holding R.id.album) and the
 * soft keyboard.
 */
public class FaceRelativeLayout extends RelativeLayout {

	private boolean voiceMode;

	public FaceRelativeLayout(Context context) {
		super(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private View find(int id) {
		return getRootView().findViewById(id);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	/** Hides the attachment panel. */
	public void hideBottomLayout() {
		View album = find(R.id.album);
		if (album != null && album.getParent() instanceof View && album.getParent() != getRootView()) {
			((View) album.getParent()).setVisibility(View.GONE);
		}
	}

	/** Hides the attachment panel and the soft keyboard. */
	public void hideInputLayout() {
		hideBottomLayout();
		hideKeyboard();
	}

	/** Turns voice input on or off; the toggle view shows the mode by its selected state. */
	public void switchVoiceOrInputMode(View toggle) {
		voiceMode = !voiceMode;
		toggle.setSelected(voiceMode);
		View recordPress = find(R.id.record_press);
		View editText = find(R.id.et_sendmessage);
		View send = find(R.id.btn_send);
		if (recordPress != null) {
			recordPress.setVisibility(voiceMode ? View.VISIBLE : View.GONE);
		}
		if (editText != null) {
			editText.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
		}
		if (send != null) {
			send.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
		}
		if (voiceMode) {
			hideInputLayout();
		}
	}
}
