/*
 * Holds the paragraph nodes of a page as a vertical stack and implements paragraph editing:
 * insert, delete, replace, divide and combine. updateViewRange walks the children in order, gives
 * each one its y offset and finds the range of indices that overlaps the window from mScrollY down
 * one layout height. It then passes that range to ParagraphsCache. primitivePaint draws only that
 * stored range and the grid, so setScrollOffset and updateViewRange must run before painting for a
 * new scroll to show. Every add or remove goes through overrides that set the modified flag.
 * Editing operations keep text and stroke editables paired paragraph by paragraph.
 */
package com.elnovex.widget.inkBrowser.gvt.enote;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;

import com.elnovex.pennable.enote.content.Paragraph;
import com.elnovex.pennable.enote.content.ParagraphPosition;
import com.elnovex.pennable.enote.content.Paragraphs;
import com.elnovex.util.HaltingThread;
import com.elnovex.widget.inkBrowser.gvt.CompositeGraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;

import java.util.ArrayList;

public class ParagraphsNode extends CompositeGraphicsNode implements Paragraphs {
    private static final String TAG = "ParagraphsNode";
    // 用来保存页面上段落的排列属性
    ParagraphsAttributes mAttributes = new ParagraphsAttributes();
    private GridPainter mGridPainter = new GridPainter();
    // /描述整个graph original size.
    private RectF mPrimitiveBound = new RectF();

    private float mScrollY;

    private boolean isModified = false;

    /**
     * Copied to every child by setMode. In mode 0 the cache stops building bitmaps and the grid is
     * drawn only if drawGridLine is set.
     */
    private int mMode = 1;

    // 标示是不是在非书写状态下绘制栅格
    private boolean drawGridLine = true;
    
    //可见段落的起始、结束位置
    private int mStartViewIndex = 0;
    /**
     * Start 0 with end -1 gives primitivePaint an empty range before the first updateViewRange, so
     * neither paragraphs nor the grid are drawn.
     */
    private int mEndViewIndex = -1;

    TextPaint getTextPaint(){
        return mAttributes==null? null : mAttributes.getTextPaint();
    }
    
    @Override
    public int getNodeType() {
        return 101;
    }

    public int getMode() {
        return this.mMode;
    }

    /**
     * Counts only the text editables; stroke content does not add to the length.
     */
    public int getTextLength() {
        int length = 0;
        for (int i = 0; i < count; i++) {
            ParagraphNode pn = (ParagraphNode) children[i];
            length += pn.getTextEditable().length();
        }
        return length;
    }

    public float getLineHeight() {
        return mAttributes.getLineHeight();
    }

    Layout makeLayout(Peditable editable) {
        return mAttributes.makeLayout(editable, true, editable.getMode());
    }

    /**
     * The primitive bound becomes the layout size at the origin, and the geometry cache is
     * invalidated so the bounds are recomputed.
     */
    public void setParagraphsAttributes(ParagraphsAttributes attr) {
        this.mAttributes = attr;

        if(mAttributes!=null) {
            //set paragraps orignal size.
            mPrimitiveBound.set(0, 0, attr.getLayoutWidth(), attr.getLayoutHeight());
        }

        this.mAttributes.set(attr);

        this.updateBound();
    }


    public void updateBound() {
        invalidateGeometryCache();
    }

    /**
     * Each child is re-measured and repainted, because the mode changes its layout.
     */
    public void setMode(int mode) {
        this.mMode = mode;
        for (int i = 0; i < count; ++i) {
            ParagraphNode pn = (ParagraphNode) children[i];
            pn.setMode(mode);
            pn.updateBound();
            pn.invalidate();
        }
    }

    @Override
    public RectF getPrimitiveBounds() {
        return mPrimitiveBound;
    }

    /*
     * 更新当前在画面上可以见到的段落，以便于优化绘制速度。
     */
    @Override
    public void updateViewRange() {
        float Yoffset = 0;
        int startIndex = -1, endIndex = -1;
        int layoutHeight = mAttributes.getLayoutHeight();

        for (int i = 0; i < count; i++) {
            GraphicsNode node = children[i];
            ParagraphNode pn = (ParagraphNode) node;
            float pHeight = pn.getHeight();
            pn.setOffset(Yoffset);
            if (startIndex == -1 && Yoffset + pHeight >= mScrollY) {
                startIndex = endIndex = i;/*
                                           * 如果当前段落的结束坐标大于画布的开始坐标，就可以说明这个段落应该绘制
                                           */
            }
            if (startIndex != -1 && Yoffset <= mScrollY + layoutHeight) {
                endIndex = i;/*
                              * 如果当前段落的开始坐标小于画布的结束坐标，就可以说明这个段落应该绘制
                              */
            }
            Yoffset += pHeight;
        }
        
        mStartViewIndex = startIndex;
        mEndViewIndex = endIndex;
        
        ParagraphsCache.loadCache(mScrollY, startIndex, endIndex);
    }

    @Override
    public boolean add(Object o) {
        // The add and remove overrides mark the content modified even when the children are only
        // rearranged.
        boolean added = super.add(o);
        onTextChange(null);
        return added;
    }
    
    @Override
    public void add(int index, Object o) {
        super.add(index, o);
        onTextChange(null);
    }
    
    @Override
    public Object remove(int index) {
        Object o = super.remove(index);
        onTextChange(null);
        return o;
    }

    @Override
    public void primitivePaint(Canvas canvas) {
        float lineHeight = getLineHeight();
        int startIndex = mStartViewIndex;
        int endIndex = mEndViewIndex;
        int layoutWidth = mAttributes.getLayoutWidth();
        int layoutHeight = mAttributes.getLayoutHeight();
        
        if(startIndex != -1){
            //开始绘制字
            Paragraph[] ps = new Paragraph[endIndex-startIndex+1];
            
            for (int i = startIndex; i <= endIndex; i++) {
                if (HaltingThread.hasBeenHalted()) {
                    return;
                }
                GraphicsNode node = children[i];
                if (node != null) {
                    ParagraphNode pn = (ParagraphNode) node;
                    ps[i-startIndex] = pn;
                    
                    canvas.save();
                    canvas.translate(0, pn.getOffset() - mScrollY);
                    node.paint(canvas);
                    canvas.restore();
                }
            }

            // The grid is anchored at the top of the first visible paragraph. Its height is
            // |yOffset| + layoutHeight, so it still reaches the bottom of the view when that
            // paragraph starts above the top.
            if (drawGridLine || mMode != 0) {
                if (ps.length > 0) {
                    float yOffset = ps[0].getOffset() - mScrollY;
                    canvas.save();
                    canvas.translate(0, yOffset);
                    mGridPainter.draw(canvas, ps, Math.abs(yOffset) + layoutHeight, lineHeight, layoutWidth);
                    canvas.restore();
                }
            }
        } else {
            if (drawGridLine || mMode != 0) {
                // With no visible paragraph, the grid spans the whole layout height with no
                // paragraph lines to follow.
                mGridPainter.draw(canvas, null, layoutHeight, lineHeight, layoutWidth);
            }
        }
    }
    
    @Override
    public Paragraph getParagraph(int i) {
        return (Paragraph) get(i);
    }

    @Override
    public void invalidate() {
        super.invalidate(getPrimitiveBounds());
    }

    /**
     * A halt returns the partial sum counted so far.
     */
    @Override
    public float getHeight() {
        float height = 0;
        for (int i = 0; i < count; i++) {
            if (HaltingThread.hasBeenHalted()) {
                return height;
            }
            GraphicsNode node = children[i];
            if (node != null) {
                ParagraphNode pn = (ParagraphNode) node;
                height += pn.getHeight();
            }
        }
        return height;
    }

    /**
     * @param p 要插入的段落
     * @param index 要插入的位置
     */
    @Override
    public void insertParagraph(int index, Paragraph p) {
        add(index, p);
        ParagraphNode pn = (ParagraphNode)p; 
        pn.measureLayout();
    }

    @Override
    public boolean divideParagraph(int index, int offset) {
        ParagraphNode p = (ParagraphNode) getParagraph(index);
        if (p == null || offset > p.length()) {
            return false;
        }
        int length = p.length();
        CharSequence subTextChar = p.getTextEditable().subSequence(offset, length);
        CharSequence subStrokeChar = p.getStrokeEditable().subSequence(offset, length);

        Peditable subTextEditable = null;
        Peditable subStrokeEditable = null;

        if (subTextChar instanceof Peditable) {
            subTextEditable = (Peditable) subTextChar;
        }

        if (subStrokeChar instanceof Peditable) {
            subStrokeEditable = (Peditable) subStrokeChar;
        }

        ParagraphNode subParagraph = new ParagraphNode();
        subParagraph.setEditable(subTextEditable, subStrokeEditable);

        subParagraph.setMode(p.getMode());

        // The cached bitmap of the shortened paragraph is dropped before its text changes.
        ParagraphsCache.removeCache(p);
        p.getTextEditable().delete(offset, length);
        p.getStrokeEditable().delete(offset, length);
        insertParagraph(index + 1, subParagraph);
        invalidate();
        return true;
    }

    @Override
    public Paragraph getFocusParagraph(float x, float y, float scrollY ) {
        if (count == 0) {
            return null;
        }
        float h = y + scrollY;
        if (h < 0) {
            /*
             * 落点在顶部之上时，返回第一个段落
             */
            return (ParagraphNode) children[0];
        }
        /*
         * 按照原点移动距离算出它所属的段落，未命中时返回最后一个段落
         */
        ParagraphNode pn = null;
        int yOffset = 0;
        for (int i = 0; i < count; i++) {
            if (HaltingThread.hasBeenHalted()) {
                return null;
            }
            GraphicsNode node = children[i];
            if (node != null) {
                pn = (ParagraphNode) node;

                /*
                 * 当落点高度与段落在一个范围内，就返回它
                 */
                if (h >= yOffset && h < yOffset + pn.getHeight()) {
                    return pn;
                }
                yOffset = (int) (yOffset + pn.getHeight());
            }
        }
        return pn;
    }

    /**
     * Only flags each child for relayout; the layouts themselves are not rebuilt here.
     */
    public void relayout() {
        for (int i = 0; i < count; i++) {
            if (HaltingThread.hasBeenHalted()) {
                return;
            }
            GraphicsNode node = children[i];
            if (node != null) {
                ParagraphNode pn = (ParagraphNode) node;
                pn.setRelayout(true);
            }
        }
    }

    @Override
    public void addParagraph(Paragraph p) {
        add(p);
        ParagraphNode pn = (ParagraphNode)p; 
        pn.measureLayout();
    }

    @Override
    public boolean combineParagraph(Paragraph p1, Paragraph p2) {
        if (p2 == null) {
            return true;
        } else 
        if (p1 == null) {
            return false;
        }
        
        ParagraphNode pn1 = (ParagraphNode) p1;
        ParagraphNode pn2 = (ParagraphNode) p2;

        Editable p2Editable = pn2.getTextEditable();
        if (p2Editable != null) {
            pn1.getTextEditable().append(p2Editable);
        }
        p2Editable = pn2.getStrokeEditable();
        if (p2Editable != null) {
            pn1.getStrokeEditable().append(p2Editable);
        }

        remove(p2);
        if(p1 instanceof ParagraphNode) {
        	((ParagraphNode)p1).updateBound();
        }

        ParagraphsCache.removeCache(pn1);

        invalidate();
        return true;
    }

    @Override
    public void setScrollOffset(float scrollY) {
        this.mScrollY = scrollY;
    }

    public float getScrollOffset() {
        return this.mScrollY;
    }

    @Override
    public ParagraphPosition replace(Paragraph p1, int offset1, Paragraph p2,
            int offset2, Editable[] contents) {
        int i;
        int start = getParagraphIndex(p1);
        if (start == -1) {
             throw new RuntimeException("can't find paragraph p1");
        }

        int end = getParagraphIndex(p2);
        if (end == -1) {
            throw new RuntimeException("can't find paragraph p2");
        }

        for (i = start; i <= end; i++) {
             remove(start);
        }

        ParagraphNode pn1 = (ParagraphNode) p1;
        ParagraphNode pn2 = (ParagraphNode) p2;
        ArrayList<Editable> textEditableList = null;
        int offset = 0;

        int pn2StrokeLength = pn2.getStrokeEditable().length();
        ArrayList<Editable> strokeEditableList = new ArrayList<Editable>();
        Editable strokeEditableStart = (Editable) pn1.getStrokeEditable().subSequence(0, offset1);
        Editable strokeEditableEnd;
        if (offset2 <= pn2StrokeLength) {
            strokeEditableEnd = (Editable) pn2.getStrokeEditable().subSequence(offset2, pn2StrokeLength);
        } else {
            strokeEditableEnd = new ParagraphEditable();
        }
        offset = combineToEditableList(strokeEditableStart, strokeEditableEnd, contents, strokeEditableList);

        int pn2TextLength = pn2.getTextEditable().length();
        textEditableList = new ArrayList<Editable>();
        Editable textEditableStart = (Editable) pn1.getTextEditable().subSequence(0, offset1);
        Editable textEditableEnd;
        if (offset2 <= pn2TextLength) {
            textEditableEnd = (Editable) pn2.getTextEditable().subSequence(offset2, pn2TextLength);
        } else {
            textEditableEnd = new ParagraphEditable();
        }
        combineToEditableList(textEditableStart, textEditableEnd, contents, textEditableList);
        
        // Text spans are stripped from the stroke copies and stroke spans from the text copies,
        // because each list was cut from its own editable.
        removeSpan(strokeEditableList, ISpan.ITextSpan.class);
        removeSpan(textEditableList, ISpan.IStrokeSpan.class);
        
        // If the two lists split into different numbers of paragraphs, the new paragraphs are
        // built from the stroke editables only.
        if (strokeEditableList.size() != textEditableList.size()) {
            Log.e(TAG, "replace strokeEditableList.size " + strokeEditableList.size() + " != textEditableList.size " + textEditableList.size());
            textEditableList = null;
        }
        
        Paragraph para = null;
        for (i = strokeEditableList.size() - 1; i >= 0; i--) {
            ParagraphNode p = new ParagraphNode();
            add(start, p);
            if (textEditableList != null) {
                p.setEditable((Peditable) textEditableList.get(i), (Peditable) strokeEditableList.get(i));
            } else {
                p.setEditable((Peditable) strokeEditableList.get(i));
            }
            
            p.setMode(mMode);
            p.updateBound();
            if (para == null) {
                para = p;
            }
        }
        
        // Recomputes offsets and the visible range, which also asks the cache to reload.
        updateViewRange();
        invalidate();
        return new ParagraphPosition(para, offset);
    }

    @Override
    public ParagraphPosition delete(Paragraph p1, int offset1, Paragraph p2,
            int offset2) {
        // With no contents, the prefix and the suffix join into one paragraph.
        return replace(p1, offset1, p2, offset2, null);
    }

    @Override
    public ParagraphPosition insert(Paragraph p, int offset, Editable[] contents) {
        // Insert is a replace of an empty span. One content element keeps a single paragraph; more
        // elements split it into that many paragraphs.
        return replace(p, offset, p, offset, contents);
    }

    @Override
    public int getParagraphIndex(Paragraph p) {
        return super.indexOf(p);
    }

    @Override
    public int count() {
        return count;
    }

    @Override
    public boolean isModified() {
        return this.isModified;
    }

    @Override
    public void setModified(boolean flag) {
        this.isModified = flag;
    }

    public void fireDOMChange(){
        fireAttrChangedEvent(928);
    }
    
    /**
     * The argument is ignored; any change marks the whole set modified.
     */
    void onTextChange(ParagraphNode paragraphNode) { // 标记为已修改
        isModified = true;
    }

    @Override
    public int getViewStartIndex() {
        return mStartViewIndex;
    }

    @Override
    public int getViewEndIndex() {
        return mEndViewIndex;
    }

    /**
     * Builds the new paragraphs: with no contents, one editable of prefix + suffix. With n
     * contents, the prefix takes the first element, each middle element gets its own editable, and
     * the suffix is appended after the last one. The returned offset is the length of the last
     * editable just before the suffix is appended, which is where the cursor goes.
     */
    private int combineToEditableList(Editable eStart, Editable eEnd, Editable[] contents, ArrayList<Editable> editaleList) {
        int offset;
        if (contents == null || contents.length <= 0) {
            offset = eStart.length();
            editaleList.add(eStart.append(eEnd));
        } else if (contents.length == 1) {
            Editable e = eStart.append(contents[0]);
            offset = e.length();
            e = e.append(eEnd);
            editaleList.add(e);
        } else  if (contents.length == 2){
            Editable e1 = eStart.append(contents[0]);

            Editable e2 = Peditable.Factory.newInstance(eStart, 0, 0);
            e2.append(contents[1]);
            offset = e2.length();
            e2 = e2.append(eEnd);
            editaleList.add(e1);
            editaleList.add(e2);
        } else {

            Editable e1 = eStart.append(contents[0]);
            editaleList.add(e1);

            for (int i = 1; i < contents.length - 1; i++) {
                Editable e = Peditable.Factory.newInstance(eStart, 0, 0);
                e.append(contents[i]);
                editaleList.add(e);
            }

            Editable e2 = Peditable.Factory.newInstance(eStart, 0, 0);
            e2.append(contents[contents.length-1]);
            offset = e2.length();
            e2 = e2.append(eEnd);
            editaleList.add(e2);
        }

        return offset;
    }

    /**
     * Removes every span of the given type over the full length of each editable; a null list is a
     * no-op.
     */
    private <T> void removeSpan(ArrayList<Editable> editableList, Class<T> type) {
        if (editableList != null) {
            for (Editable editable : editableList) {
                Object[] text = editable.getSpans(0, editable.length(), type);
                for (Object obj : text) {
                    editable.removeSpan(obj);
                }
            }
        }    
    }

	@Override
	public void removeParagraph(int index) {
		// An out-of-range index is ignored rather than thrown.
		if (index < 0 || index >= count()) return ;
		remove(index);
	}

    @Override
    public void drawGridLineInTextMode(boolean draw) {
        drawGridLine = draw;
    }
}
