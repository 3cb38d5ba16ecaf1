/*
 * Handles touch-driven selection of graphics nodes on the ink canvas. A tap picks one node through
 * a point filter, a drag draws a dashed rectangle and adds the nodes mostly inside it, and on
 * release listeners are notified and a copy/paste/cut button is shown. Selection data lives in
 * SelectionState, which keeps the selected nodes and a changed flag; each caller that mutates it
 * must fire the change and then reset the flag. Finger events pass through longPressDeal first,
 * which posts a delayed CheckForLongPress; when it runs, it performs a tap selection at the press
 * point and sets mHasPerformedLongPress, so onTouch skips its own tap handling and button display.
 * Subclasses supply selection bounds and refresh behaviour through the protected hooks.
 */
package com.elnovex.widget.ui;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.elnovex.eink.data.AudioNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.ImageNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.SpanTextNode;
import com.elnovex.eink.data.StrokesNode;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.data.impl.ArrayNodeSequence;
import com.elnovex.eink.renderer.Selection;
import com.elnovex.eink.style.TextBlockStyle;
import com.elnovex.eink.util.ArraysUtil;
import com.elnovex.eink.util.ClipBoardUtils;
import com.elnovex.eink.util.Helper;
import com.elnovex.widget.InkCanvas;
import com.elnovex.widget.InkView;
import com.elnovex.widget.UI;
import com.elnovex.widget.ui.painter.ShapeCanvasPainter;

import java.util.ArrayList;
import java.util.List;

public class SelectionUI extends UI.AbstractUI {

	/**
	 * Square outline from 0 to 10 on both axes, given to the zone painter in the constructor;
	 * drawSelectionZone later sets new bounds on it for each drag.
	 */
	final static private Path ZONE_GHOST_SHAPE = new Path();
	final static private int ZONE_GHOST_TEMPLATE_WIDTH = 10;
	/**
	 * Five units drawn, five skipped, phase zero, which gives the selection rectangle a dashed
	 * outline.
	 */
	final static private DashPathEffect ZONE_GHOST_PATH_EFFECT = new DashPathEffect(new float[] { 5, 5 }, 0.0f);
	/**
	 * Tolerance in pixels on each axis: with a down point at (100,100), a pointer at (108,95) is
	 * still a click, while (112,100) counts as a drag.
	 */
	final static private int SELECTION_ZONE_MIN_DISTANCE = 10;

	protected SelectionState mSelectionState = new SelectionState();

	private ShapeCanvasPainter mSelectionZonePainter;
	/**
	 * Anchor for both the click test and the drag rectangle; set on ACTION_DOWN and also by
	 * SimpleDealForOnTouch.
	 */
	private PointF mFirstPoint = new PointF();
	private OnSelectedChangedListener mListener = null;

	/**
	 * 显示复制，粘贴和扩展的视图控件.
	 */
	private CopyPasteAndExtendView mCopyPasteButton;
	/**
	 * Set once the long-press runnable has run; while true, onTouch neither tap-selects nor shows
	 * the button on release, and finger drags draw the rectangle.
	 */
	public boolean mHasPerformedLongPress;
	/**
	 * Reused runnable; null whenever nothing is pending.
	 */
	private CheckForLongPress mPendingCheckForLongPress;
	private int TEXTBLOCK_TYPE = 1;
	private int AUDIO_TYPE = 2;
	
    /**
     * Set by isSelectionAndFingle for every finger event and cleared on finger up in
     * longPressDeal.
     */
    private boolean mIsSelectAction = false;
    /**
     * Whether the finger went down on a text block or image; cleared when a long press is armed
     * and restored on up or cancel.
     */
    private boolean mFingleInSelected = true;
    private PointF fingleFirstPointF = new PointF();
    private PointF movePointF = new PointF();
    /**
     * Per-axis finger tolerance used by isDeviationForFingle.
     */
    private float DISTANCE_FOR_DEVIATION = 10f;

	static {
		// Traces a closed square that starts and ends at the origin.
		ZONE_GHOST_SHAPE.moveTo(0, 0);
		ZONE_GHOST_SHAPE.lineTo(0, ZONE_GHOST_TEMPLATE_WIDTH);
		ZONE_GHOST_SHAPE.lineTo(ZONE_GHOST_TEMPLATE_WIDTH,
				ZONE_GHOST_TEMPLATE_WIDTH);
		ZONE_GHOST_SHAPE.lineTo(ZONE_GHOST_TEMPLATE_WIDTH, 0);
		ZONE_GHOST_SHAPE.lineTo(0, 0);
	}

	
	/**
	 * Tap filter: rejects span text, accepts audio and image nodes, and accepts text blocks unless
	 * their style value is 2; a block with no style is accepted.
	 */
	static final Selection.Filter POINT_SELECT_FILTER = new Selection.Filter() {
		public boolean onSelect(GraphicsNode node) {
			if (node instanceof SpanTextNode) {
                return false;
            } else if (node instanceof TextBlockNode) {
                TextBlockStyle bS = (TextBlockStyle)node.getAttribute(TextBlockStyle.class);
                if ( bS != null )              
                	return bS.getValue().intValue() != 2;
				return true;
            } else if (node instanceof AudioNode) {            	
                return true;
            } else if (node instanceof ImageNode) {
                return true;
            }
            return false;
		}		
	};

    /**
     * Rectangle filter: everything the tap filter accepts, plus stroke nodes.
     */
    public static final Selection.Filter RECT_SELECT_FILTER = new Selection.Filter() {
        public boolean onSelect(GraphicsNode node) {
			return node instanceof StrokesNode || POINT_SELECT_FILTER.onSelect(node);
		}
    };

    /**
     * Passes only TextBlockNode instances; returned by getNodeFilter for type 1.
     */
    static final Selection.Filter POINT_TEXTBLOCK_FILTER = new Selection.Filter() {
        public boolean onSelect(GraphicsNode node) {
			return !(node instanceof SpanTextNode) && !(node instanceof ImageNode) && (node instanceof TextBlockNode);
		}
    };
    
    /**
     * Passes only AudioNode instances; returned by getNodeFilter for type 2.
     */
    static final Selection.Filter POINT_AUDIO_FILTER = new Selection.Filter() {
    	public boolean onSelect(GraphicsNode node) {
    		return !(node instanceof SpanTextNode) && !(node instanceof ImageNode) && !(node instanceof TextBlockNode) && (node instanceof AudioNode);					
    	}
    };

	/**
	 * The painter is set up once here; it is drawn only while drawSelectionZone has it added to
	 * the canvas.
	 */
	public SelectionUI() {
		mSelectionZonePainter = new ShapeCanvasPainter();
		mSelectionZonePainter.getPaint().setPathEffect(ZONE_GHOST_PATH_EFFECT);
		mSelectionZonePainter.setShape(ZONE_GHOST_SHAPE, 0, 0,
				ZONE_GHOST_TEMPLATE_WIDTH, ZONE_GHOST_TEMPLATE_WIDTH);
	}

	/**
	 * 被子类重写，调用父类的endEdit方法时，会执行本子类中的方法.
	 */
	public void endEdit() {
	}

	/**
	 * 由子类实现，处理复制，粘贴和扩展按钮控件中Selection相关的方法逻辑.
	 */
	protected void refreshSelection() {
	}

	/**
	 * 由子类实现，处理复制，粘贴和扩展按钮控件中选择区域的逻辑问题.
	 * @param rectF 选择的区域范围.
	 */
	protected void getSelectBounds(RectF rectF) {
	}

	/**
	 * 当选择区域的Node集合变化时被调用，包括单选和多选
	 * @param seq 选择区域的Node集合
	 */
	protected void onSelectedChanged(NodeSequence seq) {
	}

	public GraphicsNode[] getSelectedGraphicsNode() {
		// toArray into a new array, so changing the result does not change the selection.
		return mSelectionState.mSelectedElements.toArray(new GraphicsNode[0]);
	}

	public boolean isSelected() {
		return mSelectionState.isSelected();
	}

	/**
	 * Replaces the selection with this node and notifies listeners only if the state changed; a
	 * null node changes nothing, but refreshSelection still runs.
	 */
	public void selectGraphicNode(GraphicsNode node) {
		handleSelection(node, false);

		if (mSelectionState.isStateChanged()) {
			mSelectionState.fireSelectedChanged();
			mSelectionState.setStateUnchanged();
		}
	}

	/**
	 * Adds to the current selection without clearing it first; nodes already selected are skipped.
	 */
	public void selectGraphicsNodes(NodeSequence nodes) {
		List<GraphicsNode> nodeList = ArraysUtil.toList(nodes);
		handleSelection(nodeList);
		if (mSelectionState.isStateChanged()) {
			mSelectionState.fireSelectedChanged();
			mSelectionState.setStateUnchanged();
		}
	}

	/**
	 * Sets the changed flag without firing it; after a tap on empty space in onTouch, that flag
	 * makes onTouch fire an empty sequence, which reaches onEmptySelected.
	 */
	public void clearSelection() {
		hideCopyPasteEntendButton();
		mSelectionState.clearSelected();
		refreshSelection();
	}

	public void setOnSelectedChangedListener(OnSelectedChangedListener listener) {
		mListener = listener;
	}

	public interface OnSelectedChangedListener {
		void onSingleSelected(GraphicsNode node);

		void onMutipleSelected(NodeSequence seq);

		void onClearSelected();

		void onEmptySelected();
	}

	/**
	 * Always returns true, so every event is consumed here.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mFirstPoint.set(x, y);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// A drag draws the rectangle once it leaves the click box: always for non-finger
			// tools, and for fingers only after a long press.
			if (!isClick(x, y)
					&& (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER || mHasPerformedLongPress)) {
				drawSelectionZone(x, y);
			}
			break;
		}
		case MotionEvent.ACTION_UP: {

			// The rectangle is removed before release is classified, so it never outlives the
			// gesture.
			eraseSelectionZone();

			// && binds tighter than ||, so a click, or a finger release with no long press, is
			// handled as a tap at the release point.
			if (isClick(x, y)
					|| event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
					&& !mHasPerformedLongPress) {
				// After a long press the tap was already handled by SimpleDealForOnTouch, so
				// nothing is repeated here.
				if(!mHasPerformedLongPress){
					handleSelection(x, y, false);
				}
				
			} else {
				// Uses the bounds last set by drawSelectionZone, and adds the enclosed nodes to
				// the existing selection.
				RectF rect = new RectF();
				mSelectionZonePainter.getShapeBounds(rect);
				handleSelection(rect, true);
			}
			
			if(!mHasPerformedLongPress){
				if (mSelectionState.isStateChanged()) {
					mSelectionState.fireSelectedChanged();
					mSelectionState.setStateUnchanged();
				}
				
				if(mSelectionState.isSelected()){
					// Posted to the view's handler so it runs after this event has been handled;
					// with no view it runs at once.
					Runnable runnable = new Runnable() {
						
						@Override
						public void run() {
							RectF bounds = new RectF();
							SelectionUI.this.getSelectBounds(bounds);							
							SelectionUI.this.showCopyPasteExtendButton(1, bounds);
						}
					};
					
					InkView inkView = getInkView();
					if(inkView != null){
						Handler handler = inkView.getHandler();
						handler.post(runnable);
					}else{
						RectF bounds = new RectF();
						SelectionUI.this.getSelectBounds(bounds);							
						SelectionUI.this.showCopyPasteExtendButton(1, bounds);
					}
				}else{
					// Nothing selected on a tap: a 1x1 rectangle at the tap point anchors the
					// button, so a tap at (50,80) gives (50,80,51,81).
					if(isClick(x, y)){
						RectF selectRecrF = new RectF();
						selectRecrF.left = x;
						selectRecrF.top = y;
						selectRecrF.right = selectRecrF.left + 1;
						selectRecrF.bottom = selectRecrF.top + 1;
						SelectionUI.this.showCopyPasteExtendButton(4,selectRecrF);
					}
				}			
			}
			break;
		}
		}
		return true;
	}

	private boolean isClick(float x, float y) {
		// True only when both axes stay within SELECTION_ZONE_MIN_DISTANCE of the down point.
		return Math.abs(x - mFirstPoint.x) <= SELECTION_ZONE_MIN_DISTANCE
				&& Math.abs(y - mFirstPoint.y) <= SELECTION_ZONE_MIN_DISTANCE;
	}

	private void drawSelectionZone(float x, float y) {
		InkCanvas inkCanvas = getInkCanvas();
		if (inkCanvas != null) {
			// Added on every move event; the rectangle spans the down point and the current
			// pointer.
			inkCanvas.addDrawable(1,
					mSelectionZonePainter);
			RectF lastRect = Helper.getComputedRectangle(mFirstPoint.x,
					mFirstPoint.y, x, y);
			// invalidateSelf is called before and after the new bounds are set, so the request
			// covers the outline at both its old and new positions.
			mSelectionZonePainter.invalidateSelf();
			mSelectionZonePainter.setShapeBounds(lastRect);
			mSelectionZonePainter.invalidateSelf();
		}
	}

	private void eraseSelectionZone() {
		InkCanvas inkCanvas = getInkCanvas();
		if (inkCanvas != null) {
			inkCanvas.removeDrawable(mSelectionZonePainter);
		}
	}

	private void handleSelection(float x, float y, boolean isMultipleSelect) {
		Selection selection = getSelection();

		if (selection != null) {
			PointF point = new PointF();
			point.set(x, y);
			// Hit test with the overridable point filter; a miss clears the selection and hides
			// the button.
			GraphicsNode element = selection.getNode(point, getPointSelectFilter());
			
			if (element != null) {
				handleSelection(element, isMultipleSelect);
			} else {
				clearSelection();
			}
		}
	}

    public void handleSelection(RectF rectangle, boolean isMultipleSelect) {
		Selection selection = getSelection();

		if (selection != null) {
			List<GraphicsNode> elements = new ArrayList<GraphicsNode>();
			// Nodes mostly inside the rectangle under RECT_SELECT_FILTER; a null result leaves the
			// list empty, so the state is unchanged but refreshSelection still runs.
			NodeSequence nodes = selection.getMostlyInAreaNodes(rectangle, RECT_SELECT_FILTER);
			if (nodes != null) {
				if(nodes.length() == 1){
					GraphicsNode node = nodes.nodeAt(0);
					elements.add(node);
				}else{
					for(int i=0; i<nodes.length();i++){
						GraphicsNode node = nodes.nodeAt(i);
						elements.add(node);
					}
				}
			}
			handleSelection(elements);
		}
	}

	private void handleSelection(List<GraphicsNode> elements) {
		mSelectionState.addSelecteds(elements);
		refreshSelection();
	}

	private void handleSelection(GraphicsNode element, boolean isMultipleSelect) {
		mSelectionState.addSelected(element, isMultipleSelect);
		refreshSelection();
	}

	/**
	 * Text blocks and their characters report no multiple-select support; every other node does.
	 */
	protected boolean suppportMultipleSelect(GraphicsNode node) {
		return !(node instanceof TextBlockNode || node instanceof CharNode);
    }

	/**
	 * Every mutation sets mStateChanged; readers call fireSelectedChanged and then
	 * setStateUnchanged, so each change is reported once.
	 */
	protected class SelectionState {
		private List<GraphicsNode> mSelectedElements = new ArrayList<GraphicsNode>();
		private boolean mStateChanged = false;

		boolean isSelected() {
			return !mSelectedElements.isEmpty();
		}

		boolean isStateChanged() {
			return mStateChanged;
		}

		void setStateUnchanged() {
			mStateChanged = false;
		}

		void addSelected(GraphicsNode node, boolean isMultiple) {
			if (node != null) {
				// Multiple mode appends only absent nodes; single mode clears, notifies
				// onClearSelected, then adds, and marks a change even when the same node was the
				// only one selected.
				if (isMultiple) {
					if (!mSelectedElements.contains(node)) {
						mSelectedElements.add(node);
						mStateChanged = true;
					}
				} else {
					mSelectedElements.clear();
					if (mListener != null) {
						mListener.onClearSelected();
					}

					mSelectedElements.add(node);
					mStateChanged = true;
				}
			}
		}

		void addSelecteds(List<GraphicsNode> nodes) {
			// Never clears; the flag is set only if at least one new node was added.
			for (GraphicsNode node : nodes) {
				if (!mSelectedElements.contains(node)) {
					mSelectedElements.add(node);
					mStateChanged = true;
				}
			}
		}

		void clearSelected() {
			// Acts only when something is selected or the view's current pattern is 1; otherwise
			// there is no change and no listener call.
			if (isSelected() || (getInkView() != null && getInkView().getCurrentPattern() == 1)) {
				mSelectedElements.clear();
				mStateChanged = true;

				if (mListener != null) {
					mListener.onClearSelected();
				}
			}
		}

		void fireSelectedChanged() {
			// Sends the filtered sequence to the subclass hook first, then to the listener by
			// size: three CharNodes of one text block collapse to one root and give
			// onSingleSelected, while a selection of only audio becomes empty and gives
			// onEmptySelected.
			NodeSequence seq = new ArrayNodeSequence(mSelectedElements);
			seq = filterSelectedCharNode(seq);
			onSelectedChanged(seq);
			if (mListener != null) {
				int size = seq.length();
				if (size == 1) {
					mListener.onSingleSelected(seq.nodeAt(0));
				} else if (size == 0) {
					mListener.onEmptySelected();
				} else {
					mListener.onMutipleSelected(seq);
				}
			}
		}

		private NodeSequence filterSelectedCharNode( NodeSequence seq) {
			List<GraphicsNode> list = new ArrayList<GraphicsNode>();
			for (int i = 0; i < seq.length(); i++) {
				GraphicsNode node = seq.nodeAt(i);
				// Characters are replaced by their text-block root, added once; audio nodes are
				// dropped; others are kept as they are, including duplicates.
				if (node instanceof CharNode) {
					GraphicsNode root = getCharNodeRoot(node);
					if (root != null && !list.contains(root)) {
	                    list.add(root);
	                }
				} else if(node instanceof AudioNode){
					//do nothing.					
				}else {
					list.add(node);
				}
			}
			return new ArrayNodeSequence(list);
		}

        private GraphicsNode getCharNodeRoot( GraphicsNode n) {
			// Walks up the parents to the nearest TextBlockNode; if there is none, the character
			// node itself is returned.
			for (GraphicsNode node = n.getParent(); node != null; node = node
					.getParent()) {
				if (node instanceof TextBlockNode) {
					return node;
				}
			}
			return n;
		}
	}

	private InkCanvas getInkCanvas() {
		InkView inkView = getInkView();
		// Null when no view is attached; callers treat that as nothing to draw.
		return inkView != null ? inkView.getInkCanvas() : null;
	}

	private Selection getSelection() {
		InkView inkView = getInkView();
		// Null without a view, which turns the handleSelection methods into no-ops.
		return inkView != null ? inkView.getInkEditor().getInkRenderer()
				.getSelection() : null;
	}

	protected Selection.Filter getPointSelectFilter() {
		return POINT_SELECT_FILTER;
	}
	
	/**
	 * 设置过滤器.
	 * @param type 1代表TextBlock，2代表audio.
	 */
	protected Selection.Filter getNodeFilter(int type){
		// Any type other than 1 or 2 gives null.
		if(type == TEXTBLOCK_TYPE){
			return POINT_TEXTBLOCK_FILTER;
		}else if(type == AUDIO_TYPE){
			return POINT_AUDIO_FILTER;
		}
		
		return null;
	}

	/**
	 * 显示复制，粘贴和扩展按钮.
	 * @param attrs_value 按钮的显示标志.
	 * @param bounds 按钮显示位置参考的区域.
	 */
	public void showCopyPasteExtendButton(int attrs_value, RectF bounds) {
		// Does nothing when no view is attached or copy/paste is disabled. The button is created
		// once with its click handlers; later calls only update its flag and position.
		if(isAcceptCopyPaste()){
			if (mCopyPasteButton == null) {
				mCopyPasteButton = new CopyPasteAndExtendView(getInkView().getContext());				
				mCopyPasteButton
						.setOnClickButtonListener(new CopyPasteAndExtendView.OnClickButtonListener() {
							
							@Override
							public void doCopy() {
								getInkView().clipboardCopy();
								mCopyPasteButton.dismiss();
							}
							
							@Override
							public void doPaste() {
								// Removes the selected nodes and moves the button to their bounds
								// before the paste rectangle is read.
								getSelectAreaToReplaceByPaste();
								RectF rectf = mCopyPasteButton.getPasteRectF();
								int pasteViewWidth = getInkView().getWidth();
								Rect drawRect = getInkView().getRectFromClipboard(getInkView().clipboardPaste());
								// If the content is wider than the space right of rect.left, it is
								// moved to end 30 px from the right edge: width 1000, left 900,
								// content 200 gives left 770 and right 970.
								if(pasteViewWidth - rectf.left < drawRect.width()){
									rectf.left = getInkView().getWidth() - drawRect.width() - 30;
									rectf.right = rectf.left + drawRect.width();
								}
								// The paste area is moved down by the button's height.
								rectf.top += mCopyPasteButton.getButtonHeight();
								rectf.bottom += mCopyPasteButton.getButtonHeight();
								getInkView().paste(getInkView().clipboardPaste(), rectf);
								mCopyPasteButton.dismiss();
							}
							
							@Override
							public void doCut() {
								getInkView().clipboardCut();
								mCopyPasteButton.dismiss();
							}
						});
			}
			
			mCopyPasteButton.setShowButton(attrs_value);
			mCopyPasteButton.setPosition(bounds);
		}
	}
	
	public void hideCopyPasteEntendButton(){
		if(isAcceptCopyPaste()){
			if(mCopyPasteButton != null){
				mCopyPasteButton.dismiss();
			}
		}
	}
	
	public void getSelectAreaToReplaceByPaste(){
		// Only with a non-empty selection and an existing button; otherwise nothing is removed.
		if(mSelectionState.isSelected()){
			RectF rectF = new RectF();
			getSelectBounds(rectF);
			if(mCopyPasteButton != null){
				mCopyPasteButton.setPosition(rectF);
				getInkView().removeSelectedNodes();
			}
		}
	}
	
	public boolean isAcceptCopyPaste(){
		InkView inkView = getInkView();
		// False without a view, which makes both button methods no-ops.
		return inkView != null ? inkView.isCopyPasteEnable() : false;
	}
	
	/**
	 * Runs a tap selection without a touch stream; used by the long-press path.
	 */
	public void SimpleDealForOnTouch(float x, float y ){
		mFirstPoint.set(x, y);
		handleSelection(x, y, false);
		if(mSelectionState.isStateChanged()){
			mSelectionState.fireSelectedChanged();
			mSelectionState.setStateUnchanged();
		}
		
		RectF selectRecrF = new RectF();
		selectRecrF.left = x;
		selectRecrF.top = y;
		selectRecrF.right = selectRecrF.left + 1;
		selectRecrF.bottom = selectRecrF.top + 1;
		// Off a text block or image, the button appears only when the clipboard holds content; on
		// one, it uses flag 1 at the selection bounds. With no Selection available, the check
		// counts as on a block.
		if(!isSelectionInTextBlockOrImageNode(mFirstPoint)){
			if(getInkView() != null){
				if(ClipBoardUtils.paste(getInkView().getContext(), 0) != null){
					SelectionUI.this.showCopyPasteExtendButton(4,selectRecrF);	
				}
			}		
		}else{
			RectF selectRectF = new RectF();
			SelectionUI.this.getSelectBounds(selectRectF);			
			SelectionUI.this.showCopyPasteExtendButton(1, selectRectF);
		}		
	}
	
	public boolean isFingleLongPressEnable(){
		InkView inkView = getInkView();
		return inkView != null ?  inkView.isFingleLongPressEnable() : false;
	}
    
    public boolean isFinglePress(MotionEvent event){
        return event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER;
    }
    
    /**
     * 这样重置之后，才会修改mHasPerformedLongPress的值.
     */
	public void resetLongPressCallback(View view){
		// Cancels any pending check first, so a late runnable cannot set the flag again.
		removeLongPressCallback(view);
		
		mHasPerformedLongPress = false;		
	}
    
     private void removeLongPressCallback(View view) {
         if (mPendingCheckForLongPress != null) {
             view.removeCallbacks(mPendingCheckForLongPress);
             mPendingCheckForLongPress = null;
         }
     }

     /**
      * Holds the press position taken when it was armed; runs on the view's queue after the
      * long-press timeout.
      */
     class CheckForLongPress implements Runnable {    	 
    	 private float X;
    	 private float Y;
		
		public void run() {
			if (performLongClick(X, Y)) {
	    		mHasPerformedLongPress = true;
	    	} 
		}
		
		public void rememberLongClickPosition(float x, float y){
			X = x;
			Y = y;
		}
     }

     private void checkForLongClick(View v, float x, float y) {
    	 // Clears the flag, reuses the runnable, and posts it after the platform long-press
    	 // timeout; callers remove any earlier post first.
    	 mHasPerformedLongPress = false;
         
    	 if(mPendingCheckForLongPress == null){
    		 mPendingCheckForLongPress = new CheckForLongPress();
    	 }
    	 mPendingCheckForLongPress.rememberLongClickPosition(x, y);		    	 
    	 v.postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout());
     }
     
     private boolean performLongClick(float x, float y) {
    	 // Always returns true, so the flag is set whenever the runnable runs.
    	 SimpleDealForOnTouch(x, y);
    	 return true;
     }
     
     public void handleSetPointTranslate(float x, float y, PointF de) {
         // Maps view coordinates into document coordinates with the renderer's transform; without
         // a view, de is left untouched.
         Matrix it = new Matrix();
         InkView inkView = getInkView();

         if (inkView != null) {
             if (inkView.getInkEditor().getInkRenderer() != null) {
                 inkView.getInkEditor().getInkRenderer().getDocTransform(it);
             }
             if (it != null) {
                 Helper.mapPoint(x, y, it, de);
             }
         }
     }
     
     /**
      * 因为选择过程中，指尖长按处理和指尖选择框处理是互斥的，所以长按会返回true.
      */
     protected boolean longPressDeal(View view, MotionEvent event) {
    	 // Only finger input with long press enabled is handled. The caller's event is relocated
    	 // to document coordinates, so later handlers see the mapped position.
    	 if(isFinglePress(event) && isFingleLongPressEnable()){    		 
    		 PointF point = new PointF();
             handleSetPointTranslate(event.getX(), event.getY(), point);
             event.setLocation(point.x, point.y);
             
             switch(event.getAction()){
             case MotionEvent.ACTION_DOWN:{
            	 // The long press is armed only when nothing is selected or the finger is on a
            	 // text block or image.
            	 removeLongPressCallback(view);
		    	 fingleFirstPointF.x = event.getX();
		    	 fingleFirstPointF.y = event.getY();
            	 if(!isSelected() || isSelectionInTextBlockOrImageNode(fingleFirstPointF)){
            		 mFingleInSelected = false;
            		 checkForLongClick(view, event.getX(), event.getY());
            	 }
            	 return false;
             }           		
		     case MotionEvent.ACTION_MOVE:
		    	 movePointF.x = event.getX();
		    	 movePointF.y = event.getY();
		    	 // isDeviationForFingle is true while within tolerance, and then the method
		    	 // returns true. Past tolerance it hides the button, drops any long press, and
		    	 // returns true only if the finger began on a selection during a select action.
		    	 if(!isDeviationForFingle(fingleFirstPointF, movePointF)){
		    		 hideCopyPasteEntendButton();
		    		 mHasPerformedLongPress = false;
                     removeLongPressCallback(view);
                     if(mFingleInSelected && mIsSelectAction){
        				 return true;
        			 }
		    	 }else{
		    		 return true;
		    	 }
		    	 
		    	 return false;
             case MotionEvent.ACTION_CANCEL:            	 
            	 // The pending check is kept if the long press already ran, since removal would
            	 // have no effect.
            	 if(!mHasPerformedLongPress){
            		 removeLongPressCallback(view);
            	 }
            	 mFingleInSelected = true;
            	 return false;
      		 case MotionEvent.ACTION_UP:
      			  removeLongPressCallback(view);
      			  
      			 // After a long press the up event is reported as handled and the selection flags
      			 // are left as they are.
      			 if(mHasPerformedLongPress){
      				 return true;
      			 }
		    	 
		    	 hideCopyPasteEntendButton();
      			if(mIsSelectAction){
      				mIsSelectAction = false;
      				return true;
      			}
      			
      			 mFingleInSelected = true;
      			 return false;
      		  default:
      			 return false;
             }
    	 }else{
    		 return false;
    	 }
    	 
     }
     
     private boolean isDeviationForFingle(PointF firstPointF, PointF movePontF){
    	 // True when the move stays within 10 px on both axes: start (0,0) and move (6,-9) gives
    	 // true, while (11,0) gives false.
    	 return Math.abs(firstPointF.x - movePontF.x) <= DISTANCE_FOR_DEVIATION && Math.abs(firstPointF.y - movePontF.y) <= DISTANCE_FOR_DEVIATION;
     }

    /**
     * 手指按下时，记录是否落在文本块或图片上.
     */
     public void isSelectionAndFingle( MotionEvent event) {
    	 // Any finger event marks a select action; only ACTION_DOWN records whether the point is
    	 // on a text block or image.
    	 if(isFinglePress(event)){
    		 mIsSelectAction = true;
        	 PointF pointF = new PointF(event.getX(), event.getY());
        	 if(event.getAction() == MotionEvent.ACTION_DOWN){
	        	 if(!isSelectionInTextBlockOrImageNode(pointF)){
	        		 mFingleInSelected = false;
	        	 }else{
	        		 mFingleInSelected = true;
	        	 }
        	 }
    	 }
     }
     
     private boolean isSelectionInTextBlockOrImageNode(PointF point) {
    	 // Defaults to true when no Selection is available; a hit on any other node type, or no
    	 // hit at all, gives false.
    	 boolean result = true;
    	 Selection selection = getSelection();
 		 if (selection != null) {
 			 GraphicsNode element = selection.getNode(point, getPointSelectFilter());
 			 if(!(element instanceof TextBlockNode) && !(element instanceof ImageNode)){
 				 result = false;
 			 }
 		 }
 		 
 		 return result;
	}

     /**
      * 获取相交的node，如果相交的node中存在被整个选中的情况，就进行调整，重新计算.
	 * @param intersect 框选的区域
	 * @param type 过滤器, 1代表TextBlock，2代表audio.
	 * @param valueInterYAxis 每次Y轴调整的距离
	 * 
	 */
	public void getIntersectingNode(RectF intersect, int type, float valueInterYAxis){
		// While any intersecting node lies entirely inside, the rectangle is shifted up by
		// valueInterYAxis and tested again. Top 50 with step 20 tries 30, then 10, and stops when
		// the next top would be below zero. The result is written back into intersect.
		RectF tempRectF = new RectF(intersect);
		Selection selection = getSelection();
		if (selection != null) {
			NodeSequence intersectSequence = selection.getIntersectingNodes(intersect, getNodeFilter(type));
			if (intersectSequence == null || intersectSequence.length() == 0) {
				return;
			}

			for (int i = 0; i < intersectSequence.length(); i++) {
				GraphicsNode node = intersectSequence.nodeAt(i);
				// Only the first node found entirely inside triggers a shift, and the recursion
				// rechecks every node at the new position.
				if(selection.isNodeEntirelyInArea(node, intersect)){
					tempRectF.set(intersect);
					if(tempRectF.top - valueInterYAxis < 0){
						intersect.set(tempRectF);
						return;
					}else{
						tempRectF.top -= valueInterYAxis;
						tempRectF.bottom -= valueInterYAxis;
						getIntersectingNode(tempRectF, type, valueInterYAxis);
						intersect.set(tempRectF);
						return;
					}
				}
			}
		}
		
		// Reached with no Selection or with no node entirely inside, so intersect keeps its
		// original value.
		intersect.set(tempRectF);
	}
}
