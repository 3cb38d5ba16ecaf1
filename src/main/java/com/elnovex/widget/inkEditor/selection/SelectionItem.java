/*
 * Defines the base for the handles drawn around a selection on the ink canvas. Each item holds the
 * canvas it paints on, a compass position fixed at construction, and a style code that can change.
 * Subclasses supply the point, the drawable and the hit test. setPressDownStatus swaps a corner's
 * up/down style and re-registers its drawable with the canvas.
 */
package com.elnovex.widget.inkEditor.selection;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkEditor.canvas.InkCanvas;

public abstract class SelectionItem {
	/**
	 * set item directions
	 * 对齐图标的方位，以笔为中心开始的正方向
	 */
	public static final int NORTH = 0;
	public static final int EAST = 1;
	public static final int SOUTH = 2;
	public static final int WEST = 3;
	/**
	 * Codes 4 to 7 are the corners; only these react in setPressDownStatus, and SelectionResource
	 * has shapes for each of them.
	 */
	public static final int NORTH_EAST = 4;
	public static final int SOUTH_EAST = 5;
	public static final int SOUTH_WEST = 6;
	public static final int NORTH_WEST = 7;
	
	/**
	 * set item style
	 */
	public static final int RESIZE_STYLE = 0x0;
	public static final int RESIZE2D_STYLE = 0x1;
	public static final int ROTATE_STYLE = 0x2;
	public static final int SKEW_STYLE = 0x3;
	public static final int TRANSLATE_STYLE = 0x4;
	
	public static final int EDIT_STYLE = 0x5;
	public static final int NONE_STYLE = 0x6;
	// 以下的不属于SVGSelection的类型，只是动态SVG或者SVG中扩展的特性
	public static final int SELECTION_UP_STYLE = 0x7;
	public static final int SELECTION_DOWN_STYLE = 0x8;
	
	// 特殊情况，仅表示在落笔整体区域
	public static final int AROUND = 0x9;
	public static final int CENTER = 0x8;
	/**
	 * The parent canvas which owns this item
	 */
	protected InkCanvas mCanvas;
	/**
	 * SelectionListener compares this with NORTH_WEST to decide whether a release erases the
	 * selection.
	 */
	public final int mPosition;	// 表示action模式下的方向，如：NORTH,NORTH_EAST,...
	public int mStyle;			// 表示选择笔压下的样式， SELECTION_DOWN_STYLE, SELECTION_UP_STYLE...
	public SelectionItem(InkCanvas canvas, int position, int style) {
		this.mCanvas = canvas;
		this.mPosition = position;
		this.mStyle = style;
	}
	/**
	 * 设置角点的按下/抬起样式
	 */
	public void setPressDownStatus(boolean isDown) {
		// Non-corner positions, such as AROUND, return here without touching the canvas.
		if (mPosition != SOUTH_EAST && mPosition != SOUTH_WEST && mPosition != NORTH_WEST && mPosition != NORTH_EAST){
			return;
		}
		// The listener is removed while mStyle still holds the old value; the drawable returned
		// under the new style is then added to layer 3.
		mCanvas.removePaintListener(getDrawable());
		if(isDown)
		{
			mStyle = SELECTION_DOWN_STYLE;
		}
		else
		{
			mStyle = SELECTION_UP_STYLE;
		}
		mCanvas.addLayerPaintListener(3, getDrawable());
	}
	public abstract void setPoint(float x, float y);
	public abstract void getPoint(Point p);
	public abstract Drawable getDrawable();
	public abstract boolean intersectsItem(float x, float y);
	public GraphicsNode getGraphicsNode() { return null; }
	
	public boolean isPersistent() { return false; }
}
