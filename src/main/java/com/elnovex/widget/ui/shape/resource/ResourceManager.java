/*
 * Keeps a registry of string and drawable sources keyed by name. A lookup asks the matching source
 * for a fresh resource each time; any manager other than the shared default falls back to the
 * default when it has no non-null result.
 */
package com.elnovex.widget.ui.shape.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class ResourceManager {
    
    /**
     * Shared instance that Resource.setup fills, and the final fallback for every other manager.
     */
    private static ResourceManager sDefaultResourceManager = new ResourceManager();
    
    private HashMap<String, StringSource> stringMaps = new HashMap<String, StringSource>();
    private HashMap<String, DrawableSource> drawableMaps = new HashMap<String, DrawableSource>();

    public interface StringSource {
        String getName();
        String getResouce();
    }
    public interface DrawableSource {
        String getName();
        Drawable getResouce();
    }

    public ResourceManager() {
    }
    
    public void setupResource(Context context) {
        Resource.setup(context);
    }

    public static ResourceManager getDefault() {
        return sDefaultResourceManager;
    }
    
    public void registerStringSource(StringSource source) {
        stringMaps.put(source.getName(), source);
    }
    
    /**
     * A source registered under an existing name replaces the previous one.
     */
    public void registerDrawableSource(DrawableSource source) {
        drawableMaps.put(source.getName(), source);
    }
    
    public boolean containString(String name) {
        return stringMaps.containsKey(name);
    }

    public boolean containDrawable(String name) {
        return drawableMaps.containsKey(name);
    }
    
    public String getString(String name) {
        String resouce = null;
        StringSource source = stringMaps.get(name);
        
        if (source != null) {
            resouce = source.getResouce();
            if (resouce != null) {
                return resouce;
            }
        }
        
        // The default manager ends the lookup chain with null; without this check it would keep
        // calling itself.
        if (this == sDefaultResourceManager) {
            return null;
        } else {
            return sDefaultResourceManager.getString(name);
        }
    }
    
    public Drawable getDrawable(String name){
        Drawable resouce = null;
        DrawableSource source = drawableMaps.get(name);
        
        if (source != null) {
            resouce = source.getResouce();
            if (resouce != null) {
                return resouce;
            }
        }
        
        // Same lookup chain as getString: the local source first, then the default manager.
        if (this == sDefaultResourceManager) {
            return null;
        } else {
            return sDefaultResourceManager.getDrawable(name);
        }
    }
    
    /**
     * Only drawable registrations count; registered strings alone still report false.
     */
    public boolean hasRegisterResource(){
        return drawableMaps.size() > 0;
    }
    
    public void setupResourceWithoutInkView(Context context){
        // Registers resources only on the first call, so repeated calls from callers without an
        // InkView do not rebuild the sources.
        if(!hasRegisterResource()){
            Resource.setup(context);
        }
    }
    
    public float getLineSpace(){
        return Resource.getLineSpace();
    }
}
