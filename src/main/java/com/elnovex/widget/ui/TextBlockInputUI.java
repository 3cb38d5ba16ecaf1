/*
 * Turns pen strokes, finger touches, long presses and recognized text into edits of a text block
 * node shown in an ink view. Touch points are first mapped into document coordinates. They then
 * either move a text caret (mCursor) or drive a word selection, which uses a second Cursor
 * (mSelection) only to find the char under the point. Inserts, deletes, paragraph splits and
 * merges go through Editable sequences and are mostly recorded as UndoRedo actions whose redo and
 * undo also move the caret. After each edit reLayout either reports a scroll to the listener or
 * redraws and posts a cursor refresh through mHandler. onLoad must run before any touch or edit
 * method, because it creates the word selection and scroll controller and anchors both cursors.
 */
package com.elnovex.widget.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elnovex.eink.data.Editable;
import com.elnovex.eink.data.Flattenable;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.data.draft.ParagraphNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.data.event.Event;
import com.elnovex.eink.data.event.EventListener;
import com.elnovex.eink.data.event.EventTarget;
import com.elnovex.eink.data.impl.ArrayNodeSequence;
import com.elnovex.eink.data.impl.EditableImpl;
import com.elnovex.eink.recognizer.InkRecognizer;
import com.elnovex.eink.renderer.InkRenderer;
import com.elnovex.eink.renderer.Selection;
import com.elnovex.eink.style.TextBlockStyle;
import com.elnovex.eink.undoredo.ActionHelper;
import com.elnovex.eink.util.ArraysUtil;
import com.elnovex.eink.util.ClipBoardUtils;
import com.elnovex.eink.util.Helper;
import com.elnovex.eink.util.undoredo.UndoRedo;
import com.elnovex.epen.Strokes;
import com.elnovex.widget.InkView;
import com.elnovex.widget.ui.shape.resource.ResourceManager;

import java.util.ArrayList;

/**
 * 实现文本编辑模糊的笔迹处理
 */

@SuppressLint("HandlerLeak")
public class TextBlockInputUI extends FullScreenWritingUI {
    /**
     * Delay in milliseconds before the first MSG_REFRESH_CURSOR that onLoad posts.
     */
    private static final int LAYOUT_DELAY = 500;

    /**
     * Created in onLoad and given mHandler. Finger events are offered to it before cursor
     * handling, and reLayout asks it whether an edit made the block scroll.
     */
    private TextBlockScrollController mTextScroll;
    /**
     * Tells a tap from a drag for caret placement: a gesture that stays a click anchors the caret
     * on ACTION_UP.
     */
    private Clicker mClicker = new Clicker();
    /**
     * Tracks pen gestures while selection mode is on, so a pen tap in that mode drops the
     * selection and places the caret instead of extending the range.
     */
    private Clicker mSelectedClicker = new Clicker();

    /**
     * Created in onLoad; holds the highlighted start and end char nodes. The public getters
     * null-check it so they can be called before onLoad.
     */
    private WordSelection mWordSelection;

    /**
     * The editing caret that every insert and delete works from. onUnload clears it and sets it to
     * null; onLoad recreates it.
     */
    private Cursor mCursor = new Cursor();
    /**
     * Hit-test cursor: selection moves anchor it at the pen point to find the char and block under
     * it without moving the editing caret.
     */
    private Cursor mSelection = new Cursor();

    /**
     * Chosen at each pen ACTION_DOWN and kept for the rest of the gesture, so the move and up
     * events go to the same handler as the down event.
     */
    private boolean mOnSelection = false;

    ResourceManager mRm = ResourceManager.getDefault();
    /**
     * Background of the paste button; its intrinsic size also places the button in
     * getPasteButtonBounds.
     */
    Drawable mPasteDrawable = mRm.getDrawable("eben_paste");

    /**
     * Created on the first showPasteButton and reused after that.
     */
    private PasteButtonView mPasteButton;
    /**
     * Message codes handled by mHandler; senders post them instead of acting directly, so
     * refreshes and paste-button changes run in posting order.
     */
    public static final int MSG_REFRESH_CURSOR = 100;
    public static final int MSG_SHOW_PASTE = 101;
    public static final int MSG_HIDE_PASTE = 102;
    /**
     * True only between a positioned showPasteButton and the next hidePasteButton; it guards
     * dismiss and stops a second button from being requested.
     */
    private boolean mIsShowPasteButton;
    /**
     * Set on the first move after a cursor gesture stops being a click, so the ACTION_MOVE to
     * ACTION_DOWN rewrite in onTouchForCursor happens once per gesture.
     */
    private boolean mClickFristChange;
    /**
     * Mirrors whether the caret is drawn; showPasteButton positions the button only while this is
     * true.
     */
    private boolean mIsShowCursor;
    private InkView mInkView;

    /**
     * Local copies of the selection endpoints, pushed to mWordSelection after each change.
     */
    private CharNode mFirstNode;
    private CharNode mLastNode;
    /**
     * Latest selection point in document coordinates. convertPointF may shift it before it is
     * hit-tested.
     */
    private PointF mPointF;

    /**
     * Values returned by getSelectionType: the gesture started on neither handle, on the start
     * handle, or on the end handle.
     */
    private static final int SELECTION_NO_LABEL = 0;
    private static final int SELECTION_START = 1;
    private static final int SELECTION_END = 2;

    /**
     * Chunk length for pasteInPattern. For example, 250 chars become chunks of 100, 100 and 50.
     */
    private int mSplitStrNum = 100;

    /**
     * Set at each selection ACTION_DOWN from the handle hit tests, then read during moves by
     * convertPointF and getSelectionType.
     */
    boolean mIsIntersectStart = false;
    boolean mIsIntersectEnd = false;

    /**
     * Index of the pen-down char in the block sequence, stored by reSelection. noSelectionLabel
     * compares the moving char's index against these to choose which end to move.
     */
    private int mDownStartIndex = -1;
    private int mDownEndIndex = -1;

    /**
     * Called by reLayout when the scroll controller reports a scroll, so it has to be set before
     * an edit can take that path.
     */
    private TextBlockScrollController.OnTextPatternScrollListener mOnTextPatternScrollListener;
    /**
     * Root that already holds this UI's refresh listener.
     */
    private RootGraphicsNode mListenedRoot;
    /**
     * Accepts only ParagraphNode hits; isStopSelection uses it to require that the selection point
     * is over a paragraph.
     */
    private Selection.Filter mParagraphNodeFilter = new Selection.Filter() {

        @Override
        public boolean onSelect(GraphicsNode node) {
            boolean isSelect = false;
            if (node instanceof ParagraphNode) {
                isSelect = true;
            }
            return isSelect;
        }
    };

    /**
     * 第一次触笔事件始化为true
     */
    private boolean mFirstIntoMove = false;

    public TextBlockInputUI() {
    }

    public TextBlockInputUI(InkRecognizer recognizer) {
        super(recognizer);
    }

    /**
     * Sets up a fresh load. mInkView is assigned before showSoftInput because that method reads
     * it. mWordSelection and mTextScroll are created here, and every touch and edit path depends
     * on them. Both cursors are rebuilt if onUnload cleared them, then bound to the view and
     * anchored. addEventListener registers the refresh listener only once per root.
     */
    public void onLoad(InkView inkView) {
        super.onLoad(inkView);
        mInkView = inkView;
        // A current pattern of 1 hides the keyboard; any other value shows it.
        if (mInkView.getCurrentPattern() == 1) {
            showSoftInput(false);
        } else {
            showSoftInput(true);
        }

        mWordSelection = new WordSelection(inkView);
        mTextScroll = new TextBlockScrollController(this);
        mTextScroll.setHandler(mHandler);

        // onUnload sets mCursor to null, so it is recreated here to allow loading again.
        if (mCursor == null) {
            mCursor = new Cursor();
        }

        mCursor.setInkView(inkView);
        // anchor inner textblocknode
        mCursor.anchorCursor();
        // The caret is located here so that the range check below tests its new position.
        mCursor.locateCursor();

        // fall back to the head when the anchored cursor is out of view
        if (mCursor.outOfRange()) {
            mCursor.anchorCursorToHead();
        }

        // recognize the delayed,buffer time for hide keyboard and show keyboard
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_CURSOR, LAYOUT_DELAY);

        // Same rebuild as for mCursor: onUnload drops mSelection to null.
        if (mSelection == null) {
            mSelection = new Cursor();
        }
        mSelection.setInkView(inkView);
        mSelection.anchorCursor();

        // Both clickers get the window density before any gesture is traced.
        mClicker.setDensity(inkView.getWindowdensity());
        mSelectedClicker.setDensity(inkView.getWindowdensity());
        addEventListener();
    }

    /**
     * Hides the keyboard, selection highlight and paste button, then drops both cursors. mCursor
     * is cleared before it is set to null. Until onLoad runs again, methods that read mCursor
     * without a null check must not be called.
     */
    public void onUnload() {
        showSoftInput(false);

        // hide word selection when unloading
        mWordSelection.hideSelectionStatu();

        hidePasteButton();
        if (mSelection != null) {
            mSelection = null;
        }
        if (mCursor != null) {
            mCursor.clear();
            mCursor = null;
        }

        super.onUnload();
    }
    

    /**
     * 单指事件处理
     */
    protected boolean handleFingerEvent(MotionEvent event) {
        // Every finger event makes the caret visible and hides the selection highlight. The event
        // is moved in place to document coordinates before any handler reads it.
        PointF result = new PointF();
        // map to document coordinates
        handleSetPointTranslate(event.getX(), event.getY(), result);
        event.setLocation(result.x, result.y);
        setCursorVisiable(true);
        setWordSelectionVisiable(false);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new finger touch always hides the paste button.
            mHandler.sendEmptyMessage(MSG_HIDE_PASTE);
        }

        // The non-short-circuit | makes both calls run on every event; with || the cursor handler
        // would be skipped whenever the scroll controller consumed the event.
        return mTextScroll.handleFinger(event) | onTouchTrueForCursor(event);
    }

    /**
     * 触笔事件处理
     */
    @Override
    protected boolean handlePenEvent(MotionEvent event) {
    	
    	// The event location is rewritten to document coordinates, so both routes below and the
    	// caller see the mapped point.
    	PointF result = new PointF();
    	// map to document coordinates
		handleSetPointTranslate(event.getX(), event.getY(), result);
		   event.setLocation(result.x, result.y);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Selection mode requires the view's selected mode or the secondary stylus button, and
            // also a non-empty block, so an empty block always gets caret handling.
            mOnSelection = isSelected(event) && haveChild();
            if (mOnSelection) {
                setCursorVisiable(false);
            } else {
                setCursorVisiable(true);
                setWordSelectionVisiable(false);

                mHandler.sendEmptyMessage(MSG_HIDE_PASTE);

            }
        }
        // Move and up events follow the mode fixed at the last down event.
        return mOnSelection ? onTouchForSelection(event)
                : onTouchTrueForCursor(event);
    }

    /**
     * True when the view is in selected mode, or when the secondary-button bit is set in the
     * event's button state.
     */
    private boolean isSelected(MotionEvent event) {
        return getInkView().isSelectedMode()
                || (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) == MotionEvent.BUTTON_SECONDARY;
    }

    /**
     * True only when the caret's block exists and its sequence has at least one node; a null block
     * or a null sequence counts as empty.
     */
    private boolean haveChild() {
        NodeSequence sequence = null;
        TextBlockNode blockNode = mCursor.getTextBlockNode();
        boolean haveChild = false;
        if (blockNode != null) {
            sequence = blockNode.getNodeSequence();
            if (sequence != null && (sequence.length() != 0)) {
                haveChild = true;
            }
        }

        return haveChild;
    }

    /**
     * 文本长按事件处理
     */
    protected boolean handleLongClickEvent(PointF pointF) {
        // The caller's PointF is overwritten with document coordinates. The caret is anchored
        // there and a refresh is posted; the paste button is requested only when the clipboard has
        // content. Always returns true.
        handleSetPointTranslate(pointF.x, pointF.y, pointF);
        mCursor.anchorCursor(pointF, true);
        mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);

        // is textblock has paste content
        if (getInkView() != null
                && ClipBoardUtils.isHasPasteContent(getInkView().getContext())) {
            // Posted after MSG_REFRESH_CURSOR, so the handler refreshes mIsShowCursor before
            // showPasteButton reads it.
            mHandler.sendEmptyMessage(MSG_SHOW_PASTE);
        }
        return true;
    }

    @SuppressLint("NewApi")
    private PasteButtonView getPasteButton(final Context context) {

        // The click listener pastes through the context captured when the button was built.
        final PasteButtonView paste = new PasteButtonView(context);

        paste.setBackground(mPasteDrawable);
        paste.setOnClickPasteButtonListener(new PasteButtonView.OnClickPasteButtonListener() {

            @Override
            public void doPaste() {

                TextBlockInputUI.this.paste(context);
            }

        });
        return paste;
    }

    /**
     * An active selection is deleted first, so the pasted text goes where the selection started.
     * Nothing is inserted when the clipboard gives null or the caret has no block. Blocks whose
     * style is null or has a value other than 2 insert text directly. Block style value 2 goes
     * through pasteInPattern, which splits long text into chunks.
     */
    public void paste(Context context){
        
        
        // has word selection,first delete
        if (isSelectWord()) {
            deleteSelection();
        }

        // hide paste button anyway,and button not attach windows
        hidePasteButton();
        // hide wordSelection animation
        setWordSelectionVisiable(false);

        // get paste content
        String pasteStr = ClipBoardUtils.paste(context);
        if (pasteStr != null) {
            TextBlockNode textBlock = null;
            textBlock = mCursor.getTextBlockNode();

            if (textBlock != null) {
                TextBlockStyle style = textBlock
                        .getAttribute(TextBlockStyle.class);
                if (style == null || !(style.getValue() == 2)) {

                    // A single line is inserted whole, and the caret is shown only on this branch.
                    if (!pasteStr.contains("\n")) {
                        inputText(pasteStr);
                        setCursorVisiable(true);
                    } else {
                        // Lines are joined with breakLine. String.split drops trailing empty
                        // strings, so "a\n" inserts only "a" with no break, while "a\n\nb" inserts
                        // "a", breaks, inserts "", breaks and inserts "b".
                        String[] splits = pasteStr.split("\n");
                        for (int i = 0; i <= splits.length - 1; i++) {
                            inputText(splits[i], null, true, true);
                            if (i != splits.length - 1) {
                                breakLine();
                            }
                        }
                    }

                    // trigger agent proactive association
                    if (mInkView != null) {
                        // The hook gets the whole clipboard string, newlines included.
                        mInkView.onAgentAction(pasteStr);
                    }

                } else {
                    pasteInPattern(pasteStr);
                }
            }
        }
    
    }
    /**
     * Newline-free text up to mSplitStrNum chars is inserted one char at a time. Longer text is
     * cut into chunks, each tried whole first, and the loop stops at the first chunk that reports
     * failure. Multi-line text inserts each line and breaks between lines, stopping when an insert
     * or a break returns false. A false result means reLayout handed off to the scroll listener.
     * The agent hook runs even after an early stop.
     */
    private void pasteInPattern(String pasteStr) {
        if (!pasteStr.contains("\n")) {

            if (pasteStr.length() <= mSplitStrNum) {
                inputSingleText(pasteStr, null, true);
                setCursorVisiable(true);
            } else {

                // Ceiling division: 250 / 100 = 2 with remainder 50, so num becomes 3.
                int num = pasteStr.length() / mSplitStrNum;
                if (pasteStr.length() % mSplitStrNum > 0) {
                    num++;
                }

                String[] splits = new String[num];
                String allStr = "";

                // Every chunk except the last is exactly mSplitStrNum long; the last one takes the
                // rest, for example chars 200 to 250.
                for (int i = 0; i < num; i++) {

                    if (i != num - 1) {
                        allStr = pasteStr.substring(mSplitStrNum * i,
                                ((i + 1) * mSplitStrNum));
                    } else {
                        allStr = pasteStr.substring(mSplitStrNum * i,
                                pasteStr.length());
                    }
                    splits[i] = allStr;
                }
                for (int i = 0; i <= splits.length - 1; i++) {
                    // The first failing chunk ends the paste, and the chunks after it are not
                    // inserted.
                    if (!inputMultiModeText(splits[i], null, true)) {
                        break;
                    }
                }
            }

        } else {
            String[] splits = pasteStr.split("\n");
            for (int i = 0; i <= splits.length - 1; i++) {
                // A line break is attempted only after a successful line and never after the last
                // line.
                if (inputMultiModeText(splits[i], null, true)) {
                    if (i != splits.length - 1) {
                        if (!breakLine()) {
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
        }
        // trigger agent proactive association
        if (mInkView != null) {
            mInkView.onAgentAction(pasteStr);
        }

    }

    /**
     * An already shown button is dismissed before it is repositioned. The button is placed and
     * flagged only while the caret is drawn; otherwise the request leaves it hidden.
     */
    public void showPasteButton() {
        if (mIsShowPasteButton) {
            hidePasteButton();
        }
        if (mPasteButton == null) {
            mPasteButton = getPasteButton(getInkView().getContext());
        }
        if (mIsShowCursor) {
            mPasteButton.setPosition(getPasteButtonBounds());
            mIsShowPasteButton = true;
        }
    }

    /**
     * Centers the button horizontally on the caret top and sets its bottom edge on it. With an
     * intrinsic width of 61, height H and caret top (x, y), the box is (x - 30, y - H, x + 30, y);
     * the int division drops the odd pixel.
     */
    private RectF getPasteButtonBounds() {
        PointF topPointF = mCursor.getCursorTop();
        RectF pasteUpBound = new RectF(topPointF.x
                - mPasteDrawable.getIntrinsicWidth() / 2, topPointF.y
                - mPasteDrawable.getIntrinsicHeight(), topPointF.x
                + mPasteDrawable.getIntrinsicWidth() / 2, topPointF.y);
        return pasteUpBound;
    }

    /**
     * Does nothing unless the flag is set, so it can be called many times in a row, as the handler
     * and onUnload do.
     */
    public void hidePasteButton() {
        if (mIsShowPasteButton) {
            mPasteButton.dismiss();
            mIsShowPasteButton = false;
        }
    }

    public void setOnTextPatternScrollListener(
            TextBlockScrollController.OnTextPatternScrollListener listener) {
        mOnTextPatternScrollListener = listener;

    }

    /**
     * 设置划选监听器
     */
    public void setOnWordSelectionListener(
            WordSelection.OnWordSelectionListener l) {
        // Requires onLoad to have created mWordSelection.
        mWordSelection.setOnWordSelectionListener(l);
    }

    /**
     * 获取划选中的字符串
     */
    public String getSelectionString() {
        // Returns null before onLoad.
        return mWordSelection == null ? null : mWordSelection.getString();
    }

    /**
     * 获取划选中包含换行符号的字符串
     */
    public String getSelectionStringWithBreak() {
        // Like getSelectionString but keeps line breaks in the returned text; returns null before
        // onLoad.
        return mWordSelection == null ? null : mWordSelection
                .getStringWithBreakLine();
    }

    /**
     * 判断是否为划词状态
     */
    public boolean isSelectWord() {
        // False before onLoad.
        return mWordSelection == null ? false : mWordSelection.isSelected();
    }

    /**
     * 全部选中
     */
    public void selectionAllWord() {
        // Uses the hit-test cursor's block, not the caret's. The endpoints become the first and
        // last nodes of the block sequence, cast to CharNode. An empty or missing block leaves the
        // selection unchanged.
        if (mWordSelection != null) {
            TextBlockNode textNode = mSelection.getTextBlockNode();
            if (textNode != null) {
                NodeSequence nodes = textNode.getNodeSequence();

                if (nodes != null && nodes.length() != 0) {
                    mFirstNode = (CharNode) nodes.nodeAt(0);
                    mLastNode = (CharNode) nodes.nodeAt(nodes.length() - 1);
                    mWordSelection.setStartEndNode(mFirstNode, mLastNode);
                }
            }
        }
    }

    public WordSelection getSelection() {
        return mWordSelection;
    }

    /**
     * Runs on the first move of a gesture that did not start on a handle. It hides the old
     * highlight and anchors the hit-test cursor at the current point. It then collapses the
     * selection onto that char and records its index as both down indices. Returns false and
     * changes nothing more when no block is under the point.
     */
    private boolean reSelection() {
        boolean reselected = false;
        mWordSelection.hideSelectionStatu();

        mSelection.anchorCursor(mPointF, false);
        CharNode downChar = mSelection.getCharNode();

        TextBlockNode textNode = mSelection.getTextBlockNode();

        if (textNode != null) {
            NodeSequence charNodes = textNode.getNodeSequence();
            mWordSelection.setTextBlockNode(textNode);
            mFirstNode = downChar;
            mLastNode = downChar;
            mDownStartIndex = charNodes.indexOf(mFirstNode);
            mDownEndIndex = charNodes.indexOf(mLastNode);
            mWordSelection.setStartEndNode(mFirstNode, mLastNode);
            reselected = true;
        }
        return reselected;
    }

    /**
     * 设置划选起始
     */
    private boolean selectionStartLabel(TextBlockNode textNode) {
        // Moves the start to the char under the point only if that char differs from the current
        // start and is not after the end. For example, with the end at index 5, a move onto index
        // 7 is rejected, so the start handle cannot pass the end. Returns whether the start moved.
        NodeSequence charNodes = textNode.getNodeSequence();
        CharNode moveChar = mSelection.getCharNode();
        if ((mFirstNode == null || !mFirstNode.equals(moveChar))
                && (!(charNodes.indexOf(moveChar) > charNodes.indexOf(mLastNode)))) {
            mFirstNode = moveChar;
            mWordSelection.setStartEndNode(mFirstNode, mLastNode);
            return true;
        }
        return false;
    }

    /**
     * 设置划选结束
     */
    private boolean selectionEndLabel(TextBlockNode textNode) {

        // Mirror of selectionStartLabel: the end moves only to a different char at or after the
        // start. With the start at index 5, a move onto index 3 is ignored.
        NodeSequence charNodes = textNode.getNodeSequence();
        CharNode moveChar = mSelection.getCharNode();
        if ((mLastNode == null || !mLastNode.equals(moveChar))
                && (!(charNodes.indexOf(moveChar) < charNodes
                        .indexOf(mFirstNode)))) {
            mLastNode = moveChar;
            mWordSelection.setStartEndNode(mFirstNode, mLastNode);
            return true;
        }
        return false;
    }

    /**
     * Extends the selection from the pen-down char towards the char under the
     * moving point.
     */

    private void noSelectionLabel(TextBlockNode textNode) {
        // Null endpoints are first set to the char under the point. If that char's index is at or
        // after the down index, the end moves to it; otherwise the start does. For example, with a
        // down index of 4, a move to 9 gives 4..9. A later move to 2 gives 2..9, because the end
        // is not pulled back.
        NodeSequence charNodes = textNode.getNodeSequence();
        CharNode moveChar = mSelection.getCharNode();

        // prevent mLastNode or mFirstNode from being null
        if (mLastNode == null) {
            mLastNode = moveChar;
        }
        if (mFirstNode == null) {
            mFirstNode = moveChar;
        }

        int index = charNodes.indexOf(moveChar);
        if (index >= mDownStartIndex) {
            if (!mLastNode.equals(moveChar)) {
                mLastNode = moveChar;
            }
        } else if (index <= mDownEndIndex) {
            if (!mFirstNode.equals(moveChar)) {
                mFirstNode = moveChar;

            }
        }
        mWordSelection.setStartEndNode(mFirstNode, mLastNode);
    }

    /**
     * compensate point of pen move than finger
     * 
     * @param isPen
     */

    private void convertPointF(boolean isPen) {

        // Shifts the point away from the dragged handle's drawable before hit-testing, so the char
        // beside the handle is found. The pen uses half the drawable height; a finger uses all of
        // it. For an end-handle drag with a 40 by 60 drawable and tolerance T, the pen point moves
        // by (-40 + 2T, -30) and a finger point by (-40 + 2T, -60). A start-handle drag moves by
        // (+40, -30) for the pen. With both or neither handle hit, the point is unchanged.
        float selectionCursorWidth = mWordSelection.getCursorDrawableWidth();
        float selectionCursorHeight = mWordSelection.getCursorDrawableHeight();
        if (isPen) {
            selectionCursorHeight = selectionCursorHeight / 2;
        }
        if (!mIsIntersectStart && !mIsIntersectEnd) {
            // nothing to do
            mPointF = new PointF(mPointF.x, mPointF.y);
        } else if (mIsIntersectEnd && !mIsIntersectStart) {
            // end: = line middle button height - (double * tolerance)
            mPointF = new PointF(mPointF.x - selectionCursorWidth
                    + WordSelection.PIXEL_TOLERANCE * 2, mPointF.y
                    - selectionCursorHeight);
        } else if (!mIsIntersectEnd && mIsIntersectStart) {
            // start: + line middle button height
            mPointF = new PointF(mPointF.x + selectionCursorWidth, mPointF.y
                    - selectionCursorHeight);

        }
    }

    /**
     * A point that hits both handles leaves type at 0, which equals SELECTION_NO_LABEL, so it is
     * handled like a drag that started on no handle.
     */
    private int getSelectionType() {
        int type = 0;
        if (mIsIntersectStart || mIsIntersectEnd) {
            if (mIsIntersectEnd && !mIsIntersectStart) {
                type = SELECTION_END;
            } else if (!mIsIntersectEnd && mIsIntersectStart) {
                type = SELECTION_START;
            }
        } else {
            type = SELECTION_NO_LABEL;
        }
        return type;
    }

    /**
     * Returns false, so the selection can proceed, only when the point lies over a paragraph and
     * the char under it is fully inside the block's measured bounds.
     */
    private boolean isStopSelection(TextBlockNode textNode) {
        boolean stop = true;
        GraphicsNode intersectPara = getInkRender().getSelection().getNode(
                mPointF, mParagraphNodeFilter);
        if (intersectPara != null) {
            CharNode moveChar = mSelection.getCharNode();
            boolean isVisibility = isVisibility(textNode, moveChar);

            if (isVisibility) {
                stop = false;
            }
        }
        return stop;
    }

    /**
     * textblock 中划选笔迹事件处理
     */
    private boolean onTouchForSelection(MotionEvent evt) {

        // Pen gesture in selection mode. ACTION_DOWN starts click tracking and records the handle
        // hits. Moves only change the selection once the gesture is no longer a click, and
        // reSelection runs on the first such move of a no-handle drag. An ACTION_UP that is still
        // a click drops the selection and places the caret at the tap. Always returns true.
        float x = evt.getX();
        float y = evt.getY();
        mPointF = new PointF(x, y);
        switch (evt.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            mFirstIntoMove = true;
            mHandler.sendEmptyMessage(MSG_HIDE_PASTE);
            mSelectedClicker.stratTrace(x, y);
            mIsIntersectStart = mWordSelection.isIntersectStart(mPointF);
            mIsIntersectEnd = mWordSelection.isIntersectEnd(mPointF);
        }
            break;
        case MotionEvent.ACTION_MOVE:
            // While the clicker still reports a click, moves only feed it; selection editing
            // begins once it stops doing so.
            if (mSelectedClicker.isClick()) {
                mSelectedClicker.trace(x, y);
            } else {
                // The shifted point replaces mPointF, so the later isStopSelection check tests the
                // shifted point too.
                convertPointF(true);

                mSelection.anchorCursor(mPointF, false);
                TextBlockNode textNode = mSelection.getTextBlockNode();

                if (textNode != null) {
                    mWordSelection.setTextBlockNode(textNode);
                    // pen move into word boundingbox directly,
                    // not select start and end point,ignore.
                    if (!(isStopSelection(textNode))) {
                        switch (getSelectionType()) {
                        case SELECTION_NO_LABEL:
                            // mFirstIntoMove is set at ACTION_DOWN and cleared here, so the
                            // selection is collapsed onto the start char only once per gesture.
                            if (mFirstIntoMove) {
                                reSelection();
                                mFirstIntoMove = false;
                            }
                            noSelectionLabel(textNode);
                            break;
                        case SELECTION_START:
                            selectionStartLabel(textNode);
                            break;
                        case SELECTION_END:
                            selectionEndLabel(textNode);
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mSelectedClicker.isClick()) {
                setCursorVisiable(true);
                setWordSelectionVisiable(false);
                // The caret goes to the tap position recorded by the selection clicker, and the
                // keyboard is shown.
                anchorCursor(mSelectedClicker);
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * A char counts as visible only when it belongs to the block sequence and its measured box
     * lies entirely inside the block's box; a char laid out partly outside fails.
     */
    private boolean isVisibility(TextBlockNode textNode, CharNode charNode) {
        boolean visible = false;
        if (textNode.getNodeSequence().contains(charNode)) {
            RectF textNodeBounds = getInkRender()
                    .measure(textNode, true);
            RectF charNodeBounds = getInkRender().measure(
                    charNode, true);
            if (textNodeBounds.contains(charNodeBounds)) {
                visible = true;
            }
        }
        return visible;
    }

    /**
     * show or hide input method
     * 
     * @param show
     */
    private void showSoftInput(boolean show) {
        // Reads mInkView, so it needs onLoad to have run. When showing, the view is made focusable
        // in touch mode and asked for focus again once a first focus request succeeds. If
        // showSoftInput returns false, the keyboard is forced with toggleSoftInputFromWindow.
        // Hiding uses the view's window token.
        View view = mInkView;
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {

            if (getInkView().requestFocus()) {
                getInkView().setFocusableInTouchMode(true);
                getInkView().setFocusable(true);
                getInkView().requestFocus();
            }

            if (!imm.showSoftInput(view, 0)) {
                imm.toggleSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.SHOW_FORCED, 0);
            }
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Runs the cursor handler and reports the event as consumed.
     */
    private boolean onTouchTrueForCursor(MotionEvent evt) {
        onTouchForCursor(evt);
        return true;
    }

    /**
     * Same cursor handling as onTouchTrueForCursor, but reports the event as not consumed.
     */
    private boolean onTouchFalseForCursor(MotionEvent evt) {
        onTouchForCursor(evt);
        return false;
    }

    /**
     * ACTION_DOWN resets the change flag and starts tracing. Moves are traced while the gesture is
     * a click. The first move after that rewrites this same event's action to ACTION_DOWN, so
     * anything reading the event afterwards sees a down. An ACTION_UP that is still a click
     * anchors the caret at the traced point.
     */
    private void onTouchForCursor(MotionEvent evt) {

        float x = evt.getX();
        float y = evt.getY();

        switch (evt.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mClickFristChange = false;
            mClicker.stratTrace(x, y);
            break;
        case MotionEvent.ACTION_MOVE:

            if (mClicker.isClick()) {
                mClicker.trace(x, y);
            } else {
                if (!mClickFristChange) {
                    mClickFristChange = true;
                    evt.setAction(MotionEvent.ACTION_DOWN);
                }
            }

            break;

        case MotionEvent.ACTION_UP:

            if (mClicker.isClick()) {
                anchorCursor(mClicker);
            }

            break;
        }
    }

    /**
     * Shows the keyboard, anchors the caret at the point the clicker recorded, then posts a
     * refresh instead of redrawing inline.
     */
    private void anchorCursor(Clicker clicker) {
        showSoftInput(true);

        PointF pt1=new PointF(clicker.getX(), clicker.getY());
        mCursor.anchorCursor(pt1,true);

         mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
    }

    /**
     * A stroke that ends a tap gesture is swallowed with result 1 and not recognized. A delete
     * symbol acts as a backspace and also returns 1. Every other stroke goes to the superclass,
     * and its result is returned.
     */
    public int onScrawlFinished(Strokes strokes) {
        if (mClicker.isClick()) {
            return 1;
        }

        if (Helper.isDeleteSymbol(strokes)) {
            deleteText();
        } else {
            return super.onScrawlFinished(strokes);
        }

        return 1;
    }

    /**
     * After the superclass ends editing, the caret is cleared. An empty block whose style has a
     * value other than 2 is removed as an undoable action; a block with no style, or with style
     * value 2, stays. The keyboard, selection highlight and paste button are then hidden.
     */
    public void endEdit() {
        super.endEdit();
        if (mCursor != null) {
            mCursor.clear();
            if (mCursor.getTextBlockNode() != null) {

                NodeSequence seq = mCursor.getTextBlockNode()
                        .getNodeSequence();
                if (seq == null || seq.length() == 0) {
                    TextBlockStyle bS = mCursor.getTextBlockNode()
                            .getAttribute(TextBlockStyle.class);
                    if (bS != null && bS.getValue() != 2) {
                        // delete node at tree allways then trigger delete
                        // action
                        removeGraphicNode(mCursor.getTextBlockNode());
                    }
                }
            }

        }
        showSoftInput(false);

        mWordSelection.hideSelectionStatu();

        hidePasteButton();

    }

    /**
     * Does nothing when the caret has been dropped by onUnload.
     */
    public void resetCursorNode() {
        if (mCursor != null) {
            mCursor.resetAnchor();
        }
    }

    /**
     * Deletes the node from the root's sequence through an undoable action that is run right away.
     * Nothing happens if the root's sequence is not Editable.
     */
    private void removeGraphicNode(GraphicsNode node) {
        RootGraphicsNode root = getInkView().getInkData();
        NodeSequence sequence = root.getNodeSequence();

        if (sequence instanceof Editable) {
            Editable editable = (Editable) sequence;
            UndoRedo.Action action = ActionHelper.createDeleteAction(editable,
                    node);
            addAndDoAction(action);
        }

    }

    @Override
    protected void doRecognizerChar(String str) {
        // Null or empty results are ignored. "\n" breaks the line and "\b" deletes one char back.
        // Any other text is inserted, with embedded newlines turned into breaks, so "ab\ncd"
        // inserts "ab", breaks, then inserts "cd".
        if (str != null && str.length() != 0) {

            if (str.equals("\n")) {
                breakLine();
            } else if (str.equals("\b")) {
                deleteText();
            } else {

                if (str.contains("\n")) {
                    String[] splits = str.split("\n");
                    for (int i = 0; i <= splits.length - 1; i++) {
                        inputText(splits[i], null, true, true);
                        if (i != splits.length - 1) {
                            breakLine();
                        }
                    }
                } else {
                    inputText(str, null, true, true);
                }
            }

        }

    }

    /**
     * The visibility flag is always passed to the caret. It is drawn, and mIsShowCursor set, only
     * when showing is asked for and the caret is not out of range. Any other case hides it and
     * clears the flag, and a null caret is ignored.
     */
    public void setCursorVisiable(boolean visiable) {
        if (mCursor != null) {
            mCursor.setVisiable(visiable);
            if (visiable && !mCursor.outOfRange()) {
                mCursor.locateCursor();
                mCursor.showCursor();
                mIsShowCursor = true;
            } else {
                mCursor.hideCursor();
                mIsShowCursor = false;
            }
        }
    }

    public void setWordSelectionVisiable(boolean visiable) {
        // Null-safe, since this can be called before onLoad creates the selection.
        if (mWordSelection != null) {
            if (visiable) {
                mWordSelection.showSelectionStatu();
            } else {
                mWordSelection.hideSelectionStatu();
            }
        }
    }

    /**
     * Both cursors are focused on the same block, so hit-testing and editing refer to the same
     * node tree.
     */
    public void focus(TextBlockNode textBlockNode) {
        mCursor.focus(textBlockNode);
        mSelection.focus(textBlockNode);
    }

    /**
     * Undoable insert that passes true for recognition to reLayout.
     */
    public boolean inputText(String text) {
        return inputText(text, null, true, true);
    }

    /**
     * Inserts into the caret paragraph just after the caret char, at index 0 when there is no
     * caret char. Returns true without changes if there is no paragraph or it is not Editable.
     * Null or empty text inserts nothing but still relayouts. The result is reLayout's, so false
     * means the scroll listener took over.
     */
    public boolean inputText(String text, Object[] attributes, boolean iscanUndo,
            boolean isRecognization) {
        boolean success = true;

        ParagraphNode paragraph = mCursor.getParagraphNode();

        if (paragraph != null) {
            Editable editable = getEditable(paragraph);
            if (editable != null) {
                int where = 0;

                // At a line begin the insert goes before the caret char. With the caret char at
                // index 0, where becomes 0. Otherwise, for a caret at index 3, where starts at 4,
                // the caret steps back to index 2 and where drops to 3.
                CharNode charNode = mCursor.getCharNode();
                if (charNode != null) {
                    where = editable.indexOf(charNode) + 1;
                    if (where == 1 && mCursor.isLineBegin()) {
                        where = 0;
                        // set begin insert with offset
                        mCursor.setLineAfter(true);
                    } else if (mCursor.isLineBegin()) {
                        mCursor.setCursorToPreCharNode();
                        mCursor.setLineAfter(true);
                        where--;

                    }


                } else if (mCursor.isLineBegin()) {
                    // set begin insert with offset
                    mCursor.setLineAfter(true);
                }
                // Undoable inserts run through an action whose redo inserts and moves the caret to
                // the last new char; the other branch does the same two steps inline.
                if (text != null && text.length() > 0) {
                    NodeSequence textSequence = createCharNodeSequence(text, attributes);
                    if (iscanUndo) {
                        UndoRedo.Action action = insertTextAction(editable, where,
                                textSequence);
                        addAndDoAction(action);
                    } else {
                        editable.insert(where, textSequence);
                        moveCursorToLastNode(textSequence);
                    }

                }
  
                success = reLayout(true, isRecognization);
                
                
            }
        }
        return success;
    }

    /**
     * Inserts one char per call, each with its own undo action when iscanUndo is set, and passes
     * false for recognition. Returns false at the first char whose relayout fails and leaves the
     * rest. Empty text returns true.
     */
    public boolean inputSingleText(String text, Object[] attributes,
            boolean iscanUndo) {
        boolean success = false;

        // insert one character at a time
        for (int i = 0; i < text.length(); i++) {
            if (!inputText(text.substring(i, i + 1), attributes, iscanUndo, false)) {
                return success;
            }
        }
        return true;
    }

    /**
     * Tries the whole text first. When that returns false, inputSingleText runs on the same text
     * and the method still returns false, whatever that call returns.
     */
    public boolean inputMultiModeText(String text, Object[] attributes,
            boolean iscanUndo) {
        boolean success = false;

        if (!inputText(text, attributes, iscanUndo, false)) {
            inputSingleText(text, attributes, iscanUndo);
        } else {
            success = true;

        }
        return success;
    }

    /**
     * The new chars carry no attributes. The selection replaces its range with them and the caret
     * moves to the last one.
     */
    public void replace(String text) {
        NodeSequence textSequence = createCharNodeSequence(text, null);
        mWordSelection.replace(textSequence);
        moveCursorToLastNode(textSequence);

    }

    /**
     * Makes one CharNode per Java char, so a surrogate pair becomes two nodes. When atts is given,
     * the same array is set on every node. Empty text gives an empty sequence.
     */
    public NodeSequence createCharNodeSequence(String text, Object[] atts) {
        ArrayList<GraphicsNode> newNodes = new ArrayList<GraphicsNode>(
                text.length());

        for (int i = 0; i < text.length(); i++) {
            CharNode node = GraphicsNodeFactory.newCharNode();
            if (atts != null) {
                node.setAttributes(atts);
            }

            node.setText("" + text.charAt(i));
            newNodes.add(node);
        }

        NodeSequence textSequence = new ArrayNodeSequence(newNodes);
        return textSequence;
    }

    /**
     * Breaks the caret paragraph. Without a paragraph it does nothing and returns true. An empty
     * paragraph, or a caret on the last char or on a char that is not found, adds an empty
     * paragraph after it. With no caret char, an empty paragraph is added before it. Any other
     * caret position splits the paragraph, and only that branch can return false, from reLayout.
     */
    public boolean breakLine() {
        boolean success;
        ParagraphNode paragraph = mCursor.getParagraphNode();
        if (paragraph == null) {
            success = true;
        } else {

            NodeSequence seq = paragraph.getNodeSequence();

            if (seq == null || seq.length() == 0) {
                insertParagraph(paragraph, false);
                success = true;
            } else {
                // In the split branch, a caret on 'l' at index 2 of "hello", not at a line begin,
                // splits at 3 into "hel" and "lo". At a line begin the split is at 2.
                CharNode charNode = mCursor.getCharNode();
                if (charNode == null) {
                    insertParagraph(paragraph, true);
                    success = true;
                } else {
                    int where = seq.indexOf(charNode);
                    if (where == -1 || where == seq.length() - 1) {
                        insertParagraph(paragraph, false);
                        success = true;
                    } else {

                        if (!mCursor.isLineBegin()) {
                            where++;
                        }
                        ParagraphNode newParagraph = paragraph.split(where);
                        appendNewParagraph(paragraph, newParagraph, false);
                        moveCursorToParagraphHead(newParagraph);

                        UndoRedo.Action action = getSplitAction(paragraph,
                                where, newParagraph, false, false);
                        // Only recorded, not run, because the split above has already been
                        // applied; redo repeats it from the saved index.
                        addAction(action);

                        mCursor.locateCursor();
                        // Scrolls one line when the new caret position falls out of view.
                        if (mCursor.outOfRange()) {
                            mCursor.scrollOneLine();
                        }

                        success = reLayout(true, true);

                    }
                }
            }

        }

        return success;
    }

    /**
     * Inserts a new empty paragraph before or after the given one. The caret goes to the head of
     * whichever paragraph now follows the break: the original paragraph when inserting before, the
     * new one otherwise. The recorded index is -1 when the parent is not Flattenable.
     */
    private void insertParagraph(ParagraphNode paragraph, boolean isbefore) {
        ParagraphNode newParagraph = GraphicsNodeFactory.newParagraphNode();

        int where = appendNewParagraph(paragraph, newParagraph, isbefore);
        if (isbefore) {
            moveCursorToParagraphHead(paragraph);
        } else {
            moveCursorToParagraphHead(newParagraph);
        }
        UndoRedo.Action action = getSplitAction(paragraph, where, newParagraph, true,
                isbefore);
        addAction(action);
        reLayout(true, true);

    }

    /**
     * Moves the caret to the selection's start char and its parent paragraph, then lets the
     * selection delete its range inside the block's Editable. If the selection returns no node,
     * the caret goes to the paragraph tail. Otherwise it goes to the char before the returned
     * node.
     */
    public void deleteSelection() {

        TextBlockNode textNode = mCursor.getTextBlockNode();

        if (textNode != null) {
            // find the paragrahnode associated to first char node

            CharNode startNode = mWordSelection.getStartNode();
            if (startNode.getParent() != null) {
                mCursor.setCharNode(startNode);
                mCursor.setParagraphNode((ParagraphNode) startNode.getParent());
            }

            ParagraphNode paragraph = mCursor.getParagraphNode();
            if (paragraph != null) {
                // get textNode eidtable

                Editable editable = getEditable(textNode);

                if (editable != null) {
                    GraphicsNode node = (CharNode) mWordSelection.delete();

                    if (node == null) {
                        moveCursorToParagrahTail(paragraph);
                    } else {
                        moveCursorToPreNode(editable, node);
                    }

                }
            }
        }
    }

    /**
     * Undoable backspace.
     */
    public void deleteText() {
        deleteText(true);
    }

    /**
     * Backspace at the caret. With no caret char, or the caret on the head char, the paragraph is
     * merged into the one before it, and the first paragraph is left as is. Otherwise the caret
     * char is deleted; at a line begin the caret first steps back, so the char before it is
     * deleted. For example, merging "ab" with "cd" leaves the caret on 'b', the text "abcd", and
     * an undo point at index 2.
     */
    public void deleteText(boolean iscanUndo) {
        ParagraphNode paragraph = mCursor.getParagraphNode();
        if (paragraph != null) {
            Editable editable = getEditable(paragraph);
            if (editable != null) {

                CharNode charNode = mCursor.getCharNode();

                if (charNode == null || mCursor.isHeadCharNode()) {
                    ParagraphNode preParagraph = getPreParagraph(paragraph);
                    if (preParagraph != null) {
                        moveCursorToParagrahTail(preParagraph);
                        NodeSequence chars = preParagraph
                                .select(CharNode.class);
                        int i = 0;
                        if (chars != null) {
                            // i is the split point that undo will use: the number of chars the
                            // previous paragraph had before the merge.
                            i = chars.length();
                        }

                        mergeParagraph(preParagraph, paragraph);

                        UndoRedo.Action action = getMergeAction(preParagraph,
                                i, paragraph);
                        addAction(action);

                    }

                } else {

                    if (mCursor.isLineBegin()) {
                        mCursor.setCursorToPreCharNode();
                        charNode = mCursor.getCharNode();
                        mCursor.setLineAfter(true);
                    }

                    if (iscanUndo) {
                        UndoRedo.Action action = deleteTextAction(editable, charNode);
                        addAndDoAction(action);
                    } else {
                        moveCursorToPreNode(editable, charNode);
                        editable.delete(charNode);
                    }

                }
                // Set on every path, so after a delete the caret is placed after its char.
                mCursor.setLineAfter(true);
                reLayout(false, true);
            }
        }

    }

    /**
     * Applies the attributes to the char node at the cursor.
     * 
     * @param attributes
     */
    public void changeTextAttribute(Object[] attributes) {
        // Works only when the caret has a char. The block's sequence is cast to EditableImpl, and
        // the attributes are applied to a one-node sequence holding the caret char. The caret char
        // is then read again by its saved index, so it points at whatever node sits there after
        // the change.
        CharNode charNode = mCursor.getCharNode();
        if (charNode != null) {

            int cursorIndex = mCursor.getTextBlockNode().getNodeSequence()
                    .indexOf(charNode);

            if (charNode != null) {
                // change char node's style attributes
                ((EditableImpl) mCursor.getTextBlockNode().getNodeSequence()).setAttributes(
                        new ArrayNodeSequence(ArraysUtil.toList(charNode)),
                        attributes);
            }

            if (cursorIndex != -1) {

                mCursor.setCharNode((CharNode) mCursor.getTextBlockNode()
                        .getNodeSequence().nodeAt(cursorIndex));
            }

            reLayout(true, true);
        }
    }

    /**
     * Builds the undo entry for breakLine and insertParagraph. For a split, redo removes the nodes
     * from where to the end of the original paragraph and inserts newParagraph after it; undo
     * merges them back and puts the caret on the char at where. For an inserted empty paragraph,
     * redo reinserts it at where in the parent; undo removes it and puts the caret at the head or
     * tail of the original paragraph.
     */
    private UndoRedo.Action getSplitAction(final ParagraphNode paragraph,
            final int where, final ParagraphNode newParagraph,
            final boolean isInsertParagraph, final boolean isbefore) {

        UndoRedo.Action action = new UndoRedo.Action() {
            @Override
            public void redo() {
                Editable editable = getEditable(paragraph);
                if (editable != null) {
                    if (mCursor != null) {
                        mCursor.setLineAfter(false);
                    }
                    if (!isInsertParagraph) {
                        // Redo needs newParagraph to still hold the nodes that split produced,
                        // because only the original paragraph's tail is deleted here.
                        NodeSequence subNodes = editable.subSequence(where,
                                editable.length());
                        editable.delete(subNodes);
                        appendNewParagraph(paragraph, newParagraph, false);
                        moveCursorToParagraphHead(newParagraph);
                    } else {
                        if (isbefore) {
                            moveCursorToParagraphHead(paragraph);

                        } else {
                            moveCursorToParagraphHead(newParagraph);
                        }
                        insertLocateParagraph(paragraph, newParagraph, where);
                    }

                }

            }

            @Override
            public void undo() {
                Editable editable = getEditable(paragraph);
                if (!isInsertParagraph) {
                    mergeParagraph(paragraph, newParagraph);
                    // Undoing a split at index 0 puts the caret before the first char instead of
                    // after it.
                    if (where == 0 && mCursor != null) {
                        mCursor.setLineAfter(false);
                    }
                    moveCursorToIndex(editable, where);
                } else {
                    deleteLocateParagraph(paragraph, newParagraph);
                    if (isbefore) {
                        if (mCursor != null) {
                            mCursor.setLineAfter(false);
                        }
                        moveCursorToParagraphHead(paragraph);
                    } else {
                        if (mCursor != null) {
                            mCursor.setLineAfter(true);
                        }
                        moveCursorToParagrahTail(paragraph);
                    }

                }

            }

        };
        return action;
    }

    /**
     * Redo moves the caret to the tail of the previous paragraph, then merges the next one into
     * it. Undo deletes the nodes from where up to where plus the length of nextParagraph's own
     * sequence from the previous paragraph. It then puts nextParagraph back after the previous one
     * and moves the caret to its head.
     */
    private UndoRedo.Action getMergeAction(final ParagraphNode preParagraph,
            final int where, final ParagraphNode nextParagraph) {
        UndoRedo.Action action = new UndoRedo.Action() {
            @Override
            public void redo() {
                if (mCursor != null) {
                    mCursor.setLineAfter(true);
                }
                moveCursorToParagrahTail(preParagraph);
                mergeParagraph(preParagraph, nextParagraph);
            }

            @Override
            public void undo() {
                Editable editable = getEditable(preParagraph);
                if (editable != null) {
                    NodeSequence subNodes = editable.subSequence(where, where
                            + nextParagraph.getNodeSequence().length());
                    editable.delete(subNodes);
                    appendNewParagraph(preParagraph, nextParagraph, false);
                    if (mCursor != null) {
                        mCursor.setLineAfter(false);
                    }
                    moveCursorToParagraphHead(nextParagraph);
                }

            }
        };
        return action;
    }

    /**
     * Redo inserts seq at where and moves the caret to its last char. Undo deletes the same node
     * objects and moves the caret to the char just before where. When where is 0 that range is
     * empty and the caret char is not changed; a block with style value 2 then has its caret sent
     * to the paragraph head.
     */
    private UndoRedo.Action insertTextAction(final Editable editable, final int where,
            final NodeSequence seq) {

        UndoRedo.Action action = new UndoRedo.Action() {
            @Override
            public void redo() {
                if (editable != null) {
                    editable.insert(where, seq);

                    moveCursorToLastNode(seq);
                }

            }

            @Override
            public void undo() {
                if (editable != null) {
                    editable.delete(seq);

                    NodeSequence subNodes = editable.subSequence(0, where);
                    moveCursorToLastNode(subNodes);

                    if (subNodes != null && subNodes.length() == 0
                            && mCursor != null) {
                        TextBlockStyle bS = mCursor.getTextBlockNode()
                                .getAttribute(TextBlockStyle.class);
                    if (bS != null && bS.getValue() == 2) {
                        moveCursorToParagraphHead(mCursor.getParagraphNode());
                    }

                    }
                }

            }

        };

        return action;
    }

    /**
     * The index is taken when the action is built, before redo deletes the node, so undo reinserts
     * it at its old place. Redo moves the caret to the previous char first, because the node
     * cannot be found once it is deleted. Undo puts the caret back on the restored node.
     */
    public UndoRedo.Action deleteTextAction(final Editable editable,
            final GraphicsNode node) {
        final int where = editable.indexOf(node);
        UndoRedo.Action action = new UndoRedo.Action() {

            @Override
            public void redo() {
                if (editable != null) {
                    moveCursorToPreNode(editable, node);
                    editable.delete(node);
                }

            }

            @Override
            public void undo() {
                if (editable != null) {
                    editable.insert(where, node);

                    moveCursorToCurNode(editable, node);
                }

            }

        };
        return action;
    }

    /**
     * The index is the paragraph's position among the parent's ParagraphNode children, plus one
     * when inserting after, and it is used as is in the parent's full sequence. For paragraphs
     * [P0, P1, P2], inserting after P1 gives 2. Returns -1 when there is no Flattenable parent.
     * When the parent's sequence is not Editable, the index is returned but nothing is inserted.
     */
    private int appendNewParagraph(ParagraphNode paragraph,
            ParagraphNode newParagraph, boolean isbefore) {
        int where = 0;
        GraphicsNode parent = paragraph.getParent();
        if (parent != null && parent instanceof Flattenable) {
            Flattenable flattenable = (Flattenable) parent;

            NodeSequence pargraphs = flattenable
                    .select(ParagraphNode.class);
            if (pargraphs != null) {
                if (isbefore) {
                    where = pargraphs.indexOf(paragraph);
                } else {
                    where = pargraphs.indexOf(paragraph) + 1;
                }

            }
            NodeSequence seq = flattenable.getNodeSequence();
            if (seq instanceof Editable) {
                Editable editable = (Editable) seq;
                editable.insert(where, newParagraph);
            }

        } else {
            where = -1;
        }
        return where;
    }

    /**
     * Split-action redo uses this to put a paragraph back at a stored index in its parent; it does
     * nothing without an editable parent sequence.
     */
    private void insertLocateParagraph(ParagraphNode paragraph,
            ParagraphNode newParagraph, int where) {
        GraphicsNode parent = paragraph.getParent();
        if (parent != null && parent instanceof Flattenable) {
            Flattenable flattenable = (Flattenable) parent;
            NodeSequence seq = flattenable.getNodeSequence();
            if (seq instanceof Editable) {
                Editable editable = (Editable) seq;
                editable.insert(where, newParagraph);

            }
        }
    }

    /**
     * The first paragraph is used only to find the parent; only newParagraph is removed.
     */
    private void deleteLocateParagraph(ParagraphNode paragraph,
            ParagraphNode newParagraph) {

        GraphicsNode parent = paragraph.getParent();
        if (parent != null && parent instanceof Flattenable) {

            Flattenable flattenable = (Flattenable) parent;
            NodeSequence seq = flattenable.getNodeSequence();
            if (seq instanceof Editable) {
                Editable editable = (Editable) seq;
                editable.delete(newParagraph);

            }
        }

    }

    /**
     * The next paragraph is removed from the parent before its content is merged into the previous
     * one; neither step runs when the parent is null or not Editable.
     */
    private void mergeParagraph(ParagraphNode preParagraph,
            ParagraphNode nextParagraph) {
        GraphicsNode parent = preParagraph.getParent();
        if (parent != null) {
            Editable editable = getEditable(parent);
            if (editable != null) {
                editable.delete(nextParagraph);
                preParagraph.merge(nextParagraph);
            }
        }
    }

    /**
     * Returns null for the first paragraph and for a paragraph not found among its parent's
     * paragraphs, because -1 fails where > 0.
     */
    private ParagraphNode getPreParagraph(ParagraphNode paragraph) {
        ParagraphNode node = null;
        GraphicsNode parent = paragraph.getParent();
        if (parent != null && parent instanceof Flattenable) {
            Flattenable flattenable = (Flattenable) parent;

            NodeSequence pargraphs = flattenable
                    .select(ParagraphNode.class);
            if (pargraphs != null) {
                int where = pargraphs.indexOf(paragraph);

                if (where > 0 && where <= pargraphs.length() - 1) {
                    node = (ParagraphNode) pargraphs.nodeAt(where - 1);
                }

            }
        }
        return node;
    }

    /**
     * prepareDraw runs before the scroll check and the bounds measure, so both read fresh layout.
     * If the scroll controller reports a scroll, only the scroll listener is told, and false tells
     * callers such as pasteInPattern to stop. Otherwise the block's rounded bounds are redrawn and
     * a caret refresh is posted.
     */
    private boolean reLayout (boolean isInsert, boolean isReconzination) {
        boolean success;
        
        getInkRender().prepareDraw();
        TextBlockNode textBlock = mCursor.getTextBlockNode();
        boolean isTextPatternScroll = mTextScroll.anchorLayoutScroll(textBlock, isInsert);
        Rect bound = getBound(textBlock);

        if (isTextPatternScroll) {
            mOnTextPatternScrollListener.onTextPatternAction(isReconzination);
            success = false;
        } else {

            if (bound != null) {
                getInkView().invalidate(bound);
            } else {
                getInkView().invalidate();
            }

            mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
            success = true;
        }
        
        return success;
    }

    /**
     * Puts the caret on the node just before node. A node at index 0 or not in seq leaves no caret
     * char, which the insert and delete code read as the paragraph head. A previous node that is
     * not a CharNode leaves the caret unchanged, and no refresh is posted.
     */
    private void moveCursorToPreNode(NodeSequence seq, GraphicsNode node) {
        if (seq != null && mCursor != null) {
            int where = seq.indexOf(node);
            if (where > 0 && where <= seq.length() - 1) {
                GraphicsNode preNode = seq.nodeAt(where - 1);
                if (preNode instanceof CharNode) {
                    mCursor.setCharNode((CharNode) preNode);
                    mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
                }
            } else {
                mCursor.setCharNode(null);
                mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
            }
        }
    }

    /**
     * A found CharNode becomes the caret char, and a refresh is posted.
     */
    private void moveCursorToCurNode(NodeSequence seq, GraphicsNode node) {
        if (seq != null && mCursor != null) {
            int where = seq.indexOf(node);
            // A node not in seq makes the cursor char null.
            if (where >= 0 && where <= seq.length() - 1) {
                GraphicsNode curNode = seq.nodeAt(where);
                if (curNode instanceof CharNode) {
                    mCursor.setCharNode((CharNode) curNode);
                    mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
                }
            } else {
                mCursor.setCharNode(null);
                mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
            }
        }
    }

    /**
     * A null or empty sequence, or a last node that is not a CharNode, leaves the caret as it is.
     */
    private void moveCursorToLastNode(NodeSequence seq) {
        // move to the tail of sequence
        if (seq != null && seq.length() != 0 && mCursor != null) {
            GraphicsNode node = seq.nodeAt(seq.length() - 1);
            if (node instanceof CharNode) {
                mCursor.setCharNode((CharNode) node);
                mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
            }
        }
    }

    /**
     * An index of -1 or one past the end is ignored, and so is a non-CharNode at the index.
     */
    private void moveCursorToIndex(NodeSequence seq, int where) {
        // move to the index of sequence
        if (seq != null && seq.length() != 0 && mCursor != null) {
            if (where != -1 && where < seq.length()) {
                GraphicsNode node = seq.nodeAt(where);
                if (node instanceof CharNode) {
                    mCursor.setCharNode((CharNode) node);
                    mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
                }
            }

        }
    }

    /**
     * Sets only the paragraph on the caret and posts a refresh; no char node is set here.
     */
    private void moveCursorToParagraphHead(ParagraphNode paragraph) {
        if (mCursor != null) {
            mCursor.setParagraphNode(paragraph);
            mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
        }
    }

    /**
     * An empty paragraph sets only the paragraph; otherwise the caret char becomes its last
     * CharNode.
     */
    private void moveCursorToParagrahTail(ParagraphNode paragraph) {
        if (mCursor != null) {
            mCursor.setParagraphNode(paragraph);
            NodeSequence preChars = paragraph.select(CharNode.class);
            if (preChars != null && preChars.length() > 0) {
                mCursor.setCharNode((CharNode) preChars.nodeAt(preChars
                        .length() - 1));
            }
            mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
        }
    }

    /**
     * Returns the node's children only when the node is Flattenable and its sequence implements
     * Editable; otherwise null, and callers then skip the edit.
     */
    private Editable getEditable(GraphicsNode node) {
        if (node instanceof Flattenable) {
            NodeSequence seq = ((Flattenable) node).getNodeSequence();
            if (seq instanceof Editable) {
                return ((Editable) seq);
            }
        }
        return null;
    }

    /**
     * Null when no view is attached.
     */
    private InkRenderer getInkRender() {
        InkView inkView = getInkView();
        return inkView != null ? inkView.getInkEditor().getInkRenderer() : null;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Measures with the same true flag that isVisibility uses; returns null without a renderer.
     */
    private RectF getBounds(GraphicsNode node) {
        InkRenderer inkRender = getInkRender();
        return inkRender != null ? inkRender.measure(node, true) : null;
    }

    /**
     * Rounds outward to whole pixels, for example (1.2, 3.7, 10.1, 20.0) becomes (1, 3, 11, 20).
     * An unmeasurable node gives an empty Rect, never null.
     */
    private Rect getBound(GraphicsNode node) {

        RectF rectF = getBounds(node);
        Rect rect = new Rect();
        if (rectF != null) {
            rectF.roundOut(rect);
        }
        return rect;
    }

    /**
     * Refreshes the cursor when the view size changes.
     */
    @Override
    public void onViewSizeChanged(int w, int h) {
        // Only posts a refresh, so the caret is placed again after the size change.
        mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
    }

    /**
     * Every event the root dispatches posts a caret refresh. mListenedRoot keeps a reload on the
     * same root from adding a second listener, and a root that is not an EventTarget gets none.
     */
    private void addEventListener() {
        EventListener listener = new EventListener() {

            @Override
            public void handleEvent(Event evt) {
                // Refresh the cursor position.
                mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);

            }
        };

        RootGraphicsNode root = getInkView()
                .getInkData();
        if (root instanceof EventTarget && root != mListenedRoot) {
            ((EventTarget) root).addEventListener(listener, true);
            mListenedRoot = root;
        }
    }

    /**
     * Runs the posted requests in order. A refresh places the caret, then draws it or hides it by
     * range and updates mIsShowCursor. Refresh and show requests are skipped once onUnload has
     * dropped the caret; hide always runs.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH_CURSOR:
                if (mCursor != null) {
                    mCursor.locateCursor();
                    if (!mCursor.outOfRange()) {
                        mIsShowCursor = true;
                        mCursor.showCursor();
                    } else {
                        mIsShowCursor = false;
                        mCursor.hideCursor();
                    }
                }
                break;
            case MSG_SHOW_PASTE:
                if (mCursor != null) {
                    showPasteButton();
                }
                break;

            case MSG_HIDE_PASTE:
                hidePasteButton();
                break;

            default:
                break;

            }
        }

    };

    /**
     * 转换笔迹的坐标位置
     * 
     * @param pointX
     * @param pointY
     * @param pointF
     */
    public void handleSetPointTranslate(float pointX, float pointY, PointF pointF) {
        // Starts from an identity matrix, which gets the document transform when a renderer
        // exists, then maps the point into pointF through Helper.mapPoint. pointF may be the same
        // object that supplied the coordinates, as in the long-press path.
        Matrix viewTransform = new Matrix();
        if (getInkRender() != null) {
            getInkRender().getDocTransform(viewTransform);
        }
        if (viewTransform != null) {
            Helper.mapPoint(pointX, pointY, viewTransform, pointF);
        }
    }

    /**
     * get cursor position (char node)
     * 
     * @return Char Node
     */
    public CharNode getCursorCharNode() {
        // Null after onUnload.
        return mCursor == null ? null : mCursor.getCharNode();
    }

    /**
     * 获取游标顶部
     */
    public PointF getCursorTop() {
        // Null after onUnload; otherwise the caret's top point, which also anchors the paste
        // button.
        return mCursor == null ? null : mCursor.getCursorTop();
    }

    /**
     * 获取游标底部
     */
    public PointF getCursorBottom() {
        // Null after onUnload.
        return mCursor == null ? null : mCursor.getCursorBottom();
    }

    /**
     * Pen selection without click tracking: every move changes the selection and ACTION_UP does
     * nothing, so a tap never places the caret here. Handle hits and the first-move collapse work
     * as in onTouchForSelection. Always returns true.
     */
    private boolean onPenTouchForSelection(MotionEvent evt) {
        float x = evt.getX();
        float y = evt.getY();
        mPointF = new PointF(x, y);
        switch (evt.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            mFirstIntoMove = true;
            mHandler.sendEmptyMessage(MSG_HIDE_PASTE);
            mIsIntersectStart = mWordSelection.isIntersectStart(mPointF);
            mIsIntersectEnd = mWordSelection.isIntersectEnd(mPointF);
        }

            break;
        case MotionEvent.ACTION_MOVE:

            convertPointF(true);

            mSelection.anchorCursor(mPointF, false);
            TextBlockNode textNode = mSelection.getTextBlockNode();

            if (textNode != null) {
                mWordSelection.setTextBlockNode(textNode);
                // pen move into word boundingbox directly,
                // not select start and end point,ignore.
                if (!(isStopSelection(textNode))) {
                    switch (getSelectionType()) {
                    case SELECTION_NO_LABEL:
                        if (mFirstIntoMove) {
                            reSelection();
                            mFirstIntoMove = false;
                        }
                        noSelectionLabel(textNode);
                        break;
                    case SELECTION_START:
                        selectionStartLabel(textNode);
                        break;
                    case SELECTION_END:
                        selectionEndLabel(textNode);
                        break;
                    default:
                        break;
                    }
                }
            }

            break;
        case MotionEvent.ACTION_UP:

            break;
        default:
            break;
        }
        return true;
    }

	/**
	 * Chooses the mode at ACTION_DOWN like handlePenEvent, but handles only selection gestures. It
	 * returns false outside selection mode so the caller can process the event.
	 */
	protected boolean handleTextpatternPenEvent(MotionEvent event) {
	
			 PointF result = new PointF();
			    // map to document coordinates
				handleSetPointTranslate(event.getX(), event.getY(), result);
				event.setLocation(result.x, result.y);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mOnSelection = isSelected(event) && haveChild();
							
						if (mOnSelection) {
			              setCursorVisiable(false);
			          } else {
			              setCursorVisiable(true);
			              setWordSelectionVisiable(false);

		     mHandler.sendEmptyMessage(MSG_HIDE_PASTE);

			}

				}

				// Stays false unless selection mode was chosen at the last down event.
				boolean isSelection=false;

			    if (mOnSelection) {
				  isSelection=  onPenTouchForSelection(event);
			    }

				return isSelection;
			
			
	}
    /**
     * A finger can only drag selection handles. ACTION_DOWN returns true only on a handle hit. A
     * move returns true after updating the dragged end, and false when the point leaves the
     * visible text. Moves that started on no handle change nothing. The full drawable height is
     * used as the offset.
     */
    private boolean onFingleTouchForSelection(MotionEvent evt) {
        float x = evt.getX();
        float y = evt.getY();
        mPointF = new PointF(x, y);
        switch (evt.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mHandler.sendEmptyMessage(MSG_HIDE_PASTE);

            mIsIntersectStart = mWordSelection.isIntersectStart(mPointF);
            mIsIntersectEnd = mWordSelection.isIntersectEnd(mPointF);
            if (mIsIntersectStart || mIsIntersectEnd) {
                return true;
            }

            break;
        case MotionEvent.ACTION_MOVE:

            convertPointF(false);

            mSelection.anchorCursor(mPointF, false);
            TextBlockNode textNode = mSelection.getTextBlockNode();

            if (textNode != null) {
                mWordSelection.setTextBlockNode(textNode);
                // pen move into word boundingbox directly,
                // not select start and end point,ignore.
                if (!(isStopSelection(textNode))) {
                    switch (getSelectionType()) {
                    case SELECTION_START:
                        selectionStartLabel(textNode);
                        return true;
                    case SELECTION_END:
                        selectionEndLabel(textNode);
                        return true;
                    default:
                        break;
                    }
                } else {
                    return false;
                }
            }

            break;
        case MotionEvent.ACTION_UP:

            break;
        default:
            break;
        }
        return false;
    }

    /**
     * The event is moved to document coordinates in place before it is handed on.
     */
    protected boolean handleFingerTouchEvent(MotionEvent event) {
        PointF result = new PointF();
        handleSetPointTranslate(event.getX(), event.getY(), result);
        event.setLocation(result.x, result.y);
        return onFingleTouchForSelection(event);

    }

    /**
     * Chooses the handler by the first pointer's tool type; any tool other than a stylus or a
     * finger returns false.
     */
    public boolean onTextBlockEvent(MotionEvent event) {
        boolean handlled = false;
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            handlled = handleTextpatternPenEvent(event);
        } else if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            handlled = handleFingerTouchEvent(event);
        }
        return handlled;
    }

    /**
     *check pen down thepoint is interSect with start or end area
     * 
     * @param evt 
     * @return boolean
     */
    public boolean isInStartOrEndArea(MotionEvent evt) {

        // Also rewrites the event location to document coordinates. Only ACTION_DOWN is tested,
        // and the result is not stored in the intersect fields.
        boolean isIntersect = false;
        PointF result = new PointF();
        handleSetPointTranslate(evt.getX(), evt.getY(), result);
        evt.setLocation(result.x, result.y);
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {

            boolean isIntersectStart = mWordSelection
                    .isIntersectStart(result);
            boolean isIntersectEnd = mWordSelection.isIntersectEnd(result);

            if (isIntersectStart || isIntersectEnd) {
                isIntersect = true;
            }
        }
        return isIntersect;
    }

    /**
     * 显示游标
     * 
     * @param pointF
     */
    public void setCursor(PointF pointF) {
        // The given point is overwritten with document coordinates before the caret is anchored
        // there.
        if (mCursor != null && mHandler != null){
            handleSetPointTranslate(pointF.x, pointF.y, pointF);
            mCursor.anchorCursor(pointF, true);
            mHandler.sendEmptyMessage(MSG_REFRESH_CURSOR);
        }
    }

    /**
     * 隐藏划选效果
     * 
     */

    public void hideSelectionStatu() {
        // Hides the highlight and shows the caret again; requires onLoad to have created the
        // selection.
        mWordSelection.hideSelectionStatu();
        setCursorVisiable(true);

    }

    /**
     * Cancels the current selection.
     */

    public void cancelSelected() {
        // Acts only when the last pen down chose selection mode; mOnSelection itself is not
        // cleared.
        if (mOnSelection) {
            setCursorVisiable(true);
            setWordSelectionVisiable(false);
            mHandler.sendEmptyMessage(MSG_HIDE_PASTE);
        }

    }

    /**
     * Anchors the cursor at the pen point and shows the paste button when the
     * paragraph is empty or the cursor is at a line end.
     */

    public boolean showPasteByPen(float x, float y) {
        // The caret is anchored at the mapped pen point. A paste request is posted only when the
        // clipboard has content, no button is showing, and the paragraph is empty or the caret is
        // at a line end. In that case the selection is hidden first. Returns whether a request was
        // posted.
        boolean shown = false;
        PointF result = new PointF();

        if (mCursor != null && mHandler != null) {
            handleSetPointTranslate(x, y, result);
            mCursor.anchorCursor(result, true);
        }

        ParagraphNode paragraph = mCursor.getParagraphNode();
        if (paragraph != null) {
            NodeSequence nodes = paragraph.getNodeSequence();
            if ((nodes == null || nodes.length() == 0)
                    && getInkView() != null
                    && ClipBoardUtils.isHasPasteContent(getInkView()
                            .getContext()) && !mIsShowPasteButton) {
                hideSelectionStatu();
                mHandler.sendEmptyMessage(MSG_SHOW_PASTE);

                shown = true;
            } else {
                if (mCursor.isLineEnd() && getInkView() != null
                        && ClipBoardUtils.isHasPasteContent(getInkView().getContext())
                        && !mIsShowPasteButton) {

                    hideSelectionStatu();
                    mHandler.sendEmptyMessage(MSG_SHOW_PASTE);
                    shown = true;
                }
            }
        }
        return shown;
    }

    /**
     * Selects the paragraph at the cursor, or shows the paste button when the
     * paragraph is empty or the cursor is at a line end.
     * 
     * @param textBlockNode
     */

    public void doFingleSelection(TextBlockNode textBlockNode) {
        // Selects the whole caret paragraph: its first and last nodes become the endpoints,
        // compared by reference so an unchanged range does no work. A changed selection hides the
        // caret and the paste button. The paste request takes the place of selection when the
        // paragraph is empty or the caret is at a line end and the clipboard has content.
        if (mWordSelection != null && mCursor != null) {

            mWordSelection.setTextBlockNode(textBlockNode);
            ParagraphNode paragraph = mCursor.getParagraphNode();
            if (paragraph != null) {
                NodeSequence nodes = paragraph.getNodeSequence();
                if (nodes == null || nodes.length() == 0) {
                    if(getInkView() != null
                            && ClipBoardUtils.isHasPasteContent(getInkView()
                                    .getContext()) && !mIsShowPasteButton) {
                        mHandler.sendEmptyMessage(MSG_SHOW_PASTE);

                    }

                } else {

                    if (mCursor.isLineEnd() && getInkView() != null
                            && ClipBoardUtils.isHasPasteContent(getInkView().getContext())) {
                        if (!mIsShowPasteButton) {

                            mHandler.sendEmptyMessage(MSG_SHOW_PASTE);

                        }

                    } else {
                        mFirstNode = (CharNode) nodes.nodeAt(0);
                        mLastNode = (CharNode) nodes.nodeAt(nodes.length() - 1);
                        if (mFirstNode != mWordSelection.getStartNode()
                                || mLastNode != mWordSelection.getEndNode()) {

                            mWordSelection.setStartEndNode(mFirstNode,
                                    mLastNode);
                            setCursorVisiable(false);
                            hidePasteButton();
                        }
                    }
                }
            }
        }
    }

    /**
     * Same result as handleLongClickEvent, including overwriting pointF.
     */
    public boolean doHandleLongEvent (PointF pointF) {
        return handleLongClickEvent(pointF);
    }

    /**
     * Sets the mode directly; the next pen ACTION_DOWN decides it again.
     */
    public void setSelection(boolean isSelection) {
        mOnSelection = isSelection;
    }

}
