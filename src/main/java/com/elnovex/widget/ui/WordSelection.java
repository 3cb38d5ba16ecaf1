/*
 * Tracks a contiguous range of character nodes inside one text block, draws start and end handle
 * drawables around it, highlights it through the renderer, and deletes or replaces it.
 * setTextBlockNode must run first, since the other methods read mTextBlockNode. setStartEndNode
 * then turns two nodes into the range mMoveNodes, and showSelectionStatu places the handles,
 * passes to the renderer only the nodes that entered or left the range, and notifies the listener.
 * replace and delete split the highlighted range by parent paragraph with classify. One paragraph
 * is edited with the delete and insert actions from ActionHelper; several paragraphs are edited
 * with a custom undoable action that merges them.
 */
package com.elnovex.widget.ui;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.elnovex.eink.data.Editable;
import com.elnovex.eink.data.Flattenable;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.data.draft.ParagraphNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.data.impl.ArrayNodeSequence;
import com.elnovex.eink.data.impl.FlattenableNode;
import com.elnovex.eink.renderer.InkRenderer;
import com.elnovex.eink.style.WordBackground;
import com.elnovex.eink.undoredo.ActionHelper;
import com.elnovex.eink.util.Helper;
import com.elnovex.eink.util.undoredo.UndoRedo;
import com.elnovex.widget.InkCanvas;
import com.elnovex.widget.InkView;
import com.elnovex.widget.ui.shape.resource.ResourceManager;

import java.util.ArrayList;

public class WordSelection {
    /**
     * 10dp converted to pixels with the system display metrics, so at density 2.0 it is 20 px;
     * handle rectangles overlap the character edge by this much.
     */
    public static final int PIXEL_TOLERANCE = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 10f, Resources.getSystem()
                    .getDisplayMetrics());
    /**
     * Extra pixels added on each side of the text block bounds, beyond a handle's size, when
     * drawSelectionFlag decides whether a handle may be drawn.
     */
    private static final int EXPANSION_BOUNDS = 5;

    /**
     * Value handed to setGraphicsNodeValue for nodes that leave the highlighted range.
     */
    private static final int NOT_SELECT_TEXT_BACKGROUND = 0;
    /**
     * Value handed to setGraphicsNodeValue for nodes that enter the highlighted range.
     */
    private static final int SELECT_TEXT_BACKGROUND = 0xFFDCE6EB;

    private TextBlockNode mTextBlockNode;
    private InkView mInkView;
    private InkCanvas mInkCanvas;
    /**
     * Range last computed by setStartEndNode, inclusive of both end nodes; it is kept when the
     * highlight is hidden.
     */
    private NodeSequence mMoveNodes;
    /**
     * Range currently highlighted, or null when nothing is; it is the basis for the next highlight
     * diff and the source for getString, replace and delete.
     */
    private NodeSequence mSelectionNodes;

    /**
     * The handle drawables are looked up by name once per instance; their bounds are reset each
     * time they are drawn.
     */
    ResourceManager mRm = ResourceManager.getDefault();
    Drawable mStrartDrawable = mRm.getDrawable("select_text_start");
    Drawable mEndDrawable = mRm.getDrawable("select_text_end");

    private WordBackground mWordBackground = new WordBackground(
            SELECT_TEXT_BACKGROUND);
    private OnWordSelectionListener mOnWordSelectionListener;
    private CharNode mStartNode;
    private CharNode mEndNode;
    /**
     * Set by showSelectionStatu and cleared by hideSelectionStatu; the handle hit tests return
     * false while it is false.
     */
    private boolean mIsSelected;

    /**
     * The renderer is not cached; getInkRender fetches it through the view on every call.
     */
    public WordSelection(InkView inkView) {
        mInkView = inkView;
        mInkCanvas = inkView.getInkCanvas();
    }

    public void setTextBlockNode(TextBlockNode textBlockNode) {
        mTextBlockNode = textBlockNode;
    }

    /**
     * Both nodes must be non-null and found in the block's sequence, otherwise nothing changes. If
     * the start lies after the end, the old range is kept but the handles and highlight are still
     * redrawn. Example: positions 3 and 7 give subSequence(3, 8), five nodes including both ends.
     */
    public void setStartEndNode(CharNode charNode, CharNode charNodeEnd) {
        if (charNode != null && charNodeEnd != null) {
            Editable textblock = (Editable) mTextBlockNode.getNodeSequence();
            int charNodePos = textblock.indexOf(charNode);
            if (charNodePos != -1) {
                int charNodeEndPos = textblock.indexOf(charNodeEnd);
                if (charNodeEndPos != -1) {
                    if (charNodePos <= charNodeEndPos) {
                        mStartNode = charNode;
                        mEndNode = charNodeEnd;
                        mMoveNodes = textblock.subSequence(charNodePos,
                                charNodeEndPos + 1);
                    }
                    // The handles are removed before showSelectionStatu adds them again at their
                    // new bounds.
                    hideSelectionFlag();
                    showSelectionStatu();
                }
            }
        }
    }

    /**
     * Only the handle anchor changes; mMoveNodes is left as is, so the redraw re-applies the range
     * last computed by setStartEndNode. Nothing is drawn until the end node is also set.
     */
    public void setStartNode(CharNode startNode) {
        mStartNode = startNode;
        if (mEndNode != null) {
            hideSelectionFlag();
            showSelectionStatu();
        }
    }

    public void setEndNode(CharNode endNode) {
        mEndNode = endNode;
        if (mStartNode != null) {
            hideSelectionFlag();
            showSelectionStatu();
        }
    }

    public CharNode getStartNode() {
        return mStartNode;
    }

    public CharNode getEndNode() {
        return mEndNode;
    }

    /**
     * Measures the character, maps it into view coordinates, then places a drawable-sized
     * rectangle left of the character's left edge and below its bottom, shifted right by
     * PIXEL_TOLERANCE. Example: left 100, bottom 50, drawable 30x40, tolerance 20 gives (90, 50,
     * 120, 90).
     */
    public Rect getStartBounds(CharNode charNode) {
        RectF rectF = getInkRender().measure(charNode, true);
        handleSetBoundTranslate(rectF);
        int left = (int) rectF.left - mStrartDrawable.getIntrinsicWidth()
                + PIXEL_TOLERANCE;
        int top = (int) rectF.bottom;
        int right = (int) rectF.left + PIXEL_TOLERANCE;
        int bottom = (int) rectF.bottom + mStrartDrawable.getIntrinsicHeight();
        return new Rect(left, top, right, bottom);
    }

    /**
     * Mirror of getStartBounds, anchored at the right edge and extending right. Example: right
     * 200, bottom 50, drawable 30x40, tolerance 20 gives (180, 50, 210, 90).
     */
    public Rect getEndBounds(CharNode charNode) {
        RectF rectF = getInkRender().measure(charNode, true);
        handleSetBoundTranslate(rectF);
        int left = (int) rectF.right - PIXEL_TOLERANCE;
        int top = (int) rectF.bottom;
        int right = (int) rectF.right + mEndDrawable.getIntrinsicWidth()
                - PIXEL_TOLERANCE;
        int bottom = (int) rectF.bottom + mEndDrawable.getIntrinsicHeight();
        return new Rect(left, top, right, bottom);
    }

    /**
     * Rewrites the passed rectangle in place. With no renderer, the matrix stays the identity, so
     * the bounds come back unchanged.
     */
    public void handleSetBoundTranslate(RectF rectBounds) {
        Matrix mM = new Matrix();
        RectF rectDstBounds = new RectF();

        if (getInkRender() != null) {
            getInkRender().getViewTransform(mM);
        }
        if (mM != null) {
            Helper.mapRect(rectBounds, mM, rectDstBounds);
            rectBounds.set(rectDstBounds);
        }
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * The point is truncated to ints before the test, and false is returned whenever no selection
     * is shown.
     */
    public boolean isIntersectStart(PointF point) {
        boolean ret = false;
        if (mIsSelected) {
            Rect rect = getStartBounds(mStartNode);
            if (rect.contains((int) point.x, (int) point.y)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Same test as isIntersectStart, against the end handle's rectangle.
     */
    public boolean isIntersectEnd(PointF point) {
        boolean ret = false;
        if (mIsSelected) {
            Rect rect = getEndBounds(mEndNode);
            if (rect.contains((int) point.x, (int) point.y)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Set word selection listener.
     *
     * @param l The listener for select shape statu.
     */
    public void setOnWordSelectionListener(OnWordSelectionListener l) {
        mOnWordSelectionListener = l;
    }

    /**
     * The block bounds are widened on every side by the start drawable's size plus
     * EXPANSION_BOUNDS. Each handle is added only if its whole rectangle fits inside. Example: a
     * block spanning 0 to 300 with a 30-wide drawable accepts handles between -35 and 335
     * horizontally.
     */
    private void drawSelectionFlag() {
        RectF rectB = getInkRender().measure(mTextBlockNode, true);
        Rect rectFBounds = new Rect();
        rectFBounds.right = (int) (rectB.right + mStrartDrawable
                .getIntrinsicWidth() + EXPANSION_BOUNDS);
        rectFBounds.top = (int) (rectB.top - mStrartDrawable
                .getIntrinsicHeight() - EXPANSION_BOUNDS);
        rectFBounds.left = (int) (rectB.left - mStrartDrawable
                .getIntrinsicWidth() - EXPANSION_BOUNDS);
        rectFBounds.bottom = (int) (rectB.bottom
                + mStrartDrawable.getIntrinsicHeight() + EXPANSION_BOUNDS);
        Rect startRect = getStartBounds(mStartNode);
        Rect endRect = getEndBounds(mEndNode);
        if (rectFBounds.contains(startRect)) {
            mStrartDrawable.setBounds(getStartBounds(mStartNode));
            mInkCanvas.addDrawable(2, mStrartDrawable);
        }
        if (rectFBounds.contains(endRect)) {
            mEndDrawable.setBounds(getEndBounds(mEndNode));
            mInkCanvas.addDrawable(2, mEndDrawable);
        }
    }

    /**
     * Called before every redraw and on hide, so at most the current pair of handles stays on the
     * canvas.
     */
    private void hideSelectionFlag() {
        mInkCanvas.removeDrawable(mStrartDrawable);
        mInkCanvas.removeDrawable(mEndDrawable);
    }

    /**
     * Show selected shape's statu.
     */
    public void showSelectionStatu() {
        // The flag is set first, then the handles are placed, then the highlight is updated, and
        // the listener runs last, once the new state is in place.
        mIsSelected = true;
        drawSelectionFlag();
        showTextHeightLight();
        if(mOnWordSelectionListener!=null){
        	mOnWordSelectionListener.onSelection();
        }
    }

    /**
     * Hide select shape statu.
     */
    public void hideSelectionStatu() {
        // Besides clearing the highlight, this also forgets the start and end nodes through
        // hideTextHightLight, so setStartNode or setEndNode alone will not redraw afterwards.
        mIsSelected = false;
        hideSelectionFlag();
        hideTextHightLight();
        if(mOnWordSelectionListener!=null){
        	mOnWordSelectionListener.cancleSelection();
        }
    }

    /**
     * On the first call, the whole mMoveNodes is highlighted. Later calls pick a branch by
     * comparing lengths only: a range of equal or greater length highlights just the nodes that
     * are new to it, and a shorter one clears just the nodes that dropped out. Example: with
     * c3..c7 shown, a new range c3..c9 highlights c8 and c9, while c3..c5 clears c6 and c7.
     */
    private void showTextHeightLight() {
        Editable editable = (Editable) mTextBlockNode.getNodeSequence();
        if (editable != null) {
            if (mMoveNodes != null) {
                if (mSelectionNodes == null) {
                    if (getInkRender() != null) {
                        getInkRender().setGraphicsNodeValue(mTextBlockNode,
                                mMoveNodes, SELECT_TEXT_BACKGROUND);
                        mSelectionNodes = mMoveNodes;
                    }
                } else {
                    if (mSelectionNodes.length() <= mMoveNodes.length()) {
                        NodeSequence nodes = filterSameNode(mSelectionNodes,
                                mMoveNodes);
                        if (getInkRender() != null) {
                            getInkRender().setGraphicsNodeValue(mTextBlockNode,
                                    nodes, SELECT_TEXT_BACKGROUND);
                        }
                    } else {
                        NodeSequence nodes = filterSameNode(mMoveNodes,
                                mSelectionNodes);
                        if (getInkRender() != null) {
                            getInkRender().setGraphicsNodeValue(mTextBlockNode,
                                    nodes, NOT_SELECT_TEXT_BACKGROUND);
                        }
                    }
                    // The new range is stored as an ArrayNodeSequence built from mMoveNodes'
                    // array.
                    mSelectionNodes = new ArrayNodeSequence(
                            mMoveNodes.toArray());
                }
            }

            // A redraw is requested even when there is no range to apply.
            if (getInkRender() != null) {
                getInkRender().onInvalidate(null);
            }
        }
    }

    /**
     * Returns, in nodes2 order, the nodes of nodes2 that nodes1 does not contain. Example: nodes1
     * [a,b], nodes2 [a,b,c] gives [c].
     */
    private NodeSequence filterSameNode(NodeSequence nodes1,
            NodeSequence nodes2) {
        ArrayList<GraphicsNode> list = new ArrayList<GraphicsNode>();
        for (int i = 0; i < nodes2.length(); i++) {
            GraphicsNode node = nodes2.nodeAt(i);
            if (!nodes1.contains(node)) {
                list.add(node);
            }
        }
        return new ArrayNodeSequence(list);
    }

    /**
     * The whole highlighted range is cleared in one call and mSelectionNodes is reset. The start
     * and end nodes are forgotten whenever the block's sequence is non-null, even if nothing was
     * highlighted.
     */
    private void hideTextHightLight() {
        if (mTextBlockNode != null) {
            Editable editable = (Editable) mTextBlockNode.getNodeSequence();
            if (editable != null) {
                if (mMoveNodes != null && mSelectionNodes != null) {
                    if (getInkRender() != null) {
                        getInkRender().setGraphicsNodeValue(mTextBlockNode,
                                mSelectionNodes, NOT_SELECT_TEXT_BACKGROUND);
                        getInkRender().onInvalidate(null);
                    }
                    mSelectionNodes = null;
                }
                mStartNode = null;
                mEndNode = null;
            }
        }
    }

    private InkRenderer getInkRender() {
        return mInkView.getInkEditor().getInkRenderer();
    }

    /**
     * Get selected characters.
     *
     * @return The selected characters.
     */
    public String getString() {
        if (mSelectionNodes == null) {
            return null;
        }
        String str = "";
        for (int i = 0; i < mSelectionNodes.length(); i++) {
            GraphicsNode node = mSelectionNodes.nodeAt(i);
            if (node instanceof CharNode) {
                CharNode charNode = (CharNode) node;
                str += charNode.getText();
            }

        }
        return str;
    }

    /**
     * Get selected characters with break line.
     *
     * @return The selected characters with break line.
     */
    public String getStringWithBreakLine() {
        // Groups the characters by parent through classify and puts a newline between groups but
        // not after the last one. Example: "ab" in one paragraph and "cd" in the next give
        // "ab\ncd".
        if (mSelectionNodes == null) {
            return "";
        }
        ArrayList<NodeSequence> listGrap = new ArrayList<NodeSequence>();
        ArrayList<GraphicsNode> listPara = new ArrayList<GraphicsNode>();
        classify(mSelectionNodes, listGrap, listPara);
        String str = "";
        for (int i = 0; i < listPara.size(); i++) {
            NodeSequence nodesTextGrap = listGrap.get(i);
            for (int j = 0; j < nodesTextGrap.length(); j++) {
                GraphicsNode node = nodesTextGrap.nodeAt(j);
                if (node instanceof CharNode) {
                    CharNode charNode = (CharNode) node;
                    str += charNode.getText();
                }
            }

            if (i < listPara.size() - 1) {
                str += "\n";
            }
        }
        return str;

    }

    /**
     * Returns the highlighted-range field itself, or null when nothing is highlighted.
     */
    public NodeSequence getSelectedCharNode() {
        return mSelectionNodes;
    }

    /**
     * Get the drawable width.
     *
     * @return The drawable width.
     */
    public float getCursorDrawableWidth() {
        // Larger of the two handle widths; for example, 24 and 30 give 30.
        float width = 0;
        float width1 = mStrartDrawable.getIntrinsicWidth();
        float width2 = mEndDrawable.getIntrinsicWidth();
        if (width1 > width2) {
            width = width1;
        } else {
            width = width2;
        }
        return width;
    }

    /**
     * Get the drawable height.
     *
     * @return The drawable height.
     */
    public float getCursorDrawableHeight() {
        // Larger of the two handle heights, chosen the same way as the width.
        float height = 0;
        float height1 = mStrartDrawable.getIntrinsicHeight();
        float height2 = mEndDrawable.getIntrinsicHeight();
        if (height1 > height2) {
            height = height1;
        } else {
            height = height2;
        }
        return height;
    }

    /**
     * Returns the first node of the given type found by Flattenable.select, or null when the start
     * node is not Flattenable or nothing matches. The cast to T is unchecked.
     */
    private <T> T findFirstChild(GraphicsNode startNode, Class<T> clazz) {
        NodeSequence nodes = null;
        if (startNode instanceof Flattenable) {
            Flattenable visitTree = (Flattenable) startNode;
            nodes = visitTree.select(clazz);
            if (nodes != null && nodes.length() > 0) {
                return (T) nodes.nodeAt(0);
            }
        }
        return null;
    }



    /**
     * True when the selection's first node sits at index 0 of the block's sequence or the node
     * before it has a different parent, meaning the selection begins a paragraph. It is false when
     * the preceding node shares its parent.
     */
    private boolean getPrePara(Editable tempText, NodeSequence nodes) {
        boolean preParaFirst = true;
        int selectionStartInTextBlock = tempText.indexOf(nodes.nodeAt(0));
        if (selectionStartInTextBlock != 0) {
            GraphicsNode preParaNode = tempText
                    .nodeAt(selectionStartInTextBlock - 1);
            if (nodes.nodeAt(0).getParent() == preParaNode.getParent()) {
                preParaFirst = false;
            } else {
                preParaFirst = true;
            }
        }
        return preParaFirst;
    }

    /**
     * True when the selection's last node is the final node of the block's sequence or the node
     * after it has a different parent, meaning the selection runs to the end of a paragraph.
     */
    private boolean getNextPara(Editable tempText, NodeSequence nodes) {
        GraphicsNode lastCharNode = nodes.nodeAt(nodes.length() - 1);
        int selectionEndInTextBlock = tempText.indexOf(lastCharNode);
        boolean nextParaLast = true;
        if (tempText.indexOf(lastCharNode) != tempText.length() - 1) {
            GraphicsNode nextParaNode = tempText
                    .nodeAt(selectionEndInTextBlock + 1);
            if (lastCharNode.getParent() == nextParaNode.getParent()) {
                nextParaLast = false;
            } else {
                nextParaLast = true;
            }
        }
        return nextParaLast;
    }

    /**
     * In redo, each paragraph loses its selected group, emptied paragraphs are removed from the
     * block, and the replacement is appended to the first paragraph, into which the later
     * paragraphs are merged. In undo, index is the selection's offset in its first paragraph and
     * indexPara is that paragraph's position among the block's paragraphs; both are used to put
     * groups and paragraphs back.
     */
    private UndoRedo.Action deleteParaAction(final Editable textBlock,
            final NodeSequence nodes, final NodeSequence newNodes,
            final ArrayList<NodeSequence> listGrap,
            final ArrayList<GraphicsNode> listPara,
            final boolean isDelFirstPara, final boolean preParaFirst,
            final boolean nextParaLast, final int index, final int indexPara) {

        UndoRedo.Action action = new UndoRedo.Action() {
            public void redo() {
                for (int i = 0; i < listPara.size(); i++) {
                    GraphicsNode node = listPara.get(i);
                    Editable textPara = (Editable) ((FlattenableNode) node)
                            .getNodeSequence();
                    textPara.delete(listGrap.get(i));
                    // An emptied paragraph is removed, except the first group's paragraph when
                    // isDelFirstPara is set, because that paragraph later receives the replacement
                    // and the merged paragraphs.
                    if (textPara.length() == 0) {
                        if (!isDelFirstPara || i != 0) {
                            textBlock.delete(node);
                        }
                    }
                }
                GraphicsNode node = listPara.get(0);
                // If the first group's parent is not a ParagraphNode, redo stops after the
                // deletions.
                if (!(node instanceof ParagraphNode)) {
                    return;
                }
                Editable textPara = (Editable) ((ParagraphNode) node)
                        .getNodeSequence();
                textPara.append(newNodes);
                // Later paragraphs are merged into the first and then removed from the block; this
                // handles ParagraphNode instances only.
                for (int j = 1; j < listPara.size(); j++) {
                    node = listPara.get(j);
                    if (node instanceof ParagraphNode) {
                        ((ParagraphNode) listPara.get(0)).merge(node);
                        textBlock.delete(node);
                    }
                }
            }

            @Override
            public void undo() {
                // After redo, the first paragraph holds its kept head, the replacement, and then
                // the merged tail. The tail is whatever follows index plus the replacement length.
                // Example: index 2, a 2-node replacement and length 6 give a tail of positions 4
                // to 6.
                int insertParaIndex = indexPara;
                GraphicsNode node = listPara.get(0);
                NodeSequence textContent = (Editable) ((ParagraphNode) node)
                        .getNodeSequence();
                NodeSequence tailNodes = null;
                int length = textContent.length();
                if (newNodes != null) {
                    if (index + newNodes.length() < length) {
                        tailNodes = textContent.subSequence(index
                                + newNodes.length(), length);
                    }
                } else {
                    if (index < length) {
                        tailNodes = textContent.subSequence(index, length);
                    }
                }
                Editable textPara = (Editable) ((FlattenableNode) node)
                        .getNodeSequence();
                if (newNodes != null && newNodes.length() > 0) {
                    textPara.delete(newNodes);
                }
                // The first group goes back at its original offset, and the merged tail is
                // detached from the first paragraph so it can return to the last paragraph.
                textPara.insert(index, listGrap.get(0));
                if (tailNodes != null) {
                    textPara.delete(tailNodes);
                }

                GraphicsNode firstNode = node;
                node = listPara.get(listPara.size() - 1);
                textPara = (Editable) ((FlattenableNode) node)
                        .getNodeSequence();
                // The last paragraph is rebuilt from its selected group, followed by the tail when
                // the selection did not run to a paragraph end.
                textPara.clear();
                if (!nextParaLast && tailNodes != null) {
                    textPara
                            .append(listGrap.get((listPara.size() - 1)));
                    textPara.append(tailNodes);
                } else {
                    textPara.append(listGrap.get((listPara.size() - 1)));
                }
                // the container of the first paragraph receives the restored paragraphs
                node = firstNode.getParent();
                if (node == null || !(node instanceof Flattenable)) {
                    return;
                }
                Flattenable textBlock = (Flattenable) node;
                NodeSequence nodesPara = textBlock
                        .select(ParagraphNode.class);
                if (nodesPara == null) {
                    return;
                }
                NodeSequence nodesRoot = textBlock.getNodeSequence();
                Editable textRoot = null;
                if (nodesRoot instanceof Editable) {
                    textRoot = (Editable) nodesRoot;
                } else {
                    return;
                }
                // When the selection did not start a paragraph, the first paragraph stays where it
                // is and paragraphs 1 to n-1 are reinserted after it at indexPara+i. The middle
                // paragraphs get their groups back, because redo emptied them.
                if (!preParaFirst) {
                    for (int i = 1; i < listPara.size(); i++) {
                        Editable tempEditable = (Editable) ((FlattenableNode) listPara
                                .get(i)).getNodeSequence();
                        if (i != listPara.size() - 1) {
                            tempEditable.append(listGrap.get(i));
                        }
                        textRoot.insert(insertParaIndex + i, listPara.get(i));
                    }
                } else {
                    // Otherwise every paragraph, the first included, is inserted at indexPara+i.
                    for (int i = 0; i < listPara.size(); i++) {
                        Editable tempEditable = (Editable) ((FlattenableNode) listPara
                                .get(i)).getNodeSequence();
                        if (i != listPara.size() - 1 && i != 0) {
                            tempEditable.append(listGrap.get(i));
                        }
                        // If the first paragraph is the block's first paragraph, it is removed
                        // before it is inserted at indexPara.
                        if (i == 0 && nodesPara.nodeAt(0) == listPara.get(0)) {
                            textRoot.delete(listPara.get(0));
                        }
                        textRoot.insert(insertParaIndex + i, listPara.get(i));
                    }
                }
            }
        };
        return action;
    }

    /**
     * When delete the selected characters, it automatically add the replaced
     * characters.
     *
     * @param nodes
     *            The replace characters.
     * @return true for success, or false.
     */
    public boolean replace(NodeSequence nodes) {
        if (mTextBlockNode == null) {
            return false;
        }
        Editable textBlock = (Editable) mTextBlockNode.getNodeSequence();
        if (textBlock == null) {
            return false;
        }
        final ArrayList<NodeSequence> listGrap = new ArrayList<NodeSequence>();
        final ArrayList<GraphicsNode> listPara = new ArrayList<GraphicsNode>();
        classify(mSelectionNodes, listGrap, listPara);
        // With a single paragraph, the offset is captured before the deletion so that the
        // replacement lands where the selection began. Example: a selection at offset 4 of length
        // 3 puts the new nodes at offset 4. Through the view, the deletion and the insertion are
        // recorded as two separate actions.
        if (listPara.size() <= 1) {
            GraphicsNode node = listPara.get(0);
            Editable textPara = (Editable) (((FlattenableNode) node)
                    .getNodeSequence());
            int index = textPara.indexOf(mSelectionNodes.nodeAt(0));
            UndoRedo.Action action = ActionHelper.createDeleteAction(textPara,
                    mSelectionNodes);
            if (mInkView != null) {
                mInkView.addAndDoAction(action);
            } else {
                textPara.delete(mSelectionNodes);
            }
            if (nodes == null || nodes.length() == 0) {
                textPara.insert(index, nodes);
            } else {
                action = ActionHelper.createInsertAction(textPara, index,
                        nodes);
                if (mInkView != null) {
                    mInkView.addAndDoAction(action);
                } else {
                    textPara.insert(index, nodes);
                }
            }
            return true;
        }

        // isDelFirstPara is true when the selection starts in the block's first ParagraphNode.
        ParagraphNode paragraph = findFirstChild(mTextBlockNode,
                ParagraphNode.class);
        boolean isDelFirstPara = false;
        if (paragraph == listPara.get(0)) {
            isDelFirstPara = true;
        }

        boolean preParaFirst = getPrePara(textBlock, mSelectionNodes);

        boolean nextParaLast = getNextPara(textBlock, mSelectionNodes);

        // Both indexPara and index stay 0 if the block has no ParagraphNode children.
        NodeSequence nodesPara = mTextBlockNode.select(ParagraphNode.class);
        int indexPara = 0;
        int index = 0;
        if (nodesPara != null && nodesPara.length() > 0) {
            indexPara = nodesPara.indexOf(mSelectionNodes.nodeAt(0).getParent());
            Editable textContent = (Editable) ((FlattenableNode) mSelectionNodes
                    .nodeAt(0).getParent()).getNodeSequence();
            index = textContent.indexOf(mSelectionNodes.nodeAt(0));

        }

        UndoRedo.Action action = deleteParaAction(textBlock, mSelectionNodes,
                nodes, listGrap, listPara, isDelFirstPara, preParaFirst,
                nextParaLast, index, indexPara);

        // With a view, the action is recorded and run; without one, the same steps as redo run
        // inline, and no undo is recorded.
        if (mInkView != null) {
            mInkView.addAndDoAction(action);
        } else {
            // first delete all selected nodes
            for (int i = 0; i < listPara.size(); i++) {
                GraphicsNode node = listPara.get(i);
                Editable textPara = (Editable) ((FlattenableNode) node)
                        .getNodeSequence();
                textPara.delete(listGrap.get(i));
                if (textPara.length() == 0) {
                    if (!isDelFirstPara || i != 0) {
                        textBlock.delete(node);
                    }
                }
            }
            // then, just insert new nodes to the first paragraph
            GraphicsNode node = listPara.get(0);
            if (!(node instanceof ParagraphNode)) {
                return true;
            }
            Editable textPara = (Editable) ((ParagraphNode) node)
                    .getNodeSequence();
            textPara.append(nodes);

            for (int j = 1; j < listPara.size(); j++) {
                node = listPara.get(j);
                if (node instanceof ParagraphNode) {
                    ((ParagraphNode) listPara.get(0)).merge(node);
                    textBlock.delete(node);
                }
            }
        }

        return true;
    }

    /**
     * Walks the selection once and starts a new group whenever the parent changes, which keeps
     * listPara and listGrap parallel and equal in length. Example: a,b under P1, c under P2 and
     * d,e under P3 give [P1,P2,P3] and [[a,b],[c],[d,e]]. The selection must be non-empty.
     */
    private void classify(NodeSequence selection,
            ArrayList<NodeSequence> listGrap, ArrayList<GraphicsNode> listPara) {
        GraphicsNode parentNode = selection.nodeAt(0).getParent();
        int start = 0;
        int len = selection.length();
        for (int i = 1; i < len; i++) {
            GraphicsNode charNode = selection.nodeAt(i);
            GraphicsNode parNode2 = charNode.getParent();
            if (parNode2 != parentNode) {
                // for record each paragraph selected position
                listPara.add(parentNode);
                listGrap.add(selection.subSequence(start, i));
                // then, change parentNode and start position
                parentNode = parNode2;
                start = i;
            }
        }
        listPara.add(parentNode);
        listGrap.add(selection.subSequence(start, len));
    }

    /**
     * When delete the selected characters, it automatically return the first
     * unselected characters.
     *
     * @return The first unselected characters.
     */
    public GraphicsNode delete() {
        GraphicsNode node = null;
        if (mTextBlockNode == null) {
            return null;
        }
        NodeSequence nodes = mTextBlockNode.getNodeSequence();
        if (nodes == null) {
            return null;
        }
        GraphicsNode charNode = mSelectionNodes.nodeAt(mSelectionNodes
                .length() - 1);
        int charNodePos = nodes.indexOf(charNode);

        if (nodes.indexOf(charNode) != nodes.length() - 1) {
            node = nodes.nodeAt(charNodePos + 1);
        }
        replace(null);
        return node;
    }

    /**
     * Delete draw.
     */
    public void deleteDraw() {
        // Only the handles are removed; the highlight, the range and mIsSelected are left
        // unchanged.
        hideSelectionFlag();
    }

    /**
     * The word selection listener.
     */
    public interface OnWordSelectionListener {
        /**
         * Is called when select a word.
         */
        public void onSelection();

        /**
         * Called from hideSelectionStatu after the handles and highlight are cleared, just as
         * onSelection runs at the end of each showSelectionStatu.
         */
        public void cancleSelection();
    }
}
