/*
 * Keeps an ordered array of child graphics nodes and exposes it as a java.util.List, so children
 * can be painted, measured, hit-tested and edited through one object. Every insertion, replacement
 * and removal sets the child's parent and root, marks the cached bounds dirty and fires mutation
 * events. The structural edits that pass through remove, clear or ensureCapacity also bump
 * modCount, which is what the list iterators check. Painting visits children first to last, while
 * point hit tests visit them last to first, so the child drawn on top is the one found. Long walks
 * over children poll HaltingThread and give up early when the current work is halted.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.elnovex.util.HaltingThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 *
 * A composite node that contains one or more children.
 *
 */
public class CompositeGraphicsNode extends GraphicsNode implements List {
	private static String TAG = "CompositeGraphicsNode";
    /**
     * The children of this node.
     */
    protected GraphicsNode[] children;

    /**
     * The number of children whtin this group
     */
    protected int count;

    /**
     * To keep track when the children node changed
     */
    protected int modCount;
    /**
     * Bit kept in mDirtyFlags. invalidateGeometryCache sets it and getPrimitiveBounds clears it
     * once it starts rebuilding mPrimitiveBounds.
     */
    private static final int DIRTY_PRIMITIVE_BOUNDS = (1 << 16); 
    /**
     * The primitive bounds of the composite graphics node
     */
    private RectF mPrimitiveBounds;
    /**
     * Scratch rectangles created lazily and reused on every call, so a returned value is
     * overwritten by the next call that uses it.
     */
    private Rect mTempRect;
    private RectF mTempRectF;

    @Override
    public int getNodeType() {
        return 5;
    }

    /**
     * Returns the list of children of this composite.
     */
    public List<GraphicsNode> getChildren() {
        // Returns this node itself rather than a copy, so edits made through the returned list
        // change this node's children directly.
        return this;
    }
    
    /**
     * Counts only non-composite descendants, recursing into composite children. A composite child
     * with no children adds 0, so a child list of one leaf plus one group holding two leaves gives
     * 3.
     */
    public int countLeafNodes() {
        int cnt = 0;
        for (int i = 0; i < count; i++) {
            if (children[i] instanceof CompositeGraphicsNode) {
                CompositeGraphicsNode group = (CompositeGraphicsNode) children[i];
                cnt += group.countLeafNodes();
            }else {
                cnt ++;
            }
        }
        return cnt;
    }
    
    /**
     * Fire a mutation event telling that a node was added
     */
    public void fireNodeAdditionEvent(GraphicsNode node) {
        // Does nothing when no listener is set or notifications are turned off, and the same guard
        // appears in every fire method here.
        if (mEventListener == null || !mNotifyEnable) return;
        
        MutationEvent e = new MutationEvent();
        e.initMutationEvent(this, 0, 0, node);
        mEventListener.onMutation(e);
    }

    /**
     * Fire a mutation event telling that a node was removed
     */
    public void fireNodeRemovalEvent(GraphicsNode node) {
        if (mEventListener == null || !mNotifyEnable) return;
        
        MutationEvent e = new MutationEvent();
        e.initMutationEvent(this, 1, 0, node);
        mEventListener.onMutation(e);
    }
    
    /**
     * Fire a mutation event telling that a node was modified
     */
    public void fireNodeModificationsEvent(GraphicsNode node) {
        if (mEventListener == null || !mNotifyEnable) return;
        
        MutationEvent e = new MutationEvent();
        e.initMutationEvent(this, 2, 0, node);
        mEventListener.onMutation(e);
    }
    
    /**
     * Fire a structure change event, then addition events for the whole subtree
     */
    public void fireChildsStructureChange() {
        // Fires the structure event first and then walks the subtree depth first. Each child gets
        // an addition event before its own children are visited, and each nested composite applies
        // its own listener and notify checks.
        if (mEventListener == null || !mNotifyEnable) return;
        
        // Fire mutation event to tell what happened
        MutationEvent e = new MutationEvent();
        e.initMutationEvent(this, 3, 0, null);
        mEventListener.onMutation(e);
        
        
        for (int i = 0; i < count; i++) {
            this.fireNodeAdditionEvent(children[i]);
            
            if (children[i] instanceof CompositeGraphicsNode) {
                CompositeGraphicsNode subs =
                    (CompositeGraphicsNode) children[i];
                subs.fireChildsStructureChange();
            }
        }
    }

    /**
     * Used internally to invalidate a child
     */
    public final void invalidateChild(GraphicsNode child, RectF dirty) {
    	// Walks up the ancestors, starting with this node. Each one clips the dirty rect in place
    	// and maps it into its parent's space, and the walk ends when a node returns null.
    	CompositeGraphicsNode parent = this;
    	do {
        	parent = parent.invalidateChildInParent(dirty);
        }while (parent != null);
    }
    
    /**
     * Invalidate the dirty area in this node and return the parent
     * to continue with, or null to stop
     */
    public CompositeGraphicsNode invalidateChildInParent(RectF dirty) {
        CompositeGraphicsNode result = null;
        // RectF.intersect only changes dirty when the two rects overlap. An invisible node or a
        // node with no overlap stops the walk, and dirty is then left as it was.
        if (isVisible() && dirty.intersect(getBounds())) {
            if (mTransform != null) {
                // Maps the clipped area through this node's transform so that the parent receives
                // it in its own coordinates.
                mTransform.mapRect(dirty);
            }
            result = mParent;
        }
        return result;
    }
   
    @Override
    public void primitivePaint(Canvas canvas) {
        if (count == 0) return;
        // Paints children in index order, so higher indexes are drawn over lower ones. A halt
        // stops partway through and leaves the canvas partly painted.
        for (int i = 0; i < count; i++) {
            if (HaltingThread.hasBeenHalted()) {
            	break;
            }
            GraphicsNode node = children[i];
            if (node != null) {
            	node.paint(canvas);
            }
        }
    }

    /**
     * Count the amount children you want.
     * @param type a class reference
     */
    public int countChildren(Class type) {
    	int cnt = 0;
        for (int i = 0; i < count; i++) {
        	GraphicsNode node = children[i];
        	// isInstance is false for null, so empty slots are never counted.
        	if (type.isInstance(node)) cnt ++;
        }
        return cnt;
    }
    
    /**
     * get the index of index nodes, when you add extra node between both 
     * nodes, the index will be changed
     * 
     * @param index get the nth node, beginning with 0
     * @param type a type reference
     * @return absolute index
     */
    public int getIndexOf(int index, Class type) {
        // Returns the absolute index of the index-th child matching type, or -1 if there are not
        // that many. For children [A(match), B, C(match)] with index 1, A raises cnt to 1, then C
        // sets offset 2, cnt becomes 2 and 2 is returned.
        int offset = -1;
        int cnt = 0;
        for (int i = 0; i < count; i++) {
            GraphicsNode node = children[i];
            if (type.isInstance(node)) {
            	if (cnt == index) offset = i;
            	cnt ++;
            	if (cnt > index) return offset;
            }
        }
        return offset;
    }
    
    /**
     * get the nth node
     * @param index get the nth node, beginning with 0
     */
    public GraphicsNode getNodeOf(int index, Class type) {
        // Same walk as getIndexOf but returns the node itself. For [A(match), B, C(match)] and
        // index 1 it returns C, and with index 2 it runs off the end and returns null.
        int cnt = 0;
        for (int i = 0; i < count; i++) {
            GraphicsNode node = children[i];
            if (cnt > index) return null;
            if (type.isInstance(node)) {
                if (cnt == index) return node;
                cnt ++;
            }
        }
        return null;
    }
    
    protected void invalidateGeometryCache() {
    	super.invalidateGeometryCache();
        // Besides whatever the superclass clears, this marks the union of children's bounds for
        // rebuilding on the next getPrimitiveBounds call.
        mDirtyFlags |= DIRTY_PRIMITIVE_BOUNDS;
    }
    
    public RectF getPrimitiveBounds() {
    	
    	// An empty group returns a fresh empty rect and does not touch the cache.
    	if (count == 0) return new RectF();
    	if ((mDirtyFlags & DIRTY_PRIMITIVE_BOUNDS) != 0) {
            if (mPrimitiveBounds == null) 
                mPrimitiveBounds = new RectF();
            else 
                mPrimitiveBounds.setEmpty();
            // The flag is cleared before the loop so that an invalidation made while a child
            // computes its bounds can be seen on the next pass.
            mDirtyFlags &= ~DIRTY_PRIMITIVE_BOUNDS;
            for (int i=0; i<count; ++i) {
                RectF ctb = children[i].getTransformedBounds(null);
                if (ctb != null) {
                	// The flag being set again here means the children changed while the union was
                	// being built, so the partial result is dropped and null returned.
                	if ((mDirtyFlags & DIRTY_PRIMITIVE_BOUNDS) != 0) {
                		Log.e(TAG, "The tree was modified when painting");
                		return null;
                	}
                    mPrimitiveBounds.union(ctb);
                }
                // If i & 15 is 0, then i is a multiple of 16.
                if ((i & 15) == 0) {
                    // Polls for a halt only at i = 0, 16, 32 and so on. On a halt the cache is
                    // marked dirty again, so the next call starts over rather than trusting the
                    // partial union.
                    if (HaltingThread.hasBeenHalted()) {
                        invalidateGeometryCache();
                        return null;
                    }
                }
            }
            if (HaltingThread.hasBeenHalted()) {
                invalidateGeometryCache();
                return null;
            }
        }
        // Returns the cached instance itself, so a caller that modifies it changes the cache.
        return mPrimitiveBounds;
    }
    
    /**
     * Return the transformed primitive bounds.
     * This will take each child's primitive bounds and transform
     * the bounds relative to this node.
     *
     * @param txf transform relative to this node.
     */
    public RectF getTransformedPrimitiveBounds(Matrix txf) {
        // The result is the shared scratch RectF, which the next call overwrites, or null when the
        // primitive bounds could not be computed.
        RectF bounds = getTempRectF();
        Matrix t = txf;
        if (mTransform != null) {
            // The caller's matrix is copied before preConcat so that the caller's txf is left
            // unchanged.
            t = new Matrix(txf);
            t.preConcat(mTransform);
        }
        // If the transform includes rotation then we'll need to 
        // union all of the children's transformed primitive bounds.
        // Otherwise we'll just take this node's primitive bounds as it
        // will already include all of the children's bounds.
        if (t == null || t.rectStaysRect()) {
            RectF primitiveBounds = getPrimitiveBounds();
            if (primitiveBounds == null) {
                bounds = null;
            } else if (t == null) {
                bounds.set(primitiveBounds);
            } else {
                // With scale and translate only, mapping the cached union equals the union of the
                // mapped children. For example, a scale of 2 maps the union (0,0,10,10) to
                // (0,0,20,20).
                t.mapRect(bounds, primitiveBounds);
            }
        } else {
            // Under rotation or skew, mapping the union box would enlarge it, so each child is
            // transformed with t and the results are unioned.
            bounds.setEmpty();
            int cnt = count;
            for (int i = 0; i < cnt; i++) {
                RectF ctb = children[i].getTransformedBounds(t);
                if (ctb != null) bounds.union(ctb);
            }
        }
        return bounds;
    }
    
    public RectF getGeometryBounds() {
        // A composite has no geometry of its own.
        return null;
    }

    public RectF getTransformedGeometryBounds(Matrix txf) {
        return null;
    }
   
    /**
     * A composite node has no outline of its own
     */
    public Path getOutline() {
    	return null;
    }

    public GraphicsNode getNode(PointF p, int types) {
        GraphicsNode node = null;
        if (count <= 0 || !isVisible()) return null;
        Region region = getRegion();
        // The point is cut to integers for the region test, so (3.9, 2.1) is tested as (3, 2).
        if (region != null && !region.contains((int) p.x, (int) p.y)) {
            return null;
        }
        // Searches from the last child backward because later children paint over earlier ones, so
        // the first hit is the topmost node.
        for (int i = count - 1; i >= 0; i--) {
            GraphicsNode hitNode = children[i].getNode(p, types);
            if (hitNode != null) {
                node = hitNode;
                break;
            }
        }
        return node;
    }
    
    public GraphicsNode getNodeExceptThat(PointF p, int[] exceptTypes) {
        GraphicsNode node = null;
        if (count <= 0 || !isVisible()) return null;
        Region region = getRegion();
        if (region != null && !region.contains((int) p.x, (int) p.y)) {
            return null;
        }
        for (int i = count - 1; i >= 0; i--) {
            // Same top-down search as getNode, with each child given exceptTypes to skip.
            GraphicsNode hitNode = children[i].getNodeExceptThat(p, exceptTypes);
            if (hitNode != null) {
                node = hitNode;
                break;
            }
        }
        return node;
    }
    
    public void getNodesEntirelyInArea(RectF area, ArrayList<GraphicsNode> nodes) {
        if (count <= 0) return;
        RectF bounds = getGlobalBounds();
        if (bounds != null) {
            // A group whose global bounds miss the area contributes nothing. A group with null
            // bounds is not pruned and always recurses into its children.
            if (!RectF.intersects(area, bounds)) return;
            // No need to recurse any more
            if (area.contains(bounds)) {
                getAllNodes(nodes);
                return;
            }
        }
        for (int i = 0; i < count; i++) {
            children[i].getNodesEntirelyInArea(area, nodes);
        }
    }

    public void getNodesMostlyInArea(RectF area, ArrayList<GraphicsNode> nodes) {
        if (count <= 0) return;
        RectF bounds = getGlobalBounds();
        if (bounds != null) {
            if (!RectF.intersects(area, bounds)) return;
            // No need to recurse any more
            if (area.contains(bounds)) {
                // A group lying fully inside the area has all its descendants collected at once,
                // with no per-child test.
                getAllNodes(nodes);
                return;
            }
        }
        for (int i = 0; i < count; i++) {
            children[i].getNodesMostlyInArea(area, nodes);
        }
    }

    public void getIntersectingNodes(Region region, ArrayList<GraphicsNode> nodes) {
        if (count <= 0) return;
        RectF bounds = getGlobalBounds();
        if (bounds != null) {
            Rect tempRect = getTempRect();
            // Rounds the bounds outward to whole pixels, so (0.5, 0.5, 9.2, 9.2) becomes (0, 0,
            // 10, 10), before combining them with the integer Region.
            bounds.roundOut(tempRect);
            Region tempRegion = getTempRegion();
            // Region.op returns false when the intersection is empty, so a group outside the
            // region is skipped along with all its children.
            if (!tempRegion.op(tempRect, region, Region.Op.INTERSECT)) {
                return;
            }
            // No need to recurse any more
            if (region.quickContains(tempRect)) {
                // quickContains may return false even when the rect is inside. In that case the
                // per-child tests below run instead. When it succeeds, every node below is
                // collected through getAllNodes, as the per-child tests would collect them.
                getAllNodes(nodes);
                return;
            }
        }
        for (int i = 0; i < count; i++) {
            children[i].getIntersectingNodes(region, nodes);
        }
    }
    
    protected void getAllNodes(ArrayList<GraphicsNode> nodes) {
        for (int i = 0; i < count; i++) {
            // Each child adds itself or, if it is a group, its own descendants, in index order.
            children[i].getAllNodes(nodes);
        }
    }
    
    private Rect getTempRect() {
        if (mTempRect == null) {
            mTempRect = new Rect();
        }
        return mTempRect;
    }

    private RectF getTempRectF() {
        if (mTempRectF == null) {
            mTempRectF = new RectF();
        }
        return mTempRectF;
    }

    @Override
    protected void setRoot(RootGraphicsNode newRoot) {
        // Pushes the new root down the whole subtree, because composite children run this same
        // override for their own children.
        super.setRoot(newRoot);
        for (int i = 0; i < count; i++) {
            GraphicsNode node = children[i];
            node.setRoot(newRoot);
        }
    }
    
    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public boolean contains(Object node) {
        return indexOf(node) >= 0;
    }

    public Iterator iterator() {
        return new Itr();
    }

    /**
     * Copies only the first count slots, leaving out the unused spare capacity.
     */
    public Object[] toArray() {
        GraphicsNode[] result = new GraphicsNode[count];
        System.arraycopy(children, 0, result, 0, count);
        return result;
    }

    public Object[] toArray(Object[] a) {
        // A new array is made when a is too short, and it is a GraphicsNode array whatever a's
        // runtime type is. When a is longer, the slot just after the last child is set to null.
        if (a.length < count)
            a = new GraphicsNode[count];
        System.arraycopy(children, 0, a, 0, count);
        if (a.length > count)
            a[count] = null;
        return a;
    }

    public Object get(int index) {
        checkRange(index);
        return children[index];
    }

    public Object set(int index, Object o) {
        if (!(o instanceof GraphicsNode))
            throw new IllegalArgumentException(o + " is not a GraphicsNode");

        checkRange(index);
        GraphicsNode node = (GraphicsNode) o;
        // Detaches the node from its current parent first, so a node is never held by two parents.
        if (node.getParent() != null) {
            node.getParent().getChildren().remove(node);
        }
        GraphicsNode oldNode = children[index];
        children[index] = node;
        node.setParent(this);
        // The replaced node loses its parent and root, and listeners then see a removal followed
        // by an addition.
        oldNode.setParent(null);
        node.setRoot(getRoot());
        oldNode.setRoot(null);
        invalidateGeometryCache();
        fireNodeRemovalEvent(oldNode);
        fireNodeAdditionEvent(node);
        return oldNode;
    }

    public boolean add(Object o) {
        if (!(o instanceof GraphicsNode))
            throw new IllegalArgumentException(o + " is not a GraphicsNode");
        GraphicsNode node = (GraphicsNode) o;
        // A node that is already a child is not added twice. Its parent and root are set again and
        // a modification event is fired instead.
        if (tryReplaceGraphicsNode(node))
            return true;
        fireGraphicsNodeChangeStarted(0, node);
        if (node.getParent() != null) {
            node.getParent().getChildren().remove(node);
        }
        // Grows the array before the write, and this also bumps modCount so open iterators will
        // fail.
        ensureCapacity(count + 1);
        children[count++] = node;
        node.setParent(this);
        node.setRoot(getRoot());
        invalidateGeometryCache();
        fireNodeAdditionEvent(node);
        fireGraphicsNodeChangeCompleted();
        return true;
    }

    /**
     * Move a node to the end 
     * (Useful when you want to change the z-order of child nodes)
     * @param node must already be a child node
     */
    public void moveToBack(GraphicsNode node) {
        // Only direct children can be moved, and any other node throws.
        if (node.getParent() != this) {
            throw new IllegalArgumentException(node + " can't move to back");
        }
        
        if (children == null) return;
        for (int index = 0; index < count; index++) {
            if (children[index] == node) {
                // Shifts each later child one slot down and puts the node last, so it paints last
                // and is hit first. For example, [A, B, C] with A moved becomes [B, C, A].
                for (int i = index; i < (count -1); i++) {
                    children[i] = children[i+1];
                }
                children[count-1] = node;
                invalidateGeometryCache();
                fireNodeModificationsEvent(node);
                break;
            }
        }
    }
    
    private boolean tryReplaceGraphicsNode(GraphicsNode node) {
        if (children == null) return false;
        int index = 0;
        for (index = 0; index < count; index++) {
            // Matches by identity, not equals.
            if (children[index] == node){
                fireGraphicsNodeChangeStarted(0, node);
                node.setParent(this);
                node.setRoot(getRoot());
                invalidateGeometryCache();
                fireNodeModificationsEvent(node);
                fireGraphicsNodeChangeCompleted();
                return true;
            }
        }
        return false;
    }
    
    public void add(int index, Object o) {
        if (!(o instanceof GraphicsNode))
            throw new IllegalArgumentException(o + " is not a GraphicsNode");

        // index == count is allowed and appends.
        if (index > count || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index +
                                                ", Size: " + count);
        }

        GraphicsNode node = (GraphicsNode) o;
        fireGraphicsNodeChangeStarted(0, node);
        if (node.getParent() != null) {
            node.getParent().getChildren().remove(node);
        }
        if (index > count) index = count;
        ensureCapacity(count + 1);
        // Opens a gap at index by shifting the tail one slot right. For [A, B, C] with index 1,
        // the shift gives [A, B, B, C] and the write gives [A, X, B, C].
        System.arraycopy(children, index, children, index + 1, count - index);
        children[index] = node;
        count++;
        node.setParent(this);
        node.setRoot(getRoot());
        invalidateGeometryCache();
        fireNodeAdditionEvent(node);
        fireGraphicsNodeChangeCompleted();
    }

    public boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }
    
    public boolean addAll(int index, Collection c) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o) {
        if (children != null) {
            if (!(o instanceof GraphicsNode))
                throw new IllegalArgumentException(o + " is not a GraphicsNode");
            GraphicsNode node = (GraphicsNode)o;
            // The parent check decides membership, and the loop below then finds the slot by
            // identity.
            if (node.getParent() == this) {
                int index = 0;
                while (node != children[index]) index++;
                remove(index);
                return true;
            }
        }
        return false;
    }

    public Object remove(int index) {
        checkRange(index);
        GraphicsNode oldNode = children[index];
        fireGraphicsNodeChangeStarted(1, oldNode);
        modCount++;

        // For count 4 and index 1, two children move one slot left.
        int numMoved = count - index - 1;
        if (numMoved > 0)
            System.arraycopy(children, index + 1, children, index, numMoved);
        children[--count] = null; // Let gc do its work
        // Removing the last child drops the array, so children can be null whenever count is 0.
        // ensureCapacity creates a new array on the next add.
        if (count == 0)
            children = null;
        oldNode.setParent(null);
        oldNode.setRoot(null);
        invalidateGeometryCache();
        fireNodeRemovalEvent(oldNode);
        fireGraphicsNodeChangeCompleted();
        return oldNode;
    }

    public boolean removeAll(Collection c) {
        throw new UnsupportedOperationException();

    }

    public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        modCount++;
        // Fires a removal event for each child before count is reset, so listeners still see the
        // old list during the loop.
        for (int i = 0; i < count; i++) {
            GraphicsNode node = children[i];
            fireGraphicsNodeChangeStarted(1, node);
            node.setParent(null);
            node.setRoot(null);
            //handle removal node event
            fireNodeRemovalEvent(node);
            fireGraphicsNodeChangeCompleted();
        }
        count = 0;
        children = null;
        invalidateGeometryCache();
    }

    public boolean containsAll(Collection c) {
        for (Iterator i = c.iterator(); i.hasNext();) {
            if (!contains(i.next()))
                return false;
        }
        return true;
    }

    public int indexOf(Object node) {
        // A node whose parent is not this is rejected without a scan, so contains only reports
        // direct children found by identity.
        if (node == null || !(node instanceof GraphicsNode) ||
            ((GraphicsNode) node).getParent() != this) {
            return -1;
        } else {
	        int iCount      = count;
	        GraphicsNode [] workList   = children;
	    
	        for (int i = 0; i < iCount; i++) {
	            if (node == workList[i])
	                return i;
	        }
	        return -1;
        }
    }

    public int lastIndexOf(Object node) {
        if (node == null || !(node instanceof GraphicsNode) ||
            ((GraphicsNode) node).getParent() != this)
            return -1;
	    
        int iCount      = count;
        GraphicsNode [] workList   = children;
	    
        // Pre-decrements while scanning, so the first slot checked is count - 1.
        for (int i = iCount; i > 0;) {
            if (node == workList[--i]) {
                return i;
            }
        }
        return -1;
    }

    public ListIterator listIterator() {
        return listIterator(0);
    }

    public ListIterator listIterator(final int index) {
        if (index < 0 || index > count)
            throw new IndexOutOfBoundsException("Index: "+index);

        return new ListItr(index);
    }

    public List subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException();
    }

    private class Itr implements Iterator {
        int cursor = 0;
        int lastRet = -1;
        /**
         * Records modCount when the iterator is made. Any later structural change through another
         * path makes next and remove throw ConcurrentModificationException.
         */
        int expectedModCount = modCount;

        public boolean hasNext() {
            return cursor != count;
        }

        public Object next() {
            try {
                // get throws IndexOutOfBoundsException past the end, and that is turned into
                // NoSuchElementException unless a concurrent change is found first.
                Object next = get(cursor);
                checkForComodification();
                lastRet = cursor++;
                return next;
            } catch(IndexOutOfBoundsException e) {
                checkForComodification();
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            if (lastRet == -1)
                throw new IllegalStateException();
            checkForComodification();

            try {
                CompositeGraphicsNode.this.remove(lastRet);
                // Removing an element before the cursor shifts the rest down, so the cursor steps
                // back to point at the same next element.
                if (lastRet < cursor)
                    cursor--;
                lastRet = -1;
                // Resyncs with modCount, since this removal was made through the iterator itself.
                expectedModCount = modCount;
            } catch(IndexOutOfBoundsException e) {
                throw new ConcurrentModificationException();
            }
        }

        final void checkForComodification() {
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();
        }
    }

    private class ListItr extends Itr implements ListIterator {
        ListItr(int index) {
            super();
            cursor = index;
        }

        public boolean hasPrevious() {
            return cursor != 0;
        }

        public Object previous() {
            try {
                Object previous = get(--cursor);
                checkForComodification();
                // lastRet is set to the returned slot, so a following remove or set acts on the
                // element just returned.
                lastRet = cursor;
                return previous;
            } catch(IndexOutOfBoundsException e) {
                checkForComodification();
                throw new NoSuchElementException();
            }
        }

        public int nextIndex() {
            return cursor;
        }

        public int previousIndex() {
            return cursor-1;
        }

        public void set(Object o) {
            if (lastRet == -1)
                throw new IllegalStateException();
            checkForComodification();

            try {
                CompositeGraphicsNode.this.set(lastRet, o);
                expectedModCount = modCount;
            } catch(IndexOutOfBoundsException e) {
                throw new ConcurrentModificationException();
            }
        }

        public void add(Object o) {
            checkForComodification();

            try {
                // Inserts at the cursor and moves past it, so a following next returns the element
                // after the new one. remove and set are then not allowed until next or previous is
                // called again.
                CompositeGraphicsNode.this.add(cursor++, o);
                lastRet = -1;
                expectedModCount = modCount;
            } catch(IndexOutOfBoundsException e) {
                throw new ConcurrentModificationException();
            }
        }
    }
    
    private void checkRange(int index) {
        if (index >= count || index < 0) {
            throw new IndexOutOfBoundsException("Index: "+index+", Size: "+count);
        }
    }

    public void ensureCapacity(int minCapacity) {
        if (children == null) {
            // A list with no array starts with capacity 4.
            children = new GraphicsNode[4];
        }
        modCount++;
        int oldCapacity = children.length;
        if (minCapacity > oldCapacity) {
            GraphicsNode oldData[] = children;
            // Grows by half plus one, and by more if that is still too small: capacity 4 grows to
            // 7, then 7 grows to 11.
            int newCapacity = (oldCapacity * 3)/2 + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            children = new GraphicsNode[newCapacity];
            System.arraycopy(oldData, 0, children, 0, count);
        }
    }

}
