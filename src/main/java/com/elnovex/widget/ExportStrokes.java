/*
 * Wraps a Strokes object as ExportData and carries a transform, a color and a width alongside it.
 * The renderer is either supplied directly or built lazily as an outline of the strokes. The
 * transform stays null until setTransform is called. Color defaults to black and width to 1.
 */
package com.elnovex.widget;

import android.graphics.Color;
import android.graphics.Matrix;

import com.elnovex.epen.Strokes;
import com.elnovex.epen.StrokesFactory;

public final class ExportStrokes implements ExportData {

	private Matrix mMatrix;
	
	private float mWidth = 1.0F;

	private int mColor = Color.BLACK;
	
	private final Strokes mData;
	
	private Object mRenderer;

	public ExportStrokes(Strokes source) {
		mData = source;
	}

	@Override
	public Object getData() {
		return mData;
	}

	/**
	 * Builds an outline renderer from the strokes on first use,
	 * unless one has been set.
	 */
	@Override
	public Object getRenderer() {
		if (mRenderer == null) {
			StrokesFactory sf = StrokesFactory.getInstance();
			// The width is pushed into the factory just before the outline is built. A setWidth
			// after the first getRenderer call therefore changes getWidth but not the cached
			// renderer.
			sf.setWidth(mWidth);
			mRenderer = sf.getOutline(mData);
		}
		return mRenderer;
	}

	@Override
	public Matrix getTransform() {
		return mMatrix;
	}

	@Override
	public int getColor() {
		return mColor;
	}

	@Override
	public float getWidth() {
		return mWidth;
	}

	public void setRenderer(Object renderer) {
		mRenderer = renderer;
	}
	
	public void setTransform(Matrix matrix) {
		mMatrix = matrix;
	}
	
	public void setColor(int color) {
		mColor = color;
	}
	
	public void setWidth(float width) {
		mWidth = width;
	}
}
