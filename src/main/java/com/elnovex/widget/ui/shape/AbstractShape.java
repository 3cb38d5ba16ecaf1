/*
 * Base class for a selection frame on the ink canvas. setElements stores the selected nodes and
 * picks a preview painter. showAction handles each step of a drag and validateAction finishes it.
 * During a drag the real nodes are hidden and the painter previews them with an action matrix.
 * When the drag finishes, the nodes are shown again and the drag becomes an undoable action that
 * rewrites their Transform (or a text block's LayoutRectF) or deletes them. Drag points arrive in
 * view coordinates, are clamped by NodeBoundLimit, and are mapped into document coordinates before
 * subclasses turn them into a matrix in measureActionMatrix. mNodes, mViewTransform and the two
 * gesture flags are shared by all these steps, so setElements must run before any drag.
 */
package com.elnovex.widget.ui.shape;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.elnovex.eink.InkEditor;
import com.elnovex.eink.R;
import com.elnovex.eink.data.Editable;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.data.impl.ArrayNodeSequence;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;
import com.elnovex.eink.renderer.InkRenderer;
import com.elnovex.eink.style.LayoutRectF;
import com.elnovex.eink.style.Transform;
import com.elnovex.eink.util.Helper;
import com.elnovex.eink.util.undoredo.UndoRedo;
import com.elnovex.widget.InkCanvas;
import com.elnovex.widget.InkView;
import com.elnovex.widget.ui.ItemDrawableController;
import com.elnovex.widget.ui.NodeBoundLimit;
import com.elnovex.widget.ui.ShapeUI;
import com.elnovex.widget.ui.painter.ActionPainter;
import com.elnovex.widget.ui.painter.DefaultActionPainter;
import com.elnovex.widget.ui.painter.ShapeActionPainter;
import com.elnovex.widget.ui.painter.SnapshotActionPainter;

import java.util.HashMap;
import java.util.HashSet;

public abstract class AbstractShape {
    private static final int MATRIX_VALUES_SIZE = 9;
    /**
     * Preview painter chosen in setElements: a SnapshotActionPainter for one node, a blue
     * ShapeActionPainter for several.
     */
    protected ActionPainter mActionsPainter;
    protected ItemDrawableController mItemDrawableController;
    protected float painterDensity;
    /**
     * Clamps drag points for the scale and translate handles; it is given the selection in
     * setElements and the view matrix in updateWindowBound.
     */
    private NodeBoundLimit mBoundLimit;
    /**
     * Current selection; replaced by setNodesVisible and by every undo or redo of a transform
     * action with the node array the editor returns.
     */
    protected GraphicsNode[] mNodes;
    protected ShapeUI mUI;

    /**
     * 此标记为，第一次开始显示操作面板，重置mHasMeasure标记
     */
    private boolean mHasStartAction = false;
    /**
     * 检查变换时，需要限制改变中心量
     */
    private boolean mHasMeasure = false;
    /**
     * Item position recorded when a drag preview starts.
     */
    private Point mItemStartPoint = new Point();

    /**
     * Document-to-view matrix copied from the renderer; it is inverted in getDocPointF and
     * refreshed in setElements, setViewMatrix and at the start of each drag.
     */
    protected Matrix mViewTransform = new Matrix();

    protected Rect mViewPort = new Rect();
    protected float strokeWidth = 2.0f;
    protected int lineColor = 0xff888888;
    protected int mShowBitNum = 0x50;

    /**
     * Only the bound limiter and drawable controller exist after construction; the painter and
     * nodes stay null until setElements.
     */
    public AbstractShape(ShapeUI ui) {
        mUI = ui;
        mItemDrawableController = new ItemDrawableController();
        mBoundLimit = new NodeBoundLimit(ui);
    }

    /**
     * 根据当前视图变换更新节点边界限制
     */
    public void updateWindowBound() {
        if (mBoundLimit != null) {
            mBoundLimit.update(mViewTransform);
        }
    }

    /**
     * 设置可视化区域
     * 
     * @param viewport
     */
    public void setViewPort(Rect viewport) {
    }

    public void clearShapeBitmap() {
    }

    public void resetShapeBitmap() {
    }

    /**
     * 设置选中的元素，单个元素使用快照方式显示
     * 
     * @param elements
     */
    public void setElements(GraphicsNode[] elements) {
        // A null or empty array is ignored, so the previous selection and painter stay in place.
        if (elements == null || elements.length == 0) {
            return;
        }
        mNodes = elements;

        mBoundLimit.setElements(mNodes);

        if (mNodes.length == 1) {
            mActionsPainter = new SnapshotActionPainter();
        } else {
            mActionsPainter = new ShapeActionPainter();
            ((ShapeActionPainter) mActionsPainter).setColor(Color.BLUE);
        }

        painterDensity = mUI.getInkView().getWindowdensity();
        strokeWidth = mUI.getInkView().getContext().getResources().getDimension(R.dimen.select_width);
        lineColor = mUI.getInkView().getContext().getResources().getColor(R.color.select_color);

        // 获取当前视图的转换矩阵
        InkRenderer renderer = mUI.getInkView().getInkEditor().getInkRenderer();
        // Copies the current view matrix so later drag points can be mapped back to document
        // space.
        renderer.getViewTransform(mViewTransform);
        mActionsPainter.setViewTransform(mViewTransform);
    }

    public void setMinShowSize(float size) {
        mBoundLimit.setMinShowSize(size);
    }

    /**
     * reset.
     */
    public void clear() {
        // Clears only the drawable controller; selection, painter and gesture flags are kept.
        mItemDrawableController.clear();

    }

    /**
     * Unions each node's measured bound in document coordinates, skipping nodes that measure null.
     * RectF.union replaces the empty starting rect with the first valid bound. The result is also
     * copied into selectRectF.
     */
    protected RectF getSelectedBound() {
        InkView inkView = mUI.getInkView();
        if (inkView == null) {
            return null;
        }

        InkRenderer render = inkView.getInkEditor().getInkRenderer();
        RectF bound = new RectF();
        for (GraphicsNode node : mNodes) {
            RectF nodeBound = render.measure(node, true);
            if (nodeBound != null) {
                bound.union(nodeBound);
            }
        }
        selectRectF.set(bound);
        return bound;
    }

    protected RectF selectRectF = new RectF();

    /**
     * Positions 4 to 7 take their point from the matching painter corner; any other position
     * leaves the item at (0,0). With needViewTransform the corner is mapped from document into
     * view coordinates before it is set.
     */
    protected DrawableSelectionItem createDrawableSelectionItem(int position, DefaultActionPainter actionsPainter, HashMap<Integer, Drawable> drawableMap,
            boolean needViewTransform) {
        DrawableSelectionItem item = new DrawableSelectionItem(position, drawableMap.get(position));
        PointF point = new PointF();
        switch (position) {
        case 4:
            actionsPainter.getRightTopPoint(point);
            break;
        case 5:
            actionsPainter.getRightBottomPoint(point);
            break;
        case 6:
            actionsPainter.getLeftBottomPoint(point);
            break;
        case 7:
            actionsPainter.getLeftTopPoint(point);
            break;
        default:
            break;
        }
        if (needViewTransform) {
            Helper.mapPoint(point.x, point.y, mViewTransform, point);
        }
        item.setPoint(point.x, point.y);
        return item;
    }

    /**
     * 显示变换操作 注意开始时，需要使用view的变换方法
     * 
     * @param item
     * @param startPoint
     * @param currentPoint
     */
    public void showAction(SelectionItem item, PointF startPoint, PointF currentPoint) {
        /**
         * 第一次调用时，隐藏点对象，绘制操作面板
         */
        startShowActionsPainter(item);
        // Position 5 goes through the scale limit and positions 4 and 9 through the translate
        // limit. The translate limit gets false on the first step after a preview starts and true
        // afterwards, because only hideActionPainter clears mHasMeasure.
        if (item.mPosition == 5)
            currentPoint = mBoundLimit.fitScaleChange(currentPoint);
        if (item.mPosition == 4 || item.mPosition == 9) {
            currentPoint = mBoundLimit.fitTranslateChange(startPoint, currentPoint, mHasMeasure);
            mHasMeasure = true;
        }
        // 使用文档坐标
        PointF p1 = this.getDocPointF(startPoint);
        // Clamping happens in view coordinates; only then are both points mapped into the document
        // space that measureActionMatrix works in.
        PointF p2 = this.getDocPointF(currentPoint);
        Matrix actionTransform = measureActionMatrix(item, p1, p2);
        showActionPainter(item, actionTransform, p1, p2);
    }

    /**
     * 转换坐标到文档坐标
     * 
     * @param startPoint
     * @return
     */
    private PointF getDocPointF(PointF startPoint) {
        // A fresh identity inverse is used on each call; if mViewTransform cannot be inverted,
        // Matrix.invert leaves it as identity and the point passes through unchanged. Example: a
        // view matrix that scales by 2 and then translates by (10,0) maps view point (30,40) to
        // document point (10,20).
        PointF pointF = new PointF();
        Matrix inverse = new Matrix();// 变换到文档坐标进行计算
        mViewTransform.invert(inverse);
        Helper.mapPoint(startPoint.x, startPoint.y, inverse, pointF);
        return pointF;
    }

    /**
     * 设置画板变换矩阵
     */
    public void setViewMatrix() {
        // 获取当前视图的转换矩阵
        InkRenderer renderer = mUI.getInkView().getInkEditor().getInkRenderer();
        renderer.getViewTransform(mViewTransform);
    }

    /**
     * 需要使用view的invert对坐标进行变换
     * 
     * @param item
     * @param startPoint
     * @param currentPoint
     * @return
     */
    public UndoRedo.Action validateAction(SelectionItem item, PointF startPoint, PointF currentPoint) {
        /**
         * 隐藏操作面板并重置显示标记
         */
        hideActionPainter();
        // Position 7 skips all geometry and returns a delete action for the whole selection; the
        // painter has already been removed and the nodes shown again.
        if (item.mPosition == 7) {
            return getDeleteAction(mNodes);
        }
        // hideActionPainter has just cleared mHasMeasure, so the translate limit normally receives
        // false here, as on the first drag step.
        if (item.mPosition == 5)
            currentPoint = mBoundLimit.fitScaleChange(currentPoint);
        if (item.mPosition == 4 || item.mPosition == 9)
            currentPoint = mBoundLimit.fitTranslateChange(startPoint, currentPoint, mHasMeasure);
        // 使用文档坐标
        PointF p1 = this.getDocPointF(startPoint);
        PointF p2 = this.getDocPointF(currentPoint);
        Matrix actionTransform = measureActionMatrix(item, p1, p2);
        // A null matrix from the subclass means no action is produced.
        if (actionTransform != null) {
            return applyTransform(item, mNodes, actionTransform);
        }
        return null;
    }

    /**
     * 隐藏原点
     * 
     * @param item
     */
    private void startShowActionsPainter(SelectionItem item) {
        // Runs once per gesture: the flag stays set until hideActionPainter. Nothing happens
        // before setElements has created a painter.
        if (mHasStartAction || mActionsPainter == null)
            return;
        mHasStartAction = true;
        InkRenderer renderer = mUI.getInkView().getInkEditor().getInkRenderer();
        // Re-reads the view matrix at the start of each gesture, so the preview and the point
        // mapping use the current one.
        renderer.getViewTransform(mViewTransform);

        mActionsPainter.setViewTransform(mViewTransform);

        // The subclass hook runs after the painter has the view matrix and before the painter is
        // added to the canvas.
        initActionPainter();
        InkView inkView = mUI.getInkView();
        InkCanvas inkCanvas = inkView.getInkCanvas();
        inkCanvas.addDrawable(2, mActionsPainter);

        // Hides the real nodes so only the painter's preview is drawn while dragging;
        // hideActionPainter shows them again.
        setNodesVisible(mNodes, false);
        item.getPoint(mItemStartPoint);
    }

    private void showActionPainter(SelectionItem item, Matrix actionTransform, PointF point1, PointF point2) {
        // The painter gets preConcat true only for position 5, the same choice applyTransform
        // makes when a single node is selected.
        boolean preConcat = (item.mPosition == 5);
        mActionsPainter.setActionTransform(item, actionTransform, preConcat);
        PointF setPoint = new PointF();

        // Handles 4, 5 and 6 move to the painter's matching corner. For any other position the
        // point is still (0,0) when it reaches setPosition, which subclasses may override.
        if (item != null) {
            switch (item.mPosition) {
            case 4:
                mActionsPainter.getRightTopPoint(setPoint);
                break;
            case 5:
                mActionsPainter.getRightBottomPoint(setPoint);
                break;
            case 6:
                mActionsPainter.getLeftBottomPoint(setPoint);
                break;
            default:
                break;
            }
            setPosition(item, setPoint);
        }
    }

    protected void setPosition(SelectionItem item, PointF point) {
        // Coordinates are truncated toward zero, so 12.9 becomes 12.
        item.setPoint((int) point.x, (int) point.y);
    }

    /**
     * 应用变换到当前选择对象上
     * 
     * @param item
     * @param elements
     * @param actionTransform
     */
    private UndoRedo.Action applyTransform(SelectionItem item, GraphicsNode[] elements, Matrix actionTransform) {
        // The old Transform attributes are kept for undo. A node without one stores null there,
        // and its new matrix starts from identity.
        Transform[] oldTransforms = new Transform[elements.length];
        Object[] newTansforms = new Object[elements.length];

        for (int i = 0; i < elements.length; i++) {
            oldTransforms[i] = elements[i].getAttribute(Transform.class);
        }

        // Pre-concatenation is used only for position 5 with a single selected node; it applies
        // the action in the node's own space, before its current transform. Everything else is
        // post-concatenated, which applies the action in document space after the node's
        // transform.
        boolean preConcat = false;
        if (mNodes.length == 1) {
            preConcat = (item.mPosition == 5);
        }

        for (int i = 0; i < elements.length; i++) {
            Matrix newMatrix = new Matrix();
            Transform ts = oldTransforms[i];
            if (ts != null) {
                newMatrix.set(ts.getValue());
            }
            if (preConcat) {
                newMatrix.preConcat(actionTransform);
            } else {
                newMatrix.postConcat(actionTransform);
            }
            // A text block resized with position 5 gets a new LayoutRectF frame instead of a
            // Transform, so its frame changes rather than its matrix. The new attribute array can
            // therefore mix both types.
            if (item.mPosition == 5
                    && elements[i] instanceof TextBlockNode) {
                LayoutRectF tmp = (LayoutRectF) elements[i].getAttribute(LayoutRectF.class);
                newTansforms[i] = mapLayoutRectF(actionTransform, tmp);// 转换LayoutRectF信息
            } else {
                newTansforms[i] = new Transform(newMatrix);
            }
        }
        // The returned action changes nothing by itself; the attributes are rewritten only when
        // its undo or redo runs.
        return getAction(elements, oldTransforms, newTansforms);
    }

    /**
     * 得到Action
     * 
     * @param elements
     * @param oldTransforms
     * @param newTransforms
     * @return
     */
    private UndoRedo.Action getAction(GraphicsNode[] elements, Transform[] oldTransforms, Object[] newTransforms) {
        InkView inkView = mUI.getInkView();
        InkEditor editor = inkView.getInkEditor();
        final Editable editable = (Editable) editor.getInkData().getNodeSequence();
        final NodeSequence sequence = new ArrayNodeSequence(elements);
        final Object[] attributes = oldTransforms;
        final Object[] newAttributes = newTransforms;

        // Both directions rewrite the attributes of the captured nodes in one batch. Both also
        // replace mNodes with the nodes the editor reports as changed.
        UndoRedo.Action action = new UndoRedo.Action() {
            @Override
            public void undo() {
                mNodes = setAttribute(editable, sequence, attributes);
            }

            @Override
            public void redo() {
                mNodes = setAttribute(editable, sequence, newAttributes);
            }
        };
        return action;
    }

    private GraphicsNode[] setAttribute(Editable editable, NodeSequence sequence, Object[] attributes) {
        NodeSequence changeNode = editable.setBatchAttributes(sequence, attributes);
        // A null or empty result from setBatchAttributes becomes a null array, and that null is
        // then stored into mNodes by undo or redo.
        if (changeNode != null && changeNode.length() > 0) {
            GraphicsNode[] elements = changeNode.toArray();
            return elements;
        }
        return null;
    }

    /**
     * Redo deletes the captured nodes from the document sequence and undo adds them back with
     * append; nothing is deleted until redo runs.
     */
    private UndoRedo.Action getDeleteAction(GraphicsNode[] nodes) {
        InkView inkView = mUI.getInkView();
        InkEditor editor = inkView.getInkEditor();
        final Editable editable = (Editable) editor.getInkData().getNodeSequence();
        final NodeSequence sequence = new ArrayNodeSequence(nodes);
        UndoRedo.Action action = new UndoRedo.Action() {

            @Override
            public void undo() {
                editable.append(sequence);
            }

            @Override
            public void redo() {
                editable.delete(sequence);
            }
        };
        return action;
    }

    /**
     * Builds a matrix holding only the scale entries of matrix (setScale overwrites everything
     * copied into m), scales the frame with it and keeps the original top-left. Example: frame
     * (10,20,110,70) under a 1.2 scale maps to (12,24,132,84), a size of 120×60, giving
     * (10,20,130,80).
     */
    public static LayoutRectF mapLayoutRectF(Matrix matrix, LayoutRectF layoutRectF) {
        RectF origin = layoutRectF.getValue();

        RectF bound = new RectF(origin);
        float[] values = new float[MATRIX_VALUES_SIZE];
        // 获得缩放后大小
        matrix.getValues(values);
        Matrix m = new Matrix(matrix);
        m.setScale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
        m.mapRect(bound);
        // 重置起始坐标
        RectF newFrameRect = new RectF(origin.left, origin.top, origin.left + bound.width(), origin.top + bound.height());
        return new LayoutRectF(newFrameRect);
    }

    private void hideActionPainter() {
        // A second call without a new preview start does nothing.
        if (!mHasStartAction)
            return;
        InkView inkView = mUI.getInkView();
        InkCanvas inkCanvas = inkView.getInkCanvas();
        inkCanvas.removeDrawable(mActionsPainter);
        setNodesVisible(mNodes, true);
        // Clearing both flags lets the next showAction start a fresh preview and gives the
        // translate limit false again.
        mHasStartAction = false;
        mHasMeasure = false;
    }

    /**
     * 设置一组元素是否可见
     * 
     * @param elements
     * @param visible
     */
    private void setNodesVisible(GraphicsNode[] elements, boolean visible) {
        // The renderer receives visibility as 1 or 0.
        int nodeFlags = visible ? 1 : 0;
        InkView inkView = mUI.getInkView();
        InkEditor editor = inkView.getInkEditor();
        InkRenderer render = editor.getInkRenderer();
        NodeSequence sequence = null;

        // Without a renderer nothing is hidden and mNodes keeps its current array.
        if (render != null) {
            sequence = new ArrayNodeSequence(elements);
            render.setGraphicsNodeVisible(sequence, nodeFlags);
            render.onInvalidate(null);
        }

        if (sequence != null && sequence.length() > 0) {
            int length = sequence.length();
            mNodes = new GraphicsNode[length];
            for (int i = 0; i < length; i++) {
                mNodes[i] = sequence.nodeAt(i);
            }
        }
    }

    /**
     * Subclass hook called once per gesture from startShowActionsPainter.
     */
    protected abstract void initActionPainter();

    /**
     * Subclasses turn two document-space points into the action matrix; returning null makes
     * validateAction produce no action.
     */
    protected abstract Matrix measureActionMatrix(SelectionItem item, PointF point1, PointF point2);

    /**
     * Measures without padding and without rotation or scale, then rotates about the center of
     * that box; a null measure gives null.
     */
    protected Matrix getRotationTransform(GraphicsNodeRenderer element, PointF startPoint, PointF currentPoint) {
        boolean needPadding = false;
        boolean needRotateAndScale = false;
        RectF bounds = element.measure(needPadding, needRotateAndScale);
        if (bounds == null) {
            return null;
        }
        return getRotationTransform(bounds, startPoint, currentPoint);
    }

    /**
     * Helper.getAngleSincos supplies the sine in x and the cosine in y, which Matrix.setSinCos
     * applies as a rotation about the center point.
     */
    protected Matrix getRotationTransform(RectF bounds, PointF startPoint, PointF currentPoint) {
        PointF centerPoint = getRotationSkewCenterPoint(bounds);
        PointF scale = Helper.getAngleSincos(centerPoint, startPoint, currentPoint);

        Matrix m = new Matrix();
        m.setSinCos(scale.x, scale.y, centerPoint.x, centerPoint.y);

        return m;
    }

    /**
     * 获得旋转、斜切的变换点
     * 
     * @param bounds
     * @return
     */
    private PointF getRotationSkewCenterPoint(RectF bounds) {
        PointF originPoint = new PointF();
        originPoint.x = (bounds.left + bounds.right) / 2;
        originPoint.y = (bounds.top + bounds.bottom) / 2;
        return originPoint;
    }

    /**
     * 设置缩放
     * 
     * @param element
     * @param item
     * @param startPoint
     * @param currentPoint
     * @return
     */
    protected Matrix getResizeTransform(GraphicsNodeRenderer element, SelectionItem item, PointF startPoint, PointF currentPoint) {
        // Unlike rotation, resize measures with padding, but without rotation/scale applied.
        RectF bounds = element.measure(true, false);
        // The node's own Transform, if any, places the measured box into document space for the
        // corner calculation.
        Transform transform = element.getAttribute(Transform.class);
        Matrix mtx = null;
        if (transform != null) {
            mtx = transform.getValue();
        }

        return this.getResizeTransform(bounds, mtx, startPoint, currentPoint);
    }

    /**
     * Maps the four untransformed corners through mtx and moves the bottom-right corner by the
     * drag delta. It passes the corners on in the order top-left, bottom-left, bottom-right,
     * top-right, new bottom-right. The pivot is the top-left of bounds before mtx, a point in the
     * node's own space. That matches the pre-concatenation that applyTransform uses for position 5
     * on a single node.
     */
    private Matrix getResizeTransform(RectF bounds, Matrix mtx, PointF startPoint, PointF currentPoint) {
        // 获取四个点的反变换坐标系中的点
        PointF p1 = new PointF(bounds.left, bounds.top);
        PointF p2 = new PointF(bounds.right, bounds.top);
        PointF p3 = new PointF(bounds.left, bounds.bottom);
        PointF p4 = new PointF(bounds.right, bounds.bottom);

        if (mtx != null) {
            Helper.transform(mtx, p1, p1);
            Helper.transform(mtx, p2, p2);
            Helper.transform(mtx, p3, p3);
            Helper.transform(mtx, p4, p4);
        }

        PointF to = new PointF();
        to.x = p4.x + currentPoint.x - startPoint.x;
        to.y = p4.y + currentPoint.y - startPoint.y;
        return getResizeTransform(bounds.left, bounds.top, p1, p3, p4, p2, to);
    }

    /**
     * 计算右下角移动到p5时，以(resizeX, resizeY)为中心的缩放矩阵
     * 
     * @param resizeX
     * @param resizeY
     * @param p1 左上角
     * @param p2 左下角
     * @param p3 右下角
     * @param p4 右上角
     * @param p5 新的右下角
     * @return
     */
    private Matrix getResizeTransform(float resizeX, float resizeY, PointF p1, PointF p2, PointF p3, PointF p4, PointF p5) {
        // w and h are the lengths of the transformed top and left edges. l is the length of the
        // diagonal from the top-left corner to the new bottom-right corner.
        float w = (float) Math.sqrt((p1.x - p4.x) * (p1.x - p4.x) + (p1.y - p4.y) * (p1.y - p4.y));
        float h = (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
        double l = (p5.x - p1.x) * (p5.x - p1.x) + (p5.y - p1.y) * (p5.y - p1.y);
        l = Math.sqrt(l);

        // q, q1 and q2 are the directions of the new diagonal, the left edge and the top edge,
        // each measured from the +Y axis in [0, 2π).
        double q = computeYDegree(p1, p5);
        double q1 = computeYDegree(p1, p2);
        double q2 = computeYDegree(p1, p4);

        // The new diagonal must lie strictly inside the wedge between the two edges. If it falls
        // outside, q is snapped 0.01π inside the edge on its side of the bisector of the outer
        // arc, so neither partial angle below is zero or negative. The q2 < q1 branch covers a
        // wedge that wraps through zero.
        if (q1 < q2) {
            if (q >= q2 || q <= q1) {
                double mid = (Math.PI * 2 - (q2 - q1)) / 2 + q2;
                if (mid > (Math.PI * 2)) {
                    mid -= Math.PI * 2;
                    if (q > mid && q <= q1) {
                        q = q1 + Math.PI * 0.01;
                    } else {
                        q = q2 - Math.PI * 0.01;
                    }
                } else {
                    if (q < mid && q > q2) {
                        q = q2 - Math.PI * 0.01;
                    } else {
                        q = q1 + Math.PI * 0.01;
                    }
                }
            }
        } else if (q2 < q1) {
            if (q >= q2 && q <= q1) {
                double mid = (q1 - q2) / 2 + q2;
                if (q > mid) {
                    q = q1 + Math.PI * 0.01;
                } else {
                    q = q2 - Math.PI * 0.01;
                }
            }
        }

        // Uses the law of sines on the parallelogram with diagonal l: lsin equals sin(q2 − q1),
        // and sw and sh are the side lengths along the top and left edges, divided by the old
        // lengths to give scale factors. Example: box (0,0,100,50), no transform, drag (+20,+10):
        // q1 = 0, q2 = π/2 (the float division by zero gives Infinity, whose atan is π/2), q =
        // atan(2) ≈ 1.107 and l ≈ 134.16, so sw = 120 and sh = 60, a scale of 1.2 by 1.2 about
        // (0,0).
        double p2p5 = q - q1;
        double p4p5 = q2 - q;
        double lsin = Math.sin(p2p5) * Math.cos(p4p5) + Math.sin(p4p5) * Math.cos(p2p5);
        float sw = (float) (Math.sin(p2p5) * l / lsin);
        float sh = (float) (Math.sin(p4p5) * l / lsin);
        sw = sw / w;
        sh = sh / h;

        Matrix ret = new Matrix();
        ret.setScale(sw, sh, resizeX, resizeY);
        return ret;
    }

    /**
     * 计算p1到p5的连线相对Y轴的角度
     * 
     * @param p1
     * @param p5
     * @return
     */
    private double computeYDegree(PointF p1, PointF p5) {
        // Gives the direction p1→p5 measured from +Y toward +X, folded into [0, 2π) by quadrant.
        // Examples: dx = 1, dy = 1 gives π/4; dx = 1, dy = −1 gives −π/4 + π = 3π/4; dx = −1, dy =
        // 1 gives −π/4 + 2π = 7π/4.
        double cot = (p5.x - p1.x) / (p5.y - p1.y);
        cot = Math.atan(cot);
        if (cot < 0) {
            if (p5.y < p1.y) {
                cot += Math.PI;
            } else {
                cot += 2 * Math.PI;
            }
        } else {
            if (p1.y > p5.y) {
                cot += Math.PI;
            }
        }
        return cot;
    }

    /**
     * 获得操作框的的四个点的点.因为存在变换的情况，而使用getM进行变换时，提供的方法获取起点与终点，会取四个点中的最大值与最小值，而不是现实存在的点，
     * 因此使用这种方法
     * 
     * @param rectF
     */
    public void getSelectRectF(RectF rectF) {
        // Takes the axis-aligned box around the painter's four corners. Only for the snapshot
        // painter is that box then mapped through the view transform.
        PointF mLeftTop = new PointF();
        mActionsPainter.getLeftTopPoint(mLeftTop);
        PointF mRightTop = new PointF();
        mActionsPainter.getRightTopPoint(mRightTop);
        PointF mLeftBottom = new PointF();
        mActionsPainter.getLeftBottomPoint(mLeftBottom);
        PointF mRightBottom = new PointF();
        mActionsPainter.getRightBottomPoint(mRightBottom);

        rectF.left = min(mLeftTop.x, mLeftBottom.x, mRightTop.x, mRightBottom.x);
        rectF.top = min(mLeftTop.y, mLeftBottom.y, mRightTop.y, mRightBottom.y);
        rectF.right = max(mLeftTop.x, mLeftBottom.x, mRightTop.x, mRightBottom.x);
        rectF.bottom = max(mLeftTop.y, mLeftBottom.y, mRightTop.y, mRightBottom.y);
        if (mActionsPainter instanceof SnapshotActionPainter) {
            if (mViewTransform != null) {
                mViewTransform.mapRect(rectF);
            }
        }
    }

    /**
     * Minimum of four values taken in pairs; max below works the same way.
     */
    private static float min(float a, float b, float c, float d) {
        float left = Math.min(a, b);
        float right = Math.min(c, d);

        return Math.min(left, right);
    }

    private static float max(float a, float b, float c, float d) {
        float left = Math.max(a, b);
        float right = Math.max(c, d);

        return Math.max(left, right);
    }

    /**
     * Same union as getSelectedBound, but mapped into view coordinates and without updating
     * selectRectF.
     */
    public RectF getSelectedBoundForOut() {
        InkView inkView = mUI.getInkView();
        if (inkView == null) {
            return null;
        }

        InkRenderer render = inkView.getInkEditor().getInkRenderer();
        RectF bound = new RectF();
        for (GraphicsNode node : mNodes) {
            RectF nodeBound = render.measure(node, true);
            if (nodeBound != null) {
                bound.union(nodeBound);
            }
        }
        if (mViewTransform != null) {
            mViewTransform.mapRect(bound);
        }
        return bound;
    }

    /**
     * Subclasses return their selection items; the positions handled in this class are 4, 5, 6, 7
     * and 9.
     */
    public abstract HashSet<SelectionItem> getSelectionItems();
}
