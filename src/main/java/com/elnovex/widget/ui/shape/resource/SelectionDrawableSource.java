/*
 * Builds a selection-handle drawable that switches between a name plus "_up" image and a name plus
 * "_down" image.
 */
package com.elnovex.widget.ui.shape.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class SelectionDrawableSource implements ResourceManager.DrawableSource {
    private String mName;
    private Context mContext;
    
    public SelectionDrawableSource(String name, Context context) {
        this.mName = name;
        this.mContext = context.getApplicationContext();
    }
    
    public String getName() {
        return mName;
    }
    
    public Drawable getResouce() {
        Drawable upDrawable = loadBitmapDrawable(mName + "_up", mContext);
        Drawable downDrawable = loadBitmapDrawable(mName + "_down", mContext);
        
        StateListDrawable drawable = new StateListDrawable();
        // The up image applies only while enabled and not pressed, and the down image applies
        // whenever pressed.
        drawable.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_pressed}, upDrawable);
        drawable.addState(new int[]{android.R.attr.state_pressed}, downDrawable);
        // Makes the up image current before any state is applied, so the handle draws it even
        // before the first state change.
        drawable.selectDrawable(0);
        return drawable;
    }
    
    private Drawable loadBitmapDrawable( String path, Context context){
        
        // Resolves the name through the stored application context rather than the context
        // parameter.
        int drawableId = mContext.getResources().getIdentifier(path, "drawable", mContext.getPackageName());
        return mContext.getResources().getDrawable(drawableId);
    }
}
