/*
 * Base for shape tools that react to pen events and that preview and commit translate, resize,
 * rotate and skew actions on selected graphics nodes. Each show method, on its first call, sets up
 * mActionsPainter, registers it as a paint listener on canvas layer 2, sets mInActionMovie and may
 * hide the original node. Later calls only update the painter's position or matrix. The matching
 * validate method removes the painter, shows the node again and returns an UndoRedoAction from
 * applyTransform. That action holds exe and undo runnables that swap the node's transform. Only
 * the first element of each set is used. mTmpPointF and mTmpRectF are scratch objects that later
 * calls overwrite.
 */
package com.elnovex.widget.inkEditor.shapes;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.elnovex.util.Helper;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkEditor.InkContext;
import com.elnovex.widget.inkEditor.canvas.InkCanvas;
import com.elnovex.widget.inkEditor.canvas.ShapeCanvasPainter;
import com.elnovex.widget.inkEditor.selection.SelectionItem;
import com.elnovex.widget.inkEditor.undoRedo.UndoRedoAction;
import com.elnovex.widget.inkEditor.undoRedo.UndoRedoActionList;

import java.util.HashSet;

/**
 * 用于绘制或者操作图形的类的基类. 提供了notify一些线笔事件的接口和一些图形操作, 并且定义了一些图形的常量
 * 
 */

public abstract class AbstractShape {
    
	/** 鼠标按下事件 */
	public static final int DRAWING_MOUSE_PRESSED = 0;
    /** 鼠标抬起事件 */
	public static final int DRAWING_MOUSE_RELEASED = 1;
	/** 鼠标拖动事件 */
	public static final int DRAWING_MOUSE_DRAGGED = 2;
    /** 鼠标移动事件 */
	public static final int DRAWING_MOUSE_MOVED = 3;
	/** 鼠标双击事件 */
	public static final int DRAWING_MOUSE_DOUBLE_CLICK = 4;
	/** 绘图结束事件 */
	public static final int DRAWING_END = 5;
	
	/**
	 * Like the constants above, a state code for notifyDrawingAction.
	 */
	public static final int DRAWING_MOUSE_WITH_ALT = 6;
	/** 形状的最小尺寸 */
    protected final static float SHAPE_MIN_SIZE = 5;
    /** 绘图最小距离 */
    protected static final int MOVE_MIN_DISTANCE = 5;
    /**
     * Returned by getId. Subclasses fill the id and the undo/redo labels below, which are
     * otherwise empty.
     */
    protected String shapeModuleId = "";
    protected InkCanvas mInkCanvas;
    protected ShapeCanvasPainter mActionsPainter;
    protected String mCreateUndoRedoLabel = "";    
    protected String mTranslateUndoRedoLabel = "";
    protected String mResizeUndoRedoLabel = "";
    protected String mRotateUndoRedoLabel = "";
    protected String mSkewUndoRedoLabel = "";    
    protected InkContext mInkContext;  
    protected Path mOutlinePath;
    /**
     * True while mActionsPainter is registered on the canvas. A show method sets it and a validate
     * method clears it.
     */
    protected boolean mInActionMovie = false;
    /**
     * Set once a translate drag exceeds MOVE_MIN_DISTANCE. validateTranslateAction builds an
     * action only if it is set.
     */
    protected boolean mInTransform = false;
    
    /** 
     * This rect will contain current shape outline bounds
     */
    protected RectF mOutlineBounds = new RectF();
    
    /**
     * 用于存放临时数据
     */
    protected PointF mTmpPointF = new PointF();
    protected RectF mTmpRectF = new RectF();

    

    public AbstractShape(InkContext inkContext) {
        mInkContext = inkContext;
        mInkCanvas = inkContext.getInkCanvas();
    }
    
    // Dispose allocated resources.
    public abstract void dispose();
    
    // Reset an edit activity.
    public void resetEdit() {}
    
    public String getId() {
        return shapeModuleId;
    }   
    
    // Indicate the area will be hovering when Pen hover.
    public abstract boolean notifyHoveringAction( MotionEvent event );
    
    // Indicate the Event and drawing status, if it tackled the event, return true.
    public abstract boolean notifyDrawingAction( MotionEvent event, int state );
    
    public abstract boolean isElementTypeSupported( GraphicsNode element );
    
    public void notifyDrawingMode() {
        // Selection mode 1 is set with this shape as the owner.
        mInkContext.getSelectionManager().setSelectionMode(1, this);
    }
    
    public void resetDrawing() {
        // Hands the drawing role back to the context's default shape module.
        mInkContext.getSelectionManager().setDrawingShape(mInkContext.mDefaultShapeModule);
    }
    public int getLevelCount(){
        return 2;
    }

    public HashSet<SelectionItem> getSelectionItems( HashSet<GraphicsNode> elements, int level ) {
        // Returns null by default. Subclasses that offer selection handles override it.
        return null;
    }

    public InkCanvas getInkCanvas() { return mInkCanvas; }
    
    // TODO: Delete this function.  It has been replaced by the SelectionItem
    // version that follows.
    public void showTranslateAction(HashSet<GraphicsNode> elements, PointF startPoint, PointF endPoint) {        
        // Set for presentation layer
        if (!mInActionMovie) {
            // The unclipped painter is placed at mOutlineBounds, which is the base for the
            // position updates below.
            initActionsPainter( elements, false);
            mActionsPainter.setViewTransform(mInkCanvas.mViewMatrix);
            mInkCanvas.addLayerPaintListener(2, mActionsPainter);
            mInActionMovie = true;

            // With the default isOriginalShapeVisible, a null item returns false, so the original
            // node is hidden during the drag.
            if (!isOriginalShapeVisible(null)) {
                mInkCanvas.getSvgBrowser().showShapeNode(elements.iterator().next(), false);
            }
        }
        
        // Update actions position. 
        if (!mInTransform) {
            // A drag must first reach 5 units on either axis. From (0,0) to (3,4) nothing moves,
            // while (6,1) passes and moves the preview by (+6,+1). After that, mInTransform stays
            // true, so smaller moves are followed too.
            if ((Math.abs(endPoint.x - startPoint.x) < MOVE_MIN_DISTANCE)
                    && (Math.abs(endPoint.y - startPoint.y) < MOVE_MIN_DISTANCE)) {
                return;
            }
        }
        mInTransform = true;
        mActionsPainter.setPosition(mOutlineBounds.left + endPoint.x - startPoint.x,
                mOutlineBounds.top + endPoint.y - startPoint.y);
    }
    
    // Initialize the ActionsPainter for the SelectedActionsManager.
    protected void initTranslatePainter( HashSet<GraphicsNode> elements ) {             
        if (mActionsPainter == null) {
            mActionsPainter = new ShapeCanvasPainter();
        }
        
        // Unlike initActionsPainter, this goes through the overridable getOutline.
        GraphicsNode node = elements.iterator().next();
        Path p = getOutline(node);
        p.computeBounds(mOutlineBounds, true);
        mActionsPainter.setShape( p , mOutlineBounds);
        mActionsPainter.setPosition(mOutlineBounds.left, mOutlineBounds.top);
        mActionsPainter.setColor( Color.BLUE);
        mActionsPainter.setStrokeWidth( 1.f );
    }
    
    // Initialize the ActionsPainter for the SelectedActionsManager.
    protected void initActionsPainter( HashSet<GraphicsNode> elements, boolean clipSelection ) {        
        if (mActionsPainter == null) {
            mActionsPainter = new ShapeCanvasPainter();
        }

        Path p;
        GraphicsNode node = elements.iterator().next();
        // The clipped form gives the painter the node's own outline and transform. The other form
        // uses the toolkit outline and its computed bounds, and also fills mOutlineBounds.
        if (clipSelection) {
            p = node.getOutline();
            Matrix mtx = node.getTransform();
            mActionsPainter.setShape( p, mtx );
        } else {
            p = ShapeToolkit.getNodeOutline(node);
            p.computeBounds(mOutlineBounds, true);
            mActionsPainter.setShape( p, mOutlineBounds);
            mActionsPainter.setPosition(mOutlineBounds.left, mOutlineBounds.top);
        }
        
        mActionsPainter.setColor( Color.BLUE);
        mActionsPainter.setStrokeWidth( 1.f );
    }
    
    // Indicate if the original shape should remain displayed while
    // actions are shown.
    protected boolean isOriginalShapeVisible(SelectionItem actionsItem) {
    	return (actionsItem != null);
    }

    public Path getOutline( GraphicsNode element ) {
        return ShapeToolkit.getNodeOutline(element);
    }

    // TODO: Delete this function.  It has been replaced by the SelectionItem
    // version that follows.
    public UndoRedoAction validateTranslateAction( HashSet<GraphicsNode> elements,
            PointF startPoint, PointF endPoint ) {

        if ( mInActionMovie ) {
            // The painter is removed, its shape cleared and the first node shown again before any
            // action is built.
            mInActionMovie = false;
            mInkCanvas.removePaintListener(mActionsPainter);
            mActionsPainter.setShape(null);
            mInkCanvas.getSvgBrowser().showShapeNode( elements.iterator().next(), true );
        }
        
        UndoRedoAction action = null;
        if (mInTransform) {
            mInTransform = false;
            
            // This changes the caller's endPoint in place into the drag delta, so the caller must
            // not reuse it as a position.
            endPoint.offset(-startPoint.x, -startPoint.y);
            action = translate(elements, endPoint);
        }
        return action;
    }

    public void showAction(int index, HashSet<GraphicsNode> elements, SelectionItem selectionItem,
            PointF startPoint, PointF endPoint) {
        GraphicsNode node = elements.iterator().next();
        if (!mInActionMovie) {
            initActionsPainter(elements, true);
            mActionsPainter.setViewTransform(mInkCanvas.mViewMatrix);
            // Set for presentation layer
            mInkCanvas.addLayerPaintListener(2, mActionsPainter);
            mInActionMovie = true;

            // Subclasses may keep the original visible by overriding isOriginalShapeVisible for
            // the given item.
            if (!isOriginalShapeVisible(selectionItem)) {
                mInkCanvas.getSvgBrowser().showShapeNode(node, false);
            }
        }

        // Update actions matrix.
        Matrix matrix = null;
        // Position 4 previews a translation by the raw drag and position 6 a rotation about the
        // bounds center. Position 5 builds a resize matrix in the node's local space and passes it
        // with the true flag, then returns before the plain setTransform call.
        switch (selectionItem.mPosition) {
        case 4:
            matrix = new Matrix();
            matrix.setTranslate(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
            break;
        case 5:
            matrix = getResizeTransform(node, selectionItem, startPoint, endPoint);
            mActionsPainter.setTransform(matrix, true);
            return;
        case 6:
            matrix = getRotationTransform(node, startPoint, endPoint);
            break;
        }
        mActionsPainter.setTransform(matrix);
    }
    
    public UndoRedoAction validateAction(int index, HashSet<GraphicsNode> elements,
            SelectionItem selectionItem, PointF startPoint, PointF endPoint) {
        if (mInActionMovie) {
            mInActionMovie = false;
            mInkCanvas.removePaintListener(mActionsPainter);
            mActionsPainter.setShape(null);
            mInkCanvas.getSvgBrowser().showShapeNode(elements.iterator().next(), true);
        }

        UndoRedoAction undoRedoAction = null;
        // The same positions as in showAction. Resize is committed with preConcat true, so its
        // local-space scale is applied before the node's existing transform. Translate and rotate
        // are post-concatenated after it.
        switch (selectionItem.mPosition) {
            case 4: {
                Matrix matrix = new Matrix();
                matrix.setTranslate(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
                undoRedoAction = transform(elements, matrix, mTranslateUndoRedoLabel);
                break;
            }
            case 5: {
                Matrix matrix = null;
                GraphicsNode node = elements.iterator().next();
                matrix = getResizeTransform(node, selectionItem, startPoint, endPoint);
                undoRedoAction = transform(elements, matrix, mResizeUndoRedoLabel, true);
                break;
            }
            case 6: {
                GraphicsNode node = elements.iterator().next();
                Matrix matrix = getRotationTransform(node, startPoint, endPoint);
                undoRedoAction = transform(elements, matrix, mRotateUndoRedoLabel);
                break;
            }
        }
        return undoRedoAction;
    }
    
    public UndoRedoAction translate( HashSet<GraphicsNode> elements, PointF translation ) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(translation.x, translation.y);
        return transform(elements, matrix, mTranslateUndoRedoLabel);
    }
    
    public UndoRedoAction transform( HashSet<GraphicsNode> elements, Matrix actionMatrix, String undoRedoLabel ) {
        return applyTransform(elements.iterator().next(), actionMatrix, undoRedoLabel, false);
    }
    
    public UndoRedoAction transform( HashSet<GraphicsNode> elements, Matrix actionMatrix, String undoRedoLabel, boolean preConcat) {
        return applyTransform(elements.iterator().next(), actionMatrix, undoRedoLabel, preConcat);
    }
    
    public UndoRedoAction applyTransform( final GraphicsNode element, final Matrix actionTransform, String undoRedoLabel )    {
        return applyTransform( element, actionTransform, undoRedoLabel, false );
    }
    
    // Apply transform to node and return undoRedoAction for performing the action.
    public UndoRedoAction applyTransform( final GraphicsNode element, final Matrix actionTransform, String undoRedoLabel, boolean preConcatMatrix )    {
        
        // Both matrices are copies, so the runnables do not depend on the node's matrix object or
        // on the caller's actionTransform changing later. preConcat gives initial × action and
        // postConcat gives action × initial. This method builds exe and undo but does not run
        // either itself.
        final Matrix initialTransform = new Matrix(element.getTransform());
        final Matrix newTransform = new Matrix(initialTransform);
        if ( preConcatMatrix ) {
            newTransform.preConcat(actionTransform);
        } else {
            newTransform.postConcat(actionTransform);
        }
    
        Runnable exe = new Runnable() {
            @Override
            public void run() {
                element.setTransform(newTransform);
                mInkCanvas.getInk().updateShapeNode(element, 2);
            }
        };
        Runnable undo = new Runnable() {
            @Override
            public void run() {
                element.setTransform(initialTransform);
                mInkCanvas.getInk().updateShapeNode(element, 2);
            }
        };
        HashSet<GraphicsNode> elements = new HashSet<GraphicsNode>();
        elements.add(element);
        UndoRedoAction undoRedoAction = ShapeToolkit.getUndoRedoAction( undoRedoLabel, exe, undo, elements );
        return undoRedoAction;
    }
    
    protected boolean isSquareMode() {
        return false;
    }

    protected Matrix getResizeTransform(RectF bounds, SelectionItem selectionItem, PointF startPoint, PointF endPoint) {
        // Returns a matrix but reuses mTmpRectF for the target rect. The right and bottom edges
        // follow the drag, and each side is clamped to at least 5. Bounds (0,0,100,50) dragged by
        // (+20,−60) give bottom −10, clamped to 5, so the scale is 1.2 × 0.1.
        RectF b = mTmpRectF;
        b.set(bounds);
        b.right += endPoint.x - startPoint.x;
        b.bottom += endPoint.y - startPoint.y;
        int minSize = 5;
        if ( b.right  <= b.left ) b.right  = b.left + minSize;
        if ( b.bottom <= b.top  ) b.bottom = b.top  + minSize;
        Matrix ret = new Matrix();
        ret.setRectToRect(bounds, b, Matrix.ScaleToFit.FILL);
        return ret;
    }
    protected Matrix getResizeTransform(GraphicsNode element, SelectionItem selectionItem, PointF startPoint, PointF endPoint) {
        RectF bounds = element.getPrimitiveBounds();
        Matrix mtx = element.getTransform();
        return getResizeTransform(bounds, mtx, startPoint, endPoint);
    }
    
    /**
     * The four corners of the primitive bounds are mapped through the node's transform. The target
     * T is the mapped bottom-right corner plus the drag delta. The scale pivot stays at the
     * untransformed top-left, which is correct in local space.
     */
    private Matrix getResizeTransform(RectF bounds, Matrix mtx, PointF startpoint, PointF endpoint){  
        PointF leftTop= new PointF(bounds.left, bounds.top);
        PointF rightTop = new PointF(bounds.right, bounds.top);
        PointF leftBottm = new PointF(bounds.left, bounds.bottom);
        PointF rightBottm = new PointF(bounds.right, bounds.bottom);
        if(mtx!=null){
            Helper.transform(mtx, leftTop,leftTop);
            Helper.transform(mtx, rightTop,rightTop);
            Helper.transform(mtx, leftBottm,leftBottm);
            Helper.transform(mtx, rightBottm,rightBottm);
        }
        PointF T = new PointF();
        T.x =rightBottm.x+endpoint.x-startpoint.x ;
        T.y =rightBottm.y+endpoint.y-startpoint.y ;
        return getResizeTransform(bounds.left, bounds.top, leftTop, leftBottm, rightBottm, rightTop, T);
        
        
    }
    /**
     * A, C, H and G are the mapped top-left, bottom-left, top-right and bottom-right corners. w
     * and h are the mapped edge lengths |AH| and |AC|. AT is split into parts along AH and AC, and
     * those are divided by w and h to give the local x and y scales.
     */
    private Matrix getResizeTransform(float sx, float sy, PointF A, PointF C, PointF G,PointF H, PointF T){
        //G 是原始要变换的点坐标,T是变换后的点坐标
        float w=0, h=0;
        w = (float) Math.sqrt((A.x-H.x)*(A.x-H.x)+(A.y-H.y)*(A.y-H.y));
        h = (float) Math.sqrt((A.x-C.x)*(A.x-C.x)+(A.y-C.y)*(A.y-C.y));
        double l=0, q=0, q1=0, q2= 0;//q为AT与Y轴的角度, q1为AC与Y轴的角度, q2为AH与Y轴的角度
        double MfAC=0;            //AT长度的平方
        MfAC = (T.x-A.x)*(T.x-A.x)+(T.y-A.y)*(T.y-A.y);
        l = Math.sqrt(MfAC);
        q = computeYDegree(A, T);
        q1 = computeYDegree(A, C);
        q2 = computeYDegree(A, H);
        // If T's direction q lies outside the wedge between AC (q1) and AH (q2), q is snapped to
        // π/100 inside the nearer edge. The nearer edge is found with the bisector midQ of the
        // outside arc, wrapped past 2π when needed. The second branch handles a wedge that crosses
        // 0, where valid angles are q<q2 or q>q1.
        if(q1 < q2){
            if (!(q < q2 && q > q1)){
                double midQ = (Math.PI*2 - (q2-q1))/2 + q2;
                double d = Math.PI / 100;//扰动量
                if(midQ > 2*Math.PI){
                    midQ -= 2*Math.PI;
                    if(q > midQ && q < q2)
                        q = (q1 + d);
                    else
                        q = (q2 - d);
                }
                else{
                    if(q < midQ && q > q2){
                        q = (q2 - d);
                    }
                    else{
                        q = (q1 + d);
                    }
                }
            }
        }
        else{
            if (q2 < q1){
                if(q < q2 || q > q1){

                }
                else{
                    double midQ = (q1-q2)/2 + q2;
                    double d = Math.PI / 100;//扰动量
                    if(q > midQ)
                        q = (q1 + d);
                    else
                        q = (q2 - d);
                }
            }
        }
        double s1, s2;
        s1 = Math.sin(q - q1);
        s2 = Math.sin(q2 - q);
        // By the sine addition rule s equals sin(q2−q1), so s1 and s2 are the law-of-sines parts
        // of AT along AH and AC. Example with identity transform, bounds (0,0,100,50) and drag
        // (+20,+10): T=(120,60), q1=0, q2=π/2, q≈1.107, l≈134.16. That gives s1≈120/100=1.2 and
        // s2≈60/50=1.2.
        double s = Math.cos(q2 - q) * s1 + s2 * Math.cos(q - q1);
        s1 = l * s1 / s;
        s2 = l * s2 / s;
        s1 /= w;
        s2 /= h;
        Matrix ret = new Matrix();
        ret.setScale((float)s1, (float)s2, sx, sy);
        return ret; 
    }
    /**
     * Angle of AB in [0,2π), measured from the +y axis toward +x, as atan(dx/dy) with quadrant
     * fixes. (1,1) gives π/4, (1,−1) gives 3π/4, (−1,−1) gives 5π/4, (−1,1) gives 7π/4, and dy=0
     * with dx>0 gives π/2 through atan of infinity.
     */
    private double computeYDegree(PointF A, PointF B){
        double q=0;
        q = (B.x-A.x)/(B.y-A.y);
        q = Math.atan(q);
        if(q < 0){
            if(B.y < A.y)
                q += Math.PI;
            else
                q += Math.PI * 2; 
        }
        else{
            if(A.y > B.y)
                q += Math.PI;
        }
        return q;
    }
    
    // Rotate anchor is bounds center;
    protected Matrix getRotationTransform(GraphicsNode element, PointF startPoint, PointF endPoint) {  
        RectF bounds = ShapeToolkit.getNodeGeometryBounds(element);
        return getRotationTransform(bounds, startPoint, endPoint);
    }
    
    // Rotate anchor is bounds center;
    protected Matrix getRotationTransform(RectF bounds, PointF startPoint, PointF endPoint) {
        // The pivot is the geometry-bounds center. The angle swept from startPoint to endPoint
        // around it arrives as a sin/cos pair in x and y.
        PointF centerPoint = getRotationSkewCenterPoint(bounds);
        PointF sincos = ShapeToolkit.getAngleSincos(centerPoint, startPoint, endPoint);
        Matrix af  = new Matrix();
        af.setSinCos(sincos.x, sincos.y, centerPoint.x, centerPoint.y);
        return af;
    }

    // Skew anchor is bounds center;
    protected Matrix getSkewTransform(InkCanvas canvas, GraphicsNode element, PointF startPoint, PointF endPoint, SelectionItem selItem) {
        RectF bounds  = ShapeToolkit.getNodeGeometryBounds(element);
        return getSkewTransform(canvas, bounds, startPoint, endPoint, selItem);
    }
    
    // Skew anchor is bounds center;
    protected Matrix getSkewTransform(InkCanvas canvas, RectF bounds, PointF startPoint, PointF endPoint, SelectionItem selItem) {
        float x = 0.0f;
        float y = 0.0f;
        
        float w = bounds.width();
        float h = bounds.height();
        // Positions 0 and 2 skew horizontally with kx = dx / height, so h=50 and dx=10 give 0.2.
        // Other positions skew vertically with ky = dy / width. Zero-size bounds leave both
        // factors 0, which gives no skew.
        boolean isHorizontal = selItem.mPosition==0 
                || selItem.mPosition==2;
        if ((w > 0) && (h > 0)) {
            if (isHorizontal) {
                x = (float) (endPoint.x - startPoint.x) / h;
            } else {
                y = (float) (endPoint.y - startPoint.y) / w;
            }
        }
        PointF centerPoint = getRotationSkewCenterPoint(bounds);
        Matrix af = new Matrix();
        af.setSkew(x, y, centerPoint.x, centerPoint.y);
        return af;
    }
    
    public PointF getRotationSkewCenterPoint(GraphicsNode element) {
        RectF bounds = ShapeToolkit.getNodeGeometryBounds(element);
        return getRotationSkewCenterPoint(bounds);
    }
    
    public PointF getRotationSkewCenterPoint(RectF bounds) {
        // The result is the shared mTmpPointF, so callers must read it before the next call to
        // this method.
        PointF p = mTmpPointF;
        p.x = (bounds.left + bounds.right) / 2;
        p.y = (bounds.top + bounds.bottom) / 2;
        return p;
    }
    
    /* 
     * 为了实现undo/redo之类的操作能撤销或者重做我们画的图形,
     * 我们要把Undo/Redo操作以ActionList和Action的方式加入undoRedo.
     * 一个ActionList相当于一组Action
     */
    protected GraphicsNode insertShapeElement( GraphicsNode shapeElement ) {
        if ( shapeElement != null ) {
            // exe clears the selection, then updates the node with mode 1, and undo updates it
            // with mode 3. The single action is wrapped in its own action list under
            // mCreateUndoRedoLabel and added to the canvas undo/redo stack. A null element adds
            // nothing and returns null.
            final GraphicsNode node = shapeElement;
            // Execute action
            Runnable exe = new Runnable() {
                @Override
                public void run() {
                    mInkCanvas.getSelection().clearSelection();
                    mInkCanvas.getInk().updateShapeNode(node, 1);
                }
            };
            // Undo action
            Runnable undo = new Runnable() {
                @Override
                public void run() {
                    mInkCanvas.getInk().updateShapeNode(node, 3);
                }
            };

            HashSet<GraphicsNode> elements = new HashSet<GraphicsNode>();
            elements.add(shapeElement);
            UndoRedoAction undoRedoAction = ShapeToolkit.getUndoRedoAction( mCreateUndoRedoLabel, exe, undo, elements );  
            UndoRedoActionList actionlist = new UndoRedoActionList( mCreateUndoRedoLabel, false );
            actionlist.add(undoRedoAction);
            mInkCanvas.getUndoRedo().addActionList(actionlist, false);
        }
        else {
            shapeElement = null;
        }
        return shapeElement;
    }
}
