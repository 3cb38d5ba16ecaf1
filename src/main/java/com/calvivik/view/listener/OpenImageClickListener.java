/*
 * Opens the picture at a path fixed at construction, through ActivityUtil, whenever the bound view
 * is clicked.
 */
package com.calvivik.view.listener;

import android.content.Context;
import android.view.View;

import com.calvivik.view.util.ActivityUtil;

public class OpenImageClickListener implements View.OnClickListener {

    private String imagePath;
    private Context context;

    public OpenImageClickListener(Context context, String imagePath) {
        super();
        this.context = context;
        this.imagePath = imagePath;
    }

    @Override
    public void onClick(View v) {
        // The click does nothing when ActivityUtil.isNull reports the path as missing.
        if (!ActivityUtil.isNull(imagePath))
            ActivityUtil.openPicture(context, imagePath);
    }

}
