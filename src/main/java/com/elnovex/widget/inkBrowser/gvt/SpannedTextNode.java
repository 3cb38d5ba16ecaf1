/*
 * Draws a SpannedText through an Android Layout that is positioned by the parent TextLayerNode.
 * setSpanText and updateLayout build the layout from the parent's font size, width and spacing.
 * setLayout then derives the primitive bounds from the text's start position and the parent's text
 * origin, invalidates the caches and fires an attribute change. The bounds double as geometry
 * bounds, and the outline is a rectangle over them that is rebuilt lazily. Other methods map
 * character offsets and the text's start and end into that same coordinate space.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;

import com.elnovex.util.Helper;
import com.elnovex.util.LayoutUtil;

public class SpannedTextNode extends GraphicsNode implements Comparable<SpannedTextNode> {
    
    /**
     * Bits in the inherited mDirtyFlags; invalidateGlobleCache sets both together.
     */
    private static final int DIRTY_PRIMITIVE_BOUNDS = 0x4;    
    private static final int DIRTY_OUTLINE          = 0x8;    
    private static final int DIRTY_MASK             = 0xC;

    private Layout mLayout = null;
    /**
     * A reused rectangle that is meaningful only after a layout is set; getPrimitiveBounds returns
     * null until then.
     */
    private RectF mPrimitiveBounds = new RectF();
    private SpannedText mText = null;
    private float mLeftPadding = 0;
    private float mTopPadding = 0;
    private Path mOutline;

    public void setSpanText(SpannedText spanText) {
        mText = spanText;
        updateLayout();
    }
    
    public SpannedText getSpannedText() {
        return mText;
    }

    private void updateLayout() {
        // Relayouts only when the parent is a TextLayerNode; otherwise the old layout stays in
        // place.
        GraphicsNode p = getParent();
        if (p instanceof TextLayerNode) {
            updateLayout((TextLayerNode)p);
        }
    }
    
    void updateLayout(TextLayerNode upper) {
        // Does nothing without a parent or text.
        if (upper == null || mText == null)
            return;
        
        Layout layout = LayoutUtil.makeLayout(mText, upper.getFontSize(), upper.getTextWidth(), 
                upper.getSpacingMult(), upper.getSpacingAdd(), false);
        
        setLayout(upper, layout);
    }
    
    private void setLayout(TextLayerNode upper, Layout layout) {
        mLayout = layout;
        // Fills the bounds in layout-local coordinates, then shifts them by the parent's text
        // origin. For example, start (20, 30), text left 5, text top 8 and size 100x40 give (25,
        // 38, 125, 78).
        setTextBound(mLayout, mPrimitiveBounds);
        mLeftPadding = upper.getTextLeft();
        mTopPadding = upper.getTextTop();
        float left = mLeftPadding + mPrimitiveBounds.left;
        float top = mTopPadding + mPrimitiveBounds.top;
        mPrimitiveBounds.set(left, top,
                left + mPrimitiveBounds.width(),
                top + mPrimitiveBounds.height()
                );
        invalidateGlobleCache();
        invalidateGeometryCache();                
        fireAttrChangedEvent(65536);
    }    
    
    public Layout getLayout () {
        return mLayout;
    }         

    public Layout getSavingLayout () {
        if (mLayout == null)
            return null;
        // trim returns the same object when there is nothing to strip, and then the existing
        // layout is reused. Otherwise a StaticLayout with the same paint, width and spacing is
        // built over the trimmed copy.
        SpannedText text = mText.trim();
	Layout layout = mLayout;
        if (text != mText)
            layout = new StaticLayout(text, mLayout.getPaint(), mLayout.getWidth(), Layout.Alignment.ALIGN_NORMAL,
                mLayout.getSpacingMultiplier(), mLayout.getSpacingAdd(),
                false);

        return layout;
    }

    public float getLineCount() {
		// Both return 0 when there is no layout; line height is that line's bottom minus its top.
		return mLayout == null ? 0 : mLayout.getLineCount();
    }
    
    public float getLineHeight(int i) {
		return mLayout == null ? 0 : mLayout.getLineBottom(i) - mLayout.getLineTop(i);
    }
    
    @Override
    public int getNodeType() {
        return 8;
    }
    
    public RectF getTextArea(int index) {
        RectF area = null;
        if (mLayout != null) {
            // The box runs horizontally from this offset's position to the next offset's, and
            // vertically over its line's top and bottom measured from the bounds top.
            int line = mLayout.getLineForOffset(index);
            float left = mLayout.getPrimaryHorizontal(index) + mLeftPadding;
            float right = mLayout.getPrimaryHorizontal(index + 1) + mLeftPadding;
            
            RectF textArea = getPrimitiveBounds();
            float top = textArea.top + mLayout.getLineTop(line);
            float bottom = textArea.top + mLayout.getLineBottom(line);
            // When the next position is not to the right of this one, the box falls back to one
            // text size wide; left 40 at text size 24 gives right 64.
            if (left >= right)
            	right = left + mLayout.getPaint().getTextSize();
            
            area = new RectF(left, top, right, bottom);
        }

        return area;
    }
    
    @Override
    protected void primitivePaint(Canvas canvas) {       
        if (mLayout != null) {
            // save and restoreToCount keep the translation from leaking into later drawing on the
            // canvas.
            int top = canvas.save();
            
            float ascent = getAscent();
            // Moves the origin to the left padding and to the bounds top plus the parent's ascent,
            // since Layout.draw draws from its own origin.
            canvas.translate(mLeftPadding, mPrimitiveBounds.top + ascent);
            
            mLayout.draw(canvas);
            canvas.restoreToCount(top);
        }        
    }
    
    public float getAscent() {
        // A parent of another type makes the cast fail; with no parent the ascent is 0.
        TextLayerNode upper = (TextLayerNode) getParent();
        return (upper != null) ? upper.getAscent() : 0;
    }
    
    @Override
    public RectF getPrimitiveBounds() {
        return (mLayout == null) ? null : mPrimitiveBounds;
    }
    
    @Override
    public RectF getGeometryBounds() {
        return getPrimitiveBounds();
    }  
    
    @Override
    public Path getOutline() {
        if ((mDirtyFlags&DIRTY_OUTLINE) != 0) {
            RectF primitiveBounds = getPrimitiveBounds();
            // Width and height are truncated to whole numbers, so the rectangle can be slightly
            // smaller than the bounds; a width of 99.7 becomes 99.
            int width = (int) primitiveBounds.width();
            int height = (int) primitiveBounds.height();
            if (mOutline == null) {                
                mOutline = new Path();
            } else {
                // rewind clears the path but keeps its storage for reuse.
                mOutline.rewind();
            }
            
            mOutline.addRect(primitiveBounds.left, primitiveBounds.top, 
                    primitiveBounds.left + width, 
                    primitiveBounds.top + height, 
                    Path.Direction.CW);
            
            mDirtyFlags &= ~DIRTY_OUTLINE;
        }
        
        return mOutline;
    }
    
    @Override
    protected void invalidateGlobleCache() {
        super.invalidateGlobleCache();
        
        // 只标记缓存失效，不重新计算Layout的尺寸
        mDirtyFlags |= DIRTY_MASK; 
    }
    
    /**
     * 按位置排序
     */ 
    @Override
    public int compareTo(SpannedTextNode document) {  
        RectF r1 = getPrimitiveBounds();
        RectF r2 = document.getPrimitiveBounds();
        
        // Delegates the ordering of the two bounds to Helper.compareTo with the value 3.1; either
        // bounds value is null when that node has no layout.
        return Helper.compareTo(r1, r2, 3.1F);        
    }
    
    public PointF getTextEndLeftBottom() {
        Layout l = mLayout;
        PointF leftBottom = null;
        if (l != null) {
            // A single-line text is shifted by the full left start (start left plus padding),
            // while a multi-line text is shifted by the padding alone; y is always offset by the
            // start top plus padding.
            leftBottom = LayoutUtil.getTextEnd(l);
            PointF leftTop = getLeftTop();
            if (l.getLineCount() == 1) {
                leftBottom.x += leftTop.x;
            } else {
                leftBottom.x += mLeftPadding;
            }
            leftBottom.y += leftTop.y;
        }

        return leftBottom;
    }

    public PointF getTextStartLeftBottom() {
        SpannedText text = mText;
        Layout l = mLayout;
        PointF leftBottom = null;
        if (text != null && l != null) {
            leftBottom = new PointF();
            // The bottom of the first line, offset by the text's start position and the parent's
            // padding.
            leftBottom.x = text.getStartLeft() + mLeftPadding;
            leftBottom.y = text.getStartTop() + mTopPadding + l.getLineBottom(0);
        }

        return leftBottom;
    }
    
    public PointF getLeftTop() {
        SpannedText text = mText;
        PointF leftTop = null;
        if (text != null) {
            leftTop = new PointF();
            leftTop.x = text.getStartLeft() + mLeftPadding;
            leftTop.y = text.getStartTop() + mTopPadding;
        }
        return leftTop;
    }

    public static void setTextBound(Layout layout, RectF area) {
        float width = layout.getWidth();
        float height = layout.getHeight();
        int lines = layout.getLineCount();
        float top = 0;
        float left = 0;
        // Assumes the layout's text is a SpannedText; any other text makes the cast fail.
        SpannedText text = (SpannedText) layout.getText();
        top = text.getStartTop();
        if (lines == 1) {
            left = text.getStartLeft();
            width = Layout.getDesiredWidth(text, layout.getPaint());
        }
        area.set(left, top, left + width, top + height);
    }    
}
