/*
 * Leaf node holding pen stroke data together with an outline path and a raw byte buffer, read and
 * written through getters and setters.
 */
package com.elnovex.eink.data.impl;

import android.graphics.Path;

import com.elnovex.eink.data.ShapeNode;
import com.elnovex.epen.Strokes;

public class ShapeNodeImpl extends GraphicsNodeImpl implements ShapeNode {

	protected Strokes mStrokes;

	private Path mOutline;

	private byte[] mIsf;

	@Override
	public void setStrokeData(Strokes strokes) {
		// Reassigns only when a different instance is passed; passing the current one does
		// nothing.
		if (strokes != mStrokes) {
			mStrokes = strokes;
		}
	}

	@Override
	public Strokes getStrokeData() {
		return mStrokes;
	}

	@Override
	public float[] getPoints() {
		return (mStrokes != null) ? mStrokes.getPoints() : null;
	}

	@Override
	public void setOutline(Path path) {
		mOutline = path;
	}

	@Override
	public Path getOutline() {
		return mOutline;
	}

	@Override
	public void setIsf(byte[] isf) {
		mIsf = isf;
	}

	@Override
	public byte[] getIsf() {
		return mIsf;
	}

	@Override
	public ShapeNodeImpl clone() {
		// The strokes are copied, while the outline Path and the byte buffer stay shared with the
		// source.
		ShapeNodeImpl n = (ShapeNodeImpl) super.clone();
		// deep clone for strokes
		n.setStrokeData(new Strokes(mStrokes));
		// 轮廓按浅复制
		n.setOutline(mOutline);
		return n;
	}

}
