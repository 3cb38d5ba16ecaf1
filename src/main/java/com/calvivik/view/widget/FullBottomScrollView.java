/*
 * A ScrollView with three additions. A flag stops it from intercepting touches, so children keep
 * scroll gestures. A one-shot request scrolls it to the bottom on the next draw. A listener sees
 * every touch event that reaches this view before the default scroll handling runs.
 */
package com.calvivik.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

@SuppressLint("ClickableViewAccessibility")
public class FullBottomScrollView extends ScrollView{
    private boolean isNeedToBottom;
    private boolean shouldChileScroll;//是否将滚动事件传给子view
    private setOnClickScrollListener clickScrollListener;
    
    public boolean isShouldChileScroll() {
		return shouldChileScroll;
	}

	public setOnClickScrollListener getClickScrollListener() {
		return clickScrollListener;
	}

	public void setShouldChileScroll(boolean shouldChileScroll) {
		this.shouldChileScroll = shouldChileScroll;
	}

	public void setClickScrollListener(setOnClickScrollListener clickScrollListener) {
		this.clickScrollListener = clickScrollListener;
	}

	public FullBottomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves move events with a scrollable child. Only interception changes:
		// events that still reach this view are handled by onTouchEvent as usual.
		if(shouldChileScroll){
			return false;
		}else{
			return super.onInterceptTouchEvent(ev);
		}
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	if(isNeedToBottom){       //当isNeedToBottom是true的情况，滚动到底部并将isNeedToBottom置为false
    		 fullScroll(ScrollView.FOCUS_DOWN);
    		isNeedToBottom=false;
    	}
    }
    /**
     * This does not request a redraw itself, so the jump waits for the next draw pass.
     */
    public void setNeedToBottom(boolean isNeedToBottom) {
		this.isNeedToBottom = isNeedToBottom;
	}

	public interface setOnClickScrollListener{    //触摸事件回调
    	void onClickScrollListener(MotionEvent event);
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The listener runs before super and cannot consume the event, because the return value
		// always comes from the default handling.
		if(clickScrollListener!=null){			
			clickScrollListener.onClickScrollListener(ev);
		}
		return super.onTouchEvent(ev);
	}
}
