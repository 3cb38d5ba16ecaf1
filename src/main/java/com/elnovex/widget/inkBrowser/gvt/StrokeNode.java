/*
 * Holds one pen stroke as a filled shape whose path is the outline that the StrokesFactory
 * singleton builds from the stroke data. Moving shifts both the stroke data and the shape so they
 * stay aligned. Painting uses one static paint shared by every instance until setXfermode gives
 * the node a paint of its own.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Xfermode;

import com.elnovex.epen.Strokes;
import com.elnovex.epen.StrokesFactory;

/**笔迹节点类*/
public class StrokeNode extends ShapeNode {
	/**未定义的id*/
	public static final int UNDEFINE_ID = -1;
	/**笔迹的id*/
	private int mId = UNDEFINE_ID;
	/**笔迹数据*/
	private Strokes mStrokeData;
	/**笔迹风格*/
	private int mStrokeStyle;
	
	/**签字笔笔尖*/
	public static final int PEN_TIP_FOUNTAIN = 0;
	/**中性笔笔尖*/
	public static final int PEN_TIP_BALLPOINT = 1;
	
	/**私有画笔*/
	private Paint privatePaint;
	/**公共画笔*/
	private static Paint gPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	static {
		gPaint.setStyle(Paint.Style.FILL);
	}
		
	public StrokeNode() {
		super();
	} 
		
	public StrokeNode(Path path) {
		super(path);
	}
	
	/**
	 * @return the id
	 */
	public int getId() {
		return mId;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		// Assigning the same id again fires no event.
		if (mId != id) {
			mId = id;
			fireAttrChangedEvent(304);
		}
	}
	
	public int getNodeType() {
		return 0;
	}
	
	public void setStrokeStyle(int strokeStyle) {
		this.mStrokeStyle = strokeStyle;
	}
	
	public int getStrokeStyle() {
		return mStrokeStyle;
	}
	
	/**
	 * 设置笔迹数据
	 * @param data 笔迹数据
	 */
	public void setStrokeData(Strokes data) {
		
		fireGraphicsNodeChangeStarted(48);
		
		mStrokeData = data;
		
		if (mStrokeData != null) {
			// The factory is a shared singleton, so its width is set right before the outline is
			// requested. Null data skips this and leaves the previous shape in place.
			StrokesFactory sf = StrokesFactory.getInstance();
			sf.setWidth(mStrokeWidth);
			Path shape = sf.getOutline(data);
			setShape(shape);
		}
		
		
		fireAttrChangedEvent(48);
		fireGraphicsNodeChangeCompleted();
	}
	
	/**
	 * 获取笔迹数据
	 * @return 笔迹数据对象
	 */
	public Strokes getStrokeData() {
		return mStrokeData;
	}
	
	/**
	 * 偏移笔迹数据和笔迹节点
	 * @param dx 横坐标偏移量
	 * @param dy 纵坐标偏移量
	 */
	public void move(float dx, float dy) { 
		
		fireGraphicsNodeChangeStarted(48);
		
		// The stroke data is offset here and the shape by super.move, both inside the same
		// change-started/completed pair.
		if (mStrokeData != null) {
			mStrokeData.offset(dx, dy);
		}
		super.move(dx, dy);
		
		fireGraphicsNodeChangeCompleted();
	}
		
	/**
	 * 重写setStyle方法,笔迹节点不可以设置风格
	 * @param style
	 */
	public void setStyle(Paint.Style style) {
		throw new UnsupportedOperationException("Can't set paint style for a StrokeNode");
	}
	
	/**
	 * 重写getStyle方法,总是返回填充风格
	 * @return 返回填充风格
	 */
	public Paint.Style getStyle() {
		return Paint.Style.FILL;
	}
	
	/**
	 * 重写primitivePaint,笔迹节点包含有笔迹数据
	 * @param graphics
	 */
	protected void primitivePaint(Canvas graphics) {
		
		// After setXfermode has given this node a private paint, that paint is used. Otherwise the
		// shared static paint is locked while its colour is set and the path drawn, because all
		// instances change the colour of the same object.
		if (privatePaint != null) {
			privatePaint.setColor(mStrokeColor);
			graphics.drawPath(mPath, privatePaint);
		} else {
			synchronized(gPaint) {
				gPaint.setColor(mStrokeColor);
				graphics.drawPath(mPath, gPaint);
			}
		}
	}
	
	@Override
	public void setXfermode(Xfermode xfermode) {
		// The first call copies the shared paint, so the xfermode affects only this node. Later
		// calls reuse that copy.
		Paint p = privatePaint == null ? new Paint(gPaint) : privatePaint;
		p.setXfermode(xfermode);
		p.setColor(mStrokeColor);
		privatePaint = p;
		super.setXfermode(xfermode);
	}
	
	/**
	 * 直接绘制笔迹
	 * @param graphics
	 */
	public void viewPaint(Canvas graphics) {
		primitivePaint(graphics);
	}

	/*
	 * It is always null since StrokeNode can not contains any child node.
	 */
	public GraphicsNode getNode(PointF point) {
		return null;
	}

}
