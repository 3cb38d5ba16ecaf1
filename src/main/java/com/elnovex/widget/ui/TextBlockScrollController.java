/*
 * Scrolls the content of a text block vertically under finger drags and keeps the offset within
 * the content's height. handleFinger takes the finger events: a down picks the text block under
 * the finger and binds its renderer, each move adds the drag distance through getScroll and stores
 * the result as a TextBlockScroll attribute on that renderer, and an up saves the offset in the
 * view's attributes. anchorLayoutScroll is the other entry point; it pins the offset to the end of
 * the content. Offsets range from padding.top down to minus the hidden content height.
 */
package com.elnovex.widget.ui;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;
import com.elnovex.eink.renderer.InkRenderer;
import com.elnovex.eink.renderer.LayoutInfo;
import com.elnovex.eink.renderer.Selection;
import com.elnovex.eink.style.LayoutRectF;
import com.elnovex.eink.style.Padding;
import com.elnovex.eink.style.TextBlockScroll;
import com.elnovex.eink.style.TextBlockStyle;
import com.elnovex.eink.style.Transform;
import com.elnovex.eink.util.Helper;
import com.elnovex.widget.Attributes;
import com.elnovex.widget.InkView;

/**
 * 该类为流式文本编辑组件滚屏功能的辅助类，由TextBlockInputUI创建。
 *
 */
public class TextBlockScrollController {
    /**
     * Slack allowed beyond either limit before getScroll snaps the offset back to that limit.
     */
    private static final float SCROLL_TOLERANCE = 5f;
    private InkView mInkView;
    private Attributes mAttributes;

    private TextBlockInputUI mInputUI;

    /**
     * handleFinger first stores the raw move distance here, then getScroll overwrites it with the
     * clamped total.
     */
    private float mScroll; // 滚动距离
    private PointF mFingerDown = new PointF(); // 按下的点
    /**
     * When this is unset, getScroll and resetScroll fall back to the cursor's text block.
     */
    private TextBlockNode mFlipTextNode; // 当前滚屏作用域的TextBlockNode
    private Handler mHandler; // 处理UI线程的Handler
    private GraphicsNodeRenderer mTextBlockNodeRI; // 当前滚屏作用域的TextBlockNodeRenderer

    public interface OnTextPatternScrollListener {
        /**
         * 进入或退出文本编辑模式
         *
         * @param enable
         *            true表示进入编辑模式false表示退出编辑模式
         */
        public void onTextPatternAction(boolean enable);
    }

    /**
     * Restricts the hit test in handleFinger to text blocks.
     */
    private Selection.Filter mTextBlockNodeFilter = new Selection.Filter() {

        @Override
        public boolean onSelect(GraphicsNode paramGraphicsNode) {
            return paramGraphicsNode instanceof TextBlockNode;
        }

    };

    public TextBlockScrollController(TextBlockInputUI inputUI) {
        this.mInputUI = inputUI;
        // The input UI must already have its view, because setInkView reads the attributes from it
        // at once.
        setInkView(mInputUI.getInkView());
    }

    private void setInkView(InkView inkView) {
        this.mInkView = inkView;
        mAttributes = mInkView.getAttributes();
    }

    public void setTextBlockNode(TextBlockNode textNode) {
        // The renderer is looked up again each time the node changes, so node and renderer stay
        // paired.
        this.mFlipTextNode = textNode;
        mTextBlockNodeRI = getInkRenderer().getGraphicsNodeRenderer(mFlipTextNode);
    }

    public void setHandler(final Handler handler) {
        mHandler = handler;
    }

    private TextBlockNode getCursorNode() {
        Cursor cursor = mInputUI.getCursor();
        if (cursor == null) {
            return null;
        } else {
            return cursor.getTextBlockNode();
        }
    }

    private InkRenderer getInkRenderer() {
        return mInkView != null ? mInkView.getInkEditor().getInkRenderer()
                : null;
    }

    private LayoutInfo getLayoutInfo() {
        InkRenderer inkRenderer = getInkRenderer();
        return inkRenderer.getLayoutInfo(mFlipTextNode);
    }

    /**
     * 判断文本流式组件是否可以滚动。如果组件太小，文本量大，用笔尖点滚动，可以滚动。 如果组件能够把文本信息完全显示，就不能滚动。
     *
     * @return true能滚动，false不能滚动
     */
    private boolean canScroll() {
        // Scrollable only when the content is taller than the padded view: with layout height 200
        // and padding 10 at top and bottom, the view is 180, so 181 of content can scroll and 180
        // cannot.
        return getLayoutInfo().getChildsHeight() > getLayoutBounds().height()
                - getPadding().top - getPadding().bottom;
    }

    /**
     * 返回组件排版的padding参数
     *
     * @return padding
     */
    private RectF getPadding() {
        // A node without a padding attribute gets a new empty RectF, so callers can subtract its
        // edges without a null check.
        RectF rectF = new RectF();
        Padding padding = mFlipTextNode.getAttribute(Padding.class);
        if (padding != null) {
            rectF = padding.getValue();
        }
        return rectF;
    }

    protected RectF getLayoutBounds() {
        LayoutRectF bounds = mTextBlockNodeRI
                .getAttribute(LayoutRectF.class);
        return bounds == null ? null : bounds.getValue();
    }

    private Matrix getTransform() {
        Transform t = mTextBlockNodeRI
                .getAttribute(Transform.class);
        return t == null ? null : t.getValue();
    }

    /**
     * Maps the layout bounds through the renderer's transform when one exists, giving the area
     * that handleFinger and anchorLayoutScroll invalidate.
     */
    private RectF getBoundsByMatrix() {
        RectF bounds = getLayoutBounds();
        Matrix t = getTransform();
        if (bounds == null) {
            return null;
        }
        if (t != null) {
            RectF rf = new RectF();
            Helper.mapRect(bounds, t, rf);
            bounds = rf;
        }
        return bounds;
    }

    private void resetScroll() {
        if (mFlipTextNode == null) {
            mFlipTextNode = getCursorNode();
        }
        // Writes a zero offset on the renderer of the bound node, or on the cursor's node when
        // none is bound.
        getInkRenderer().getGraphicsNodeRenderer(mFlipTextNode).setAttribute(
                new TextBlockScroll(0));
    }

    /**
     * 在当前滚动值上累加scroll，并限制在可滚动范围内
     */
    public float getScroll(float scroll) {
        // Binds the cursor's text block when none is bound; with neither, the delta is ignored and
        // 0 returned.
        if (mFlipTextNode == null) {
            mFlipTextNode = getCursorNode();
        }
        if (mFlipTextNode == null) {
            return 0;
        }
        GraphicsNodeRenderer textRenderer = getInkRenderer()
                .getGraphicsNodeRenderer(mFlipTextNode);
        TextBlockScroll scrollAttr = textRenderer
                .getAttribute(TextBlockScroll.class);
        if (scrollAttr == null) {
            // With no stored offset, zero is written and 0 returned, dropping this delta.
            resetScroll();
            return 0;
        } else {
            mScroll = scrollAttr.getValue();
        }

        mScroll = mScroll + scroll;

        RectF padding = getPadding();

        // Above padding.top plus the slack, the offset snaps to padding.top; values within the
        // slack pass through.
        if (mScroll > padding.top + SCROLL_TOLERANCE) {
            mScroll = padding.top;
            return mScroll;
        }

        float layoutHeight = getLayoutBounds().height();
        float viewHeight = layoutHeight - padding.top - padding.bottom;
        float childsHeight = getLayoutInfo().getChildsHeight();
        float maxOffset = childsHeight - viewHeight;
        // Below the end limit, the offset snaps to -maxOffset. With padding 10 and 10, layout 200
        // and content 300, maxOffset is 120: a total of -130 returns -120, while -124 is within
        // the slack and returns -124.
        if (mScroll < -(SCROLL_TOLERANCE + maxOffset)) {
            mScroll = -maxOffset;
            return mScroll;
        }
        return mScroll;
    }

    public boolean handleFinger(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Message 102 is sent to the handler before the hit test for the new text block.
            mHandler.sendEmptyMessage(102);
            mFingerDown.set(x, y);

            GraphicsNode node = getInkRenderer().getSelection().getNode(mFingerDown, mTextBlockNodeFilter);
            if (node != null) {
                setTextBlockNode((TextBlockNode) node);
            }

            break;
        case MotionEvent.ACTION_MOVE:
            if (mFlipTextNode == null || mTextBlockNodeRI == null) {
                break;
            }
            if (!canScroll()) {
                break;
            }
            // The distance from the last recorded point, e.g. 300 to 280 gives -20; since the
            // point moves to the current one afterwards, each move adds only its own step.
            mScroll = y - mFingerDown.y;

            TextBlockScroll textBlockScroll = new TextBlockScroll(
                    getScroll(mScroll));
            mTextBlockNodeRI.setAttribute(textBlockScroll);
            // Message 100 is sent after the new offset is stored and before the area is
            // invalidated.
            mHandler.sendEmptyMessage(100);
            mFingerDown.set(x, y);
            getInkRenderer().onInvalidate(getBoundsByMatrix());
            break;
        case MotionEvent.ACTION_UP:
            if (mFlipTextNode == null || mTextBlockNodeRI == null) {
                break;
            }
            // The final offset is saved only while the content is scrollable; 0 is saved if no
            // offset was ever stored.
            if (canScroll()) {
                TextBlockScroll textBlockScroll2 = mTextBlockNodeRI
                        .getAttribute(TextBlockScroll.class);
                mAttributes.putValue("KEY_TEXTBLOCK_SCROLL",
                        textBlockScroll2 == null ? 0f : textBlockScroll2
                                .getValue());
            }
            break;
        }
        return true;
    }

    public boolean anchorLayoutScroll(TextBlockNode textNode, boolean isInsert) {
        // Returns false when the node has no renderer, or when the content fits, after zeroing any
        // leftover offset.
        setTextBlockNode(textNode);
        if (mTextBlockNodeRI == null) {
            return false;
        }
        TextBlockScroll textBlockScroll = mTextBlockNodeRI
                .getAttribute(TextBlockScroll.class);
        float scroll = textBlockScroll == null ? 0 : textBlockScroll
                .getValue();

        if (!canScroll()) {
            if (scroll != 0) {
                resetScroll();
            }
            return false;
        }

        TextBlockStyle style = textNode.getAttribute(TextBlockStyle.class);
        // On insert, a style value of 2 returns true without touching the offset.
        if (style != null && isInsert) {
            if (style.getValue().intValue() == 2) {
                return true;
            }
        }
        NodeSequence nodes = mFlipTextNode.getNodeSequence();
        if (nodes == null || nodes.length() == 0) {
            return false;
        }

        // 光标一直在最底端
        float length = getLayoutInfo().getChildsHeight();
        RectF viewRF = getLayoutBounds();
        RectF padding = getPadding();
        // Offset is minus the hidden height: content 300, layout 200 and padding 10 and 10 give
        // length 120 and offset -120, the same limit getScroll clamps to.
        length = length - viewRF.height() + padding.top + padding.bottom;
        TextBlockScroll textBlockScroll2 = new TextBlockScroll(-length);

        mTextBlockNodeRI.setAttribute(textBlockScroll2);
        CharNode cursorNode = mInputUI.getCursor().getCharNode();
        // The offset is already written, so it stays even when the cursor has no char node and
        // false is returned.
        if (cursorNode == null) {
            return false;
        }


        TextBlockScroll textBlockScroll3 = mTextBlockNodeRI
                .getAttribute(TextBlockScroll.class);

        // Saves the offset just written in the view's attributes, as the finger up path does.
        mAttributes.putValue("KEY_TEXTBLOCK_SCROLL",
                textBlockScroll3 != null ? textBlockScroll3.getValue() : 0f);

        getInkRenderer().onInvalidate(getBoundsByMatrix());
        return false;

    }

    public RectF getBoundsByPadding(RectF bounds) {
        RectF padding = getPadding();
        // A new rect shrunk by the padding on each side is returned; the caller's rect is not
        // changed.
        bounds = new RectF(bounds.left + padding.left, bounds.top + padding.top, bounds.right - padding.right, bounds.bottom - padding.bottom);
        return bounds;
    }

    RectF getBounds(GraphicsNode node) {
        InkRenderer inkRender = getInkRenderer();
        if (inkRender != null) {
            // Measures through the view's renderer; null when there is no view.
            return inkRender.measure(node, true);
        }
        return null;
    }

    private RectF getOriginalBounds(GraphicsNode node, boolean invert) {
        InkRenderer inkRender = getInkRenderer();
        GraphicsNodeRenderer nodeRender = inkRender.getGraphicsNodeRenderer(node);
        // Null when the node has no renderer of its own.
        if (nodeRender != null) {
            return nodeRender.measure(true, invert);
        }
        return null;
    }

    float getTextBlockScroll(TextBlockNode node) {
        GraphicsNodeRenderer textRenderer = getInkRenderer().getGraphicsNodeRenderer(node);
        TextBlockScroll scroll = textRenderer.getAttribute(TextBlockScroll.class);
        // 0 when the node's renderer has no scroll attribute.
        return (scroll == null ? 0 : scroll.getValue());
    }

    private void minusScroll(RectF rect, float scroll) {
        // Shifts the rect vertically in place by the offset; its height is unchanged.
        rect.top += scroll;
        rect.bottom += scroll;
    }

}
