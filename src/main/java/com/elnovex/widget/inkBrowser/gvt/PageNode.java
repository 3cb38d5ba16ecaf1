/*
 * A composite node that records a page rectangle, by default an empty one at the origin. Every
 * size change dirties the geometry caches and reports an attribute change, which GraphicsNode
 * sends only when a listener and a root are present.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.RectF;

/**
 * 页面直接对象。
 * <p>
 * PageNode 的属性 pageRect 为该页面的实际范围。
 */
public class PageNode extends CompositeGraphicsNode {
    
    /**
     * Owned by the node. getPageRect returns this object itself, so changing it directly skips
     * cache invalidation and the attribute event.
     */
    private RectF mPageRect = new RectF();
    
    public PageNode() {
        setPageSize(0f, 0f);
    }
    
    /**
     * 为页面指定大小。
     * 
     * @param a4Width 实际页面宽度
     * @param a4Height 实际页面高度
     */
    public PageNode(float a4Width, float a4Height) {
        setPageSize(a4Width, a4Height);
    }
        
    public int getNodeType() {
        return TYPE_PAGE;
    }
    
    /**
     * 为页面指定大小。
     * 
     * @param a4Width 实际页面宽度
     * @param a4Height 实际页面高度
     */
    public void setPageSize(float a4Width, float a4Height) {
        // Anchors the page at the origin, so (100, 200) becomes (0,0,100,200).
        setPageRect(0, 0, a4Width, a4Height);
    }
    
    /**
     * 为页面指定一个实际页面范围。
     * 
     * @param pageRect 实际的页面范围
     */
    public void setPageRect(RectF pageRect) {
        // Copies the four edges, so the argument must be non-null and is not kept.
        setPageRect(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom);
    }
    
    public void setPageRect(float left, float top, float right, float bottom) {
        mPageRect.set(left, top, right, bottom);
        super.invalidateGeometryCache();
        fireAttrChangedEvent(112);
    }
    
    public RectF getPageRect() {
        return mPageRect;
    }
    
    public float getWidth() {
        // Width is right minus left: (10,20,110,220) gives width 100 and height 200.
        return mPageRect.width();
    }
    
    public float getHeight() {
        return mPageRect.height();
    }
}
