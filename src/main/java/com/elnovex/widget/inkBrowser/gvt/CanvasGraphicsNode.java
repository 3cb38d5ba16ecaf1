package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.elnovex.util.HaltingThread;

/**
 * Paints children in three passes (bottom, ordinary, top), each pass in child order, so a child's
 * pass decides its stacking before its index does.
 */
public class CanvasGraphicsNode extends CompositeGraphicsNode {

    private RectF mDocumentRect;
    private RectF mCanvasRect = new RectF();

    public CanvasGraphicsNode(float width, float height) {
        mDocumentRect = new RectF(0, 0, width, height);
        mCanvasRect.set(mDocumentRect);
    }

    public CanvasGraphicsNode() {
    	// Starts with a zero-size document rect, so the first setCanvasRect call also replaces it,
    	// because its width is below 1.
    	this(0, 0);
    }

	/**
	 * Only children of node type 6 are held back for the last pass, so they draw over every other
	 * child wherever they sit in the list.
	 */
	private boolean paintOnTop(GraphicsNode node) {
		int type = node.getNodeType();
		if (type == 6) return true;
		return false;
	}

    /**
     * Always false, so the first pass never paints anything and the middle pass covers every child
     * that is not of type 6.
     */
    private boolean paintOnBottom(GraphicsNode node) {
    	return false;
    }

    @Override
    public void primitivePaint(Canvas canvas) {
        if (count == 0) return;
        int i = 0;

        // Paint elements which paint on bottom
        for (; i < count; i++) {
        	// Every pass checks for a halt before each child. A halt ends the whole paint, so the
        	// later passes are skipped as well.
        	if (HaltingThread.hasBeenHalted()) return;
        	GraphicsNode node = children[i];
            if (node == null) continue;
            if (paintOnBottom(node)) {
                node.paint(canvas);
            }
        }

        // Paint ordinary elements
        for (i=0; i < count; i++) {
            if (HaltingThread.hasBeenHalted()) return;
            GraphicsNode node = children[i];
            if (node == null) continue;
            if (!paintOnTop(node) && !paintOnBottom(node)) {
            	node.paint(canvas);
            }
        }

        // Paint elements which paint on top
        for (i = 0; i < count; i++) {
        	if (HaltingThread.hasBeenHalted()) return;
        	GraphicsNode node = children[i];
            if (node == null) continue;
            if (paintOnTop(node)) {
                node.paint(canvas);
            }
        }
    }
    
    /**
     * Get the CanvasRect of this CanvasGraphicsNode
     */
    public RectF getCanvasRect() {
    	return mCanvasRect;
    }
    
    /**
	 * If there is no DocumentRect, this will also set 
	 * the DocumentRect equals to CanvasRect
	 */
	public void setCanvasRect(RectF r) {
	    setCanvasRect(r.left, r.top, r.right, r.bottom);
	}
	
	/**
	 * If there is no DocumentRect, this will also set 
	 * the DocumentRect equals to CanvasRect
	 */
	public void setCanvasRect(float left, float top, float right, float bottom) {
	    mCanvasRect.set(left, top, right, bottom);
	    // The document rect follows the canvas rect only while it is null or narrower or shorter
	    // than one unit. setDocumentRect then writes the same values back into the canvas rect.
	    if (mDocumentRect == null 
	            || mDocumentRect.width() < 1 || mDocumentRect.height() < 1){
	        setDocumentRect(new RectF(left, top, right, bottom));
	    }
	
	}
    
    @Override
    public int getNodeType() {
        return 4;
    }
    
    /**
     * Get the DocumentRect you set
     */
    public RectF getDocumentRect() {
        return mDocumentRect;
    }
    
    /**
     * Use for defining a logical document frame.
     * A non-null rect also becomes the CanvasRect.
     */
    public void setDocumentRect(RectF rect) {
        if (rect == null) {
            mDocumentRect = null;
        }else {
            if (mDocumentRect == null) {
                mDocumentRect = new RectF(rect);
            }else {
                mDocumentRect.set(rect);
            }
            // A non-null rect is copied into both rects and never kept by reference. A null rect
            // clears only the document rect and leaves the canvas rect as it was.
            mCanvasRect.set(rect);
        }
        
        // Fire a document rect change event
        this.fireAttrChangedEvent(112);
    }
}
