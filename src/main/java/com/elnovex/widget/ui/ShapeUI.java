/*
 * Handles touch on a selected group of ink nodes by showing handle items around it and turning
 * drags on those handles into undoable shape edits. When the selection changes, onSelectedChanged
 * builds a SingleShape for one node or a MultipleShape for several, and refreshSelection
 * recomputes the handles and draws them through the inner painter. onTouch routes each event: a
 * pen down on a handle starts an action that doAction previews on each move and commits on up or
 * cancel, while other pen gestures go to the base selection logic. The touch path and the painter
 * share mSelectedItems, mSelectionItem and mFirstPointF.
 */
package com.elnovex.widget.ui;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.util.undoredo.UndoRedo;
import com.elnovex.widget.Attributes;
import com.elnovex.widget.InkCanvas;
import com.elnovex.widget.InkView;
import com.elnovex.widget.ui.shape.AbstractShape;
import com.elnovex.widget.ui.shape.MultipleShape;
import com.elnovex.widget.ui.shape.SelectionItem;
import com.elnovex.widget.ui.shape.SingleShape;

import java.util.HashSet;

public class ShapeUI extends SelectionUI implements Attributes.AttributesChangeListener{
    /**
     * Handles of the active shape, rebuilt by refreshSelection and set to null by endEdit; while
     * null, no handle can be hit and the painter has nothing to draw or remove.
     */
    private  HashSet<SelectionItem> mSelectedItems = null;
    private  OnSelectionItemClickListener mClickListener;
    /**
     * Set by a pen down that hits a handle and cleared by the next pen down; while set, onTouch
     * sends every event to doAction instead of the base selection logic.
     */
    private  boolean mOnAction = false;
    /**
     * Routes events to the base onTouch; set when a pen down misses every handle but isSelection
     * allows selecting, or when a finger down passes the long press check.
     */
    private boolean mOnSelection = false;

    /**
     * Shape built from the current selection, or null when nothing is selected; doAction
     * dereferences it whenever mSelectionItem is set.
     */
    private AbstractShape mActiveShape;
    /**
     * Handle hit by the latest pen down or finger down/move, or null; doAction reads it to preview
     * and commit.
     */
    private  SelectionItem mSelectionItem = null;
    //当碰触屏在动作前的坐标
    private PointF mFirstPointF = new PointF();
    private SelectionItemsCanvasPainter mSelectionItemsPainter;
    /**
     * Copied into each new shape in onSelectedChanged; shapes built earlier keep the value they
     * were given.
     */
    private float mMinShowSize;
    private boolean mIntentTranslate = false;

    /**
     * Copy of the latest viewport, given to each shape that onSelectedChanged creates.
     */
    private Rect mShapeViewPort = new Rect();

    public interface OnSelectionItemClickListener {
        /**
         * 点击前调用，如果返回true，表示取消该item效果
         */
        public boolean beforeClick(SelectionItem item);

        /**
         * 点击后调用
         */
        public void afterClick(SelectionItem item);
    }

    public void setMinShowSize(float minShowSize) {
        mMinShowSize = minShowSize;
    }

    public void setOnSelectionItemClickListener(OnSelectionItemClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public void onLoad(InkView inkview) {
       // The painter is created only after the base class has loaded the view; before onLoad and
       // after onUnload it is null, and the clean and refresh paths check for that.
       super.onLoad(inkview);
       inkview.getAttributes().setAttributesChangeListener(this);
       mSelectionItemsPainter =  new SelectionItemsCanvasPainter();
    }

    @Override
    public void onUnload() {
        // The painter is dropped before the base unload, so any later refreshSelection skips the
        // canvas work.
        mSelectionItemsPainter = null;
        if(mActiveShape != null){
            mActiveShape.clear();
        }
        super.onUnload();
    }

    @Override
    public void endEdit() {
        // Unlike clearSelection, this drops the shape without clearing its bitmap. The handles are
        // removed from the canvas before mSelectedItems is nulled, because clean walks that set
        // and would remove nothing afterwards.
        super.endEdit();
        mActiveShape = null;
        if (mSelectionItemsPainter != null) {
            mSelectionItemsPainter.clean();
        }
        mSelectedItems = null;
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        // While something is selected, hover events are consumed here and never reach the base
        // class.
        if(isSelected()){
            return true;
        } else {
            return super.onHover(v, event);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Events are left unconsumed while the view's current pattern is 1.
        if(!acceptEventInCurrPattern()){
            return false;
        }
        if (isSelected() && (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER)) {
            //如果已经选中并且是橡皮擦，则不响应，返回true，以防文本等其它组件获取该事件。
            return true;
        }
        // A finger while nothing is selected is consumed only when longPressDeal returns true; a
        // down then records the handle under the finger and turns on selection routing, and a move
        // updates the recorded handle.
        if (!acceptEvent(event)) {
            if (longPressDeal(v, event)) { // 如果长按中断了操作，则手指不做处理
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    doFingleActionDown(event);
                    mOnSelection = true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    doFingleActionDown(event);
                }

                return true;
            }
            return false;
        }
        isSelectionAndFingle(event);
        final float x = event.getX();
        final float y = event.getY();
        final int action = event.getAction();
        boolean result = false;
        //如果是笔，处理点击选中框
        if(action != MotionEvent.ACTION_DOWN || !doActionDown(event)){
            final PointF currentPointF = new PointF(x, y);
            if (mOnAction) {
                doAction(event, currentPointF);
                result = true;
            } else if (mOnSelection) {
                result = super.onTouch(v, event);
            }
            // A down that neither started a handle action nor was taken by the base selection
            // clears the current selection, so tapping elsewhere deselects.
            if (action == MotionEvent.ACTION_DOWN && !result && isSelected()) {
                clearSelection();
                result = true;
            }
            if(action == MotionEvent.ACTION_DOWN && (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)){
                //使用笔时，不能一直响应长按
                mHasPerformedLongPress = false;
            }
            if (mHasPerformedLongPress) {//如果已经触发了长按事件，则不响应平移和点
                result = true;
            }
            // Long press tracking is reset when each gesture ends, so the next gesture starts
            // without it.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                resetLongPressCallback(v);
            }
        }

        return result;
    }

    /**
     * With no view attached, every event is accepted.
     */
    private boolean acceptEventInCurrPattern(){
        InkView inkView = getInkView();
        if(inkView==null){
            return true;
        }
        return inkView.getCurrentPattern() != 1;
    }

    /**
     * Only records the handle under the finger; unlike doActionDown, it leaves mFirstPointF, the
     * routing flags and the painter unchanged.
     */
    private void doFingleActionDown(MotionEvent event) {
        final SelectionItem selectionItem = getSelectionItem(event.getX(), event.getY());
        //如果起点是一个按点，则响应;点击按点之所以要记录坐标，是因为自动拉伸需要其他组件使用
        mSelectionItem = selectionItem ;
    }
    /**
     * Resets both routing flags, then tests the handles. A hit vetoed by beforeClick returns true
     * at once, leaving both flags false and mSelectionItem unchanged. Otherwise a hit sets
     * mOnAction and hides the other handles, or all of them for position 9. The handle (or null)
     * and the down point are always recorded, and false is returned so onTouch continues.
     */
    private boolean doActionDown(MotionEvent event) {
        mOnSelection = false;
        mOnAction = false;
        //ACTION_DOWN时，同样需要同步
        final SelectionItem selectionItem = getSelectionItem(event.getX(), event.getY());
            if (selectionItem != null) {
                // 调用before方法，可以取消该操作(比如不执行操作)
                if (mClickListener != null && mClickListener.beforeClick(selectionItem)) {
                    return true;
                }
                mOnAction = true;
                // 如果没有点到全选按钮，只保留当前按点
                if (selectionItem.mPosition != 9) {
                    setBlockSelectionItemsPaint(true, selectionItem);
                } else {
                    // 隐藏选被框和所有选择点
                    setBlockSelectionItemsPaint(true, null);
                }

            }
            mSelectionItem = selectionItem;
            //如果起点是一个按点，则响应;点击按点之所以要记录坐标，是因为自动拉伸需要其他组件使用
            mFirstPointF.set(event.getX(), event.getY());
            //设置可拉伸叠浆标志
            isIntentTranslate(mSelectionItem);


        // Only a down that missed every handle can start a new selection.
        if (!mOnAction) {
            mOnSelection = isSelection(event);
        }

        return false;
    }
    //判断是否进入选择模式（侧键按下或处于选择模式）

    private boolean isSelection(MotionEvent event) {
        boolean result = false;
        if (getInkView().isSideKeyEnable() && (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) == MotionEvent.BUTTON_SECONDARY) {
            result = true;
        }else if (getInkView().isSelectedMode()) {
            result = true;
        }
        return result;
    }
    private void doAction(MotionEvent event, PointF currentPointF) {
        final int action = event.getAction();

        switch (action) {
            // ACTION_DOWN has no break, so after startAction it also runs the move preview, with
            // the down point as the current point.
            case MotionEvent.ACTION_DOWN:
                startAction();
                hideCopyPasteEntendButton();
            case MotionEvent.ACTION_MOVE:
                //动态显示按点显示
                if (mSelectionItem != null) {
                    // The preview always measures from the down point, not from the previous move,
                    // so each frame shows the whole drag.
                    mActiveShape.showAction(mSelectionItem, mFirstPointF, currentPointF);
                }
                break;
            // Up or cancel commits; other actions, such as a second pointer, are ignored. A null
            // undo action means nothing is recorded, but the selection is still refreshed and the
            // shape bitmap reset.
            default:
                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                    break;
                }
                if (mSelectionItem != null) {
                    // The full drag from the down point becomes a single undo action, so one
                    // gesture is recorded once rather than once per move.
                    UndoRedo.Action undoAction = mActiveShape.validateAction(mSelectionItem, mFirstPointF, currentPointF);
                    if (undoAction != null) {
                        addAndDoAction(undoAction);
                        // A committed action on position 7 clears the selection; afterClick below
                        // still receives the handle.
                        if (mSelectionItem.mPosition == 7) {
                            clearSelection();
                        }
                        if (mClickListener != null) {
                            mClickListener.afterClick(mSelectionItem);
                        }
                    }
                    // Runs whether or not an action was recorded, so the handles are rebuilt at
                    // the shape's current bounds.
                    refreshSelection();

                    // The copy/paste button is placed from the shape's select bounds and skipped
                    // when they are empty. Posting to the view's handler runs it after the current
                    // event is handled; without a view it runs at once.
                    Runnable showCopyPasteExtendButtonTask = new Runnable() {
                        @Override
                        public void run() {
                            if (mSelectionState.isSelected()) {
                                RectF selectionBounds = new RectF();
                                mActiveShape.getSelectRectF(selectionBounds);
                                if(!selectionBounds.isEmpty()) {
                                    showCopyPasteExtendButton(2, selectionBounds);
                                }
                            }
                        }
                    };

                    InkView inkView = getInkView();
                    if(inkView != null){
                        inkView.getHandler().post(showCopyPasteExtendButtonTask);
                    }else{
                        if (mSelectionState.isSelected()) {
                            RectF selectionBounds = new RectF();
                            mActiveShape.getSelectRectF(selectionBounds);
                            if(!selectionBounds.isEmpty()) {
                                showCopyPasteExtendButton(2, selectionBounds);
                            }
                        }
                    }
                }
                // Runs on every up or cancel, even when no handle was hit, before the endAction
                // hook.
                if(mActiveShape != null){
                    mActiveShape.resetShapeBitmap();
                }
                endAction();
                break;
        }
    }

    @Override
    public void onViewSizeChanged(int w, int h) {
        super.onViewSizeChanged(w, h);
        // A size change moves the handles on screen, so they are rebuilt.
        refreshSelection();
    }

    @Override
    public void onViewPortChanged(Rect oldViewPort, Rect newViewPort) {
        // Stored before the base call, so the copy is already current for anything the base class
        // does in response.
        mShapeViewPort.set(newViewPort);
        super.onViewPortChanged(oldViewPort, newViewPort);
    }
    /**
     * 当选择process时，由子类确定群笔交给什么组件执行。如果子类确定好之后，需要调用相应的组件onTouch方法。
     */
    protected boolean acceptEvent(MotionEvent event) {
        // 使用笔或已选中时才处理事件
        return (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) || (isSelected());
    }

    /**
     * Hook run once at the down of a handle action, before the copy/paste button is hidden; empty
     * here so subclasses can override it.
     */
    protected void startAction() {

    }

    /**
     * Hook run after each up or cancel reaches doAction, after the shape bitmap is reset.
     */
    protected void endAction() {
        // do nothing
    }

    @Override
    public void refreshSelection() {
        // Old handles are removed while mSelectedItems still holds them; then the shape recomputes
        // its view matrix and window bound, and the fresh handles are fetched and added to the
        // canvas. With no active shape, the handles stay null.
        if(mSelectionItemsPainter != null){
            mSelectionItemsPainter.clean();
        }
        mSelectedItems = null;
        if (mActiveShape != null) {
            //需要更新所有元素，以应对视图的变化(大小变化、viewport变化)
            mActiveShape.setViewMatrix();
            mActiveShape.updateWindowBound();
            mSelectedItems = mActiveShape.getSelectionItems();
            if(mSelectionItemsPainter != null){
                mSelectionItemsPainter.reinitialize();
            }
        }
    }

    @Override
    public void clearSelection() {
        // Releases the shape's bitmap before dropping the shape, then lets the base class clear
        // the selection state.
        if(mActiveShape != null){
            mActiveShape.clearShapeBitmap();
        }
        mActiveShape = null;
        super.clearSelection();
    }

    @Override
    protected void onSelectedChanged(NodeSequence sequence) {
        // A sequence of one node gets a SingleShape; two or more get a MultipleShape whose bitmap
        // is reset at creation, e.g. three nodes give a MultipleShape with the min show size
        // applied and its handles drawn. If the sequence is null or empty, or the shape has no
        // handles, the selection state is cleared instead.
        mActiveShape = null;
        if (sequence != null && sequence.length() != 0) {
          if(sequence.length() == 1){
              SingleShape shape = new SingleShape(this);
              shape.setElements(sequence.toArray());
              mActiveShape = shape;
              mActiveShape.setViewPort(mShapeViewPort);
          } else {
              MultipleShape shape = new MultipleShape(this);
              shape.setElements(sequence.toArray());
              mActiveShape = shape;
              mActiveShape.setViewPort(mShapeViewPort);
              mActiveShape.resetShapeBitmap();
          }
        }
        if (mActiveShape != null && mActiveShape.getSelectionItems() != null) {
            mActiveShape.setMinShowSize(mMinShowSize);
            refreshSelection();
        } else {
            mSelectionState.clearSelected();
        }
    }

    @Override
    protected void getSelectBounds(RectF rectF) {
        // rectF is left untouched when there is no shape or nothing is selected; otherwise it
        // receives the shape's outward bound.
        if (mActiveShape != null && mSelectionState.isSelected()) {
            rectF.set(new RectF());
            RectF temp = mActiveShape.getSelectedBoundForOut();
            rectF.set(temp);
        }
    }


    /**
     * Returns the first handle hit in set order, except that a hit with position 9 is replaced by
     * any later hit. So when the position 9 item overlaps another handle, the other one wins
     * whatever the order; between two other handles, the one iterated first wins.
     */
    private SelectionItem getSelectionItem(float x, float y) {
        SelectionItem result = null;
        if (mSelectedItems != null) {
            for (SelectionItem item : mSelectedItems) {
                if (item.intersectsItem(x, y)) {
                    if (result == null || result.mPosition == 9) {
                        result = item;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onChange(String key, Object oldVal, Object newVal) {

    }

    /**
     * true hides every handle except the given one (all of them when it is null); false adds them
     * all back. The painter is used without a null check, so this needs to run between onLoad and
     * onUnload.
     */
    public void setBlockSelectionItemsPaint(boolean isBlock, SelectionItem except) {
        if (isBlock) {
            //hide,需要暂时屏蔽其他选择点，操作完成后，再重开启
            mSelectionItemsPainter.hide(except);
        } else {
            mSelectionItemsPainter.reinitialize();
        }
    }

    /**
     * mVisible records whether the handles are on the canvas, and mHide whether all but one are
     * removed for an action; clean and hide check these so repeated calls do nothing.
     */
    protected class SelectionItemsCanvasPainter {
        boolean mVisible = false;
        boolean mHide = false;

        protected void clean() {
            // Each drawable is reset to its unpressed state before removal, so it does not show as
            // pressed when added again. mVisible becomes false even when there is no view.
            if (mVisible) {
                //清除所有选择点
                final InkView inkView = getInkView();
                if (inkView != null && mSelectedItems != null) {
                    final InkCanvas canvas = inkView.getInkCanvas();
                    for (SelectionItem item : mSelectedItems) {
                        Drawable drawbale = item.getDrawable();
                        //清除所有效果
                        setPressState(drawbale, false);
                        //清除选择点
                        canvas.removeDrawable(drawbale);
                    }
                }

                mVisible = false;
            }
        }

        /**
         * Child 0 is selected for unpressed and child 1 for pressed; drawables of other types are
         * left as they are.
         */
        private void setPressState(Drawable drawable, boolean pressed) {
            if (drawable instanceof StateListDrawable) {
                StateListDrawable sd = (StateListDrawable) drawable;
                if (pressed) {
                    sd.selectDrawable(1);
                } else {
                    sd.selectDrawable(0);
                }
            }
        }

        protected void hide(SelectionItem except) {
            // A null except falls back to clean. Otherwise the other non-persistent handles are
            // removed and the kept one is shown pressed; mVisible stays true, so a later clean
            // still removes everything that is left.
            if (except == null) {
                clean();
                return;
            } else {
                if (mVisible && !mHide) {
                    //hide,需要暂时屏蔽其他选择点，操作完成后，再重开启
                    final InkView inkView = getInkView();
                    if (inkView != null && mSelectedItems != null) {
                        final InkCanvas canvas = inkView.getInkCanvas();
                        for (SelectionItem item : mSelectedItems) {
                            if (item != except && !item.isPersistent()) {
                                //清除选择点
                                canvas.removeDrawable(item.getDrawable());
                            }
                        }

                        setPressState(except.getDrawable(), true);
                    }

                    mHide = true;
                }
            }
        }

        protected void reinitialize() {
            final InkView inkView = getInkView();
            // Position 9 items go in at canvas index 0 and all others at index 1; the hidden flag
            // is then cleared so hide can work again.
            if (inkView != null && mSelectedItems != null) {
                for (SelectionItem item : mSelectedItems) {
                    final InkCanvas canvas = inkView.getInkCanvas();
                    if (item.mPosition == 9) {//如果是全选图标，优先放到后层
                        canvas.addDrawable(0, item.getDrawable());
                    } else {
                        canvas.addDrawable(1, item.getDrawable());
                    }
                }
            }

            mVisible = true;
            mHide = false;
        }
    }
    /**
     * 告知ShapeUI,进行拉伸叠浆标准
     */
    public void isIntentTranslate(SelectionItem selectionItem) {
        // The null test reads the field mSelectionItem, but the position comes from the argument;
        // doActionDown passes that same object. Only positions 9 and 4 set the flag.
        if(mSelectionItem == null){
            mIntentTranslate = false;
        } else if(!((selectionItem.mPosition == 9 ) || (selectionItem.mPosition == 4) ) ){
            mIntentTranslate = false;
        } else {
            mIntentTranslate = true;
        }
    }

    /**
     * traslation and superposition interface
     *供调用者访问拉伸叠浆可用标志
     */
    public boolean getIntentTranslate() {
        // Updated only by pen downs through doActionDown; finger downs leave it as it was.
        return mIntentTranslate;
    }
    /**
     * 供调用者访问一开始动手时的点
     */
    public PointF getIntentPoint(){
        // Returns the field itself, so its value changes on the next pen down, and changes made by
        // a caller also reach the shape preview.
        return  mFirstPointF;
    }
}
