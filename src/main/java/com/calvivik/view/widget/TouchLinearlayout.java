/*
 * Layout that can block touch input. While the attached ResideMenu reports that it is open,
 * touches are returned as unhandled without being dispatched. When canTouch is false they are
 * consumed and dropped, and otherwise they are dispatched normally.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchLinearlayout extends RelativeLayout {
    private boolean canTouch = true;
    private ResideMenu resideMenu;
    
    /**
     * Attaches the menu at creation; the XML constructor leaves it null until setResideMenu is
     * called.
     */
    public TouchLinearlayout(Context context, AttributeSet attrs, ResideMenu resideMenu) {
        super(context, attrs);
        this.resideMenu = resideMenu;
    }

    public TouchLinearlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isCanTouch() {
        return canTouch;
    }

    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	try {
    		// An open menu takes precedence over canTouch, so events go back to the parent as
    		// unhandled rather than being swallowed.
    		if(resideMenu!=null&&resideMenu.isOpened()) {
                return false;
            }
    		if(!canTouch) return true;
    		return super.dispatchTouchEvent(ev);
    	} catch (Exception e) {
    		// 分发出错时视为未处理
    		return false;
    	}
    }
    
    public void setResideMenu(ResideMenu resideMenu){
    	this.resideMenu = resideMenu;
    }
}
