/*
 * Holds the shared lazy-cache and drawing logic for nodes in a graphics render tree; each concrete
 * subclass supplies only its local bounds and its primitive painting. Attribute edits, data
 * changes and paint changes set bits in mDirtyFlags, and getBounds, getOutline, getInkPaint and
 * getTransform rebuild their cached value only while the matching bit is set, then clear it. draw
 * must call prepareDraw before getBounds so subclasses can measure first; it then applies the node
 * transform around the quick-reject and paint steps. Invalidation goes to the listener first and,
 * if the listener does not consume it, is mapped through the node transform and passed up to the
 * parent.
 */
package com.elnovex.eink.renderer.impl;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.renderer.CompositeGraphicsNodeRenderer;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;
import com.elnovex.eink.renderer.OnInvalidateListener;
import com.elnovex.eink.style.CharacterStyle;
import com.elnovex.eink.style.InkPaint;
import com.elnovex.eink.style.Transform;
import com.elnovex.eink.style.Visibility;
import com.elnovex.eink.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 图形结点呈现
 * 
 */
public abstract class GraphicsNodeRI implements GraphicsNodeRenderer {
	/**
	 * 缓存字段：边界脏位
	 */
	static final int DIRTY_BOUNDS = 0x01000000;

	/**
	 * 缓存字段：轮廓脏位
	 */
	static final int DIRTY_OUTLINE = 0x02000000;

	/**
	 * 缓存字段：变换矩阵脏位
	 */
	static final int DIRTY_TRANSFORM = 0x08000000;

	/**
	 * 缓存字段：画笔脏位
	 */
	static final int DIRTY_PAINT = 0x04000000;
	
	/**
	 * 几何缓存字段落位另用，使用掩位
	 */
	static final int DIRTY_GEOMETRY_CACHE = DIRTY_BOUNDS | DIRTY_OUTLINE;

	/**
	 * 所有缓存字段落位另用，使用掩位
	 */
	static final int DIRTY_ALL_CACHE = DIRTY_GEOMETRY_CACHE | DIRTY_PAINT |
	DIRTY_TRANSFORM;

	/**
	 * 数据模型
	 */
	private GraphicsNode mData;

	/**
	 * 属性集
	 */
	protected AttributeSet mAttrSet = null;

	/**
	 * 缺省画笔
	 */
	private InkPaint mDefaultInkPaint;
	
	/**
	 * 画笔
	 */
	private InkPaint mInkPaint;

	/**
	 * 无效化监听器
	 */
	private OnInvalidateListener mOnInvalidateListener;

	/**
	 * 轮廓路径
	 */
	private Path mOutline;
	
	/**
	 * Visibility that is set from outside the attribute set; draw treats only the value 1 as
	 * visible, and any other value hides the node even when the Visibility attribute allows it.
	 */
	private int mVisibilityNotByAttribute = 1;

	/**
	 * 父结点
	 */
	protected CompositeGraphicsNodeRI mParent;

	/*
	 * 脏位标记，用于提高缓存元素的重新计算的准确性：
	 * 
	 * 第24位：边界（mBound）是否需要重新计算； 第25位：轮廓（mOutline）是否需要重新计算； 第26位：画笔（mInkPaint）是否需要重新计算；
	 * 第27位：变换矩阵（mTransform）是否需要重新计算。
	 */
	protected int mDirtyFlags;

	/**
	 * 变换矩阵
	 */
	private Matrix mTransform;

	/**
	 * 构造函数
	 */
	GraphicsNodeRI() {
		// No data is attached here, so every cache starts dirty and is built on first use.
		invalidateAllCache();
	}

	/**
	 * 构造函数
	 * 
	 * @param data
	 *            图形结点
	 */
	GraphicsNodeRI(GraphicsNode data) {
		setData(data);
	}

	/**
	 * 设置数据模型
	 * 
	 * @param data
	 *            图形结点
	 */
	public void setData(GraphicsNode data) {
		mData = data;
		if (mData != null) {
			// The attribute set is only replaced when data is present; with null data the previous
			// set is kept.
			mAttrSet = new AttributeSet(mData.getAttributeSet());
		}
		// New data can change bounds, outline, paint and transform, so every cached value must be
		// rebuilt.
		invalidateAllCache();
	}

	/**
	 * 取得内容结点
	 * 
	 * @return 内容结点
	 */
	public GraphicsNode getData() {
		return mData;
	}

	@Override
	public void setDefaultAttributes(Object[] attrs) {
	}
	
	/**
	 * 绘制图形呈现树中某一图形结点及其子结点（含笔画属性的呈现）
	 * 
	 * @param canvas
	 *            画布
	 */
	public void draw(Canvas canvas) {
		// Both the Visibility attribute and the external flag must allow drawing.
		if (isVisible() && isVisibleNotByAttribute()) {
			// Runs before getBounds so that subclasses which measure lazily have a valid size when
			// bounds are rebuilt.
			prepareDraw();
			// A node without bounds has nothing to draw or reject against, so drawing stops here.
			RectF bound = getBounds();
			if (bound == null) {
				return;
			}
			Matrix transform = getTransform();
			// The canvas is saved only when a transform exists, and restored under the same
			// condition, so save and restore calls stay balanced.
			boolean needRestore = (transform != null);
			if (needRestore) {
				canvas.save();
				canvas.concat(transform);
			}
			// The canvas has already been transformed, so the local bounds are tested in the
			// node's own space.
			if (!canvas.quickReject(bound, Canvas.EdgeType.BW)) {
				primitivePaint(canvas, getInkPaint());
			}
	
			if (needRestore) {
				canvas.restore();
			}
		}
	}

	/**
	 * 绘制一待绘制图形（不含笔画属性的呈现）
	 * 
	 * @param canvas
	 *            画布
	 * @param paint
	 *            画笔
	 */
	protected abstract void primitivePaint(Canvas canvas, InkPaint paint);

	/**
	 * 取得一图形结点的图形空间边界
	 * 
	 * @param excludeTransform
	 *            true：不变换；false：变换
	 * @return 图形结点的图形空间边界
	 */
	public RectF measure(boolean exclude, boolean excludeTransform) {
		// The cached bounds are copied so that mapRect cannot change the cache.
		RectF pBounds = getBounds();
		RectF r = (pBounds == null) ? null : new RectF(pBounds);
		if (r != null && !excludeTransform) {
			Matrix transform = getTransform();
			if (transform != null) {
				transform.mapRect(r);
			}
		}
		return r;
	}

	/**
	 * 取得图形结点的图形空间边界
	 * 
	 * @return 图形结点的图形空间边界
	 */
	protected abstract RectF getBounds();

	/**
	 * 回收资源
	 */
	public void dispose() {
		setData(null);
		mOnInvalidateListener = null;
		mParent = null;
	}

	/**
	 * 设置无效化监听器
	 * 
	 * @param l
	 *            无效化监听器
	 */
	public void setOnInvalidateListener(OnInvalidateListener l) {
		mOnInvalidateListener = l;
	}

	/**
	 * 通知监听器所关联的空间作关联无效化
	 */
	public void invalidate() {
		invalidate(null);
	}

	/**
	 * 通知监听器所关联的结点作无效化
	 * 
	 * @param r
	 *            待无效化的矩形
	 */
	public void invalidate(RectF r) {
		if (r == null) {
			// A null rectangle means the whole node, taken from its local bounds.
			r = new RectF(getBounds());
		}
		boolean gotcha = false;
		// The listener returns true when it has handled the invalidation itself, and then nothing
		// is passed on.
		if (mOnInvalidateListener != null) {
			gotcha = mOnInvalidateListener.onInvalidate(r);
		}
		if (!gotcha && r != null && mParent != null) {
			// The rectangle is in this node's local space; mapping it through the node transform
			// puts it into the parent's space, and this changes r in place.
			Matrix t = getTransform();
			if (t != null) {
				t.mapRect(r);
			}
			// The parent receives the child and the rectangle already mapped into the parent's
			// space.
			mParent.invalidateChild(this, r);
		}
	}

	public void prepareDraw() {
	}

	/**
	 * 取得父对象
	 * 
	 * @return 父对象
	 */
	public CompositeGraphicsNodeRenderer getParent() {
		return mParent;
	}

	/**
	 * 取得Class数据类型属性
	 * 
	 * @param type
	 *            属性类型
	 * @return 属性数据。若无则为长度为0的Class数据类型数组
	 */
	public <T> T[] getAttributes(Class<T> type) {
		return mAttrSet.getAll(type);
	}

	/**
	 * 取得Class数据类型属性
	 * 
	 * @param type
	 *            属性类型
	 * @return 属性数据。若无则为null
	 */
	public <T> T getAttribute(Class<T> type) {
		return mAttrSet.get(type);
	}

	/**
	 * 设置属性
	 * 
	 * @param attrs
	 *            属性
	 */
	public void setAttributes(Object[] attrs) {
		// A null array changes nothing and keeps the caches valid.
		if (attrs != null) {
			Object[] o1 = filterNull(attrs);
			// The attribute set is updated only if at least one entry is non-null; the caches are
			// still invalidated when the array is non-null but all of its entries are null.
			if(o1 != null && o1.length > 0) {
				mAttrSet.set(attrs);
			}
			invalidateAllCache();
		}
	}

	/**
	 * Returns a new array of the non-null entries in their original order; a null or empty input
	 * gives an empty array.
	 */
	private Object[] filterNull(Object[] attrs) {
		List<Object> l = new ArrayList<Object>();
		if(attrs != null) {
			for(int i = 0; i < attrs.length; i++) {
				if(attrs[i] != null) {
					l.add(attrs[i]);
				}
			}
		}
		return l.toArray(new Object[0]);
	}
	
	/**
	 * 设置单个属性
	 * 
	 * @param attr
	 *            属性
	 */
	public void setAttribute(Object attr) {
		mAttrSet.set(attr);
		invalidateAllCache();
	}

	/**
	 * 替换属性
	 * 
	 * @param attrs
	 *            属性
	 */
	public void replaceAttributes(Object[] attrs) {
		mAttrSet.replace(attrs);
		invalidateAllCache();
	}

	/**
	 * 移除属性
	 * 
	 * @param attr
	 *            属性
	 */
	public void removeAttribute(Object attr) {
		mAttrSet.remove(attr);
		invalidateAllCache();
	}

	/**
	 * 设置缺省实墨画笔
	 * 
	 * @param p
	 *            缺省画笔
	 * @return 是否设置成功
	 */
	protected boolean setDefaultInkPaint(InkPaint p) {
		// Compared by reference, so passing the same instance again neither invalidates the paint
		// nor returns true.
		if (p != mDefaultInkPaint) {
			mDefaultInkPaint = p;
			invalidatePaint();
			return true;
		}
		return false;
	}

	/**
	 * 取得画笔
	 * 
	 * @return 画笔
	 */
	protected InkPaint getInkPaint() {
		// The paint is rebuilt only after a change; otherwise the cached instance is returned.
		if ((mDirtyFlags & DIRTY_PAINT) != 0) {
			// -- Invariant --
			// If the user tries to access mInkPaint and it is null, we've
			// got a problem
			if(mDefaultInkPaint == null) {
				mInkPaint = new InkPaint();
			} else {
				// A copy of the default paint is used so that character styles do not change the
				// shared default.
				mInkPaint = new InkPaint(mDefaultInkPaint);
			}

			// Styles are applied to the fresh paint; the result tells whether any style reported a
			// change.
			boolean characterStyle = applyAttributes(mInkPaint);
			if (!characterStyle && mDefaultInkPaint != null) {
				// When no style changed the paint, the default instance itself is cached and the
				// fresh copy is discarded; for example, a node with no CharacterStyle attributes
				// shares its default paint.
				mInkPaint = mDefaultInkPaint;
			}
			validatePaint();
		}
		return mInkPaint;
	}

	/**
	 * 应用属性于画笔
	 * 
	 * @param p
	 *            画笔
	 * @return 是否应用成功
	 */
	protected boolean applyAttributes(InkPaint p) {
		CharacterStyle[] attrs;
		attrs = getAttributes(CharacterStyle.class);
		boolean characterStyle = false;
		if (attrs != null) {
			for (int i = 0; i < attrs.length; ++i) {
				// The flag stays true once any style returns true, so the result is true if at
				// least one updateDrawState call reports a change.
				if (attrs[i].updateDrawState(p) || characterStyle) {
					characterStyle = true;
				} else {
					characterStyle = false;
				}
			}
		}
		return characterStyle;
	}

	/**
	 * 取得轮廓
	 * 
	 * @return 轮廓
	 */
	public Path getOutline() {
		// The outline is a clockwise rectangle over the local bounds, rebuilt only while its dirty
		// bit is set.
		if ((mDirtyFlags & DIRTY_OUTLINE) != 0) {
			RectF bound = getBounds();
			if (bound != null) {
				if (mOutline == null) {
					mOutline = new Path();
				} else {
					// An existing Path is cleared and reused rather than replaced.
					mOutline.rewind();
				}

				mOutline.addRect(bound.left, bound.top, bound.right,
						bound.bottom, Path.Direction.CW);
			} else {
				// Without bounds there is no outline, and the bit is still cleared so the null
				// result is cached.
				mOutline = null;
			}
			mDirtyFlags &= ~DIRTY_OUTLINE;
		}
		return mOutline;
	}

	/**
	 * 取得变换矩阵
	 * 
	 * @return 变换矩阵
	 */
	protected Matrix getTransform() {
		// Composes every Transform attribute into one matrix, or null when there are none.
		if ((mDirtyFlags & DIRTY_TRANSFORM) != 0) {
			// -- Invariant --
			// If the user tries to access mTransform and it is null, we've
			// got a problem
			Matrix t = null;
			Transform[] attrs = getAttributes(Transform.class);
			if (attrs != null) {
				for (int i = 0; i < attrs.length; i++) {
					Matrix matrix2 = attrs[i].getValue();
					if (t == null) {
						// A single Transform attribute's matrix is used directly without a copy.
						t = matrix2;
					} else {
						// The matrix is copied before preConcat so that an attribute's own matrix
						// is not changed; with attributes A then B the result is A·B, so points
						// are mapped by B first and then by A.
						t = new Matrix(t);
						t.preConcat(matrix2);
					}
				}
			}
			// setTransform notifies the parent only when the matrix really changed.
			setTransform(t);
			mDirtyFlags &= ~DIRTY_TRANSFORM;
		}
		return mTransform;
	}

	protected void onGraphicsNodeAttributeChange(GraphicsNode n) {
		setData(n);
		// setData already marks every cache dirty; this call also tells the parent that its
		// geometry cache is stale.
		invalidateGeometryCache();
	}
	
	/**
	 * 是否是可见
	 * 
	 * @return 是否是可见
	 */
	protected boolean isVisible() {
		Visibility v = getAttribute(Visibility.class);
		// A missing Visibility attribute means visible; only a value of 0 hides the node.
		return (v == null || v.getValue() != 0);
	}
	
	/**
	 * 是否是不是可见
	 * 
	 * @return 是否是不是可见
	 */
	protected boolean isVisibleNotByAttribute() {
		return mVisibilityNotByAttribute == 1;
	}

	@Override
	public void setVisibleNotByAttribute(int isVisibility) {
		mVisibilityNotByAttribute = isVisibility;
	}
	
	/**
	 * 将几何缓存无效化
	 */
	protected void invalidateGeometryCache() {
		// 这里应该需要调用mParent的几何结构finish
		if(mParent != null){
			// The parent's geometry depends on its children, so its cache is marked stale as well.
			mParent.invalidateGeometryCache();
		}
		mDirtyFlags |= DIRTY_GEOMETRY_CACHE;
	}

	/**
	 * 将所有相关缓存无效化
	 */
	protected void invalidateAllCache() {
		// Bits are only set here; each getter clears its own bit after it rebuilds.
		mDirtyFlags |= DIRTY_ALL_CACHE;
	}

	/**
	 * 将变换缓存无效化
	 */
	protected void invalidateTransform() {
		mDirtyFlags |= DIRTY_TRANSFORM;
	}

	/**
	 * 将画笔缓存无效化
	 */
	protected void invalidatePaint() {
		mDirtyFlags |= DIRTY_PAINT;
	}

	/**
	 * 有效化画笔
	 */
	private void validatePaint() {
		mDirtyFlags &= ~DIRTY_PAINT;
	}

	/**
	 * 设置变换
	 * 
	 * @param transform
	 *            变换矩阵
	 */
	private void setTransform(Matrix transform) {
		// A change counts only when the new matrix differs by reference and, unless it is null, by
		// equals; a change from a matrix to null still counts.
		if (transform != mTransform
			&& ((transform == null) || (!transform.equals(mTransform)))) {
			mTransform = transform;
			// A new transform moves the node inside its parent, so the parent's geometry cache
			// becomes stale.
			if(mParent != null) {
				mParent.invalidateGeometryCache();
			}
		}
	}
}
