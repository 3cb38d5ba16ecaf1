/*
 * Builds a tree of nodes, each with an integer name, integer-keyed Value attributes and ordered
 * children. Every child caches its position in its parent's list in mIndex, so removal needs no
 * search. refreshIndices renumbers after every insertion or removal, keeping
 * parent.mChildren.get(child.mIndex) equal to the child. add first detaches the element from any
 * current parent.
 */
package com.elnovex.dom;

import android.util.SparseArray;

import java.util.ArrayList;

public class Element {

    private final ArrayList<Element> mChildren = new ArrayList<Element>();

    private final SparseArray<Value> mValues = new SparseArray<Value>();

    private Element mParent;

    /**
     * Position in the parent's child list; meaningful only while mParent is set.
     */
    private int mIndex;

    private final Document mDocument;

    private final int mName;

    Element(int name, Document doc, Element parent) {
        mDocument = doc;
        mParent = parent;
        mName = name;
    }

    /**
     * Creates a detached node in the same document; it joins the tree through add.
     */
    public Element newElement(int name) {
        return new Element(name, mDocument, null);
    }

    public final int getName() {
        return mName;
    }

    public final Element getParent() {
        return mParent;
    }

    public final Document getDocument() {
        return mDocument;
    }

    public final int size() {
        return mChildren.size();
    }

    public final Element get(int i) {
        return mChildren.get(i);
    }

    final public Element add(Element e) {
        return add(mChildren.size(), e);
    }

    final public Element add(int i, Element e) {
        // The element is removed first, so within the same parent i counts positions after
        // removal: with [a, b, c], add(2, a) gives [b, c, a].
        if (e.mParent != null) {
            final int index = e.mIndex;
            e.mParent.mChildren.remove(index);
            e.mParent.refreshIndices(index); // changes mIndex.
        }

        mChildren.add(i, e);
        e.mParent = this;
        refreshIndices(i); // changes mIndex.
        return e;
    }

    /**
     * Relies on e being a child of this element; its cached mIndex locates it.
     */
    final public Element remove(Element e) {
        final int index = e.mIndex;
        mChildren.remove(index);
        e.mParent = null;
        refreshIndices(index);
        return e;
    }

    public Value getAttribute(int name) {
        return mValues.get(name);
    }

    public void setAttribute(int name, Value value) {
        mValues.put(name, value);
    }

    public final SparseArray<Value> getAttributes() {
        return mValues;
    }

    public void clear() {
        mValues.clear();
        for (int i = 0; i < mChildren.size(); ++i) {
            // Children are detached but keep their own subtrees and attributes.
            mChildren.get(i).mParent = null;
        }
        mChildren.clear();
        mParent = null;
    }

    /**
     * Only positions from start onward change; earlier children keep their indices.
     */
    protected void refreshIndices(int start) {
        final ArrayList<Element> children = mChildren;
        for (int i = start; i < children.size(); ++i) {
            final Element e = children.get(i);
            e.mIndex = i;
        }
    }
}
