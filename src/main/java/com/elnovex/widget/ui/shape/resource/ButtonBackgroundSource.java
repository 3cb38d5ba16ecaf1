/*
 * Supplies a button background as a state list built from two named drawables, one with the
 * "_normal" suffix and one with "_press".
 */
package com.elnovex.widget.ui.shape.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ButtonBackgroundSource implements ResourceManager.DrawableSource {
    private String mName;
    private Context mContext;
    
    public ButtonBackgroundSource(String name, Context context) {
        this.mName = name;
        // Holds the application context so the source, which lives in the resource registry, does
        // not keep a shorter-lived context alive.
        this.mContext = context.getApplicationContext();
    }
    
    public String getName() {
        return mName;
    }
    
    public Drawable getResouce() {
        Drawable upDrawable = LocalDrawableSource.getNinePathDrawable(mName + "_normal", mContext);
        Drawable downDrawable = LocalDrawableSource.getNinePathDrawable(mName + "_press", mContext);
        
        StateListDrawable drawable = new StateListDrawable();
        // A state list uses the first entry that matches, so focused and pressed must come before
        // enabled; the empty set is the final fallback.
        drawable.addState(new int[]{android.R.attr.state_focused}, downDrawable);
        drawable.addState(new int[]{android.R.attr.state_pressed}, downDrawable);
        drawable.addState(new int[]{android.R.attr.state_enabled}, upDrawable);
        drawable.addState(new int[]{}, upDrawable);
        return drawable;
    }
}
