/*
 * Routes pen touch and hover events on the canvas to a Selection. onTouch first lets the
 * selection's filter accept and adjust the event, then sends down, move and up/cancel to the
 * matching handler. On press, the handler records whether the secondary button or the eraser is in
 * use. Those two flags stay set through the following drag and release, so a whole stroke follows
 * one path: erase, zone selection, or the sub-mode action.
 */
package com.elnovex.widget.inkEditor.selection;

import android.view.MotionEvent;
import android.view.View;

import com.elnovex.widget.inkEditor.canvas.InkCanvas;

public final class SelectionListener implements View.OnTouchListener, View.OnHoverListener {
	final static boolean TRACE_MOUSE = false;
	final static boolean TIMING_MOUSE = false;
	final static boolean TIMING_DRAW = false;
	private boolean mShiftDown = false;
	private boolean mAltDown = false;
	private boolean mEraserEnable = false;	// 是否为橡皮模式
	private boolean mSideKeyEnable = true; // 是否启用笔的辅键

 private SelectionInfoManager selectionManager;
 private InkCanvas mCanvas;
 private Selection selection;
 /**
  * The canvas and selection manager are taken from the given selection, so its svgCanvas must
  * already be set.
  */
 public SelectionListener(Selection selection) {
     super();
     this.selection = selection;
     mCanvas = selection.svgCanvas;
     selectionManager = mCanvas.getInkContext().getSelectionManager();
 }
 
 /**
  * Set the eraser mode
  * @param modeEraser
  */
 public void setEraserMode(boolean modeEraser)
 {
	     mEraserEnable = modeEraser;
 }
 /**
  * 是否启用笔的辅键，如果启用，表示笔的辅键有效，否则为无效。
  * @param enable	表示启用或禁掉笔的辅键.
  */
 public void setSideKey(boolean enable){
	 mSideKeyEnable = enable;
 }
 
 @Override
 public boolean onHover(View analyticsView, MotionEvent motionEvent) {
     boolean ret = false;
     if (mCanvas.getSvgBrowser() == null) {
        return false;
     }
     // Hover is passed on only when the layout allows writing, is editable and the ink is ready;
     // otherwise false is returned.
     if (selection != null && mCanvas.getPennableLayout().allowWritting()
             && mCanvas.getPennableLayout().isEditable() && mCanvas.getInk().isReady())
         ret = selection.hoveringAction(motionEvent);
     return ret;
 }

 @Override
 public boolean onTouch(View v, MotionEvent e) {
     boolean ret = false;
     SelectionFilter sf = selection.getSelectionFilter();
     // An event the filter does not eat is returned as not consumed, and modifyEvent is skipped.
     ret = sf.eatEvent(e);
     if (!ret) {
         return false;
     } else {
         sf.modifyEvent(e);
         // Other action codes keep the true from eatEvent and are consumed without handling.
         switch (e.getAction()) {
             case MotionEvent.ACTION_DOWN:
                 ret = mousePressed(e);
                 break;
             case MotionEvent.ACTION_UP:
             case MotionEvent.ACTION_CANCEL:
                 ret = mouseReleased(e);
                 break;
             case MotionEvent.ACTION_MOVE:
                 ret = mouseDragged(e);
                 break;
         }
     }

     return ret;
 }

 long startTime;

 public boolean mousePressed(MotionEvent e) {
     boolean ret = true;
     int mode = selectionManager.getSelectionMode();
     // Selection mode 0 consumes the event but does nothing.
     if (mode == 0) {
         return ret;
     }
     int subMode = selection.mSelectionSubMode;

     // This is an exact equality: if another button is held along with the secondary one, the
     // state differs and shift stays false.
     mShiftDown = (e.getButtonState() == MotionEvent.BUTTON_SECONDARY) ? true : false;
     mAltDown = mEraserEnable || e.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER;
     // 辅键被禁用时，不响应辅键的区域选择
     if (!mSideKeyEnable) {
		mShiftDown = false;
	}
     // The eraser takes precedence over the side button, which takes precedence over the sub-mode
     // switch.
     if (mAltDown) {
         if (subMode == 0) {
             selection.drawingAction(e, 6);
         }
     } else if (mShiftDown) {
         selection.handleSelectionZone(e.getX(), e.getY(), 0, true);
     } else {
         switch (subMode) {
             case 0:
                 selection.drawingAction(e, 0);
                 break;
             default:
                 selection.doAction(e.getX(), e.getY());
                 break;
         }
     }

     return ret;
 }

 public boolean mouseDragged(MotionEvent e) {
     boolean ret = true;
     int mode = selectionManager.getSelectionMode();
     if (mode == 0) {
         return ret;
     }
     int subMode = selection.mSelectionSubMode;
     //边擦边绘能力.
     if (mAltDown) {
         if (subMode == 0) {
             selection.drawingAction(e, 6);
         }
     } else if (mShiftDown) {
         selection.handleSelectionZone(e.getX(), e.getY(), 2, true);
     } else {
         switch (subMode) {
             case 0:
                 selection.drawingAction(e, 2);
                 break;
             default:
                 selection.doAction(e.getX(), e.getY());
                 break;
         }
     }
     return ret;
 }

 public boolean mouseReleased(MotionEvent e) {
     boolean ret = true;
     int mode = selectionManager.getSelectionMode();
     if (mode == 0) {
         return ret;
     }
     int subMode = selection.mSelectionSubMode;

     if (mAltDown) {
         if (subMode == 0) {
             selection.drawingAction(e, 6);
         }
     } else if (mShiftDown) {
         selection.handleSelectionZone(e.getX(), e.getY(), 1, true);
     } else {
         switch (subMode) {
             case 0:
                 // Only this branch reports the handler's result; every other path returns true.
                 ret = selection.drawingAction(e, 1);
                 break;
             case 1:
                 selection.setSelection(e.getX(), e.getY(), false);
                 break;
             default:
                 float x = e.getX();
                 float y = e.getY();
                 // The current item is captured before setSelection may run, so the erase check
                 // below uses the item from before this release.
                 SelectionItem item = selection.getCurrentSelectionItem();
                 if (!selection.validateAction(x, y)) {
                     selection.setSelection(x, y, false);
                 }
                 // 按下和抬起都落在左上角的项上时，擦除选中内容
                 if (item != null && item.mPosition == SelectionItem.NORTH_WEST) {
                     item = selection.getSelectionItem(e.getX(), e.getY());
                     if (item != null && item.mPosition == SelectionItem.NORTH_WEST) {
                         selection.erasingSelections();
                     }
                 }
         }
     }
     return ret;
 }
}
