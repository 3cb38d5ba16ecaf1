/*
 * Input-panel plugin for the RongIM kit that adds a drawing-board entry with its own icon and
 * title. Clicking it opens a handwriting activity or, when ActivityUtil.isEbook() is true, a
 * different activity; both get the extra "IsConversationTag" = "true". The context used to launch
 * them is captured in obtainPluginDrawable, so onPluginClick depends on that method having run
 * first.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.calvivik.pad.PaneErenEbenActivity;
import com.calvivik.pad.R;
import com.calvivik.view.HandWritingActivity;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.HandSighManager;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.provider.InputProvider;

public class PenPaintInputProvider extends InputProvider.ExtendProvider{
    private Context context;
	public PenPaintInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public Drawable obtainPluginDrawable(Context context) {
        this.context = context;

		 return context.getResources().getDrawable(R.drawable.new_message_paint);
	}

	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return context.getResources().getString(R.string.drawing_board);
	}
	
	
	@Override
	public void onPluginClick(View view) {
        boolean isEbook = ActivityUtil.isEbook();
		if (!isEbook) {
			HandSighManager multiSelect = HandSighManager.getInstance();
			// Clears everything held by the HandSighManager singleton before a new handwriting
			// session opens.
			multiSelect.removeAll();
		Intent painIntent = new Intent(context, HandWritingActivity.class);
			painIntent.putExtra("IsConversationTag","true");
			context.startActivity(painIntent);
		} else {
			// In this branch the activity is started only from an Activity context; otherwise the
			// click does nothing, whereas the other branch starts its activity without this check.
			if (context instanceof Activity) {
				Intent intent = new Intent(context, PaneErenEbenActivity.class);
				intent.putExtra("IsConversationTag","true");
		        context.startActivity(intent);
			}
		} 
	}
 
}
