/*
 * Adds a camera entry to the RongIM chat input's extension panel, and on click checks the camera
 * permission before starting a capture with request code 1131. The Context handed to
 * obtainPluginDrawable is stored and later cast to Activity, so the icon must be obtained before a
 * click can work.
 */
package com.calvivik.view.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.calvivik.pad.R;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.util.ActivityUtil;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.provider.InputProvider;

public class NewCameraInputProvider extends InputProvider.ExtendProvider {
    private Context context;
    public NewCameraInputProvider(RongContext context) {
        super(context);
    }

    @Override
    public Drawable obtainPluginDrawable(Context context) {
        // Saved here because onPluginClick receives only a View and needs this Context as an
        // Activity.
        this.context = context;
        return context.getResources().getDrawable(R.drawable.rc_ic_camera);
    }

    @Override
    public CharSequence obtainPluginTitle(Context context) {
        return context.getString(R.string.rc_plugins_camera);
    }

    @Override
    public void onPluginClick(View view) {
        // The capture starts only when hasPermission returns true; otherwise nothing is taken.
        if (ActivityUtil.hasPermission((Activity) context, Manifest.permission.CAMERA, context.getString(R.string.no_cammer_permission))) {
            CameraTool.getInstance((Activity) context).takePicture(1131);
        }
    }
}
