/*
 * Draws one paragraph as a graphics node that keeps two editables over the same words, one in text
 * mode (0) and one in stroke mode (1). Each editable gets its own layout, built by the parent
 * ParagraphsNode. The mode field picks what is painted, measured and hit-tested: text only,
 * strokes only, or strokes stacked above text. Word edits are applied to both editables together,
 * and updateBound then refreshes the cached heights and bounds. measureLayout only builds layouts
 * when the parent is a ParagraphsNode, so a node must be attached before it can be painted or
 * sized.
 */
package com.elnovex.widget.inkBrowser.gvt.enote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;
import android.util.Log;

import com.elnovex.pennable.enote.content.EnoteException;
import com.elnovex.pennable.enote.content.Paragraph;
import com.elnovex.pennable.enote.content.Word;
import com.elnovex.widget.inkBrowser.gvt.CompositeGraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;

import java.util.List;

public class ParagraphNode extends GraphicsNode implements Paragraph, Peditable.ContentListener {

	private static final String TAG = "ParagraphNode";
    /**
     * This bit is ORed into the inherited dirty flags on every geometry invalidation.
     */
    private static final int DIRTY_LAYOUT = 0x2;
    private static final int DIRTY_MASK = DIRTY_LAYOUT;
    // 0: text only, 1: strokes only, 2: strokes followed by text
    private int mMode = 1;
    /**
     * The origin is always 0,0 and the width always comes from the text layout, whatever the mode.
     * Only updateBound changes it.
     */
    private RectF mPrimitiveBound = new RectF();
    private Layout mTextLayout;
    private Layout mStrokeLayout;
    /**
     * These heights are cached by updateBound, and getHeight reads them instead of asking the
     * layouts.
     */
    private int mTextLayoutHeight;
    private int mStrokeLayoutHeight;
    private Peditable mTextEditable;
    private Peditable mStrokeEditable;
    /**
     * isFocusStroke adds the stroke layout height to this offset to find where strokes end and
     * text begins.
     */
    private float mLayoutOffset;
    /**
     * This is a deferred relayout request; checkRelayout consumes it on the next paint or
     * getLayout call.
     */
    private boolean needRelayout = false;
	/**
	 * This paint is used only when drawing a cached stroke bitmap.
	 */
	private Paint mPaint;
    
    /**
     * 设置是否需要重新刷新布局
     * @param relayout 是否需要重新布局
     */
	public void setRelayout(boolean relayout){
		needRelayout = relayout;
	}
	
	/**
	 * 检查是否需要重新刷新布局
	 */
	private void checkRelayout(){
		// The layouts are rebuilt once and the flag is cleared, so repeated paints after one
		// setRelayout(true) measure only once.
		if(needRelayout){
			measureLayout();
			needRelayout = false;
		}
	}
    
    public ParagraphNode() {
    	mPaint = new Paint();
    }
    

    /**
     * The given editable becomes the text side and the factory derives the stroke side from it. A
     * null argument leaves the node unchanged.
     */
    public void setEditable(Peditable e) {
        if(e != null)
        {
            e.setMode(0);
            Peditable strokeE = Peditable.Factory.newInstance(e);
            strokeE.setMode(1);
            setEditable(e, strokeE);
        }
    }
    
    /**
     * Every WordSpan is stripped from the text editable, so only the stroke side carries word
     * spans. The layouts are then measured at once, which builds them only if a ParagraphsNode
     * parent is already set.
     */
    public void setEditable(Peditable te, Peditable se) {
        if(te != null)
        {
            WordSpan[] spans = te.getSpans(0,
                    te.length(), WordSpan.class);
            for (WordSpan s : spans) {
                te.removeSpan(s);
            }
        }
    	
        mTextEditable = te;
        mStrokeEditable = se;
        measureLayout();
    }
    
    public Layout getStrokeLayout() {
        return mStrokeLayout;
    }
    
    public Layout getTextLayout() {
        return mTextLayout;
    }

    @Override
    public int getNodeType() {
        return 100;
    }
    
    @Override
    protected void invalidateGeometryCache() {
        super.invalidateGeometryCache();
        // updateBound reaches this after each remeasure, so a changed layout always leaves
        // DIRTY_LAYOUT set.
        mDirtyFlags |= DIRTY_LAYOUT;
    }

    @Override
    protected void primitivePaint(Canvas g2d) {
    	// Both layouts must already exist, which takes an earlier measure under a ParagraphsNode
    	// parent. In mode 2 the strokes draw at the origin and the text is shifted down by the
    	// stroke layout height, so the text sits beneath the strokes.
    	checkRelayout();
        if (mMode == 0) {
            mTextLayout.draw(g2d);
        } else if (mMode == 1) {
        	drawStrokeLayout(g2d);
        } else if (mMode == 2) {
        	drawStrokeLayout(g2d);
            // save and restore keep the translation from carrying into later drawing on the same
            // canvas.
            g2d.save();
            g2d.translate(0, mStrokeLayout.getHeight());
            mTextLayout.draw(g2d);
            g2d.restore();
        }
    }
    
    @Override 
    public RectF getPrimitiveBounds() {
        return mPrimitiveBound;
    }

    @Override
    public RectF getGeometryBounds() {
        return null;
    }

    @Override
    public Path getOutline() {
        return null;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * The result is 0 while either layout is missing. If either editable is empty, the parent's
     * single-line height is used, so an empty paragraph still takes one line. Otherwise the cached
     * height for the mode is used, and mode 2 adds both: text 40 plus strokes 60 gives 100.
     */
    public float getHeight() {
        float height = 0;
        if(mTextLayout!=null&&mStrokeLayout!=null)
        {
	        if(mTextEditable.length() >0&&mStrokeEditable.length() >0)
	        {
	            if (mMode == 0) {
	                height = mTextLayoutHeight;
	            } else if (mMode == 1) {
	                height = mStrokeLayoutHeight;
	            } else if (mMode == 2) {
	                height = mTextLayoutHeight + mStrokeLayoutHeight;
	            }
	        }else{
	        	height = getParagraphsNode().getLineHeight();
	        }
        }
        return height;
    }

	/**
	 * Words are appended, not replaced, so a second call repeats them, and the editables are
	 * created lazily in their modes. A word with no penText adds one char 0 placeholder. A null or
	 * empty list only drops both layouts, and no relayout happens here.
	 */
	public void setWords(List<Word> words) {
		if(words!=null && words.size() >=1){
			if(mTextEditable == null){
				mTextEditable = new ParagraphEditable();
				mTextEditable.setMode(0);
			}
			if(mStrokeEditable == null){
				mStrokeEditable = new ParagraphEditable();
				mStrokeEditable.setMode(1);
			}
			StringBuffer sb = new StringBuffer();
			for (Word w : words) {
				if(w.penText == null){
					sb.append((char) 0);
				}else{
					sb.append(w.penText);
				}
			}
			mTextEditable.append(sb.toString());
			mStrokeEditable.append(sb.toString());
		}else{
			mTextLayout = null;
			mStrokeLayout = null;
		}
	}

    /**
     * The stroke editable must be a ParagraphEditable, or the cast throws.
     */
    public void setStrokeWidth(float width) {
        if (mStrokeEditable != null) {
        	((ParagraphEditable)getStrokeEditable()).setStrokeWidth(width);
        }
    }
    /**
     * get current paragraphsNode
     * @return the parent ParagraphsNode
     */
    private ParagraphsNode getParagraphsNode(){
    	// A null parent yields null, and any other kind of composite makes the cast throw
    	// ClassCastException.
    	return (ParagraphsNode) getParent();
    }
    /**
     * Empty editables are created first if needed, then both layouts are built through the parent.
     * Only the text editable registers this node as content listener, so only text changes reach
     * onTextModified. Without a ParagraphsNode parent both layouts become null, which getHeight
     * reports as 0 and updateBound skips.
     */
    void measureLayout() {
    	CompositeGraphicsNode cgn = getParent();
        if(cgn != null && cgn instanceof ParagraphsNode){
        	if(mTextEditable == null){
        		mTextEditable = new ParagraphEditable();
        		mTextEditable.setMode(0);
        	}
        	if(mStrokeEditable == null){
        		mStrokeEditable = new ParagraphEditable();
        		mStrokeEditable.setMode(1);
        	}
        	ParagraphsNode pn = (ParagraphsNode) cgn;
        	mTextLayout = pn.makeLayout(mTextEditable);
        	mStrokeLayout = pn.makeLayout(mStrokeEditable);
        	mTextEditable.setContentListener(this);
        	updateBound();
        }else{
        	mTextLayout = null;
        	mStrokeLayout = null;
        }
    }
    /**
     * Nothing happens unless both layouts exist. In mode 2 with stroke height 60 and text height
     * 40, the bounds become 0,0,width,100. A mode outside 0 to 2 updates the cached heights but
     * leaves the bounds untouched.
     */
    public void updateBound() {
    	if(mTextLayout!=null&&mStrokeLayout!=null)
    	{
    		mTextLayoutHeight = mTextLayout.getHeight();
    		mStrokeLayoutHeight = mStrokeLayout.getHeight();
    		if (mMode == 0) {
    			mPrimitiveBound.set(0, 0, mTextLayout.getWidth(), mTextLayoutHeight);
    		} else if (mMode == 1) {
    			mPrimitiveBound.set(0, 0, mTextLayout.getWidth(),mStrokeLayoutHeight);
    		} else if (mMode == 2) {
    			mPrimitiveBound.set(0, 0, mTextLayout.getWidth(), mStrokeLayoutHeight +mTextLayoutHeight);
    		}
    		invalidateGeometryCache();
    	}
    }
    /**
     * The stroke part always owns the point in mode 1 and never does in any mode other than 1 or
     * 2. In mode 2 it owns the point only while y + scrollY <= offset + stroke height. Example:
     * offset 200, stroke height 60, y 250 and scrollY 20 give 270 > 260, so the result is false.
     */
    public boolean isFocusStroke(float x, float y, float scrollY) {
        boolean isFocus = true;
        if (mMode == 1) {
            // a stroke-only layout always has the focus
        } else if (mMode == 2) {
            isFocus = ((getOffset()+mStrokeLayout.getHeight())< y+scrollY ? false : true);
        } else {

            // It's text layout
            isFocus = false;
        }
        return isFocus;
    }

    // ///////////////////////////////Paragraph methods//////////////////////
    public int length() {
        // The length comes from the text editable and is 0 before any editable exists.
        return mTextEditable!=null?mTextEditable.length():0;
    }

    public void updateWord(Word newWord, int offset) {

    }

    public int deleteWord(int offset) {
        // This removes the single position just before offset.
        return this.deleteWord(offset, 1);
    }

    public int deleteWord(int offset, int count) {
    	// The range [offset - count, offset) is removed from both editables so they stay aligned;
    	// offset 5 with count 2 removes positions 3 and 4. The method returns count on success,
    	// and 0 when count < 1 or either editable is missing.
    	if(mTextEditable!=null&&mStrokeEditable!=null&&count>=1){
	        mTextEditable.delete(offset - count, offset);
	        mStrokeEditable.delete(offset - count, offset);
	        // invalidate also drops this node's cached stroke bitmap, so the next paint redraws
	        // from the layout.
	        invalidate();
	        updateBound();
            getParent().invalidate();
    	} else{
    		return 0;
    	}
        return count;
    }

    /**
     * A method is about adding word to the position of current paraNode;
     * 
     * @param words
     * @param offset
     * @return the number of the successful words to add;
     */
    public int addWords(List<Word> words, int offset) {
        // The editables are created lazily because addWords can run before any setEditable or
        // measure.
        if(mTextEditable == null){
        	mTextEditable = new ParagraphEditable();
        	mTextEditable.setMode(0);
        }
        if(mStrokeEditable == null){
        	mStrokeEditable = new ParagraphEditable();
        	mStrokeEditable.setMode(1);
        }
        int textCount = mTextEditable.addWords(offset, words, false);
        // The stroke side is called with the last argument true and the text side with false.
        int strokeCount = mStrokeEditable.addWords(offset, words, true);
        // Bounds and repaint happen only when both sides report added words, and the text side's
        // count is returned.
        if(textCount>0&&strokeCount>0)
        {
            updateBound();
            invalidate();
            getParent().invalidate();
        }
        return textCount;
    }

    // ///////////////////////////////Paragraph methods//////////////////////
    
	public float getOffset() {
		return mLayoutOffset;
	}

	public void setOffset(float offset) {
		mLayoutOffset = offset;
	}

    public Layout[] getLayout() {
        Layout[] ret;
    	// A pending relayout is applied first. Layouts come back in paint order, stroke before
    	// text, and any mode other than 0 or 1 takes the two-layout branch.
    	checkRelayout();
        if (mMode == 1) {
            ret = new Layout[] { getStrokeLayout() };
        } else if (mMode == 0) {
            ret = new Layout[] { getTextLayout() };
        } else {
            ret = new Layout[] { getStrokeLayout(), getTextLayout() };
        }
        return ret;
    }


    public Editable[] getEditable() {
        // Unlike getLayout, a mode outside 0 to 2 returns null.
        Editable[] ret = null;
        if (mMode == 0) {
            ret = new Editable[] { getTextEditable() };
        } else if (mMode == 1) {
            ret = new Editable[] { getStrokeEditable() };
        } else if (mMode == 2) {
            ret = new Editable[] { getStrokeEditable(), getTextEditable() };
        }
        return ret;
    }
    @Override
    public void invalidate() {
        if(mStrokeEditable!=null){
            // The span query uses length(), which counts the text editable, over the stroke
            // editable.
            WordSpan[] wordSpans = mStrokeEditable.getSpans(0, length() ,WordSpan.class);
            for(WordSpan wordSpan : wordSpans){
                wordSpan.invalidate();
            }
        }
		// This node's ParagraphsCache entry is removed so drawStrokeLayout stops reusing a stale
		// bitmap.
		ParagraphsCache.removeCache(this);
		super.invalidate();
	}


	@Override
	public Editable getTextEditable() {
		return mTextEditable;
	}


	@Override
	public Editable getStrokeEditable() {
		return mStrokeEditable;
	}


	public Peditable[] getPeditable() {
		Peditable[] ret;
		// The order and mode handling match getLayout: stroke first, and any mode other than 0 or
		// 1 returns both.
		if (mMode == 0) {
            ret = new Peditable[] { getTextPeditable() };
        } else if (mMode == 1) {
            ret = new Peditable[] { getStrokePeditable() };
        } else {
            ret = new Peditable[] { getStrokePeditable(), getTextPeditable() };
        }
        return ret;
	}


	public Peditable getTextPeditable() {
		return mTextEditable;
	}


	public Peditable getStrokePeditable() {
		return mStrokeEditable;
	}

	
	public void fireDataUpdate(){
		fireAttrChangedEvent(2112);
	}
	
	@Override
	public void onTextModified() {
		// This runs through the content listener set in measureLayout and forwards this node to
		// the parent's onTextChange. It is ignored while detached.
		CompositeGraphicsNode cgn = getParent();
		if (cgn != null && cgn instanceof ParagraphsNode) {
			ParagraphsNode pn = (ParagraphsNode) cgn;
			pn.onTextChange(this);
		}
	}
    /**
     * 给当前段落Node设置段落样式
     * 
     * @param paragraphSpans
     *            段落样式数据
     * 
     */
    public void setParagraphSpans(ParagraphSpans paragraphSpans) {
        // A null argument or a missing editable only logs and returns, leaving existing spans as
        // they are.
        if (paragraphSpans == null) {
            Log.w(TAG, "[setParagrphSpans] paragraphSpans is null");
            return;
        }
        Editable textEditable = getTextEditable();
        Editable strokeEditable = getStrokeEditable();
        if (textEditable == null || strokeEditable == null) {
            Log.e(TAG, "textEditable == null or strokeEditable == null");
            return;
        }
        // ITextSpan entries go to the text editable and every other non-null span goes to the
        // stroke editable, keeping the stored start, end and flag. Both editables must be
        // ParagraphEditable instances.
        for (SpanData spanData : paragraphSpans) {
            ISpan span = spanData.getSpan();
            if (span != null) {
                if (span instanceof ISpan.ITextSpan) {
                    ((ParagraphEditable) getTextEditable()).setSpan(false, span,
                            spanData.getStart(), spanData.getEnd(),
                            spanData.getFlag());
                }else{
                    ((ParagraphEditable) getStrokeEditable()).setSpan(false, span,
                            spanData.getStart(), spanData.getEnd(),
                            spanData.getFlag());
                }
            }
        }
    }

    /**
     * 获取该段落Node的段落样式
     * 
     * <>不支持生效区间不连续的样式</>
     * 
     * @return 段落样式数据
     */
    public ParagraphSpans getParagraphSpans() {
        // Both editables are queried over 0 to the text editable's length.
        return getParagraphSpans(0, length());
    }

    /**
     * 获取该段落Node的段落样式
     * 
     * <>不支持生效区间不连续的样式</>
     * 
     * @return 段落样式数据
     */
    public ParagraphSpans getParagraphSpans(int start, int end) {
        return getParagraphSpans(start, end, ISpan.class);
    }

    /**
     * 获取段落Node中类型为spanClass的span
     */
    public <T extends ISpan> ParagraphSpans getParagraphSpans(int start,
            int end, Class<T> spanClass) {
        // Spans overlapping [start, end) are gathered from the text editable first, then the
        // stroke editable, each with positions and flags from its own editable. Both editables
        // must exist.
        ParagraphSpans paraSpans = new ParagraphSpans();
        Editable textEditable = getTextEditable();
        ISpan[] spans = textEditable.getSpans(start, end, spanClass);
        for (ISpan span : spans) {
            paraSpans.add(span, textEditable.getSpanStart(span),
                    textEditable.getSpanEnd(span),
                    textEditable.getSpanFlags(span));
        }
        Editable strokeEditable = getStrokeEditable();
        spans = strokeEditable.getSpans(start, end, spanClass);
        for (ISpan span : spans) {
            paraSpans.add(span, strokeEditable.getSpanStart(span),
                    strokeEditable.getSpanEnd(span),
                    strokeEditable.getSpanFlags(span));
        }
        return paraSpans;
    }
    
    public Bitmap createDrawingCache() throws EnoteException {
        try {
            // Only the stroke layout is rendered, into an ARGB_8888 bitmap of its size. A zero
            // size, a missing layout or running out of memory all come back as EnoteException.
            Bitmap bitmap = Bitmap.createBitmap(mStrokeLayout.getWidth(),
                    mStrokeLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cacheCanvas = new Canvas(bitmap);
            mStrokeLayout.draw(cacheCanvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            throw new EnoteException(e);
        } catch (Exception e) {
            throw new EnoteException(e);
        }
    }
    
	private void drawStrokeLayout(Canvas g2d) {
		// The cached bitmap is preferred and drawn at the origin. Drawing falls back to the stroke
		// layout when there is no cache instance or no bitmap for this node.
		ParagraphsCache paragraphsCache =ParagraphsCache.getInstance();
		if(paragraphsCache == null){
			mStrokeLayout.draw(g2d);
		}else{
			Bitmap bitmap = paragraphsCache.getCache(this);
			if(bitmap == null ){
				//获取图片失败
				mStrokeLayout.draw(g2d);
			}else{
				g2d.drawBitmap(bitmap, 0, 0, mPaint);
			}
		}
	}
}
