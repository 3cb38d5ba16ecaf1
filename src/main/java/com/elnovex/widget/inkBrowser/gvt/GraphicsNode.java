/*
 * Base of a tree of drawable nodes. Each node holds an optional local Matrix, links to its parent
 * and root, and lazily computed caches: local and global bounds, the global transform, the global
 * outline and a hit-test Region. Bits in mDirtyFlags guard these caches. Setters such as
 * setTransform and setVisible wrap their change between fireGraphicsNodeChangeStarted and
 * fireGraphicsNodeChangeCompleted, mark caches dirty, and send a MutationEvent to the optional
 * listener. Subclasses supply primitive bounds, geometry bounds, the outline and primitivePaint,
 * and paint applies the transform and culls before drawing. The hit and area tests here read
 * global bounds, so they follow the whole transform chain up through the parents.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Xfermode;

import com.elnovex.util.HaltingThread;
import com.elnovex.widget.inkBrowser.gvt.event.GraphicsNodeChangeEvent;
import com.elnovex.widget.inkBrowser.gvt.event.GraphicsNodeChangeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 图形模型的顶层数据结构，具有完整树型结构的特点。
 */
public abstract class GraphicsNode {
	/**
	 * Type codes returned by getNodeType. getNode and getNodeExceptThat compare against them, and
	 * in getNode a type of -1 matches any node.
	 */
	public static final int TYPE_UNKNOW = -1;
	public static final int TYPE_STROKE = 0;
	public static final int TYPE_SHAPE = 1;
	public static final int TYPE_TEXT_BOX = 2;
	public static final int TYPE_IMAGE = 3;
	public static final int TYPE_CANVAS = 4;
	public static final int TYPE_OTHER = 5;
	public static final int TYPE_TEXT_LAYER = 6;
	public static final int TYPE_TEXT = 7;
	public static final int TYPE_SPANNED_TEXT = 8;
	public static final int TYPE_PAGE = 9;
    public static final int TYPE_ENOTE_PARAGRAPH = 100;
	public static final int TYPE_ENOTE_PARAGRAPHS = 101;

	public static final int VISIBLE_PAINTED = 0;
	public static final int VISIBLE_FILL = 1;
	public static final int VISIBLE_STROKE = 2;
	public static final int VISIBLE = 3;
	public static final int PAINTED = 4;
	public static final int FILL = 5;
	public static final int STROKE = 6;
	public static final int ALL = 7;
	public static final int NONE = 8;

	/**
	 * Edit status, one of the STATUS_* values. A node starts as STATUS_NEW, and paint skips any
	 * node in STATUS_DELETED.
	 */
	public int mStatus;

	public static final int STATUS_UNCHANGED = 0;
	public static final int STATUS_NEW = 1;
	public static final int STATUS_CHANGING = 2;
	public static final int STATUS_DELETE = 3;
	public static final int STATUS_DELETED = 4;

	public GraphicsNode() {
		mStatus = STATUS_NEW;
	}

	// 每次修改数据后，应该标记状态
	public void setModified() {
		// Only an unchanged node moves to STATUS_CHANGING. A NEW node stays NEW, and DELETE or
		// DELETED are left alone, so a node created and then edited keeps STATUS_NEW.
		if (mStatus == STATUS_UNCHANGED)
			mStatus = STATUS_CHANGING;
	}

	/**
	 * 数据是否可编辑：此标志和 AbstractWorld 一起使用。 如果数据的 editable 为 false，则在
	 * AbstractWorld 中不允许对其进行编辑、删除、移动、放缩、旋转等操作。
     *
	 * 所有图元对象和组合图对象都有此标志的属性，但实际此标志起的作用在图元对象上。
	 */
	private boolean mEditable = true;

	public void setEditable(boolean editable) {
		// The attribute event fires only on a real change, so repeated calls with the same value
		// stay silent.
		if (editable != mEditable) {
			mEditable = editable;
			fireAttrChangedEvent(496);
		}
	}

	public boolean isEditable() {
		return mEditable;
	}

	/**
	 * A plain flag with no effect inside this class; it is only set and read through its
	 * accessors.
	 */
	private boolean bottomFlag=false;

	public void setBottomFlag(boolean flag){
		this.bottomFlag=flag;
	}

	public boolean getBottomFlag(){
		return this.bottomFlag;
	}

	/**
	 * 防止重复计算值
	 */
	protected int mDirtyFlags;
	/**
	 * The cache bits sit at 0x01000000 and above, leaving the low bits free for subclass caches,
	 * as ImageNode does with 2 and 4. A fresh node has no bits set, so getBounds and the global
	 * getters return their null fields until invalidateGeometryCache or invalidateGlobleCache
	 * runs.
	 */
	static final int DIRTY_BOUNDS = 0x01000000;
	static final int DIRTY_GLOBAL_BOUNDS = 0x02000000;
	static final int DIRTY_GLOBAL_TRANSFORM = 0x04000000;
	static final int DIRTY_GLOBAL_OUTLINE = 0x08000000;
	static final int DIRTY_REGION = 0x10000000;
	static final int DIRTY_GLOBAL_GEOMETRY_BOUNDS = 0x20000000;
	/**
	 * DIRTY_GLOBAL groups every cache derived from the global transform. It leaves out
	 * DIRTY_BOUNDS because local bounds come from the primitive alone, before any transform is
	 * applied.
	 */
	static final int DIRTY_GLOBAL = DIRTY_GLOBAL_BOUNDS | DIRTY_GLOBAL_TRANSFORM
			| DIRTY_GLOBAL_OUTLINE | DIRTY_REGION
			| DIRTY_GLOBAL_GEOMETRY_BOUNDS;

	/**
	 * 父节点
	 */
	protected CompositeGraphicsNode mParent;
	/**
	 * 树型结构中的根节点
	 */
	protected RootGraphicsNode mRoot;

	/**
	 * 变换值
	 */
	protected Matrix mTransform;

	/**
	 * 与变换值 mTransform 对应的逆变换值
	 */
	protected Matrix mInverseTransform;

	/** 全局变换值 */
	private Matrix mGlobalTransform;

	/** 局部包围盒 */
	private RectF mBounds;

	/** 全局包围盒 */
	private RectF mGlobalBounds;

	/** 全局几何体包围盒 */
	private RectF mGlobalGeometryBounds;

	/**
	 * 显示范围
	 */
	private Path mGlobalOutline;

	/**
	 * 临时 Region
	 */
	private Region mTempRegion;

	/**
	 * 判断相交所用区域
	 */
	private Region mRegion;

	/**
	 * Scratch objects reused by the hit tests; their contents are overwritten on each call.
	 */
	private Rect mTempRect;
	private RectF mTempRectF;

	public void setTransform(Matrix newTransform) {
		// An equal transform, or null when there is already none, returns early, so no events fire
		// and no caches are cleared.
		if ((newTransform != null && newTransform.equals(mTransform))
				|| (newTransform == null && mTransform == null))
			return;

		fireGraphicsNodeChangeStarted(512);

		if (newTransform == null) {
			mTransform = null;
			mInverseTransform = null;
		} else {
			// The node keeps its own Matrix and copies newTransform into it, so later edits to the
			// caller's object do not move the node.
			if (mTransform == null) {
				mTransform = new Matrix(newTransform);
			} else {
				mTransform.set(newTransform);
			}

			if (mInverseTransform == null)
				mInverseTransform = new Matrix();
			// When the matrix cannot be inverted, the inverse field receives the transform itself,
			// so mInverseTransform is non-null whenever mTransform is set.
			if (!newTransform.invert(mInverseTransform))
				mInverseTransform.set(newTransform);
		}

		// The parent's geometry is invalidated. This node marks only its global caches, because
		// getBounds works in local space before the node's own transform is applied.
		if (mParent != null)
			mParent.invalidateGeometryCache();

		invalidateGlobleCache();
		fireAttrChangedEvent(512);

		// Pairs with the started event above and copies its type, source and attribute.
		fireGraphicsNodeChangeCompleted();
	}

	/**
	 * 返回原始变换值，可能为 null。
	 *
	 * 为提高性能，返回值不是一个拷贝值，绝对不可修改！
	 */
	public final Matrix getTransform() {
		return mTransform;
	}

	public Matrix getInverseTransform() {
		return mInverseTransform;
	}

	/**
	 * 获取全局变换值，可能为 null。
	 */
	public Matrix getGlobalTransform(boolean excludeMe) {
		// Multiplies every transform from this node up to the root. It starts with this node's
		// matrix and post-concatenates each ancestor's, so a point is mapped by the node first and
		// then outward. For example, a child scale of 2 under a parent translate of (10,0) maps
		// (1,1) to (12,2). Nodes with no transform are skipped.
		Matrix ctm = mGlobalTransform;
		// Get the concatenative transform.
		if ((mDirtyFlags & DIRTY_GLOBAL_TRANSFORM) != 0) {
			// Once the cached Matrix exists, a chain with no transforms yields this reset identity
			// matrix rather than null.
			if (ctm != null)
				ctm.reset();
			GraphicsNode n = this;
			GraphicsNode pn;
			do {
				Matrix t = n.getTransform();
				if (t != null) {
					if (ctm == null) {
						ctm = new Matrix(t);
						mGlobalTransform = ctm;
					} else {
						ctm.postConcat(t);
					}
				}
				pn = n.getParent();
				n = pn;
			} while (n != null);
			mDirtyFlags &= ~DIRTY_GLOBAL_TRANSFORM;
		}
		// excludeMe returns a fresh copy with this node's inverse pre-concatenated, which cancels
		// its own transform and leaves the ancestors' product: P*T*inv(T) = P. Without excludeMe
		// the cached matrix itself is returned, so callers must not modify it.
		if (excludeMe && ctm != null && getTransform() != null) {
			ctm = new Matrix(ctm);
			ctm.preConcat(mInverseTransform);
		}
		return ctm;
	}

	/**
	 * 设置是否可见。
	 */
	public void setVisible(boolean isVisible) {
		// A visibility change runs the full start/complete event cycle and dirties this node's
		// caches and the parent chain.
		if (mVisible != isVisible) {
			fireGraphicsNodeChangeStarted(480);
			mVisible = isVisible;
			invalidateGeometryCache();
			fireAttrChangedEvent(480);
			fireGraphicsNodeChangeCompleted();
		}
	}

	/**
	 * 返回是否可见。默认返回 true。
	 */
	public final boolean isVisible() {
		return mVisible;
	}

	protected boolean mVisible = true;

	/**
	 * 返回是否不透明绘制。
	 */
	public boolean isOpaque() {
		// The base class never reports opaque drawing.
		return false;
	}

	public abstract int getNodeType();

	// -----------------------------------------------------------------------------------
	// 树型结构相关
	// -----------------------------------------------------------------------------------

	/**
	 * 返回父节点，如果不存在前返回 null。
	 */
	public final CompositeGraphicsNode getParent() {
		return mParent;
	}

	/**
	 * 获取根节点；如果返回 null，说明不存在根节点。
	 */
	public RootGraphicsNode getRoot() {
		return mRoot;
	}

	/**
	 * 设置根节点
	 */
	protected void setRoot(RootGraphicsNode newRoot) {
		mRoot = newRoot;
	}

	/**
	 * 设置父节点 注意：调用此方法时，子节点不知道父节点是否已经包含本子节点
	 */
	protected void setParent(CompositeGraphicsNode newParent) {
		// Only stores the link; keeping the parent's child list consistent is up to the caller.
		mParent = newParent;
	}

	/**
	 * When false, fireAttrChangedEvent sends nothing. The start/complete change events do not
	 * check this flag.
	 */
	protected boolean mNotifyEnable = true;

	/**
	 * 触发事件派发机制
	 */
	protected MutationEventListener mEventListener;

	public void setMutationEventListener(MutationEventListener listener) {
		mEventListener = listener;
	}

	/** 默认可读可写 */
	public static final boolean DEFAULT_READ_ONLY = false;

	/** 默认可见 */
	public static final boolean DEFAULT_VISIBILITY = true;

	/**
	 * 发送属性改变输出
	 *
	 * @param attrName
	 *            属性类型
	 */
	public void fireAttrChangedEvent(int attrName) {
		// An event goes out only when a listener is set, the node has a root and notification is
		// enabled, so a detached node changes silently. Each call builds a new MutationEvent of
		// type MODIFICATION with no related node.
		if (mEventListener != null && mRoot != null && mNotifyEnable) {
			MutationEvent event = new MutationEvent();
			event.initMutationEvent(this,
					MutationEvent.MODIFICATION, attrName, null);
			mEventListener.onMutation(event);
		}
	}

	public void setNotifyEnable(boolean enable) {
		mNotifyEnable = enable;
	}

	public void invalidate() {
		this.invalidate(null);
	}

	/**
	 * 局部刷新节点，坐标为本节点的局部坐标
	 *
	 * @param rectF
	 *            局部包围盒
	 */
	public void invalidate(RectF rectF) {
		// Only nodes attached to both a parent and a root forward repaint requests.
		if (mParent != null && mRoot != null) {
			// 如果 rectF 不为 null，则坐标为相对于本节点局部坐标系的坐标
			if (rectF == null)
				rectF = getBounds();
			if (rectF != null) {
				// Copying keeps mapRect from overwriting the cached mBounds or the caller's rect.
				rectF = new RectF(rectF);

				// rectF 乘以本身的 TRANSFORM
				if (mTransform != null)
					mTransform.mapRect(rectF);
				// After mapping by the node's own transform the rect is in the parent's space. For
				// example, local (0,0,10,10) under a scale of 2 becomes (0,0,20,20).
				mParent.invalidateChild(this, rectF);
			}
		}
	}

	/**
	 * 绘制本节点
	 */
	public void paint(Canvas canvas) {
		// Nodes with null bounds, hidden nodes, and nodes marked STATUS_DELETED draw nothing.
		RectF bounds = getBounds();
		if (bounds != null && isVisible()
				&& mStatus != GraphicsNode.STATUS_DELETED) {
			if (mTransform != null) {
				// save and concat confine the transform to this node; the matching restore below
				// undoes it.
				canvas.save();
				canvas.concat(mTransform);
			}
			// The local bounds are tested against the clip after the transform has been applied,
			// so primitivePaint is skipped for nodes entirely outside the clip.
			if (!canvas.quickReject(bounds, Canvas.EdgeType.BW)) {
				primitivePaint(canvas);
			}
			if (mTransform != null)
				canvas.restore();
		}
	}

	/**
	 * 只绘制本节点
	 */
	protected abstract void primitivePaint(Canvas canvas);

	/**
	 * 当节点移动或者旋转等引起节点转换属性的变动时，必须调用此方法来更新本节点的属性。
	 */
	protected void invalidateGeometryCache() {
		// Marks every ancestor first, then this node's local and global caches; children are not
		// touched.
		if (mParent != null)
			mParent.invalidateGeometryCache();
		mDirtyFlags |= (DIRTY_BOUNDS | DIRTY_GLOBAL);
	}

	/**
	 * Marks only the global caches, for changes that leave local geometry alone, such as a new
	 * transform or xfermode.
	 */
	protected void invalidateGlobleCache() {
		mDirtyFlags |= DIRTY_GLOBAL;
	}

	/**
	 * 获取局部包围盒。
	 */
	public RectF getBounds() {
		// Local bounds are a cached copy of getPrimitiveBounds. When that returns null, an
		// existing rect is emptied and a never-allocated one stays null.
		if ((mDirtyFlags & DIRTY_BOUNDS) != 0) {
			RectF primitiveBounds = getPrimitiveBounds();
			if (primitiveBounds != null) {
				if (mBounds == null) {
					mBounds = new RectF(primitiveBounds);
				} else {
					mBounds.set(primitiveBounds);
				}
			} else {
				if (mBounds != null)
					mBounds.setEmpty();
			}
			mDirtyFlags &= ~DIRTY_BOUNDS;

			// If the current HaltingThread has been halted, the geometry is marked dirty again, so
			// the next call recomputes instead of keeping the value just stored.
			if (HaltingThread.hasBeenHalted())
				invalidateGeometryCache();
		}
		return mBounds;
	}

	/**
	 * 获取变换值为 txf 时的包围盒
	 *
	 * @param txf
	 *            变换值
	 * @return 局部包围盒的变换值
	 */
	public RectF getTransformedBounds(Matrix txf) {
		// Delegates to getTransformedPrimitiveBounds and does not use the cached mBounds.
		return getTransformedPrimitiveBounds(txf);
	}

	/**
	 * 获取全局包围盒。
	 */
	public RectF getGlobalBounds() {
		// mapRect yields the axis-aligned box of the mapped rect, so a 10x10 square rotated by 45
		// degrees gives roughly 14.1x14.1.
		if ((mDirtyFlags & DIRTY_GLOBAL_BOUNDS) != 0) {
			RectF bounds = getBounds();
			if (bounds != null) {
				if (mGlobalBounds == null) {
					mGlobalBounds = new RectF(bounds);
				} else {
					mGlobalBounds.set(bounds);
				}
				Matrix tMatrix = getGlobalTransform(false);
				if (tMatrix != null) {
					tMatrix.mapRect(mGlobalBounds);
				}
			} else {
				if (mGlobalBounds != null)
					mGlobalBounds.setEmpty();
			}
			mDirtyFlags &= ~DIRTY_GLOBAL_BOUNDS;
		}
		return mGlobalBounds;
	}

	/**
	 * 获取本节点图元的局部包围盒。
	 */
	public abstract RectF getPrimitiveBounds();

	/**
	 * Returns a new rect on each call: the primitive bounds mapped first by this node's own
	 * transform, then by txf. For example, (0,0,10,10) with an own translate of (5,0) and a txf
	 * scale of 2 becomes (10,0,30,20).
	 */
	public RectF getTransformedPrimitiveBounds(Matrix txf) {
		RectF pBounds = getPrimitiveBounds();
		RectF tpBounds;
		if (pBounds == null) {
			tpBounds = null;
		} else {
			tpBounds = new RectF(pBounds);
			if (mTransform != null) {
				mTransform.mapRect(tpBounds);
			}
			if (txf != null) {
				txf.mapRect(tpBounds);
			}
		}
		return tpBounds;
	}

	/**
	 * 获取几何体边界矩形。
	 */
	public abstract RectF getGeometryBounds();

	/**
	 * 获取几何变换边界矩形，变换坐标为 txf 时的几何体边界矩形
	 */
	public RectF getTransformedGeometryBounds(Matrix txf) {
		// Same steps as getTransformedPrimitiveBounds, applied to the geometry bounds; returns
		// null when the subclass has none.
		RectF gBounds = getGeometryBounds();
		RectF tgBounds;
		if (gBounds == null) {
			tgBounds = null;
		} else {
			tgBounds = new RectF(gBounds);
			if (mTransform != null) {
				mTransform.mapRect(tgBounds);
			}
			if (txf != null) {
				txf.mapRect(tgBounds);
			}
		}
		return tgBounds;
	}

	/**
	 * 获取全局几何体边界矩形。
	 */
	public RectF getGlobalGeometryBounds() {
		if ((mDirtyFlags & DIRTY_GLOBAL_GEOMETRY_BOUNDS) != 0) {
			Matrix tMatrix = getGlobalTransform(false);
			// When rectStaysRect holds, mapping the box is exact. Otherwise, for example under a
			// 30-degree rotation, the bounds of the transformed outline fit tighter than a mapped
			// box.
			if (tMatrix == null || tMatrix.rectStaysRect()) {
				RectF bounds = getGeometryBounds();
				if (bounds != null) {
					if (mGlobalGeometryBounds == null) {
						mGlobalGeometryBounds = new RectF(bounds);
					} else {
						mGlobalGeometryBounds.set(bounds);
					}
					if (tMatrix != null) {
						tMatrix.mapRect(mGlobalGeometryBounds);
					}
				} else {
					if (mGlobalGeometryBounds != null)
						mGlobalGeometryBounds.setEmpty();
				}
			} else {
				Path outline = getGlobalOutline();
				if (outline != null) {
					if (mGlobalGeometryBounds == null) {
						mGlobalGeometryBounds = new RectF();
					}
					outline.computeBounds(mGlobalGeometryBounds, true);
				} else {
					if (mGlobalGeometryBounds != null)
						mGlobalGeometryBounds.setEmpty();
				}
			}
			mDirtyFlags &= ~DIRTY_GLOBAL_GEOMETRY_BOUNDS;
		}
		return mGlobalGeometryBounds;
	}

	/**
	 * 获取本节点的显示范围。
	 *
	 * @return 显示范围
	 */
	public abstract Path getOutline();

	/**
	 * 获取本节点的全局显示范围。
	 */
	public Path getGlobalOutline() {
		if ((mDirtyFlags & DIRTY_GLOBAL_OUTLINE) != 0) {
			Path outline = getOutline();
			if (outline != null) {
				Matrix tmatrix = getGlobalTransform(false);
				if (tmatrix != null) {
					// Without a global transform the cache holds the subclass's own Path object.
					// The identity check forces a fresh copy once a transform appears, so
					// transform() never changes the subclass's outline in place.
					if (mGlobalOutline == null || mGlobalOutline == outline) {
						mGlobalOutline = new Path(outline);
					} else {
						mGlobalOutline.set(outline);
					}
					mGlobalOutline.transform(tmatrix);
				} else {
					mGlobalOutline = outline;
				}
			} else {
				if (mGlobalOutline != null)
					mGlobalOutline.reset();
			}
			mDirtyFlags &= ~DIRTY_GLOBAL_OUTLINE;
		}
		// The result is the cache, or the subclass's own outline, so callers must not modify it.
		return mGlobalOutline;
	}

	/**
	 * 返回用于相交判断的全局区域。
	 */
	public Region getRegion() {
		if ((mDirtyFlags & DIRTY_REGION) != 0) {
			Path outline = getGlobalOutline();
			if (outline != null) {
				if (mRegion == null) {
					mRegion = new Region();
				}
				// setPath needs a clip region. roundOut grows fractional edges outward, for
				// example (0.4,1.6,9.2,9.9) becomes (0,1,10,10), so shape edges lying on the
				// bounds are not cut by rounding.
				RectF b = getGlobalBounds();
				if (b != null) {
					Rect tempRect = getTempRect();
					b.roundOut(tempRect);
					mRegion.set(tempRect);
				}
				mRegion.setPath(outline, mRegion);
			} else {
				if (mRegion != null)
					mRegion.setEmpty();
			}
			mDirtyFlags &= ~DIRTY_REGION;
		}
		return mRegion;
	}

	/**
	 * Returns true if the given point lies inside this node's bounds, false
	 * otherwise. The bounds are in user space, converted to global coordinates
	 * using the current global transform.
	 */
	public boolean contains(PointF p) {
		// Uses the axis-aligned global box, so for a rotated node a point in a box corner outside
		// the shape still counts. ImageNode overrides this to test the exact region.
		RectF b = getGlobalBounds();
		return b != null && b.contains(p.x, p.y);
	}

	/**
	 * Returns true if the given area entirely contains this node. Conceptually
	 * this means testing if the bounds of this are all within the given area.
	 *
	 * @param r
	 *                 in global coordinates
	 */
	public boolean entirelyInArea(RectF r) {
		RectF b = getGlobalBounds();
		// Null bounds never count as inside.
		return b == null ? false : r.contains(b);
	}

	/**
	 * Returns true if the given area is mostly this covered by this node.
	 * Conceptually his means testing if the bounds of this intersect the given
	 * area and more than 50% of the bounds of this are within the given area.
	 *
	 * @param r
	 *                 in global coordinates
	 */
	public boolean mostlyInArea(RectF r) {
		// The overlap area is compared to half the node's area without dividing. For bounds of
		// 10x10 (area 100), an overlap of 8x7 (56) gives 112 > 100, which is true. An overlap of
		// exactly half gives 100 > 100, which is false.
		boolean result = false;
		RectF b = getGlobalBounds();
		if (b != null) {
			RectF intersectRect = getTempRectF();
			if (intersectRect.setIntersect(r, b)) {
				if (intersectRect.width() * intersectRect.height() * 2.0f > b
						.width()
						* b.height()) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns true if the given path's geometry intersects this node.
	 *
	 * @param region
	 *                 in global coordinates
	 */
	public boolean intersects(Region region) {
		boolean result = false;
		RectF b = getGlobalBounds();
		if (b != null && region != null) {
			// The rounded global box is checked first, a cheap test. Only if it is not rejected is
			// the node Region built and intersected into the scratch region. op returns true when
			// the intersection is non-empty.
			Rect tmpRect = getTempRect();
			b.roundOut(tmpRect);
			if (!region.quickReject(tmpRect)) {
				Region nodeRegion = getRegion();
				if (nodeRegion != null) {
					Region tempRegion = getTempRegion();
					result = tempRegion
							.op(region, nodeRegion, Region.Op.INTERSECT);
				}
			}
		}
		return result;
	}

	public GraphicsNode getNode(PointF p) {
		return getNode(p, -1);
	}

	/**
	 * 判断指定点是否在本节点范围内
	 */
	public GraphicsNode getNode(PointF p, int type) {
		// A type of -1 accepts any node; any other type must equal getNodeType.
		if (type == -1 || type == getNodeType()) {
			if (!isVisible() || !contains(p)) {
				return null;
			}
			return this;
		}
		return null;
	}

	public GraphicsNode getNodeExceptThat(PointF p, int[] exceptTypes) {
		// exceptTypes must be non-null; an empty array excludes nothing.
		for (int i = 0; i < exceptTypes.length; i++) {
			if (exceptTypes[i] == getNodeType()) {
				return null;
			}
		}
		if (!isVisible() || !contains(p)) {
			return null;
		}
		return this;
	}

	/**
	 * 获取指定区域之中的所有节点，区域为本节点 Root 的坐标系。
	 *
	 * @param area
	 * @param nodes
	 */
	public void getNodesEntirelyInArea(RectF area, ArrayList<GraphicsNode> nodes) {
		// The leaf version tests only this node and appends to the caller's list without clearing
		// it; the same holds for the two methods below.
		if (entirelyInArea(area)) {
			nodes.add(this);
		}
	}

	/**
	 * 获取被指定区域包围的所有节点，区域为本节点 Root 的坐标系。
	 *
	 * @param area
	 * @param nodes
	 */
	public void getNodesMostlyInArea(RectF area, ArrayList<GraphicsNode> nodes) {
		if (mostlyInArea(area)) {
			nodes.add(this);
		}
	}

	/**
	 * 获取指定区域相交的的所有节点，区域为本节点 Root 的坐标系。
	 *
	 * @param region
	 * @param nodes
	 */
	public void getIntersectingNodes(Region region, ArrayList<GraphicsNode> nodes) {
		if (intersects(region)) {
			nodes.add(this);
		}
	}

	private Xfermode xfermode;

	public Xfermode getXfermode() {
		return xfermode;
	}

	public void setXfermode(Xfermode xfermode) {
		// Compares references only, dirties the global caches, and fires no event.
		if (this.xfermode != xfermode) {
			this.xfermode = xfermode;
			invalidateGlobleCache();
		}
	}

	/**
	 * The leaf version adds only itself; there is nothing to traverse.
	 */
	protected void getAllNodes(ArrayList<GraphicsNode> nodes) {
		nodes.add(this);
	}

	/**
	 * Each node reuses one started and one completed event object and rewrites their fields on
	 * every fire, so listeners that keep an event see it change on the next change.
	 */
	protected GraphicsNodeChangeEvent mStartedChangeEvent;
	protected GraphicsNodeChangeEvent mCompletedChangeEvent;

	public void fireGraphicsNodeChangeStarted(int type, int attr,
			GraphicsNode changeSrc) {
		if (mStartedChangeEvent == null) {
			// Created once with ID 9800, which fireGraphicsNodeChangeEvent sends to changeStarted.
			mStartedChangeEvent = new GraphicsNodeChangeEvent(this, 9800);
		}
		mStartedChangeEvent.setChangeSrc(changeSrc);
		mStartedChangeEvent.setType(type);
		mStartedChangeEvent.setAttrName(attr);
		fireGraphicsNodeChangeEvent(mStartedChangeEvent);
	}

	public void fireGraphicsNodeChangeStarted(int attr) {
		fireGraphicsNodeChangeStarted(2, attr, null);
	}

	public void fireGraphicsNodeChangeStarted(int type, GraphicsNode changeSrc) {
		fireGraphicsNodeChangeStarted(type, 0, changeSrc);
	}

	public void fireGraphicsNodeChangeEvent(GraphicsNodeChangeEvent changeEvent) {
		// Listeners are read from the root, so a node without a root notifies no one. The ID alone
		// picks the callback: 9800 goes to changeStarted and every other ID to changeCompleted.
		RootGraphicsNode rootGN = getRoot();
		if (rootGN != null) {
			List<GraphicsNodeChangeListener> l = rootGN
					.getTreeGraphicsNodeChangeListeners();
			if (l != null) {
				Iterator<GraphicsNodeChangeListener> i = l.iterator();
				if (changeEvent.getID() == 9800) {
					while (i.hasNext()) {
						i.next().changeStarted(changeEvent);
					}
				} else {
					while (i.hasNext()) {
						i.next().changeCompleted(changeEvent);
					}
				}
			}
		}
	}

	public void fireGraphicsNodeChangeCompleted() {
		if (mCompletedChangeEvent == null) {
			mCompletedChangeEvent = new GraphicsNodeChangeEvent(
					this,
					9801);
		}
		// Copies source, type and attribute from this node's last started event. It must therefore
		// follow a fireGraphicsNodeChangeStarted call on the same node, because
		// mStartedChangeEvent is null before the first one.
		mCompletedChangeEvent.setChangeSrc(mStartedChangeEvent.getChangeSrc());
		mCompletedChangeEvent.setType(mStartedChangeEvent.getType());
		mCompletedChangeEvent.setAttrName(mStartedChangeEvent.getAttrName());
		fireGraphicsNodeChangeEvent(mCompletedChangeEvent);
	}

	private Rect getTempRect() {
		if (mTempRect == null) {
			mTempRect = new Rect();
		}
		return mTempRect;
	}

	private RectF getTempRectF() {
		if (mTempRectF == null) {
			mTempRectF = new RectF();
		}
		return mTempRectF;
	}

	/**
	 * Protected, so subclasses reuse the same lazily created scratch region.
	 */
	protected Region getTempRegion() {
		if (mTempRegion == null) {
			mTempRegion = new Region();
		}
		return mTempRegion;
	}
}
