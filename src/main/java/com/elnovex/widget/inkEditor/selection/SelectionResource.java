/*
 * Builds the handle items for a selection and keeps a lookup of corner handle drawables. The
 * single-node builders create one DefaultActionPainter from the node's primitive bounds, its
 * transform and the canvas view matrix. They share it among all handles and place the corners at
 * the painter's computed points. The multi-node builder places SVGSelectionItem corners directly
 * on the given bounds. Each builder also adds an AROUND item for the area as a whole.
 */
package com.elnovex.widget.inkEditor.selection;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkEditor.canvas.InkCanvas;
import com.elnovex.widget.inkEditor.resource.Res;

import java.util.HashMap;
import java.util.HashSet;

public class SelectionResource {
	private static final int STYLE_SHIFT = 8;
	/**
	 * Packs the style into the bits above 8 and the position into the low bits. For example,
	 * SELECTION_UP_STYLE 7 with NORTH_WEST 7 gives 7 << 8 | 7 = 1799, and SELECTION_DOWN_STYLE 8
	 * with SOUTH_EAST 5 gives 2053. AROUND ignores the style and always yields 9.
	 */
	int getIndex(int style, int position) {
		return ((position != SelectionItem.AROUND ? (style << STYLE_SHIFT) : 0) | position);
	}
	Drawable getShape(Resources res, int id, int orientation) {
		Drawable drawable = res.getDrawable(id);
		
		return drawable;
	}

	private HashMap<Integer, Drawable> shapes;
	/**
	 * The map is built on the first call and cached in the shapes field, so later calls return the
	 * same map. It holds the up and down drawable for each of the four corners, eight entries in
	 * all, and nothing for AROUND.
	 */
	HashMap<Integer, Drawable> getOriginalShapes(Context ctx) {
		
		if (shapes == null) {
			shapes = new HashMap<Integer, Drawable>();
			shapes.put(getIndex(SelectionItem.SELECTION_UP_STYLE, SelectionItem.NORTH_WEST),
					Res.northwest_up);
			shapes.put(getIndex(SelectionItem.SELECTION_DOWN_STYLE, SelectionItem.NORTH_WEST),
					Res.northwest_down);
			shapes.put(getIndex(SelectionItem.SELECTION_UP_STYLE, SelectionItem.SOUTH_EAST),
					Res.southeast_up);
			shapes.put(getIndex(SelectionItem.SELECTION_DOWN_STYLE, SelectionItem.SOUTH_EAST),
					Res.southeast_down);
			shapes.put(getIndex(SelectionItem.SELECTION_UP_STYLE, SelectionItem.SOUTH_WEST),
					Res.southwest_up);
			shapes.put(getIndex(SelectionItem.SELECTION_DOWN_STYLE, SelectionItem.SOUTH_WEST),
					Res.southwest_down);
			shapes.put(getIndex(SelectionItem.SELECTION_DOWN_STYLE, SelectionItem.NORTH_EAST),
					Res.northeast_down);
			shapes.put(getIndex(SelectionItem.SELECTION_UP_STYLE, SelectionItem.NORTH_EAST),
					Res.northeast_up);
		}
		return shapes;
	}
	public HashSet<SelectionItem> getTextBoxSelectionItems(InkCanvas canvas, GraphicsNode gn, RectF bounds) {
		// Items are collected in a HashSet, so callers get no defined order among the handles.
		HashSet<SelectionItem> items = new HashSet<SelectionItem>();

		// Text boxes use a padding of 8, against 5 in getSelectionItems for a single node, and get
		// no south-west handle.
		int padding = 8;

		DefaultActionPainter actionPainter = new DefaultActionPainter(gn);
        actionPainter.init(gn.getPrimitiveBounds(), gn.getTransform(), padding);
        actionPainter.setViewTransform(canvas.mViewMatrix);

        DynamicSVGSelectionItem northWest = new DynamicSVGSelectionItem(canvas, SelectionItem.NORTH_WEST, SelectionItem.SELECTION_UP_STYLE, actionPainter);
        DynamicSVGSelectionItem southEast = new DynamicSVGSelectionItem(canvas, SelectionItem.SOUTH_EAST, SelectionItem.SELECTION_UP_STYLE, actionPainter);
        DynamicSVGSelectionItem northEast = new DynamicSVGSelectionItem(canvas, SelectionItem.NORTH_EAST, SelectionItem.SELECTION_UP_STYLE, actionPainter);

        // One PointF is refilled by each corner getter and passed to that item's init before the
        // next getter overwrites it.
        PointF point = new PointF();
        actionPainter.getLeftTopPoint(point);
        northWest.init(point);
        items.add(northWest);

        actionPainter.getRightBottomPoint(point);
        southEast.init(point);
        items.add(southEast);

        actionPainter.getRightTopPoint(point);
        northEast.init(point);
        items.add(northEast);

        // The AROUND item gets no init point; it is given only the shared painter.
        DynamicSVGSelectionItem around = new DynamicSVGSelectionItem(canvas, SelectionItem.AROUND, SelectionItem.NONE_STYLE, actionPainter);
        items.add(around);

        return items;
	}
	public HashSet<SelectionItem> getSelectionItems(InkCanvas canvas, GraphicsNode gn, RectF bounds) {
		HashSet<SelectionItem> items = new HashSet<SelectionItem>();

		int padding = 5;

		DefaultActionPainter actionPainter = new DefaultActionPainter(gn);
		// All five items share this painter, so each is built from the same node bounds, transform
		// and view matrix.
		actionPainter.init(gn.getPrimitiveBounds(), gn.getTransform(), padding);
        actionPainter.setViewTransform(canvas.mViewMatrix);

		DynamicSVGSelectionItem northWest = new DynamicSVGSelectionItem(canvas, SelectionItem.NORTH_WEST, SelectionItem.SELECTION_UP_STYLE, actionPainter);
		DynamicSVGSelectionItem southEast = new DynamicSVGSelectionItem(canvas, SelectionItem.SOUTH_EAST, SelectionItem.SELECTION_UP_STYLE, actionPainter);
		DynamicSVGSelectionItem southWest = new DynamicSVGSelectionItem(canvas, SelectionItem.SOUTH_WEST, SelectionItem.SELECTION_UP_STYLE, actionPainter);
		DynamicSVGSelectionItem northEast = new DynamicSVGSelectionItem(canvas, SelectionItem.NORTH_EAST, SelectionItem.SELECTION_UP_STYLE, actionPainter);

		PointF point = new PointF();
		actionPainter.getLeftTopPoint(point);
		northWest.init(point);
		items.add(northWest);

		actionPainter.getRightBottomPoint(point);
		southEast.init(point);
		items.add(southEast);

		actionPainter.getLeftBottomPoint(point);
		southWest.init(point);
		items.add(southWest);

		actionPainter.getRightTopPoint(point);
		northEast.init(point);
		items.add(northEast);

		DynamicSVGSelectionItem around = new DynamicSVGSelectionItem(canvas, SelectionItem.AROUND, SelectionItem.NONE_STYLE, actionPainter);
		items.add(around);
		
		return items;
	}
	
	
	/**
	 * Here the corners come straight from bounds (left/top, right/bottom, left/bottom and
	 * right/top), each given the full node set.
	 */
	public HashSet<SelectionItem> getSelectionItems(InkCanvas canvas, HashSet<GraphicsNode> gns, RectF bounds) {
		HashSet<SelectionItem> items = new HashSet<SelectionItem>();

		SVGSelectionItem northWest = new SVGSelectionItem(canvas, SelectionItem.NORTH_WEST, SelectionItem.SELECTION_UP_STYLE);
		SVGSelectionItem southEast = new SVGSelectionItem(canvas, SelectionItem.SOUTH_EAST, SelectionItem.SELECTION_UP_STYLE);
		SVGSelectionItem southWest = new SVGSelectionItem(canvas, SelectionItem.SOUTH_WEST, SelectionItem.SELECTION_UP_STYLE);
		SVGSelectionItem northEast = new SVGSelectionItem(canvas, SelectionItem.NORTH_EAST, SelectionItem.SELECTION_UP_STYLE);
		
		northWest.init(gns, bounds.left, bounds.top);
		
		items.add(northWest);
		southEast.init(gns, bounds.right, bounds.bottom);
		items.add(southEast);
		southWest.init(gns, bounds.left, bounds.bottom);
		items.add(southWest);
		northEast.init(gns, bounds.right, bounds.top);
		items.add(northEast);

		SVGSelectionItem around = new SVGSelectionItem(canvas, SelectionItem.AROUND, SelectionItem.NONE_STYLE);
		// Only the AROUND item receives the whole rectangle.
		around.setBounds(bounds);
		items.add(around);
		
		return items;
	}
}
