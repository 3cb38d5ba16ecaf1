/*
 * Immutable read-only window [mFrom, mTo) over an array of graphics nodes. The constructors build
 * the window from one node, a collection, or an array range. subSequence produces new windows over
 * the same backing array with shifted bounds. nodeAt reads positions relative to mFrom. The
 * special indexes -1 and -2 reach the element just before and just after the window. toArray hands
 * back the backing array itself when the window covers all of it.
 */
package com.elnovex.eink.data.impl;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.util.EmptyArray;

import java.util.Collection;
import java.util.NoSuchElementException;

public class ArrayNodeSequence implements NodeSequence {

    /**
     * The array constructors keep the caller's array as given, so later writes to it show through
     * this sequence.
     */
    private final GraphicsNode[] mSnapshot;
    private final int mFrom, mTo;

    public ArrayNodeSequence(GraphicsNode node) {
        // A null node gives an empty sequence instead of a one-element array holding null.
        mSnapshot = new GraphicsNode[node != null ? 1 : 0];
        if (node != null)
            mSnapshot[0] = node;
        mFrom = 0;
        mTo = mSnapshot.length;
    }

    public ArrayNodeSequence(Collection<GraphicsNode> collect) {
        mFrom = 0;
        mTo = collect.size();
        mSnapshot = collect.toArray(new GraphicsNode[collect.size()]);
    }

    public ArrayNodeSequence(GraphicsNode[] array) {
        this(array, 0, array == null ? 0 : array.length);
    }

    public ArrayNodeSequence(GraphicsNode[] array, int start, int end) {
        if (array == null) {
            mSnapshot = EmptyArray.GRAPHICS_NODES;
            mFrom = 0;
            mTo = 0;
        } else {
            // Valid ranges satisfy 0 <= start <= end <= length; start == end gives an empty
            // window.
            if (start > end || start < 0 || end > array.length) {
                throw new IllegalArgumentException("start = " + start
                        + ", end = " + end + ", length = " + array.length);
            }
            mSnapshot = array;
            mFrom = start;
            mTo = end;
        }
    }

    @Override
    public GraphicsNode nodeAt(int index) {
        GraphicsNode node = null;
        // -1 yields null when the window starts at 0, and -2 yields null when it ends at the array
        // end. Example: a 5-element array with window [1, 4) gives nodeAt(-1) = element 0 and
        // nodeAt(-2) = element 4.
        if ((mFrom != 0 || index != -1) && (mTo != mSnapshot.length || index != -2)) {
            if (index == -1) {
                node = mSnapshot[mFrom - 1];
            } else {
                if (index == -2) {
                    node = mSnapshot[mTo];
                } else {
                    // Other indexes are relative to the window: with mFrom = 1, index 2 reads
                    // element 3; positions outside [mFrom, mTo) throw NoSuchElementException.
                    index += mFrom;
                    if (index < mFrom || index >= mTo) {
                        throw new NoSuchElementException("index = " + index);
                    }
                    node = mSnapshot[index];
                }
            }
        }

        return node;
    }

    @Override
    public int length() {
        return mTo - mFrom;
    }

    @Override
    public NodeSequence subSequence(int start, int end) {
        // start and end are relative to this window, e.g. window [2, 5) with subSequence(0, 2)
        // gives [2, 4). The constructor checks them only against the whole backing array.
        return new ArrayNodeSequence(mSnapshot, mFrom + start, mFrom + end);
    }

    @Override
    public void getNodes(int start, int end, GraphicsNode[] dest, int destoff) {
        int len = mTo - mFrom;
        // Bounds are checked against the window length, not the backing array.
        if (start > end || start < 0 || end > len) {
            throw new NoSuchElementException("start = " + start + ", end = "
                    + end + ", destoff = " + destoff);
        }
        System.arraycopy(mSnapshot, mFrom + start, dest, destoff, end - start);
    }

    @Override
    public GraphicsNode[] toArray() {
        int size = mTo - mFrom;
        GraphicsNode[] copy;
        if (size <= 0) {
            copy = EmptyArray.GRAPHICS_NODES;
        } else {
            // A full window returns the backing array itself, so writes to the result reach this
            // sequence; partial windows get a fresh copy.
            if (mFrom == 0 && mTo == mSnapshot.length) {
                copy = mSnapshot;
            } else {
                copy = new GraphicsNode[size];
                System.arraycopy(mSnapshot, mFrom, copy, 0, size);
            }
        }
        return copy;
    }

    @Override
    public boolean contains(GraphicsNode node) {
        return indexOf(node) != -1;
    }

    @Override
    public int indexOf(GraphicsNode node) {
        // Nodes match by id with ==, so two distinct objects sharing an id count as the same node.
        for (int i = mFrom; i < mTo; i++) {
            // Nodes match by id, and the result is relative to mFrom.
            if (mSnapshot[i].getId() == node.getId()) {
                return i - mFrom;
            }
        }
        return -1;
    }
}
