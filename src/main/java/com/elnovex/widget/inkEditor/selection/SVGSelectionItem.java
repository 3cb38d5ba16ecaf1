/*
 * Places a selection handle, or the zone around a selection, as a drawable on the ink canvas.
 * Position codes 0 to 7 pin a handle to a corner or edge midpoint of the selection rectangle, and
 * code 9 stands for the zone shape drawn by a lazily built ShapeCanvasPainter. An offset derived
 * from the drawable size links the anchor point used by setPoint and getPoint to the drawable
 * bounds, which intersectsItem also hit-tests.
 */
package com.elnovex.widget.inkEditor.selection;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkEditor.canvas.InkCanvas;
import com.elnovex.widget.inkEditor.canvas.ShapeCanvasPainter;

import java.util.HashMap;
import java.util.HashSet;

public final class SVGSelectionItem extends SelectionItem {
	private SelectionResource mResource;
	private Rect mBounds;
	private int mOffsetX;
	private int mOffsetY;
	private ShapeCanvasPainter mAroundPainter = null;
	private HashSet<GraphicsNode> mSelectedNodes = new HashSet<GraphicsNode>();

	public SVGSelectionItem(InkCanvas canvas, int position, int style) {
		super(canvas, position, style);
		mBounds = new Rect();
		mResource = canvas.getSelection().getSelectionResource();
		Drawable mPointerDrawable = getDrawable();
		// Bounds must be sized before computeOffset runs, since the offsets are fractions of this
		// width and height.
		mBounds.set(0, 0, mPointerDrawable.getIntrinsicWidth(), mPointerDrawable.getIntrinsicHeight());
		computeOffset();
	}

	public void init(HashSet<GraphicsNode> elements, float focusedX, float focusedY) {
		mSelectedNodes.clear();
		mSelectedNodes.addAll(elements);
		setPoint(focusedX, focusedY);

	}

	// Places the item on the anchor of the rectangle that matches its position
	private void setPoint(Rect rect) {
		int x, y;
		// Codes: 0 top centre, 1 right middle, 2 bottom centre, 3 left middle, 4 top-right, 5
		// bottom-right, 6 bottom-left, anything else top-left.
		switch (mPosition) {
		case 0:
			x = (rect.left + rect.right) / 2;
			y = rect.top;
			break;
		case 1:
			x = rect.right;
			y = (rect.bottom + rect.top) / 2;
			break;
		case 2:
			x = (rect.left + rect.right) / 2;
			y = rect.bottom;
			break;
		case 3:
			x = rect.left;
			y = (rect.bottom + rect.top) / 2;
			break;
		case 4:
			x = rect.right;
			y = rect.top;
			break;
		case 5:
			x = rect.right;
			y = rect.bottom;
			break;
		case 6:
			x = rect.left;
			y = rect.bottom;
			break;
		default:
			x = rect.left;
			y = rect.top;
			break;
		}
		setPoint(x, y);

	}

	@Override
	public void setPoint(float x, float y) {
		// Example: a 16 by 16 handle at code 0 has offsets (-8, -16), so an anchor of (100, 50)
		// puts its top-left at (92, 34), centred just above the anchor.
		mBounds.offsetTo(Math.round(x) + mOffsetX, Math.round(y) + mOffsetY);
		Drawable mPointerDrawable = getDrawable();
		// Invalidating both before and after the bounds change reports the old and the new area
		// for redraw.
		mPointerDrawable.invalidateSelf();
		mPointerDrawable.setBounds(mBounds);
		mPointerDrawable.invalidateSelf();
	}

	public void setBounds(RectF bounds) {
		if (mPosition == 9) {
			// The zone's offsets are negative, so this inset enlarges the box: with offsets of -8,
			// each side moves out by 16, and the painter's shape bounds grow by the same amount.
			bounds.roundOut(mBounds);
			mBounds.inset(mOffsetX * 2, mOffsetY * 2);
			ShapeCanvasPainter drawable = (ShapeCanvasPainter) getDrawable();
			drawable.setShapeBounds(bounds.left + mOffsetX * 2, bounds.top + mOffsetY * 2, bounds.right - mOffsetX * 2, bounds.bottom - mOffsetY * 2);
		} else {
			Rect b = new Rect();
			bounds.round(b);
			setPoint(b);
		}
	}

	@Override
	public void getPoint(Point point) {
		// Subtracting the offset undoes setPoint, so top-left (92, 34) gives back the anchor (100,
		// 50).
		point.x = mBounds.left - mOffsetX;
		point.y = mBounds.top - mOffsetY;
	}

	@Override
	public Drawable getDrawable() {
		HashMap<Integer, Drawable> static_drawables = mResource.getOriginalShapes(mCanvas.getContext());
		int index = mResource.getIndex(mStyle, mPosition);
		Drawable res = static_drawables.get(index);
		if (mPosition == 9) {
			// The painter is kept once built, so the shape bounds set by setBounds survive later
			// calls.
			if (mAroundPainter == null) {
				mAroundPainter = new ShapeCanvasPainter();
				mAroundPainter.setShape(Selection.ZONE_GHOST_SHAPE, 0.0F, 0.0F, 10.0F, 10.0F);
				mAroundPainter.setIntrinsicWidth(16);
				mAroundPainter.setIntrinsicHeight(16);
			}
			res = mAroundPainter;
		}
		return res;
	}

	private void computeOffset() {
		int width = mBounds.width();
		int height = mBounds.height();

		switch (mPosition) {
		case 0:
			mOffsetX = -width / 2;
			mOffsetY = -height;
			break;
		case 1:
			mOffsetX = 0;
			mOffsetY = -height / 2;
			break;
		case 2:
			mOffsetX = -width / 2;
			mOffsetY = 0;
			break;
		case 3:
			mOffsetX = -width;
			mOffsetY = -height / 2;
			break;
		case 4:
			mOffsetX = 0;
			mOffsetY = -height;
			break;
		case 6:
			mOffsetX = -width;
			mOffsetY = 0;
			break;
		case 7:
			mOffsetX = -width;
			mOffsetY = -height;
			break;
		case 9:
			mOffsetX = -width / 2;
			mOffsetY = -height / 2;
			break;
		default:
			mOffsetX = 0;
			mOffsetY = 0;
			break;
		}

	}

	@Override
	public boolean intersectsItem(float x, float y) {
		// Coordinates are truncated, so (10.9, 5.2) tests pixel (10, 5).
		return mBounds.contains((int) x, (int) y);
	}
}
