/*
 * A long press calls startDrag, which sets dragPosition, snapshots the cell into hoverBitmap and
 * hides the cell. While dragPosition is valid, onInterceptTouchEvent takes every event from the
 * children, and onTouchEvent tracks lastX and lastY. dispatchDraw paints the snapshot under the
 * finger, shifted by the grab offset. When the finger lifts, pointToPosition finds the drop cell,
 * and if it differs from the start, both positions go to the adapter's exchange.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calvivik.view.adapter.DragAdapter;

/**
 * Channel grid whose cells are reordered by dragging: a long press lifts a cell, it follows the
 * finger, and where it is let go the DragAdapter exchanges it into place.
 */
public class DragGrid extends GridView {

	/**
	 * Adapter position of the lifted cell, or INVALID_POSITION when no drag is running.
	 */
	private int dragPosition = INVALID_POSITION;
	private Bitmap hoverBitmap;
	private float lastX;
	private float lastY;
	private float offsetX;
	private float offsetY;
	private final Paint hoverPaint = new Paint();

	public DragGrid(Context context) {
		this(context, null);
	}

	public DragGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				startDrag(view, position);
				return true;
			}
		});
	}

	private void startDrag(View cell, int position) {
		dragPosition = position;
		if (cell.getWidth() > 0 && cell.getHeight() > 0) {
			hoverBitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
			cell.draw(new Canvas(hoverBitmap));
		}
		// lastX and lastY still hold the ACTION_DOWN point, so this is where the finger grabbed
		// the cell; a press at x 130 in a cell whose left edge is 100 gives offsetX 30.
		offsetX = lastX - cell.getLeft();
		offsetY = lastY - cell.getTop();
		cell.setVisibility(View.INVISIBLE);
		if (getParent() != null) {
			// Stops a scrolling parent from taking over the gesture while the cell is being
			// dragged.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
		}
		return dragPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		lastX = ev.getX();
		lastY = ev.getY();
		if (dragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int drop = pointToPosition((int) lastX, (int) lastY);
				int from = dragPosition;
				// Drag state is reset on both lift and cancel, and every child is shown again,
				// including the hidden cell.
				dragPosition = INVALID_POSITION;
				hoverBitmap = null;
				for (int i = 0; i < getChildCount(); i++) {
					getChildAt(i).setVisibility(View.VISIBLE);
				}
				// A cancel, a drop outside any cell, or a drop on the starting cell changes
				// nothing.
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && drop != INVALID_POSITION && drop != from
						&& getAdapter() instanceof DragAdapter) {
					((DragAdapter) getAdapter()).exchange(from, drop);
				}
				invalidate();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hoverBitmap != null) {
			hoverPaint.setAlpha(200);
			canvas.drawBitmap(hoverBitmap, lastX - offsetX, lastY - offsetY, hoverPaint);
		}
	}
}
