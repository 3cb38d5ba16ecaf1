/*
 * Answers hit-testing and area-selection queries over the renderer tree held by an InkRenderImpl.
 * Screen points and rectangles are first mapped into document space with the renderer's doc
 * transform. The tree of CompositeGraphicsNodeRI renderers is then walked recursively, and each
 * child's measured bounds are tested after mapping through the transforms of the node and its
 * ancestors and the view transform. Point queries walk children from last to first and return the
 * first match. Area queries collect matches in child order into an ArrayNodeSequence. Region tests
 * cache each node's outline region in a map until clear() is called, and getSelectedSequence
 * combines several point queries to cut a run of characters out of a text block.
 */
package com.elnovex.eink.renderer.impl;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.data.draft.ParagraphNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.data.impl.ArrayNodeSequence;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;
import com.elnovex.eink.renderer.Selection;
import com.elnovex.eink.util.GraphicNodeUtil;
import com.elnovex.eink.util.Helper;
import com.elnovex.utils.latest.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

public class SelectionImpl implements Selection {
    private InkRenderImpl mInkRenderer;
    /**
     * Minimum width and height of the transformed outline for which calGraphicsNodeRegion replaces
     * the bounding rectangle with the outline path; thinner or shorter outlines keep the
     * rectangle.
     */
    private static final float MIN_VALUE = 2f;
    /**
     * Cache from node to the Region built by calGraphicsNodeRegion. A region is built with the
     * matrix passed on the first call for that node and is then reused whatever matrix later calls
     * pass, until clear() empties the map.
     */
    private HashMap<GraphicsNode, Region> mGNToRegionMap = new HashMap<GraphicsNode, Region>();
    /**
     * Filters used by getSelectedSequence to find the character, paragraph and text block under a
     * point.
     */
    private Filter mCharNodeFilter = new Filter() {
        public boolean onSelect(GraphicsNode node) {
            return node instanceof CharNode;
        }
    };
    private Filter mParagraphNodeFilter = new Filter() {
        public boolean onSelect(GraphicsNode node) {
            return node instanceof ParagraphNode;
        }
    };
    private Filter mTextBlockNodeFilter = new Filter() {
        public boolean onSelect(GraphicsNode node) {
            return node instanceof TextBlockNode;
        }
    };
    
    public SelectionImpl(InkRenderImpl render) {
        mInkRenderer = render;
    }

    /**
     * After this the renderer reference is null, so any later query that reaches mInkRenderer
     * throws NullPointerException.
     */
    public void dispose() {
        mInkRenderer = null;
    }

    /**
     * Maps the screen point into document space and searches the whole renderer tree; returns the
     * topmost matching node or null.
     */
    public GraphicsNode getNode(PointF point, Filter filter) {
        PointF docPointF = getDocPointF(point);

        GraphicsNode node = search(mInkRenderer.getRendererTree(), docPointF,
                filter);

        return node;
    }

    /**
     * Limits the search to the subtree under subRoot. Returns null when subRoot has no renderer or
     * its renderer is not a composite, so subRoot itself is never returned here even if it passes
     * the filter.
     */
    public GraphicsNode getNode(GraphicsNode subRoot, PointF point, Filter filter) {
        PointF docPointF = getDocPointF(point);
        GraphicsNodeRenderer render = mInkRenderer.getGraphicsNodeRenderer(subRoot);

        return ((render != null) && (render instanceof CompositeGraphicsNodeRI)) ? search(
                (CompositeGraphicsNodeRI) render, docPointF, filter) : null;
    }

    /**
     * The doc transform is fetched again on each call, so the result follows the renderer's
     * current doc transform.
     */
    private PointF getDocPointF(PointF point) {
        Matrix docMatrix = new Matrix();
        mInkRenderer.getDocTransform(docMatrix);

        PointF newPointF = new PointF();
        Helper.mapPoint(point.x, point.y, docMatrix, newPointF);
        return newPointF;
    }

    /**
     * Depth-first hit test. Children are tried from last to first, so a later child wins over an
     * earlier one at the same point. A child that contains the point and passes the filter is
     * returned at once, even if it is a container; otherwise a container is searched recursively
     * and the first non-null result ends the walk. With a null filter this always returns null,
     * since only filter matches are ever returned.
     */
    private GraphicsNode search(CompositeGraphicsNodeRI parent, PointF docPoint, Filter filter) {
        GraphicsNode data = null;
        GraphicsNode gn = null;
        // The iterator is moved to its end so the loop below can walk backwards with previous().
        ListIterator<GraphicsNodeRenderer> rendererList = parent.listIterator();

        // Walk back from the last (topmost) child
        while (rendererList.hasNext())
            rendererList.next();

        while (rendererList.hasPrevious()) {
            GraphicsNodeRenderer temp = rendererList.previous();
            GraphicsNodeRI nodeRenderer = (GraphicsNodeRI) temp;
            if (nodeRenderer == null) {
                continue;
            }
            data = nodeRenderer.getData();

            // A child whose bounds miss the point is skipped without descending, so nothing under
            // it is found even if a descendant lies outside its bounds.
            if (!contain(nodeRenderer, docPoint)) {
                continue;
            }

            if (filter != null && filter.onSelect(data))
                return data;

            gn = null;
            if (GraphicNodeUtil.isRecursiveNode(data)) {
                gn = search((CompositeGraphicsNodeRI) nodeRenderer, docPoint, filter);
            }

            if (gn != null)
                return gn;
        }
        return gn;
    }

    /**
     * Tests containment in the node's local space. The measured rectangle is left as it is, and
     * the point is mapped back through the inverse of getNodeGlobalTransform, which already ends
     * with the doc transform, followed by the view transform. If that matrix cannot be inverted,
     * invert returns false and invertMatrix stays identity, so the point is tested unmapped. A
     * null measurement gives false.
     */
    private boolean contain(GraphicsNodeRenderer nodeRenderer, PointF point) {
        RectF rectF = nodeRenderer.measure(true, true);
        Matrix matrix = getNodeGlobalTransform(nodeRenderer, false);

        Matrix viewTransform = new Matrix();
        mInkRenderer.getViewTransform(viewTransform);
        matrix.postConcat(viewTransform);

        Matrix invertMatrix = new Matrix();
        matrix.invert(invertMatrix);

        PointF newPointF = new PointF();
        Helper.mapPoint(point.x, point.y, invertMatrix, newPointF);

        return rectF != null ? rectF.contains(newPointF.x, newPointF.y) : false;
    }

    /**
     * Uses the same matrix chain as contain, but forwards: the measured rectangle is mapped out
     * with mapRect, giving the axis-aligned bounds of the transformed rectangle. A null
     * measurement yields an empty rectangle at the origin; the result is never null.
     */
    private RectF measure(GraphicsNodeRenderer nodeRenderer) {
        RectF bound = nodeRenderer.measure(true, true);

        Matrix matrix = getNodeGlobalTransform(nodeRenderer, false);

        Matrix viewTransform = new Matrix();
        mInkRenderer.getViewTransform(viewTransform);
        matrix.postConcat(viewTransform);

        RectF pBounds = new RectF();

        if (bound != null) {
            pBounds.set(bound);
        }

        if (matrix != null) {
            matrix.mapRect(pBounds);
        }

        return pBounds;
    }

    /**
     * Area search in child order. A leaf is added when satisfy accepts its bounds and the filter,
     * if any, accepts it. A container whose bounds miss the area is pruned. A container that
     * passes the filter is added whole and not descended into; otherwise its children are
     * searched. With a null filter no container is ever added.
     */
    private void search(CompositeGraphicsNodeRI parent, RectF docRectF,
            ArrayList<GraphicsNode> result, Filter filter, boolean isMostly) {
        GraphicsNode data = null;
        ListIterator<GraphicsNodeRenderer> rendererList = parent.listIterator();

        while (rendererList.hasNext()) {

            GraphicsNodeRI temp = (GraphicsNodeRI) rendererList.next();

            GraphicsNodeRI nodeRenderer = ((GraphicsNodeRI) temp);

            data = nodeRenderer.getData();

            RectF r = measure(nodeRenderer);

            if (r == null) {
                continue;
            }

            if (!GraphicNodeUtil.isRecursiveNode(data)) {
                if (satisfy(r, docRectF, isMostly)) {
                    if (filter == null ? true : filter.onSelect(data))
                        result.add(data);
                }
                continue;
            }

            // Containers use plain intersection even when isMostly is set, so the more-than-half
            // rule applies only to leaves.
            if (!RectF.intersects(r, docRectF)) {
                continue;
            }
            if (filter != null && filter.onSelect(data)) {
                result.add(data);
                continue;
            }
            search((CompositeGraphicsNodeRI) nodeRenderer, docRectF, result, filter, isMostly);
        }
    }

    /**
     * With isMostly false this is plain rectangle intersection. With isMostly true the overlap
     * area must exceed half the node's area. For example, a 10x10 node overlapped by a 10x6 strip
     * gives 60*2 = 120 > 100 and is accepted, while a 10x5 strip gives 100 and is rejected. When
     * setIntersect finds no overlap, the false from RectF.intersects is kept.
     */
    private boolean satisfy(RectF nodeRectF, RectF selectRect, boolean isMostly) {
        boolean intersect = RectF.intersects(nodeRectF, selectRect);

        if (isMostly) {
            // More than half of the node's area must lie in the selection
            RectF tmpF = new RectF();
            if (tmpF.setIntersect(nodeRectF, selectRect)) {
                intersect = tmpF.width() * tmpF.height() * 2 > 
                        nodeRectF.width() * nodeRectF.height();
            }
        }

        return intersect;
    }

    /**
     * Maps a screen rectangle into document space with the current doc transform.
     */
    private RectF getDocRectF(RectF area) {
        Matrix docTransform = new Matrix();
        mInkRenderer.getDocTransform(docTransform);

        RectF docRectF = new RectF();
        Helper.mapRect(area, docTransform, docRectF);

        return docRectF;
    }

    /**
     * Applies the same more-than-half area rule as satisfy to the node's measured bounds and the
     * area mapped into document space. Returns false for a null node or a null area.
     */
    public boolean isNodeMostlyInArea(GraphicsNode node, RectF area) {
        boolean r = false;
        if (node != null) {
            GraphicsNodeRenderer nodeRI = mInkRenderer.getGraphicsNodeRenderer(node);
            RectF rect = measure(nodeRI);

            if (rect != null && area != null) {
                RectF intersectRect = new RectF();
                RectF rectF = new RectF(area);
                rectF = getDocRectF(rectF);
                if (intersectRect.setIntersect(rectF, rect)
                        && intersectRect.width() * intersectRect.height() * 2 >
                         rect.width() * rect.height()) {

                    r = true;
                }
            }

        }

        return r;
    }

    /**
     * True only when the area, mapped into document space, fully contains the node's measured
     * bounds; RectF.contains is false when that area is empty.
     */
    public boolean isNodeEntirelyInArea(GraphicsNode node, RectF area) {
        boolean r = false;
        if (node != null) {
            GraphicsNodeRenderer nodeRI = mInkRenderer.getGraphicsNodeRenderer(node);
            RectF rect = measure(nodeRI);

            if (rect != null && area != null) {
                RectF rectF = new RectF(area);
                r = getDocRectF(rectF).contains(rect);
            }
        }
        return r;
    }

    /**
     * Builds the node's hit region. It starts as the rounded bounding rectangle. If the outline,
     * transformed by mMatrix, is at least MIN_VALUE wide and high, the region becomes the outline
     * path clipped to that rectangle. The Path from getOutline is transformed in place when
     * mMatrix is given.
     */
    private Region calGraphicsNodeRegion(GraphicsNode node, Rect nodeBound, Matrix mMatrix) {
        Region nodeRegion = new Region();
        nodeRegion.set(nodeBound);

        android.graphics.Path path = mInkRenderer.getOutline(node);
        if (mMatrix != null) {
            path.transform(mMatrix);
        }
        RectF tmp = new RectF();
        path.computeBounds(tmp, true);

        // Too small outlines keep the plain bounding region
        if (tmp.width() >= MIN_VALUE && tmp.height() >= MIN_VALUE) {
            // setPath takes its second argument as the clip, so the region never extends past
            // nodeBound.
            nodeRegion.setPath(path, nodeRegion);
        }

        return nodeRegion;
    }

    public void clear() {
        mGNToRegionMap.clear();
    }

    /**
     * Maps the node's bounds by mMatrix and rounds them outward to whole pixels; quickReject gives
     * a cheap early false when area cannot touch them. Otherwise the cached or newly built node
     * region is intersected with area, and op returns true when that intersection is non-empty.
     */
    public boolean isNodeIntersecting(GraphicsNode node, Region area, Matrix mMatrix) {
        boolean r = false;
        if (node != null) {
            RectF rect = mInkRenderer.measure(node, false);
            if (rect != null && area != null) {
                // Without a matrix the bounds are used unchanged.
                RectF mRecRect = new RectF(rect);
                if (mMatrix != null) {
                    Helper.mapRect(rect, mMatrix, mRecRect);
                }
                Rect tmpRect = new Rect();
                mRecRect.roundOut(tmpRect);

                Log.print("intersect", "Selection isNodeIntersecting() node's bound = "
                        + tmpRect.toString());

                if (area.quickReject(tmpRect)) {
                    return r;
                }

                Region nodeRegion = null;
                if (mGNToRegionMap.containsKey(node) == false) {
                    nodeRegion = calGraphicsNodeRegion(node, tmpRect, mMatrix);
                    mGNToRegionMap.put(node, nodeRegion);
                } else {
                    nodeRegion = mGNToRegionMap.get(node);
                }

                Log.print("intersect", "Selection isNodeIntersecting() node's Region = "
                        + nodeRegion.toString());

                Region tempRegion = new Region();
                r = tempRegion.op(nodeRegion, area, Region.Op.INTERSECT);
            }
        }

        return r;
    }

    /**
     * Collects every leaf, and every container that passes the filter, whose bounds touch the area
     * once it is mapped into document space.
     */
    public NodeSequence getIntersectingNodes(RectF area, Filter filter) {
        RectF rectF = new RectF(area);
        rectF = getDocRectF(rectF);

        ArrayList<GraphicsNode> result = new ArrayList<GraphicsNode>();
        search(mInkRenderer.getRendererTree(), rectF, result, filter, false);

        return new ArrayNodeSequence(result);
    }

    /**
     * Works like getIntersectingNodes, but a leaf must have more than half of its bounds area
     * inside the area.
     */
    public NodeSequence getMostlyInAreaNodes(RectF area, Filter filter) {
        RectF rectF = new RectF(area);
        rectF = getDocRectF(rectF);

        ArrayList<GraphicsNode> result = new ArrayList<GraphicsNode>();
        search(mInkRenderer.getRendererTree(), rectF, result, filter, true);

        return new ArrayNodeSequence(result);
    }

    /**
     * Builds the chain from the node, or from its parent when excluSelf is true, up to the root.
     * The node's own transform is applied first and each ancestor's after it through postConcat.
     * Nodes without a renderer or transform add nothing. Unlike the renderer overload, this does
     * not append the doc transform.
     */
    public Matrix getNodeGlobalTransform(GraphicsNode node, boolean excluSelf) {

        Matrix matrix = new Matrix();
        if (excluSelf) {
            node = node.getParent();
        }
        
        while (node != null) {

            GraphicsNodeRI renderer = (GraphicsNodeRI) mInkRenderer.getGraphicsNodeRenderer(node);

            if (renderer != null) {
                Matrix t = renderer.getTransform();
                if (t != null) {
                    if (matrix == null) {
                        matrix = new Matrix(t);
                    } else {
                        matrix.postConcat(t);
                    }
                }
            }

            node = node.getParent();
        }
        return matrix;
    }

    /**
     * Resolves the start point to a character, its text block and its paragraph, and returns null
     * if any is missing. The end point must lie in the same text block, or null is returned. The
     * result is then cut with paragraph indices when both points share a paragraph, and with
     * text-block indices otherwise.
     */
    @Override
    public NodeSequence getSelectedSequence(PointF start, PointF end) {
        NodeSequence sequence = null;
        CharNode charNode = (CharNode) getNode(start, mCharNodeFilter);
        if ( charNode == null){
            return sequence;
        }
        TextBlockNode ptbNode = (TextBlockNode) getNode(start, mTextBlockNodeFilter);
        if ( ptbNode == null ){
            return sequence;
        }
        NodeSequence nodeSequence = ptbNode.getNodeSequence();
        ParagraphNode paragraphNode = (ParagraphNode) getNode(start, mParagraphNodeFilter);
        if(paragraphNode == null){
            return sequence;
        }
        NodeSequence paraNodeSequence = paragraphNode.getNodeSequence();
        int index = paraNodeSequence.indexOf(charNode);
        // index is a position in the paragraph's sequence, while startIndex is a position in the
        // whole text block's sequence.
        int  startIndex = nodeSequence.indexOf(charNode);
        
        TextBlockNode endTbNode = (TextBlockNode) getNode(end, mTextBlockNodeFilter);
        if ( ( endTbNode == null ) || ( ptbNode.equals(endTbNode)== false ) ){
            return sequence;
        }
        ParagraphNode endParaNode = (ParagraphNode) getNode(end, mParagraphNodeFilter);
        if(endParaNode == null){
            // The end point is in the block but not over any paragraph: the result runs from the
            // start character to the end of the block.
            sequence = nodeSequence.subSequence(startIndex, nodeSequence.length());
            return sequence;
        }
        NodeSequence endParasqNodeSeq = endParaNode.getNodeSequence();
        
        CharNode mEndCharNode = (CharNode) getNode(end, mCharNodeFilter);
        if( paragraphNode.equals( endParaNode ) ){
            if ( mEndCharNode == null ){
                // Same paragraph but no character under the end point: the result runs from the
                // start character to the paragraph's end.
                sequence = paraNodeSequence.subSequence(index, paraNodeSequence.length()); 
                return sequence;
            }else{
                int endIndex = paraNodeSequence.indexOf(mEndCharNode);
                // min/max orders the two indices, so an end point before the start gives the same
                // range as the reverse drag.
                sequence = paraNodeSequence.subSequence(Math.min(index, endIndex), Math.max(index, endIndex)); 
                return sequence;
            }
        }else if (mEndCharNode == null){
            // Different paragraph and no character under the end point: the result stops at the
            // text-block index of the end paragraph's last node.
            int mLineEndIndex = nodeSequence.indexOf(endParasqNodeSeq.nodeAt(endParasqNodeSeq.length()-1));
            sequence = nodeSequence.subSequence(startIndex, mLineEndIndex);
            return sequence;
        }else{
            int endIndex = nodeSequence.indexOf(mEndCharNode);
            sequence = nodeSequence.subSequence(startIndex, endIndex);
            return sequence;
        }
        
    }
    
    /**
     * Builds the same chain as the node overload, but walks renderer parents instead of node
     * parents, then appends the doc transform. contain and measure append the view transform after
     * this result.
     */
    public Matrix getNodeGlobalTransform(GraphicsNodeRenderer nodeRenderer, boolean excludeSelf) {

        Matrix matrix = new Matrix();
        if (excludeSelf) {
            nodeRenderer = nodeRenderer.getParent();
        }

        while (nodeRenderer != null) {

            GraphicsNodeRI renderer = (GraphicsNodeRI) nodeRenderer;

            if (renderer != null) {
                Matrix t = renderer.getTransform();
                if (t != null) {
                    if (matrix == null) {
                        matrix = new Matrix(t);
                    } else {
                        matrix.postConcat(t);
                    }
                }
            }

            nodeRenderer = nodeRenderer.getParent();
        }

        Matrix viewTransform = new Matrix();
        mInkRenderer.getDocTransform(viewTransform);
        matrix.postConcat(viewTransform);
        return matrix;
    }
}
