/*
 * Holds a handwriting document as a graphics tree (RootGraphicsNode), built from a parsed Document
 * through a BridgeContext and GVTBuilder, and offers stroke queries, serialization, bitmap and
 * text export, and merging of other inks. Edits go through an Updator, whose default routes add,
 * remove and clear to updateShapeNodes. That method applies each node's status to the tree through
 * the private updateShapeNode, marks the ink modified and fires StrokesEventListener callbacks.
 * Loading parses data, rebuilds the tree between GVTSwitchListener start and complete calls,
 * renumbers stroke ids, then calls Updator.onLoad. Most tree access locks on the instance, and
 * dispose drops the context, builders and tree.
 */
package com.elnovex.pennable.content.ink.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Layout;

import com.elnovex.dom.Document;
import com.elnovex.pennable.content.ink.Ink;
import com.elnovex.pennable.content.ink.InkEx;
import com.elnovex.pennable.content.ink.Stroke;
import com.elnovex.pennable.content.ink.Strokes;
import com.elnovex.pennable.content.ink.StrokesEventListener;
import com.elnovex.pennable.content.ink.StrokesGroup;
import com.elnovex.util.Helper;
import com.elnovex.util.LayoutUtil;
import com.elnovex.util.NotImplementedException;
import com.elnovex.util.eoxml.EoxmlReader;
import com.elnovex.util.eoxml.EoxmlWriter;
import com.elnovex.utils.latest.Log;
import com.elnovex.widget.inkBrowser.bridge.BridgeContext;
import com.elnovex.widget.inkBrowser.bridge.GVTBuilder;
import com.elnovex.widget.inkBrowser.bridge.InkBridgeExtension;
import com.elnovex.widget.inkBrowser.dom.DocumentBuilder;
import com.elnovex.widget.inkBrowser.gvt.CanvasGraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.CompositeGraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.ImageNode;
import com.elnovex.widget.inkBrowser.gvt.PageNode;
import com.elnovex.widget.inkBrowser.gvt.RootGraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.SpannedTextNode;
import com.elnovex.widget.inkBrowser.gvt.StrokeNode;
import com.elnovex.widget.inkBrowser.gvt.TextBoxNode;
import com.elnovex.widget.inkBrowser.gvt.TextLayerNode;
import com.elnovex.widget.inkBrowser.hand.HandDocumentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;

import org.xml.sax.SAXException;

/**
 * 手写对象。
 * <p>
 * 该对象负责管理手写数据。
 * <p>
 * 如果是通过加载数据创建的，那么在使用完毕后请调用 {@link #dispose()} 以释放数据
 */
public class InkObject implements InkEx {
    /**
     * Action codes for updateShapeNodes and fireStrokesEvent. CLEAR_ALL_ACTION is turned into
     * DELETE_ACTION before events fire, so a listener only ever sees add, modify or delete.
     */
    public static final int CLEAR_ALL_ACTION = 0;
    public static final int ADD_ACTION = 1;
    public static final int MODIFIED_ACTION = 2;
    public static final int DELETE_ACTION = 3;
    
    /**
     * 数据刷新器。数据的加载和修改将触发刷新事件，由刷新器进行具体的刷新。
     * <br>
     * 调用者可以指定数据的刷新器以完成自定义的刷新。
     */
    public final Updator myUpdator = new Updator() {
        // The default updator applies each request at once with events turned on. A custom Updator
        // set through setUpdator can queue or reroute these calls instead.
        @Override
        public void addNodes(InkObject ink, Collection<GraphicsNode> nodes) {
            // Passing true makes updateShapeNodes report the added strokes to the
            // StrokesEventListener.
            ink.updateShapeNodes(nodes, ADD_ACTION, true);
        }
        
        @Override
        public void removeNodes(InkObject ink, Collection<GraphicsNode> nodes) {
            ink.updateShapeNodes(nodes, DELETE_ACTION, true);
        }
        
        @Override
        public void clear(InkObject ink) {
            // A null collection is allowed here because updateShapeNodes skips its non-empty check
            // for CLEAR_ALL_ACTION.
            ink.updateShapeNodes(null, CLEAR_ALL_ACTION, true);
        }
        
        @Override
        public void onLoad(InkObject ink) {
            // do nothing
        }
    };
    
    /**
     * Each callback receives the ink, so one Updator instance can serve several InkObjects. The
     * public editing methods (insert, delete, clear) call through this interface rather than
     * editing the tree themselves.
     */
    public static interface Updator {
        void onLoad(InkObject ink);
        
        void addNodes(InkObject ink, Collection<GraphicsNode> nodes);
        
        void removeNodes(InkObject ink, Collection<GraphicsNode> nodes);
        
        void clear(InkObject ink);
        
    }
    
    /**
     * Falls back to myUpdator whenever no custom updator is set, so setUpdator(null) restores the
     * default behaviour.
     */
    public Updator getUpdator() {
        return currentUpdator == null ? myUpdator : currentUpdator;
        
    }
    
    /**
     * Takes the same instance lock that load, parse and clear hold, so an updator is not swapped
     * while those are running.
     */
    public void setUpdator(Updator updator) {
        synchronized (this) {
            currentUpdator = updator;
        }
    }
    
    private Updator currentUpdator = null;
    
    /**
     * Notified around every replacement of mGVTTree in setDocument, newDocument and both parse
     * paths. Listeners can use the started and completed calls to stop and resume work on the old
     * tree.
     */
    public static interface GVTSwitchListener {
        void onSwitchStarted();
        
        void onSwitchCompleted();
        
    }
    
    /**
     * Created on the first addGVTSwitchListener call; while null, the notify methods do nothing.
     */
    private List<GVTSwitchListener> mTreeSwitchListeners = null;
    
    private void onGVTSwitchStarted() {
        if (mTreeSwitchListeners != null) {
            Iterator<GVTSwitchListener> iter = mTreeSwitchListeners.iterator();
            while (iter.hasNext()) {
                iter.next().onSwitchStarted();
            }
        }
    }
    
    private void onGVTSwitchCompleted() {
        if (mTreeSwitchListeners != null) {
            Iterator<GVTSwitchListener> iter = mTreeSwitchListeners.iterator();
            while (iter.hasNext()) {
                iter.next().onSwitchCompleted();
            }
        }
    }
    
    public void addGVTSwitchListener(GVTSwitchListener l) {
        if (mTreeSwitchListeners == null) {
            mTreeSwitchListeners = new ArrayList<GVTSwitchListener>();
        }
        mTreeSwitchListeners.add(l);
    }
    
    public void removeGVTSwitchListener(GVTSwitchListener l) {
        if (mTreeSwitchListeners != null) {
            mTreeSwitchListeners.remove(l);
        }
    }
    
    /**
     * All setup is in init, so a fresh object already holds an empty 0×0 document and is ready for
     * drawing or loading.
     */
    public InkObject() {
        init();
    }
    
    /**
     * Creates a writable bridge context bound to this ink, clears the modified flag and builds an
     * empty document. On the first call there is no tree yet, so setEmptyDocument builds it 0×0; a
     * later call keeps the current document size.
     */
    public void init() {
        mBuilder = new GVTBuilder();
        mBridgeContext = new BridgeContext();
        mBridgeContext.setReadOnly(false);
        mBridgeContext.setBridgeExtension(new InkBridgeExtension());
        mBridgeContext.setInk(this);
        
        modified = false;
        setEmptyDocument();
    }
    
    // 记录当前手写内容的的图形树，为null表示手写内容还没有构建完成。
    protected RootGraphicsNode mGVTTree;

    // 每个文档唯一的图形树构建上下文环境，但可能被废除。
    protected BridgeContext mBridgeContext;

    // 每个文档唯一的图形树构建工厂，一直有效的。
    protected GVTBuilder mBuilder;

    /**
     * 返回该文档的图形树。
     * 
     * @return 图形树的根节点。该节点是 GraphicsNode 类型的子类。
     */
    public RootGraphicsNode getGVTTree() {
        return mGVTTree;
    }

    public BridgeContext getBridgeContext() {
        return mBridgeContext;
    }

    /**
     * Returns null after dispose, because the bridge context has been dropped.
     */
    public TextLayerNode getTextLayerNode() {
        return mBridgeContext != null ? mBridgeContext.getTextLayerNode() : null;
    }

    public void setTextLayerNode(TextLayerNode layerNode) {
        if (mBridgeContext != null) {
            mBridgeContext.setTextLayerNode(layerNode);
        }
    }
    
    // --------------------------------------------------------------------------------
    // InkEx 接口实现。
    // --------------------------------------------------------------------------------
    
    private StrokesEventListener mStrokesEventListener;
    
    @Override
    public void addStrokesAtRect(Strokes strokes, RectF destRect) {
        throw new NotImplementedException();
    }
    
    @Override
    public Strokes createStrokes() {
        return new StrokesImpl(this);
    }
    
    /**
     * Scans every stroke in the context and keeps those whose id appears in strokeIds. The result
     * follows tree order, not the order of strokeIds; for example, ids {5, 2} over strokes with
     * ids 2 then 5 give [2, 5]. Unknown ids are skipped, a repeated id still adds its stroke once,
     * and null is returned after dispose.
     */
    @Override
    public Strokes createStrokes(int[] strokeIds) {
        if (mBridgeContext == null) {
            return null;
        }
        ArrayList<Stroke> lists = new ArrayList<Stroke>();
        synchronized (this) {
            for (Stroke stk : mBridgeContext.getAllStrokeNodes()) {
                int id = stk.getId();
                for (int i = 0; i < strokeIds.length; i++) {
                    if (id == strokeIds[i]) {
                        lists.add(stk);
                        break;
                    }
                }
            }
        }
        StrokesImpl retStrokes = new StrokesImpl(this, lists);
        return retStrokes;
    }
    
    @Override
    public void deleteStroke(Stroke stroke) {
        // mBufferNodes is a shared scratch list; it is cleared first so only this stroke is passed
        // to the updator.
        mBufferNodes.clear();
        mBufferNodes.add((GraphicsNode) stroke);
        getUpdator().removeNodes(this, mBufferNodes);
    }
    
    @Override
    public void deleteStrokes() {
        // getStrokes returns null until the tree is ready, and in that case nothing is deleted.
        Strokes strokes = getStrokes();
        if (strokes != null) {
            deleteStrokes(strokes);
        }
    }
    
    @Override
    public List<float[]> getAllStrokePoints() {
        // Each stroke's point array is mapped in place into global coordinates by its global
        // transform, when it has one. For example, a translate of (10, 0) turns a point (1, 2)
        // into (11, 2).
        ArrayList<Stroke> strokeList = mBridgeContext.getAllStrokeNodes();
        ArrayList<float[]> ret = new ArrayList<float[]>();
        for (Stroke stk : strokeList) {
            StrokeImpl impl = (StrokeImpl) stk;
            float[] points = impl.getPoints();
            Matrix m = impl.getGlobalTransform(false);
            if (m != null) {
                m.mapPoints(points);
            }
            ret.add(points);
        }
        return ret;
    }
    
    @Override
    public void deleteStrokes(Strokes strokes) {
        // Builds a fresh list rather than reusing mBufferNodes, then hands every stroke to the
        // updator for removal at once.
        ArrayList<GraphicsNode> nodes = new ArrayList<GraphicsNode>();
        for (Stroke stroke : strokes.getStrokeData()) {
            nodes.add((GraphicsNode) stroke);
        }
        getUpdator().removeNodes(this, nodes);
    }
    
    // GraphicsNodeTree 的包围盒。
    @Override
    public RectF getBoundingBox() {
        // Reads the tree's global bounds under the lock. When there is no tree or no bounds it
        // returns an empty RectF rather than null, so exportBitmap and addContentAtRect always
        // receive a rectangle.
        RectF bounds = null;
        synchronized (this) {
            if (mGVTTree != null) {
                bounds = mGVTTree.getGlobalBounds();
            }
        }
        return (bounds != null ? bounds : new RectF());
    }
    
    // 析构。
    @Override
    protected void finalize() throws Throwable {
        // Releases the ink data when the object is garbage collected, then runs the superclass
        // finalizer.
        dispose();
        super.finalize();
    }
    
    @Override
    public void dispose() {
        // Resets and drops the bridge context, builders, tree and current page, and empties the
        // buffers and merged-ink list. Afterwards isReady is false, getBoundingBox returns an
        // empty rect and newDocument does nothing, because mBuilder is null.
        synchronized (this) {
            if (mBridgeContext != null) {
                mBridgeContext.reset();
                mBridgeContext = null;
            }
            mDocumentBuilder = null;
            mBuilder = null;
            mGVTTree = null;
            mCurrentPageNode = null;
            mBufferStrokes.getStrokeData().clear();
            mBufferNodes.clear();
            mAddInks.clear();
        }
    }
    
    @Override
    public void setModified(boolean flag) {
        modified = flag;
    }
    
    /**
     * Builds the tree from an already parsed Document between the switch notifications. Unlike
     * parse, it does not renumber stroke ids or call onLoad.
     */
    public void setDocument(Document doc) {
        onGVTSwitchStarted();
        mGVTTree = mBuilder.build(mBridgeContext, doc);
        onGVTSwitchCompleted();
    }
    
    private boolean mStoreSupported = true;
    
    /**
     * Saves the flag and pushes it to every node's notify switch. save(int) refuses to run while
     * the flag is false, and both parse paths reapply it to the nodes of each newly built tree.
     */
    public void setStoreSupported(boolean flag) {
        mStoreSupported = flag;
        if (mBridgeContext != null) {
            Collection<GraphicsNode> nodes = mBridgeContext.getAllGraphicNodes();
            for (GraphicsNode node : nodes) {
                node.setNotifyEnable(flag);
            }
        }
    }
    
    protected boolean modified = false;
    
    @Override
    public boolean isModified() {
        return modified;
    }
    
    @Override
    public boolean isEmpty() {
        // True when there is no tree, no SVG node, or the SVG node has no leaf nodes.
        return mGVTTree == null || mGVTTree.getSVGNode() == null
                || mGVTTree.getSVGNode().countLeafNodes() == 0;
    }
    
    // ------------------------------------------------------------
    // 装入/存入序列化。
    // ------------------------------------------------------------
    
    @Override
    public void load(byte[] data) {
        load(data, null, null);
    }
    
    /**
     * imageBuffer and text are ignored. The data is parsed under the lock, then a null area is
     * passed to invalidate so the tree can repaint in full.
     */
    @Override
    public void load(byte[] data, byte[] imageBuffer, String text) {
        synchronized (this) {
            parse(data);
        }
        invalidate(null);
    }
    
    @Override
    public void load(EoxmlReader reader) throws IOException, SAXException, DataFormatException {
        synchronized (this) {
            parse(reader);
        }
        invalidate(null);
    }
    
    @Override
    public byte[] save() throws IOException {
        // Option bit 0x01 is the only mode save(int) accepts.
        return save(0x01);
    }
    
    @Override
    public byte[] save(int options) throws IOException {
        // Saving is refused while setStoreSupported(false) is in effect.
        if (!mStoreSupported) {
            throw new RuntimeException("mStoreSupported = false, can't save.");
        }
        // Any options value with bit 0x01 clear is rejected; for example, 2 throws and 3 proceeds.
        if ((options & 0x01) != 0x01) {
            throw new NotImplementedException();
        }
        
        synchronized (this) {
            byte[] exportData = serialize();
            return exportData;
        }
    }
    
    @Override
    public void save(EoxmlWriter writer) throws IOException {
        // Writes the bridge context's current document.
        save(writer, mBridgeContext.getDocument());
    }
    
    @Override
    public void save(EoxmlWriter writer, Document document) throws IOException {
        synchronized (this) {
            // Writing is timed and logged at verbose level.
            long startTime = SystemClock.elapsedRealtime();
            getDocumentBuilder().write(writer, document);
            long now = SystemClock.elapsedRealtime();
            Log.v(TAG, "serialize:" + (now - startTime) + "ms");
        }
    }
    
    // ------------------------------------------------------------
    // 输出/导出。
    // ------------------------------------------------------------
    
    @Override
    public String exportSVG() {
        throw new NotImplementedException();
    }
    
    @Override
    public Bitmap exportBitmap() {
        RectF rectF = getBoundingBox();
        return exportBitmap(rectF);
    }
    
    @Override
    public Bitmap exportBitmap(RectF area) {
        return exportBitmap(area, 1, 1);
    }
    
    @Override
    public Bitmap exportBitmap(int width, int height) {
        // Computes the scale that fits the content bounds into the requested size. For example,
        // bounds of 200×100 into 400×400 give scaleX 2 and scaleY 4, and the bitmap becomes
        // 401×401. An empty dimension uses a scale of 1.
        RectF area = getBoundingBox();
        float scaleX = area.width() > 0 ? width / area.width() : 1;
        float scaleY = area.height() > 0 ? height / area.height() : 1;
        return exportBitmap(area, scaleX, scaleY);
    }
    
    // 将内容区域按比例导出为位图。
    @Override
    public Bitmap exportBitmap(RectF area, float scaleX, float scaleY) {
        // The +1 keeps the bitmap at least 1 pixel wide. For example, a width of 200 at scale 2
        // gives round(401) = 401, and an empty area gives a 1×1 bitmap.
        int width = Math.round(area.width() * scaleX + 1);
        int height = Math.round(area.height() * scaleY + 1);
        
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bitMap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitMap);
        // The area is marked for repaint before painting.
        mGVTTree.invalidate(area);
        
        // Above 2048 pixels on either side, the full-size result is still allocated, but the tree
        // is painted through a smaller tile bitmap and copied in piece by piece. A side over 2048
        // starts with a tile of 1024; for example, 5000×1500 uses 1024×1500 tiles at x = 0, 1024,
        // 2048, 3072 and 4096.
        if (width > 2048 || height > 2048) {
            int paintWidth = width;
            int paintHeight = height;
            if (width > 2048) {
                paintWidth = 1024;
            }
            if (height > 2048) {
                paintHeight = 1024;
            }
            while (true) {
                try {
                    Bitmap paintBitmap = Bitmap.createBitmap(paintWidth, paintHeight, config);
                    Canvas canvas2 = new Canvas(paintBitmap);
                    // The tile canvas keeps one base transform that maps area.left and area.top to
                    // its origin at the given scale. Each tile then shifts by -i/scaleX and
                    // -j/scaleY in content units, which is exactly i and j device pixels after
                    // scaling.
                    canvas2.translate(-area.left, -area.top);
                    canvas2.scale(scaleX, scaleY, area.left, area.top); // 设定缩放中心为原始开始范围
                    for (int i = 0; i < width; i += paintWidth) {
                        for (int j = 0; j < height; j += paintHeight) {
                            canvas2.save();
                            canvas2.translate(-i / scaleX, -j / scaleY);
                            synchronized (this) {
                                mGVTTree.paint(canvas2);
                            }
                            
                            // 矩阵操作中加栈操作以防重复变换
                            canvas2.restore();
                            // Copies the tile to its place in the result, then clears it to
                            // transparent so the next tile does not carry old pixels.
                            canvas.drawBitmap(paintBitmap, i, j, null);
                            canvas2.drawColor(0, PorterDuff.Mode.CLEAR);
                        }
                    }
                    return bitMap;
                } catch (OutOfMemoryError oome) {
                    // On OutOfMemoryError, the larger tile side is halved and the whole tiling
                    // restarts from (0, 0); for example, 1024×1500 becomes 1024×750. When both
                    // sides drop below 100, the error is rethrown. Allocating the full result
                    // bitmap is not covered by this retry.
                    if (paintWidth > paintHeight)
                        paintWidth /= 2;
                    else
                        paintHeight /= 2;
                    if (paintWidth < 100 && paintHeight < 100)
                        throw oome;
                }
            }
        }
        
        // Small exports paint directly, using the same translate-then-scale mapping as the tiled
        // path.
        canvas.translate(-area.left, -area.top);
        canvas.scale(scaleX, scaleY, area.left, area.top);
        synchronized (this) {
            mGVTTree.paint(canvas);
        }
        
        return bitMap;
    }
    
    @Override
    public Bitmap exportBitmap(Strokes strokes, int inset) {
        RectF area = strokes.getBoundingBox();
        area.left -= inset;
        area.right += inset;
        area.top -= inset;
        area.bottom += inset;
        int width = Math.round(area.width() + 1);
        int height = Math.round(area.height()) + 1;
        
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bitMap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitMap);
        canvas.translate(-area.left, -area.top);
        List<Stroke> stks = strokes.getStrokeData();
        
        for (Stroke stk : stks) {
            ((StrokeNode) stk).paint(canvas);
        }
        
        return bitMap;
    }
    
    // ------------------------------------------------------------
    // 事件和监听器。
    // ------------------------------------------------------------
    @Override
    public StrokesEventListener getStrokesEventListener() {
        return mStrokesEventListener;
    }
    
    @Override
    public void setStrokesEventListener(StrokesEventListener listener) {
        mStrokesEventListener = listener;
    }
    
    // ------------------------------------------------------------
    // Ink 接口实现。
    // ------------------------------------------------------------
    
    @Override
    public Strokes getStrokes() {
        // Returns null until the tree and its SVG node exist; otherwise it wraps the context's
        // current stroke list.
        StrokesImpl retStrokes = null;
        if (!isReady()) {
            return null;
        }
        ArrayList<Stroke> strokeList = mBridgeContext.getAllStrokeNodes();
        retStrokes = new StrokesImpl(this, strokeList);
        return retStrokes;
    }
    
    @Override
    public StrokesGroup getStrokesStructure() {
    
        throw new NotImplementedException();
    }
    
    @Override
    public String exportText() {
        // Rebuilds plain text from the positions of the text-layer spans, then appends the content
        // of each text box.
        StringBuffer sb = new StringBuffer();
        TextLayerNode tln = getTextLayerNode();
        if (tln != null) {
            PointF prePoint = null;
            float textSize = tln.getFontSize();
            RectF textArea = tln.getPrimitiveBounds();
            for (GraphicsNode gn : tln.getChildren()) {
                if (gn instanceof SpannedTextNode) {
                    SpannedTextNode textNode = (SpannedTextNode) gn;
                    PointF lsp = textNode.getTextStartLeftBottom();
                    // When a span's baseline is not equal to the previous span's end within the
                    // tolerance passed as 2, a line break is added. The previous x is then reset
                    // to the text area's left edge, so the indent is measured from the margin.
                    if (prePoint != null && !Helper.equals(prePoint.y, lsp.y, 2)) {
                        sb.append('\n');
                        prePoint.x = textArea.left;
                    }
                    int space_num = 0;
                    if (prePoint != null) {
                        // The gap is turned into whole spaces of one font size each, with
                        // truncation. For example, a gap of 45 at size 20 gives 2 spaces, and a
                        // negative gap gives none because the loop does not run.
                        space_num = (int) ((lsp.x - prePoint.x) / textSize);
                    }
                    for (int i = 0; i < space_num; i++) {
                        sb.append(' ');
                    }
                    sb.append(textNode.getSpannedText().toString());
                    prePoint = textNode.getTextEndLeftBottom();
                    // Clamps the end x to the text area's left edge, so later gaps are never
                    // measured from left of the margin.
                    prePoint.x = Math.max(prePoint.x, textArea.left);
                }
            }
        }
        // Top-level children of type 2 are text boxes; each one's content is appended after a
        // blank line, following the span text.
        CanvasGraphicsNode gNode = getGVTTree().getSVGNode();
        List<GraphicsNode> childs = gNode.getChildren();
        for (GraphicsNode node : childs) {
            // 类型 2 为文本框节点
            if (node.getNodeType() == 2) {
                TextBoxNode textNode = (TextBoxNode) node;
                sb.append("\n\n" + textNode.getTextContent().mContent);
            }
        }
        return sb.toString();
    }
    
    @Override
    public Ink extractStrokes(Strokes strokes, int options) {
        throw new NotImplementedException();
    }
    
    @Override
    public Ink extractStrokes(RectF rectF, int options) {
        throw new NotImplementedException();
    }
    
    // --------------------------------------------------------------------------------
    // 供子类和内部调用的接口。
    // --------------------------------------------------------------------------------
    
    /**
     * 按指定的宽高重新构建空文档。
     * 
     * @param width 文档宽度
     * @param height 文档高度
     */
    public void newDocument(float width, float height) {
        // Does nothing after dispose, because mBuilder is null then. Otherwise it builds a blank
        // tree of the given size from a new Document, under the lock and between the switch
        // notifications.
        if (mBuilder != null) {
            synchronized (this) {
                DocumentBuilder documentBuilder = getDocumentBuilder();
                Document doc = documentBuilder.newDocument();
                onGVTSwitchStarted();
                mGVTTree = mBuilder.buildBlank(mBridgeContext, doc, width, height);
                onGVTSwitchCompleted();
            }
        }
    }
    
    /**
     * 设置文档的区域。
     * 
     * @param r
     */
    @Override
    public void setDocumentRectF(RectF r) {
        synchronized (this) {
            if (mGVTTree != null) {
                // Ignored when there is no tree yet.
                mGVTTree.getSVGNode().setDocumentRect(r);
            }
        }
    }
    
    /**
     * 得到文档的区域。
     * 
     * @return 文档的区域
     */
    @Override
    public RectF getDocumentRectF() {
        return mGVTTree != null ? mGVTTree.getSVGNode().getDocumentRect() : null;
    }
    
    /**
     * 从 EOXmlReader 中解析手写数据，已保存的原始手写数据将被清除。解析异常时不抛出，改为构建空文档。
     * 
     * @param reader 已保存的手写数据
     */
    public void parse(EoxmlReader reader) throws IOException, SAXException, DataFormatException {
        // With exception set to false, only SAXException is caught and replaced by an empty
        // document; IOException and DataFormatException from the reader still propagate.
        parse(reader, false);
    }
    
    /**
     * 解析手写数据，已保存的原始手写数据将被清除。
     * <p>
     * 与 {@link #parse(byte[])} 区别在于, 该方法会向上抛出解析异常
     * 
     * @param reader 已保存的手写数据
     * @param exception 指定解析发生异常时，是否要抛出, 默认将捕获异常做相关处理
     */
    public void parse(EoxmlReader reader, boolean exception) throws IOException, SAXException,
            DataFormatException {
        // A null reader fails at once, before the lock is taken or the tree is touched.
        if (reader == null) {
            throw new NullPointerException();
        }
        Document doc = null;
        synchronized (this) {
            long startTime = SystemClock.elapsedRealtime();
            DocumentBuilder documentBuilder = getDocumentBuilder();
            try {
                doc = (Document) documentBuilder.parse(reader);
            } catch (SAXException e) {
                e.printStackTrace();
                if (exception) {
                    throw e;
                }
            }
            // An empty Document is used when parsing failed without throwing, so a tree is always
            // built.
            if (doc == null) {
                doc = documentBuilder.newDocument();
            }
            onGVTSwitchStarted();
            mGVTTree = mBuilder.build(mBridgeContext, doc);
            onGVTSwitchCompleted();
            if (mBridgeContext != null) {
                // Nodes of the new tree have not received the current store flag yet, so it is
                // applied to them here.
                setStoreSupported(mStoreSupported);
            }
            long now = SystemClock.elapsedRealtime();
            Log.v(TAG, "parse: " + (now - startTime) + "ms");
        }
        // After the lock is released, stroke ids are renumbered and then onLoad is called; the
        // default updator's onLoad does nothing.
        UpdateMaxStrokeID();
        getUpdator().onLoad(this);
    }
    
    /**
     * 解析手写数据，已保存的原始手写数据将被清除。解析失败时构建空文档。
     * 
     * @param buffer 已保存的手写数据
     */
    public void parse(byte[] buffer) {
        // Unlike the reader overload, all three checked parse exceptions are caught here and
        // replaced by an empty document, so bad data leaves an empty but usable ink.
        if (buffer == null) {
            throw new NullPointerException();
        }
        Document doc = null;
        synchronized (this) {
            long startTime = SystemClock.elapsedRealtime();
            DocumentBuilder documentBuilder = getDocumentBuilder();
            try {
                doc = documentBuilder.parse(buffer);
            } catch (SAXException e) {
                e.printStackTrace();
                doc = documentBuilder.newDocument();
            } catch (IOException e) {
                e.printStackTrace();
                doc = documentBuilder.newDocument();
            } catch (DataFormatException e) {
                e.printStackTrace();
                doc = documentBuilder.newDocument();
            }
            onGVTSwitchStarted();
            mGVTTree = mBuilder.build(mBridgeContext, doc);
            onGVTSwitchCompleted();
            if (mBridgeContext != null) {
                setStoreSupported(mStoreSupported);
            }
            long now = SystemClock.elapsedRealtime();
            Log.v(TAG, "parse: " + (now - startTime) + "ms");
        }
        UpdateMaxStrokeID();
        getUpdator().onLoad(this);
    }
    
    /**
     * Takes no lock of its own; save(int) calls it while holding the instance lock.
     */
    public byte[] serialize() throws IOException {
        long startTime = SystemClock.elapsedRealtime();
        DocumentBuilder documentBuilder = getDocumentBuilder();
        Document doc = mBridgeContext.getDocument();
        byte[] buffer = documentBuilder.write(doc);
        long now = SystemClock.elapsedRealtime();
        Log.v(TAG, "serialize:" + (now - startTime) + "ms");
        return buffer;
    }
    
    /**
     * Most operations that walk the tree need it and its SVG node to exist.
     */
    public boolean isReady() {
        return (mGVTTree != null && mGVTTree.getSVGNode() != null);
    }
    
    /**
     * Asks the SVG node itself. isEmpty instead counts leaf nodes and also answers true when there
     * is no tree.
     */
    public boolean isDocumentEmpty() {
        return mGVTTree.getSVGNode().isEmpty();
    }
    
    // 当前文档构建器
    private DocumentBuilder mDocumentBuilder = null;
    
    /**
     * Creates a HandDocumentBuilder on first use. setDataFormat clears the cached builder when the
     * format changes, so the next call creates a new one.
     */
    public DocumentBuilder getDocumentBuilder() {
        if (mDocumentBuilder == null) {
            mDocumentBuilder = new HandDocumentBuilder();
        }
        return mDocumentBuilder;
    }
    
    //--------------------------------------------------------------------------------
    //图形树节点的插入和删除。
    //--------------------------------------------------------------------------------
    public boolean exist(GraphicsNode node) {
        // A node counts as present when the bridge context maps it to an element.
        return mBridgeContext.getElement(node) != null;
    }
    
    /**
     * 重绘指定的区域。
     * 
     * @param area
     */
    public void invalidate(RectF area) {
        // A null area is passed straight to the tree; load uses it after parsing.
        if (mGVTTree != null) {
            mGVTTree.invalidate(area);
        }
    }
    
    /*-------------------------------------------------------------------------
     * 以下是和内部业务耦合严重的函数，建议使用 Updator 回调接口。
     ---------------------------------------------------------------------------*/
    
    // 单一GraphicNode的更新
    public void updateShapeNode(GraphicsNode node, int action) {
        updateShapeNode(node, action, true);
    }
    
    /**
     * Reuses the mBufferNodes scratch list, so the collection passed down holds only this node.
     */
    public void updateShapeNode(GraphicsNode node, int action, boolean shoudFire) {
        mBufferNodes.clear();
        mBufferNodes.add(node);
        updateShapeNodes(mBufferNodes, action, shoudFire);
    }
    
    // 多个Shape的同步Action
    public void updateShapeNodes(Collection<GraphicsNode> nodes, int action) {
        updateShapeNodes(nodes, action, true);
    }
    
    /**
     * The central edit path. Each node gets a status code and is applied to the tree; the ink is
     * then marked modified, and the affected strokes are reported to the listener when isFireEvent
     * is true.
     */
    public void updateShapeNodes(Collection<GraphicsNode> nodes, int action, boolean isFireEvent) {
        // After dispose, or before a tree exists, the edit is dropped.
        if (mGVTTree == null || mBridgeContext == null) {
            return; //正常逻辑不会进入此逻辑
        }
        
        // Every action except clear needs at least one node; an empty or null collection is
        // ignored.
        if (action != CLEAR_ALL_ACTION && (nodes == null || nodes.size() < 1)) {
            return; // 正常逻辑不会进入此逻辑
        }
        
        Strokes updaeStrokes = null;
        
        switch (action) {
            case CLEAR_ALL_ACTION: {
                // The strokes and bounds are captured before setEmptyDocument replaces the tree,
                // so the old area can be repainted on the new tree. The removed strokes are then
                // reported as a delete.
                updaeStrokes = getStrokes();
                RectF dirtyRectF = getBoundingBox();
                setEmptyDocument();
                mGVTTree.invalidate(dirtyRectF);
                action = DELETE_ACTION;
                break;
            }
            case ADD_ACTION:
            case MODIFIED_ACTION:
            case DELETE_ACTION: {
                // 节点状态：1 加入，2 修改，3 删除
                int status = 2;
                if (action == DELETE_ACTION) {
                    status = 3;
                } else if (action == ADD_ACTION) {
                    status = 1;
                }
                mBufferStrokes.getStrokeData().clear();
                for (GraphicsNode node : nodes) {
                    // Only stroke nodes go into the event set, and only when events will fire.
                    // Images and text boxes are applied but not reported.
                    if (isFireEvent && node instanceof StrokeImpl) {
                        mBufferStrokes.getStrokeData().add((Stroke) node);
                    }
                    node.mStatus = status;
                    updateShapeNode(node);
                }
                // mBufferStrokes is shared; the Strokes object a listener receives is cleared and
                // refilled by the next update.
                updaeStrokes = mBufferStrokes;
                break;
            }
            default:
                throw new RuntimeException("update ShapeNode fail,error action = " + action);
        }
        
        //设置标记 
        setModified(true);
        
        // 触发事件
        if (isFireEvent && updaeStrokes != null) {
            // Fires only when events are on and there is a stroke set; fireStrokesEvent also skips
            // an empty set.
            fireStrokesEvent(updaeStrokes, action);
        }
    }
    
    // 选取新加入节点的父节点
    private CompositeGraphicsNode getRelatedNode(GraphicsNode node) {
    
        // New nodes go into the current page when one is set. Otherwise span text goes into the
        // text layer and everything else into the SVG node.
        return mCurrentPageNode != null ? mCurrentPageNode
                : (node instanceof SpannedTextNode) ? getTextLayerNode() : mGVTTree.getSVGNode();
    }
    
    /*-----------------------------------------------------------------------
     * 根据ShapeNode的状态决定更新的方向，同时维护状态
     * @param node
     *   需要更新的节点
     -------------------------------------------------------------------------*/
    private void updateShapeNode(GraphicsNode node) {
        // 对于新加入的Stroke要求分配Id
        if (node instanceof StrokeNode) {
            // A stroke with id -1 gets the next id above the current maximum; for example, with a
            // maximum of 7 it becomes 8.
            StrokeNode sk = (StrokeNode) node;
            if (sk.getId() == -1) {
                sk.setId(++maxStrokeId);
            }
        }
        
        CompositeGraphicsNode parentNode;
        
        // Only added nodes need a new parent; modified and deleted nodes use the parent they
        // already have.
        if (node.mStatus == 1) {//仅仅加入一步
            parentNode = getRelatedNode(node);
        } else {
            parentNode = node.getParent();
        }
        
        // 状态：1 加入，2 修改，3 删除；处理后 0 为无，4 为已废弃
        switch (node.mStatus) {
            case 1:
                // Bottom-flagged nodes, such as images from insertImage2Bottom, are inserted at
                // index 0 of the parent's children. Other nodes are appended.
                if (node.getBottomFlag()) {
                    parentNode.add(0, node);
                } else {
                    parentNode.add(node);
                }
                // A composite node announces its changed child structure once it is attached.
                if (node instanceof CompositeGraphicsNode) {
                    ((CompositeGraphicsNode) node).fireChildsStructureChange();
                }
                // After being attached and redrawn, an added node's status is reset to 0.
                node.invalidate();
                node.mStatus = 0;
                break;
            case 2:
                // A modified node with the bottom flag is re-inserted at index 0. Other nodes,
                // except type 8, are passed to moveToBack and redrawn, while type 8 nodes are only
                // redrawn.
                if (node.getBottomFlag()) {
                    parentNode.remove(node);
                    parentNode.add(0, node);
                } else if (node.getNodeType() != 8) {
                    parentNode.moveToBack(node);
                    node.invalidate();
                } else {
                    node.invalidate();
                }
                node.mStatus = 0;
                break;
            case 3:
                // The node is invalidated while still attached, then removed. It is marked 4 even
                // when it had no parent.
                if (parentNode != null) {
                    node.invalidate();
                    parentNode.remove(node);
                }
                node.mStatus = 4;
                break;
        }
    }
    
    // --------------------------------------------------------------------------------
    // 通过 Updator 更新内容的方法。
    // --------------------------------------------------------------------------------
    // 清除图形树中的内容，例如笔画、文字和图像。
    @Override
    public void clear() {
        // Runs the updator's clear under the instance lock.
        synchronized (this) {
            getUpdator().clear(this);
        }
    }
    
    // 将图像插入到当前画布中。
    @Override
    public void insertImage(Bitmap bitmap, RectF rectF) {
        insertImage(bitmap, rectF, true);
    }
    
    // 将图像插入到当前画布中。
    @Override
    public void insertImage(Bitmap bitmap, RectF rectF, boolean possess) {
        // possess sets the image node's editable flag. The node goes through the updator as an
        // add, so it is placed by getRelatedNode and appended on top.
        ImageNode imageNode = new ImageNode();
        
        imageNode.setBitmap(bitmap);
        imageNode.setPosition(rectF);
        imageNode.setEditable(possess);
        
        mBufferNodes.clear();
        mBufferNodes.add(imageNode);
        getUpdator().addNodes(this, mBufferNodes);
    }
    
    @Override
    public void insertImage2Bottom(Bitmap bitmap, RectF rectF) {
        insertImage2Bottom(bitmap, rectF, true);
    }
    
    @Override
    public void insertImage2Bottom(Bitmap bitmap, RectF rectF, boolean possess) {
        ImageNode imageNode = new ImageNode();
        
        imageNode.setBitmap(bitmap);
        imageNode.setPosition(rectF);
        imageNode.setEditable(possess);
        // The bottom flag makes updateShapeNode insert the image at index 0 of its parent instead
        // of appending it.
        imageNode.setBottomFlag(true);
        
        mBufferNodes.clear();
        mBufferNodes.add(imageNode);
        
        getUpdator().addNodes(this, mBufferNodes);
    }
    
    @Override
    public void insertTextBox(String initString, RectF rect) {
        // The text box gets its content and edit area. For non-empty text, its shape is the
        // outline of a layout at size 20 with leading 1.1, wrapped to ceil(rect.width()). Null or
        // empty text gets no shape.
        TextBoxNode pptTextNode = new TextBoxNode();
        TextBoxNode.TextContent textContent = new TextBoxNode.TextContent();
        
        textContent.mContent = initString;
        textContent.setEditArea(rect);
        pptTextNode.setTextContent(textContent);
        if (initString != null && initString.length() > 0) {
            final float textLeading = 1.1f;
            final float textSize = 20.0f;
            Layout layout = LayoutUtil.makeLayout(initString, textSize, (int) Math.ceil(rect
                    .width()), textLeading, 0.0f, false);
            
            pptTextNode.setShape(LayoutUtil.getTextOutline(layout, rect.left, rect.top, (int) rect.top));
        }
        
        mBufferNodes.clear();
        mBufferNodes.add(pptTextNode);
        
        getUpdator().addNodes(this, mBufferNodes);
    }
    
    //--------------------------------------------------------------------------------
    // 事件处理。
    //--------------------------------------------------------------------------------
    //触发手写Stroke事件
    public void fireStrokesEvent(Strokes strokes, int action) {
        // Nothing is sent without a listener or with an empty set. The ids array follows the order
        // of the stroke list, so strokeIds[i] belongs to the i-th stroke.
        if (mStrokesEventListener != null && strokes.getStrokeData().size() > 0) {
            List<Stroke> stks = strokes.getStrokeData();
            int[] strokeIds = new int[stks.size()];
            for (int i = 0; i < strokeIds.length; i++) {
                strokeIds[i] = stks.get(i).getId();
            }
            switch (action) {
                case ADD_ACTION:
                    mStrokesEventListener.onStrokesAdded(strokes, strokeIds);
                    break;
                case MODIFIED_ACTION:
                    mStrokesEventListener.onStrokesModified(strokes, strokeIds);
                    break;
                case DELETE_ACTION:
                    mStrokesEventListener.onStrokesDeleted(strokes, strokeIds);
                    break;
            }
        }
    }
    
    //--------------------------------------------------------------------------------
    // 私有功能函数。
    //--------------------------------------------------------------------------------
    
    //加入新节点的时候，必须选得合适的父节点进行插入，而PageNode是需要根据当前页作重点考虑处理
    private PageNode mCurrentPageNode = null;
    
    /**
     * Rebuilds an empty document at the size of the current document rectangle, or 0×0 when there
     * is no tree yet.
     */
    private void setEmptyDocument() {
        //construct a base Empty Document
        float width = 0;
        float height = 0;
        if (mGVTTree != null) {
            RectF r = mGVTTree.getSVGNode().getDocumentRect();
            width = r.width();
            height = r.height();
        }
        newDocument(width, height);
    }
    
    /**
     * Sets maxStrokeId to the largest id present. Strokes still at -1 are then numbered above it,
     * and the ink is marked modified. For example, ids 3, -1, 7, -1 give a maximum of 7, and the
     * two unnumbered strokes become 8 and 9. Repeated positive ids are left as they are.
     */
    private void UpdateMaxStrokeID() {
        ArrayList<Stroke> list = mBridgeContext.getAllStrokeNodes();
        maxStrokeId = 0;
        boolean updateOldData = false;
        for (Stroke sk : list) {
            int id = sk.getId();
            if (id > maxStrokeId) {
                maxStrokeId = id;
            } else if (id == -1) {
                modified = true;
                updateOldData = true;
            }
        }
        
        //兼容旧格式
        if (updateOldData) {
            for (Stroke sk : list) {
                int id = sk.getId();
                if (id == -1) {
                    ((StrokeNode) sk).setId(++maxStrokeId);
                    modified = true;
                }
            }
        }
    }
    
    /**
     * Scratch containers reused by every update; dispose empties them.
     */
    private final StrokesImpl mBufferStrokes = new StrokesImpl(this);
    private final ArrayList<GraphicsNode> mBufferNodes = new ArrayList<GraphicsNode>();
    
    private int maxStrokeId = 0;
    private final static String TAG = "InkObject";
    /**
     * DEBUG gates the page and stroke logging in saveByPages.
     */
    private final static boolean DEBUG = false;
    private static int sInkCount = 0;
    
    //----------------------------------------------------------------------
    @Override
    public byte[] saveByPages(RectF[] pageRects) {
        // Sorts the page rectangles, groups strokes into page nodes by position, then saves. The
        // binary searches below compare tops, so they assume the sort leaves the rectangles
        // ordered by top.
        int maxPageIndex = pageRects.length - 1;
        Hashtable<RectF, PageNode> maps = new Hashtable<RectF, PageNode>();
        List<StrokeNode> collectStrokes = new ArrayList<StrokeNode>();
        Arrays.sort(pageRects, Helper.getRectComparator(3));
        synchronized (this) {
            CompositeGraphicsNode svgNodes = mGVTTree.getSVGNode();
            // Walks the children backwards, so remove(i) does not shift children not yet visited.
            // Empty pages are removed. Each non-empty page found in pageRects takes that exact
            // RectF instance, so later map lookups with itRect find it.
            for (int i = svgNodes.size() - 1; i >= 0; i--) {
                GraphicsNode node = (GraphicsNode) svgNodes.get(i);
                if (node instanceof PageNode) {
                    PageNode pn = (PageNode) node;
                    RectF pRect = pn.getPageRect();
                    if (pn.isEmpty()) {
                        svgNodes.remove(i);
                    } else {
                        for (int l = 0, r = maxPageIndex; l <= r;) {
                            int mid = ((l + r) / 2);
                            RectF itRect = pageRects[mid];
                            if (Helper.equals(pRect, itRect, 3)) {
                                pn.setPageRect(pageRects[mid]);
                                maps.put(pageRects[mid], pn);
                                break;
                            } else if (Helper.smaller(pRect.top, itRect.top, 3)) {
                                r = mid - 1;
                            } else {
                                l = mid + 1;
                            }
                        }
                    }
                } else if (node instanceof StrokeNode) {
                    collectStrokes.add((StrokeNode) node);
                }
            }
            // 将散落的笔画归入所在的页
            for (StrokeNode sk : collectStrokes) {
                int l = 0, r = maxPageIndex;
                RectF skRect = sk.getGlobalBounds();
                boolean find = false;
                while (l <= r) {
                    int mid = ((l + r) / 2);
                    RectF itRect = pageRects[mid];
                    if (Helper.mostlyInArea(itRect, skRect)) {
                        find = true;
                        PageNode pn = maps.get(itRect);
                        if (pn == null) {
                            pn = new PageNode();
                            pn.setPageRect(itRect);
                            svgNodes.add(pn);
                            maps.put(itRect, pn);
                            if (DEBUG) {
                                Log.v(TAG,
                                        "new page: (" + itRect.left + ',' + itRect.top + ") ("
                                                + itRect.right + ',' + itRect.bottom + ')');
                                Log.v(TAG,
                                        "stroke: (" + skRect.left + ',' + skRect.top + ") ("
                                                + skRect.right + ',' + skRect.bottom + ')');
                            }
                        }
                        pn.add(sk);
                        break;
                    } else if (Helper.smaller(skRect.top, itRect.top, 3)) {
                        r = mid - 1;
                    } else {
                        l = mid + 1;
                    }
                }
            }
        }
        byte[] bs = null;
        try {
            // The lock has been released, and save takes it again. Any failure, including the
            // store-disabled exception, is printed, and null is returned.
            bs = save();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bs;
    }
    
    @Override
    public void setDataFormat(int format) {
        // A changed format drops the cached builder, so getDocumentBuilder creates a new one on
        // its next call.
        if (this.mDataFormat != format) {
            this.mDataFormat = format;
            mDocumentBuilder = null;
        }
    }
    
    private int mDataFormat = 0; //默认
    //------------------------------------------------------------
    //Ink之间的数据操作
    //------------------------------------------------------------
    @Override
    public void addContentAtRect(InkEx data, RectF destRect) {
        // Ignores null or empty inks, an empty destination and this ink itself. The other ink is
        // cast to InkObject and must still have its tree.
        if (data != null && !data.isEmpty() && destRect != null && !destRect.isEmpty()
                && data != this) {
            InkObject destInk = (InkObject) data;
            RootGraphicsNode root = destInk.getGVTTree();
            if (root == null || root.getSVGNode() == null) {
                throw new RuntimeException("target Ink data is disposed.");
            }
            RectF area = data.getBoundingBox();
            Matrix fillMatrix = new Matrix();
            // FILL scales each axis separately; for example, source bounds 0,0,100,50 and
            // destination 0,0,200,200 give a scale of 2 in x and 4 in y.
            fillMatrix.setRectToRect(area, destRect, Matrix.ScaleToFit.FILL);
            ArrayList<GraphicsNode> addNodes = new ArrayList<GraphicsNode>();
            for (GraphicsNode node : root.getSVGNode().getChildren()) {
                // 类型 0 为笔画节点
                if (node.getNodeType() == 0) {
                    // Strokes are rebound to this ink and reset to id -1, so updateShapeNode gives
                    // them fresh ids here.
                    StrokeImpl ski = ((StrokeImpl) node);
                    ski.setInk(this);
                    ski.setId(-1); //清除原ID
                }
                // The fill mapping is applied after any existing transform. Nodes without one all
                // receive the same fillMatrix instance.
                Matrix transfer = node.getTransform();
                if (transfer == null) {
                    transfer = fillMatrix;
                } else {
                    transfer.postConcat(fillMatrix);
                }
                node.setTransform(transfer);
                addNodes.add(node);
            }
            if (addNodes.size() > 0) {
                // The nodes are added here with stroke events, but they are not removed from the
                // source ink.
                updateShapeNodes(addNodes, ADD_ACTION);
            }
            mAddInks.add(data); //记录加入的 Ink
        }
    }
    
    @Override
    public void addContentAt(InkEx data, RectF srcRect, int dx, int dy) {
        // Moves the top-level nodes of another ink into this one, shifted by dx and dy. A non-null
        // srcRect keeps only nodes mostly inside it.
        if (data != null && !data.isEmpty()) {
            InkObject destInk = (InkObject) data;
            RootGraphicsNode root = destInk.getGVTTree();
            if (root == null || root.getSVGNode() == null) {
                throw new RuntimeException("target Ink data is disposed.");
            }
            ArrayList<GraphicsNode> addNodes = new ArrayList<GraphicsNode>();
            for (GraphicsNode node : root.getSVGNode().getChildren()) {
                if (srcRect != null && !node.mostlyInArea(srcRect)) {
                    continue; //不在范围之内，进行过滤
                }
                // 类型 0 为笔画节点
                if (node.getNodeType() == 0) {
                    StrokeImpl ski = ((StrokeImpl) node);
                    // Strokes are unbound from any ink and reset to id -1, so they get new ids
                    // when added here.
                    ski.setInk(null);
                    ski.setId(-1); //清除原ID
                }
                Matrix transfer = node.getTransform();
                // A translation is added only when there is a shift; otherwise each node keeps its
                // transform unchanged.
                if (dx != 0 || dy != 0) {
                    if (transfer == null) {
                        transfer = new Matrix();
                    }
                    transfer.postTranslate(dx, dy);
                    node.setTransform(transfer);
                }
                addNodes.add(node);
            }
            if (addNodes.size() > 0) {
                // The same list is first deleted from the source ink (status 3, then 4) and then
                // added here (status 1, then 0). Each step fires its own stroke events, and both
                // inks are then redrawn in full.
                destInk.updateShapeNodes(addNodes, DELETE_ACTION);  //从原集合中删除
                this.updateShapeNodes(addNodes, ADD_ACTION); //加入当前集合
                destInk.invalidate(null);
                this.invalidate(null);
            }
        }
    }
    
    /**
     * Inks merged through addContentAtRect are recorded here; dispose clears the list.
     */
    private final ArrayList<InkEx> mAddInks = new ArrayList<InkEx>();
}
