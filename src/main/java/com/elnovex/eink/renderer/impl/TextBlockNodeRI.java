/*
 * Renders a text block whose paragraph children are stacked top to bottom inside padding.
 * prepareDraw pushes the inner width to the paragraphs, then measure places each child below the
 * previous one, shifted by the scroll attribute. Bounds, transform and outline are cached and
 * rebuilt only while their bit in mDirtyFlags is set. The line queries map a block-wide line
 * number to a paragraph and its local line by walking the paragraphs' line counts in order.
 */
package com.elnovex.eink.renderer.impl;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;
import com.elnovex.eink.renderer.LayoutInfo;
import com.elnovex.eink.renderer.Layoutable;
import com.elnovex.eink.style.InkPaint;
import com.elnovex.eink.style.LayoutRectF;
import com.elnovex.eink.style.Padding;
import com.elnovex.eink.style.ParagraphLayoutWidth;
import com.elnovex.eink.style.TextBlockBackground;
import com.elnovex.eink.style.TextBlockScroll;

import java.util.ListIterator;

public class TextBlockNodeRI extends LayoutGraphicNodeRenderer implements LayoutInfo {

    private static final Integer DEFAULT_BACKGROUND = 0xFFFEF8E5;

    private float mChildsHeight;
    
    TextBlockNodeRI(GraphicsNode node) {
        super(node);
    }

	@Override
	public void prepareDraw() {
		// Paragraphs get the current inner width before the base preparation runs.
		setChildLayoutWidth();
		super.prepareDraw();
		// resetMeasure clears the pending request, so later draws skip layout until it is
		// requested again.
		if (isMeasure()) {
			measure();
			resetMeasure();
		}
	}
	
	private void setChildLayoutWidth() {
		float width = getChildLayoutWidth();
		for (GraphicsNodeRenderer child : getChildren()) {
			if (child instanceof ParagraphNodeRI) {
				child.setAttribute(new ParagraphLayoutWidth(width));
			}
		}
	}
	
    /**
     * Each Layoutable child is placed at the left padding and at the running height plus scroll.
     * Example: top padding 10, scroll -30 and heights 40 and 25 give y values of -20 and 20. Other
     * children are not laid out and take no space.
     */
    protected void measure() {
    	RectF padding = getPadding();
    	float x = padding.left;
    	float y = padding.top;
    	ListIterator<GraphicsNodeRenderer> iterator = listIterator();
    	while (iterator.hasNext()) {
    		GraphicsNodeRI renderer = (GraphicsNodeRI) iterator.next();
    		if (renderer instanceof Layoutable) {
    			Layoutable layoutable = (Layoutable) renderer;
				layoutable.layout(x , y + getScroll());
				y += layoutable.getDesiredHeight();
    		}
    	}
    }
    
    /**
     * Any attribute change, whether it affects layout or not, requests layout of this block and of
     * its children.
     */
    public void setAttribute(Object attribute) {
		super.setAttribute(attribute);
		requsetLayout();
		dispatchChildRequestLayout();
	}
    
    /**
     * Example: width 600 with padding 20 on each side gives 560; with no LayoutRectF the result is
     * 0.
     */
    private float getChildLayoutWidth() {
    	RectF textBounds = getLayoutBounds();
    	RectF padding = getPadding();
    	if (textBounds != null && padding != null) {
    		return textBounds.width() - padding.left - padding.right;
    	}
    	return 0;
    }
    
    private RectF mBounds; 
    public RectF getBounds() {
    	// Rebuilt only while this bit is set. The rect has the layout size but sits at the origin,
    	// because getTransform carries the offset. Without a LayoutRectF it falls back to the base
    	// bounds, and without data it is null.
    	if ((mDirtyFlags & 0x1000000) != 0) {
    		if (getData() != null) {
    			RectF rect = getLayoutBounds();
    			if (rect == null) {
    				mBounds = super.getBounds();
    			} else if (mBounds == null) {
    				mBounds = new RectF(0, 0, rect.width(), rect.height());
    			} else {
    				mBounds.set(0, 0, rect.width(), rect.height());
    			}
    		} else {
    			mBounds = null; 
    		}
    		mDirtyFlags &= ~0x1000000;
    	}
    	return mBounds;
    }
    
    private  Matrix mMatrix;
    protected Matrix getTransform() {
    	// The parent matrix is copied so the base matrix is not changed. Because of preTranslate,
    	// a local (0,0) with layout left 50 and top 100 lands where the parent maps (50,100).
    	if ((mDirtyFlags & 0x8000000) != 0) {
    		RectF rect = getLayoutBounds();
    		Matrix matrix = super.getTransform();
    		Matrix tmpMatrix;
    		
			if (matrix != null) {
				tmpMatrix = new Matrix(matrix);
			} else {
				tmpMatrix = new Matrix();
			}
			
			if (rect != null) {
				tmpMatrix.preTranslate(rect.left, rect.top);
			}
			mMatrix = tmpMatrix;
    		mDirtyFlags &= ~0x8000000;
    	}
    	return mMatrix;
    }
    
    private Path mOutline;
    public Path getOutline() {
    	if ((mDirtyFlags & 0x2000000) != 0) {
    		RectF bound = getBounds();
    		if (bound != null) {
    			if (mOutline == null) {
    				mOutline = new Path();
    			} else {
    				mOutline.rewind();
    			}
    			mOutline.addRect(bound.left, bound.top, bound.right, bound.bottom, Path.Direction.CW);
    		} else {
    			mOutline = null;
    		}
    		mDirtyFlags &= ~0x2000000;
    	}
    	return mOutline;
    }
    
    protected void primitivePaint(Canvas canvas, InkPaint paint) {
    	// save and restore keep the background clip, which also bounds the children drawn by
    	// super, from affecting later drawing.
    	canvas.save();
    	//画背景
    	Integer background = getBackground();
    	if (background != null) {
    		RectF bgRectF = getBounds();
    		canvas.clipRect(bgRectF);
    		Paint tmpPaint =  new Paint();
    		tmpPaint.setColor(background);
    		canvas.drawRect(bgRectF,tmpPaint);
    	}
    	super.primitivePaint(canvas, paint);
    	canvas.restore();
    }
    
    protected Integer getBackground() {
    	Integer color = DEFAULT_BACKGROUND;
    	TextBlockBackground bg = getAttribute(TextBlockBackground.class);
		if (bg != null) {
			color = bg.getValue();
		}
		return color;
	}
    
	private ParagraphNodeRI getParagraphNodeRI(int line) {
		ListIterator<GraphicsNodeRenderer> renderList = listIterator();
		int index = -1;
		while (renderList.hasNext()) {
			ParagraphNodeRI renderer = (ParagraphNodeRI) renderList.next();
			index += renderer.getLineCount();
			if (index >= line) {
				return renderer;
			}
		}
		return null;
	}

	/**
	 * Same example: the totals are 3 then 5, and 4 - (5 - 2) = 1. A line past the end gives -1.
	 */
	private int getParagraphLineIndex(int line) {
		ListIterator<GraphicsNodeRenderer> renderList = listIterator();
		int index = 0;
		while (renderList.hasNext()) {
			ParagraphNodeRI renderer = (ParagraphNodeRI) renderList.next();
			index += renderer.getLineCount();
			if (index >= line + 1) {
				return line - (index - renderer.getLineCount());
			}
		}
		return -1;
	}

	/**
	 * An out-of-range line returns 0 here, or null in the RectF and node queries, without asking
	 * any paragraph.
	 */
	public float getLineHeight(int line) {
		ParagraphNodeRI renderer = getParagraphNodeRI(line);
		if (renderer == null) {
			return 0;
		}
		int lineIndex = getParagraphLineIndex(line);
		return renderer.getLineHight(lineIndex);
	}

	public float getLineWidth(int line) {
		ParagraphNodeRI renderer = getParagraphNodeRI(line);
		if (renderer == null) {
			return 0;
		}
		int lineIndex = getParagraphLineIndex(line);
		return renderer.getLineWidth(lineIndex);
	}

	public RectF getLineRectF(int line) {
		ParagraphNodeRI renderer = getParagraphNodeRI(line);
		if (renderer == null) {
			return null;
		}
		int lineIndex = getParagraphLineIndex(line);
		return renderer.getLineRectF(lineIndex);
	}

	public NodeSequence getLineNodes(int line) {
		ParagraphNodeRI renderer = getParagraphNodeRI(line);
		if (renderer == null) {
			return null;
		}
		int lineIndex = getParagraphLineIndex(line);
		return renderer.getLineNodes(lineIndex);
	}

	public int getLineCount() {
		ListIterator<GraphicsNodeRenderer> renderList = listIterator();
		int count = 0;
		while (renderList.hasNext()) {
			ParagraphNodeRI renderer = (ParagraphNodeRI) renderList.next();
			if (renderer != null) {
				count += renderer.getLineCount();
			}
		}
		return count;
	}
	
	private void calculateChildsHeight() {
		mChildsHeight = 0;
		for (GraphicsNodeRenderer nodeRenderer : getChildren()) {
			float desiredHeight = ((Layoutable) nodeRenderer).getDesiredHeight();
			mChildsHeight += desiredHeight;
		}
	}
	
	public float getChildsHeight() {
		calculateChildsHeight();
		return mChildsHeight;
	}
	
	/**
	 * No Padding attribute means zero on every side.
	 */
	private RectF getPadding() {
		RectF rectF = new RectF();
		Padding padding = getAttribute(Padding.class);
		if (padding != null) {
			rectF = padding.getValue();
		}
		return rectF;
	}
    
    protected RectF getLayoutBounds() {
        LayoutRectF layoutRectF = getAttribute(LayoutRectF.class);
        return layoutRectF == null ? null : layoutRectF.getValue();
    }
    
    /**
     * No TextBlockScroll means no offset; negative values move the children up.
     */
    private float getScroll() {
    	TextBlockScroll textScroll = getAttribute(TextBlockScroll.class);
    	return textScroll == null ? 0 : textScroll.getValue();
    }
}
