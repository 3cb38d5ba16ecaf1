/*
 * Hosts an ink editor inside a FrameLayout: it draws the document through the editor's renderer,
 * then an optional InkCanvas overlay, and passes touch, hover and key events to the current UI.
 * That UI is usually a CompositeUI built by setScrawlUI or setRecognizeUI. Changes to the document
 * go through the Editable child sequence of the root's focus node, and most are recorded in a
 * bounded undo history. Editing a text block stacks a TextBlockInputUI plus an intercept UI into
 * the composite, and endEditTextBlock removes both again. While that input UI is present,
 * InkInputConnection feeds IME text into it. mTextBlockNode, mInputUI, mSelectedNode and mPos
 * carry that editing and reordering state between selection callbacks.
 */
package com.elnovex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.elnovex.cache.TempCache;
import com.elnovex.eink.BasicInkEditor;
import com.elnovex.eink.InkEditor;
import com.elnovex.eink.builder.InkInputStream;
import com.elnovex.eink.builder.InkOutputStream;
import com.elnovex.eink.builder.hand.HandInkBuilder;
import com.elnovex.eink.builder.impl.ZipInkInputStream;
import com.elnovex.eink.builder.impl.ZipInkOutputStream;
import com.elnovex.eink.data.AudioNode;
import com.elnovex.eink.data.CanvasGraphicsNode;
import com.elnovex.eink.data.Editable;
import com.elnovex.eink.data.Flattenable;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.ImageNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.data.ShapeNode;
import com.elnovex.eink.data.SpanTextNode;
import com.elnovex.eink.data.StrokesNode;
import com.elnovex.eink.data.clip.ClipBoard;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.data.draft.ParagraphNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.data.event.EventListener;
import com.elnovex.eink.data.event.EventTarget;
import com.elnovex.eink.data.impl.ArrayNodeSequence;
import com.elnovex.eink.data.impl.FlattenableNode;
import com.elnovex.eink.recognizer.InkRecognizer;
import com.elnovex.eink.renderer.InkRenderer;
import com.elnovex.eink.renderer.OnInvalidateListener;
import com.elnovex.eink.renderer.Selection;
import com.elnovex.eink.renderer.impl.GraphicsNodeRI;
import com.elnovex.eink.style.AudioDuration;
import com.elnovex.eink.style.AudioProgressBar;
import com.elnovex.eink.style.AudioSelected;
import com.elnovex.eink.style.AudioStatus;
import com.elnovex.eink.style.ForegroundColor;
import com.elnovex.eink.style.LayoutRectF;
import com.elnovex.eink.style.Padding;
import com.elnovex.eink.style.ParagraphAlignmentSpan;
import com.elnovex.eink.style.StrokeWidth;
import com.elnovex.eink.style.TextBlockBackground;
import com.elnovex.eink.style.TextBlockStyle;
import com.elnovex.eink.style.TextFont;
import com.elnovex.eink.style.TextIndent;
import com.elnovex.eink.style.TextIndentType;
import com.elnovex.eink.style.TextSize;
import com.elnovex.eink.style.Transform;
import com.elnovex.eink.style.Underline;
import com.elnovex.eink.undoredo.ActionHelper;
import com.elnovex.eink.util.ArraysUtil;
import com.elnovex.eink.util.ClipBoardUtils;
import com.elnovex.eink.util.EmptyArray;
import com.elnovex.eink.util.Helper;
import com.elnovex.eink.util.WindowUtils;
import com.elnovex.eink.util.undoredo.UndoRedo;
import com.elnovex.eink.util.undoredo.UndoRedoImpl;
import com.elnovex.epen.Libraries;
import com.elnovex.epen.Strokes;
import com.elnovex.epen.scrawl.Scrawl;
import com.elnovex.util.Disposable;
import com.elnovex.utils.latest.IOUtils;
import com.elnovex.utils.latest.Log;
import com.elnovex.widget.ui.AudioOnlyUI;
import com.elnovex.widget.ui.CompositeUI;
import com.elnovex.widget.ui.ConnectionOfNodeWithView;
import com.elnovex.widget.ui.EraseOnlyUI;
import com.elnovex.widget.ui.InsertNodeValidCheck;
import com.elnovex.widget.ui.ScrawlOnlyUI;
import com.elnovex.widget.ui.SelectionUI;
import com.elnovex.widget.ui.ShapeUI;
import com.elnovex.widget.ui.SpanTextUI;
import com.elnovex.widget.ui.TextBlockInputUI;
import com.elnovex.widget.ui.TextBlockScrollController;
import com.elnovex.widget.ui.WordSelection;
import com.elnovex.widget.ui.shape.SelectionItem;
import com.elnovex.widget.ui.shape.resource.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class InkView extends FrameLayout implements Disposable {

    private static final String TAG = "InkView";

    /**
     * Selection modes for select(rectf, mode). Only SELECT_MOSTLY_IN and SELECT_INTERSECT pick a
     * query there; any other value, SELECT_ALL_IN included, leaves the result empty.
     */
    public static final int SELECT_INTERSECT =    0;
    public static final int SELECT_MOSTLY_IN =    1;
    public static final int SELECT_ALL_IN =        2;

    /**
     * Values of mCurrentInkPattern. In TEXT_INK_PATTERN, undo and redo leave selection and editing
     * alone, and insertTextBlock skips its intersection lookup.
     */
    private static final int DEFAULT_INK_PATTERN = 0;
    private static final int TEXT_INK_PATTERN = 1;

    /**
     * Values of the TextBlockStyle attribute. Several methods compare with the literal 2, the same
     * value as RECOGNIZER_TEXTBLOCK_STYLE, to find the single text pattern block.
     */
    private static final int DEFAULT_TEXTBLOCK_STYLE = 1;
    private static final int RECOGNIZER_TEXTBLOCK_STYLE = 2;

    /**
     * Defaults for text blocks and the recognize UI. Each setter overrides them, and
     * insertTextBlock puts the style and background back to their defaults after every use.
     */
    private static final float DEFAULT_LINE_HEIGHT = 40.0f;
    private static final int DEFAULT_TEXT_SIZE = 30;
    private static final String DEFAULT_TEXT_FONT = "DroidSansMono.ttf";
    private static final int DEFAULT_TEXT_BACKGROUND_COLOR = 0xFFFEF8E5;
    /**
     * Capacity passed to UndoRedoImpl, both here and whenever getUndoRedo has to build a new one.
     */
    private static final int DEFAULT_UNDO_REDO_DEPATH = 30;

    /**
     * Extra space added to the minimum show size of the selection UI. With the defaults that size
     * is 30 + 10 + 5 + 20 = 65.
     */
    private static final float SHAPE_PADDING = 20f;

    private Scrawl.HandwritingEventListener mHandListener;

    private InkView.ViewTreeListener mViewTreeListener;

    protected InkEditor mInkEditor;

    protected InkCanvas mInkCanvas;

    protected Attributes mAttributes;

    protected ResourceManager mRmanager;

    protected final Paint mPaint;

    private TextBlockInputUI mInputUI;

    /**
     * mUI is never null; the UI.NULL sentinel stands for "no UI". mPrevUI keeps the UI that was
     * active when the view was disabled, so setEnabled(true) can reinstall it.
     */
    private UI mUI, mPrevUI;

    private UndoRedoImpl mUndoRedo;

    /**
     * Part of the view that is visible on screen, in local coordinates. ViewTreeListener refreshes
     * it on layout and scroll and passes it to the UI and the renderer.
     */
    protected Rect mViewport;

    private InkKeyListener mKeyListener;

    private InkInputConnection mInputConnection;

    /**
     * Set by the selection listener in createSelectUI: true after a single or multiple selection,
     * false after an empty or cleared selection.
     */
    protected boolean mIsSelectionNode;
    protected boolean mSideKeyEnabled;

    /**
     * Display density, read in setWindowdensity. mTransValue below holds the scale factor taken
     * from the last matrix given to setTransValue.
     */
    public float mScreenDes;

    public float mTransValue;

    private InsertNodeValidCheck mInsertValidListener;

    private ConnectionOfNodeWithView mNodeViewListener;

    /**
     * Sticky "document changed" flag. isDataModeifed turns it on when undo becomes possible,
     * setInkData turns it off, and clear keeps its earlier value.
     */
    private boolean mIsDataModified;

    protected boolean mOnlySelected;
    protected boolean mOnlyEarse;
    protected boolean mCopyPasteEnabled;
    protected boolean mFingLongPressEnable;
    protected boolean mIsOnlyDispatchTouch;

    /**
     * Separate flag for changes the undo history does not see. Only its setter and setInkData
     * change it, and isDataModeifed never reads it.
     */
    private boolean mIsModifiedNotUnRedo;

    /**
     * Scratch matrix that the invalidate callback fills with the renderer's view transform on
     * every call.
     */
    private Matrix viewTransform;

    private TempCache mTempCache;

    private float mLineHeight;
    private int mTextSize;
    private String mTextFont;
    private int mTextBackgroundColor;

    private Rect mMargins;
    private RectF mPadding;
    /**
     * Style stamped on the next text block; insertTextBlock resets it to DEFAULT_TEXTBLOCK_STYLE
     * right after use.
     */
    private int mCurrentInkPattern;
    private int mTextBlockStyle;

    private boolean mShowCandidate;
    /**
     * Where setCurrentPattern creates the pattern text block if none exists. setPatternLayout
     * overwrites it, but only while no pattern block exists.
     */
    private RectF mPatternRect;
    private boolean mRecognizerInputMode;
    /**
     * Block currently being edited. It is non-null only between startEditTextBlock and
     * endEditTextBlock, or until resetTextBlock drops it.
     */
    private TextBlockNode mTextBlockNode;
    /**
     * Audio node passed to reStartAudioOnlyUI and cleared by endAudioUI. While it is set,
     * beforeClick stops position-9 items.
     */
    private AudioNode mAudioNode;

    /**
     * Values copied into the status, duration and progress attributes of every audio node built by
     * insertAudio(bounds, name). No method in this class changes them from 0.
     */
    private int mAudioStatus, mAudioDuration, mAudioProgressBar;
    /**
     * Insertion limits read by checkInsertNodeNumValid. mTextBlockNum holds the configured text
     * block count plus one; see setTextBlockCount.
     */
    private int mImageNum;
    private int mTextBlockNum;

    /**
     * Index the selected node had before changeNodeIndexToTop moved it; -1 when unknown.
     * restoreNodeIndex puts mSelectedNode back at this index.
     */
    private int mPos;
    private GraphicsNode mSelectedNode;

    private InkRecognizer mRecognizer;

    public InkView(Context context) {
        this(context, null);
    }

    public InkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every field is assigned before init() runs, because init uses mInkEditor for the renderer
     * callbacks and mTextSize and mPadding for the selection UI's minimum size.
     */
    public InkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        viewTransform = new Matrix();
        mTempCache = new TempCache();

        mIsDataModified = false;
        mIsSelectionNode = false;
        mSideKeyEnabled = true;
        mScreenDes = 1.0f;
        mTransValue = 1.0f;

        mViewport = new Rect();
        mViewTreeListener = null;

        // The editor has to exist before init(), since setRenderRefreshListener, setWindowBound
        // and setWindowdensity all reach its renderer.
        mInkEditor = new BasicInkEditor(false);
        mAttributes = new Attributes();
        mRmanager = new ResourceManager();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUI = UI.NULL;
        mPrevUI = mUI;
        mUndoRedo = new UndoRedoImpl(DEFAULT_UNDO_REDO_DEPATH);
        mKeyListener = null;
        mInputConnection = null;

        mCopyPasteEnabled = false;
        mFingLongPressEnable = false;
        mIsOnlyDispatchTouch = false;

        mIsModifiedNotUnRedo = false;

        mLineHeight = DEFAULT_LINE_HEIGHT;
        mTextSize = DEFAULT_TEXT_SIZE;
        mTextFont = DEFAULT_TEXT_FONT;
        mTextBackgroundColor = DEFAULT_TEXT_BACKGROUND_COLOR;
        mMargins = new Rect(0, 0, 0, 0);
        mPadding = new RectF(10, 0, 5, 5);

        mCurrentInkPattern = DEFAULT_INK_PATTERN;
        mTextBlockStyle = DEFAULT_TEXTBLOCK_STYLE;

        mShowCandidate = true;
        mPatternRect = new RectF(0, 46, 768, 920);
        mRecognizerInputMode = true;
        mTextBlockNode = null;
        mAudioNode       = null;

        mAudioStatus = 0;
        mAudioDuration = 0;
        mAudioProgressBar = 0;
        mImageNum = 5;
        mTextBlockNum = 1000;

        mPos = -1;
        mSelectedNode = null;

        init();
    }

    /**
     * Order matters here. The renderer gets its invalidate callback, window bound and density
     * before setScrawlUI installs the default UI, and key events are enabled last, which makes
     * onCheckIsTextEditor return true.
     */
    protected void init() {
        Libraries.install(getContext());

        // Clears the static Log.mIsPrint flag, so the setting applies to every user of that Log
        // class.
        initPrintFlag();
        setWillNotDraw(false);
        setFocusableInTouchMode(true);
        setRenderRefreshListener();
        setWindowBound();
        setWindowdensity();
        setUpResource();
        setScrawlUI();

        // Default IME connection for this view; onCreateInputConnection hands it out, and
        // endEditTextBlock and InterceptUI commit its pending composing text.
        mInputConnection = new InkInputConnection(this, false);
        receiveKeyEvent(true);
    }

    public InkEditor getInkEditor() {
        return mInkEditor;
    }

    /**
     * set view only dispatch touch events, meaning of a touch keydown or keyup
     * event will not handled by InkView but dispatch to other views
     * @param isOnlyDispatchTouch
     */
    public void setIsOnlyDispatchTouch(boolean isOnlyDispatchTouch) {
        mIsOnlyDispatchTouch = isOnlyDispatchTouch;
    }

    /**
     * to indicate whether this view is only dispatch touch
     * @return true if it's only dispatch touch other false
     */
    public boolean IsOnlyDispatchTouch() {
        return mIsOnlyDispatchTouch;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only when the enabled state actually changes; a repeated call with the same value
        // does nothing, and super is not called either. Disabling ends the edit, remembers the UI
        // and installs UI.NULL, so input is ignored until the view is re-enabled.
        if (isEnabled() && !enabled) {
            mUI.endEdit();
            mPrevUI = mUI;
            setUI(UI.NULL);
            super.setEnabled(enabled);
        }  else if (! isEnabled() && enabled) {
            // super is updated before the old UI is reloaded, so that UI's onLoad already sees the
            // view as enabled.
            super.setEnabled(enabled);
            setUI(mPrevUI);
        }
    }

    /**
     * Start detection of the side key.
     *
     * @param sideKeyEnable True when enabled.
     */
    public void setSideKeyEnable(boolean sideKeyEnable) {
        mSideKeyEnabled = sideKeyEnable;
    }

    /**
     * Judge whether the detection of the side key starts.
     *
     * @return Return true when enabled.
     */
    public final boolean isSideKeyEnable() {
        return mSideKeyEnabled;
    }

    /**
     * Judge whether the selection is the node.
     *
     * @return Return true when enabled.
     */
    public boolean isSelectionNode() {
        return mIsSelectionNode;
    }

    /**
     * return true if the screen is only visiable for selection
     * @return
     */
    public boolean isSelectedMode() {
        return mOnlySelected;
    }

    /**
     * set the screen to visiable only for selection
     * @param otherAction
     */
    public void setSelectedMode(boolean otherAction) {
        // Selected mode and erase mode exclude each other. Turning one on clears the other, but
        // turning one off leaves the other as it was. The accept value is passed to the scrawl UI
        // only when the mode turns on.
        mOnlySelected = otherAction;
        if (mOnlySelected) {
            mOnlyEarse = false;
            setScrawlAccept(2);
        }
    }

    /**
     * @return true if the screen is only visiable for erase
     */
    public boolean isEarseMode() {
        return mOnlyEarse;
    }

    /**
     * set the screen to visiable only for erase
     */
    public void setEarseMode(boolean otherAction) {
        mOnlyEarse = otherAction;
        if (mOnlyEarse) {
            mOnlySelected = false;
        }
    }

    /**
     * Start the paste main menu when the clipboard exists.
     *
     * @param enabled True when paste is enabled.
     */
    public void setCopyPasteEnable(boolean enabled) {
        mCopyPasteEnabled = enabled;
    }

    /**
     * Judge whether the start paste main menu when the clipboard exists.
     *
     * @return Return true when enabled.
     */
    public final boolean isCopyPasteEnable() {
        return mCopyPasteEnabled;
    }

    /**
     * Start the entend long press gesture 'hold on'.
     *
     * @param enabled True when entend long press gesture enabled.
     */
    public void setFingLongPressEnable(boolean enabled) {
        mFingLongPressEnable = enabled;
    }

    /**
     * Judge whether start the entend long press gesture 'hold on'.
     *
     * @return Return true when entend long press gesture enabled.
     */
    public final boolean isFingleLongPressEnable() {
        return mFingLongPressEnable;
    }

    /**
     * Set which types of node the scrawl UI accepts.
     *
     * @param visible The accepted type mask.
     */
    public void setScrawlAccept(int visible) {
        // Does nothing when the current UI holds no ScrawlOnlyUI, as after setRecognizeUI.
        ScrawlOnlyUI scrawlUI = (ScrawlOnlyUI) getUI(ScrawlOnlyUI.class);
        if (scrawlUI != null) {
            scrawlUI.accept(visible);
        }
    }

    /** Do not use.
     * The real editible stroke type, mark the automatically selected.
     */
    public void setAutoSelect() {
        ScrawlOnlyUI scrawlUI = (ScrawlOnlyUI) getUI(ScrawlOnlyUI.class);
        if (scrawlUI != null) {
            scrawlUI.setAutoSelect();
        }
    }

    /**
     * Get the special UI class from current UIs.
     *
     * @param uiClass Must subClass of UI.
     * @return The UI with the designated UI Class.
     */
    @SuppressWarnings("unchecked")
    public <T> T getUI(Class<T> uiClass) {
        // getUI() turns the UI.NULL sentinel into null, so this returns null when no UI is set.
        // Because of erasure the unchecked cast cannot fail here; the isInstance test is the real
        // type check.
        T ui = (T) getUI();
        if (ui == null) {
            return null;
        }
        if (uiClass.isInstance(ui)){
            return ui;
        }

        // Looks one level into a composite; the CompositeUI does the search for the requested
        // class.
        if (ui instanceof CompositeUI) {
            return (T) ((CompositeUI) ui).getUI(uiClass);
        }

        return null;
    }

    /**
     * Set callback for handing the status of scrawl.
     *
     * @param listener The callback listener.
     */
    public void setHandwritingEventListener(Scrawl.HandwritingEventListener listener) {
        mHandListener = listener;
    }

    /**
     * Get the callback for handing the status of scrawl.
     *
     * @return The callback listener if setted else null.
     */
    public Scrawl.HandwritingEventListener getHandwritingEventListener() {
        return mHandListener;
    }

    /**
     * Add an event listener on the root graphics node.
     */
    public void setEventListener(EventListener listener) {
        // The root must implement EventTarget, or the cast throws. The listener is registered with
        // the flag set to true, and nothing happens without data.
        RootGraphicsNode rootGraphicsNode = getInkData();
        if (rootGraphicsNode != null) {
            EventTarget eventTarget = (EventTarget) rootGraphicsNode;
            eventTarget.addEventListener(listener, true);
        }
    }

    /**
     * Set the InkEditor instance.
     * @param inkEditor The InkEditor instance
     */
    public void setInkEditor(InkEditor inkEditor) {
        // Undo history is cleared because recorded actions refer to the old editor's data. The
        // invalidate callback is attached to the new renderer, and the current UI reloads against
        // the new editor.
        mInkEditor = inkEditor;
        if (mUndoRedo != null) {
            mUndoRedo.clear();
        }
        setRenderRefreshListener();
        mUI.onLoad(this);
    }

    /**
     * Set the model data instance.
     *
     * @param rootNode The root node of the model data.
     */
    public void setInkData(RootGraphicsNode rootNode) {
        // Loading data resets undo history and both modification flags, so a freshly loaded
        // document counts as unmodified.
        InkEditor inkEditor = getInkEditor();
        inkEditor.setInkData(rootNode);
        if (mUndoRedo != null) {
            mUndoRedo.clear();
        }
        mUI.onLoad(this);
        mIsDataModified = false;
        mIsModifiedNotUnRedo = false;
    }

    /**
     * Get the model data instance.
     *
     * @return The root node of the model data real instance object.
     */
    public RootGraphicsNode getInkData() {
        return mInkEditor != null ? mInkEditor.getInkData() : null;
    }

    /**
     * Set the current UI implement to the final UI, all the event
     * will be passed to the UI and deal by the ui.
     *
     * @param ui The UI implement.
     */
    public void setUI(UI ui) {
        // Reinstalling the same instance is ignored, so onLoad is not repeated. The old UI always
        // unloads before the new one loads, and null becomes UI.NULL, which keeps mUI non-null.
        if (ui != mUI) {
            if (mUI != null) {
                mUI.onUnload();
            }

            mUI = ui;
            if (mUI == null) {
                mUI = UI.NULL;
            }

            mUI.onLoad(this);
        }
    }

    /**
     * Get the current UI implement.
     *
     * @return The current UI implement.
     */
    public UI getUI() {
        return mUI == UI.NULL ? null : mUI;
    }

    /**
     * Get the undo redo implement instance.
     *
     * @return The undo redo implement instance.
     */
    public UndoRedo getUndoRedo() {
        // Builds a new history if none exists, so callers never get null.
        if (mUndoRedo == null) {
            mUndoRedo = new UndoRedoImpl(DEFAULT_UNDO_REDO_DEPATH);
        }
        return mUndoRedo;
    }

    /**
     * Enable or disable receiving key events.
     *
     * @param enabled The switch of key events.
     */
    public void receiveKeyEvent(boolean enabled) {
        // Enabling creates and registers the listener only once. Disabling only drops the field:
        // onCheckIsTextEditor then returns false and no IME connection is offered, but the
        // listener already set on the View is not removed here.
        if (enabled) {
            if (mKeyListener == null) {
                mKeyListener = new InkKeyListener();
                setOnKeyListener(mKeyListener);
            }
        } else {
            mKeyListener = null;
        }
    }

    /**set editor buffer,If you want to the TextEditor connent,you can set input connect
     * @param inputConnection
     */
    public void setInputConnection(InkInputConnection inputConnection) {
        mInputConnection = inputConnection;
    }

    /**
     * Get the canvas which can draw auxiliary information above the InkView
     * implement.
     *
     * @return The canvas of InkCanvas
     */
    public InkCanvas getInkCanvas() {
        // Created on first request. onDraw paints the overlay only after it exists and reports
        // needPaint().
        if (mInkCanvas == null) {
            mInkCanvas = new InkCanvas(this);
        }
        return mInkCanvas;
    }

    private void initPrintFlag() {
        Log.mIsPrint = false;
    }

    private void setWindowBound() {
        // Called from init and from onSizeChanged, so the renderer's window bound follows size
        // changes.
        Rect winBound = WindowUtils.getWindowBound(getContext());
        InkRenderer r = mInkEditor.getInkRenderer();
        r.setWindowBound(winBound);
    }

    private void setUpResource() {
        mRmanager.setupResource(getContext());
    }

    public void setWindowdensity() {
        // "window" is the window service name. The density goes both to the renderer and to
        // mScreenDes.
        WindowManager wm = (WindowManager) getContext().getSystemService("window");
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        InkRenderer r = getInkEditor().getInkRenderer();
        r.setScreenDensity(dm.density);
        mScreenDes = dm.density;
    }

    public float getWindowdensity() {
        return mScreenDes;
    }

    /**
     * Element 0 of the Android matrix value array is the x scale. For a matrix scaled by 2 this
     * stores 2.0; for null the array stays zeroed and the stored value is 0.
     */
    public void setTransValue(Matrix m) {
        float[] trans = new float[9];
        if (m != null) {
            m.getValues(trans);
        }
        mTransValue = trans[0];
    }

    public float getTransValue() {
        return mTransValue;
    }
    /**
     * Set the cache enable or disable.
     *
     * @param enabled The switch of cache.
     */
    public void setCacheEnable(boolean enabled) {
        InkEditor inkEditor = getInkEditor();
        if (inkEditor != null) {
            InkRenderer r = inkEditor.getInkRenderer();
            if (r != null) {
                r.setCacheEnable(enabled);
            }
        }
    }

    /**
     * The renderer reports dirty areas in document coordinates. The callback maps them through the
     * current view transform and rounds outward to whole pixels, so partly covered pixels are
     * redrawn too. Example with an identity transform: (10.2, 5.7, 20.1, 8.3) becomes Rect(10, 5,
     * 21, 9). A null or empty area redraws the whole view.
     */
    private void setRenderRefreshListener() {
        InkRenderer r = mInkEditor.getInkRenderer();
        if (r != null) {
            r.setOnInvalidateListener(new OnInvalidateListener() {
                @Override
                public boolean onInvalidate(RectF r) {
                    if (r == null || r.isEmpty()) {
                        InkView.this.invalidate();
                    } else {
                        Rect rect = new Rect();
                        RectF rectF = new RectF(r);
                        InkRenderer inkRenderer = getInkEditor().getInkRenderer();
                        inkRenderer.getViewTransform(viewTransform);
                        viewTransform.mapRect(rectF);
                        rectF.roundOut(rect);
                        InkView.this.invalidate(rect);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        // The document is drawn first, so the InkCanvas overlay always ends up on top of the ink.
        if (mInkEditor != null) {
            InkRenderer r = mInkEditor.getInkRenderer();
            r.draw(canvas);
        }

        if (mInkCanvas != null && mInkCanvas.needPaint()) {
            mInkCanvas.paintComponent(canvas);
        }
    }

    /**
     * Offers an IME connection only while key events are enabled. It falls back to a plain
     * BaseInputConnection when mInputConnection has been dropped, for example by dispose.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (onCheckIsTextEditor()) {
            outAttrs.actionLabel = null;
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
            outAttrs.imeOptions = EditorInfo.IME_ACTION_NEXT;
            return mInputConnection != null ? mInputConnection : new BaseInputConnection(this, false);
        }
        return null;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return mKeyListener != null;
    }

    @Override
    protected void onAttachedToWindow() {
        // The observer listeners are added once per attach; onDetachedFromWindow removes them and
        // nulls the field, so a later reattach registers them again. The UI reloads on every
        // attach.
        super.onAttachedToWindow();

        ViewTreeObserver observer = getViewTreeObserver();
        if (mViewTreeListener == null) {
            mViewTreeListener = new ViewTreeListener();
            observer.addOnGlobalLayoutListener(mViewTreeListener);
            observer.addOnScrollChangedListener(mViewTreeListener);
        }

        mUI.onLoad(this);
    }

    /**
     * Listeners are removed before the view leaves the tree, and the UI is unloaded before super
     * finishes the detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        ViewTreeObserver observer = getViewTreeObserver();
        if (mViewTreeListener != null) {
            observer.removeGlobalOnLayoutListener(mViewTreeListener);
            observer.removeOnScrollChangedListener(mViewTreeListener);
            mViewTreeListener = null;
        }

        mUI.onUnload();
        super.onDetachedFromWindow();
    }

    public void setDocSize(int newWidth, int newHeight) {
        Log.print("docSize", "InkFramework setDocSize() w = " + newWidth + ", h = " + newHeight);
        InkEditor inkEditor = getInkEditor();
        if (inkEditor != null) {
            InkRenderer inkRenderer = inkEditor.getInkRenderer();
            inkRenderer.setDocSize(newWidth, newHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The UI gets the old size, while the renderer's cache is resized to the new one. A full
        // invalidate then repaints with the new cache.
        mUI.onViewSizeChanged(oldw, oldh);
        setWindowBound();
        Log.print("docSize", "InkFramework onSizeChanged():\u3000w = " + w
                + ", h = " + h);
        InkEditor inkEditor = getInkEditor();
        if (inkEditor != null) {
            InkRenderer inkRenderer = inkEditor.getInkRenderer();
            inkRenderer.setCacheSize(w, h);
        }
        invalidate();
    }

    /**
     * With only-dispatch on, nothing here handles the event and false is returned, so the touch
     * goes to other views. Otherwise each event first clears the audio selected status, then
     * reaches the UI; the result is true if either super or the UI handled it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        if (!mIsOnlyDispatchTouch) {
            handled = super.onTouchEvent(event);

            setOtherSelectedStatus(null);

            if (mUI.onTouch(this, event)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Unlike touch, hover events reach the UI even in only-dispatch mode.
        boolean handled = super.onHoverEvent(event);

        if (mUI.onHover(this, event)) {
            handled = true;
        }
        return handled;
    }

    public Attributes getAttributes() {
        return mAttributes;
    }

    public void setAttributes(Attributes attributes) {
        mAttributes = attributes;
    }

    /**
     * Accepts every Drawable, so invalidate and schedule requests from any drawable are honoured
     * by this view.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return true;
    }

    /**
     * Stroke width and color live in the shared Attributes map under these keys; the getters fall
     * back to 1.0 and black when a key is missing.
     */
    public void setStrokeWidth(float width) {
        mAttributes.putValue("KEY_STROKE_WIDTH", width);
    }

    public void setStrokeColor(int color) {
        mAttributes.putValue("KEY_STROKE_COLOR", color);
    }

    public int getStrokeColor() {
        return mAttributes.getInt("KEY_STROKE_COLOR", Color.BLACK);
    }

    public float getStrokeWidth() {
        return mAttributes.getFloat("KEY_STROKE_WIDTH", 1.0f);
    }

    /**
     * addAction only records an action that was already applied; addAndDoAction applies it and
     * records it, so it can be undone.
     */
    protected void addAction(UndoRedo.Action action) {
        mUndoRedo.addAction(action);
    }

    public void addAndDoAction(UndoRedo.Action action){
        mUndoRedo.addAndDoAction(action);
    }

    /**
     * All nodes go in as a single undoable append, so one undo removes the whole group. Nothing
     * happens when the focus sequence is not Editable.
     */
    public void insertGraphicNodes(NodeSequence nodes) {
        Editable editable = getEditable();
        if (editable != null) {
            UndoRedo.Action action = ActionHelper.createAppendAction(
                    editable, nodes);
            addAndDoAction(action);
        }
    }

    /**
     * The image is positioned only by a translate Transform attribute. addGraphicNode records the
     * insertion for undo and then selects the image. A null bitmap is ignored.
     */
    public void insertImage(float left, float top, Bitmap bitmap){
        if (bitmap != null) {
            Matrix transform = new Matrix();
            transform.setTranslate(left, top);
            ImageNode imageNode = GraphicsNodeFactory.newImageNode();
            imageNode.setBitmap(bitmap);

            imageNode.setAttribute(new Transform(transform));
            addGraphicNode(imageNode);
        }
    }

    public void insertTextBlock(RectF bounds) {
        /*
         * 判断是否是输入模式是否要输入框在图片节点中
         */
        if (getCurrentPattern() != TEXT_INK_PATTERN) {
            // Asks the selection UI for nodes intersecting the new bounds; the returned value is
            // not used here.
            SelectionUI selectionui = (SelectionUI) getUI(SelectionUI.class);
            if (selectionui != null) {
                selectionui.getIntersectingNode(bounds, 1, 50.0f);
            }
        }
        // Use default properties to create a TextBlock node.
        TextBlockNode textBlockNode = GraphicsNodeFactory.newTextBlockNode();

        // Set layout, position and size of this TextBlock node.
        textBlockNode.setAttribute(new LayoutRectF(bounds));

        // Set style.
        textBlockNode.setAttribute(new TextFont(mTextFont));
        textBlockNode.setAttribute(new TextSize(mTextSize));
        int aligStypy = 0;
        textBlockNode.setAttribute(new ParagraphAlignmentSpan(aligStypy));
        textBlockNode.setAttribute(new Padding(mPadding));
        textBlockNode.setAttribute(new TextBlockBackground(mTextBackgroundColor));
        textBlockNode.setAttribute(new TextBlockStyle(mTextBlockStyle));
        // Style and background are one-shot: after each block they go back to the defaults, so
        // setTextBlockStyle and setTextBackground affect only the next block.
        mTextBlockStyle = DEFAULT_TEXTBLOCK_STYLE;
        mTextBackgroundColor = DEFAULT_TEXT_BACKGROUND_COLOR;

        // Add an empty paragraph to this TextBlock node.
        ParagraphNode para = GraphicsNodeFactory.newParagraphNode();
        // Every new block gets one empty paragraph, with indent type 1 and indent 0, for input to
        // start in.
        para.setAttribute(new TextIndentType(1));
        para.setAttribute(new TextIndent(0));
        GraphicsNodeFactory.addChildren(textBlockNode, ArraysUtil.toList(para));
        addGraphicNode(textBlockNode);
    }

    public void insertTextBlock(RectF bounds, String text) {
        insertTextBlock(bounds);
        // The text reaches the block only when a TextBlockInputUI is present in the current UI at
        // this point; otherwise it is dropped.
        TextBlockInputUI inputUI = (TextBlockInputUI) getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            inputUI.inputText(text);
        }
    }

    /**
     * Returns true only if serialization finished without an IOException. The stream is closed
     * quietly either way, and exceptions of other types still propagate.
     */
    public boolean save(String name, String noteId) {
            InkOutputStream out = null;
            RootGraphicsNode model = getInkData();
            boolean succ = false;
            try {
                HandInkBuilder isrlzr = new HandInkBuilder();
                out = new ZipInkOutputStream(name, noteId);
                isrlzr.serialize(model, out);
                succ = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(out);
            }
            return succ;
    }

    public boolean save(String name) {
        return save(name, "enote");
    }

    /**
     * Builds into a fresh root and installs it only after the build succeeds, so a failing file
     * leaves the current document and undo history untouched. Any exception gives false.
     */
    public boolean load(String name) {
            InkInputStream in = null;
            RootGraphicsNode model = GraphicsNodeFactory.newEditableRootGraphicsNode();
            boolean succ = false;
            try {
                HandInkBuilder isrlzr = new HandInkBuilder();

                // Margins must reach the builder before buildInkData, which lays out the loaded
                // content.
                if (mMargins != null) {
                    isrlzr.setMargins(mMargins.left, mMargins.top, mMargins.right, mMargins.bottom);
                }

                in = new ZipInkInputStream(name);
                isrlzr.buildInkData(in, model);
                setInkData(model);
                succ = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(in);
            }
            return succ;
    }

    public void clear() {
        boolean modified;
        // If IsDataModified is not set before, and any nodes are modified by users, set IsDataModified = true
        if (!mIsDataModified && getCanvasGraphicsNodeData().length <= 0) {
            // The earlier modification state is worked out before the reset, because setInkData
            // clears mIsDataModified; it is written back at the end. For example, an unmodified
            // view with an empty canvas stays unmodified, and any other case counts as modified.
            modified = false;
        } else {
            modified = true;
        }

        // Selection and editing end while the old data is still installed, and the history is
        // cleared so no action refers to the discarded nodes.
        clearSelection();
        endEdit();
        clearUnodRedo();

        // The new root gets exactly one CanvasGraphicsNode child, which getCanvasGraphicsNodeData
        // expects as the root's first child.
        RootGraphicsNode root = GraphicsNodeFactory.newEditableRootGraphicsNode();
        CanvasGraphicsNode canvasNode = GraphicsNodeFactory.newCanvasGraphicsNode();
        GraphicsNodeFactory.addChildren(root, ArraysUtil.toList(canvasNode));
        setInkData(root);

        mIsDataModified = modified;
    }

    /**
     * Selection, edit and undo state are cleared while the editor still exists, and only then is
     * the editor disposed. mUI is set to the sentinel directly rather than through setUI, so no
     * onUnload callback runs here.
     */
    public void dispose() {

        clearSelection();
        endEdit();
        clearUnodRedo();

        if (mInkEditor != null) {
            mInkEditor.dispose();
            mInkEditor = null;
        }
        mViewTreeListener = null;
        mInkCanvas = null;
        mAttributes = null;
        mRmanager = null;
        mUI = UI.NULL;
        mPrevUI = UI.NULL;
        mKeyListener = null;
        mInputConnection = null;
        mHandListener = null;
    }

    public boolean canUndo() {
        return getUndoRedo().canUndo();
    }

    public void undo() {
        // In text pattern mode the selection and the text edit stay active across undo; in any
        // other mode they are ended before the history moves.
        if (getCurrentPattern() != TEXT_INK_PATTERN) {
            clearSelection();
            endEdit();
        }

        UndoRedo ur = getUndoRedo();
        if (ur != null && ur.canUndo()) {
            ur.undo();
        }
    }

    public boolean canRedo() {
        return getUndoRedo().canRedo();
    }

    public void redo() {
        if (getCurrentPattern() != TEXT_INK_PATTERN) {
            clearSelection();
            endEdit();
        }

        UndoRedo ur = getUndoRedo();
        if (ur != null && ur.canRedo()) {
            ur.redo();
        }
    }

    public boolean isDataModeifed() {
        // If IsDataModified is not set before, and any nodes are modified by users, set IsDataModified = true
        if (!mIsDataModified && canUndo()) {
            // Sticky: once anything could be undone the flag stays true, even if every action is
            // undone later. For example, one stroke drawn and then undone still reports modified.
            mIsDataModified = true;
        }
        return mIsDataModified;
    }

    /**
     * Set the flag when Scrawl/Erase the InkView.
     *
     * @param isModify
     *            Set the flag.
     */
    public void setModifyForNotUnRedo(boolean isModify) {
        mIsModifiedNotUnRedo = isModify;
    }

    /**
     * Whether modify the InkView.
     *
     * @return If write/erase the true else false;
     */
    public boolean isModifyForNotUnRedo() {
        return mIsModifiedNotUnRedo;
    }

    /**
     * Save whole data as a bmp image.
     * @param width The width of image.
     * @param height The height of the image.
     *
     * @return The instance of new Bitmap.
     */
    public Bitmap exportBitmap(int width, int height) {
        // Takes the full view area, from (0,0) to the current width and height, and scales it to
        // the requested size.
        return exportBitmap(new Rect(0, 0, getWidth(), getHeight()), width, height);
    }

    /**
     * Save the whole view as a bitmap.
     *
     * @return The instance of new Bitmap.
     */
    public Bitmap exportBitmap() {
        InkEditor inkEditor = getInkEditor();
        if (inkEditor != null) {
            InkRenderer inkRenderer = inkEditor.getInkRenderer();
            if (inkRenderer != null) {
                Rect viewBounds = new Rect(0, 0, getWidth(), getHeight());
                return inkRenderer.exportBitmap(viewBounds);
            }
        }
        return null;
    }

    /**
     * Save a part of view data as a bmp image.
     *
     * @param bounds
     *            The src rect.
     * @param width
     *            The width of image.
     * @param height
     *            The height of the image.
     * @return The instance of new Bitmap.
     */
    public Bitmap exportBitmap(Rect bounds, int width, int height) {
        InkEditor inkEditor = getInkEditor();
        if (inkEditor != null) {
            InkRenderer inkRenderer = inkEditor.getInkRenderer();
            if (inkRenderer != null) {
                return inkRenderer.exportBitmap(bounds, width, height);
            }
        }
        return null;
    }

    public void selectGraphicNodes(NodeSequence nodes) {
        ShapeUI ui = getUI(ShapeUI.class);
        if (ui != null) {
            ui.clearSelection();
            ui.selectGraphicsNodes(nodes);
        }
    }

    public GraphicsNode[] getSelectedGraphicsNodes() {
        ShapeUI ui = getUI(ShapeUI.class);
        return ui == null ? null : ui.getSelectedGraphicsNode();
    }

    /**
     * Each node's existing Transform is followed by the offset through postTranslate, so the shift
     * happens in the parent's coordinates. For example, translate(5,5) with x=10, y=0 becomes
     * translate(15,5). The change is set directly on the node and is not recorded for undo.
     */
    public void translateNodes(NodeSequence nodes, float x, float y) {
        for (int i = 0; i < nodes.length(); i++) {
            GraphicsNode gn = nodes.nodeAt(i);
            Matrix matrix = new Matrix();
            Transform first = gn.getAttribute(Transform.class);
            if (first != null) {
                matrix = first.getValue();
            }
            matrix.postTranslate(x, y);
            gn.setAttribute(new Transform(matrix));
        }
    }

    /**
     * Drops text blocks and images from the selection and keeps every other node type. It returns
     * an empty array when nothing is left, and null only when there is no ShapeUI.
     */
    public GraphicsNode[] getSelectedStrokeNodes() {
        ShapeUI ui = getUI(ShapeUI.class);
        if (ui == null) {
            return null;
        } else {
            GraphicsNode[] q = ui.getSelectedGraphicsNode();
            List<GraphicsNode> mListElements = ArraysUtil.toList(q);
            // Two copies of the list are made so that removing from one while iterating the other
            // cannot cause a ConcurrentModificationException.
            List<GraphicsNode> mSelectedListElements = ArraysUtil.toList(q);
            Iterator<GraphicsNode> iterator = mListElements.iterator();
            while (iterator.hasNext()) {
                GraphicsNode graphicsNode = iterator.next();
             // if node is text or image, can not be copied into clipboard
                if (graphicsNode instanceof TextBlockNode || graphicsNode instanceof ImageNode) {
                    mSelectedListElements.remove(graphicsNode);
                }
            }
            return mSelectedListElements.toArray(new GraphicsNode[0]);
        }
    }

    public Rect getStrokeSelectionBounds() {
        return computeBounds(null, getSelectedStrokeNodes());
    }

    /**
     * Returns null when there is no selection, no remaining stroke-type node, or ClipBoard.set
     * throws.
     */
    public Uri strokeCopy() {
        GraphicsNode[] nodes = getSelectedStrokeNodes();
        if (nodes != null) {
            try {
                if (nodes.length > 0) {
                    return ClipBoard.set(nodes, getStrokeSelectionBounds());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public boolean isSelectedStrokesNode() {
        boolean isStrokeNode = false;
        ShapeUI ui = getUI(ShapeUI.class);
        if (ui != null) {
            GraphicsNode[] q = ui.getSelectedGraphicsNode();
            for (GraphicsNode node : q) {
                if (node instanceof StrokesNode) {
                    isStrokeNode = true;
                    break;
                }
            }
        }

        return isStrokeNode;
    }

    public boolean isHasShapeNode() {
        RootGraphicsNode rootNode = getInkData();
        NodeSequence seq = rootNode.select(ShapeNode.class);
        if (seq != null && seq.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The default UI: a selection UI plus erase, audio and scrawl UIs in one composite.
     * ScrawlOnlyUI.class is the key under which later text input and audio UIs are stacked when a
     * node is selected.
     */
    public void setScrawlUI() {
        ShapeUI selection = createSelectUI(ScrawlOnlyUI.class);
        CompositeUI ui = new CompositeUI();
        ui.addUI(selection);
        ui.addUI(new EraseOnlyUI());
        ui.addUI(new AudioOnlyUI());
        ui.addUI(new ScrawlOnlyUI());
        setUI(ui);
    }

    /**
     * Text settings and margins are copied into the span UI now, so later calls to setTextSize,
     * setTextFont, setLineHeight or setMargins take effect only after this is called again.
     */
    public void setRecognizeUI() {
        ShapeUI selection = createSelectUI(SpanTextUI.class);
        SpanTextUI spanUI = new SpanTextUI(mRecognizer);
        spanUI.setTextSize(mTextSize);
        spanUI.setTextFont(mTextFont);
        spanUI.setLineHeight(mLineHeight);

        if (mMargins != null) {
            spanUI.setMargin(mMargins.left, mMargins.top, mMargins.right, mMargins.bottom);
        }
        CompositeUI ui = new CompositeUI();
        ui.addUI(selection);
        ui.addUI(spanUI);
        setUI(ui);
    }

    /**
     * Set the line height when recognizer.
     *
     * @param lineHeight When use recognizer, Set line height.
     */
    public void setLineHeight(float lineHeight) {
        // Stored only; read by the next setRecognizeUI call.
        mLineHeight = lineHeight;
    }

    /**
     * Set the font size when recognizer.
     *
     * @param textSize When use recognizer, Set font size.
     */
    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    /**
     * Set the font file, <a>DroidSansMono.ttf</a> or <a>DroidSans.ttf</a> are
     * recommended.
     *
     * @param fontName When use recognizer, Set font file name.
     */
    public void setTextFont(String fontName) {
        mTextFont = fontName;
    }

    /**
     * Set the text background color when recognizer.
     *
     * @param color When use recognizer, Set text background color.
     */
    public void setTextBackground(int color) {
        mTextBackgroundColor = color;
    }

    /**
     * Set the text margin when recognizer.
     *
     * @param left When use recognizer, Set margin left.
     * @param top When use recognizer, Set margin top.
     * @param right When use recognizer, Set margin right.
     * @param bottom When use recognizer, Set margin bottom.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        // Read by load, which passes them to the builder, and by setRecognizeUI.
        mMargins = new Rect(left, top, right, bottom);
    }

    /**
     *  the recognizer init
     */
    public void setRecognizer(InkRecognizer recognizer) {
        mRecognizer = recognizer;
    }

    /**
     * get the text margin
     * @return the text margin
     */
    public Rect getMargins() {
        return mMargins;
    }

    /**
     * set the number of image note
     * @param count the number of image
     */
    public void setImageNum(int count) {
        mImageNum = count;
    }

    /**
     * get the number of image note
     * @return the number of image
     */
    public int getImageCount() {
        return mImageNum;
    }

    /**
     * set the number of TextBlock editor
     * @param count the number of TextBlock
     */
    public void setTextBlockCount(int count) {
        // The stored limit is one above the given count and the getter subtracts it again. For
        // example, count 3 stores 4, and checkInsertNodeNumValid reports code 2 only once a paste
        // would make 5 or more text blocks. The default 1000 reads back as 999.
        mTextBlockNum = count + 1;
    }

    /**
     * get the number of TextBlock editor
     * @return the number of TextBlock
     */
    public int getTextBlockCount() {
        return (mTextBlockNum - 1);
    }

    /**
     * set the listener of insert note
     * @param listener listener
     */
    public void setInsertValidHandler(InsertNodeValidCheck listener) {
        mInsertValidListener = listener;
    }

    /**
     * get the listener of insert note
     * @return listener of insert note
     */
    public InsertNodeValidCheck getInsertValidListener() {
        return mInsertValidListener;
    }

    /**
     * Create a listener of the graph and view connect listener
     * @param listener listener of the graph and view
     */
    public void setNodeViewHandler(ConnectionOfNodeWithView listener) {
        mNodeViewListener = listener;
    }

    /**
     * get the listener of the graph and view connect listener
     * @return listener of the graph and view
     */
   public ConnectionOfNodeWithView getNodeViewListener() {
        return mNodeViewListener;
    }

   /**
    * Load the view when the data of the ink view changed
    */
   public void loadAudioView() {
       AudioOnlyUI ui = (AudioOnlyUI) getUI(AudioOnlyUI.class);
       if (ui != null) {
           ui.loadEventCollection(this);
       }
   }

   /**
    * remove the audio view when the audio node deleted
    */
   public void removeAudioNode(GraphicsNode node) {
       AudioOnlyUI ui = (AudioOnlyUI) getUI(AudioOnlyUI.class);
       if (ui != null) {
           ui.handleRemoveAudioNode(node);
       }
   }

   /**
    * get the select audio node
    * @return node
    */
   public GraphicsNode getSelectedAudioNode() {
       // Returns the first AudioNode in the selection, or null when no ShapeUI is present or no
       // audio node is selected.
       ShapeUI ui = getUI(ShapeUI.class);
       GraphicsNode node = null;
       if (ui != null) {
           GraphicsNode[] q = ui.getSelectedGraphicsNode();
           for (GraphicsNode graph : q) {
               if (graph instanceof AudioNode) {
                   node = graph;
                   break;
               }
           }
       }
       return node;
   }

   /**
    * return true if there is audionode is selected
    * @return true if selected
    */
   public boolean isSelectedAudioNode(GraphicsNode[] node) {
       // Also returns true for the text pattern block (TextBlockStyle value 2), so callers treat
       // it like an audio node.
       boolean result = false;

       for (GraphicsNode graphicsNode : node) {
           if (graphicsNode instanceof AudioNode) {
               result = true;
               break;
           }
           if (graphicsNode instanceof TextBlockNode) {
               TextBlockStyle styleNode = graphicsNode.getAttribute(TextBlockStyle.class);
               if (styleNode != null && styleNode.getValue() == 2) {
                   result = true;
                   break;
               }
           }
       }
        return result;
   }

   /**
    * return all audionodes
    * @return all audionodes
    */
   public NodeSequence getAllAudioNode() {
       RootGraphicsNode model = getInkData();
       NodeSequence sequence = model.select(AudioNode.class);
       return sequence;
   }

   /**
    * Remove a audio node from the canvas.
    * @param node The target audio node.
    */
   public void removeNodeView(GraphicsNode node) {
       // The node must be an AudioNode, or the cast throws. Its audio file is deleted from disk,
       // and the node is removed directly from the Editable without an undo record, so undo cannot
       // bring it back. The audio UI is told last.
       if (node != null) {
           Editable editable = getEditable();
           File file = new File(((AudioNode) node).getAudioName());
           if (file != null) {
               file.delete();
           }
           editable.delete(node);
           removeAudioNode(node);
       }
   }

   /**
    * set the audio node to not selected status
    * @param node  node
    */
   public void setOtherSelectedStatus(GraphicsNode node) {
       // Passes the node with false to the audio UI. onTouchEvent calls this with null on every
       // touch event.
       AudioOnlyUI ui = (AudioOnlyUI) getUI(AudioOnlyUI.class);
       if (ui != null) {
           ui.setToSelected(node, false);
       }
   }

   /**
    * get the select status audio node
    * @return node
    */
   public GraphicsNode getSelectedStatusAudioNode() {
       AudioOnlyUI ui = (AudioOnlyUI) getUI(AudioOnlyUI.class);
       return ui == null ? null : ui.getSelectAudioNode();
   }

   /**
    * Insert the audio node with bounds and audio name
    * @param bounds The bounds of the origin audio node.
    * @param audioName The name of the inserted audio.
    */
   public void insertAudio(RectF bounds, String audioName) {
       // A null name adds nothing. The node goes in undoable and selected, its attributes come
       // from the audio fields, and the audio UI is told after the node is in the document.
       if (audioName != null) {
           AudioNode audioNode = GraphicsNodeFactory.newAudioNode();
           audioNode.setAudioName(audioName);
           audioNode.setAttribute(new LayoutRectF(bounds));
           audioNode.setAttribute(new AudioStatus(mAudioStatus));
           audioNode.setAttribute(new AudioDuration(mAudioDuration));
           audioNode.setAttribute(new AudioProgressBar(mAudioProgressBar));
           audioNode.setAttribute(new AudioSelected(1));
           addGraphicNode(audioNode);
           AudioOnlyUI ui = (AudioOnlyUI) getUI(AudioOnlyUI.class);
           if (ui != null) {
               ui.handleAddAudioNode(audioNode, this);
           }
       }
   }

   /**
    * Insert the audio node into the inkView.
    * @param audioNode The inserted audio node.
    */
   public void insertAudio(AudioNode audioNode) {
       addGraphicNode(audioNode);
       AudioOnlyUI ui = (AudioOnlyUI) getUI(AudioOnlyUI.class);
       if (ui != null) {
           ui.handleAddAudioNode(audioNode, this);
       }
   }

   /**
    * start audio only functional UI when select is added
    * @param node The audio node.
    * @param cls The select class.
    */
   public void reStartAudioOnlyUI(AudioNode node, Class<?> cls) {
       // Precondition: the current UI is a CompositeUI. UI.NULL makes getUI() return null and the
       // call throws. The audio UI is stacked only if the composite has none, under cls, with an
       // AudioInterceptUI stacked under the AudioOnlyUI key.
       mAudioNode = node;
       CompositeUI compositeUI = (CompositeUI) getUI();
       AudioOnlyUI audioUI = compositeUI.getUI(AudioOnlyUI.class);
       if (audioUI == null) {
           audioUI = new AudioOnlyUI();
           audioUI.onLoad(this);
           compositeUI.statckUI(cls, audioUI);
           compositeUI.statckUI(AudioOnlyUI.class, new AudioInterceptUI());
       }
   }

   /**
    * start audio only functional UI when select is added
    * @param cls The select class.
    */
   public void startAudioOnlyUI(Class<?> cls) {
       CompositeUI compositeUI = (CompositeUI) getUI();
       AudioOnlyUI audioUI = compositeUI.getUI(AudioOnlyUI.class);
       if (audioUI == null) {
           audioUI = new AudioOnlyUI();
           audioUI.onLoad(this);
           compositeUI.statckUI(cls, audioUI);
           compositeUI.statckUI(AudioOnlyUI.class, new AudioInterceptUI());
       }
   }

   /**
    * remove the functional UI for audio when the test mode is ended
    */
   public void endAudioUI() {
       // Removes both entries that startAudioOnlyUI stacks. The audio UI is unloaded first, when
       // one is found.
       mAudioNode = null;
       CompositeUI compositeUI = (CompositeUI) getUI();
       AudioOnlyUI audioUI = compositeUI.getUI(AudioOnlyUI.class);
       if (audioUI != null) {
           audioUI.onUnload();
       }
       compositeUI.removeUI(AudioOnlyUI.class);
       compositeUI.removeUI(AudioInterceptUI.class);
   }

   /**
    * stop the audio pattern mode when the mode is end
    */
   public void stopPatternModeAction() {
       AudioOnlyUI ui = (AudioOnlyUI) getUI(AudioOnlyUI.class);
       if (ui != null) {
           ui.stopPatternAction();
       }
   }

   /**
    * hide the copy and paste option when the status is end
    */
   public void hideCopyPasteButton() {
       ShapeUI ui = (ShapeUI) getUI(ShapeUI.class);
       if (ui != null) {
           ui.hideCopyPasteEntendButton();
       }
   }

   /**
    * set the style of the textblock
    * @param style the style of the textblock
    */
   public void setTextBlockStyle(int style) {
       mTextBlockStyle = style;
   }

   /**
    * set the candidate visiable
    * @param show
    */
   public void setShowCandidateEditor(boolean show) {
       mShowCandidate = show;
   }

   /**
    * get the coadidate editor visiable
    * @return
    */
   public boolean getShowCandidateEditor() {
       return mShowCandidate;
   }

   /**
    * set pattern layout
    * @param docbounds rect
    * @param viewport matrix
    */
   public void setPatternLayout(Rect docbounds, Matrix viewport) {
       // Acts only until a pattern block exists, because the block's own layout is fixed when
       // setCurrentPattern creates it. Without a viewport matrix the bounds are copied as they
       // are; otherwise they are mapped through the matrix.
       GraphicsNode node = getTextPatternNode();
       if (node == null) {
           if (viewport == null) {
               mPatternRect.set(docbounds);
           } else {
               RectF rect = new RectF(docbounds);
               Helper.mapRect(rect, viewport, mPatternRect);
           }
       }
   }

   /**
    * set the current pattern
    * @param style the pattern style
    */
   public void setCurrentPattern(int style) {
       // Switching to the default pattern moves the pattern block back to index 0. Any other value
       // opens the existing pattern block for editing, or creates one at mPatternRect with the
       // recognizer style, background 0 (fully transparent in ARGB) and empty text.
       mCurrentInkPattern = style;
       if (mCurrentInkPattern == DEFAULT_INK_PATTERN) {
           restoreNodeToFront();
       } else {
           GraphicsNode node = getTextPatternNode();
           if (node != null) {
               setNodoFrontAndChangeToTop(node, ScrawlOnlyUI.class);
           } else {
               setTextBlockStyle(RECOGNIZER_TEXTBLOCK_STYLE);
               setTextBackground(0);
               insertTextBlock(mPatternRect, "");
           }
       }
   }

   /**
    * get the current pattern of text or not
    * @return the current pattern
    */
   public int getCurrentPattern() {
       return mCurrentInkPattern;
   }

   /**
    * get the textblock objection of text pattern
    * @return textblock
    */
   public GraphicsNode getTextPatternNode() {
       // Scans all TextBlockNodes under the root and returns the first whose style value is 2, or
       // null. Precondition: data is installed.
       RootGraphicsNode model = getInkData();
       NodeSequence sequence = model.select(TextBlockNode.class);
       GraphicsNode node = null;
       for (int i = 0; i < sequence.length(); i++) {
           node = (TextBlockNode) sequence.nodeAt(i);
           TextBlockStyle styleNode = node.getAttribute(TextBlockStyle.class);
           if (styleNode != null && styleNode.getValue() == 2) {
               return node;
           }
       }
       return null;
   }

   /**
    * return true if there is textblock type on NodeSequence
    * @param sequence
    * @return
    */
   public boolean isTextPatternNode(NodeSequence sequence) {
       GraphicsNode node = null;
       for (int i = 0; i < sequence.length(); i++) {
           node = sequence.nodeAt(i);
           if (node instanceof TextBlockNode) {
               TextBlockStyle styleNode = node.getAttribute(TextBlockStyle.class);
               if (styleNode != null && styleNode.getValue() == 2) {
                   return true;
               }
           }
       }
       return false;
   }

   /**
    * reset the current textblock when the status is change
    */
   public void resetTextBlock() {
       // Drops the editing and reorder references without ending the edit or removing the input
       // UI; only the input UI's cursor node is reset.
       mTextBlockNode = null;
       mSelectedNode = null;
       if (mInputUI != null) {
           mInputUI.resetCursorNode();
       }
   }

    /**
     * return the text pattern
     * @return String
     */
    public String getTextPatterString() {
        GraphicsNode node = getTextPatternNode();
        if (node != null) {
            Flattenable graph = (Flattenable) node;
            NodeSequence paragesequence = graph.select(ParagraphNode.class);
            String pattern = getPatternString(paragesequence);
            return pattern;
        }
        return null;
    }

    /**
     * return the paraset to string
     * @param sequencePara
     * @return string
     */
    public String getPatternString(NodeSequence sequencePara) {
        // Joins the text of CharNode children paragraph by paragraph and ends each paragraph with
        // a newline; other child nodes are skipped. For example, paragraphs "ab" and an empty one
        // give "ab\n\n", and an empty sequence gives "".
        if (sequencePara == null) return null;
        String content = "";
        CharNode charNode;
        for (int i = 0; i < sequencePara.length(); i++) {
            GraphicsNode para = (GraphicsNode) sequencePara.nodeAt(i);
            ParagraphNode paraNode = (ParagraphNode) para;
            NodeSequence charSequence = paraNode.getNodeSequence();
            for (int j = 0; j < charSequence.length(); j++) {
                GraphicsNode gn = (GraphicsNode) charSequence.nodeAt(j);
                if (gn instanceof CharNode) {
                    charNode = (CharNode) gn;
                    content += charNode.getText();
                }
            }
            content += "\n";
        }

        return content;
    }

    /**
     * You can set the actionbar that matching your input method.
     */
    public void onSetupActionBar() {}

    /**
     * You can stop the actionbar that matching your input method.
     */
    public void onStopActionBar() {}

    /**
     * You can start the actionbar that matching your input method.
     */
    public void onStartActionBar() {}

    /**
     * Set the node to the bottom and change to top normal ink pattern
     * @param node
     * @param uiClass
     */
    public void setNodoFrontAndChangeToTop(GraphicsNode node, Class<?> uiClass) {
        // Ends any current text edit, then moves the node to index 0 if it sits elsewhere and
        // records 0 in mPos. The node is then brought to the foreground and, if it is a text
        // block, opened for editing under uiClass.
        endEditTextBlock();
        Editable editable = getEditable();
        mPos = editable.posAt(node);
        if (mPos != -1 && mPos !=0) {
            editable.delete(node);
            editable.insert(0, node);
            mPos = 0;
        }
        if (editable != null) {
            editable.bringForeground(node);
        }
        if (node instanceof TextBlockNode) {
            Log.d("III", "endEditTextBlock222");
            startEditTextBlock((TextBlockNode) node, uiClass);
        }
    }

    /**
     * Set the node to the bottom and change to top normal ink pattern
     */
    public void restoreNodeToFront() {
        // Unlike setNodoFrontAndChangeToTop, this only moves the pattern block to index 0; it does
        // not call bringForeground or start editing.
        endEditTextBlock();
        Editable editable = getEditable();
        if (editable != null) {
            GraphicsNode node = getTextPatternNode();
            if (node != null) {
                int pos = editable.posAt(node);
                if (pos != -1 && pos != 0) {
                    editable.delete(node);
                    editable.insert(0, node);
                }
            }
        }
    }

    /**
     * For nodes other than audio, remembers the current index and node so restoreNodeIndex can
     * undo the reordering when the selection clears. Text blocks are then opened for editing, and
     * audio nodes get the audio UI stacked instead.
     */
    public void changeNodeIndexToTop(GraphicsNode node, Class<?> uiClass) {
        endEditTextBlock();
        if (!(node instanceof AudioNode)) {
            Editable editable = getEditable();
            mPos = editable.posAt(node);
            mSelectedNode = node;
            if (editable != null) {
                editable.bringForeground(node);
            }
        }
        if (node instanceof TextBlockNode) {
            Log.d("III", "endEditTextBlock222");
            startEditTextBlock((TextBlockNode) node, uiClass);
        }

        // Marks the audio node selected through its AudioSelected attribute, creating one if
        // needed. It then calls setToSelected with true and then false, in that order.
        if (node instanceof AudioNode) {
             Log.d("III", "endAudioNode222");
             reStartAudioOnlyUI((AudioNode) node, uiClass);
             CompositeUI compositeUI = (CompositeUI) getUI();
             AudioOnlyUI audioUI = compositeUI.getUI(AudioOnlyUI.class);
             if (audioUI != null) {
                 AudioSelected audioSel = node.getAttribute(AudioSelected.class);
                 if (audioSel != null) {
                     audioSel.setSelected(1);
                 } else {
                     node.setAttribute(new AudioSelected(1));
                 }
                 audioUI.setToSelected(node, true);
                 audioUI.setToSelected(node, false);
             }
        }
    }

    /**
     * Reinserts the node at the index saved by changeNodeIndexToTop. For example, a node taken
     * from index 3 goes back to index 3. A node no longer in the sequence (pos -1) is just
     * forgotten.
     */
    public void restoreNodeIndex() {
        endEditTextBlock();
        if (mSelectedNode != null) {
            Editable editable = getEditable();
            if (editable != null) {
                int pos = editable.posAt(mSelectedNode);
                if (pos != -1) {
                    editable.delete(mSelectedNode);
                    editable.insert(mPos, mSelectedNode);
                }
            }
            mSelectedNode = null;
        }
    }

    private void endEditTextBlock() {
        if (mTextBlockNode != null) {
            Log.d("III", "endEditTextBlock");
            // Pending IME composing text is committed first, so it lands in the block before the
            // emptiness check below.
            if (mInputConnection != null) {
                mInputConnection.applyComposingText();
            }
            NodeSequence sequence = mTextBlockNode.getNodeSequence();
            // An empty block is removed through an undoable delete unless it has style value 2,
            // which keeps the pattern block even when empty. A block with no style attribute is
            // also kept.
            if (sequence == null || sequence.length() == 0) {
                TextBlockStyle styleNode = mTextBlockNode.getAttribute(TextBlockStyle.class);
                if (styleNode != null && styleNode.getValue() != 2) {
                    removeGraphicNode(mTextBlockNode);
                }
            }
            // Cleared before the input UI goes away, so later selection callbacks do not see a
            // stale editing block.
            mTextBlockNode = null;
            removeTextBlockInputUI();
        }
    }

    private void startEditTextBlock(TextBlockNode node, Class<?> uiClass) {
        mTextBlockNode = node;
        addTextBlockInputUI(node, uiClass);
    }


    private boolean isHaveTextBlockNode(NodeSequence sequence) {
        for (int i = 0; i < sequence.length(); i++) {
            GraphicsNode gn = sequence.nodeAt(i);
            if (gn instanceof TextBlockNode) {
                return true;
            }
        }
        return false;
    }

    /**
     * uiClass is the stack key passed on to text and audio editing. The minimum show size allows
     * for the text size, horizontal padding and SHAPE_PADDING.
     */
    private ShapeUI createSelectUI(final Class<?> uiClass) {
        final ShapeUI selectUI = new ShapeUI();
        selectUI.setMinShowSize(mTextSize + mPadding.left + mPadding.right + SHAPE_PADDING);
        selectUI.setOnSelectedChangedListener(new SelectionUI.OnSelectedChangedListener() {

            // A single selection brings the node forward and may start text or audio editing
            // through changeNodeIndexToTop.
            @Override
            public void onSingleSelected(GraphicsNode node) {
                changeNodeIndexToTop(node, uiClass);
                mIsSelectionNode = true;
            }

            // The reorder runs later through the view's Handler, after the current event.
            // Selecting several nodes that include a text block ends the text edit, since editing
            // needs exactly one block.
            @Override
            public void onMutipleSelected(final NodeSequence seq) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Editable editable = getEditable();
                        if (editable != null) {
                            editable.bringForeground(seq);
                        }
                        if (isHaveTextBlockNode(seq) && seq.length() > 1) {
                            endEditTextBlock();
                        }
                    }
                };
                mIsSelectionNode = true;
                getHandler().post(r);
            }

            @Override
            public void onEmptySelected() {
                mIsSelectionNode = false;
            }

            // Clearing the selection ends any text edit and puts a reordered node back at its
            // saved index.
            @Override
            public void onClearSelected() {
                restoreNodeIndex();
                mIsSelectionNode = false;
            }

        });
        selectUI.setOnSelectionItemClickListener(new ShapeUI.OnSelectionItemClickListener() {

            // While a text block or audio node is being edited, items at position 9 return true
            // here and skip the cursor handling in afterClick. Other items hide the cursor, word
            // selection and paste button before the click.
            @Override
            public boolean beforeClick(SelectionItem item) {
                if (mTextBlockNode != null && item != null) {
                    if (item.mPosition == 9) {
                        return true;
                    }

                    setCursorVisiable(false);
                    hideWordSelectionStatu();
                    hidePasteButton();
                }

                if (mAudioNode != null && item != null) {
                    if (item.mPosition == 9) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void afterClick(SelectionItem item) {
                if (mTextBlockNode != null && item != null) {

                    if (item.mPosition == 9) {
                        return;
                    }

                    setCursorVisiable(true);
                }
            }

        });

        return selectUI;
    }

    /**
     * set a selection whole word,you can set some action for you UI
     */
    public void onStartSelectionWord() {
    }

    /**
     * stop a selection whole word,you can stop some Action for you UI
     */
    public void onStopSelectionWord() {
    }

    public void onTextPatternScroll() {}


    /**
     * Order: the input UI is focused on the node and loaded before it is stacked under uiClass. An
     * InterceptUI is then stacked under the TextBlockInputUI key, and removeTextBlockInputUI
     * removes both entries.
     */
    private void addTextBlockInputUI(TextBlockNode node, Class<?> uiClass) {
        TextBlockInputUI inputUI = new TextBlockInputUI(mRecognizer);
        inputUI.focus(node);
        inputUI.onLoad(this);
        CompositeUI compositeUI = (CompositeUI) getUI();
        compositeUI.statckUI(uiClass, inputUI);
        compositeUI.statckUI(TextBlockInputUI.class, new InterceptUI());
        mInputUI = inputUI;
        mInputUI.setOnWordSelectionListener(new WordSelection.OnWordSelectionListener() {

            @Override
            public void onSelection() {
                onStartSelectionWord();
                onStartActionBar();
            }

            @Override
            public void cancleSelection() {
                onStopSelectionWord();
                onStopActionBar();
            }

        });

        mInputUI.setOnTextPatternScrollListener(new TextBlockScrollController.OnTextPatternScrollListener() {

            @Override
            public void onTextPatternAction(boolean moveCursor) {
                // A text pattern scroll action undoes the most recent history entry when there is
                // one. When the cursor should move, it is anchored and the onTextPatternScroll
                // hook runs.
                UndoRedo undoRedo = getUndoRedo();
                if (undoRedo != null && undoRedo.canUndo()) {
                    undoRedo.undo();
                }

                if (moveCursor) {
                    mInputUI.getCursor().anchorCursor();
                    onTextPatternScroll();
                }
            }
        });
        showSoftInput(true);
    }

    /**
     * Precondition, as in addTextBlockInputUI: the current UI is a CompositeUI. The soft keyboard
     * is hidden last.
     */
    private void removeTextBlockInputUI() {
        CompositeUI compositeUI = (CompositeUI) getUI();
        TextBlockInputUI inputUI = compositeUI.getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            inputUI.onUnload();
        }
        compositeUI.removeUI(TextBlockInputUI.class);
        compositeUI.removeUI(InterceptUI.class);
        mInputUI = null;
        showSoftInput(false);
    }

    public void hideWordSelectionStatu() {
        TextBlockInputUI inputUI = (TextBlockInputUI) getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            inputUI.setWordSelectionVisiable(false);
        }
    }

    public void hidePasteButton() {
        TextBlockInputUI inputUI = (TextBlockInputUI) getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            mInputUI.hidePasteButton();
        }
    }

    public void setCursorVisiable(boolean visiable) {
        TextBlockInputUI inputUI = (TextBlockInputUI) getUI(TextBlockInputUI.class);
        if (inputUI != null) {
            inputUI.setCursorVisiable(visiable);
        }
    }

    /**
     * Inserts at index 0 straight into the Editable, outside the undo history, and then selects
     * the node.
     */
    private void insertGraphicNode(GraphicsNode child) {
        Editable editable = getEditable();
        if(editable != null){
            editable.insert(0, new ArrayNodeSequence(child));
            selectGraphicNode(child);
        }
    }

    private void addGraphicNode(GraphicsNode node) {
        Editable editable = getEditable();
        if (editable != null) {
            if (node instanceof TextBlockNode) {
                TextBlockStyle styleNode = node.getAttribute(TextBlockStyle.class);
                // Pattern blocks are appended without an undo action, so undo cannot remove the
                // pattern block. Every other node goes through an undoable append; both paths then
                // select the node.
                if (styleNode != null && styleNode.getValue() == 2) {
                    editable.append(node);
                    selectGraphicNode(node);
                    return;
                }
            }
            UndoRedo.Action action = ActionHelper.createAppendAction(editable, node);
            addAndDoAction(action);
            selectGraphicNode(node);
        }
    }

    /**
     * Because && binds tighter than ||, the condition is image, or audio, or a text block that is
     * not a SpanTextNode. Other nodes, such as strokes, are not selected. The current UI must not
     * be null, and its edit ends before the node becomes the only selection.
     */
    private void selectGraphicNode(GraphicsNode node) {
        if (node instanceof ImageNode || node instanceof AudioNode
                || node instanceof TextBlockNode && !(node instanceof SpanTextNode)) {
            UI ui = getUI();
            ui.endEdit();
            ShapeUI shapeUI = getUI(ShapeUI.class);
            if (shapeUI != null) {
                shapeUI.clearSelection();
                shapeUI.selectGraphicNode(node);
            }
        }
    }

    /**
     * Works on the root's own child sequence rather than the focus node's sequence that
     * getEditable uses, and records the delete for undo.
     */
    private void removeGraphicNode(GraphicsNode node) {
        RootGraphicsNode root = getInkData();
        NodeSequence sequence = root.getNodeSequence();

        if (sequence instanceof Editable) {
            Editable editable = (Editable) sequence;
            UndoRedo.Action action = ActionHelper.createDeleteAction(editable, node);
            addAndDoAction(action);
        }
    }

    public void removeGraphicsNodes(NodeSequence node) {
        RootGraphicsNode root = getInkData();
        NodeSequence sequence = root.getNodeSequence();
        if (sequence instanceof Editable) {
            Editable editable = (Editable) sequence;
            UndoRedo.Action action = ActionHelper.createDeleteAction(editable, node);
            addAndDoAction(action);
        }
    }

    /**
     * Preconditions: data is installed and the root's focus node is a FlattenableNode, or this
     * throws. Returns null when that node's children are not editable.
     */
    protected Editable getEditable() {
        RootGraphicsNode rootNode = getInkData();
        GraphicsNode focusNode = rootNode.getFocusNode();
        NodeSequence sequence = ((FlattenableNode) focusNode).getNodeSequence();
        if (sequence instanceof Editable) {
            return (Editable) sequence;
        }
        return null;
    }

    /**
     * When showSoftInput reports failure, the keyboard is toggled through the window token as a
     * fallback. Hiding always uses the window token.
     */
    private void showSoftInput(boolean show) {
        Log.d("III", "showSoftInput:" + show);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            if (!imm.showSoftInput(this, 0)) {
                imm.toggleSoftInputFromWindow(getWindowToken(), 2, 0);
            }
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * restartInput makes the IME drop its composing state, which applyComposingText has just
     * turned into committed text.
     */
    private void restartSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        Log.d("III", "restartSoftInput");
        imm.restartInput(this);
    }

    public void clearSelection() {
        ShapeUI shapeUI = getUI(ShapeUI.class);
        if (shapeUI != null) {
            shapeUI.clearSelection();
        }
    }

    public void endEdit() {
        UI ui = getUI();
        if (ui != null) {
            ui.endEdit();
        }
    }

    protected void clearUnodRedo() {
        getUndoRedo().clear();
    }

    /**
     * Cut is copy followed by an undoable removal of the whole selection.
     */
    public void clipboardCut() {
        clipboardCopy();
        removeSelectedNodes();
    }

    public void removeSelectedNodes() {
        GraphicsNode[] nodes = getSelectedGraphicsNodes();
        if (nodes != null) {
            try {
                if (nodes.length > 0) {
                    NodeSequence as = new ArrayNodeSequence(nodes);
                    removeGraphicsNodes(as);
                    clearSelection();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies through ClipBoardUtils with the Context, while copy() uses ClipBoard.set and returns
     * a Uri instead. Exceptions are printed, not thrown.
     */
    public void clipboardCopy() {
        GraphicsNode[] nodes = getSelectedGraphicsNodes();
        if (nodes != null) {
            try {
                if (nodes.length > 0) {
                    ClipBoardUtils.copy(getContext(), nodes,
                            getSelectionBounds());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always reads clipboard slot 0.
     */
    public Uri clipboardPaste() {
        return ClipBoardUtils.paste(getContext(), 0);
    }

    public Rect getRectFromClipboard(Uri uri) {
        return ClipBoard.getClipboardRect(uri);
    }

    //子类写，类似与钩子
    public void onAgentAction(GraphicsNode[] nodes){
        
    }

    //子类写，类似与钩子
    public void onAgentAction(String strPaste) {

    }

    public Uri copy() {
        GraphicsNode[] nodes = getSelectedGraphicsNodes();
        if (nodes != null) {
            try {
                if (nodes.length > 0) {
                    return ClipBoard.set(nodes, getSelectionBounds());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void paste(Uri uri) {
        paste(uri, null);
    }

    /**
     * Pasted nodes are offset by the layout's top-left corner, or by (0,0) without a layout. If a
     * limit would be exceeded, the insert-check listener gets the code and nothing is inserted, so
     * that listener must be set before pasting can exceed the limits. Otherwise the nodes are
     * inserted as one undoable group, selected, and passed to onAgentAction.
     */
    public void paste(Uri uri, RectF layout) {
        if (uri != null) {
            float left = layout == null ? 0 : layout.left;
            float top = layout == null ? 0 : layout.top;
            GraphicsNode[] nodes = ClipBoard.get(uri, left, top);
            if (nodes != null && nodes.length > 0) {
                int num = checkInsertNodeNumValid(nodes);
                if (num != 0){
                    mInsertValidListener.checkNodeInsertValid(num);
                } else {
                    NodeSequence as = new ArrayNodeSequence(nodes);
                    insertGraphicNodes(as);
                    selectGraphicNodes(as);
                    onAgentAction(nodes);
                }

            }
        }
    }

    /**
     * run before insert and return invalid result
     * @param nodes
     * @return
     */
    public int checkInsertNodeNumValid(GraphicsNode[] nodes) {
        NodeSequence sequenceImg;
        NodeSequence sequenceText;
        GraphicsNode node;
        RootGraphicsNode rootNode = getInkData();

        int imageInsertSpace = 0;
        sequenceImg = rootNode.select(ImageNode.class);
        for (int i = 0; i < nodes.length; i ++) {
            node = nodes[i];
            if (node instanceof ImageNode) {
                imageInsertSpace ++;
            }
        }
        imageInsertSpace += sequenceImg.length();

        int textBlockInsertSpace = 0;
        sequenceText = rootNode.select(TextBlockNode.class);
        for (int i = 0; i < nodes.length; i++) {
            node = nodes[i];
            if (node instanceof TextBlockNode) {
                textBlockInsertSpace++;
            }
        }
        textBlockInsertSpace += sequenceText.length();

        if (imageInsertSpace > mImageNum && textBlockInsertSpace > mTextBlockNum) {
            return 3;
        } else if (imageInsertSpace > mImageNum) {
            return 1;
        } else if (textBlockInsertSpace > mTextBlockNum) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * A null area in onInvalidate makes the registered callback redraw the whole view.
     */
    public void setTransform(android.graphics.Matrix mx) {
        InkRenderer r = getInkEditor().getInkRenderer();
        if (r != null) {
            r.setViewTransform(mx);
            r.onInvalidate(null);
        }
    }

    public Rect getSelectionBounds() {
        return computeBounds(null, getSelectedGraphicsNodes());
    }

    /**
     * Starts from an empty RectF; Android's union replaces an empty rectangle with the first
     * non-empty one, so the origin is not added in. Nodes that measure to null are skipped, and
     * with no nodes dst comes back unchanged.
     */
    protected Rect computeBounds(Rect dst, GraphicsNode[] nodes) {

        if (dst == null) {
            dst = new Rect();
        }

        if (nodes != null && nodes.length > 0) {
            InkRenderer ir = getInkEditor().getInkRenderer();

            if (ir != null) {
                RectF rf = new RectF();
                for (GraphicsNode gn : nodes) {
                    RectF r = ir.measure(gn, true);
                    if (r != null) {
                        rf.union(r);
                    }
                }

                rf.roundOut(dst);
            }
        }

        return dst;
    }

    /**
     * 计算当前墨水的Bounds,返回的是映射后的bounroot
     * 
     * @return
     */
    public Rect computeBounds(Rect dst) {
        // Measures the focus node, which holds all document content, and rounds outward. dst is
        // left unchanged when there is no data or no measurement.
        if (dst == null) {
            dst = new Rect();
        }

        RootGraphicsNode root = getInkData();
        InkRenderer ir = getInkEditor().getInkRenderer();
        if (root != null && ir != null) {
            RectF r = ir.measure(root.getFocusNode(), true);
            if (r != null) {
                r.roundOut(dst);
            }
        }

        return dst;
    }

    /**
     * 获取数据树中所有Node数据
     * 
     * @return
     */
    public GraphicsNode[] getCanvasGraphicsNodeData() {
        // Expects the root's first child to be a CanvasGraphicsNode, as clear builds it, and lists
        // only that node's direct children. Without data the result is an empty array.
        RootGraphicsNode root = getInkData();
        GraphicsNode[] datas;
        if (root == null) {
            datas = new GraphicsNode[0];
        } else {
            ArrayList<GraphicsNode> gn = new ArrayList<GraphicsNode>();
            ListIterator<GraphicsNode> it = root.listIterator();
            if (it.hasNext()) {
                CanvasGraphicsNode cs = (CanvasGraphicsNode) it.next();
                ListIterator<GraphicsNode> iterator = cs.listIterator();
                while (iterator.hasNext()) {
                    gn.add(iterator.next());
                }
            }
            datas = new GraphicsNode[gn.size()];
            gn.toArray(datas);
        }

        return datas;
    }

    /**
     * Appends straight to the focus sequence, without undo or selection. The argument must be a
     * GraphicsNode and the sequence must be editable.
     */
    public void append(Object node) {
        Editable editable = getEditable();
        editable.append((GraphicsNode) node);
    }
    
    /**
     * Returns (0,0) when no ShapeUI is present.
     */
    public PointF getIntentFirstPointF() {
        PointF pointf = new PointF();
        ShapeUI ui = getUI(ShapeUI.class);
        if (ui != null) {
            pointf = ui.getIntentPoint();
        }
        return pointf;
    }
    
    public boolean getIntentTranslate() {
        ShapeUI ui = getUI(ShapeUI.class);
        return ui==null?false:ui.getIntentTranslate();
    }

    /**
     * The renderer itself is returned as the cache Transform, so it must implement that type.
     */
    public com.elnovex.cache.Transform getTransform() {
        return getInkEditor().getInkRenderer();
    }

    public Selection getSelection() {
        return mInkEditor == null ? null :
            getInkEditor().getInkRenderer().getSelection();
    }
    
    /**
     * View coordinates are mapped into document coordinates through the inverse document
     * transform. For example, with a doc transform scaling by 2, view (0,0,100,100) becomes
     * (0,0,50,50). If the transform cannot be inverted, Matrix.invert leaves the inverse as
     * identity. The caller's rectf is overwritten with the document rectangle.
     */
    public GraphicsNode[] select(RectF rectf, int selectionMode) {
        Selection selection = getSelection();
        if (selection == null) {
            return EmptyArray.GRAPHICS_NODES;
        }

        InkRenderer ir = getInkEditor().getInkRenderer();
        Matrix docTransform = new Matrix();
        ir.getDocTransform(docTransform);
        Matrix inv = new Matrix();
        docTransform.invert(inv);
        RectF docRectF = new RectF();
        Helper.mapRect(rectf, inv, docRectF);

        rectf.set(docRectF);

        NodeSequence seq = null;
        if (selectionMode == SELECT_MOSTLY_IN) {
            seq = selection.getMostlyInAreaNodes(rectf,
                    SelectionUI.RECT_SELECT_FILTER);
        } else if (selectionMode == SELECT_INTERSECT) {
            seq = selection.getIntersectingNodes(rectf,
                    SelectionUI.RECT_SELECT_FILTER);
        }

        return seq == null ? EmptyArray.GRAPHICS_NODES : seq.toArray();
    }

    /**
     * Only StrokesNode results are exported; others are skipped. Each export gets the renderer's
     * outline, the combined transform, and the color and width only when the renderer holds those
     * attributes.
     */
    public ExportData[] exportData(RectF rectf) {
        GraphicsNode[] data = select(rectf, SELECT_INTERSECT);
        ExportData[] datas;
        if (data.length == 0) {
            datas = new ExportData[0];
        } else {
            ArrayList<ExportData> dst = new ArrayList<ExportData>();
            InkRenderer ir = getInkEditor().getInkRenderer();
            int c = data.length;
            for (int i = 0; i < c; i++) {
                if (data[i] instanceof StrokesNode) {
                    StrokesNode sn = (StrokesNode) data[i];
                    ExportStrokes ed = new ExportStrokes(new Strokes(sn.getStrokeData()));
                    GraphicsNodeRI gr = (GraphicsNodeRI) ir.getGraphicsNodeRenderer(sn);
                    ed.setRenderer(gr.getOutline());
                    ed.setTransform(getTransform(sn));
                    ForegroundColor fc = gr.getAttribute(ForegroundColor.class);
                    if (fc != null) {
                        ed.setColor(fc.getValue());
                    }
                    StrokeWidth sw = gr.getAttribute(StrokeWidth.class);
                    if (sw != null) {
                        ed.setWidth(sw.getValue());
                    }
                    dst.add(ed);
                }
            }
            datas = dst.isEmpty() ? new ExportData[0] : dst.toArray(new ExportData[dst.size()]);
        }

        return datas;
    }

    /**
     * Transforms are combined with preConcat, so later attributes apply first, in the node's local
     * space. For example, translate(10,0) then scale(2) maps x to 2x + 10. The first matrix is
     * copied before any concatenation, so attribute matrices are never changed. Returns null when
     * the node has no Transform.
     */
    private android.graphics.Matrix getTransform(StrokesNode strokesNode) {
        android.graphics.Matrix matrix = null;
        Transform[] transforms = strokesNode.getAttributes(Transform.class);
        int len = transforms == null ? 0 : transforms.length;
        for (int i = 0; i < len; i++) {
            android.graphics.Matrix t = transforms[i].getValue();
            if (matrix == null) {
                matrix = t;
            } else {
                matrix = new android.graphics.Matrix(matrix);
                matrix.preConcat(t);
            }
        }
        return matrix;
    }

    /**
     * Stacked with the audio UI and removed by endAudioUI. It consumes no touch, since onTouch
     * returns false, and has no edit to end.
     */
    private class AudioInterceptUI extends UI.AbstractUI {

        @Override
        public void endEdit() {
        }

        @Override
        public InkView getInkView() {
            return InkView.this;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("III", "Audio.....onTouch..........................");
            return false;
        }

    }

    private class InterceptUI extends UI.AbstractUI {

        @Override
        public void endEdit() {
        }

        @Override
        public InkView getInkView() {
            return InkView.this;
        }

        /**
         * Any touch while a text block is edited first commits pending composing text. Returning
         * false lets the touch go on to other UIs.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mInputConnection != null) {
                Log.d("III", "inputCommitText444");
                mInputConnection.applyComposingText();
            }
            return false;
        }

    }

    /**
     * Connects the IME to the text block being edited. Composing text is typed into the block at
     * once, underlined, and tracked so it can be deleted and replaced on the next update.
     */
    private class InkInputConnection extends BaseInputConnection {

        /**
         * Characters currently shown as composing text; null when nothing is composing.
         */
        private String mComposingText;

        public InkInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (mInputUI != null) {
                Log.d("III", "commitText");
                // The underlined composing characters are removed before committing, so the
                // committed text replaces them instead of being added after them.
                clearComposingText();
                if (mInputUI.isSelectWord()) {
                    mInputUI.replace(text.toString());
                    mInputUI.setWordSelectionVisiable(false);
                    mInputUI.setCursorVisiable(true);
                } else {
                    inputCommitText(text);
                }

                mInputUI.hidePasteButton();
            }
            // Always called, so BaseInputConnection keeps its own bookkeeping even when no block
            // is being edited.
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            int eventAction = event.getAction();
            int eventCode = event.getKeyCode();

            // Only key-up events act on the block, so each press deletes or breaks the line once;
            // every event still goes to super.
            if (eventAction == KeyEvent.ACTION_UP) {
                if (mInputUI != null) {
                    if (eventCode == KeyEvent.KEYCODE_DEL) {
                        if (mInputUI.isSelectWord()) {
                            mInputUI.deleteSelection();
                            mInputUI.setWordSelectionVisiable(false);
                            mInputUI.setCursorVisiable(true);
                        } else {
                            mInputUI.deleteText();
                        }
                    } else if (eventCode == KeyEvent.KEYCODE_ENTER) {
                        mInputUI.breakLine();
                        mInputUI.setWordSelectionVisiable(false);
                        mInputUI.setCursorVisiable(true);
                    }
                    mInputUI.hidePasteButton();
                }
            } 
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newPosition) {
            // Replaces the previous composing characters. For example, after "h" the update "he"
            // deletes one character and inserts "he" underlined.
            clearComposingText();
            inputComposingText(text);
            if (mInputUI != null) {
                mInputUI.setWordSelectionVisiable(false);
                mInputUI.hidePasteButton();
                mInputUI.setCursorVisiable(true);
            }


            return super.setComposingText(text, newPosition);
        }

        /**
         * After the base class finishes composing, the onSetupActionBar hook runs.
         */
        @Override
        public boolean finishComposingText() {
            boolean isFinish = super.finishComposingText();
            onSetupActionBar();
            return isFinish;
        }

        /**
         * Turns the underlined composing characters into plain committed text by deleting and
         * retyping them, then restarts the IME so its composing state matches.
         */
        public void applyComposingText() {
            if (mComposingText != null) {
                Log.d("III", "applyComposingText");
                String text = mComposingText;
                clearComposingText();
                inputCommitText(text);
                restartSoftInput();
            }
        }

        private void inputCommitText(CharSequence text) {
            if (text == null || text.length() == 0) {
                return;
            }

            if (mInputUI != null) {
                Log.d("III", "inputCommitText");
                mInputUI.inputText(text.toString());
            }
        }

        private void inputComposingText(CharSequence text) {
            if (text == null || text.length() == 0) {
                return;
            }

            if (mInputUI != null) {
                Log.d("III", "inputCommitText22");
                // Typed with an Underline style to mark it as composing.
                mInputUI.inputText(text.toString(), new Object[] { new Underline() }, false, true);
            }
            mComposingText = text.toString();
        }

        /**
         * Deletes one character for each char in mComposingText, then forgets it. The text is
         * cleared even when no input UI is present.
         */
        private void clearComposingText() {
            if (mComposingText == null || mComposingText.length() == 0) {
                return;
            }
            Log.d("III", "inputCommitText333");
            for (int i = 0; i<mComposingText.length(); i++) {
                if (mInputUI != null) {
                    mInputUI.deleteText(false);
                }
            }
            mComposingText = null;
        }
    }

    /**
     * Reads mUI on each key, so keys always reach whichever UI is current.
     */
    private class InkKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return mUI.onKey(v, keyCode, event);
        }

    }

    /**
     * Refreshes the viewport only while the view is shown, on every global layout and every scroll
     * change.
     */
    private class ViewTreeListener implements ViewTreeObserver.OnGlobalLayoutListener,
            ViewTreeObserver.OnScrollChangedListener {

        @Override
        public void onGlobalLayout() {
            if (isShown()) {
                calcViewport();
            }
        }

        @Override
        public void onScrollChanged() {
            if (isShown()) {
                calcViewport();
            }
        }

        private void calcViewport() {
            // The old viewport is copied before getLocalVisibleRect overwrites mViewport. The UI
            // and renderer receive copies, so they cannot change the field.
            Rect oldRect = new Rect(mViewport);
            getLocalVisibleRect(mViewport);
            Log.print(TAG, "calcViewport() oldviewport = " + oldRect.toString() + ", newViewPort = " + mViewport.toString());
            mUI.onViewPortChanged(oldRect,new Rect(mViewport));
            if (mInkEditor != null) {
                InkRenderer r = mInkEditor.getInkRenderer();
                r.setViewPort(new Rect(mViewport));
            }

            Log.v(TAG, "onScrollChanged...........................invalidate");
            invalidate();
        }

    }
}
