/*
 * Drag-to-reorder grid. The touch handlers record the finger position, and startEditMode uses it
 * to snapshot the pressed cell into a bitmap and hide the real cell. While dragPosition is set,
 * onInterceptTouchEvent claims every event. Each move asks the adapter to shift the dragged item
 * into the cell under the finger, and layoutChildren keeps that slot hidden after the adapter
 * relays out. dispatchDraw paints the snapshot over the children, and an up or a cancel ends the
 * drag and notifies the drop listener.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.calvivik.view.adapter.BaseDynamicGridAdapter;

/**
 * Grid whose cells are reordered by dragging. startEditMode(position), called from a long click,
 * lifts that cell; it follows the finger and the adapter (a BaseDynamicGridAdapter) moves it to
 * each cell it passes. Lifting the finger drops it and tells the OnDropListener.
 * With shouldHold set the grid measures all its rows, so it can sit in a ScrollView.
 */
public class DynamicGridView extends GridView {

	/**
	 * Read on each measure pass, so a change takes effect at the next layout.
	 */
	public boolean shouldHold;
	private OnDropListener onDropListener;
	/**
	 * Adapter position of the lifted cell; INVALID_POSITION means no drag is in progress, which is
	 * all isEditMode tests.
	 */
	private int dragPosition = INVALID_POSITION;
	/**
	 * Snapshot of the lifted cell drawn in dispatchDraw; null when not dragging or when the cell
	 * had zero size.
	 */
	private Bitmap hoverBitmap;
	/**
	 * Last finger position in grid coordinates, updated on down and on move.
	 */
	private float lastX;
	private float lastY;
	/**
	 * Distance from the cell's top-left corner to the finger at lift time, so the snapshot keeps
	 * the same grip. For example, a finger at (150, 90) on a cell at (100, 60) gives an offset of
	 * (50, 30).
	 */
	private float offsetX;
	private float offsetY;
	private final Paint hoverPaint = new Paint();

	public DynamicGridView(Context context) {
		super(context);
	}

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface OnDropListener {
		public void onActionDrop();
	}

	public void setOnDropListener(OnDropListener onDropListener) {
		this.onDropListener = onDropListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (shouldHold) {
			// MAX_VALUE >> 2 is the largest size that fits a MeasureSpec's size bits. AT_MOST with
			// it lets GridView measure every row, so its height is the full content height.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** Lifts the cell at position so that it follows the finger. */
	public void startEditMode(int position) {
		ListAdapter adapter = getAdapter();
		// Positions that cannot be reordered, and adapters of any other type, leave the grid in
		// normal mode.
		if (!(adapter instanceof BaseDynamicGridAdapter) || !((BaseDynamicGridAdapter) adapter).canReorder(position)) {
			return;
		}
		// getChildAt takes a child index, so the adapter position is shifted by the first visible
		// position. An off-screen position gives null and no drag starts.
		View cell = getChildAt(position - getFirstVisiblePosition());
		if (cell == null) {
			return;
		}
		dragPosition = position;
		// Bitmap.createBitmap throws on a zero width or height, so a cell that is not laid out is
		// dragged without a snapshot.
		if (cell.getWidth() > 0 && cell.getHeight() > 0) {
			hoverBitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
			cell.draw(new Canvas(hoverBitmap));
		}
		// lastX and lastY come from the ACTION_DOWN that began the long click, so the offset is
		// where the finger sits within the cell.
		offsetX = lastX - cell.getLeft();
		offsetY = lastY - cell.getTop();
		cell.setVisibility(View.INVISIBLE);
		if (getParent() != null) {
			// Keeps a scrolling parent such as a ScrollView from taking over the drag gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
	}

	private boolean isEditMode() {
		return dragPosition != INVALID_POSITION;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
		}
		// In edit mode every event is routed to onTouchEvent, bypassing the children until the
		// drop.
		return isEditMode() || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				lastX = ev.getX();
				lastY = ev.getY();
				if (isEditMode()) {
					// pointToPosition gives INVALID_POSITION over gaps and padding, and moveTo
					// ignores that value.
					moveTo(pointToPosition((int) lastX, (int) lastY));
					invalidate();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isEditMode()) {
					// A cancel ends the drag the same way as a release, so the listener also hears
					// a drop when the gesture is taken away.
					stopEditMode();
					return true;
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	/** Moves the lifted cell to position, when the adapter lets it go there. */
	private void moveTo(int position) {
		// The cast holds because edit mode only starts with a BaseDynamicGridAdapter.
		BaseDynamicGridAdapter adapter = (BaseDynamicGridAdapter) getAdapter();
		// Nothing happens over the dragged cell itself or over a cell that cannot be reordered, so
		// fixed items stay put.
		if (position == INVALID_POSITION || position == dragPosition || !adapter.canReorder(position)) {
			return;
		}
		// The item moves one step at a time. Dragging from 2 across 3 to 4 calls reorderItems(2,
		// 3) and then reorderItems(3, 4), with dragPosition following the item.
		adapter.reorderItems(dragPosition, position);
		dragPosition = position;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Layout rebinds and reuses child views, so the hidden state is reapplied by position
		// rather than left on the old view.
		if (isEditMode()) {
			showOnlyDragged();
		}
	}

	private void showOnlyDragged() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(getFirstVisiblePosition() + i == dragPosition ? View.INVISIBLE : View.VISIBLE);
		}
	}

	private void stopEditMode() {
		// Cleared first so that isEditMode is already false when the listener runs.
		dragPosition = INVALID_POSITION;
		hoverBitmap = null;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(View.VISIBLE);
		}
		invalidate();
		if (onDropListener != null) {
			onDropListener.onActionDrop();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hoverBitmap != null) {
			// Alpha 200 of 255 makes the floating snapshot slightly see-through.
			hoverPaint.setAlpha(200);
			canvas.drawBitmap(hoverBitmap, lastX - offsetX, lastY - offsetY, hoverPaint);
		}
	}
}
