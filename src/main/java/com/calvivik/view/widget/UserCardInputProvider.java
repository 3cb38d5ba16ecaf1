/*
 * Rong IM input plugin that shows a user-card button. When tapped, it records a userCardclick flag
 * in preferences and opens ChatSelectPeopleActivity in single-select mode.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.ChatSelectPeopleActivity;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.provider.InputProvider;

public class UserCardInputProvider extends InputProvider.ExtendProvider {
    /**
     * Set in obtainPluginDrawable, so onPluginClick relies on that call having run first.
     */
    private Context context;


    public UserCardInputProvider(RongContext context) {
        super(context);
	}

	@Override
    public Drawable obtainPluginDrawable(Context context) {
        this.context = context;
        return context.getResources().getDrawable(R.drawable.user_info_card);
    }

    @Override
    public CharSequence obtainPluginTitle(Context context) {
        return context.getResources().getString(R.string.user_info_card);
    }

    @Override
    public void onPluginClick(View view) {
        // commit writes the flag synchronously, before the activity starts.
        EMobileApplication.mPref.edit().putBoolean("userCardclick",true).commit();
        Intent intent = new Intent(context, ChatSelectPeopleActivity.class);
        intent.putExtra("isSingleSelecte",true);
        context.startActivity(intent);
    }

}
