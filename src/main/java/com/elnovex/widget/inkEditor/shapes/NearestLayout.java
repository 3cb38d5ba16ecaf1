/*
 * Turns pen hover positions into a text caret, then places recognized handwriting text at that
 * caret, either as a new text node or appended to an existing one. measurePenCaret maps the pen
 * point into canvas space, records it in HoverAI and snaps the caret to the line grid against the
 * text layer's nodes. It keeps the node to append to in toUpdateNode, and layout reads that field
 * later. insert, update and delete change the node tree first, then register execute and undo
 * runnables with the canvas undo stack. HoverAI keeps recent hover samples, plus an area beside
 * the last placed text where new strokes keep appending to it.
 */
package com.elnovex.widget.inkEditor.shapes;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Spanned;

import com.elnovex.pennable.content.ink.Strokes;
import com.elnovex.util.Helper;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.RootGraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.Span;
import com.elnovex.widget.inkBrowser.gvt.SpannedText;
import com.elnovex.widget.inkBrowser.gvt.SpannedTextNode;
import com.elnovex.widget.inkBrowser.gvt.TextLayerNode;
import com.elnovex.widget.inkEditor.canvas.InkCanvas;
import com.elnovex.widget.inkEditor.undoRedo.UndoRedoAction;
import com.elnovex.widget.inkEditor.undoRedo.UndoRedoActionList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 追加型排版器。
 * <p>
 * 方便用户的基础上，结合用户书写的现实需求，应用了智能预判用户书写的AI算法。
 */
public class NearestLayout extends AbstractLayout {
    /**
     * Horizontal gap in canvas units: a following node on the same line whose start lies within
     * this distance after the updated node's text end is merged into it.
     */
    private static final float RELETE_SPAN = 40f;
    /**
     * Slack passed to the Helper comparisons when matching caret and node coordinates, and the x
     * offset subtracted from each hover sample.
     */
    private static final float TOLERATE = 8.0f;
    //内容要更新的节点
    private SpannedTextNode toUpdateNode = null;
    private PointF mTmpPointF = new PointF();
    /**
     * Shared hover history for caret prediction, and the attach area left by the last layout.
     */
    private HoverAI ai = new HoverAI();

    public NearestLayout(InkCanvas canvas) {
        super(canvas);
    }

    /**
     * Snaps a y value to the next line boundary below it, counted in lineHeight steps from top.
     * Example: top 100, lineHeight 40, bottom 155 becomes 159, then floor(59/40)+1 = 2 steps, so
     * 180. A value of 136 becomes 140 and also snaps to 180, one line below the boundary it
     * reached. Any value still above top after the +4 gives the first line, top + lineHeight.
     */
    private float adjustBottom(float top, float lineHeight, float bottom) {
        bottom += 4;//guarantee the pen center
        if (bottom < top) {
            bottom = top + lineHeight;
        } else {
            bottom = (float) (top + (Math.floor((bottom - top) / lineHeight + 1) * lineHeight));
        }
        return bottom;
    }

    /**
     * Clamps the caret's left edge so it never goes left of the layout bound.
     */
    private float adjustLeft(float bound, float lineHeight, float left) {
        return left > bound ? left : bound;
    }

    //读取笔的位置，设置光标的位置。
    @Override
    public void measurePenCaret(float inkX, float inkY) {
        PointF p = mTmpPointF;
        p.x = inkX;
        p.y = inkY;
        // The pen coordinates come in view space; the inverse canvas matrix maps them into the
        // same space as the text nodes.
        Helper.transform(mCanvas.mInvertMatrix, p, p);
        // Clearing the buffer before tracing means only this one sample is read, so both hover y
        // averages equal this point's y.
        ai.reset();
        ai.traceHover(p.x - TOLERATE, p.y);
        measureCaretPostion();
    }

    /**
     * Walks the text nodes to decide where the caret goes: before a node's first line, after a
     * node's text end (setting toUpdateNode for appending), or hidden when the pen is over a
     * node's body. Leaves toUpdateNode null unless an append target is found. Returns early,
     * without changing caret visibility, if a node has no measured corners.
     */
    private void measureCaretPostion() {
        PointF p = mTmpPointF;
        ai.getHoverPoint(p);
        // bottom is the caret baseline snapped to the grid; left sits 10 units left of the pen,
        // but not before getLeft().
        float bottom = adjustBottom(getTop(), getLineHeight(), p.y);
        float left = adjustLeft(getLeft(), getLineHeight(), p.x - 10);
        int i = 0;
        int toInsertLine = -1;
        toUpdateNode = null;
        boolean nearBottom = false;
        List<GraphicsNode> nodes = getTextLayerNode().getChildren();
        for (; i < nodes.size(); i++) {
            SpannedTextNode node = (SpannedTextNode) nodes.get(i);
            PointF topLeft = node.getLeftTop();
            if (topLeft == null)
            	return;
            // Any node whose top lies below the caret line ends the scan.
            if (Helper.smaller(bottom, topLeft.y, TOLERATE))
                break;

            PointF bottomLeft = node.getTextEndLeftBottom();
            if (bottomLeft == null)
            	return;
            // Nodes whose text ends above the caret line are skipped.
            if (Helper.larger(bottom, bottomLeft.y, TOLERATE)) {
                continue;
            }
            float lineHeight = node.getLineHeight(0);
            // Caret is on this node's first line and the pen is left of its start, so new text
            // goes in front of it; only the first such node sets toInsertLine.
            if (Helper.equals(bottom, topLeft.y + lineHeight, TOLERATE) && Helper.smaller(p.x, topLeft.x, TOLERATE)) {
                //鼠标在开始位置
                if (toUpdateNode == null)
                    bottom = topLeft.y + lineHeight;
                if (!nearBottom) {
                    toInsertLine = i;
                    nearBottom = true;
                }
            } else if (p.y > bottomLeft.y - lineHeight - lineHeight / 2f && Helper.larger(p.x, bottomLeft.x - lineHeight / 2f, TOLERATE)) {
                //鼠标在文本的末尾
                bottom = bottomLeft.y;
                // Appends to this node only when the pen is within one line height right of its
                // text end; otherwise the caret only moves onto that line.
                if (bottomLeft.x + lineHeight > p.x) {
                    toUpdateNode = node;
                    left = bottomLeft.x;
                }
                toInsertLine = i + 1;
            } else if (!Helper.equals(bottom, topLeft.y, TOLERATE)) {
                // The pen is inside a node's text area, where this layout cannot insert, so no
                // caret is shown.
                caret.setVisible(false);
                return;
            }
        }
        // A recent layout overrides the scan: while the pen stays in the area beside the text just
        // placed, further strokes append to that same node.
        SpannedTextNode attachNode = ai.getAttachNode();
        if (attachNode != null) {
            RectF preferArea = ai.getPreferArea();
            if (preferArea != null && preferArea.contains(p.x, p.y)) {
                PointF pointF = attachNode.getTextEndLeftBottom();
                toUpdateNode = attachNode;
                left = pointF.x;
                bottom = pointF.y;
            }
        }
        caret.setPosition(left, bottom, false);
        // When a following node exists, the caret is stretched from the computed point to the
        // bottom of that node's first line if the caret ends below it, or on its line but further
        // right.
        if (toInsertLine != -1 && toInsertLine < nodes.size()) {
            SpannedTextNode node = (SpannedTextNode) nodes.get(toInsertLine);
            PointF bottomStart = caret.getEndPointF();
            PointF topStart = node.getLeftTop();
            float lineHeight = node.getLineHeight(0);
            // Shifts topStart from the node's top edge down to its first line's baseline.
            topStart.y += lineHeight;
            if(  Helper.larger ( bottomStart.y , topStart.y , TOLERATE )
              || (  Helper.equals(bottomStart.y, topStart.y, TOLERATE )
                && Helper.larger ( bottomStart.x, topStart.x, 0.1f)))
            {
                bottomStart.x = left;
                bottomStart.y = bottom;
                caret.setPosition(bottomStart, topStart, false);
            }
        }

        caret.setVisible(true);
    }

    /**
     * Aligns an insertion x with a node's text start when the point is one line below the node's
     * end or one line above its start (within 3 units) and within half a line of the start x. This
     * keeps stacked lines flush.
     */
    private void adjustInsertPoisition(PointF poisition) {
        float lineHeight = getLineHeight();
        List<GraphicsNode> listNodes = getTextLayerNode().getChildren();
        SpannedTextNode[] nodes = new SpannedTextNode[0];
        if(listNodes != null ){
            nodes=new SpannedTextNode[listNodes.size()];
            for(int index = 0 ;index < listNodes.size(); ++index){
                nodes[index]=(SpannedTextNode) listNodes.get(index);
            }
        }
        for (int i = 0; i < nodes.length; i++) {
        	
            SpannedTextNode node = nodes[i];
            PointF bottomLeft = node.getTextEndLeftBottom();
            PointF topLeft = node.getTextStartLeftBottom();

            if ((Helper.equals(poisition.y, bottomLeft.y + lineHeight, 3f) || Helper.equals(poisition.y + lineHeight, topLeft.y, 3f)) && Helper.equals(poisition.x, topLeft.x, lineHeight / 2)) {
                poisition.x = topLeft.x;
            }
        }
    }

    @Override
    public void layout(Strokes strokes, String result, String[] alternates) {
        final SpannedTextNode node;
        // Recognition results are dropped when no caret is visible.
        if (caret.isVisible()) {
            if (toUpdateNode == null) {
                SpannedText textNode = SpannedText.Factory.newInstance(result, getFontSize(), getFontColor(), getFontFamily());

                PointF poisition = caret.getPoistion(false);
                adjustInsertPoisition(poisition);
                // alternates is read by character index, so it must hold at least result.length()
                // entries; null or empty entries get no candidate span.
                int length = result.length();
                for (int i = 0; i < length; i++) {
                    String s = alternates[i];
                    if (s != null && s.length() > 0) {
                        Span.CandidateSpan senseSpan = new Span.CandidateSpan(s.toCharArray());
                        textNode.setSpan(senseSpan, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Node start is stored relative to the layer origin; subtracting the caret line
                // height turns the caret bottom into the node's top.
                int x = (int) (poisition.x - getLeft());
                int y = (int) (poisition.y - caret.getLineHeight() - getTop());
                textNode.setStartLeftTop(x, y);
                node = new SpannedTextNode();
                node.setSpanText(textNode);
                // insert may merge following nodes into this one before HoverAI records its end
                // point.
                insert(node);
                ai.traceLayoutStrokes(node, strokes);
            } else {
                SpannedText oldText = toUpdateNode.getSpannedText();
                SpannedText newText = oldText.clone();
                // New characters start at the old length, so alternates[i - begin] lines up with
                // them.
                int begin = newText.length();
                SpannedText textNode = SpannedText.Factory.newInstance(result, getFontSize(), getFontColor(), getFontFamily());
                newText.append(textNode);
                int end = newText.length();

                for (int i = begin; i < end; i++) {
                    String s = alternates[i - begin];
                    if (s != null && s.length() > 0) {
                        Span.CandidateSpan senseSpan = new Span.CandidateSpan(s.toCharArray());
                        newText.setSpan(senseSpan, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // update swaps the text into the node and records undo; the old text was cloned,
                // not modified.
                update(toUpdateNode, newText);
                ai.traceLayoutStrokes(toUpdateNode, strokes);
            }
            // Hiding the caret means the next recognition needs a fresh measurePenCaret.
            caret.setVisible(false);
        }
    }

    /**
     * Measures updateNode and merges into it every following node that starts above its text end
     * line, or on that line within RELETE_SPAN after its end. Merged nodes are appended to
     * removeNodes so callers can take them out of the ink and restore them on undo.
     */
    private void adjustTextNodeChange(SpannedTextNode updateNode, List<GraphicsNode> removeNodes) {
        TextLayerNode parent = getTextLayerNode();
        List<GraphicsNode> nodes = parent.getChildren();
        // Measuring first makes the text end position available for the merge tests.
        if (updateNode.getLayout() == null) {
            parent.measureLayout(updateNode);
        }
        // begin is the index of the first node after updateNode: taken from its position if it is
        // already a child, else found by counting children that compare less or equal to it.
        int begin = 0;
        if (updateNode.getParent() == parent) {
            begin = parent.indexOf(updateNode) + 1;
        } else {
            for (int i = 0; i < nodes.size(); i++) {
                SpannedTextNode n = (SpannedTextNode) nodes.get(i);
                if (updateNode.compareTo(n) >= 0) {
                    begin++;
                } else {
                    break;
                }
            }
        }
        SpannedText mergetText = updateNode.getSpannedText();
        // The end point is read again each pass because each merge moves updateNode's text end.
        for (int i = begin; i < nodes.size(); i++) {
            PointF bottomLeft = updateNode.getTextEndLeftBottom();
            SpannedTextNode adjacentNode = (SpannedTextNode) nodes.get(i);

            PointF topRight = adjacentNode.getTextStartLeftBottom();
            // Example: end at x 200 on the same line, next node starting at x 235 merges (200 + 40
            // >= 235); one starting at x 250 stops the merge.
            if (Helper.smaller(topRight.y, bottomLeft.y, TOLERATE) || (Helper.equals(topRight.y, bottomLeft.y, TOLERATE) && bottomLeft.x + RELETE_SPAN >= topRight.x)) {
                removeNodes.add(adjacentNode);
                mergetText.append(adjacentNode.getSpannedText());
            } else {
                break;
            }
        }
        // Setting the text again and measuring updates the node's layout after any merges.
        updateNode.setSpanText(mergetText);
        parent.measureLayout(updateNode);
    }

    @Override
    public void insert(final SpannedTextNode node) {
        SpannedText text = node.getSpannedText();
        // Empty nodes are never added.
        if (text == null || text.length() == 0) {
            return;
        }
        final ArrayList<GraphicsNode> removeNodes = new ArrayList<GraphicsNode>();
        // The merge happens once, here; the runnables only reapply the node and removeNodes.
        adjustTextNodeChange(node, removeNodes);
        Runnable executeRunnable = new Runnable() {
            @Override
            public void run() {
                // Execute passes code 1 for the new node and 3 for merged nodes; undo swaps the
                // two codes.
                mCanvas.getInk().updateShapeNode(node, 1);
                mCanvas.getInk().updateShapeNodes(removeNodes, 3);
            }
        };

        Runnable undoRunnable = new Runnable() {
            @Override
            public void run() {
                mCanvas.getInk().updateShapeNode(node, 3);
                mCanvas.getInk().updateShapeNodes(removeNodes, 1);
            }
        };
        HashSet<GraphicsNode> elements = new HashSet<GraphicsNode>();
        elements.add(node);
        elements.addAll(removeNodes);
        UndoRedoAction action = ShapeToolkit.getUndoRedoAction("", executeRunnable, undoRunnable, elements);
        UndoRedoActionList actionList = new UndoRedoActionList("", false);
        actionList.add(action);
        mCanvas.getUndoRedo().addActionList(actionList, false);
    }

    @Override
    public SpannedTextNode update(final SpannedTextNode node, final SpannedText newText) {
        SpannedText text = node.getSpannedText();
        // Text that trims to empty is turned into a whole-node delete.
        if (text == null || newText.trim().length() == 0) {
            delete(node, 0, text.length());
            return node;
        }
        // Old bounds are copied before the text changes so the area it covered can still be
        // repainted.
        final RectF dirtyArea = new RectF(node.getGlobalBounds());
        mCanvas.invalidate(dirtyArea);
        // The trimmed old text is kept for undo.
        final SpannedText oldText = node.getSpannedText().trim();
        node.setSpanText(newText);
        final ArrayList<GraphicsNode> removeNodes = new ArrayList<GraphicsNode>();
        adjustTextNodeChange(node, removeNodes);
        final float ascent = getAscent();
        Runnable executeRunnable = new Runnable() {
            @Override
            public void run() {
                // Nothing is refreshed when the node is no longer attached to a root.
                RootGraphicsNode gvtRoot = node.getRoot();
                if (gvtRoot != null) {
                    gvtRoot.invalidate(dirtyArea);
                    mCanvas.getInk().updateShapeNode(node, 2);
                    mCanvas.getInk().updateShapeNodes(removeNodes, 3);
                }
            }
        };

        // Undo puts back the old text; the repaint rect is widened by the ascent above and below
        // the geometry bounds. Merged nodes are restored with code 1, and the caret position is
        // reset.
        Runnable undoRunnable = new Runnable() {
            @Override
            public void run() {
                node.setSpanText(oldText);
                RectF dirty = node.getGeometryBounds();
                mCanvas.invalidate(dirty.left, dirty.top - ascent, dirty.right, dirty.bottom + ascent);
                mCanvas.getInk().updateShapeNode(node, 2);
                mCanvas.getInk().updateShapeNodes(removeNodes, 1);
                getPenInputCaret().setNullPostion();
            }
        };

        // The node already holds newText when the action is registered; redo applies the trimmed
        // newText again after undo has restored the old text.
        Runnable redoRunnable = new Runnable() {
            @Override
            public void run() {
                SpannedText trimText = newText.trim();
                node.setSpanText(trimText);
                RectF dirty = node.getGeometryBounds();
                mCanvas.invalidate(dirty.left, dirty.top - ascent, dirty.right, dirty.bottom + ascent);
                mCanvas.getInk().updateShapeNode(node, 2);
                mCanvas.getInk().updateShapeNodes(removeNodes, 3);
                getPenInputCaret().setNullPostion();
            }
        };
        // Both the node and any merged nodes are registered as the elements this action touches.
        HashSet<GraphicsNode> elements = new HashSet<GraphicsNode>();
        elements.add(node);
        elements.addAll(removeNodes);
        UndoRedoAction action = ShapeToolkit.getUndoRedoAction("", executeRunnable, undoRunnable, redoRunnable, elements);
        UndoRedoActionList actionList = new UndoRedoActionList("", false);
        actionList.add(action);
        mCanvas.getUndoRedo().addActionList(actionList, false);
        return node;
    }

    @Override
    public void delete(final SpannedTextNode node) {
        SpannedText text = node.getSpannedText();
        RectF dirty = node.getGeometryBounds();
        node.invalidate();
        mCanvas.invalidate(dirty);
        //处理行尾可能存在的空占位符
        final SpannedText trimText = text.trim();
        if (trimText != text) {
            node.setSpanText(trimText);
        }
        Runnable executeRunnable = new Runnable() {
            @Override
            public void run() {
            	mCanvas.getInk().updateShapeNode(node, 3);
            }
        };

        Runnable undoRunnable = new Runnable() {
            @Override
            public void run() {
                mCanvas.getInk().updateShapeNode(node, 1);
            }
        };

        HashSet<GraphicsNode> elements = new HashSet<GraphicsNode>();
        elements.add(node);
        UndoRedoAction action = ShapeToolkit.getUndoRedoAction("", executeRunnable, undoRunnable, elements);
        UndoRedoActionList actionList = new UndoRedoActionList("", false);
        actionList.add(action);
        mCanvas.getUndoRedo().addActionList(actionList, false);
    }

    /**
     * 删除文本的某一段连续的内容，
     * 包括连删。如删除所有内容，则删除当前SpannedTextNode。
     *
     * @param start 起始位置
     * @param end 结束位置
     */
    @Override
    public void delete(final SpannedTextNode node, final int start, final int end) {
        // A range that ends at or before 0, or covers the whole text, deletes the node itself.
        int len = node.getSpannedText().length();
        if (end <= 0 || (start <= 0 && end >= len)) {
            delete(node);
        } else {
            // An empty or reversed range changes nothing.
            if (start < end) {
                SpannedText newText = node.getSpannedText().clone();
                // Deleted characters are not removed: each becomes this placeholder with a
                // DumpSpan sized by the node's ascent, so later offsets and the layout keep their
                // positions. Example: length 5, start 1, end 3 marks indexes 1 and 2.
                char deleteChar = '\u007f';
                for (int i = start; i < end; i++) {
                    char current = newText.charAt(i);
                    // Characters that are already placeholders are left alone, so a span is never
                    // set twice.
                    if (current != deleteChar) {
                        newText.replace(i, i + 1, String.valueOf(deleteChar));
                        Span.DumpSpan dump = new Span.DumpSpan(node.getAscent());
                        newText.setSpan(dump, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                update(node, newText);
            }
        }
    }
    @Override
    public SpannedTextNode erase(float x, float y) {
    	PointF mTmpPointF = this.mTmpPointF ;
    	mTmpPointF.x = x ;
    	mTmpPointF.y = y ;
    	
    	SpannedTextNode node = getSpannedTextNode(mTmpPointF) ;
    	if( node != null ){
    		// A negative offset means the point hit no character.
    		int offset = getOffset(node, mTmpPointF, false) ;
    		if( offset > -1 ){
    			SpannedText text = node.getSpannedText() ;
    			char DELETE = '\u007f';
    			// Erasing a placeholder again does nothing and returns null.
    			if(text.charAt(offset) != DELETE){
    				SpannedText newText = text.clone();
    				newText.replace(offset, offset +1 , String.valueOf(DELETE));
    				Span.DumpSpan dump = new Span.DumpSpan(node.getAscent());
    				newText.setSpan(dump, offset, offset + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    				return update( node, newText );
    			}
    		}
    	}
		// null tells the caller that nothing was erased.
		return null ;
    }

    @Override
    public void showSelection(PointF begin, PointF end) {
    }

    @Override
    public void showInsertion(SpannedTextNode node, int offset) {
    }

    /**
     * Keeps a ring buffer of up to BUFFER_SIZE hover samples, plus an attach area beside the last
     * laid-out text that stays active for THINKING_APPEND_STROKE_TIME ms.
     */
    public class HoverAI {
        private static final int BUFFER_SIZE = 50;
        private static final long THINKING_APPEND_STROKE_TIME = 3000;

        /**
         * Samples are stored as x,y pairs; token is the next pair's index into this array, so it
         * moves by 2 and timeMillies uses token / 2.
         */
        float[] points = new float[BUFFER_SIZE * 2];
        long[] timeMillies = new long[BUFFER_SIZE];
        boolean full = false;
        /**
         * full is set after the first wrap and tells getTokenCount the buffer holds BUFFER_SIZE
         * samples.
         */
        int token = 0;
        private RectF preferArea = new RectF();
        private SpannedTextNode attachNode = null;
        //记录手写体的生成时间
        long layoutMill = 0;
        float lastHoverY = Float.POSITIVE_INFINITY;

        public void reset() {
            full = false;
            token = 0;
        }

        public void traceHover(float x, float y) {
            timeMillies[token / 2] = SystemClock.elapsedRealtime();
            points[token] = x;
            points[token + 1] = y;
            token += 2;
            // On wrap, token goes back to 0 and later samples overwrite the oldest.
            if (token >= points.length) {
                token = 0;
                full = true;
            }
        }

        /**
         * Records the node that just received text, plus an area from just left of its text end to
         * 4 font sizes right of the strokes, as tall as the strokes. Example: font size 20 extends
         * it 80 units past the strokes' right edge.
         */
        public void traceLayoutStrokes(SpannedTextNode node, Strokes strokes) {
            if(node == null && strokes == null)
            	return ;
        	attachNode = node;
        	RectF r = strokes.getBoundingBox();
        	PointF left_bottom = node.getTextEndLeftBottom();
        	RectF preferRectF = this.preferArea;
        	preferRectF.left = left_bottom.x - 1.0f;
        	preferRectF.top = r.top;
        	preferRectF.bottom = r.bottom;
        	float textSize = getTextLayerNode().getFontSize();
        	preferRectF.right = r.right + 4 * textSize;
        	preferArea = preferRectF;
        	layoutMill = SystemClock.elapsedRealtime();
        }
        
        public RectF getPreferArea() {
            // After 3000 ms since the last layout the area no longer counts, so getPreferArea
            // returns null.
            if ((SystemClock.elapsedRealtime() - layoutMill) > THINKING_APPEND_STROKE_TIME) {
                return null;
            } else {
                return preferArea;
            }
        }

        public SpannedTextNode getAttachNode() {
            return attachNode;
        }

        /**
         * Averages the x of the most recent min(spanNum, stored) samples, newest first. Callers
         * must ensure at least one sample, or the division is by zero.
         */
        private float getAverageHoverX(int spanNum) {
            float averageX = 0;
            int count = Math.min(spanNum, getTokenCount());
            int remain = count;
            // Starts at the newest pair; a negative index wraps to the end of the array, e.g.
            // token 0 in a full buffer reads index 98.
            int realToken = token - 2;
            while(remain >0){
                if (realToken < 0) {
                    realToken += points.length;
                }
                averageX += points[realToken];
                remain--;
                realToken -= 2;
            }
            return averageX / count;
        }



        private int getTokenCount() {
            // Sample count: BUFFER_SIZE once wrapped, else pairs written so far.
            return full ? BUFFER_SIZE : token / 2;
        }

        private float getAverageHoverY(int spanNum) {
            float averageY = 0;
            int count = Math.min(spanNum, getTokenCount());
            int remain = count;
            int realToken = token - 2;
            while (remain >0 ) {
                if (realToken < 0) {
                    realToken += points.length;
                }
                averageY += points[realToken + 1];
                remain--;
                realToken -= 2;
            }
            return averageY / count;
        }


        /**
         * Leaves p unchanged when no samples exist. x is the latest sample; y is the larger of the
         * 10-sample and 30-sample means, which is the lower position in Android's downward y axis.
         */
        public void getHoverPoint(PointF p){
          if(full || token!=0){
              p.x=getAverageHoverX(1);
              float average10= getAverageHoverY(10);
              float average30=getAverageHoverY(30);
              if(average10<average30){
                p.y=average30;
              }else{
                  p.y=average10;
              }
          }
        }
    }
}
