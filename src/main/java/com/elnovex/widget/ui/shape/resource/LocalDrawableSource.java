/*
 * Looks up drawables by resource name in the given context's package.
 */
package com.elnovex.widget.ui.shape.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class LocalDrawableSource {

    private static Context mContext;
    
    private static final Class THE_CLASS = LocalDrawableSource.class;
    /** Path for the current package. */
    private static final String PACKAGE_PATH = "/"
            + THE_CLASS.getPackage().getName().replaceAll("\\.", "/") + "/";
    
    private static Hashtable<String, SoftReference<Drawable>> gMaps = new Hashtable<String, SoftReference<Drawable>>();
    
    public static Drawable getDrawable(String fileName)  {
        return getNinePathDrawable(fileName, mContext);
    }
    
    public static Drawable getNinePathDrawable(String srcName, Context context){
        // The context is stored statically, so getDrawable(String) reuses whichever context was
        // last passed here and needs at least one earlier call.
        mContext = context;
        int drawableId = mContext.getResources().getIdentifier(srcName, "drawable", mContext.getPackageName());
        return mContext.getResources().getDrawable(drawableId);
    }
}
