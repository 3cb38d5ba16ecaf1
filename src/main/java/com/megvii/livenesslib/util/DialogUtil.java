/*
 * Each showDialog call builds a new dialog, with the message as its title, and keeps only the
 * latest one, which onDestory dismisses if it is still showing.
 */
package com.megvii.livenesslib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calvivik.pad.R;

/**
 * The face screen's error dialog: the message and one button that closes the screen.
 */
public class DialogUtil {

	private Activity activity;
	private AlertDialog dialog;

	public DialogUtil(Activity activity) {
		this.activity = activity;
	}

	public void showDialog(String message) {
		dialog = new AlertDialog.Builder(activity)
				.setTitle(message)
				.setNegativeButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						activity.finish();
					}
				})
				.setCancelable(false)
				.create();
		dialog.show();
	}

	public void onDestory() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
