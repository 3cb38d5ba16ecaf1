/*
 * Supplies a single drawable loaded under exactly the registered name, with no state variants.
 */
package com.elnovex.widget.ui.shape.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SelectTextDrawableSource implements ResourceManager.DrawableSource {
    
    private String mName;
    private Context mContext;
    
    private static final String PACKAGE_PATH = "/"
        + SelectTextDrawableSource.class.getPackage().getName().replaceAll("\\.", "/") + "/";
        
    public SelectTextDrawableSource(String name, Context context) {
        this.mName = name;
        // Keeps the application context so the registry does not retain an activity.
        this.mContext = context.getApplicationContext();
    }
    
    public String getName() {
        return mName;
    }

    public Drawable getResouce() {
        Drawable drawable = loadBitmapDrawable(mName);
        return drawable;
    }
    
    /**
     * getIdentifier searches the "drawable" type within the application's own package for this
     * name.
     */
    private Drawable loadBitmapDrawable( String path){
        
        int drawableId = mContext.getResources().getIdentifier(path, "drawable", mContext.getPackageName());
        return mContext.getResources().getDrawable(drawableId);
    }
}
