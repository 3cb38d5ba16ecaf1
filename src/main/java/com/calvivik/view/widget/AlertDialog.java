/*
 * Builds the dialog's view tree in code: builder() creates the title, the message and two weighted
 * buttons, all hidden, and wraps them in a Dialog with no title bar. The setters fill in these
 * views and record which buttons were asked for. show() then sets the buttons' visibility from
 * those flags. builder() must run before any setter or show(), since they all use the views and
 * the Dialog that builder() creates.
 */
package com.calvivik.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;

/**
 * Confirm dialog with a title, a message and up to two buttons. Use: new AlertDialog(context)
 * .builder(), then the setters, then show(). A button click runs its listener and closes the
 * dialog; with no button set, a single OK button only closes it.
 */
public class AlertDialog {

	private final Context context;
	private Dialog dialog;
	private TextView txtTitle;
	private TextView txtMsg;
	private Button btnNeg;
	private Button btnPos;
	/**
	 * Set by the button setters; show() reads both flags to decide which buttons to display.
	 */
	private boolean showPosBtn;
	private boolean showNegBtn;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public AlertDialog builder() {
		int pad = dp(16);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(pad, pad, pad, pad / 2);
		root.setMinimumWidth(dp(270));
		txtTitle = new TextView(context);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		txtTitle.setTextColor(Color.BLACK);
		txtTitle.setGravity(Gravity.CENTER);
		txtTitle.setVisibility(View.GONE);
		txtMsg = new TextView(context);
		txtMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		txtMsg.setTextColor(Color.DKGRAY);
		txtMsg.setGravity(Gravity.CENTER);
		txtMsg.setPadding(0, pad / 2, 0, pad);
		txtMsg.setVisibility(View.GONE);
		LinearLayout buttons = new LinearLayout(context);
		btnNeg = new Button(context);
		btnPos = new Button(context);
		btnNeg.setVisibility(View.GONE);
		btnPos.setVisibility(View.GONE);
		// Width 0 with weight 1 makes the visible buttons share the row equally, and a single
		// visible button takes the whole row. The second button gets a copy of the params, so the
		// two views never share one object.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		buttons.addView(btnNeg, lp);
		buttons.addView(btnPos, new LinearLayout.LayoutParams(lp));
		root.addView(txtTitle);
		root.addView(txtMsg);
		root.addView(buttons);
		dialog = new Dialog(context);
		// Removes the platform title bar; this request has to come before setContentView.
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		if (dialog.getWindow() != null) {
			// A transparent window background leaves only the white root visible, without the
			// theme's dialog frame.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return this;
	}

	private int dp(int value) {
		// Scales by screen density and truncates toward zero; at density 1.5, dp(16) gives 24 px.
		return (int) (value * context.getResources().getDisplayMetrics().density);
	}

	public AlertDialog setTitle(String title) {
		txtTitle.setText(title);
		// A null or empty title hides the view, so no blank row is left above the message.
		txtTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		txtMsg.setText(msg);
		txtMsg.setVisibility(msg == null || msg.length() == 0 ? View.GONE : View.VISIBLE);
		return this;
	}

	public AlertDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
		showPosBtn = true;
		btnPos.setText(text);
		btnPos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				// The dialog closes after every click, even when no listener was given.
				dialog.dismiss();
			}
		});
		return this;
	}

	public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
		showNegBtn = true;
		btnNeg.setText(text);
		btnNeg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		// No button was requested, so an OK button is added through setPositiveButton, which also
		// sets showPosBtn.
		if (!showPosBtn && !showNegBtn) {
			setPositiveButton(context.getString(R.string.widgets_ok), null);
		}
		// The positive button shows if it was requested or if no negative button was; a dialog
		// where only setNegativeButton was called shows that one button alone.
		btnPos.setVisibility(showPosBtn || !showNegBtn ? View.VISIBLE : View.GONE);
		btnNeg.setVisibility(showNegBtn ? View.VISIBLE : View.GONE);
		dialog.show();
	}
}
