/*
 * Holds the resource names the widget uses and registers a drawable source for them with the
 * default ResourceManager. It also caches the line spacing read from the dimension resources.
 */
package com.elnovex.widget.ui.shape.resource;

import android.content.Context;

import com.elnovex.eink.R;

public final class Resource {
    /**
     * Registered as a button background, so the drawables actually loaded carry the "_normal" and
     * "_press" suffixes.
     */
    public static final String text_box_node_backageground = "eben_text_box_bg";
    
    public static final String selection_item_northeast_hdpi = "selection_item_northeast_hdpi";
    public static final String selection_item_northwest_hdpi = "selection_item_northwest_hdpi";
    public static final String selection_item_southeast_hdpi = "selection_item_southeast_hdpi";
    public static final String selection_item_southwest_hdpi = "selection_item_southwest_hdpi";
    
    public static final String selection_item_northeast = "selection_item_northeast";
    public static final String selection_item_northwest = "selection_item_northwest";
    public static final String selection_item_southeast = "selection_item_southeast";
    public static final String selection_item_southwest = "selection_item_southwest";

    public static final String eben_candidate_button_left = "eben_candidate_button_left";
    public static final String eben_candidate_button_middle = "eben_candidate_button_middle";
    public static final String eben_candidate_button_right = "eben_candidate_button_right";
    
    public static final String select_text_start = "select_text_start";
    public static final String select_text_end = "select_text_end";
    
    public static final String eben_enter = "eben_enter";
    public static final String eben_paste = "eben_paste";
    
    /**
     * Stays 0 until setup has run.
     */
    public static float mLineSpace = 0;
    
    /**
     * Each source reports the name it was built with, so these constants become the registry keys.
     * Selection handles load "_up"/"_down" variants, buttons load "_normal"/"_press" variants, and
     * select-text items load the exact name. Calling setup again replaces the earlier entries
     * rather than adding duplicates.
     */
    static void setup(Context context) {
        ResourceManager rm = ResourceManager.getDefault();
        rm.registerDrawableSource(new SelectionDrawableSource(selection_item_northeast, context));
        rm.registerDrawableSource(new SelectionDrawableSource(selection_item_northwest, context));
        rm.registerDrawableSource(new SelectionDrawableSource(selection_item_southeast, context));
        rm.registerDrawableSource(new SelectionDrawableSource(selection_item_southwest, context));

        rm.registerDrawableSource(new ButtonBackgroundSource(eben_candidate_button_left, context));
        rm.registerDrawableSource(new ButtonBackgroundSource(eben_candidate_button_middle, context));
        rm.registerDrawableSource(new ButtonBackgroundSource(eben_candidate_button_right, context));
        
        rm.registerDrawableSource(new SelectTextDrawableSource(select_text_start, context));
        rm.registerDrawableSource(new SelectTextDrawableSource(select_text_end, context));
        rm.registerDrawableSource(new SelectTextDrawableSource(eben_enter, context));

        rm.registerDrawableSource(new ButtonBackgroundSource(eben_paste, context));
        
        rm.registerDrawableSource(new ButtonBackgroundSource(text_box_node_backageground, context));
        // getDimension returns the value converted to pixels for the current display metrics.
        mLineSpace = context.getResources().getDimension(R.dimen.linespace);
    }
    
    public static float getLineSpace() {
        return mLineSpace;
    }
}
