/*
 * Shared wiring for caches. A cache keeps one renderer and one ink data object, listens to each,
 * and acts as the invalidate handler of the data's graphics tree. Refresh areas are forwarded to
 * the callback.
 */
package com.elnovex.widget.inkBrowser.cache;

import android.graphics.RectF;

import com.elnovex.pennable.content.ink.impl.InkObject;
import com.elnovex.pennable.content.ink.impl.RendererImpl;
import com.elnovex.widget.inkBrowser.gvt.RootGraphicsNode;

abstract class AbstractCache implements Cache {
	protected InkObject mData;
	protected Callback mCallback;
	protected RendererImpl mRendererImpl;

	@Override
	public void setRenderer(RendererImpl renderer) {
		// Swapping renderers moves the listener registration so the cache never listens to two at
		// once; passing the current renderer again changes nothing.
		if (mRendererImpl != renderer) {
			if (mRendererImpl != null) {
				mRendererImpl.removeListener(this);
			}
			mRendererImpl = renderer;
			renderer.addListener(this);
		}
	}

	public void setCanvasSize(int width, int height) {

	}

	@Override
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	public void setData(InkObject data) {
		// Detaches from the old data before attaching, so only the current tree reports
		// invalidations here.
		if (mData != data) {
			detachData();
			mData = data;
			data.addGVTSwitchListener(this);
			RootGraphicsNode sg = data.getGVTTree();
			if (sg != null) {
				sg.setInvalidateHandler(this);
			}
		}
	}

	@Override
	public void dispose() {
		detachData();
		if (mRendererImpl != null) {
			mRendererImpl.removeListener(this);
		}
		mData = null;
		mRendererImpl = null;
		mCallback = null;
	}

	@Override
	public void onSwitchStarted() {
		// Expects setData to have run. The handler is taken off the tree while it is being
		// switched and installed on the new tree at completion, followed by a full invalidate.
		RootGraphicsNode sg = mData.getGVTTree();
		if (sg != null) {
			sg.setInvalidateHandler(null);
		}
	}

	@Override
	public void onSwitchCompleted() {
		RootGraphicsNode sg = mData.getGVTTree();
		if (sg != null) {
			sg.setInvalidateHandler(this);
		}
		invalidate((RectF) null);
	}

	private void detachData() {
		if (mData != null) {
			mData.removeGVTSwitchListener(this);
			RootGraphicsNode sg = mData.getGVTTree();
			if (sg != null) {
				sg.setInvalidateHandler(null);
			}
		}
	}

	protected void refresh(RectF area) {
		if (mCallback != null) {
			mCallback.invalidate(area);
		}
	}

}
