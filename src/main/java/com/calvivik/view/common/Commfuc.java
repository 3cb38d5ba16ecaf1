package com.calvivik.view.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * The wait dialog of the picture filter screen: a spinner the user may cancel.
 */
public class Commfuc {

	public static Dialog createLoadingDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(context));
		dialog.setCancelable(true);
		return dialog;
	}
}
