/*
 * Connects a document tree of graphics nodes to a parallel tree of renderers and draws it, either
 * straight onto a canvas or through an optional cache. setInkData builds the renderer tree,
 * registers each renderer against its node in a shared map, and listens for tree events. Each
 * event updates the affected renderers, runs prepareDraw, and unions the affected area into a
 * dirty rectangle that onInvalidate forwards to the cache or the listener. A view matrix maps
 * document coordinates to view coordinates and is changed by move, rotate and scale. Export
 * methods render a chosen region into a bitmap or a PNG file.
 */
package com.elnovex.eink.renderer.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.elnovex.cache.Cache;
import com.elnovex.cache.impl.CacheFactory;
import com.elnovex.eink.data.CanvasGraphicsNode;
import com.elnovex.eink.data.CompositeGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.data.draft.ParagraphNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.data.event.AttributeEvent;
import com.elnovex.eink.data.event.BeforeChangedEvent;
import com.elnovex.eink.data.event.Event;
import com.elnovex.eink.data.event.EventListener;
import com.elnovex.eink.data.event.EventTarget;
import com.elnovex.eink.data.event.MutationEvent;
import com.elnovex.eink.data.impl.CanvasGraphicsNodeImpl;
import com.elnovex.eink.data.impl.event.MutationEventImpl;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;
import com.elnovex.eink.renderer.InkRenderer;
import com.elnovex.eink.renderer.LayoutInfo;
import com.elnovex.eink.renderer.OnInvalidateListener;
import com.elnovex.eink.renderer.Selection;
import com.elnovex.eink.style.InkPaint;
import com.elnovex.util.NotImplementedException;
import com.elnovex.utils.latest.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class InkRenderImpl implements InkRenderer{
	private Cache mCache;
	protected RootGraphicsNode mNodeTree;
	private OnInvalidateListener mInvlidateListener;
	private RootGraphicsNodeRI mRendererTree;
	/**
	 * Maps each graphics node to its renderer; buildRenderer hands this map to the root renderer,
	 * and every lookup in this class reads it.
	 */
	private HashMap<GraphicsNode, GraphicsNodeRenderer> mRenderElements = new HashMap<GraphicsNode, GraphicsNodeRenderer>();
	private InkPaint mDrawPaint = new InkPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Paint used only during an export armed by setExportDrawTransform; it is swapped in for
	 * mDrawPaint for one exportBitmap call.
	 */
	private InkPaint mExportDrawPaint = new InkPaint(Paint.ANTI_ALIAS_FLAG);

	private Matrix mViewTransform = new Matrix();//将文档坐标系中的点转为视图坐标系中的点
	private Matrix mDocTransform = new Matrix();//将视图坐标系中的点转为文档坐标系中的点
	private Matrix mExportTransform = new Matrix();
	private Matrix mExportViewTransform = new Matrix();
	private int mViewWidth = 0;
	private int mViewHeight = 0;
	
	private boolean isExportBitmap = false;
	/**
	 * Holds the export paint's previous density so exportBitmap can restore it once the export is
	 * done.
	 */
	private float mPaintDensity = 1.0f;
	/**
	 * Keeps the normal draw paint while the export paint is swapped in.
	 */
	private InkPaint mExportInkPaint;

	private Selection mSelection;

	/**
	 * Sorts each tree event by type, collects a dirty rectangle from the matching handler, and
	 * invalidates only if that rectangle ends up non-empty.
	 */
	private EventListener mCacheEventListener1 = new EventListener(){

		@Override
		public void handleEvent(Event evt) {
			RectF rectf = new RectF();
			switch (evt.getEventType())
			{
				case 1:
				{
					// Set attribute --> set data changed --> invalidate
					AttributeEvent attributeEvent = (AttributeEvent) evt;
					handleAttributeEvent(attributeEvent,rectf);
					break;
				}
				case 5:
				{
					AttributeEvent attributeBatchEvent = (AttributeEvent) evt;
					handleBacthAttributeEvent(attributeBatchEvent,rectf);
					break;
				}
				case 2:{
					MutationEvent muEvent = (MutationEvent) evt;
					handleMutationEvent(muEvent,rectf);
					break;
				}
				case 4:{
					BeforeChangedEvent bcEvent = (BeforeChangedEvent) evt;
					handleBeforeChangedEvent(bcEvent,rectf);
					break;
				}
			}
			Log.print("refresh","Start-- InkRenderer handleEvent event.getType = "+ (int) evt.getEventType()+", rect = "+rectf.toString());
			// Unknown event types and handlers that measure nothing leave the rectangle empty, so
			// nothing is redrawn.
			if(!rectf.isEmpty()){
				onInvalidate(rectf);
			}
		}
	};
	
	private Rect mWindowBound = new Rect();
	private boolean mCacheEnable = true;

	/**
	 * Reuses an existing cache by clearing it, otherwise gets a new one; either way the cache gets
	 * this renderer as its transform and a callback whose draws go through drawRenderer.
	 */
	private void initCache(){
		if(mCache == null){
			mCache = CacheFactory.getInstance(0);
		}else{
			mCache.clear();
		}
		mCache.setTransform(this);
		mCache.setCallback(new Cache.Callback() {
			@Override
			public void onDraw(Canvas canvas) {
				drawRenderer(canvas);
			}
			@Override
			public void onInvalidate(RectF dirty) {
				if(mInvlidateListener != null){
					mInvlidateListener.onInvalidate(dirty);
				}
			}
		});
	}

	/**
	 * Unions the bounds each renderer reports for the given nodes, without the global or view
	 * transform that measure(GraphicsNode, boolean) applies; nodes without a renderer are skipped.
	 */
	private void getNodesBounds(RectF rectf,NodeSequence nodes){
		if (rectf == null || nodes == null) {
			return;
		}

		int size = nodes.length();
		for (int i = 0; i < size; i++) {
			GraphicsNode node = nodes.nodeAt(i);
			GraphicsNodeRenderer renderer = getGraphicsNodeRenderer(node);
			if (renderer != null) {
				RectF tmpRectF = renderer.measure(true, false);
				if(tmpRectF != null){
					rectf.union(tmpRectF);
				}
			}
		}

	}
	private void getNodesBatchBounds(RectF rectf,NodeSequence nodes){
		if (rectf == null || nodes == null) {
			return;
		}
		// Each node is notified first, then prepareDraw runs once for the whole batch. Each node is
		// then measured, or its parent is measured when that parent is not a canvas node.
		int size = nodes.length();
		for (int i = 0; i < size; i++) {
			GraphicsNode node = nodes.nodeAt(i);
			GraphicsNodeRenderer renderer = getGraphicsNodeRenderer(node);
			if (renderer != null) {
				((GraphicsNodeRI) renderer).onGraphicsNodeAttributeChange(node);
			}
		}
		prepareDraw();
		for (int i = 0; i < size; i++) {
			GraphicsNode node = nodes.nodeAt(i);
			GraphicsNodeRenderer renderer = getGraphicsNodeRenderer(node);
			if (renderer != null) {
				GraphicsNode parent = node.getParent();
				// A node whose parent is not a canvas node is measured through that parent, so the
				// whole container is redrawn.
				if(parent != null && !(parent instanceof CanvasGraphicsNodeImpl)){
					node = parent;
				}
				RectF tmpRectF = measure(node, true);
				if(tmpRectF != null){
					rectf.union(tmpRectF);
				}
			}
		}
	}

	/**
	 * Under a canvas parent only the nodes about to change are measured; under any other parent
	 * the whole parent is measured in view coordinates.
	 */
	private void handleBeforeChangedEvent(BeforeChangedEvent bcEvent,RectF rectf){
		GraphicsNode parent = bcEvent.getParent();
		if(parent instanceof CanvasGraphicsNodeImpl){
			NodeSequence bcNodes = bcEvent.getChangingNodes();
			getNodesBounds(rectf, bcNodes);
		}else{
			RectF tempRectF = measure(parent,true);
			if(tempRectF != null){
				rectf.union(tempRectF);
			}
		}
	}

	private void handleBacthAttributeEvent(AttributeEvent attributeEvent,RectF rectf){
		NodeSequence changingNodes = attributeEvent.getChangingNodes();
		if (changingNodes != null) {
			getNodesBatchBounds(rectf,changingNodes);
		}
	}

	/**
	 * The renderer is told of the change and prepareDraw runs before measuring, so the bounds
	 * reflect the new attributes.
	 */
	private void handleAttributeEvent(AttributeEvent attributeEvent,RectF rectf){
		GraphicsNode changeNode = attributeEvent.getChangeNode();
		if (changeNode != null) {
			GraphicsNodeRenderer render = getGraphicsNodeRenderer(changeNode);
			((GraphicsNodeRI) render).onGraphicsNodeAttributeChange(changeNode);
			prepareDraw();
			GraphicsNode parent = changeNode.getParent();
			if(parent != null && !(parent instanceof CanvasGraphicsNodeImpl)){
				changeNode = parent;
			}
			RectF tempRectF = measure(changeNode,true);
			if(tempRectF != null){
				rectf.union(tempRectF);
			}
		}
	}


	/**
	 * Each changed type calls the matching parent-renderer update and prepareDraw; nothing happens
	 * when the parent has no composite renderer.
	 */
	private void handleMutationEvent(MutationEvent muEvent,RectF rectf){
		NodeSequence newNodes = muEvent.getNewChildrenChanged();
		NodeSequence oldNodes = muEvent.getOldChildrenChanged();
		GraphicsNode parentNode = muEvent.getParent();
		CompositeGraphicsNodeRI parentRenderer = getParentRenderer(muEvent);
		switch(muEvent.getChangedType()){
			case 1:{
				if(parentRenderer != null){
					parentRenderer.onGraphicsNodeAppend(newNodes);
					prepareDraw();
					calRefreshBounds(parentNode,parentRenderer, newNodes,rectf);
				}
				break;
			}
			case 2:{
				GraphicsNode referNode = muEvent.getReferenceNode();
				if(parentRenderer != null){
					parentRenderer.onGraphicsNodeInsert(referNode, newNodes);
					prepareDraw();
					calRefreshBounds(parentNode,parentRenderer,newNodes,rectf);
				}
				break;
			}
			case 3:{
				if(parentRenderer != null){
					// Removed nodes are measured before the renderer is told of the removal, so
					// the dirty area covers where they were drawn.
					calRefreshBounds(parentNode,parentRenderer,oldNodes,rectf);
					parentRenderer.onGraphicsNodeRemove(oldNodes);
					prepareDraw();
				}
				break;
			}
			case 4:{
				if(parentRenderer != null){
					// Replacement unions the old nodes' area before the change and the new nodes'
					// area after it.
					calRefreshBounds(parentNode,parentRenderer,oldNodes,rectf);
					parentRenderer.onGraphicsNodeReplace(oldNodes, newNodes);
					prepareDraw();
					calRefreshBounds(parentNode,parentRenderer, newNodes,rectf);
				}
				break;
			}
			case 5:{
				if(parentRenderer != null){
					HashMap<Integer, GraphicsNode> hashNodes = muEvent.getHashNodes();
					parentRenderer.onGraphicsNodeMove(newNodes,hashNodes);
					prepareDraw();
					calRefreshBounds(parentNode,parentRenderer, newNodes,rectf);
				}

				break;
			}
			
		}
	}
	/**
	 * Returns null when the parent has no renderer or its renderer is not composite, which makes
	 * every mutation case skip its work.
	 */
	private CompositeGraphicsNodeRI getParentRenderer(MutationEvent muEvent){
		CompositeGraphicsNode parent = ((MutationEventImpl)muEvent).getParent();
		GraphicsNodeRenderer parentRender = getGraphicsNodeRenderer(parent);
		if(parentRender instanceof CompositeGraphicsNodeRI){
			parentRender = (CompositeGraphicsNodeRI)parentRender;
		}else{
			parentRender = null;
		}

		return (CompositeGraphicsNodeRI) parentRender;
	}

	/**
	 * Maps the renderer's bounds through its global transform, or identity when it has none, then
	 * through the view transform, and unions the result into bounds.
	 */
	private void getParentBounds(RectF bounds, GraphicsNodeRenderer parentRenderer)
	{
		Matrix matrix = getSelection().getNodeGlobalTransform(parentRenderer, false);
		//整个文档的旋转，缩放操作
		if (matrix == null)
		{
			matrix = new Matrix();
		}
		matrix.postConcat(mViewTransform);

		RectF nodeRect = parentRenderer.measure(true, true);
		RectF pBounds = new RectF();
    	if (nodeRect != null)
    	{
    		pBounds.set(nodeRect);
    	}
    	if (matrix != null)
    	{
    		matrix.mapRect(pBounds);
    	}
		bounds.union(pBounds);
	}

	/**
	 * Under a non-canvas parent the dirty area is the parent's whole bounds, taken from the
	 * parent's own parent when it is a ParagraphNode; under a canvas parent only the changed nodes
	 * are measured.
	 */
	private void calRefreshBounds(GraphicsNode parentNode, GraphicsNodeRenderer parentRenderer, NodeSequence changeNodes,RectF rectf){
		if(!(parentNode instanceof CanvasGraphicsNode)){
			if(parentNode instanceof ParagraphNode){
				parentRenderer = parentRenderer.getParent();
			}
			getParentBounds(rectf,parentRenderer);
		}else{
			getNodesBounds(rectf,changeNodes);
		}
	}
	
	@Override
	public void setInkData(RootGraphicsNode data) {
		// Setting the same tree again does nothing; otherwise the listener moves from the old tree
		// to the new one and the renderer map is rebuilt.
		if(data != mNodeTree){
			if(mNodeTree != null){
				((EventTarget)mNodeTree).removeEventListener(mCacheEventListener1, true);
			}
			mRenderElements.clear();
			mNodeTree = data;
			buildRenderer();
			
			if(mNodeTree != null){
				EventTarget target = (EventTarget)mNodeTree;
				target.addEventListener(mCacheEventListener1, true);
			}
			
			// A cache that is on gets reset here, so cached content from the old tree is dropped.
			if(mCacheEnable){
				initCache();
			}
			
		}
	}
	
	@Override
	public void setViewPort(Rect visibleContent) {
		RectF rectF =new RectF(visibleContent);
		Rect rect = new Rect();
		rectF.roundOut(rect);
		// The viewport reaches only the cache; without a cache the call has no effect.
		if(mCache != null){
			mCache.setViewport(rect);
		}

	}


	@Override
	public void setDefaultAttributes(Object[] attributes) {
		mRendererTree.setAttributes(attributes);
	}

	@Override
	public void setCacheSize(int width, int height){
		mViewWidth = width;
		mViewHeight = height;
		// The cache's maximum size is the larger window side, for example 1600 for a 1200 by 1600
		// window; with no cache or an empty window bound, only the view size is stored.
		if(mCache != null && !mWindowBound.isEmpty()){//取窗口宽高中的最大值
			int windowHeight = mWindowBound.height();
			int windowWidth = mWindowBound.width();
			int maxSize = windowHeight > windowWidth ? windowHeight : windowWidth;
			mCache.setMaxSize(maxSize);
			Log.print("test","InkRendererImpl setCacheSize(): width = "+width+" ,height = "+height+" ,windowBound = "+mWindowBound.toString()+" ,maxSize = "+maxSize);
			mCache.setCanvasSize(width, height);
		}
	}

	@Override
	public void setDocSize(int width, int height) {
		// Only a focus node that is a canvas node gets the size.
		GraphicsNode canvasNode = mNodeTree.getFocusNode();
		if(canvasNode instanceof CanvasGraphicsNode){
			((CanvasGraphicsNode)canvasNode).setCanvasSize(width, height);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// With a cache, drawing goes through the cache, whose callback reaches drawRenderer;
		// without one, the view transform is applied here, and save and restore leave the caller's
		// canvas matrix unchanged.
		if(mCache != null){
			mCache.draw(canvas);
		}else if(mRendererTree != null){
			canvas.save();
			canvas.concat(mViewTransform);
			drawRenderer(canvas);
			canvas.restore();
		}
	}

	private void drawRenderer(Canvas canvas){
		// prepareDraw runs before every draw so the root renderer holds the current default paint.
		prepareDraw();
		mRendererTree.draw(canvas);
	}
	
	@Override
	public RectF measure(GraphicsNode node, boolean exact) {
		GraphicsNodeRenderer nodeRenderer = mRenderElements.get(node);
		if (nodeRenderer == null)
		{
			return null;
		}
		Matrix matrix = getSelection().getNodeGlobalTransform(nodeRenderer, false);

		RectF nodeRect = nodeRenderer.measure(true, true);
		RectF pBounds = new RectF();
    	if (nodeRect != null)
    	{
    		pBounds.set(nodeRect);
    	}
    	if (matrix != null)
    	{
    		matrix.mapRect(pBounds);
    	}
    	if (mViewTransform != null)
		{
			mViewTransform.mapRect(pBounds);
		}
		return pBounds;
	}	
	
	@Override
	public Selection getSelection(){
		// Created on first use and then reused.
		if (mSelection == null){
			mSelection = new SelectionImpl(this);
		}
		return mSelection;		
	}

	@Override
	public void setObjectTransform(Matrix objectTransform) {
	}

	@Override
	public void getObjectTransform(Matrix objectTransform) {
		throw new NotImplementedException();
	}


	@Override
	public void getViewTransform(Matrix viewTransform) {
		viewTransform.set(mViewTransform);
	}

	@Override
	public void getDocTransform(Matrix docTransform) {
		// The inverse is worked out again on each call; if the view matrix cannot be inverted,
		// invert returns false and the previous inverse stays.
		mViewTransform.invert(mDocTransform);
		docTransform.set(mDocTransform);
	}

	@Override
	public void setViewTransform(Matrix viewTransform) {
		mViewTransform.set(viewTransform);
		// The selection is cleared because its cached coordinates depend on the view matrix.
		if(mSelection != null){
			((SelectionImpl)mSelection).clear(); // 选择区域框旋转过后，要重新计算它的坐标
		}
		Log.print("refresh","setViewTransform() viewTransform = "+viewTransform.toString());
	}

	@Override
	public void setExportTransform(Matrix viewTransform) {
		mExportTransform.set(viewTransform);
		Log.print("refresh","setExportTransform() viewTransform = "+viewTransform.toString());
	}
	
	@Override
	public void move(float offsetX, float offsetY) {

		Log.v("InkView","InkRenderImpl.........move...offsetX = "+offsetX+", offsetY = "+offsetY);
		if (offsetX != 0 || offsetY != 0)
		{
			// postTranslate applies the offset in view space, after the existing transform.
			mViewTransform.postTranslate(offsetX, offsetY);
			setViewTransform(mViewTransform);
			Log.v("InkView","InkRenderImpl.........move...onInvalidate");
			onInvalidate(null);
		}

	}

	@Override
	public void rotate(float degrees, float x, float y) {
		if (degrees != 0)
		{
			mViewTransform.postRotate(degrees, x, y);
			setViewTransform(mViewTransform);
			onInvalidate(null);
		}

	}


	@Override
	public void scale(float scaleX, float scaleY) {
		scale(scaleX, scaleY, true);
	}

	@Override
	public void scale(float scaleX, float scaleY,
			boolean applyOnPenWidth) {
		if (applyOnPenWidth)
		{
			// preScale applies the scale in document space, before the existing transform; when
			// applyOnPenWidth is false the call changes nothing.
			mViewTransform.preScale(scaleX, scaleY);
			setViewTransform(mViewTransform);			
			onInvalidate(null) ;
		}
	}

	@Override
	public void dispose() {
		if(mNodeTree != null){
			((EventTarget)mNodeTree).removeEventListener(mCacheEventListener1, true);
		}
		// The listener is removed first so no event reaches a renderer map that has already been
		// cleared.
		mRenderElements.clear();
		mNodeTree = null;
		if(mCache != null){
			mCache.dispose();
			mCache = null;
		}
		
	}

	@Override
	public void setOnInvalidateListener(
			OnInvalidateListener onInvalidateListener) {
		mInvlidateListener = onInvalidateListener;
	}

	@Override
	public void prepareDraw(){
		if(mRendererTree != null){
			// The default paint is set before each prepare because exportBitmap may have swapped
			// mDrawPaint.
			mRendererTree.setDefaultInkPaint(mDrawPaint);
			mRendererTree.prepareDraw();
		}

	}

	@Override
	public void setCache(Cache cache) {
		// A null cache is ignored, so this method cannot turn caching off.
		if(cache != null){
			mCache = cache;
		}

	}
	
	/**
	 * Returns null when the node has no renderer or no outline; otherwise returns a new path
	 * mapped through the node's global transform, if it has one, and then the view transform.
	 */
	@Override
	public Path getOutline(GraphicsNode node){
		GraphicsNodeRenderer nodeRenderer = mRenderElements.get(node);
		if (nodeRenderer == null)
		{
			return null;
		}

		Matrix matrix = getSelection().getNodeGlobalTransform(nodeRenderer, false);
		Path path = nodeRenderer.getOutline();
		Path dest = new Path();

		if (matrix == null)
		{
			if(path == null){
				return null;
			}
			path.transform(mViewTransform, dest);
		}
		else
		{
			if(path == null){
				return null;
			}
			path.transform(matrix, dest);
			dest.transform(mViewTransform);
		}
		return dest;
	}


	@Override
	public GraphicsNodeRenderer newGraphicsNodeRenderer(GraphicsNode element) {
	    return RendererFactory.newNodeRenderer(element );
	}
	
	RootGraphicsNodeRI getRendererTree(){
		return mRendererTree;
	}
	
	/**
	 * The root renderer is registered first, and the same map is handed to it before
	 * buildChildRenderer builds the renderers below it.
	 */
	protected void buildRenderer(){
		if (mNodeTree != null) {
			GraphicsNodeRenderer renderer = newGraphicsNodeRenderer(mNodeTree);
			mRenderElements.put(mNodeTree, renderer);
			mRendererTree = (RootGraphicsNodeRI)renderer;
			mRendererTree.setHashMap(mRenderElements);
			mRendererTree.buildChildRenderer();
		}
	}

	// Helper method.
	@Override
	public GraphicsNodeRenderer getGraphicsNodeRenderer(GraphicsNode node){
		return mRenderElements.get(node);
	}

	@Override
	public void setGraphicsNodeValue(GraphicsNode parentNode, NodeSequence nodes,
			Integer state) {
		mRendererTree.onGraphicsNodeSetValue(parentNode, nodes,state);
	}

	@Override
	public void setGraphicsNodeVisible(NodeSequence nodes, Integer visible) {
		mRendererTree.onGraphicsNodeSetVisible(nodes, visible);
	}

	@Override
	public Bitmap exportBitmap(Rect bounds){
		// Exports at one pixel per document unit, using the bounds' own width and height.
		return exportBitmap(bounds, bounds.width(),bounds.height() );
	}
	
	@Override
	public Bitmap exportBitmap(Rect bounds, int width, int height) {
		if(bounds == null || bounds.isEmpty()){
			return null;
		}
		final int exportLeft = bounds.left;
		final int exportRight = bounds.right;
		int exportTop = bounds.top;
		int exportBottom = bounds.bottom;
		
		if(exportRight <= exportLeft || exportBottom <= exportTop){
			return null;
		}
		
		// For bounds 100,50 to 300,150 at 400 by 200, both scales are 2; scaling about (100,50)
		// and then translating by (-100,-50) maps (300,150) to (400,200), the far corner of the
		// bitmap.
		float scalerX =(float) width / (float) (exportRight - exportLeft);
		float scalerY =(float) height / (float) (exportBottom - exportTop);

		Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
           | Paint.FILTER_BITMAP_FLAG));
		c.translate(-exportLeft, -exportTop);
		c.scale(scalerX, scalerY, exportLeft, exportTop);

		// When setExportDrawTransform has armed an export, the export matrix and export paint are
		// used for this one call; otherwise the current view matrix is used.
		if(isExportBitmap){
			mExportViewTransform.set(mExportTransform);
			mExportInkPaint = mDrawPaint;
			mDrawPaint = mExportDrawPaint;
		}else
			mExportViewTransform.set(mViewTransform);
		if(mRendererTree != null){
			c.save();
			c.concat(mExportViewTransform);
			drawRenderer(c);
			c.restore();
		}
		// The flag is reset so the next export uses the view transform again, the export paint
		// gets back its saved density, and the root renderer's default paint returns to the normal
		// paint.
		if(isExportBitmap){
			isExportBitmap = false;
			mExportDrawPaint.setScreenDensity(mPaintDensity);
			mDrawPaint = mExportInkPaint;
			if(mRendererTree != null){
				mRendererTree.setDefaultInkPaint(mDrawPaint);
			}
		}
		return bitmap;
	}

	/**
	 * 此方法中背景色默认是白色
	 */
	@Override
	public boolean exportBitmapToFile(Rect bounds, int width, int height, File file){
		if(bounds == null || bounds.isEmpty()){
			return false;
		}
		final int exportLeft = bounds.left;
		final int exportRight = bounds.right;
		int exportTop = bounds.top;
		int exportBottom = bounds.bottom;
		
		if(exportRight <= exportLeft || exportBottom <= exportTop){
			return false;
		}
		
		float scalerX =(float) width / (float) (exportRight - exportLeft);
		float scalerY =(float) height / (float) (exportBottom - exportTop);

		boolean successful = false;
		Bitmap bitmap = null;
		BufferedOutputStream out = null;
		try {
			bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bitmap);
			c.drawColor(Color.WHITE);
			c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
					| Paint.FILTER_BITMAP_FLAG));
			c.translate(-exportLeft, -exportTop);
			c.scale(scalerX, scalerY, exportLeft, exportTop);

			if (mRendererTree != null) {
				c.save();
				c.concat(mViewTransform);
				drawRenderer(c);
				c.restore();
			}

			out = new BufferedOutputStream(new FileOutputStream(file));

			// The result is whatever compress reports; any exception leaves it false, and the
			// stream is closed and the bitmap recycled in either case.
			successful = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			try{
				if (out != null) {
					out.close();
				}
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		return successful;
	}

	@Override
	public LayoutInfo getLayoutInfo(TextBlockNode textBlockNode) {
		// The renderer found for the text block is cast to LayoutInfo; null when none is
		// registered.
		GraphicsNodeRenderer renderer = getGraphicsNodeRenderer(textBlockNode);
		return renderer == null ? null : (LayoutInfo)renderer;
	}
	@Override
	public void onInvalidate(RectF rect){
		// A null rectangle means the whole view: for a 1000 by 800 view under a 2x view scale, the
		// inverse maps it to 0,0 to 500,400 in document coordinates.
		if(rect == null){
			rect = new RectF(0,0,mViewWidth,mViewHeight);
			getDocTransform(mDocTransform);
			mDocTransform.mapRect(rect);
		}
		if(mCache != null){
			mCache.invalidate(rect);
		}else{
			mInvlidateListener.onInvalidate(rect);
		}

	}

	@Override
	public void setWindowBound(Rect bound) {
		// The caller's Rect is kept as given, so later changes to it are seen by setCacheSize.
		mWindowBound = bound;
		
	}

	@Override
	public void setCacheEnable(boolean cacheEnable) {
		mCacheEnable = cacheEnable;
		// Turning caching off disposes the cache, so draw falls back to direct rendering; turning
		// it on creates or clears one.
		if(!cacheEnable){
			if(mCache != null){
				mCache.dispose();
			}
			mCache = null;
		}else{
			initCache();
		}
		
	}
	
	@Override
	public void setScreenDensity(float screenDensity){
		float[] matrixValue = new float[9];
		mViewTransform.getValues(matrixValue);
		// The hypotenuse of MSCALE_X and MSKEW_Y is the view's scale even under rotation; density
		// 2 under a 2x view rotated 90 degrees gives 0 and 2, so the density becomes 2 / 2 = 1.
		screenDensity /= (float) Math.hypot(matrixValue[Matrix.MSCALE_X], matrixValue[Matrix.MSKEW_Y]);
		mDrawPaint.setScreenDensity(screenDensity);
	}

	@Override
	public void setExportDrawTransform(float screenDensity) {
		float[] matrixValue = new float[9];
		mExportTransform.getValues(matrixValue);
		screenDensity /= (float) Math.hypot(matrixValue[Matrix.MSCALE_X], matrixValue[Matrix.MSKEW_Y]);
		// The export paint's current density is saved for exportBitmap to restore, and the flag
		// arms the next export only.
		mPaintDensity = mExportDrawPaint.getScreenDensity();
		mExportDrawPaint.setScreenDensity(screenDensity);
		isExportBitmap = true;
	}
	
}
