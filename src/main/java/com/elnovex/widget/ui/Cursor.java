/*
 * Tracks a text caret inside handwritten text blocks. It anchors the caret to a text block, a
 * paragraph and a character node, either by hit-testing a point or by jumping to the block's head
 * or tail. It then turns that anchor into top and bottom caret points and draws the caret on the
 * ink canvas with a blink. The fields mTextBlockNode, mParagraphNode, mCharNode and
 * isEndlineOffset are the shared anchor state: the anchor methods write them, locateCursor
 * converts them into the two points, and showCursor maps those points through the view transform
 * and registers the drawable at canvas layer 3. Callers anchor, then call locateCursor, then call
 * showCursor; showCursor does nothing while either point is null. Blinking uses a java.util.Timer
 * whose task only posts to a Handler, so the canvas is changed on the Handler's thread rather than
 * the timer thread.
 */
package com.elnovex.widget.ui;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

import com.elnovex.eink.data.Flattenable;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.data.draft.ParagraphNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;
import com.elnovex.eink.renderer.InkRenderer;
import com.elnovex.eink.renderer.LayoutInfo;
import com.elnovex.eink.renderer.Selection;
import com.elnovex.eink.style.InkPaint;
import com.elnovex.eink.style.TextBlockScroll;
import com.elnovex.eink.style.TextIndent;
import com.elnovex.eink.style.TextSize;
import com.elnovex.eink.util.Helper;
import com.elnovex.widget.InkView;
import com.elnovex.widget.ui.painter.CaretDrawable;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 光标类 光标锚定和闪烁
 */
@SuppressLint("HandlerLeak")
public class Cursor {
    /**
     * Base heights in density-independent units; setInkView multiplies them by the window density
     * to get the fallbacks used when no layout or text size is available.
     */
    private static final int LINE_HEIGHT = 20;
    private static final int TEXT_HEIGHT = 20;
    /**
     * Blink period in milliseconds; each tick toggles the caret, so one full on-and-off cycle
     * takes 1000 ms.
     */
    private static final int TIMER_BLINK_TIME = 500;
    
    /**
     * Density-scaled fallbacks. They stay at 20 unless setInkView runs; the InkView constructor
     * does not rescale them.
     */
    private int DEFAULT_LINE_HEIGHT = LINE_HEIGHT; // 默认行高
    private int DEFAULT_TEXT_HEIGHT = TEXT_HEIGHT; // 默认文本高
    
    /**
     * Source of ink data, renderer and canvas; while it is null, most methods quietly do nothing
     * or fall back to the default heights.
     */
    private InkView mInkView;
    private TextBlockNode mTextBlockNode; // 手写文本框
    private ParagraphNode mParagraphNode; // 手写段落
    /**
     * Null while mParagraphNode is set means the caret sits at the paragraph start, which
     * locateCursor places using the paragraph bound plus its indent.
     */
    private CharNode mCharNode; // 手写段落字节点
    /**
     * When non-null, every anchor method uses this block instead of hit-testing or picking the
     * first block in the document.
     */
    private TextBlockNode mFocusTextBlockNode; // 激活
    /**
     * Set by locateCursor to global-space points, or to null; showCursor then overwrites both in
     * place with view-space values.
     */
    private PointF mCursorTopPointF = new PointF(); // 光标顶点
    private PointF mCursorBottomPointF = new PointF(); // 光标底点
    private CaretDrawable mCursorDrawable; // 光标
    /**
     * True between showCursor and hideCursor; it stops showCursor from adding the drawable twice
     * or starting a second timer.
     */
    private boolean mShowingCursor = false; // 光标当前状态
    /**
     * Only gates showCursor; a caret already on screen stays until hideCursor is called.
     */
    private boolean mVisiable = true; // 光标是否可见
    
    /**
     * True places the caret after mCharNode, at its right edge; false places it before, at its
     * left edge. isLineBegin returns the negation.
     */
    private boolean isEndlineOffset = true;
    private Timer mBlinkTimer;
    private TimerTask mBlnkTask;
    
    /**
     * Leaves mInkView null, so setInkView must be called before anchoring or showing the caret.
     */
    public Cursor() {
    }
    
    public Cursor(InkView inkView) {
        mInkView = inkView;
    }
    
    /**
     * 初始化inkview
     */
    public void setInkView(InkView inkView) {
        mInkView = inkView;
        // The int cast truncates, so a density of 1.5 gives 30 and 2.0 gives 40.
        DEFAULT_LINE_HEIGHT = (int) (LINE_HEIGHT * mInkView.getWindowdensity());
        DEFAULT_TEXT_HEIGHT = (int) (TEXT_HEIGHT * mInkView.getWindowdensity());
    }
    
    /**
     * 激活文本框
     */
    public void focus(TextBlockNode textBlockNode) {
        // Takes effect on the next anchor call; passing null restores hit-testing and first-block
        // lookup.
        mFocusTextBlockNode = textBlockNode;
    }
    
    /**
     * 锚定光标 将光标锚定到文本框尾
     */
    public void anchorCursor() {
        if (mInkView != null) {
            // Clearing first keeps a paragraph or character from a previous block from surviving
            // when the new block has none.
            resetAnchor();
            if (mFocusTextBlockNode == null) {
                RootGraphicsNode rootGraphicsNode = mInkView.getInkData();
                // First TextBlockNode in the root's select order, or null when the data holds
                // none, in which case the anchor stays empty.
                mTextBlockNode = findFirstChild(rootGraphicsNode, TextBlockNode.class);
            } else {
                mTextBlockNode = mFocusTextBlockNode;
            }
            if (mTextBlockNode != null) {
                anchorToTextBlockTail();
            }
        }
    }
    
    /**
     * 锚定光标至文本框头
     */
    public void anchorCursorToHead() {
        // Sets only the paragraph and leaves mCharNode null, so locateCursor draws the caret at
        // the first paragraph's indented start; isEndlineOffset keeps its previous value.
        if (mInkView != null) {
            resetAnchor();
            if (mFocusTextBlockNode == null) {
                RootGraphicsNode rootGraphicsNode = mInkView.getInkData();
                mTextBlockNode = findFirstChild(rootGraphicsNode, TextBlockNode.class);
            } else {
                mTextBlockNode = mFocusTextBlockNode;
            }
            if (mTextBlockNode != null) {
                mParagraphNode = findFirstChild(mTextBlockNode, ParagraphNode.class);
            }
        }
    }
    
    /**
     * 将光标锚定到TextBlockNode Paragraph CharNode
     * 
     * @param p 点坐标
     * @param isAdjust 是否调整字符锚点在CharNode的左右 true - 调整 false - 不调整
     */
    public void anchorCursor(final PointF p, boolean isAdjust) {
        // Resetting first means a miss at the text-block level leaves all three anchors null.
        resetAnchor();
        Selection selection = getSelection();
        if (selection != null) {
            if (mFocusTextBlockNode == null) {
                // Without a focused block, p itself must hit a TextBlockNode, otherwise nothing is
                // anchored.
                GraphicsNode check = selection.getNode(p, mTextBlockNodeFilter);
                if (check != null) {
                    mTextBlockNode = (TextBlockNode) check;
                }
            } else {
                mTextBlockNode = mFocusTextBlockNode;
            }
            if (mTextBlockNode != null) {
                // If p falls between paragraphs, two more probes half a line off along the block's
                // local y axis are tried, first plus and then minus; if all three miss, the caret
                // goes to the tail of the block.
                GraphicsNode check = selection.getNode(mTextBlockNode, p, mParagraphNodeFilter);
                if (check == null) {
                    PointF probe = getProbe(mTextBlockNode, p, true);
                    check = selection.getNode(mTextBlockNode, probe, mParagraphNodeFilter);
                    if (check == null) {
                        probe = getProbe(mTextBlockNode, p, false);
                        check = selection.getNode(mTextBlockNode, probe, mParagraphNodeFilter);
                        if (check == null) {
                            anchorToTextBlockTail();
                            return;
                        }
                    }
                }
                mParagraphNode = (ParagraphNode) check;
                // Same three-probe search for a character inside the chosen paragraph; on a total
                // miss, anchorToParagraphTail picks the last character, or leaves mCharNode null
                // when the paragraph is empty.
                check = selection.getNode(mParagraphNode, p, mCharNodeFilter);
                if (check == null) {
                    PointF probe = getProbe(mTextBlockNode, p, true);
                    check = selection.getNode(mParagraphNode, probe, mCharNodeFilter);
                    if (check == null) {
                        probe = getProbe(mTextBlockNode, p, false);
                        check = selection.getNode(mParagraphNode, probe, mCharNodeFilter);
                        if (check == null) {
                            anchorToParagraphTail();
                            return;
                        }
                    }
                }
                mCharNode = (CharNode) check;
                // Without adjustment, isEndlineOffset keeps whatever value it already had.
                if (isAdjust) {
                    adjustCursor(p);
                }
            }
        }
    }
    
    /**
     * 在文本框坐标系中将点上下偏移半个行高
     */
    private PointF getProbe(TextBlockNode textBlock, PointF p, boolean top) {
        // Maps p into the block's local frame through the inverse of its global transform, shifts
        // y there, then maps it back. For example, with a line height of 40, local (10, 100)
        // becomes (10, 120) when top is true and (10, 80) when it is false.
        Matrix m = getInkRender().getSelection().getNodeGlobalTransform(textBlock, false);
        Matrix im = new Matrix();
        m.invert(im);
        PointF local = new PointF();
        Helper.mapPoint(p.x, p.y, im, local);
        float off = getLineHeight(textBlock);
        if (top) {
            local.y += off / 2.0f;
        } else {
            local.y -= off / 2.0f;
        }
        PointF probe = new PointF();
        Helper.mapPoint(local.x, local.y, m, probe);
        return probe;
    }
    
    /**
     * 调整光标 判断是在字符的左边还是右边
     * 
     * @param p 点坐标
     */
    private void adjustCursor(final PointF p) {
        // Picks a side by comparing p's horizontal distance to the character's mapped top-left and
        // top-right corners; a tie goes to the left.
        RectF bound = getBound(mCharNode);
        if (bound != null) {
            Matrix m = getInkRender().getSelection().getNodeGlobalTransform(mCharNode, false);
            if (m != null) {
                PointF leftTop = new PointF();
                Helper.mapPoint(bound.left, bound.top, m, leftTop);
                PointF rightTop = new PointF();
                Helper.mapPoint(bound.right, bound.top, m, rightTop);
                if (Math.abs(leftTop.x - p.x) <= Math.abs(rightTop.x - p.x)) {
                    // Nearer the left edge at a line head, the caret stays on this character,
                    // placed before it.
                    if (isLineHead()) {
                        isEndlineOffset = false;
                        return;
                    }
                    // Otherwise "before this character" is stored as "after the previous one". For
                    // chars a, b, c with p near b's left edge, the caret is after a; at index 0,
                    // mCharNode becomes null, meaning the paragraph start.
                    NodeSequence seq = findChildren(mParagraphNode, CharNode.class);
                    if (seq != null && seq.length() > 0) {
                        int pos = seq.indexOf(mCharNode);
                        mCharNode = pos > 0 ? (CharNode) seq.nodeAt(pos - 1) : null;
                    }
                    isEndlineOffset = true;
                } else {
                    // Nearer the right edge, the caret goes after this character.
                    isEndlineOffset = true;
                }
            }
        }
    }
    
    /**
     * 判断当前字符是否在行首
     * 
     * @return 真 - 是 假 - 不是
     */
    private boolean isLineHead() {
        // Scans every laid-out line of the block and reports whether any line begins with
        // mCharNode.
        InkRenderer renderer = getInkRender();
        LayoutInfo layoutInfo = null;
        if (renderer != null) {
            layoutInfo = renderer.getLayoutInfo(mTextBlockNode);
        }
        boolean isHead = false;
        int lineCount = layoutInfo.getLineCount();
        for (int i = 0; i < lineCount; i++) {
            NodeSequence sequence = layoutInfo.getLineNodes(i);
            if (sequence != null && sequence.length() != 0) {
                if (sequence.nodeAt(0).equals(mCharNode)) {
                    isHead = true;
                    break;
                }
            }
        }
        return isHead;
    }
    
    /**
     * 判断当前字符是否在行末
     * 
     * @return 是返回true 不是则返回false
     */
    public boolean isLineEnd() {
        InkRenderer renderer = getInkRender();
        
        LayoutInfo layoutInfo = null;
        if (renderer != null) {
            layoutInfo = renderer.getLayoutInfo(mTextBlockNode);
        }
        
        boolean isEnd = false;
        // With no renderer or layout the line count is 0, so the result is false.
        int lineCount = layoutInfo != null ? layoutInfo.getLineCount() : 0;
        for (int i = 0; i < lineCount; i++) {
            NodeSequence sequence = layoutInfo.getLineNodes(i);
            if (sequence != null && sequence.length() != 0) {
                if (sequence.nodeAt(sequence.length() - 1).equals(mCharNode)) {
                    isEnd = true;
                    break;
                }
            }
        }
        return isEnd;
    }
    
    /**
     * 判断当前CharNode是否在段头
     */
    public boolean isHeadCharNode() {
        // True only when the caret is before the paragraph's first character, or the paragraph is
        // empty and the offset is false. The first character with the offset set to true gives
        // false, because the caret is then after it.
        boolean isHeadCharNode = true;
        NodeSequence seq = findChildren(mParagraphNode, CharNode.class);
        
        if (seq != null && seq.length() != 0) {
            if (!seq.nodeAt(0).equals(mCharNode) || isEndlineOffset) {
                isHeadCharNode = false;
            }
        } else {
            // 当段落为空时
            if (isEndlineOffset) {
                isHeadCharNode = false;
            }
        }
        return isHeadCharNode;
    }
    
    /**
     * 根据当前的字节点来设置光标, 将光标设置为当前字节点的前一节
     */
    public void setCursorToPreCharNode() {
        // Steps mCharNode back by one within mParagraphNode; isEndlineOffset is left unchanged.
        NodeSequence seq = findChildren(mParagraphNode, CharNode.class);
        if (seq != null && seq.length() > 0) {
            int index = seq.indexOf(mCharNode);
            setCharNode((CharNode) seq.nodeAt(index - 1));
        }
    }
    
    /**
     * 定位光标
     */
    public void locateCursor() {
        // Clearing both points first means any failure below, such as no bound or no transform,
        // leaves them null, so showCursor draws nothing.
        mCursorBottomPointF = null;
        mCursorTopPointF = null;
        if (mCharNode != null) {
            RectF bound = getBound(mCharNode);
            if (bound != null) {
                Matrix m = getInkRender().getSelection().getNodeGlobalTransform(mCharNode, false);
                if (m != null) {
                    // The caret is a vertical segment at the chosen edge, running from the
                    // character's top to its bottom in local coordinates, then mapped to global
                    // space.
                    float x = isEndlineOffset ? bound.right : bound.left;
                    PointF bottom = new PointF(x, bound.bottom);
                    PointF top = new PointF(x, bound.top);
                    mCursorBottomPointF = new PointF();
                    mCursorTopPointF = new PointF();
                    Helper.mapPoint(bottom.x, bottom.y, m, mCursorBottomPointF);
                    Helper.mapPoint(top.x, top.y, m, mCursorTopPointF);
                }
            }
        } else if (mParagraphNode != null) {
            RectF bound = getBound(mParagraphNode);
            if (bound != null) {
                Matrix m = getInkRender().getSelection().getNodeGlobalTransform(mParagraphNode, false);
                if (m != null) {
                    // Paragraph-start case: x is left plus indent, and the segment ends one line
                    // height below the bound's top and reaches up by the text height. With top 0,
                    // indent 16, line height 40 and text height 28, the bottom is (16, 40) and the
                    // top is (16, 12); the local names are swapped relative to the fields they
                    // fill.
                    float lineHeight = getLineHeight(mTextBlockNode);
                    float textHeight = getTextHeight(mTextBlockNode);
                    float indent = getTextIndent(mParagraphNode);
                    PointF top = new PointF(bound.left + indent, bound.top + lineHeight);
                    PointF bottom = new PointF(bound.left + indent, bound.top + lineHeight - textHeight);
                    mCursorBottomPointF = new PointF();
                    mCursorTopPointF = new PointF();
                    Helper.mapPoint(top.x, top.y, m, mCursorBottomPointF);
                    Helper.mapPoint(bottom.x, bottom.y, m, mCursorTopPointF);
                }
            }
        }
    }
    
    /**
     * 是否显示光标
     */
    public void setVisiable(boolean visiable) {
        mVisiable = visiable;
    }
    
    /**
     * 显示光标
     */
    public void showCursor() {
        // While the caret is already shown, repeated calls only move the drawable; adding it and
        // starting the timer happen once until hideCursor.
        if (mVisiable) {
            if (mCursorTopPointF != null && mCursorBottomPointF != null) {
                if (mCursorDrawable == null) {
                    // Created lazily at screen density and reused across hide/show; only clear
                    // discards it.
                    mCursorDrawable = new CaretDrawable(InkPaint.SCREEN_DENSITY);
                }
                Matrix m = new Matrix();
                // The renderer's view transform is applied to both points, and the results are
                // written back into the same fields.
                getInkRender().getViewTransform(m);
                
                Helper.mapPoint(mCursorBottomPointF.x, mCursorBottomPointF.y, m, mCursorBottomPointF);
                Helper.mapPoint(mCursorTopPointF.x, mCursorTopPointF.y, m, mCursorTopPointF);
                
                mCursorDrawable.setPosition(mCursorBottomPointF, mCursorTopPointF);
                if (!mShowingCursor) {
                    if (mInkView != null) {
                        // Layer 3 must match the layer used by the blink handler and hideCursor,
                        // or removal would miss the drawable.
                        mInkView.getInkCanvas().addDrawable(3, mCursorDrawable);
                    }
                    startBlinkTimer();
                    mShowingCursor = true;
                }
            }
        }
    }
    
    /**
     * 获取当前光标的顶部位置
     */
    public PointF getCursorTop() {
        // Returns the field itself, not a copy; after showCursor it holds view-space coordinates.
        return mCursorTopPointF;
    }
    
    /**
     * 获取当前光标的底部位置
     */
    public PointF getCursorBottom() {
        return mCursorBottomPointF;
    }
    
    /**
     * 隐藏光标
     */
    public void hideCursor() {
        // Stopping the timer first keeps a pending tick from re-adding the drawable after removal.
        // The drawable is kept for reuse.
        stopBlinkTimer();
        if (mCursorDrawable != null) {
            mInkView.getInkCanvas().removeDrawable(3, mCursorDrawable);
            mShowingCursor = false;
        }
    }
    
    /**
     * 定时器 定时显示光标
     */
    void startBlinkTimer() {
        // The first tick fires at once; the timer thread only posts message 0, and the Handler
        // does the canvas work.
        if (mBlnkTask == null) {
            mBlnkTask = new TimerTask() {
                public void run() {
                    mBlinkHandler.sendEmptyMessage(0);
                }
            };
        }
        // The null check makes repeated calls no-ops while running; a cancelled Timer cannot be
        // rescheduled, so stop nulls both fields and start rebuilds them.
        if (mBlinkTimer == null) {
            mBlinkTimer = new Timer();
            mBlinkTimer.schedule(mBlnkTask, 0, TIMER_BLINK_TIME);
        }
    }
    
    void stopBlinkTimer() {
        // With mBlink reset to false, the first tick after a restart removes the drawable that
        // showCursor has just added, and the next tick adds it back.
        mBlink = false;
        if (mBlinkTimer != null) {
            mBlinkTimer.cancel();
            mBlinkTimer = null;
        }
        if (mBlnkTask != null) {
            mBlnkTask.cancel();
            mBlnkTask = null;
        }
    }
    
    /**
     * 定时器 定时改变光标形态(频闪)
     */
    private boolean mBlink = true;
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the Cursor.
     * Each message alternates adding and removing the drawable at layer 3 and does nothing once
     * the drawable is null.
     */
    Handler mBlinkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mCursorDrawable != null) {
                if (mBlink) {
                    mInkView.getInkCanvas().addDrawable(3, mCursorDrawable);
                } else {
                    mInkView.getInkCanvas().removeDrawable(3, mCursorDrawable);
                }
                mBlink = !mBlink;
            }
        }
    };
    
    /**
     * 清理光标
     */
    public void clear() {
        // Unlike hideCursor, it also drops the drawable, so the next showCursor builds a new one.
        hideCursor();
        mCursorDrawable = null;
    }
    
    /**
     * 判断光标是否超出了文本框的范围
     */
    public boolean outOfRange() {
        // Maps both caret points into the block's local frame and tests them against its measured
        // bound. It returns true when either point lies outside, and also when the block,
        // renderer, bound or points are missing. With a bound from 0 to 200 wide, a caret at local
        // x 205 is out of range.
        boolean isInside = false;
        if (mTextBlockNode != null) {
            InkRenderer renderer = getInkRender();
            if (renderer != null) {
                RectF bound = getBound(mTextBlockNode);
                if (bound != null && mCursorBottomPointF != null && mCursorTopPointF != null) {
                    Matrix m = renderer.getSelection().getNodeGlobalTransform(mTextBlockNode, false);
                    Matrix im = new Matrix();
                    m.invert(im);
                    PointF dBottomPoint = new PointF();
                    PointF dTopPoint = new PointF();
                    Helper.mapPoint(mCursorBottomPointF.x, mCursorBottomPointF.y, im, dBottomPoint);
                    Helper.mapPoint(mCursorTopPointF.x, mCursorTopPointF.y, im, dTopPoint);
                    float minX = dBottomPoint.x > dTopPoint.x ? dTopPoint.x : dBottomPoint.x;
                    float maxX = dBottomPoint.x > dTopPoint.x ? dBottomPoint.x : dTopPoint.x;
                    // Compares the smaller and larger x against left and right, the top point
                    // against bound.top and the bottom point against bound.bottom.
                    isInside = (minX >= bound.left && maxX <= bound.right && dTopPoint.y >= bound.top && dBottomPoint.y <= bound.bottom);
                }
            }
        }
        return !isInside;
    }
    
    /**
     * 将文本框滚动一行
     */
    public void scrollOneLine() {
        // Subtracts one line height from the block renderer's TextBlockScroll, treating a missing
        // value as 0; -40 with a 40 line height becomes -80. The caret points are not recomputed
        // here.
        if (mTextBlockNode != null) {
            InkRenderer renderer = getInkRender();
            if (renderer != null) {
                GraphicsNodeRenderer nodeRenderer = renderer.getGraphicsNodeRenderer(mTextBlockNode);
                if (nodeRenderer != null) {
                    float scroll = 0.0f;
                    TextBlockScroll scrollAttri = nodeRenderer.getAttribute(TextBlockScroll.class);
                    if (scrollAttri != null) {
                        scroll = scrollAttri.getValue();
                    }
                    float lineHeight = getLineHeight(mTextBlockNode);
                    nodeRenderer.setAttribute(new TextBlockScroll(scroll - lineHeight));
                }
            }
        }
    }
    
    /**
     * 获取光标所处于的TextBlockNode
     * 
     * @return TextBlockNode节点
     */
    public TextBlockNode getTextBlockNode() {
        return mTextBlockNode;
    }
    
    /**
     * 获取光标所处于的ParagraphNode
     * 
     * @return ParagraphNode节点
     */
    public ParagraphNode getParagraphNode() {
        return mParagraphNode;
    }
    
    /**
     * 设置光标当前所在段落节点 并清空字节点
     */
    public void setParagraphNode(ParagraphNode node) {
        // Clearing the character puts the caret at the start of the new paragraph.
        mParagraphNode = node;
        mCharNode = null;
    }
    
    /**
     * 获取光标所处于的CharNode
     * 
     * @return CharNode节点
     */
    public CharNode getCharNode() {
        return mCharNode;
    }
    
    /**
     * 设置光标当前所在字节点
     */
    public void setCharNode(CharNode node) {
        // Leaves the paragraph and isEndlineOffset as they are; later lookups search for this node
        // inside mParagraphNode.
        mCharNode = node;
    }
    
    /**
     * 光标是否在行首
     * 
     * @return 是行首返回true 不是则返回false
     */
    public boolean isLineBegin() {
        // True whenever the caret is placed before mCharNode, not only at the start of a layout
        // line.
        return !isEndlineOffset;
    }
    
    /**
     * 设置偏差 是字符的前部还是后部
     */
    public void setLineAfter(boolean isLineAfter) {
        isEndlineOffset = isLineAfter;
    }
    
    /**
     * 锚定到textBlockNode的最后一个CharNode
     */
    private void anchorToTextBlockTail() {
        // select over the whole block spans all paragraphs, so the last entry is the block's final
        // character, and its parent becomes the paragraph.
        NodeSequence sequence = mTextBlockNode.select(CharNode.class);
        if (sequence != null && sequence.length() > 0) {
            CharNode last = (CharNode) sequence.nodeAt(sequence.length() - 1);
            GraphicsNode parent = last.getParent();
            if (parent != null && parent instanceof ParagraphNode) {
                mParagraphNode = (ParagraphNode) parent;
                mCharNode = last;
            }
        }
        // With no characters, or a parent that is not a ParagraphNode, it falls back to the first
        // paragraph with mCharNode left null. This relies on resetAnchor having cleared
        // mParagraphNode.
        if (mParagraphNode == null) {
            mParagraphNode = findFirstChild(mTextBlockNode, ParagraphNode.class);
        }
    }
    
    /**
     * 定位到paragraph 的最后一个CharNode
     */
    private void anchorToParagraphTail() {
        
        // An empty paragraph leaves mCharNode null, which means the caret sits at the paragraph
        // start.
        NodeSequence seq = findChildren(mParagraphNode, CharNode.class);
        if (seq != null && seq.length() > 0) {
            mCharNode = (CharNode) seq.nodeAt(seq.length() - 1);
        }
    }
    
    /**
     * 寻找root孩子中的第一个Class<T>类型的child
     * 
     * @param root 根节点
     * @param nodeClass 孩子类型
     * @return child
     */
    @SuppressWarnings("unchecked")
    private <T> T findFirstChild(GraphicsNode root, Class<T> nodeClass) {
        // Only Flattenable roots are searched. The unchecked cast relies on select returning nodes
        // of nodeClass, and null is returned when none match.
        if (root instanceof Flattenable) {
            NodeSequence sequence = ((Flattenable) root).select(nodeClass);
            if (sequence != null && sequence.length() > 0) {
                return (T) sequence.nodeAt(0);
            }
        }
        return null;
    }
    
    /**
     * Returns null for a null or non-Flattenable root; every caller treats that the same as an
     * empty sequence.
     */
    private NodeSequence findChildren(GraphicsNode root, Class<?> nodeClass) {
        if (root instanceof Flattenable) {
            return ((Flattenable) root).select(nodeClass);
        }
        return null;
    }
    
    /**
     * 重置锚点
     */
    public void resetAnchor() {
        // Does not touch the focused block, isEndlineOffset or the caret points.
        mTextBlockNode = null;
        mParagraphNode = null;
        mCharNode = null;
    }
    
    /**
     * 获取TextBlockNode的行高
     */
    private float getLineHeight(TextBlockNode textBlockNode) {
        // Uses the layout's line height for index -1, and falls back to the density-scaled default
        // when there is no block, renderer or layout.
        float h;
        if (textBlockNode == null) {
            h = DEFAULT_LINE_HEIGHT;
        } else {
            InkRenderer renderer = getInkRender();
            if (renderer != null) {
                LayoutInfo layoutInfo = renderer.getLayoutInfo(textBlockNode);
                h = layoutInfo == null ? DEFAULT_LINE_HEIGHT : layoutInfo.getLineHeight(-1);
            } else {
                h = DEFAULT_LINE_HEIGHT;
            }
        }
        return h;
    }
    
    /**
     * 获取TextBlockNode的文本高度
     */
    private float getTextHeight(TextBlockNode textBlockNode) {
        // Measures ascent plus descent of an InkPaint at the block's TextSize. The screen density
        // is divided by the view scale, values[0], so zoom does not enlarge the height; with
        // density 2 and scale 2 the paint uses density 1. mInkView must be non-null when the block
        // has a TextSize.
        float h;
        if (textBlockNode == null) {
            h = DEFAULT_TEXT_HEIGHT;
        } else {
            TextSize textSize = textBlockNode.getAttribute(TextSize.class);
            if (textSize != null) {
                InkPaint inkPaint = new InkPaint();
                float[] values = new float[9];
                Matrix m = new Matrix();
                InkRenderer renderer = getInkRender();
                if (renderer != null) {
                    getInkRender().getViewTransform(m);
                    m.getValues(values);
                    inkPaint.setScreenDensity(mInkView.getWindowdensity() / values[0]);
                } else {
                    inkPaint.setScreenDensity(mInkView.getWindowdensity());
                }
                inkPaint.setTextSize(textSize.getValue());
                Paint.FontMetrics fontMetrics = inkPaint.getFontMetrics();
                h = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent);
            } else {
                h = DEFAULT_TEXT_HEIGHT;
            }
        }
        return h;
    }
    
    /**
     * 获取TextIndent
     */
    private float getTextIndent(ParagraphNode paragraph) {
        // 0 when the paragraph is null or has no TextIndent.
        float t = 0.0f;
        if (paragraph != null) {
            TextIndent textIndent = paragraph.getAttribute(TextIndent.class);
            if (textIndent != null) {
                t = textIndent.getValue();
            }
        }
        return t;
    }
    
    /**
     * 获取InkRender
     */
    private InkRenderer getInkRender() {
        // Null when no view is set; several callers dereference the result directly and therefore
        // need a view.
        return mInkView != null ? mInkView.getInkEditor().getInkRenderer() : null;
    }
    
    /**
     * 获取渲染器的Selection
     */
    private Selection getSelection() {
        InkRenderer renderer = getInkRender();
        return renderer != null ? renderer.getSelection() : null;
    }
    
    /**
     * 获取节点的边界
     */
    private RectF getBound(GraphicsNode graphicsNode) {
        RectF bound = null;
        InkRenderer renderer = getInkRender();
        if (renderer != null) {
            // prepareDraw runs before measuring so the bound reflects the current layout.
            renderer.prepareDraw();
            GraphicsNodeRenderer nodeRenderer = renderer.getGraphicsNodeRenderer(graphicsNode);
            if (nodeRenderer != null) {
                bound = nodeRenderer.measure(true, true);
            }
        }
        return bound;
    }
    
    /**
     * 过滤出TextBlockNode节点
     */
    private Selection.Filter mTextBlockNodeFilter = new Selection.Filter() {
        // Filters passed to Selection.getNode to restrict hit-testing to one node type per
        // anchoring level.
        public boolean onSelect(GraphicsNode graphicsNode) {
            return (graphicsNode instanceof TextBlockNode);
        }
    };
    
    /**
     * 过滤出paragraphNode节点
     */
    private Selection.Filter mParagraphNodeFilter = new Selection.Filter() {
        public boolean onSelect(GraphicsNode graphicsNode) {
            return ((graphicsNode instanceof ParagraphNode));
        }
    };
    
    /**
     * 过滤出CharNode节点
     */
    private Selection.Filter mCharNodeFilter = new Selection.Filter() {
        public boolean onSelect(GraphicsNode graphicsNode) {
            return ((graphicsNode instanceof CharNode));
        }
    };
}
