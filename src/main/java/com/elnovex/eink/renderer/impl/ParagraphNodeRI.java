/*
 * Breaks a paragraph's child renderers into lines, positions each child, and draws an
 * end-of-paragraph marker after the last one. When a re-measure is pending, prepareDraw clears the
 * line records, reloads the data node sequence and layout width, and runs flow. flow walks the
 * children, starts a new line whenever the running left edge would pass the layout width, and
 * records each line's first child index, top and bottom in mLineInfoList. It then places each
 * child using the indent, paragraph alignment and line alignment. The flowed width and height feed
 * getBounds, and the origin stored by layout is applied in getTransform.
 */
package com.elnovex.eink.renderer.impl;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.draft.ParagraphNode;
import com.elnovex.eink.data.impl.TextBlockNodeImpl;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;
import com.elnovex.eink.renderer.Layoutable;
import com.elnovex.eink.style.LineAlignmentSpan;
import com.elnovex.eink.style.LineSpacing;
import com.elnovex.eink.style.LineSpacingType;
import com.elnovex.eink.style.Padding;
import com.elnovex.eink.style.ParagraphAlignmentSpan;
import com.elnovex.eink.style.ParagraphLayoutWidth;
import com.elnovex.eink.style.TextBlockStyle;
import com.elnovex.eink.style.TextIndent;
import com.elnovex.eink.style.TextIndentType;
import com.elnovex.widget.ui.shape.resource.ResourceManager;

import java.util.List;
import java.util.ListIterator;

public class ParagraphNodeRI extends LayoutGraphicNodeRenderer implements Layoutable {
    
    /**
     * Default fixed line spacing; getLineSpacing multiplies it by screen density, and uses it
     * unscaled when that product is zero.
     */
    public static final float AMOUNT_LINESPACE = 48.0f;
    public static final int SINGLE_LINESPACE = 1;
    /**
     * Layout width used when neither this renderer nor an ancestor up to the text block has a
     * ParagraphLayoutWidth.
     */
    private static final float DEFAULT_LAYOUT_WIDTH = 30;

    /**
     * Cached bounds, recomputed in getBounds only while the bounds dirty bit is set.
     */
    private RectF mBounds;

    /**
     * Data-side node sequence, used to map renderer indices back to node indices in getLineNodes.
     */
    private NodeSequence mGvtChilds;
    /**
     * Maximum line width that flow breaks against; refreshed by setLayoutWidth before every flow.
     */
    private float mLayoutWidth;
    ResourceManager mRm = ResourceManager.getDefault();
    /**
     * Marker drawn after the last child; if it is null, calculateEnterBounds returns null and draw
     * skips the marker.
     */
    Drawable mEnterDrawable = mRm.getDrawable("eben_enter");
    //行信息,记录每一行的行首字符索引、行顶和行底
    private LineInfoList mLineInfoList = new LineInfoListImpl();
    //段落的left
    private float mLeft = 0;
    //段落的字符个数
    private int mChildCount = 0;
    //目前对应的是段落的top
    private float mTop = 0;
    //当前正在flow的行号
    private int mCurrentLine = -1;
    //当前对应的是段落的高度
    private float mDesireHeight = 0;
    //当前对应的是段落的宽度
    private float mDesireWidth = 0;

    
    /**
     * True while flow lays out the first line, so getLayoutLineLeft applies the first-line indent
     * instead of the later-line indent.
     */
    private boolean mIsFirstLine = false;
    
    /**
     * Set only just before the final line is laid out, which stops justified alignment from
     * stretching that line.
     */
    private boolean mIsLastLine = false;
    
    private Matrix mMatrix;
    /**
     * Package-private; instances are created through RendererFactory in the same package.
     */
    ParagraphNodeRI(GraphicsNode gn) {
        super(gn);
    }

    @Override
    public ParagraphNode getData() {
        return (ParagraphNode) super.getData();
    }
    
    protected LineInfoList getLineInfoList() {
        return mLineInfoList;
    }
    
    
    

    /**
     * 布局每个字符前的准备操作
     * 需要重新测量时，清除行信息并将段落中所有的文字重新布局
     */
    @Override
    public void prepareDraw() {
        super.prepareDraw();
        // Order matters: clear resets mCurrentLine to -1 before flow advances it once per line,
        // and the layout width must be set before flow compares widths against it.
        if(isMeasure()){
            clear();
            //获得段落的GV子节点
            mGvtChilds = getData ().getNodeSequence ();
            //重新设置布局的宽度,布局的宽度可能随着每次Layout而改变
            setLayoutWidth();
            measure();
            resetMeasure();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The marker is drawn only for paragraphs whose parent data node is a TextBlockNodeImpl.
        GraphicsNode parent = getData().getParent();
        if (parent instanceof TextBlockNodeImpl) {
            Rect rect = calculateEnterBounds();
           
            if (rect != null) {
                TextBlockStyle style = parent.getAttribute(TextBlockStyle.class);
                // When the text block style value is 2 and padding is found, the marker is skipped
                // if its left edge lies at or beyond the paragraph width plus the left padding.
                if (style != null && style.getValue() == 2) {
                    Padding padding = getAttributeByParent(Padding.class);
                    if (padding != null && rect.left >= (mBounds.width() + padding.getValue().left)) {
                       return;
                    }
                }
                drawEnter(canvas, rect);
            }   
        }
    }
    
    /**
     * The marker starts 3 px right of the last child's measured bounds, or of the paragraph's left
     * edge when there are no children, with its top at that box's vertical middle, both mapped
     * through the paragraph transform. For example, a last char mapped to right 100, top 20,
     * height 30 gives x=103, y=35. The size is the intrinsic size times the density truncated to
     * int, so a density of 1.5 counts as 1.
     */
    private Rect calculateEnterBounds() {
        List<GraphicsNodeRenderer> gnList = getChildren();
        float x, y;
        if (gnList == null || gnList.size() == 0) {
            RectF bounds = getBounds();
            RectF tranFormResult = new RectF();
            getTransform().mapRect(tranFormResult, bounds);
            x = tranFormResult.left + 3;
            y = tranFormResult.top + tranFormResult.height() / 2;
        } else {
            GraphicsNodeRenderer lastGNRAtThisLine = gnList.get(gnList.size() - 1);
            RectF lastCharOrAudioBounds = lastGNRAtThisLine.measure(true, false);
            RectF tranFormResult = new RectF();
            getTransform().mapRect(tranFormResult, lastCharOrAudioBounds);
            //The right of last char, vertically centered
            x = tranFormResult.right + 3;
            y = tranFormResult.top + tranFormResult.height() / 2;
        }

        Rect rect = null;
        if (mEnterDrawable != null) {
            int toInt = (int) getInkPaint().getScreenDensity();
            rect = new Rect((int)x, (int)y, (int)x + mEnterDrawable.getIntrinsicWidth() * toInt,
                    (int)y + mEnterDrawable.getIntrinsicHeight() * toInt);
        }
        return rect;
    }
    
    private void drawEnter(Canvas canvas, Rect rect) {
        mEnterDrawable.setBounds(rect);
        mEnterDrawable.draw(canvas);
    }
    
    @Override
    public void measure() {
        flow();
    }

    @Override
    public float getDesiredWidth() {
        return mDesireWidth;
    }
    
    @Override
    public float getDesiredHeight() {
        return mDesireHeight;
    }
  
    @Override
    public void layout(float x, float y) {
        mLeft = x;
        mTop = y;
        invalidateAllCache();
    }

    @Override
    protected Matrix getTransform() {
        // Rebuilt only while the transform dirty bit is set: it copies the inherited transform, or
        // identity when there is none, then post-translates by the origin from layout, so
        // paragraph-local child coordinates map onto the canvas.
        if ((mDirtyFlags & 0x8000000) != 0) {
            Matrix matrix = super.getTransform();
            Matrix tmpMatrix;
            if (matrix != null) {
                tmpMatrix = new Matrix(matrix);
            } else {
                tmpMatrix = new Matrix();
            }
            tmpMatrix.postTranslate(mLeft, mTop);
            mMatrix = tmpMatrix;
            mDirtyFlags &= ~0x8000000;
        }

        return mMatrix;
    }

    @Override
    public RectF getBounds() {
        if ((mDirtyFlags & 0x1000000) != 0) {
            mBounds = super.getBounds();
            // An empty or single-line paragraph takes the full layout width and one line height
            // from the paint's text height. Otherwise it uses the flowed extents. The rectangle
            // stays at 0,0 because the origin is applied by getTransform.
            if (mChildCount == 0 || getLineCount () <= 1) {
                //                只有一行，或者这个段落是空的
                mBounds.set(0, 0, mLayoutWidth, calculationLineHeight(getInkPaint().getTextHeight()));
            } else {
                //有多行
                mBounds.set(0, 0, mDesireWidth, mDesireHeight);
            }
            mDirtyFlags &= ~0x1000000;
        }

        return mBounds;
    }
    /**
     * 设置布局的宽度
     * 它将随着每次Flow重新设置
     */
    public void setLayoutWidth () {
        // Reads the attribute found on this renderer or its ancestors, or falls back to
        // DEFAULT_LAYOUT_WIDTH.
        ParagraphLayoutWidth paraLayoutWidth = getParaLayoutWidth ();
        mLayoutWidth = paraLayoutWidth.getValue ();

    }

    private void clear(){
        mCurrentLine=-1;
        if(mLineInfoList!=null){
            mLineInfoList.clear();
        }
    }
    
    public int getLineCount(){
        return mLineInfoList.getLineCount ();
    }
    
    public float getLineHight(int line){
        //没有行信息或段落为空时使用单行行高
        if(line == -1 || mChildCount==0){
            return calculationLineHeight (getInkPaint().getTextHeight());
        }
        // Line height is the next line's top minus this line's top, so it includes the spacing
        // added by calculationLineHeight.
        return mLineInfoList.getLineTop (line + 1) - mLineInfoList.getLineTop(line);
    }

    /**
     * 获取一行宽度，通过每个字符的Width的相加所得
     */
    public float getLineWidth(int line){
        float value = 0;
        // Sums desired widths of children in the line. The last line ends at mChildCount from
        // flow, other lines at the next line's start index. Each child is cast to CharNodeRI.
        int start = mLineInfoList.getLineStart(line);
        int end;
        //最后一行
        if(line==mLineInfoList.getLineCount ()-1){
            end=mChildCount;
        }else{
            end=mLineInfoList.getLineStart(line + 1);
        }
        GraphicsNodeRenderer cr;
        for (int i = start; i < end; i++) {
            cr = getChildren().get(i);
            value += ((CharNodeRI)cr).getDesiredWidth();
        }
        return value;
    }
    
    public RectF getLineRectF(int line){
        ParagraphAlignmentSpan aligSpan = getAlignStyle();
        RectF rectF = null;
        
        // Top and bottom are paragraph-relative values from flow, offset here by the stored
        // origin.
        float top = mLineInfoList.getLineTop(line);
        float bottom = mLineInfoList.getLineDescent(line);

        float width = getLineWidth(line);
        float intervalWidth = mLayoutWidth - width;
        
        // 0 left-aligns; 1 centers by half the slack, so layout 300 and line width 200 give left
        // mLeft+50; 2 right-aligns; 3 spans the full layout width except on the last line. Other
        // values return null.
        switch (aligSpan.getValue()) {
            case 0:
                    rectF=new RectF(mLeft, mTop+top, mLeft+width, mTop+bottom);
                break;
            case 1:
                    rectF=new RectF(mLeft+intervalWidth/2, mTop+top, width+mLeft+intervalWidth/2, mTop+bottom);
                break;
            case 2:
                rectF=new RectF(mLeft+intervalWidth, mTop+top, width+mLeft+intervalWidth, mTop+bottom);
                break;
            case 3:
                if(line==getLineCount()-1){
                    rectF=new RectF(mLeft, mTop+top, mLeft+width, mTop+bottom);
                }else{
                    rectF=new RectF(mLeft, mTop+top, mLeft+mLayoutWidth, mTop+bottom);
                }
                break;
            default:
                break;
        }
        return rectF;
    }
    
    /**
     * 获得某一行的所有字符
     * 
     * @param line 所需要查询的行
     * @return 用户返回这个行的所有节点
     */
    public NodeSequence getLineNodes(int line){
        //公式:一行的首字符的节点索引==一行的首字符在LineInfo中的索引
        int indexRenderer = mLineInfoList.getLineStart(line);
        // Maps the line's first renderer index to a data index. The end is one past the last
        // laid-out child for the last line, otherwise the next line's first child index. Returns
        // null when there are no children.
        int startIndex=getIndexInGvt(indexRenderer);

        if(startIndex==-1){
            return null;
        }
        int endIndex;
        if(line==mLineInfoList.getLineCount()-1){
            //最后一行
            indexRenderer = mChildCount - 1;
            endIndex = getIndexInGvt(indexRenderer)+1;
        }else{
            indexRenderer = mLineInfoList.getLineStart(line + 1);
            endIndex = getIndexInGvt(indexRenderer);
        }
        
        return mGvtChilds.subSequence(startIndex, endIndex);
    }
    
    /**
     * 根据子渲染器的索引获得其对应节点在GV子节点中的索引
     * @return 这个索引在GNTree中的字符索引，没有子渲染器时返回-1
     */
    private int getIndexInGvt(int indexInLineInfo){
        if(getChildren()==null||getChildren().size ()==0){
            return -1;
        }
        
        // Takes the child renderer at that index and finds its data node's position in mGvtChilds
        // with indexOf.
        GraphicsNodeRenderer start = getChildren().get(indexInLineInfo);
        int indexOf = mGvtChilds.indexOf(((GraphicsNodeRI)start).getData());
        return indexOf;
    }

    /**
     * 最为重要的方法，主要功能是重新布局GNRTree中的所有的字符
     */
    private void flow(){
        //currentMaxHeight记录已完成行的总高度，currentLineHeight记录当前行最大字符的高度，currentMaxWidth记录最宽的行
        float currentMaxHeight = 0, currentLineHeight = 0, currentMaxWidth = 0;
        // currentxIndex counts children placed so far minus one; currentLeft starts at the
        // first-line indent, not at zero.
        int currentLineStart = 0;
        int currentxIndex=-1;
        float currentLeft= getFirstLineLeft();
        
        mIsFirstLine = true;
        mIsLastLine = false;

        //遍历子节点中的每一个字符其用于得到这个段落的宽度，高度，以及断字
        ListIterator<GraphicsNodeRenderer> iterator = listIterator();
        while(iterator.hasNext()){
            GraphicsNodeRenderer cr = iterator.next();
            if(!(cr instanceof Layoutable)){
                continue;
            }
            Layoutable layoutable = (Layoutable)cr;
            float charWidth = layoutable.getDesiredWidth();
            
            // A child wider than the whole layout width at left edge 0 ends the flow. That child
            // and all later ones are not laid out and are left out of mChildCount.
            if (isBreakLine(charWidth, mLayoutWidth)) {
                if (currentLeft == 0) {
                    // 字符比布局宽度还宽时无法换行，停止布局以免无限换行
                    break;
                }
            }
            boolean isBreak = isBreakLine(charWidth + currentLeft, mLayoutWidth);
            if (currentLeft != 0 && isBreak) {
                // Closes the line using only the heights of earlier children; the current child
                // becomes the first one of the next line.
                recordLineInfo(currentLineStart, currentMaxHeight, calculationLineHeight(currentLineHeight));
                layoutLineByAlignmentSpan(currentxIndex + 1, currentLeft);
                mIsFirstLine = false;
                currentMaxHeight += calculationLineHeight(currentLineHeight);
                currentLineStart = currentxIndex + 1;
                currentLineHeight = 0;
                currentLeft=getUnFirstLineLeft();
            }
            currentLineHeight = Math.max(currentLineHeight, layoutable.getDesiredHeight());
            currentLeft += charWidth;
            currentMaxWidth=Math.max(currentMaxWidth, currentLeft);
            currentxIndex++;
        }
        // The final line is always recorded, even with no children, so the line count is at least
        // 1 after flow.
        recordLineInfo(currentLineStart, currentMaxHeight, calculationLineHeight(currentLineHeight));
        mIsLastLine = true;
        layoutLineByAlignmentSpan(currentxIndex + 1, currentLeft);
        // Total height is the finished lines' heights plus the last line's height.
        mDesireHeight = calculationLineHeight(currentLineHeight) + currentMaxHeight;
        mDesireWidth = currentMaxWidth;
        mChildCount = currentxIndex + 1;
    }
    
    /**
     * 获取行高
     * @return 根据行距类型和行距计算出的行高
     */
    protected float calculationLineHeight(float currentLineHeight){
        LineSpacingType lineType = getLineSpacingType();
        LineSpacing lineSpace = getLineSpacing();
        
        
        float lineHeight = 0;
        // Type 1 scales the tallest child's height: height 20 with spacing 1 gives 20+10*1=30. Any
        // other type, including the default 2, treats the spacing as a minimum: height 20 with
        // spacing 96 gives 96.
        if (lineType.getType() == 1) {
            lineHeight = currentLineHeight +(currentLineHeight/2)*(lineSpace.getValue());
        } else {
            float fixSpacingHeight = lineSpace.getValue();
            lineHeight = currentLineHeight < fixSpacingHeight ? fixSpacingHeight : currentLineHeight;
        }
        return lineHeight;
    }
    
    /**
     * 判断是否断行
     * @param length  内容的长度
     * @param layoutWidth 布局的长度
     * @return true 断行，false不断行
     */
    private boolean isBreakLine(float length, float layoutWidth){
        return length > layoutWidth;
    }
    
    /**
     * 记录一行的行首，行尾的信息
     * @param currentLineStart
     * @param linenoX
     * @param currentLineHeight
     */
    private void recordLineInfo(int currentLineStart,float linenoX, float currentLineHeight) {
        // The list grows before mCurrentLine advances, so the new index always exists. linenoX is
        // the line top, and the bottom is top plus line height.
        mLineInfoList.autoAddLine();
        mCurrentLine++;
        mLineInfoList.setLineStart( mCurrentLine, currentLineStart);
        mLineInfoList.setLineTop( mCurrentLine, linenoX);
        mLineInfoList.setLineDescent(mCurrentLine, linenoX + currentLineHeight);
    }
    
    /*
     * 根据段落对齐方式布局当前行
     */
    private void layoutLineByAlignmentSpan (int end, float currentLeft) {
        //当前行剩余的空白宽度
        float charCount = mLayoutWidth - currentLeft;
        
        int start = mLineInfoList.getLineStart(mCurrentLine);
        float descent = mLineInfoList.getLineDescent(mCurrentLine);
        float top = mLineInfoList.getLineTop(mCurrentLine);

        ParagraphAlignmentSpan aligSpan = getAlignStyle ();
        float layoutWidth = -1;
        float spacingWidth = 0;
        int childCount = (end - start);
        switch(aligSpan.getValue()){
            case 0:
                layoutWidth=0;
                break;
            case 1:
                layoutWidth = charCount / 2;
                break;
            case 2:
                layoutWidth=charCount;
                break;
            case 3:
                layoutWidth =0;
                if(!mIsLastLine){
                    spacingWidth=charCount/(childCount-1);
                }
                break;
            default:
          
        }
                
        layoutLine(start, end, layoutWidth, top, descent, spacingWidth);
    }
    /**
     * 对每一个字符进行重新布局
     * @param startChildCount 本段落中的字符索引
     * @param end
     * @param layoutWidth
     * @param top
     * @param descent
     */
    private void layoutLine(int startChildCount,int end,float layoutWidth,float top,float descent,float charSpacing){
        for (int i = startChildCount; i < end; i++) {
            Layoutable layoutable=(Layoutable) getChildren().get(i);
            // The offset accumulates each child's width plus the extra spacing, so every child
            // starts where the previous one ended; the indent is added in getLayoutLineLeft.
            layoutable.layout(getLayoutLineLeft(layoutWidth), getLayoutLineTop(top, descent,layoutable.getDesiredHeight ()));
            layoutWidth += layoutable.getDesiredWidth();
            layoutWidth += charSpacing;
        }
    }
    /**
     * 执行布局时计算Left
     * @param lineSpan
     */
    private float getLayoutLineLeft(float lineSpan){
        float layoutLineLeft = 0;
        if (mIsFirstLine) {
            layoutLineLeft=lineSpan+getFirstLineLeft();
        } else {
            layoutLineLeft=lineSpan+getUnFirstLineLeft();
        }
        return layoutLineLeft;
    }
    
    /**
     * 得到首行左偏移量
     * @return 首行左偏移量
     */
    private float getFirstLineLeft(){
        TextIndentType indentSpan = getTextIndentType ();
        TextIndent textIndentSpan = getTextIndent();
        float firstLineLeft = 0;
        // Type 1 (the default) indents only the first line, 2 only later lines, and 3 and 4 both;
        // getUnFirstLineLeft mirrors this. The default indent is 0.
        switch (indentSpan.getType ()) {
            case 1:
            case 3:
            case 4:
                firstLineLeft=textIndentSpan.getValue ();
                break;
            case 2:
                firstLineLeft=0;
                break;
            default:
        }
        
        return firstLineLeft;
    }
    
    private float getUnFirstLineLeft(){
        TextIndentType indentSpan = getTextIndentType ();
        TextIndent textIndentSpan = getTextIndent();
        float unFirstLineLeft = 0;
        switch (indentSpan.getType ()) {
            case 1:
                unFirstLineLeft=0;
                break;
            case 2:
            case 3:
            case 4:
                unFirstLineLeft=textIndentSpan.getValue ();
                break;
        
            default:
        }
        return unFirstLineLeft;
    }
    
    private float getLayoutLineTop(float top,float descent,float charHeight){
        LineAlignmentSpan lineSpan = getLineAlignmentSpan ();
        float lineTop = 0;
        // 0 aligns to the line top, 1 centers, and 2 (the default) bottom-aligns. For example, top
        // 0, bottom 30 and child 20 give 0, 5 or 10.
        switch (lineSpan.getValue()) {
            case 0:
                lineTop=top;
            break;
            case 1:
                lineTop=top+(descent-top-charHeight)/2;
            break;
            case 2:
                lineTop=descent-charHeight;
            break;
            default:
        }
        return lineTop;
    }
    
    private TextIndentType getTextIndentType(){       
        TextIndentType textTextIndentType = getAttributeByParent(TextIndentType.class);
        return textTextIndentType==null?new TextIndentType(1):textTextIndentType;
    }
    
    private TextIndent getTextIndent(){
        TextIndent textIndent = getAttributeByParent(TextIndent.class);
        return textIndent==null?new TextIndent(0):textIndent;
    }
    
    private ParagraphAlignmentSpan getAlignStyle(){
        ParagraphAlignmentSpan paraAlignStyle = new ParagraphAlignmentSpan(0);
        ParagraphAlignmentSpan attribute = getAttributeByParent(ParagraphAlignmentSpan.class);
        if(attribute != null) {
            paraAlignStyle = attribute;
        }
        return paraAlignStyle;
    }
    
    private LineSpacingType getLineSpacingType(){
        LineSpacingType lineSpaceType = new LineSpacingType(2);
        LineSpacingType attribute = getAttributeByParent(LineSpacingType.class);

        if(attribute != null) {
            lineSpaceType = attribute;
        }
        return lineSpaceType;
    }
    
    private LineSpacing getLineSpacing(){
        float mLineSpace = AMOUNT_LINESPACE;
        // Default spacing scales with density: density 2 gives 96.
        mLineSpace = mLineSpace * getInkPaint().getScreenDensity();
        if (mLineSpace == 0) {
            mLineSpace = AMOUNT_LINESPACE;
        }
        
        LineSpacing lineSpace=new LineSpacing(mLineSpace);
        LineSpacing attribute = getAttributeByParent(LineSpacing.class);
        if(attribute != null) {
            lineSpace = attribute;
        } 
        return lineSpace;
    }
    
    private LineAlignmentSpan getLineAlignmentSpan() {
        LineAlignmentSpan lineAlignment=new LineAlignmentSpan(2);
        LineAlignmentSpan attribute = getAttributeByParent(LineAlignmentSpan.class);
        if(attribute != null) {
            lineAlignment = attribute;
        }
        return lineAlignment;
    }
    
    private ParagraphLayoutWidth getParaLayoutWidth(){
        ParagraphLayoutWidth paragraphLayoutWidth = new ParagraphLayoutWidth(DEFAULT_LAYOUT_WIDTH);
        ParagraphLayoutWidth getParagraphLayoutWidth = getAttributeByParent(ParagraphLayoutWidth.class);
        if (getParagraphLayoutWidth !=null){
            paragraphLayoutWidth = getParagraphLayoutWidth;
        }  
        return paragraphLayoutWidth;
    }
    
    /**
     * Checks this renderer first, then ancestors. The search stops at the first TextBlockNodeRI
     * after checking it, so attributes above the text block never reach the paragraph. Returns
     * null when nothing is found.
     */
    private <T> T getAttributeByParent(Class<T> type){
        T attr = getAttribute(type);
        if(attr == null){
        	GraphicsNodeRenderer parent = getParent();
        	while (parent != null) {
        		attr = parent.getAttribute(type);
        		if (attr != null || parent instanceof TextBlockNodeRI) {
        			break;
        		}
        		parent = parent.getParent();
        	}
        }
        return attr;
    }
}
