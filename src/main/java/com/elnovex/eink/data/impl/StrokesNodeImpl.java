/*
 * Leaf node for one or more pen strokes, keeping the stroke data, their outline path and a raw
 * byte buffer.
 */
package com.elnovex.eink.data.impl;

import android.graphics.Path;

import com.elnovex.eink.data.StrokesNode;
import com.elnovex.epen.Strokes;

public class StrokesNodeImpl extends GraphicsNodeImpl implements StrokesNode {

	protected Strokes mStrokes;

	/**
	 * 一条或多条笔划的轮廓数据
	 */
	private Path mOutline;

	private byte[] mIsf;

	@Override
	public void setStrokeData(Strokes strokes) {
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
		// Returns null when no strokes are set, otherwise whatever the stroke data reports.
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
	public StrokesNodeImpl clone() {
		// Only the strokes are copied; the outline and byte buffer references come over in the
		// shallow field copy and stay shared with the source.
		StrokesNodeImpl n = (StrokesNodeImpl) super.clone();
		// deep clone for strokes
		n.setStrokeData(new Strokes(mStrokes));
		return n;
	}
}
