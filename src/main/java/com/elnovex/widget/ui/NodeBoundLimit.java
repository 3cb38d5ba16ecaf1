/*
 * Clamps the points used while moving or scaling the nodes a ShapeUI has selected. mWindowBound
 * holds the InkView's size, which update(Matrix) can map through the inverse of a view matrix.
 * fitScaleChange keeps a scale point at least mMinShowSize past the left and top of text, image or
 * audio content. fitTranslateChange keeps the measured bounds, moved along with the drag point,
 * inside the window bound. It leaves an ICON_SIZE margin and adds ACTION_BAR_HEIGHT at the top.
 * Both fit methods return the input point until setElements supplies at least one node.
 */
package com.elnovex.widget.ui;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.elnovex.eink.data.AudioNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.ImageNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.renderer.InkRenderer;
import com.elnovex.eink.util.Helper;
import com.elnovex.utils.latest.Log;

public class NodeBoundLimit {
  private final static float ICON_SIZE = 30f;
  private final static float ACTION_BAR_HEIGHT = 56;
  public final static float SHAPE_MIN_SIZE = 5f;

  private ShapeUI mUI;
  private GraphicsNode[] mNodes;
  private float mMinShowSize = SHAPE_MIN_SIZE;
  private Rect mWindowBound = new Rect();
  /**
   * Union bounds of several nodes, cached by fitTranslateChange when isHasMeasure is false and
   * reused when it is true.
   */
  private RectF meaBounds = new RectF();

  public NodeBoundLimit(ShapeUI pUI) {
    this.mUI = pUI;
    // Uses the view's size at construction time; call update to refresh it.
    mWindowBound.set(0, 0, pUI.getInkView().getWidth(),
      pUI.getInkView().getHeight());
  }

  public void update() {
    if (mUI != null) {
      mWindowBound.set(0, 0, mUI.getInkView().getWidth(), mUI.getInkView()
        .getHeight());
    }
  }

  public void update(Matrix viewMatrix) {
    update();
    if (viewMatrix != null && mUI != null) {
      Matrix mInvertMatrix = new Matrix();
      // The window rectangle is mapped through the inverse of the given matrix and rounded, so the
      // bound lies in the space that the matrix maps from.
      viewMatrix.invert(mInvertMatrix);
      RectF rectF = new RectF(mWindowBound);
      Helper.mapRect(rectF, mInvertMatrix, rectF);
      rectF.round(mWindowBound);
    }
  }

  /**
   * @param pNodes
   *          Selected Elements
   */
  public void setElements(GraphicsNode[] pNodes) {
    this.mNodes = pNodes;
  }

  /**
   * @param pMinShowSize
   *          The minimum size shown in the screen
   */
  public void setMinShowSize(float pMinShowSize) {
    mMinShowSize = pMinShowSize;
  }

  /**
   * Limit only one node(Scrawl, text)
   * 
   * @param pCurrentPoint
   *          Point of view coordinates
   */
  private PointF handleOneNode(PointF pCurrentPoint) {
    PointF mViewPoint = new PointF(pCurrentPoint.x, pCurrentPoint.y);
    PointF mGlobalPoint = new PointF(pCurrentPoint.x, pCurrentPoint.y);
    RectF localBounds = new RectF();
    GraphicsNode node = mNodes[0];
    // Only text, image and audio nodes are clamped; for any other single node the point comes back
    // unchanged.
    if (node instanceof TextBlockNode || node instanceof ImageNode || node instanceof AudioNode) {
      InkRenderer mRender = mUI.getInkView().getInkEditor().getInkRenderer();
      RectF renderRect = mRender.getGraphicsNodeRenderer(node)
        .measure(true, true);
      Matrix mNodeToView = mRender.getSelection().getNodeGlobalTransform(node,
        true);
      localBounds.set(renderRect);
      Log.print("test", "bounds = " + localBounds);
      Matrix mInvertMatrix = new Matrix();
      // The point moves into the node's local space through the inverse global transform. It is
      // clamped to at least mMinShowSize right of and below the measured left and top, then mapped
      // back. With local left 0 and minimum 5, a local x of 2 becomes 5.
      mNodeToView.invert(mInvertMatrix);
      Helper.mapPoint(pCurrentPoint.x, pCurrentPoint.y, mInvertMatrix, mViewPoint);
      if (mViewPoint.x < localBounds.left + mMinShowSize) {
        mViewPoint.x = localBounds.left + mMinShowSize;
      }
      if (mViewPoint.y < localBounds.top + mMinShowSize) {
        mViewPoint.y = localBounds.top + mMinShowSize;
      }
      Helper.mapPoint(mViewPoint.x, mViewPoint.y, mNodeToView, mGlobalPoint);
    }
    return mGlobalPoint;
  }

  /**
   * Image or text zoom(more than one Strokes)
   * 
   * @param pGlobalPoint
   *          Point of view coordinates
   * @return Lower limit view coordinates of text or picture
   */
  private PointF handleMoreNode(PointF pGlobalPoint) {
    PointF mGlobalPoint = new PointF(pGlobalPoint.x, pGlobalPoint.y);
    RectF localBounds = new RectF();
    boolean hasTextAndImage = false;
    for (int i = 0; i < mNodes.length; i++) {
      GraphicsNode node = mNodes[i];
      if (node instanceof TextBlockNode || node instanceof ImageNode || node instanceof AudioNode) {
        hasTextAndImage = true;
      }
      RectF renderRect = mUI.getInkView().getInkEditor().getInkRenderer()
        .getGraphicsNodeRenderer(node).measure(true, false);
      // The accumulator starts empty, and RectF.union replaces an empty rectangle with its
      // argument, so the result is the union of all node bounds.
      localBounds.union(renderRect);
    }
    // Clamping uses the given coordinates directly, with no node transform, and happens only if
    // some selected node is text, image or audio.
    if (hasTextAndImage) {
      if (mGlobalPoint.x < localBounds.left + mMinShowSize) {
        mGlobalPoint.x = localBounds.left + mMinShowSize;
      }
      if (mGlobalPoint.y < localBounds.top + mMinShowSize) {
        mGlobalPoint.y = localBounds.top + mMinShowSize;
      }
    }
    return mGlobalPoint;
  }

  /**
   * @return Lower limit view coordinates
   */
  public PointF fitScaleChange(PointF pCurrentPoint) {
    if (mNodes == null || mNodes.length == 0) {
      return pCurrentPoint;
    }
    if (mNodes.length == 1) {
      return handleOneNode(pCurrentPoint);
    } else {
      return handleMoreNode(pCurrentPoint);
    }
  }

  /**
   * @param pPoint
   *          Point of view coordinates
   * @return Boundary restrictions view coordinates
   */
  public PointF fitTranslateChange(PointF firstPoint, PointF pPoint,
                                   boolean isHasMeasure) {
    if (mNodes == null || mNodes.length == 0) {
      return pPoint;
    }
    PointF point = new PointF(pPoint.x, pPoint.y);
    RectF bounds = new RectF();
    float freeSpace = 0;
    InkRenderer render = mUI.getInkView().getInkEditor().getInkRenderer();
    if (this.mNodes.length == 1) {
      GraphicsNode node = this.mNodes[0];
      RectF renderRect = render.measure(node, true);
      bounds.set(renderRect);
    } else {
      // The multi-node union is measured only when isHasMeasure is false; later calls pass true to
      // reuse meaBounds, so the first call of a drag must pass false.
      if (!isHasMeasure) {
        for (GraphicsNode node : this.mNodes) {
          RectF renderRect = render.measure(node, true);
          bounds.union(renderRect);
        }
        meaBounds.set(bounds);
      } else {
        bounds.set(meaBounds);
      }
    }
    /** Left **/
    freeSpace = firstPoint.x - bounds.left;
    if (((point.x - freeSpace) < (mWindowBound.left + ICON_SIZE))) {
      point.x = mWindowBound.left + freeSpace + ICON_SIZE;
    }
    /** Right **/
    freeSpace = bounds.right - firstPoint.x;
    if (((point.x + freeSpace) > (mWindowBound.right - ICON_SIZE))) {
      point.x = mWindowBound.right - freeSpace - ICON_SIZE;
    }
    /** Top **/
    freeSpace = firstPoint.y - bounds.top;
    // The top limit adds ACTION_BAR_HEIGHT to the ICON_SIZE margin.
    if (point.y - freeSpace < mWindowBound.top + ACTION_BAR_HEIGHT + ICON_SIZE) {
      point.y = mWindowBound.top + freeSpace + ACTION_BAR_HEIGHT + ICON_SIZE;
    }
    /** Bottom **/
    freeSpace = bounds.bottom - firstPoint.y;
    if (point.y + freeSpace > mWindowBound.bottom - ICON_SIZE) {
      point.y = mWindowBound.bottom - freeSpace - ICON_SIZE;
    }
    return point;
  }
}
