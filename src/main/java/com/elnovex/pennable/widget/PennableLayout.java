/*
 * A FrameLayout that hosts a pen-ink editor: an InkBrowser renders the loaded ink document, and an
 * InkCanvas on top of it handles selection, editing and painting of shapes. init, called from
 * onFinishInflate, onAttachedToWindow and setInk, creates the canvas and browser once, and dispose
 * on detach releases both, so many public methods silently do nothing outside that window. The
 * browser reports ink swaps, renderer changes and dirty regions back through an internal listener.
 * The current ink reports node additions, removals and clears through an updator that turns them
 * into undo/redo actions on the canvas. Layout and scroll callbacks keep a visible-area viewport
 * up to date, and onDraw uses it to paint the canvas layer through a viewport-sized offscreen
 * bitmap when hardware accelerated.
 */
package com.elnovex.pennable.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.elnovex.pennable.content.ink.DrawingAttributes;
import com.elnovex.pennable.content.ink.Ink;
import com.elnovex.pennable.content.ink.Renderer;
import com.elnovex.pennable.content.ink.UIResource;
import com.elnovex.pennable.content.ink.impl.DrawingAttributesImpl;
import com.elnovex.pennable.content.ink.impl.InkObject;
import com.elnovex.pennable.content.ink.impl.RendererImpl;
import com.elnovex.util.TempCache;
import com.elnovex.utils.latest.Log;
import com.elnovex.widget.inkBrowser.InkBrowser;
import com.elnovex.widget.inkBrowser.InkBrowserListener;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkEditor.InkContext;
import com.elnovex.widget.inkEditor.canvas.InkCanvas;
import com.elnovex.widget.inkEditor.resource.Res;
import com.elnovex.widget.inkEditor.selection.Selection;
import com.elnovex.widget.inkEditor.selection.SelectionFilter;
import com.elnovex.widget.inkEditor.selection.SelectionListener;
import com.elnovex.widget.inkEditor.shapes.AbstractShape;
import com.elnovex.widget.inkEditor.shapes.ImageShape;
import com.elnovex.widget.inkEditor.shapes.ShapeToolkit;
import com.elnovex.widget.inkEditor.shapes.StrokeShape;
import com.elnovex.widget.inkEditor.shapes.TextBoxShape;
import com.elnovex.widget.inkEditor.undoRedo.UndoRedoAction;
import com.elnovex.widget.inkEditor.undoRedo.UndoRedoActionList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PennableLayout extends FrameLayout {
    private static final String TAG = "PennableLayout";

    private DrawingAttributes mDrawingAttributes;
    protected InkCanvas mInkCanvas;
    private OnHoverListenerWrapper onHoverListenerWrapper;
    protected InkBrowser mInkBrowser;
    private OnSizeChangedListener mOnSizeChangedListener;
    private OnModifiedListener mOnModifiedListener;
    private HandwritingEventListener mHandwritingEventListener;
    /**
     * Read by onDraw on every frame and also pushed to the browser in init, so a change made after
     * init reaches onDraw at once but reaches the browser only on the next init call.
     */
    private DrawMode mDrawMode = DrawMode.Cache;
    /**
     * Holds the offscreen bitmap reused by onDraw in Cache mode.
     */
    private TempCache mTempCache = new TempCache();

    public void setDrawMode(DrawMode drawMode){
        // Only the field is stored here; the browser gets the value the next time init runs.
        this.mDrawMode = drawMode;
    }

    public PennableLayout(Context context) {
        super(context);
    }

    public PennableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PennableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Safe to call repeatedly: the canvas and the browser are each created only while null, so
     * later calls just reapply the draw mode and text-box background. Returns true only on the
     * call that created the InkCanvas.
     */
    public boolean init() {
        boolean firstTime = false;
        if (mInkCanvas == null) {
            firstTime = true;
            mInkCanvas = new InkCanvas(this);
            mInkCanvas.init();
            // Must come after the InkCanvas exists, because the monitor installed by
            // setupDrawingAttributes reads the canvas's InkContext when it is built.
            setupDrawingAttributes();
            // FrameLayout by default marks itself as not drawing, in which case onDraw is skipped
            // and neither the browser nor the canvas would paint.
            setWillNotDraw(false); // 这里是关键！
            // Forwards a listener that may have been set before the canvas existed.
            mInkCanvas.getInkContext().setHandwritingEventListener(
                    mHandwritingEventListener);
        }

        if (mInkBrowser == null) {
            attachBrowser(createEmptyBrowser());
        }

        if(mInkBrowser != null){
            mInkBrowser.setDrawMode(mDrawMode);
        }

        // Any exception from setting the text-box background is swallowed so it cannot stop
        // initialisation.
        try {
            UIResource.setTextBoxBackgrouond(Res.text_box_bg);
        } catch (Exception e) {
        }
        return firstTime;
    }

    /**
     * 设置控件为可编辑或不可编辑 正常情况下可编辑
     * 
     * @param bln
     *            true可编辑 false不可编辑
     */
    public void setEditable(boolean bln) {
        if (mInkCanvas != null) {
            mInkCanvas.getSelection().getSelectionFilter().setEditable(bln);
        }
    }

    /**
     * Reports false when the canvas has not been created or has been disposed.
     */
    public boolean isEditable() {
        if (mInkCanvas != null) {
            return mInkCanvas.getSelection().getSelectionFilter().isEditable();
        }
        return false;
    }

    public void setEraserMode(boolean mode) {
        if (mInkCanvas != null) {
            Selection selection = mInkCanvas.getSelection();
            if (selection != null) {
                selection
                        .setEraserMode(mode);
            }
        }
    }

    public void setSideKey(boolean isPressed) {
        if (mInkCanvas != null) {
            Selection selection = mInkCanvas.getSelection();
            if (selection != null) {
                selection
                        .setSideKey(isPressed);
            }
        }
    }

    /**
     * Passing null replaces the area with bounds that reach Float.MAX_VALUE on the right and
     * bottom instead of storing null.
     */
    public void setWritableArea(RectF rf) {
        if (mInkCanvas != null) {
            SelectionFilter ftl = mInkCanvas.getSelection().getSelectionFilter();
            if (rf == null) {
                ftl.setWritableArea(Float.MIN_VALUE, Float.MIN_VALUE,
                        Float.MAX_VALUE, Float.MAX_VALUE);
            } else {
                ftl.setWritableArea(rf);
            }
        }
    }

    /**
     * Returns null when there is no canvas; otherwise whatever the selection filter holds.
     */
    public RectF getWritableArea() {
        RectF rf = null;
        if (mInkCanvas != null) {
            SelectionFilter ftl = mInkCanvas.getSelection().getSelectionFilter();
            rf = ftl.getWritableArea();
        }

        return rf;
    }

    /**
     * Both parts are nulled after disposal, so a later init (for example on re-attach) builds
     * fresh ones.
     */
    public void dispose() {
        if (mInkCanvas != null) {
            mInkCanvas.dispose();
            mInkCanvas = null;
        }

        if (mInkBrowser != null) {
            mInkBrowser.dispose();
            mInkBrowser = null;
        }
    }

    public Ink getInk() {
        return mInkBrowser == null ? null : mInkBrowser.getInk();
    }

    /**
     * Lazily creates a default attribute set, but only setupDrawingAttributes attaches the monitor
     * that pushes changes into the editor; init reuses this instance if it already exists.
     */
    public DrawingAttributes getDrawingAttributes() {
        if (mDrawingAttributes == null) {
            mDrawingAttributes = new DrawingAttributesImpl();
        }
        return mDrawingAttributes;
    }

    /**
     * The monitor can only be installed once the canvas exists; before that the value is just
     * stored and init wires it up. setupDrawingAttributes casts it to DrawingAttributesImpl, so
     * other implementations fail once a canvas is present.
     */
    public void setDrawingAttributes(DrawingAttributes da) {
        this.mDrawingAttributes = da;
        if (mInkCanvas != null) {
            setupDrawingAttributes();
        }
    }

    /**
     * Turning writing off also ends any edit in progress, so a half-edited shape is not left open
     * while input is blocked.
     */
    public void enableWritting(boolean flag) {
        if (mInkCanvas != null) {
            SelectionFilter sf = mInkCanvas.getSelection().getSelectionFilter();
            sf.setWritable(flag);
            if (!flag) {
                endEdit();
            }
        }
    }

    public boolean allowWritting() {
        boolean ret = false;
        if (mInkCanvas != null) {
            SelectionFilter sf = mInkCanvas.getSelection().getSelectionFilter();
            ret = sf.isWritable();
        }
        return ret;
    }

    /**
     * Load a ink to pennable view
     * 
     * @param in
     */
    public void setInk(Ink in) {
        if (mInkBrowser == null) {
            init(); // will auto attach a new browser
        }
        mInkBrowser.setInk(in);
    }

    /**
     * Needs a browser, so it must be called after init and before dispose.
     */
    public Renderer getRenderer() {
        return mInkBrowser.getRenderer();
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public interface OnModifiedListener {
        void onModifeidChanged();
    }

    public HandwritingEventListener getHandwritingEventListener() {
        return mHandwritingEventListener;
    }

    /**
     * 设置笔迹状态监听器
     * 
     * @param l
     *            监听器接口
     */
    public void setHandwritingEventListener(HandwritingEventListener l) {
        if (mHandwritingEventListener != l) {
            mHandwritingEventListener = l;
            if (mInkCanvas != null) {
                mInkCanvas.getInkContext().setHandwritingEventListener(l);
            }
        }
    }

    /**
     * Instead of replacing, each listener goes into one of two slots of a shared wrapper, so a
     * SelectionListener and one other hover listener can both receive events.
     */
    @Override
    public void setOnHoverListener(View.OnHoverListener l) {
        if (onHoverListenerWrapper == null) {
            onHoverListenerWrapper = new OnHoverListenerWrapper();
            onHoverListenerWrapper.addOnHoverListener(l);
            super.setOnHoverListener(onHoverListenerWrapper);
        } else {
            onHoverListenerWrapper.addOnHoverListener(l);
        }
    }

    public void setOnSizeChangeListener(OnSizeChangedListener l) {
        mOnSizeChangedListener = l;
    }

    public void setOnModifiedListener(OnModifiedListener ls) {
        this.mOnModifiedListener = ls;
    }

    /**
     * Paints the browser content first, then the canvas layer on top, but only when the canvas
     * reports it needs painting.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mInkBrowser != null) {
            mInkBrowser.draw(canvas);
        }

        if (mInkCanvas != null && mInkCanvas.needPaint()) {
            Canvas tempCanvas = null;

            // The offscreen path is taken only in Cache mode on a hardware-accelerated canvas once
            // a non-empty viewport has been computed; until the first layout callback the viewport
            // is empty and painting goes straight to the view canvas.
            if(mDrawMode == DrawMode.Cache){
                if (canvas.isHardwareAccelerated() && !mViewport.isEmpty()) {
                    tempCanvas = mTempCache.prepareTempBitmap(mViewport.width(), mViewport.height());
                }
            }

            // If the cache could not supply a canvas, painting falls back to drawing straight into
            // the view canvas.
            if (tempCanvas != null) {
                tempCanvas.save();

                // Shifts view coordinates into bitmap coordinates: with a viewport of
                // (0,500)-(1080,1700) the bitmap is 1080x1200, and a point at view y=600 lands at
                // bitmap y=100.
                tempCanvas.translate(-mViewport.left, -mViewport.top);
                // Clears leftovers from the previous frame, since the same bitmap is reused.
                tempCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

                mInkCanvas.paintComponent(tempCanvas);

                tempCanvas.restore();

                canvas.save();
                // Places the bitmap back at the viewport offset, so bitmap y=100 is drawn at view
                // y=500+100=600.
                canvas.translate(mViewport.left, mViewport.top);
                canvas.drawBitmap(mTempCache.getTempBitmap(),0,0,null);
                canvas.restore();

            } else {
                mInkCanvas.paintComponent(canvas);
            }
        }
    }

    /**
     * When false, both saving and restoring skip the SavedState wrapper.
     */
    protected boolean mSaveState = true;

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the super state in a SavedState only when there is a non-empty ink; otherwise the
        // plain super state is returned.
        Parcelable p = super.onSaveInstanceState();
        if (mSaveState && mInkBrowser != null) {
            InkObject ink = mInkBrowser.getInk();
            if (ink != null && !ink.isEmpty()) {
                SavedState ss = new SavedState(p);
                Log.i(TAG, "onSaveInstanceState()");
                p = ss;
            }
        }
        return p;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only the super state inside a SavedState is passed on; its own buffers are not read
        // here.
        if (state instanceof SavedState && mSaveState) {
            Log.i(TAG, "onRestoreInstanceState()");
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Only true is forwarded; passing false leaves the ink's setting unchanged. The ink is cast to
     * InkObject.
     */
    public void setStoreSupported(boolean supported) {
        if (supported) {
            InkObject inkObject = (InkObject) getInk();
            if (inkObject != null) {
                inkObject.setStoreSupported(true);
            }
        }
    }

    /**
     * This and the following undo/redo methods need a live canvas, i.e. a call between init and
     * dispose.
     */
    public boolean canRedo() {
        return mInkCanvas.getUndoRedo().canRedo();
    }

    public boolean canUndo() {
        return mInkCanvas.getUndoRedo().canUndo();
    }

    /**
     * The onRedo hook runs after the action, so subclasses see the updated state.
     */
    public void redo() {
        mInkCanvas.getUndoRedo().redoLastAction();
        onRedo();
    }

    public void undo() {
        mInkCanvas.getUndoRedo().undoLastAction();
        onUndo();
    }

    /**
     * Parcel layout: the super state, then the data length and bytes; only when that length is
     * above zero do an image length with its bytes and a text length with its string follow.
     * Reading mirrors this exactly, so the two methods must change together.
     */
    public static class SavedState extends BaseSavedState {

        byte[] datas = null;
        byte[] imageBuffer = null;
        String textBuffer = null;

        /**
         * A data length of zero or less stops reading after that int, matching writeToParcel,
         * which writes nothing more in that case.
         */
        private SavedState(Parcel in) {
            super(in);
            Log.i(TAG, "SavedState()");
            int len = in.readInt();
            if (len > 0) {
                datas = new byte[len];
                in.readByteArray(datas);

                int imageBufferLength = in.readInt();
                if (imageBufferLength > 0) {
                    imageBuffer = new byte[imageBufferLength];
                    in.readByteArray(imageBuffer);
                }

                // The text length is only tested for being positive; the string itself is read
                // with readString.
                int textBufferLength = in.readInt();
                if (textBufferLength > 0) {
                    textBuffer = in.readString();
                }
            }
        }

        SavedState(Parcelable parcelable) {
            super(parcelable);

        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            int dataLength = datas == null ? 0 : datas.length;
            out.writeInt(dataLength);
            if (dataLength > 0) {
                out.writeByteArray(datas, 0, datas.length);

                int imageBufferLength = imageBuffer == null ? 0 : imageBuffer.length;
                out.writeInt(imageBufferLength);
                if (imageBufferLength > 0) {
                    out.writeByteArray(imageBuffer, 0, imageBufferLength);
                }

                // The character count is written only as a presence marker ahead of the string.
                int textBufferLength = textBuffer == null ? 0 : textBuffer.length();
                out.writeInt(textBufferLength);
                if (textBufferLength > 0) {
                    out.writeString(textBuffer);
                }
            }
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };

    }

    /**
     * The first layout that changes bounds creates an empty document the size of the view if the
     * browser has none, e.g. left=0, right=1080 gives a width of 1080.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && mInkBrowser != null) {
            if (!mInkBrowser.isReady()) {
                mInkBrowser.newDocument(right - left, bottom - top);
            }
        }
    }

    /**
     * Returning true for every drawable lets invalidations from any drawable trigger a redraw of
     * this view.
     */
    protected boolean verifyDrawable(Drawable who) {
        return true;
    }

    /**
     * Keeps the canvas size in step with the view before notifying the external listener.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mInkCanvas != null) {
            mInkCanvas.setCanvasSize(w, h);
        }
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    /**
     * Visible part of this view in its own coordinates, refreshed by calcViewport and read by
     * onDraw.
     */
    private Rect mViewport = new Rect();

    public void updateLayout() {
    }



    /**
     * Registers each observer listener only once, guarded by null checks, so repeated attaches do
     * not stack duplicates.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        init();
        ViewTreeObserver vo = getViewTreeObserver();
        if (mGlobalLayoutListener == null) {
            mGlobalLayoutListener = new InnerGlobalLayoutListener();
            vo.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
        if(mScrollChangedListener == null){
            mScrollChangedListener = new InnerScrollChangedListener();
            vo.addOnScrollChangedListener(mScrollChangedListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Listeners are removed before dispose so no layout or scroll callback reaches a disposed
        // browser.
        ViewTreeObserver vo = getViewTreeObserver();
        if (mGlobalLayoutListener != null) {
            vo.removeGlobalOnLayoutListener(mGlobalLayoutListener);
            mGlobalLayoutListener = null;
        }
        if(mScrollChangedListener != null){
            vo.removeOnScrollChangedListener(mScrollChangedListener);
            mScrollChangedListener = null;
        }

        dispose();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private InnerGlobalLayoutListener mGlobalLayoutListener = null;
    private InnerScrollChangedListener mScrollChangedListener = null;

    private class InnerGlobalLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Skipped while the view is not shown, so a hidden view keeps its last viewport.
            if(PennableLayout.this.isShown()){
                calcViewport();
            }
        }

    }

    private class InnerScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {
        @Override
        public void onScrollChanged() {
            if(PennableLayout.this.isShown()) {
                calcViewport();
            }
        }
    }


    /**
     * Takes the visible rectangle, hands it to the browser and requests a redraw so onDraw uses
     * the new bounds.
     */
    private void calcViewport() {
        if (mInkBrowser != null) {
            getLocalVisibleRect(mViewport);
            mInkBrowser.setViewport(mViewport);
            invalidate();
        }
    }

    public InkBrowser getBrowser() {
        return mInkBrowser;
    }

    /**
     * Bridges browser events into this layout and its canvas.
     */
    private InkBrowserListener mInkBrowserListener = new InkBrowserListener() {

        @Override
        public void onRendererChange(InkBrowser browser, RendererImpl oldRenderer,
                RendererImpl newRenderer) {
        }

        @Override
        public void invalidate(RectF dirty) {
            // Rounds the dirty float rectangle outward to whole pixels, e.g. (1.2, 3.7, 10.1,
            // 20.0) becomes (1, 3, 11, 20), so no partly covered pixel is missed.
            Rect rect = new Rect();
            dirty.roundOut(rect);
            PennableLayout.this.invalidate(rect);
        }

        @Override
        public void onInkChange(InkBrowser browser, InkObject old, InkObject ink) {
            mInkCanvas.updateInk();
            if (old != null) {
                old.setUpdator(null);
            }
            ink.setUpdator(mUndoRedoUpdator);
            onNewInk(ink);
        }

        // After a renderer change the canvas view matrix and the selection handles are
        // recalculated to match.
        @Override
        public void onRendererModified(InkBrowser browser) {
            mInkCanvas.updateViewMatrix();
            mInkCanvas.getSelection().refreshSelection(true);
        }

    };

    /**
     * Turns ink change reports into undoable actions on the canvas's undo/redo stack.
     */
    private InkObject.Updator mUndoRedoUpdator = new InkObject.Updator() {

        @Override
        public void addNodes(InkObject ink, Collection<GraphicsNode> nodes) {
            if (nodes.size() > 0) {
                // Works on a copy of the reported nodes, so the undo closures keep their own list.
                final ArrayList<GraphicsNode> items = new ArrayList<GraphicsNode>(nodes);
                // Only a single added node is considered for automatic selection, and only when it
                // is editable.
                if (items.size() == 1) {
                    GraphicsNode node = items.get(0);
                    if (node.isEditable()) {
                        // select a single newly added node of type 2 or 3
                        switch (node.getNodeType()) {
                        case 2:
                        case 3:
                            mInkCanvas.getSelection().handleSelection(node, false, true);
                            mInkCanvas.getSelection().refreshSelection(true);
                            break;
                        default:
                            break;
                        }
                    }
                }
                // Redo reapplies code 1 and undo applies code 3 to the same nodes; removeNodes
                // uses these two codes the other way round.
                final Runnable executeRun = new Runnable() {
                    @Override
                    public void run() {
                        mInkCanvas.getInk().updateShapeNodes(items, 1);
                    }
                };

                final Runnable undoRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mInkCanvas.getInk().updateShapeNodes(items, 3);
                    }
                };
                HashSet<GraphicsNode> nodeCollection = new HashSet<GraphicsNode>(items);
                UndoRedoAction action = ShapeToolkit.getUndoRedoAction("", executeRun,
                        undoRunnable, nodeCollection);
                // Each report becomes its own one-action list on the undo stack.
                UndoRedoActionList actionList = new UndoRedoActionList("", false);
                actionList.add(action);
                mInkCanvas.getUndoRedo().addActionList(actionList, false);
            }
        }

        @Override
        public void removeNodes(InkObject ink, Collection<GraphicsNode> nodes) {
            if (nodes.size() > 0) {
                final ArrayList<GraphicsNode> items = new ArrayList<GraphicsNode>(nodes);
                final Runnable executeRun = new Runnable() {
                    @Override
                    public void run() {
                        mInkCanvas.getInk().updateShapeNodes(items, 3);
                    }
                };

                final Runnable undoRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mInkCanvas.getInk().updateShapeNodes(items, 1);
                    }
                };
                HashSet<GraphicsNode> nodeCollection = new HashSet<GraphicsNode>(items);
                UndoRedoAction action = ShapeToolkit.getUndoRedoAction("", executeRun,
                        undoRunnable, nodeCollection);
                UndoRedoActionList actionList = new UndoRedoActionList("", false);
                actionList.add(action);
                mInkCanvas.getUndoRedo().addActionList(actionList, false);
            }
        }

        // Ends any open edit before wiping the ink's nodes, then drops the undo history since
        // earlier actions refer to removed nodes.
        @Override
        public void clear(InkObject ink) {
            endEdit();
            ink.updateShapeNodes(null, 0, true);
            mInkCanvas.getUndoRedo().reset();
            onClearInk(ink);
        }

        @Override
        public void onLoad(InkObject ink) {
            onNewInk(ink);
        }
    };

    /**
     * A new or reloaded ink starts with an empty undo history and no leftover canvas components.
     */
    protected void onNewInk(InkObject in) {
        if (mInkCanvas != null) {
            mInkCanvas.getUndoRedo().reset();
            mInkCanvas.clear(); // clear all components
        }
    }

    protected void onClearInk(InkObject ink) {
    }

    protected void onUndo() {
    }

    protected void onRedo() {
    }

    protected InkBrowser createEmptyBrowser() {
        return new InkBrowser();
    }

    /**
     * Unhooks the previous browser so it no longer calls into this layout, then hooks the new one
     * and asks it for an update.
     */
    protected void attachBrowser(InkBrowser browser) {
        if (mInkBrowser != null) {
            mInkBrowser.setInkBrowserListener(null);
        }
        mInkBrowser = browser;
        mInkBrowser.setInkBrowserListener(mInkBrowserListener);
        mInkBrowser.fireUpdate();
    }

    public void fireModifiedChange() {
        if (mOnModifiedListener != null) {
            mOnModifiedListener.onModifeidChanged();
        }
    }

    /**
     * Does nothing unless the canvas, its context and its browser are all ready; otherwise the
     * current drawing shape's edit is reset.
     */
    public void endEdit() {
        if (mInkCanvas != null && mInkCanvas.getInkContext() != null && mInkCanvas.getSvgBrowser().isReady()) {
            mInkCanvas
                    .getInkContext()
                    .getSelectionManager()
                    .getDrawingShape()
                    .resetEdit();
        }
    }

    /**
     * Keeps at most two hover listeners: SelectionListener instances go to the first slot,
     * anything else (including null) to the second, and a new one replaces the old in its slot.
     */
    static class OnHoverListenerWrapper implements View.OnHoverListener {
        View.OnHoverListener listener1 = null;
        View.OnHoverListener listener2 = null;

        @Override
        public boolean onHover(View v, MotionEvent event) {
            // Both listeners always run, even if the first consumes the event; the result is true
            // if either returned true.
            boolean ret = false;
            if (listener1 != null) {
                ret = listener1.onHover(v, event);
            }
            if (listener2 != null) {
                ret |= listener2.onHover(v, event);
            }
            return ret;
        }

        public void addOnHoverListener(View.OnHoverListener l) {
            if (l instanceof SelectionListener) {
                listener1 = l;
            } else {
                listener2 = l;
            }
        }

    }

    public InkCanvas getInkCanvas() {
        return mInkCanvas;
    }

    /**
     * Searches the registered shape modules for an exact class match, so subclasses do not count;
     * returns null if none matches or there is no canvas or context.
     */
    AbstractShape getSupportedShape(SupportedShape shapeType) {
        if (mInkCanvas != null && mInkCanvas.getInkContext() != null) {
            Set<AbstractShape> set = mInkCanvas.getInkContext().getShapeModules();
            Iterator<AbstractShape> it = set.iterator();
            while (it.hasNext()) {
                AbstractShape shape = it.next();
                if (shape.getClass().equals(shapeType.getShapeClass())) {
                    return shape;
                }
            }
        }
        return null;
    }

    enum SupportedShape {
        Stroke(StrokeShape.class), TextBox(TextBoxShape.class), Image(
                ImageShape.class);

        private Class mCls = null;

        SupportedShape(Class cls) {
            this.mCls = cls;
        }

        public Class getShapeClass() {
            return this.mCls;
        }
    }

    /**
     * Creates default attributes if needed and installs a monitor that pushes color and width
     * changes into the editor; pen tip, flags and height changes are ignored.
     */
    protected DrawingAttributes setupDrawingAttributes() {
        if (mDrawingAttributes == null) {
            mDrawingAttributes = new DrawingAttributesImpl();
        }
        DrawingAttributesImpl da = (DrawingAttributesImpl) mDrawingAttributes;
        da.setMonitor(new DrawingAttributesImpl.Monitor() {
            // The context is captured once when the monitor is built, so the canvas must already
            // exist at this point.
            InkContext mContext = mInkCanvas.getInkContext();

            @Override
            public void onColorChanged(int color) {
                // Colour changes apply only to the "StrokeShape" entry.
                mContext.getColorManager().setShapeColor("StrokeShape", color);
            }

            @Override
            public void onPenTipChanged(int tip) {
            }

            @Override
            public void onFlagsChanged(int flags) {
            }

            @Override
            public void onWidthChanged(float width) {
                mContext.getOptionsManager().setSrokeWidth(width);

            }

            @Override
            public void onHeightChanged(float height) {
            }
        });
        return da;
    }

    /**
     * Cache paints the canvas layer through the offscreen bitmap when possible; NoCache always
     * paints straight into the view canvas.
     */
    public static enum DrawMode{
        Cache,
        NoCache
    }
}
