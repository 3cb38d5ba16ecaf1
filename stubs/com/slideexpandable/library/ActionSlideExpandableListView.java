/*
 * Stand-in for the repackaged SlideExpandableListView (com.slideexpandable.library, a source
 * library that no registry serves): a ListView whose rows open and close. Tapping a row toggles
 * the part of it with id "expandable" (R.id.expandable; rows without one just take the tap); one
 * row is open at a time, and the state follows the position through view recycling.
 */
package com.slideexpandable.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvivik.pad.R;

public class ActionSlideExpandableListView extends ListView {

	private int mExpandedPosition = -1;

	public ActionSlideExpandableListView(Context context) {
		super(context);
	}

	public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionSlideExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mExpandedPosition = -1;
		super.setAdapter(adapter == null ? null : new ExpandAdapter(adapter));
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		View expandable = view == null ? null : view.findViewById(R.id.expandable);
		if (expandable != null) {
			mExpandedPosition = mExpandedPosition == position ? -1 : position;
			for (int i = 0; i < getChildCount(); i++) {
				View other = getChildAt(i).findViewById(R.id.expandable);
				if (other != null) {
					other.setVisibility(getFirstVisiblePosition() + i == mExpandedPosition ? View.VISIBLE : View.GONE);
				}
			}
		}
		return super.performItemClick(view, position, id);
	}

	/** Hands every call on to the caller's adapter and sets each row's open state. */
	private class ExpandAdapter extends BaseAdapter {

		private final ListAdapter mInner;

		ExpandAdapter(ListAdapter inner) {
			mInner = inner;
		}

		@Override
		public int getCount() {
			return mInner.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mInner.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mInner.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mInner.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return mInner.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return mInner.getItemViewType(position);
		}

		@Override
		public boolean isEnabled(int position) {
			return mInner.isEnabled(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mInner.areAllItemsEnabled();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mInner.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mInner.unregisterDataSetObserver(observer);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInner.getView(position, convertView, parent);
			View expandable = view == null ? null : view.findViewById(R.id.expandable);
			if (expandable != null) {
				expandable.setVisibility(position == mExpandedPosition ? View.VISIBLE : View.GONE);
			}
			return view;
		}
	}
}
