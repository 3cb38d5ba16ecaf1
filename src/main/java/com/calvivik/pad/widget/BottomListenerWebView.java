/*
 * WebView that forwards scroll changes to a ScrollInterface and, on each touch event, reports
 * whether the user is pushing past the bottom of the page. The caller must feed content height and
 * current height through the two setters, because bottom detection only compares those stored
 * values. The touch handler counts down events and total events to ignore the first touches of a
 * gesture sequence.
 */
package com.calvivik.pad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class BottomListenerWebView extends WebView {

    /**
     * downCount stops growing at 3 because it is only incremented while it is at most 2.
     * slingCount counts every touch event seen while a listener is set.
     */
    private int downCount=0,slingCount;
    float webViewContentHeight,webViewCurrentHeight;
    float currY;
    public ScrollInterface mScrollInterface;
    public interface ScrollInterface {
        public void onSChanged(int l, int t, int oldl, int oldt);
        public void onWebViewBottom(boolean isBottom);
    }

    public BottomListenerWebView(Context context) {
        super(context);
    }

    public BottomListenerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public BottomListenerWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(mScrollInterface != null){
            mScrollInterface.onSChanged(l, t, oldl, oldt);
        }
       
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            currY = event.getY();
            if(downCount<=2)
                downCount++;
        }
        if(mScrollInterface != null) {
            // All four conditions must hold: at least two down events, at least three counted
            // events, a current height still 0, and a finger now above where it went down.
            // Example: the third move upward after two taps on an empty page reports bottom.
            if (downCount >= 2 && slingCount>=3 && webViewCurrentHeight == 0 && event.getY() < currY) {
                //滑动过一次并且webview没内容，则判断webview异步显示内容出来了
                slingCount=3;
                mScrollInterface.onWebViewBottom(true);
                return super.onTouchEvent(event);
            }

            // Bottom is reported only for move events whose stored heights are both nonzero and
            // equal after truncation to int, and only while the finger has moved up. For example,
            // 1200.7 and 1200.2 both truncate to 1200 and count as equal. Any other event reports
            // false.
            if (downCount >= 2 && event != null && event.getAction() == MotionEvent.ACTION_MOVE
                    && webViewContentHeight != 0 && webViewCurrentHeight != 0
                    && (int)webViewContentHeight == (int)webViewCurrentHeight &&
                    event.getY() < currY) {
                mScrollInterface.onWebViewBottom(true);
            } else {
                mScrollInterface.onWebViewBottom(false);
            }
            slingCount++;
        }
        return super.onTouchEvent(event);
    }
    public void setOnCustomScroolChangeListener(ScrollInterface scrollInterface) {
        this.mScrollInterface = scrollInterface;
    }

    public void setWebViewContentHeight(float webViewContentHeight) {
        this.webViewContentHeight = webViewContentHeight;
    }

    public void setWebViewCurrentHeight(float webViewCurrentHeight) {
        this.webViewCurrentHeight = webViewCurrentHeight;
    }

}
