/*
 * rebuild flattens the adapter into a list of grid cells: each section gets a full row of its own
 * for the header (one HEADER cell, the rest FILLER), and the section's last unfinished row is
 * padded with FILLER cells. WrapperAdapter serves that list to GridView, giving blank spacers for
 * headers and fillers. dispatchDraw then paints the real header views over the header spacers,
 * plus the sticky one at the top. The observer, the column setter and setAdapter all run rebuild,
 * and setSelection and the click listener translate between grid and adapter positions through
 * cells.
 */
package com.calvivik.view.widget.stickygridheaders;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid in sections: each section starts on a new row under its header, which spans the grid's
 * width, and the header of the section at the top stays in sight until the next one pushes it
 * out. Positions given to and reported by the grid are the adapter's own item positions.
 */
public class StickyGridHeadersGridView extends GridView {

	/**
	 * Negative so they can never equal an adapter position, which is 0 or more; they also serve as
	 * item ids of these cells.
	 */
	private static final int HEADER = -1;
	private static final int FILLER = -2;

	private int numColumns = 1;
	private StickyGridHeadersSimpleAdapter delegate;
	/** For each grid cell: the adapter position, or HEADER / FILLER. */
	private final List<Integer> cells = new ArrayList<Integer>();
	/** For each grid cell: the adapter position whose header it belongs to. */
	private final List<Integer> sections = new ArrayList<Integer>();
	private View headerView;
	private final WrapperAdapter wrapper = new WrapperAdapter();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
			wrapper.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			rebuild();
			wrapper.notifyDataSetInvalidated();
		}
	};

	public StickyGridHeadersGridView(Context context) {
		this(context, null);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// Column count from the layout attributes; values below 1, such as GridView.AUTO_FIT
			// (-1), become 1.
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.numColumns });
			numColumns = Math.max(1, a.getInt(0, 1));
			a.recycle();
		}
		super.setNumColumns(numColumns);
	}

	@Override
	public void setNumColumns(int numColumns) {
		this.numColumns = Math.max(1, numColumns);
		super.setNumColumns(this.numColumns);
		// GridView's constructor calls this before this class's fields are set
		if (wrapper != null) {
			rebuild();
			wrapper.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer moves to the new adapter, so only changes of the current one trigger a
		// rebuild.
		if (delegate != null) {
			delegate.unregisterDataSetObserver(observer);
		}
		// An adapter that is not a StickyGridHeadersSimpleAdapter throws ClassCastException here.
		delegate = (StickyGridHeadersSimpleAdapter) adapter;
		if (delegate != null) {
			delegate.registerDataSetObserver(observer);
		}
		rebuild();
		// GridView only ever sees the wrapper, never the given adapter.
		super.setAdapter(delegate == null ? null : wrapper);
	}

	private void rebuild() {
		cells.clear();
		sections.clear();
		if (delegate == null) {
			return;
		}
		int column = 0;
		int section = 0;
		for (int i = 0; i < delegate.getCount(); i++) {
			// A section starts at position 0 and wherever the header id differs from the item
			// before, so equal ids that are not adjacent form separate sections.
			if (i == 0 || delegate.getHeaderId(i) != delegate.getHeaderId(i - 1)) {
				// Pads the unfinished last row of the previous section; these fillers still carry
				// that section, as section changes only below. Trace with 3 columns and ids A, A,
				// B: cells H F F 0 1 F H F F 2.
				while (column != 0) {
					add(FILLER, section);
					column = (column + 1) % numColumns;
				}
				// A section is known by its first adapter position, which is also what
				// getHeaderView receives.
				section = i;
				add(HEADER, section);
				for (int c = 1; c < numColumns; c++) {
					add(FILLER, section);
				}
			}
			add(i, section);
			column = (column + 1) % numColumns;
		}
	}

	private void add(int cell, int section) {
		cells.add(cell);
		sections.add(section);
	}

	private int toGrid(int position) {
		// A linear search; a position not found passes through unchanged as a grid position.
		int index = cells.indexOf(position);
		return index < 0 ? position : index;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(toGrid(position));
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks on header or filler cells are not reported; item clicks are reported with
				// the adapter position.
				if (position < cells.size() && cells.get(position) >= 0) {
					listener.onItemClick(parent, view, cells.get(position), id);
				}
			}
		});
	}

	/** The header view of a section, measured and laid out across the grid's width. */
	private View header(int section) {
		// One header view serves every header: each call rebinds and measures it again, so a
		// returned view is valid only until the next call.
		headerView = delegate.getHeaderView(section, headerView, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		headerView.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
		return headerView;
	}

	private void drawHeader(Canvas canvas, int section, int top) {
		View view = header(section);
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		view.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (delegate == null || cells.isEmpty() || getChildCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		// Top of the highest header cell still below the grid's top edge; it pushes the sticky
		// header up.
		int nextHeaderTop = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			int position = first + i;
			// Each visible header spacer gets the real header drawn over it at the same top.
			if (position < cells.size() && cells.get(position) == HEADER) {
				int top = getChildAt(i).getTop();
				drawHeader(canvas, sections.get(position), top);
				if (top > 0 && top < nextHeaderTop) {
					nextHeaderTop = top;
				}
			}
		}
		View firstChild = getChildAt(0);
		// The sticky header is skipped only when the first visible cell is itself a header not yet
		// scrolled above the top. Its top is min(0, nextHeaderTop - height): with height 40 and
		// the next header at 25 it sits at -15, pushed up; with the next at 300 it sits at 0.
		if (first < cells.size() && !(cells.get(first) == HEADER && firstChild.getTop() >= 0)) {
			int height = header(sections.get(first)).getMeasuredHeight();
			int top = Math.min(0, nextHeaderTop - height);
			drawHeader(canvas, sections.get(first), top);
		}
	}

	private class WrapperAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cells.size();
		}

		@Override
		public Object getItem(int position) {
			int cell = cells.get(position);
			// Header and filler cells have no item.
			return cell >= 0 ? delegate.getItem(cell) : null;
		}

		@Override
		public long getItemId(int position) {
			int cell = cells.get(position);
			// Header and filler cells report their marker, -1 or -2, as id.
			return cell >= 0 ? delegate.getItemId(cell) : cell;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Together with isEnabled, header and filler cells can be neither selected nor
			// clicked.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return cells.get(position) >= 0;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types after the adapter's own, header spacer and filler spacer, so
			// recycling never hands an item view to a spacer or the reverse.
			return delegate.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			int cell = cells.get(position);
			if (cell == HEADER) {
				return delegate.getViewTypeCount();
			}
			if (cell == FILLER) {
				return delegate.getViewTypeCount() + 1;
			}
			return delegate.getItemViewType(cell);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int cell = cells.get(position);
			if (cell >= 0) {
				return delegate.getView(cell, convertView, parent);
			}
			// Header and filler cells get a plain View; a header spacer is as tall as the measured
			// header, so the header row leaves room for it, and a filler has height 0.
			View space = convertView != null ? convertView : new View(getContext());
			int height = cell == HEADER ? header(sections.get(position)).getMeasuredHeight() : 0;
			// The simple name resolves to AbsListView.LayoutParams, the kind the grid's children
			// need.
			space.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
			return space;
		}
	}
}
