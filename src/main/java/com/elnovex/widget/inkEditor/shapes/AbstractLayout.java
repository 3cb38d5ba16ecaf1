/*
 * Answers layout queries for the ink canvas's text layer and turns pointer positions into a text
 * node and a character offset within it. Font size, line height and family come from the options
 * manager and the color from the color manager. Bounds and ascent are read from the canvas's
 * current text layer node on every call. The constructor keeps the canvas and its context, then
 * builds the caret. The caret's box and line height are copied only once at that point, so later
 * changes to the text layer are not passed on to it. getSpannedTextNode picks the node under a
 * point and getOffset maps that point to an offset in the node's layout.
 */
package com.elnovex.widget.inkEditor.shapes;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;

import com.elnovex.util.Helper;
import com.elnovex.util.LayoutUtil;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.SpannedTextNode;
import com.elnovex.widget.inkBrowser.gvt.TextLayerNode;
import com.elnovex.widget.inkEditor.InkContext;
import com.elnovex.widget.inkEditor.canvas.InkCanvas;

import java.util.List;

/**
 * TextLayout的抽象类,包含了设置默认字体颜色、行的上下边距等
 * 
 */
public abstract class AbstractLayout implements LayoutStrategy{
    protected InkContext mContext;
    protected InkCanvas mCanvas;
    protected PenInputCaret caret;

    protected AbstractLayout(InkCanvas canvas) {

        this.mCanvas = canvas;
        this.mContext = canvas.getInkContext();
        initCaret();
    }

    public TextLayerNode getTextLayerNode(){
        return mCanvas.getInk().getTextLayerNode();
    }

    /**
     * Gives the caret the text layer's left, top, right and bottom and the configured line height,
     * so the constructor must set mCanvas and mContext before calling this.
     */
    protected void initCaret(){
        caret = new PenInputCaret(mCanvas);
        TextLayerNode textLayer = getTextLayerNode();
        caret.setBoundingBox(textLayer.getTextLeft() , textLayer.getTextTop(), 
                textLayer.getTextRight(), textLayer.getTextBottom());
        caret.setLineHeight(mContext.getOptionsManager().getLineHeight());
    }

    @Override
    public float getFontSize() {
        return mContext.getOptionsManager().getTextSize();
    }

    @Override
    public int getFontColor() {
        return mContext.getColorManager().getCurrentColor();
    }

    @Override
    public String getFontFamily() {
        return mContext.getOptionsManager().getFontFamilyName();
    }

    @Override
    public float getAscent(){
        return getTextLayerNode().getAscent();
    }

    @Override
    public float getLineHeight(){
        return mContext.getOptionsManager().getLineHeight();
    }

    @Override
    public float getLeft() {
        return getTextLayerNode().getTextLeft();
    }

    @Override
    public float getRight() {
        return getTextLayerNode().getTextRight();
    }

    @Override
    public float getTop() {
        return getTextLayerNode().getTextTop();
    }

    @Override
    public float getBottom() {
        return getTextLayerNode().getTextBottom();
    }


    @Override
    public PenInputCaret getPenInputCaret() {
        return caret;
    }

    /**
     * Derived from the live text layer edges, so a layer with left 20 and right 220 gives 200.
     */
    @Override
    public float getWidth(){
        return getRight() - getLeft();
    }

    @Override
    public float getHeight(){
        return getBottom() - getTop();
    }
    
    @Override
    public SpannedTextNode getSpannedTextNode(PointF pointerPosition) {
        // Never reassigned, so every path that does not return a node returns null.
        SpannedTextNode hitTextNode = null;
        List<GraphicsNode> list =  getTextLayerNode() .getChildren();
        for(GraphicsNode n : list) {
            SpannedTextNode stn = (SpannedTextNode) n;
            PointF leftTop = stn.getLeftTop();
            if (stn.contains(pointerPosition)) {
                Layout layout = stn.getLayout();
                int lineCount = layout.getLineCount();
                // A one-line node is accepted as soon as its bounds contain the point.
                if (lineCount == 1) {
                    return stn;
                }
                // For a multi-line paragraph the bounding box also covers empty corners. The first
                // line may start right of leftTop.x and the last line may end before the right
                // edge. A point in either corner is skipped so that a later node can claim it.
                PointF rightBottom = stn.getTextEndLeftBottom();
                if ((pointerPosition.y < leftTop.y + layout.getLineBottom(0)
                        && pointerPosition.x < leftTop.x)
                        || ((pointerPosition.y) > rightBottom.y - stn.getLineHeight(lineCount - 1)
                        && pointerPosition.x > rightBottom.x)) {
                  continue;
                }
                return stn;
            } else if (Helper.smaller(pointerPosition.y, leftTop.y, 0.5f)) {
                return hitTextNode;
            }
        }
        return hitTextNode;
    }
    
    /**
     * 通过文本节点和屏幕坐标,得到对应的在原始EditText中的偏移量
     * 如果textNode为null, 返回 -1
     * 将坐标转换成相对于SpanedTextNode的坐标,然后调用LayoutUtil.getOffset
     */
    @Override
    public int getOffset(SpannedTextNode textNode, PointF pointerPosition, boolean clampToText) {
        int offsetSelectEnd;
        if (textNode == null) {
            offsetSelectEnd = -1;
        } else {
            // The x origin is the smaller of the layer's left and the node's left, so an x of 130
            // with layer left 20 and node left 40 gives a layout x of 110. y is measured from the
            // node's top.
            RectF bound = textNode.getPrimitiveBounds();
            float x = pointerPosition.x - Math.min(getLeft(), bound.left);
            float y = pointerPosition.y - bound.top;
            Layout layout = textNode.getLayout();
            offsetSelectEnd = LayoutUtil.getOffset(layout, x, y, clampToText);
        }
        return offsetSelectEnd;
    }
}
