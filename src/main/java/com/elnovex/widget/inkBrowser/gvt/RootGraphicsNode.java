/*
 * Sits at the top of a graphics node tree. It paints and reports bounds by delegating to its first
 * child, which is cast to CanvasGraphicsNode, and it passes dirty rectangles to a handler set from
 * outside. Invalidation that climbs up from the children stops here: invalidateChildInParent
 * forwards the rectangle to that handler and returns null. It also keeps a tree-wide list of
 * change listeners that is created on first use.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.elnovex.widget.inkBrowser.gvt.event.GraphicsNodeChangeListener;
import com.elnovex.widget.inkBrowser.gvt.event.GraphicsNodeInvalidateHandler;

import java.util.ArrayList;
import java.util.List;

public class RootGraphicsNode extends CompositeGraphicsNode {
    public static final String TAG = "GraphicsNode";
    private GraphicsNodeInvalidateHandler mInvalidateHandler;
    
    public RootGraphicsNode () {
        super();        
    }
    
    /**
     * Assumes child 0 is a CanvasGraphicsNode; a child of any other type makes the cast fail.
     */
    public CanvasGraphicsNode getSVGNode() {
        return (CanvasGraphicsNode) get(0);
    }
    
    @Override
    public RootGraphicsNode getRoot() {
        return this;
    }
    
    @Override
    public void invalidate (RectF dirty) {
        // Until setInvalidateHandler has supplied a handler, dirty regions are silently dropped.
        if (mInvalidateHandler != null) {
            mInvalidateHandler.invalidate(dirty);
        }
    }
    
    @Override
    public CompositeGraphicsNode invalidateChildInParent(RectF dirty) {
        invalidate(dirty);
        // The root has no parent to pass the region to, so it handles the rectangle itself and
        // returns null.
        return null;
    }
    
    @Override
    public void paint(Canvas canvas) {
        getSVGNode().paint(canvas);
    }
    
    @Override
    public Matrix getGlobalTransform(boolean ignoreSelf) {        
        // With ignoreSelf set, the root contributes no transform and null is returned; otherwise
        // its own mTransform is the global transform.
        return ignoreSelf ? null : mTransform;
    }
    
    @Override
    public RectF getBounds() {
        CanvasGraphicsNode root = getSVGNode();
        // The root's bounds are the first child's global bounds, or null when that child is null.
        return (root == null) ? null : root.getGlobalBounds();
    }
    
    @Override
    public RectF getGlobalBounds() {
        return getBounds();
    }

    /**
     * Created on first access, so a tree without listeners allocates nothing; the getter hands out
     * the live list, not a copy.
     */
    private List<GraphicsNodeChangeListener> mTreeGraphicsNodeChangeListeners = null;
    public List<GraphicsNodeChangeListener> getTreeGraphicsNodeChangeListeners() {
        if (mTreeGraphicsNodeChangeListeners == null) {
            mTreeGraphicsNodeChangeListeners = new ArrayList<GraphicsNodeChangeListener>();
        }
        return mTreeGraphicsNodeChangeListeners;
    }
    public void addTreeGraphicsNodeChangeListener(GraphicsNodeChangeListener l) {
        List<GraphicsNodeChangeListener> list = getTreeGraphicsNodeChangeListeners();
        list.add(l);
    }
    public void removeTreeGraphicsNodeChangeListener(GraphicsNodeChangeListener l) {
        List<GraphicsNodeChangeListener> list = getTreeGraphicsNodeChangeListeners();
        list.remove(l);
    }
    
    public void setInvalidateHandler(GraphicsNodeInvalidateHandler handler) {
        mInvalidateHandler = handler;
    }    
}
