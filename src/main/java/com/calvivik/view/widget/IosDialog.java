/*
 * Builds a bottom action sheet in code. A vertical root holds a white container for the items and,
 * after an 8 dp gap, a cancel row. The constructor creates the Dialog and sets up its window once.
 * setSheetItems refills the container and can be called again before each show.
 */
package com.calvivik.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.SheetItem;
import com.calvivik.view.listener.OnSheetMyItemClickListner;

import java.util.List;

/**
 * Action sheet at the bottom of the screen: one row per item and a cancel row. Tapping an item
 * closes the sheet and hands the item's id to the listener.
 */
public class IosDialog {

	private final Context context;
	private final Dialog dialog;
	private final LinearLayout itemsLayout;

	public IosDialog(Context context) {
		this.context = context;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		itemsLayout.setBackgroundColor(Color.WHITE);
		root.addView(itemsLayout);
		// The cancel listener reads dialog only when clicked, after the constructor has assigned
		// it.
		TextView cancel = row(context.getString(R.string.widgets_cancel), null);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp(8);
		root.addView(cancel, lp);
		dialog = new Dialog(context);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		Window window = dialog.getWindow();
		if (window != null) {
			// A transparent window background lets the 8 dp gap between the item list and the
			// cancel row show through.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setGravity(Gravity.BOTTOM);
			// Full width at the bottom of the screen, set after the content so the window uses
			// these bounds.
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	private int dp(int value) {
		// Converts dp to pixels; at a density of 2.0, dp(12) gives 24 px.
		return (int) (value * context.getResources().getDisplayMetrics().density);
	}

	private TextView row(String text, String color) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		view.setBackgroundColor(Color.WHITE);
		// Default text colour, replaced when the item's colour string is given and parses.
		view.setTextColor(Color.rgb(0x03, 0x7b, 0xff));
		if (color != null) {
			try {
				view.setTextColor(Color.parseColor(color));
			} catch (IllegalArgumentException e) {
				// an unknown colour keeps the default
			}
		}
		view.setPadding(0, dp(12), 0, dp(12));
		return view;
	}

	public void setSheetItems(List<SheetItem> items, final OnSheetMyItemClickListner listener) {
		// Removes earlier rows, so repeated calls replace the items rather than adding to them.
		itemsLayout.removeAllViews();
		for (final SheetItem item : items) {
			TextView view = row(item.getName(), item.getColor());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sheet is dismissed before the listener receives the item id.
					dialog.dismiss();
					if (listener != null) {
						listener.onClickItem(item.getId());
					}
				}
			});
			itemsLayout.addView(view);
		}
	}

	public void show() {
		dialog.show();
	}
}
