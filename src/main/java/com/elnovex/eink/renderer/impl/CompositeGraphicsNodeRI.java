/*
 * Keeps a list of renderers that follows a CompositeGraphicsNode's children, and draws them in
 * list order. buildChildRenderer makes a renderer for each child through RendererFactory and
 * recurses into composite children. It records each node-to-renderer pair in a HashMap that all
 * composites in the tree share through setHashMap, so that map must be set before children are
 * built or edited. The onGraphicsNode* methods update both mChildren and the map, then invalidate
 * the geometry cache. Bounds and outline are unions of the children's own bounds and outlines.
 */
package com.elnovex.eink.renderer.impl;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.elnovex.eink.data.CompositeGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.renderer.CompositeGraphicsNodeRenderer;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;
import com.elnovex.eink.style.InkPaint;
import com.elnovex.eink.util.CopyOnWriteArrayList;
import com.elnovex.eink.util.GraphicNodeUtil;
import com.elnovex.util.NotImplementedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class CompositeGraphicsNodeRI extends GraphicsNodeRI implements CompositeGraphicsNodeRenderer {

    /**
     * Children are kept in drawing order, and list indices matter for insert, replace and move.
     */
    private CopyOnWriteArrayList<GraphicsNodeRenderer> mChildren;
    
    /**
     * This node-to-renderer map is shared by every composite in the tree. onGraphicsNodeSetVisible
     * looks renderers up here, so create, replace and remove all keep it in step.
     */
    private HashMap<GraphicsNode, GraphicsNodeRenderer> mRenderListener;
    
    private RectF mBounds;

    private Path mOutline;

    /**
     * Set to false by a geometry invalidation or a paint change, so the next prepareDraw passes
     * the paint down to the children again.
     */
    protected boolean mPrepared;

    private Integer mValue;

    CompositeGraphicsNodeRI() {
        mChildren = new CopyOnWriteArrayList<GraphicsNodeRenderer>();
    }

    CompositeGraphicsNodeRI(GraphicsNode d) {
        super(d);
        mChildren = new CopyOnWriteArrayList<GraphicsNodeRenderer>();
    }

    protected void addRendererNodes(Collection<? extends GraphicsNodeRenderer> nodes) {
        for (GraphicsNodeRenderer n : nodes) {
            ((GraphicsNodeRI) n).mParent = this;
        }
        mChildren.addAll(nodes);
    }

    @Override
    public CompositeGraphicsNode getData() {
        return (CompositeGraphicsNode) super.getData();
    }

    @Override
    protected void invalidateGeometryCache() {
        super.invalidateGeometryCache();
        mPrepared = false;
    }

    public void setHashMap(HashMap<GraphicsNode, GraphicsNodeRenderer> hashMapRender){
        this.mRenderListener = hashMapRender;
    }
    @Override
    public ListIterator<GraphicsNodeRenderer> listIterator() {
        return mChildren.listIterator();
    }

    List<GraphicsNodeRenderer> getChildren() {
        return mChildren;
    }

    @Override
    public Path getOutline() {
        if ((mDirtyFlags & 0x2000000) != 0) {
            if (mOutline == null)
                mOutline = new Path();
            else
                mOutline.reset();
            // The children's outlines are joined into one reused Path; a child with no outline is
            // skipped.
            ListIterator<GraphicsNodeRenderer> rendererList = mChildren.listIterator();
            while (rendererList.hasNext()) {
                GraphicsNodeRI renderer = (GraphicsNodeRI) rendererList.next();
                Path path = renderer.getOutline();
                if (path != null)
                    mOutline.addPath(path);
            }
            mDirtyFlags &= ~0x2000000;
        }
        return mOutline;
    }
    
    /**
     * Each new renderer is registered in the shared map. A composite child gets the same map
     * before it builds its own subtree, so lookups can reach nested renderers.
     */
    private List<GraphicsNodeRenderer> createRenderers(NodeSequence nodes) {
        List<GraphicsNodeRenderer> result = new ArrayList<GraphicsNodeRenderer>(nodes.length());

        for (int i = 0; i < nodes.length(); i++) {
            GraphicsNodeRenderer render = RendererFactory.newNodeRenderer(nodes.nodeAt(i));
            result.add(render);
            mRenderListener.put(nodes.nodeAt(i), render);
            ((GraphicsNodeRI) render).mParent = this;
            if (render instanceof CompositeGraphicsNodeRI) {
                ((CompositeGraphicsNodeRI) render).setHashMap(mRenderListener);
                ((CompositeGraphicsNodeRI) render).buildChildRenderer();
            }
        }

        return result;
    }

    private List<GraphicsNodeRenderer> getRenderers(NodeSequence nodes) {
        List<GraphicsNodeRenderer> result = new ArrayList<GraphicsNodeRenderer>(nodes.length());
        for (int i = 0; i < nodes.length(); i++) {
            // A new iterator for each node makes every lookup start from the first child. Nodes
            // that have no renderer are left out of the result.
            ListIterator<GraphicsNodeRenderer> children = listIterator();
            GraphicsNodeRI child = getChild(nodes.nodeAt(i), children);
            if (child != null) {
                result.add(child);
            }

        }
        return result;
    }

    protected void onGraphicsNodeAppend(NodeSequence newNodes) {
        List<GraphicsNodeRenderer> result = createRenderers(newNodes);
        mChildren.addAll(result);
        invalidateGeometryCache();
    }

    protected void onGraphicsNodeInsert(GraphicsNode beforeNode, NodeSequence newNodes) {
        GraphicsNodeRenderer gNodeRenderer = getChild(beforeNode, listIterator());
        // The new renderers go right after beforeNode's renderer; if that renderer is at index 2,
        // they start at index 3.
        int index = getChildren().indexOf(gNodeRenderer);

        List<GraphicsNodeRenderer> result = createRenderers(newNodes);
        mChildren.addAll(index + 1, result);
        invalidateGeometryCache();
    }

    protected void onGraphicsNodeRemove(NodeSequence oldNodes) {
        List<GraphicsNodeRenderer> result = getRenderers(oldNodes);
        // A map entry is removed for every old node, even one with no renderer in this list. The
        // renderers that were found are then taken out of the list and disposed.
        for (int i = 0; i < oldNodes.length(); i++) {
            mRenderListener.remove(oldNodes.nodeAt(i));
        }
        mChildren.removeAll(result);
        for (GraphicsNodeRenderer r : result) {
            r.dispose();
        }

        invalidateGeometryCache();
    }

    protected void onGraphicsNodeReplace(NodeSequence oldNodes, NodeSequence newNodes) {
        GraphicsNodeRenderer render;
        int size = oldNodes.length();
        int sChildren = mChildren.size();
        // Old and new nodes are paired by position i. Each child whose node matches oldNodes[i] is
        // swapped, at the same index j, for a renderer of newNodes[i], so the list order is kept.
        for (int j = 0; j < sChildren; j++) {
            GraphicsNodeRI old = (GraphicsNodeRI) mChildren.get(j);
            GraphicsNode node = old.getData();

            for (int i = 0; i < size; i++) {
                if (node.equals(oldNodes.nodeAt(i))) {
                    render = RendererFactory.newNodeRenderer(newNodes.nodeAt(i));
                    ((GraphicsNodeRI) render).mParent = this;
                    if (render instanceof CompositeGraphicsNodeRI) {
                        ((CompositeGraphicsNodeRI) render).setHashMap(mRenderListener);
                        ((CompositeGraphicsNodeRI) render).buildChildRenderer();
                    }
                    mRenderListener.put(newNodes.nodeAt(i), render);//设置新的绘图
                    mRenderListener.remove(oldNodes.nodeAt(i));//删除老的绘图
                    // Removing and then adding at index j leaves the size unchanged, so the loop
                    // bound sChildren stays correct.
                    mChildren.remove(j);
                    mChildren.add(j, render);
                    old.dispose();
                    break;
                }
            }
        }
        invalidateGeometryCache();
    }

    protected void onGraphicsNodeMove(NodeSequence newNodes, HashMap<Integer, GraphicsNode> mNodes) {
        int size = newNodes.length();
        List<GraphicsNodeRenderer> result = createRenderers(newNodes);
        // The keys are target child indices. Sorting them in ascending order inserts the lower
        // positions first, so each later index already counts the renderers placed before it. For
        // example, with keys 1 and 3, one renderer goes to index 1 and the other goes to index 3
        // of the longer list.
        Object[] key_arr = mNodes.keySet().toArray();
        Arrays.sort(key_arr);

        for (Object key : key_arr) {
            for (int i = 0; i < size; i++) {
                GraphicsNode node = newNodes.nodeAt(i);
                if (node.equals(mNodes.get(key)))
                    mChildren.add(((Integer) key).intValue(), result.get(i));
            }
        }
        invalidateGeometryCache();
    }

    protected void onGraphicsNodeSetValue(GraphicsNode parentNode, NodeSequence oldNodes, Integer value) {
        // First finds parentNode's renderer anywhere in the tree, then searches only below it for
        // each old node. An equal node somewhere else in the tree is therefore not changed.
        GraphicsNodeRenderer cgRenderer = getChildFromAll(parentNode, this);
        if(cgRenderer != null){
            for(int i=0; i<oldNodes.length(); i++){
                GraphicsNodeRenderer render = getChildFromAll(oldNodes.nodeAt(i),
                        (CompositeGraphicsNodeRenderer) cgRenderer);
                if(render != null){
                    render.setValue(value);
                    render.invalidate();
                }
            }
        }
    }

    protected void onGraphicsNodeSetVisible(NodeSequence oldNodes, Integer value) {
        // A null or empty sequence changes nothing.
        if (oldNodes == null ||oldNodes.length() == 0)
            return;
        GraphicsNodeRenderer render;
        for (int i = 0; i < oldNodes.length(); i++) {
            // Renderers are looked up in the shared map instead of the list, so nodes at any depth
            // are reached.
            render = mRenderListener.get(oldNodes.nodeAt(i));
            if (render != null && render != null) {
                render.setVisibleNotByAttribute(value);
                render.invalidate();
            }
        }
    }

    @Override
    public void invalidateChild(GraphicsNodeRenderer child, RectF dirty) {
        // A child's dirty area is passed on as this renderer's own dirty area; the child itself is
        // not used further.
        invalidate(dirty);
    }

    @Override
    public void getChildPosition(GraphicsNode child, Matrix transform) {
        throw new NotImplementedException();
    }

    @Override
    public RectF getBounds() {
        if ((mDirtyFlags & 0x1000000) != 0) {
            if (mBounds == null)
                mBounds = new RectF();
            else
                mBounds.setEmpty();
            ListIterator<GraphicsNodeRenderer> rendererList = mChildren.listIterator();
            while (rendererList.hasNext()) {
                GraphicsNodeRI renderer = (GraphicsNodeRI) rendererList.next();
                // The measured bounds of each child are joined with union. With no children, or
                // only null bounds, the result stays an empty rectangle rather than null.
                RectF pBounds = renderer.measure(true, false);
                if (pBounds != null)
                    mBounds.union(pBounds);
            }
            mDirtyFlags &= ~0x1000000;
        }
        return mBounds;
    }

    @Override
    public void prepareDraw() {
        if (!mPrepared) {
            InkPaint paint = getInkPaint();
            // Each child receives this renderer's paint before its own prepareDraw runs.
            for (GraphicsNodeRenderer nodeRenderer : mChildren) {
                GraphicsNodeRI renderImpl = (GraphicsNodeRI) nodeRenderer;
                renderImpl.setDefaultInkPaint(paint);
                renderImpl.prepareDraw();
            }
            mPrepared = true;
        }
    }

    @Override
    protected boolean setDefaultInkPaint(InkPaint paint) {
        boolean paintChanged = super.setDefaultInkPaint(paint);
        // A changed paint makes the next prepareDraw pass the new paint down again.
        if (paintChanged) {
            mPrepared = false;
        }
        return paintChanged;
    }

    @Override
    protected void primitivePaint(Canvas canvas, InkPaint paint) {
        if (mChildren.size() == 0)
            return;
        ListIterator<GraphicsNodeRenderer> rendererList = mChildren.listIterator();
        while (rendererList.hasNext()) {
            GraphicsNodeRenderer renderer = (GraphicsNodeRenderer) rendererList.next();
            renderer.draw(canvas);
        }
    }

    protected GraphicsNodeRI getChild(GraphicsNode childData, ListIterator<GraphicsNodeRenderer> itr) {
        while (itr.hasNext()) {
            GraphicsNodeRI renderer = (GraphicsNodeRI) itr.next();
            GraphicsNode data = renderer.getData();
            // Nodes are matched with equals on their data. The first match wins, and the caller's
            // iterator is left just past it.
            if (data.equals(childData))
                return renderer;
        }
        return null;
    }
    
    protected GraphicsNodeRenderer getChildFromAll(GraphicsNode childData, CompositeGraphicsNodeRenderer itr) {
        if(childData == null)
            return null;
        // Searches depth first: the starting renderer is checked first, then each child in turn,
        // going down into recursive nodes. It returns the first renderer whose data equals
        // childData.
        if(childData.equals(((CompositeGraphicsNodeRI)itr).getData()))
            return itr;
     
        ListIterator<GraphicsNodeRenderer> listItr = itr.listIterator();
        while (listItr.hasNext()) {
            GraphicsNodeRenderer renderer =listItr.next();
            if(renderer != null){
                GraphicsNode data = ((GraphicsNodeRI)renderer).getData();
                if (childData.equals(data))
                    return renderer;
                if(GraphicNodeUtil.isRecursiveNode(data)){
                    renderer = getChildFromAll(childData, (CompositeGraphicsNodeRenderer) renderer);
                    if(renderer != null)
                        return renderer;
                }
            }
        }
        return null;
    }

    void buildChildRenderer() {
        // Clearing first makes a rebuild replace the earlier children instead of adding to them.
        mChildren.clear();
        invalidateGeometryCache();
        if (getData() != null) {
            List<GraphicsNodeRenderer> list = new ArrayList<GraphicsNodeRenderer>();
            CompositeGraphicsNode parent = (CompositeGraphicsNode) getData();
            Iterator<GraphicsNode> iter = parent.listIterator();
            while (iter.hasNext()) {
                GraphicsNode node = (GraphicsNode) iter.next();
                GraphicsNodeRenderer childRenderer = RendererFactory.newNodeRenderer(node);
                if (childRenderer != null) {
                    list.add(childRenderer);
                    mRenderListener.put(node, childRenderer);
                    // A recursive node gets the shared map and builds its children right away, so
                    // the whole subtree exists after one call.
                    if(GraphicNodeUtil.isRecursiveNode(node)){
                        ((CompositeGraphicsNodeRI)childRenderer).setHashMap(mRenderListener);
                        ((CompositeGraphicsNodeRI)childRenderer).buildChildRenderer();
                    }
                }
            }
            if (list.size() > 0) {
                addRendererNodes(list);
            }
        }
    }

    @Override
    public void setValue(Integer value) {
        this.mValue = value;
    }

}
