/*
 * Keeps four ordered lists of Drawables on behalf of an InkView and paints them from bottom to
 * top. It registers the view as each drawable's callback so that invalidateSelf repaints it. It
 * also places child views in the widget at given rectangles and turns float regions into integer
 * invalidations.
 */
package com.elnovex.widget;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class InkCanvas {

	public static final int BOTTOM_LAYER = 0;
	public static final int SELECTION_LAYER = 1;
	public static final int DRAW_LAYER = 2;
	public static final int TOP_LAYER = 3;
	/**
	 * The layer constants equal their array positions, and painting follows this order from first
	 * to last.
	 */
	protected static int[] gLayers = {
			BOTTOM_LAYER,
			SELECTION_LAYER,
			DRAW_LAYER,
			TOP_LAYER
	};

	/**
	 * A scratch rectangle reused by invalidate(l, t, r, b). It is not meant for use from more than
	 * one thread at once.
	 */
	private RectF mTmpRectF = new RectF();

	public Matrix mInvertMatrix = new Matrix();
	public Matrix mViewMatrix = new Matrix();

    private InkView mWidget;
    private ArrayList<Drawable>[] mPaintListeners;
    
    public InkCanvas(InkView widget) {
		mWidget = widget;
		mPaintListeners = new ArrayList[gLayers.length];
		
		mPaintListeners[BOTTOM_LAYER] = new ArrayList<Drawable>();
		mPaintListeners[1] = new ArrayList<Drawable>();
		mPaintListeners[2] = new ArrayList<Drawable>();
		mPaintListeners[3] = new ArrayList<Drawable>();
    }
    
    public InkView getInkView() {
    	return mWidget;
    }
    
    public void clear() {
    	mPaintListeners[0].clear();
    	mPaintListeners[1].clear();
    	mPaintListeners[2].clear();
    	mPaintListeners[3].clear();
    	
    	// Besides emptying every layer, this also removes every child view from the widget.
    	mWidget.removeAllViews();
    }
    
    public void dispose() {
    	mWidget = null;
    }
    
    public void paintComponent(Canvas canvas) {
    	int size = gLayers.length;
    	for (int i = 0; i < size; i++) {
	    	for (Drawable l : mPaintListeners[i]) {
				l.draw(canvas);
			}
		}
    }
    
    /**
     * Returns true as soon as any layer holds at least one drawable.
     */
    public boolean needPaint() {
    	int size = gLayers.length;
    	for (int i = 0; i < size; i++) {
			if (mPaintListeners[i].size() > 0)
				return true;
		}
    	return false;
    }
    
    /**
     * Edges are rounded to the nearest integer and the view is placed by top-left margins. For
     * example, (10.4, 20.6, 110.5, 70.2) becomes a 101 × 49 view at margins 10 and 21.
     */
    public void addView(View view, RectF rect) {
    	Rect r = new Rect();
		rect.round(r);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(r.width(), r.height(), Gravity.LEFT | Gravity.TOP);
		lp.leftMargin = r.left;
		lp.topMargin = r.top;

    	mWidget.addView(view, lp);
	}
	
	public void addView(View view) {
    	mWidget.addView(view);
	}
	
	public void removeView(View view) {
		mWidget.removeView(view);
	}
	
	/**
	 * Duplicates are ignored within one layer, but the same drawable may sit in several layers. An
	 * out-of-range layer index throws, because nothing here catches it.
	 */
	public void addDrawable(int drawLayer, Drawable l) {
		if (l != null) {

			ArrayList<Drawable> plistener = mPaintListeners[drawLayer];
			if (plistener != null) {
				
				if (!plistener.contains(l)) {
					plistener.add(l);
					l.setCallback(mWidget);
				}
			}
			l.invalidateSelf();
		}
	}
	
	public void removeDrawable(Drawable l) {
		if (l != null) {
			// The drawable is invalidated while its callback is still set, so the widget repaints
			// the area it leaves.
			l.invalidateSelf();
			l.setCallback(null);
			try {
				mPaintListeners[BOTTOM_LAYER].remove(l);
				mPaintListeners[1].remove(l);
				mPaintListeners[2].remove(l);
				mPaintListeners[3].remove(l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void removeDrawable(int drawLayer, Drawable l) {
		if (l != null) {
			l.invalidateSelf();
			try {
				// An out-of-range layer is ignored here; the callback is cleared only once no
				// layer holds the drawable.
				mPaintListeners[drawLayer].remove(l);
			} catch (Exception e) {

			}
			boolean painted = false;
			for (ArrayList<Drawable> list : mPaintListeners) {
				painted |= list.contains(l);
			}
			if (!painted) {
				l.setCallback(null);
			}
		}
	}
	
	public void invalidate(float l, float t, float r, float b) {
		mTmpRectF.set(l,t,r,b);
		invalidate(mTmpRectF);
	}

	/**
	 * roundOut expands fractional edges outward so that the whole region is repainted. A null
	 * rectangle invalidates the entire widget.
	 */
	public void invalidate(RectF rectF) {
		if (rectF == null) {
			mWidget.invalidate();
		} else {
			Rect r = new Rect();
			rectF.roundOut(r);
			mWidget.invalidate(r);
		}
	}
}
