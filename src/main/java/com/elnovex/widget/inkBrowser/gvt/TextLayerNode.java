/*
 * Groups text nodes and holds the layout settings they are laid out with: font, line spacing,
 * ascent, page size and padding. Each added child is handed this layer through updateLayout, and
 * add without an index keeps the children ordered by their compareTo. Setters fire an attribute
 * event only when the value changes. The text-area getters derive the usable region as page size
 * minus padding.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.RectF;
import android.graphics.Typeface;

/**为文本提供一个文本层级关系，方便对文本进行重新排序*/
public class TextLayerNode extends CompositeGraphicsNode {

	//注，此字体大小、行间距与均以px为单位，与具体屏幕的分辨率相关。
	public static final float DEFAULT_FONT_SIZE   = 16.0f; //默认字号
	public static final float DEFAULT_FONT_ASCENT = 0.0f; //默认基线
	public static final int   DEFAULT_FONT_STYLE  = Typeface.NORMAL; //默认字形
	
	public static final float DEFAULT_SPACE_MULT  = 1.3f; //默认字间距
	public static final float DEFAULT_SPACE_ADD   = 3.0f; //默认行间距
	
	private float mPageWidth = 0.0f;						//当前的页面的有效编辑区域
	private float mPageHeight = 0.0f;
	private RectF mPadding = new RectF(); 					//当前页面的边距信息
	
	protected String mFontFamily = null; //字体
	protected float mFontSize = 29.0f; //字号
	protected int mFontStyle = Typeface.NORMAL; //字形
	
	protected float mSpacingMult = DEFAULT_SPACE_MULT;
	protected float mSpacingAdd = DEFAULT_SPACE_ADD;
	
	protected float mAscent = DEFAULT_FONT_ASCENT; //基线
	
	/**默认构造*/
	public TextLayerNode() {
        mFontStyle = DEFAULT_FONT_STYLE;
	}
	
	public int getNodeType() {
        return 6;
    }
	
	public boolean add(Object child) {
		// Any child that is not a SpannedTextNode makes this cast throw.
		SpannedTextNode textNode = (SpannedTextNode) child;
		
		//给textNode设定布局信息
		measureLayout(textNode);
		// Counts children from the start until the first one that sorts after the new node, so the
		// new node lands after any equal ones. For example, children keyed 1, 3, 5 and a new 3
		// give index 2. This relies on the children already being in order.
		int targetIndex = 0;
		if (children != null) {
			for (int i = 0; i < count; ++i) {
				if (textNode.compareTo((SpannedTextNode) children[i]) >= 0) {
					++targetIndex;
				} else {
					break;
				}
			}
		}
		super.add(targetIndex, child);
		
		return true;
	}
	
	public void add(int index, Object child) {
		// Inserts at the caller's index without sorting. Layout is applied after insertion, and
		// only to SpannedTextNode children.
		super.add(index, child);
		if (child instanceof SpannedTextNode) {
			measureLayout((SpannedTextNode) child);
		}
	}
	
	/**
     *
     * <p>为SpannedTextNode设置相应的布局方式</p> 
     *
     * 注意：此函数的执行有副作用，它将改变SpannedTextNode的原有的布局信息。
     *
     * @param node
     *          所需要排版的节点
     */	
	public void measureLayout(SpannedTextNode node) {
		// Layout is delegated to the node, which receives this layer as the source of its
		// settings.
		node.updateLayout(this);
	}
	
    /**
     * 
     * <p>获取字体属性</p> 
     *
     */
    public String getFontFamily() {
        return mFontFamily;
    }

    /**
     * 
     * <p>设置字体属性</p> 
     *
     * @param family
     */
    public void setFontFamily(String family) {
        // Fires when both names are set and differ, or when exactly one of them is null. Two nulls
        // count as equal.
        if ((mFontFamily != null && family != null && !mFontFamily.equals(family)) ||
                ((mFontFamily == null) != (family == null))) {
            this.mFontFamily = family;
            fireAttrChangedEvent(688);
        }        
    }
    
    /**
     * 
     * <p>获取字号</p> 
     *
     * @return
     */
    public float getFontSize() {
        return mFontSize;
    }
    
    /**
     * 
     * <p>设置字号</p> 
     *
     * @param fontSize
     */
    public void setFontSize(float fontSize) {
        if (mFontSize != fontSize){
            mFontSize = fontSize;
            fireAttrChangedEvent(704);
        }
    }
    
    /**
     * 
     * <p>获取字形</p> 
     *
     * @return
     */
    public int getFontStyle() {
        return mFontStyle;
    }
    
    /**
     * 
     * <p>设置字形</p> 
     *
     * @param fontStyle
     */
    public void setFontStyle(int fontStyle) {
        if (mFontStyle != fontStyle) {
            mFontStyle = fontStyle;
            fireAttrChangedEvent(720);
        }
    }
    
    /**获取行间距的倍数*/
    public float getSpacingMult() {
    	return mSpacingMult;
    }
    
    /**设置行间距的倍数*/
    public void setSpacingMult(float mult) {
    	if (mSpacingMult != mult) {
    		mSpacingMult = mult;
    		fireAttrChangedEvent(432);
    	}
    }
    
    /**获取行间距的附加值
     * 
     * @return 附加值
     */
    public float getSpacingAdd() {
    	return mSpacingAdd;
    }
    
    /**设置行间距的附加值*/
    public void setSpacingAdd(float add) {
    	if (mSpacingAdd != add) {
    		mSpacingAdd = add;
    		fireAttrChangedEvent(448);
    	}
    }
    
    /**获取文本所在基线的位置*/
    public float getAscent() {
        return mAscent;
    }
    
    /**设置文本所在基线的位置*/
    public void setAscent(float ascent) {
        if(mAscent != ascent) {
            mAscent = ascent;
            fireAttrChangedEvent(464);
        }
    }
    
    /**获取页面的宽度*/
    public float getPageWidth() {
    	return mPageWidth;
    }
    
    /**获取页面的高度*/
    public float getPageHeight() {
    	return mPageHeight;
    }
    
    /**设置页面的宽度*/
    public void setPageWidth(float width) {
    	if (mPageWidth != width) {
    		mPageWidth = width;
    		fireAttrChangedEvent(944);
    	}
    }
    
    /**设置页面的高度*/
    public void setPageHeight(float height) {
    	if (mPageHeight != height) {
    		mPageHeight = height;
    		fireAttrChangedEvent(960);
    	}
    }
    
    /**设置页面的边距大小*/
    public void setPadding(RectF area) {
    	// A null area is ignored. Otherwise the values are copied into the held rectangle, which
    	// never keeps the caller's object.
    	if (area != null && !mPadding.equals(area)) {
    		mPadding.set(area);
    		fireAttrChangedEvent(784);
    	}
    }
    
    /**获取页面的边距*/
    public RectF getPadding() {
    	// Returns the held rectangle itself, so changing it bypasses setPadding and fires no
    	// event.
    	return mPadding;
    }
    
    /**获取文本的宽度*/
    public int getTextWidth(){
        // Page width minus both side paddings, truncated. For example, 800 wide with padding 20
        // and 30 gives 750. While the page width is still 0, any padding makes this negative.
        return (int)(mPageWidth - mPadding.left - mPadding.right);
    }
    
    /**获取文本的高度*/
    public int getTextHeight(){
        // The same rule vertically: page height minus top and bottom padding.
        return (int)(mPageHeight - mPadding.top - mPadding.bottom);
    }

    /**获取排版文字左边的位置*/
    public float getTextLeft() {
        return mPadding.left;
    }
    
    /**获取排版文字右边的位置*/
    public float getTextRight() {
        // The right edge is measured from the page's left side, for example 800 - 30 = 770.
        return mPageWidth - mPadding.right;
    }
    
    /**获取排版文字上边的位置*/
    public float getTextTop() {
    	return mPadding.top;
    }
    
    /**获取排版文字下边的位置*/
    public float getTextBottom() {
        return mPageHeight - mPadding.bottom;
    }
}
