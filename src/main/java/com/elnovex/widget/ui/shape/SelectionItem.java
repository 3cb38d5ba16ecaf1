package com.elnovex.widget.ui.shape;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

/**
 * @hide
 */
public abstract class SelectionItem {
    // The action item is above the shape
    public static final int NORTH = 0;
    
    // The action item is on the right of the shape
    public static final int EAST = 1;
    
    // The action below the shape
    public static final int SOUTH = 2;
    
    // The action item is on the left of the shape
    public static final int WEST = 3;
    
    /**
     * Corner and bound positions used for the handles; MultipleShape switches on these values, so
     * they must stay distinct.
     */
    public static final int NORTH_EAST = 4;
    public static final int SOUTH_EAST = 5;
    public static final int SOUTH_WEST = 6;
    public static final int NORTH_WEST = 7;
    public static final int CENTER = 8;
    public static final int AROUND = 9;
    
    public final int mPosition;
    
	public SelectionItem(int position) {
		this.mPosition = position;
	}
    
	public abstract boolean intersectsItem(float x, float y);
	
	/**
	 * Items are not persistent unless a subclass overrides this.
	 */
	public boolean isPersistent() {
		return false;
	}
	
	public abstract void setPoint(float x, float y);
	
	public abstract void getPoint(Point out);
	
	public abstract Drawable getDrawable();
}
