package com.calvivik.pad.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies item views to a wheel. cachedView may be reused instead of inflating a new view.
 * getEmptyItem supplies the view for positions with no item. Registered observers are to be told
 * when the data behind getItemsCount and getItem changes.
 */
public interface WheelViewAdapter {

    /**
     * Gets items count.
     *
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Gets a wheel item by index.
     *
     * @param index          the item index
     * @param cachedView     the old view for reusing if possible
     * @param parentContainer the parent view that this item is going to be attached to
     * @return the wheel item View
     */
    View getItem(int index, View cachedView, ViewGroup parentContainer);

    /**
     * Gets a View that is displayed when the wheel scrolls to an empty item
     * position.
     *
     * @param cachedView     the old view for reusing if possible
     * @param parentContainer the parent view that this item is going to be attached to
     * @return an empty placeholder View
     */
    View getEmptyItem(View cachedView, ViewGroup parentContainer);

    /**
     * Register an observer that is called when changes happen to the data used
     * by this adapter.
     *
     * @param observer the observer to be registered
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this
     * adapter via registerDataSetObserver(DataSetObserver).
     *
     * @param observer the observer to be unregistered
     */
    void unregisterDataSetObserver(DataSetObserver observer);

}
