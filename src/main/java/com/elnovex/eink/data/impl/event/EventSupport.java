/*
 * Holds a node's capture and normal listener lists and dispatches events over the node tree. The
 * lists are created on first add, so either may be null and every reader checks for that.
 * dispatchEvent first runs capture listeners on each ancestor from the root down, then normal
 * listeners on the target itself, with stopPropagation able to end the walk between nodes.
 */
package com.elnovex.eink.data.impl.event;

import com.elnovex.eink.data.event.Event;
import com.elnovex.eink.data.event.EventListener;
import com.elnovex.eink.data.impl.GraphicsNodeImpl;

/**
 * EventSupport provides support for Event listeners and firing Events. Users of
 * this class can delegate to this class to handle registering
 * EventListeners and firing Event as one may do when implementing an
 * Event target.
 */
public class EventSupport {

	/** List of capture listeners */
    private EventListenerList mCaptureListenerlist = null;

	/** List of normal listeners */
    private EventListenerList mNormalListenerlist = null;

	
	/**
	 * Add an EventListener.
	 */
	public void addEventListener(EventListener evt, boolean capture) {
        if(capture) {
            if(mCaptureListenerlist == null)
                mCaptureListenerlist = new EventListenerList();
        } else {
            if(mNormalListenerlist == null)
                mNormalListenerlist = new EventListenerList();
        }
        EventListenerList list = capture ? mCaptureListenerlist : mNormalListenerlist;
        // Membership is by identity, so adding the same listener twice to one list keeps a single
        // entry.
        if(!list.contains(evt))
        	list.add(evt);
	}

	/**
	 * Remove an EventListener.
	 */
	public void removeEventListener(EventListener evt, boolean capture) {
        // Does nothing when the list was never created.
        if(capture) {
            if(mCaptureListenerlist != null)
                mCaptureListenerlist.remove(evt);
        } else {
            if(mNormalListenerlist != null)
                mNormalListenerlist.remove(evt);
        }
	}

    /**
     * Get event listeners.
     */
    public EventListenerList getEventListeners(boolean capture) {
        // Returns null if no listener of that kind was ever added.
        EventListenerList el = capture ? mCaptureListenerlist : mNormalListenerlist;
        return el;
    }

    public boolean isEmptyEventListener() {
        // Lists are created lazily, so a missing list counts as empty
        return ((mCaptureListenerlist == null || mCaptureListenerlist.size() == 0)
                && (mNormalListenerlist == null || mNormalListenerlist.size() == 0));
    }
	
    /**
     * Fire an Event.
     */
    public static void dispatchEvent(GraphicsNodeImpl target, Event e) {
        // The event must be an AbstractEvent or the cast throws; a null event passes the cast and
        // is then ignored.
        AbstractEvent evt = (AbstractEvent) e;
        if (evt == null)
            return;

        evt.setTarget(target);
        // Clears any stop flag left from an earlier dispatch of the same event object.
        evt.stopPropagation(false);

        GraphicsNodeImpl[] ancestor = getAncestors(target);
        for (int i = 0; i < ancestor.length; i++) {
            // Checked before each ancestor, so a listener that stops propagation on one ancestor
            // keeps all deeper ancestors and the target from being reached.
            if (evt.getStopPropagation())
                break;

            GraphicsNodeImpl node = ancestor[i];
            evt.setCurrentTarget(node);

            fireEventListeners(node, evt, true);
        }

        // The target gets only its normal listeners; its own capture listeners are not called, and
        // nothing bubbles back up to ancestors.
        if (!evt.getStopPropagation()) {
            evt.setCurrentTarget(target);
            fireEventListeners(target, evt, false);
        }
    }

    private static void fireEventListeners(GraphicsNodeImpl node, Event evt,
            boolean capture) {
    	EventSupport support = node.getEventSupport();
    	if (support == null)
    		return;
    	
        EventListenerList list = support.getEventListeners(capture);
        if (list == null)
            return;

        // The array is rebuilt rather than changed when the list is modified, so listeners added
        // or removed during this loop do not affect it.
        EventListener[] els = list.getEventListeners();
        if (els == null)
            return;

        for (int j = 0; j < els.length; ++j)
            try {
                els[j].handleEvent(evt);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        return;
    }

    /**
     * Counts ancestors first, then fills the array from its end, so index 0 is the root and the
     * last slot is the direct parent; for target C under B under A the result is [A, B], and a
     * node with no parent gives an empty array.
     */
    private static GraphicsNodeImpl[] getAncestors(GraphicsNodeImpl node) {
        GraphicsNodeImpl parent = node.getParent();
        int nancestors = 0;
        for (GraphicsNodeImpl n = parent; n != null; n = n.getParent())
            nancestors++;

        GraphicsNodeImpl[] ancestors = new GraphicsNodeImpl[nancestors];
        for (int i = nancestors - 1; i >= 0; --i) {
            ancestors[i] = parent;
            parent = parent.getParent();
        }

        return ancestors;
    }
}
