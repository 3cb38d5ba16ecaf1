/*
 * Adds a chat-input extension plugin with an icon and a title taken from resources. A click sets
 * two boolean preferences, clears the application's selected list and opens ListFlowRongActivity.
 * The click uses the context cached by obtainPluginDrawable, so that method must have run first.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.ListFlowRongActivity;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.provider.InputProvider;

public class FlowMsgInputProvider extends InputProvider.ExtendProvider {
	private Context context;
	
	public FlowMsgInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public Drawable obtainPluginDrawable(Context context) {
		// Kept for onPluginClick, which receives only a View and starts the activity from this
		// context.
		this.context = context;
		return context.getResources().getDrawable(R.drawable.flow_msg_tip);
	}

	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return context.getResources().getString(R.string.flow);
	}
	
	@Override
	public void onPluginClick(View view) {
		// Each flag gets its own editor, and commit writes it synchronously before the activity
		// starts.
		EMobileApplication.mPref.edit().putBoolean("SelectFlowMsg", true).commit();
		EMobileApplication.mPref.edit().putBoolean("SelectFlowOrDoc", true).commit();
		EMobileApplication.mApplication.setSelectedList(null);
		
		Intent intent = new Intent();
		intent.setClass(context, ListFlowRongActivity.class);
		// If ListFlowRongActivity is already in the task, the activities above it are closed
		// instead of a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
}
