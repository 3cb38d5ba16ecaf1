/*
 * Leaf node holding the Bitmap to display and a public Value; both are plain references, set and
 * read without copying.
 */
package com.elnovex.eink.data.impl;

import android.graphics.Bitmap;

import com.elnovex.dom.Value;
import com.elnovex.eink.data.ImageNode;

/**
 * ImageNode实现，保存用于显示的位图
 */
public class ImageNodeImpl extends GraphicsNodeImpl implements ImageNode {

	private Bitmap mBitmap;

	public Value mValue;

	@Override
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}

}
