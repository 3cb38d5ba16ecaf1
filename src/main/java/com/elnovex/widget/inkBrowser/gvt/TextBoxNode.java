/*
 * Represents a text box: the nested TextContent holds the text, font settings, edit area and
 * per-line layout, and the node keeps a private clone of it. Replacing the content compares each
 * field with the stored copy, invalidates the cached geometry, then fires one attribute event per
 * field that differs. Bounds and the rectangular outline come from the edit area, and the outline
 * is rebuilt only when its dirty flag is set. Painting draws a lazily created background while
 * editable, then the text path with a shared static paint.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.elnovex.pennable.content.ink.UIResource;
import com.elnovex.util.Helper;

public class TextBoxNode extends ShapeNode{
	
	/**
	 * This is a plain value holder. Its clone is shallow, so it copies the area rectangle but
	 * shares the two line arrays with the original.
	 */
	public static class TextContent implements Cloneable{
		public String mContent;		//文本内容
		public String mFontFamily;  //字体
		public float  mFontSize; 	//字号
		public int    mFontStyle; 	//字形
		 
		public RectF  mArea; 		//文本区域
		
		public float mSpacingMult;
		public float mSpacingAdd;
		
		public static final float INVALIDE_SPACING = 888.0f;//无效字间距
		
		public static final float DEFAULT_FONT_SIZE   = 16.0f; //默认字号
		public static final int   DEFAULT_FONT_STYLE  = Typeface.NORMAL; //默认字形
		
		public static final float DEFAULT_SPACE_MULT  = 1.0f; //默认字间距
		public static final float DEFAULT_SPACE_ADD   = 0.0f; //默认行间距
		
		/**当前排版后每一行的文本起至位置*/
		public int[] mLinesStart = new int[0];
		/**保存每一行的左下角位置*/
		public float[] mLinesLeftBottom = new float[0];
				
		{
			mSpacingMult = DEFAULT_SPACE_MULT;
			mSpacingAdd  = DEFAULT_SPACE_ADD;
		}
		public TextContent() {
		}
		
		/**设置编辑区域*/
		public void setEditArea(RectF area){
			// Copies the given rectangle rather than keeping it, then stretches it to at least
			// MIN_SIZE on each axis. For example, an area 5 wide at left 10 gets right 26.
			if(mArea == null){
				mArea = new RectF(area);
			}else{
				mArea.set(area);
			}
			if(mArea.width() < MIN_SIZE){
				mArea.right = mArea.left + MIN_SIZE;
			}
			if(mArea.height() < MIN_SIZE){
				mArea.bottom = mArea.top + MIN_SIZE;
			}
		}
		@Override
		public TextContent clone() {
			TextContent obj = null;
			try {
				obj = (TextContent) super.clone();
				obj.mArea = new RectF(mArea);
			} catch (CloneNotSupportedException e) {
			    e.printStackTrace();
			}
			return obj;
		}
		/**
		 * The area goes through setEditArea, so the target gets its own rectangle with the minimum
		 * size applied. The line arrays are shared, not copied.
		 */
		public void copyTo(TextContent t){
			t.setEditArea(mArea);
			t.mContent 			= mContent;
			t.mFontFamily 		= mFontFamily;
			t.mFontSize 		= mFontSize;
			t.mFontStyle 		= mFontStyle;
			t.mLinesLeftBottom 	= mLinesLeftBottom;
			t.mLinesStart 		= mLinesStart;
			t.mSpacingAdd 		= mSpacingAdd;
			t.mSpacingMult 		= mSpacingMult;
		}
	}

	private TextContent mTextContent;

	private Drawable background = null;
	
	private static Paint gPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public static final float MIN_SIZE = 16.0f;
	
	static {
		gPaint.setStyle(Paint.Style.FILL);
	}
	
	public TextBoxNode() {
		super();
		mStatus = 0;
	} 
		
	public TextBoxNode(Path path) {
		super(path);
		mStatus = 0;
	}
	
	public int getNodeType() {
		return 2;
	}
	
	/**
	 * Created on first use and sized to the current area, which requires mTextContent to be set.
	 */
	private Drawable getBackground() {
		if(background == null){
			background = UIResource.newTextBoxBackgrouond();
			updateBackground();
		}
		return background;
	}
	
	private void updateBackground(){
		if(background != null){
			RectF area = mTextContent.mArea;
			// Bounds are truncated to int, so for example left 10.8 becomes 10.
			background.setBounds((int)area.left, (int)area.top, (int)area.right, (int)area.bottom);
		}
	}
	
	public void setTextContent(TextContent content){
		// The first content is only stored, and no attribute events fire for it.
		if(mTextContent == null){
			mTextContent = content.clone();
			invalidateGeometryCache();
			invalidateGlobleCache();
		}else{
			boolean contentChanged 		 = false;
			boolean areaChanged 		 = false;
			boolean fontFamilyChanged 	 = false;
			boolean fontSizeChanged 	 = false;
			boolean fontStyleChanged 	 = false;
			boolean spaceMultChanged 	 = false;
			boolean spaceAddChanged 	 = false;
			boolean linesStartChanged 	 = false;
			boolean linesLBottomChanged  = false;
			// A null field counts as changed only when the stored one is non-null.
			if(content.mContent == null){
				contentChanged = (mTextContent.mContent == null) ? false : true;
			}else if(!content.mContent.equals(mTextContent.mContent)){
				contentChanged = true;
			}
			
			if(content.mArea == null){
				areaChanged = (mTextContent.mArea == null) ? false : true;
			}else if(!Helper.equals(content.mArea, mTextContent.mArea, 0.1f)){
				areaChanged = true;
			}
			
			if(content.mFontFamily == null){
				fontFamilyChanged = (mTextContent.mFontFamily == null) ? false : true;
			}else if(!content.mFontFamily.equals(mTextContent.mFontFamily)){
				fontFamilyChanged = true;
			}
			// Sizes, areas and line points are compared through Helper.equals with tolerance 0.1,
			// and spacing with Float.MIN_VALUE.
			fontSizeChanged = !Helper.equals(content.mFontSize, mTextContent.mFontSize, 0.1f);
			fontStyleChanged = content.mFontStyle != mTextContent.mFontStyle;
			
			spaceMultChanged = !Helper.equals(content.mSpacingMult, mTextContent.mSpacingMult, Float.MIN_VALUE);
			spaceAddChanged = !Helper.equals(content.mSpacingAdd, mTextContent.mSpacingAdd, Float.MIN_VALUE);
			
			// A null line array always counts as changed. Otherwise lengths are compared before
			// the elements.
			if(content.mLinesStart == null){
				linesStartChanged = true;
			}else if(content.mLinesStart.length != mTextContent.mLinesStart.length){
				linesStartChanged = true;
			}
			if(!linesStartChanged){
				for(int i = 0; i < content.mLinesStart.length; i++){
					if(content.mLinesStart[i] != mTextContent.mLinesStart[i]){
						linesStartChanged = true;
						break;
					}
				}
			}
			if(content.mLinesLeftBottom == null){
				linesLBottomChanged = true;
			}else if(content.mLinesLeftBottom.length != mTextContent.mLinesLeftBottom.length){
				linesLBottomChanged = true;
			}
			if(!linesLBottomChanged){
				// The array holds an x and y pair for each line, so indexes 2i and 2i+1 are one
				// line's left-bottom point. For example, length 6 means three lines.
				for(int i = 0; i < content.mLinesLeftBottom.length / 2; i++){
					if(!Helper.equals(content.mLinesLeftBottom[2 * i], mTextContent.mLinesLeftBottom[2 * i], 0.1f) ||
					   !Helper.equals(content.mLinesLeftBottom[2 * i + 1], mTextContent.mLinesLeftBottom[2 * i + 1], 0.1f)){
						linesLBottomChanged = true;
						break;
					}
				}
			}
			// The stored copy is replaced before the events fire, so listeners see the new values.
			mTextContent = content.clone();
			
			invalidateGeometryCache();
			invalidateGlobleCache();
			
			if(contentChanged){
				fireAttrChangedEvent(576);
			}
			
			if(areaChanged){
				fireAttrChangedEvent(112);
				// Only an area change resizes the background, since the area is the only field
				// that sets its bounds.
				updateBackground();
			}
			
			if(fontFamilyChanged){
				fireAttrChangedEvent(688);
			}
			
			if(fontSizeChanged){
				fireAttrChangedEvent(704);
			}
			
			if(fontStyleChanged){
				fireAttrChangedEvent(720);
			}
			
			if(spaceMultChanged){
				fireAttrChangedEvent(432);
			}
			
			if(spaceAddChanged){
				fireAttrChangedEvent(448);
			}
			
			if(linesStartChanged){
				fireAttrChangedEvent(736);
			}
			
			if(linesLBottomChanged){
				fireAttrChangedEvent(752);
			}
		}
	}

	public TextContent getTextContent(){
		return mTextContent;
	}
	

	public boolean contains(PointF point) {
		Region region = super.getRegion();
		// The point is truncated to int before testing, and no region means no hit.
		return region != null && region.contains((int)point.x, (int)point.y);
	}
	
	private RectF bounds = new RectF();
	@Override
	public RectF getPrimitiveBounds() {
		// Returns null until content with an area exists. Otherwise it returns the area grown by
		// 2 on each side, in a RectF that is reused between calls.
		if(mTextContent == null || mTextContent.mArea == null){
			return null;
		}
		bounds.set(mTextContent.mArea);
		bounds.inset(-2.0f, -2.0f);
		return bounds;
	}
	
	@Override
	public RectF getGeometryBounds() {
		// Returns the same reused rectangle as getPrimitiveBounds, so a caller that keeps it sees
		// later changes.
		return getPrimitiveBounds();
	}

	private static final int DIRTY_PRIMITIVE_BOUNDS = 0x01;
	private static final int DIRTY_OUTLINE          = 0x01 << 2;
	private static final int DIRTY_MASK             = DIRTY_PRIMITIVE_BOUNDS | DIRTY_OUTLINE;
	private Path mOutline;
	
	@Override
	public Path getOutline() {
		if(mTextContent == null){
			return null;
		}
		// Rebuilt only after invalidateGeometryCache has set the flag. Width and height are
		// truncated to int, so an area from 10.5 to 50.2 gives a rectangle from 10.5 to 49.5.
		if ((mDirtyFlags & DIRTY_OUTLINE) != 0) {
			int width  = (int)mTextContent.mArea.width();
			int height = (int)mTextContent.mArea.height();
			if (mOutline == null) {
				mOutline = new Path();
			} else {
				mOutline.rewind();
			}
			mOutline.addRect(mTextContent.mArea.left, mTextContent.mArea.top, 
					         mTextContent.mArea.left + width,
					         mTextContent.mArea.top + height, 
					         Path.Direction.CW);
			mDirtyFlags &= ~DIRTY_OUTLINE;
			
		}
		return mOutline;
	}
	/**设置文字颜色，沿用mStrokeColor属性*/
	public void setTextColor(int color) {
		// Goes to the superclass setter because this class's own setStrokeColor ignores its
		// argument.
		super.setStrokeColor(color);
	}
	
	/**获取文字颜色，沿用mStrokeColor属性*/
	public int getTextColor() {
		return super.getStrokeColor();
	}

	/**重写setStyle方法,文本节点节点不可以设置风格*/
	public void setStyle(Paint.Style style) {
		
	}

	/**总是返回填充风格*/
	public Paint.Style getStyle() {
		return Paint.Style.FILL;
	}
	
	/**
	 * Left empty, so stroke colour and width set from outside have no effect. Text colour goes
	 * through setTextColor.
	 */
	public void setStrokeColor(int color) {
		
	}
	
	public void setStrokeWidth(float width) {
		
	}
	
	/**
	 * 在指定Canvas上展示背景和文字
	 */
	protected void primitivePaint(Canvas graphics) {
		
		Drawable background = getBackground();
		// The background is shown only while the node is editable. The text is drawn either way if
		// a path exists.
		if(background != null && isEditable()){
			background.draw(graphics);
		}
		
		if(mPath != null){
			graphics.save();
			graphics.translate(12, 6); //X方向上移动12个像素，Y方向上移动6个像素
			
			// The static paint is shared by all text boxes, so its colour is set and used under
			// its lock.
			synchronized (gPaint) {
				gPaint.setColor(mStrokeColor);
				graphics.drawPath(mPath, gPaint);
			}
			
			graphics.restore();
		}
	}
	
	protected void invalidateGeometryCache() {
		super.invalidateGeometryCache();
		// Also marks this class's outline and bounds as dirty, so getOutline rebuilds on its next
		// call.
		mDirtyFlags |= DIRTY_PRIMITIVE_BOUNDS | DIRTY_OUTLINE;
	}

}
