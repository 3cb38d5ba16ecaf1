/*
 * Opens the image at a fixed path when the bound view is clicked. ActivityUtil both checks the
 * path and launches the viewer, and a path that ActivityUtil.isNull rejects makes the click do
 * nothing.
 */
package com.calvivik.pad.listener;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.calvivik.view.util.ActivityUtil;

public class OpenImageClickListener implements OnClickListener {

    private String imagePath;
    private Context context;
    
    public OpenImageClickListener(Context context,String imagePath){
        this.context = context;
        this.imagePath = imagePath;
    }
    @Override
    public void onClick(View v) {
        if(!ActivityUtil.isNull(imagePath)){
            ActivityUtil.openPicture(context, imagePath);
        }
    }
}
