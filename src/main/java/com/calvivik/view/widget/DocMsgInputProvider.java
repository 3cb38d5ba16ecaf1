/*
 * Adds a document button to the Rong IM input extension panel. Clicking it sets the
 * SelectFlowOrDoc preference, then opens either a web document picker or the native document list.
 * The context used to start the activity is captured in obtainPluginDrawable, so that call must
 * happen before onPluginClick.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.ListDocRongActivity;
import com.calvivik.view.WebDocDialogActivity;
import com.calvivik.view.util.Constants;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.provider.InputProvider;

public class DocMsgInputProvider extends InputProvider.ExtendProvider {
	
	 /**
	  * Assigned only in obtainPluginDrawable and null until then.
	  */
	 private Context context;
	 
	public DocMsgInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public Drawable obtainPluginDrawable(Context context) {
		this.context = context;
		return context.getResources().getDrawable(R.drawable.doc_msg_tip);
	}

	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return context.getResources().getString(R.string.document);
	}

	@Override
	public void onPluginClick(View view) {

		// commit writes synchronously, so the flag is stored before the activity starts.
		EMobileApplication.mPref.edit().putBoolean("SelectFlowOrDoc", true)
				.commit();

		Intent intent = new Intent();
		if (Constants.config != null && Constants.config.hasWebDoc) {
			intent.setClass(context, WebDocDialogActivity.class);
			// Every "/client.do" is removed. For example, host/app/client.do becomes host/app, and
			// the picker path is appended to that.
			String webdocurl = Constants.serverAdd.replace("/client.do", "");
			webdocurl = webdocurl
					+ "/mobile/plugin/networkdisk/list.jsp?viewType=ChooseSystemDoc";
			intent.putExtra("url", webdocurl);
		} else {
			intent.setClass(context, ListDocRongActivity.class);
			// If ListDocRongActivity is already in the task, the activities above it are closed.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		context.startActivity(intent);
	}

}
