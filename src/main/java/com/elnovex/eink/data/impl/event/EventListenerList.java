package com.elnovex.eink.data.impl.event;

import com.elnovex.eink.data.event.EventListener;

/**
 * An <code>EventListenerList</code> manages a linked list of
 * <code>EventListener</code>'s.
 */
public class EventListenerList {
    
	/** 
     * The number of <code>EventListener</code>'s in the list.
     */
	protected int mSize = 0;

	/**
     * The entry point to the linked list of <code>EventListener</code>'s.
     */
	protected Entry mFirst = null;

	/**
     * The value of the mListeners field after the last time
     * <code>getEventListeners</code> was called.
     */
	protected EventListener[] mListeners = null;

	/**
     * The <code>Entry</code> class represents the node in the
     * linked list of <code>EventListener</code>'s.
     */
	private static class Entry {
		EventListener mEvent;

		Entry mNext;

		public Entry(EventListener event, Entry next) {
			mEvent = event;
			mNext = next;
		}
	}

	/**
     * Returns an array containg all of the <code>EventListener</code>'s in
     * the list, or null if the list is empty.  This method returns the same
     * array as long as no changes are made to the list.
     */
	public EventListener[] getEventListeners() {
		// An empty list gives null rather than an empty array, so callers must check for null.
		if (mFirst == null)
			return null;

		// The cached array is shared by every caller until add or remove clears it, so writing
		// into it changes what later calls return.
		if (mListeners != null)
			return mListeners;

		// Order is newest first because add prepends: adding A and then B gives [B, A].
		mListeners = new EventListener[mSize];
		Entry e = mFirst;
		for (int i = 0; i < mSize; i++) {
			mListeners[i] = e.mEvent;
			e = e.mNext;
		}

		return mListeners;
	}

	/**
     * Adds a <code>EventListener<code> to the front of the list.
     * Note that the list can contain the same <code>EventListener</code>
     * more than once.
     */
	public void add(EventListener event) {
		// Prepends without a duplicate check, so the same listener may be added twice.
		mFirst = new Entry(event, mFirst);
		mListeners = null;
		mSize++;
	}

	/**
     * If a <code>EventListener</code> is in the list, remove one
     * instance from the list.
     */
	public void remove(EventListener event) {
		if (mFirst == null)
			return;

		// Matches by reference, not equals, and stops at the first match.
		if (mFirst.mEvent == event) {
			mFirst = mFirst.mNext;
			mListeners = null;
			mSize--;
			return;
		}

		Entry e = mFirst;
		Entry next = mFirst.mNext;
		while (next != null) {
			if (next.mEvent == event) {
				e.mNext = next.mNext;
				mListeners = null;
				mSize--;
				return;
			}
			e = next;
			next = next.mNext;
		}
	}

	/**
     * Returns true if the same <code>EventListener</code> instance
     * is in the list.
     */
	public boolean contains(EventListener event) {
		Entry e = mFirst;
		while (e != null) {
			if (event == e.mEvent)
				return true;
			e = e.mNext;
		}

		return false;
	}

	/** 
     * Returns the number of <code>EventListener</code>'s in the list.
     */
	public int size() {
		return mSize;
	}
}
