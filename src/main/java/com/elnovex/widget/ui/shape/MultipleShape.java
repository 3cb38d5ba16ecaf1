/*
 * Treats a group of graphics nodes as one selectable shape: it builds the corner handles and
 * surrounding bound item, and turns a drag on each handle into a transform matrix. The shared
 * action painter shows the group in one of two ways. Below mShowBitNum nodes it draws the combined
 * outline path directly. At or above that count it draws a bitmap that LoadBitmapTask prepares in
 * the background from the same outline. getOutline and that task both use mOutlinePath, which is
 * rebuilt on every call.
 */
package com.elnovex.widget.ui.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.renderer.InkRenderer;
import com.elnovex.widget.InkView;
import com.elnovex.widget.ui.ShapeUI;
import com.elnovex.widget.ui.painter.DefaultActionPainter;
import com.elnovex.widget.ui.painter.ShapeActionPainter;

import java.util.HashMap;
import java.util.HashSet;

public class MultipleShape extends AbstractShape {
	
    /**
     * Scratch rectangle reused by getResizeTransform so a drag does not allocate a new RectF per
     * move.
     */
    private RectF mTmpRectF = new RectF();
    /**
     * Single path that getOutline rewinds and refills; callers receive this same object, so its
     * contents change on the next getOutline call.
     */
    private Path mOutlinePath = new Path();
    
    public MultipleShape(ShapeUI ui) {
        super(ui);
    }

    /**
     * @hide
     */
    @Override
    public HashSet<SelectionItem> getSelectionItems() {
    	// Handles and the bound item are laid out around the current selected bounds, with the
    	// stroke width scaled by painterDensity.
    	RectF area = getSelectedBound();
    	// draw selection actions
        DefaultActionPainter painter = new DefaultActionPainter();
        painter.init(area, null);
        painter.setViewTransform(mViewTransform);
        painter.setColor(lineColor);
        painter.setWidth(strokeWidth * painterDensity);
        
        HashSet<SelectionItem> items = new HashSet<SelectionItem>();
        HashMap<Integer, Drawable> resources = mItemDrawableController.getSelectionItemDrawables();

        // draw selection items
        DrawableSelectionItem northwestItem = createDrawableSelectionItem(SelectionItem.NORTH_WEST, painter, resources, true);
        DrawableSelectionItem southeastItem = createDrawableSelectionItem(SelectionItem.SOUTH_EAST, painter, resources, true);
        DrawableSelectionItem southwestItem = createDrawableSelectionItem(SelectionItem.SOUTH_WEST, painter, resources, true);
        DrawableSelectionItem northeastItem = createDrawableSelectionItem(SelectionItem.NORTH_EAST, painter, resources, true);
        
        items.add(northwestItem);
        items.add(southeastItem);
        items.add(southwestItem);
        items.add(northeastItem);
        
        BoundSelectionItem aroundItem = new BoundSelectionItem(painter);
        items.add(aroundItem);
        return items;
    }

	@Override
	public void initActionPainter() {
		mActionsPainter.init(selectRectF, null);
		if(mActionsPainter instanceof ShapeActionPainter){
			// Groups at or above the threshold switch the painter to bitmap mode and pass the
			// viewport; smaller groups hand it the live outline path instead.
			if(mNodes.length >= mShowBitNum ){
				setShapeViewPort();
				((ShapeActionPainter)mActionsPainter).setShowType(true);
			}else{
				Path shape = getOutline();
				((ShapeActionPainter)mActionsPainter).setShowType(false);
				((ShapeActionPainter)mActionsPainter).setShape(shape);
			}
		}
	}
	
	@Override
	protected Matrix measureActionMatrix(SelectionItem item, PointF firstPoint, PointF lastPoint) {
		Matrix matrix = null;
		RectF bounds = null;
		// Handle roles: south-east resizes, south-west rotates, north-east and the body translate
		// by the drag delta, and north-west returns an identity matrix; any other position returns
		// null.
		switch (item.mPosition) {
		case SelectionItem.SOUTH_EAST:
			bounds = getSelectedBound();
			matrix = getResizeTransform(bounds, item,firstPoint, lastPoint);
			break;
		case SelectionItem.SOUTH_WEST:
			bounds = getSelectedBound();
			matrix = getRotationTransform(bounds, firstPoint, lastPoint);
			break;
		case SelectionItem.NORTH_EAST:
		case SelectionItem.AROUND: {
			matrix = new Matrix();
			matrix.setTranslate(lastPoint.x - firstPoint.x, lastPoint.y - firstPoint.y);
		}
			break;
		case SelectionItem.NORTH_WEST:{
			matrix = new Matrix();
			matrix.setScale(1, 1);
		}
			break;
		default:
		}
		return matrix;
	}
	
	/**
	 * Moves only the right and bottom edges by the drag delta and maps the old bounds onto the new
	 * ones. For example, bounds (0,0,100,50) dragged from (100,50) to (130,40) give (0,0,130,40),
	 * a scale of 1.3 in x and 0.8 in y.
	 */
	private Matrix getResizeTransform(RectF bounds, SelectionItem item, PointF firstPoint, PointF secondPoint) {
		 RectF b = mTmpRectF;
	        b.set(bounds);
	        b.right += (secondPoint.x - firstPoint.x);
	        b.bottom += (secondPoint.y - firstPoint.y);
	        
	        // Clamps the width to 5 so the target rectangle never flips or collapses; dragging
	        // that right edge to -10 yields right = 5.
	        if (b.right <= b.left) {
	            b.right = b.left + 5;
	        }
	        
	        if (b.bottom <= b.top) {
	            b.bottom = b.top + 5;
	        }
	        Matrix ret = new Matrix();
			ret.setRectToRect(bounds, b, Matrix.ScaleToFit.FILL);
			return ret;
	}
	
	private Path getOutline(){
		mOutlinePath.rewind();
		InkView view = mUI.getInkView();
		// Without an InkView the path stays empty after the rewind.
		if (view != null){
			InkRenderer ir = view.getInkEditor().getInkRenderer();
			for (GraphicsNode node : mNodes){
				Path outline = ir.getOutline(node);
				if (outline != null){
					mOutlinePath.addPath(outline);
				}
			}
		}
		
		return mOutlinePath;
	}
	
	@Override
	public void setViewPort(Rect viewport){
		// Copies the values, so later changes to the caller's Rect do not affect mViewPort.
		mViewPort.set(viewport);
	}
	
	public void setShapeViewPort(){
		if(mNodes.length >= mShowBitNum ){
			((ShapeActionPainter)mActionsPainter).setShowView(mViewPort);
		}
	}
	
	@Override
	public void clearShapeBitmap(){
		if(mLoadBitmapTask != null){
			// Cancelling stops a pending load from calling setShapeBitmap on a painter that is
			// being recycled, because AsyncTask skips onPostExecute for cancelled tasks.
			mLoadBitmapTask.cancel(true);
		}
		if(mActionsPainter != null){
			((ShapeActionPainter)mActionsPainter).setShapeRecycle();
		}
	}
	
	@Override
	public void resetShapeBitmap(){
		// Small or empty groups are drawn from the outline, so no bitmap is rebuilt for them.
		if(mNodes == null || mNodes.length < mShowBitNum) return;
		 setShapeViewPort();
		if(mActionsPainter != null){
			((ShapeActionPainter)mActionsPainter).setShowType(true);
		}
		setShapeBitmap();
	}
	
	private LoadBitmapTask mLoadBitmapTask;
	public void setShapeBitmap(){
		if(mNodes.length < mShowBitNum) return;
		// Only the latest load may finish; a running task is cancelled before its replacement
		// starts.
		if(mLoadBitmapTask != null){
			mLoadBitmapTask.cancel(true);
			mLoadBitmapTask = null;
		}
		mLoadBitmapTask = new LoadBitmapTask();
		mLoadBitmapTask.execute();
	}
	
	public class LoadBitmapTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread; the painter renders the outline into its bitmap here, and
			// onPostExecute then tells it to use the result on the UI thread.
			Path shape = getOutline();
			((ShapeActionPainter)mActionsPainter).prepareShapeBitmap(shape);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			((ShapeActionPainter)mActionsPainter).setShapeBitmap(null, true);
		}
		
	}
	
}
