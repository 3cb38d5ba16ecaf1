/*
 * Saves a set of graphics nodes to a zip-based ink file at the fixed path CLIP_FILENAME and reads
 * them back from that file. set places clones of the nodes under a single canvas node that carries
 * the copy bounds as a LayoutRectF. It then writes that tree with a HandInkBuilder. The read
 * methods each rebuild a fresh editable root from CLIP_FILENAME and call getChildren to get the
 * canvas children and bounds. They then shift the nodes so the bounds' top-left lands on a given
 * point, turn them into stroke renderers, or return only the bounds.
 */
package com.elnovex.eink.data.clip;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;

import com.elnovex.eink.builder.InkBuilder;
import com.elnovex.eink.builder.InkInputStream;
import com.elnovex.eink.builder.InkOutputStream;
import com.elnovex.eink.builder.hand.HandInkBuilder;
import com.elnovex.eink.builder.impl.ZipInkInputStream;
import com.elnovex.eink.builder.impl.ZipInkOutputStream;
import com.elnovex.eink.data.CanvasGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.data.StrokesNode;
import com.elnovex.eink.style.ForegroundColor;
import com.elnovex.eink.style.LayoutRectF;
import com.elnovex.eink.style.StrokeWidth;
import com.elnovex.eink.style.Transform;
import com.elnovex.eink.util.ArraysUtil;
import com.elnovex.epen.StrokesFactory;
import com.elnovex.epen.StrokesRenderer;
import com.elnovex.utils.latest.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * 剪贴板<br>
 * 实现内容添加到剪贴板，从剪贴板取出内容的功能。<br>
 * 注意剪贴板的操作尚未提供多线程控制功能，你应该在UI线程使用。
 */
public class ClipBoard {
    
    /**
     * 剪贴数据(文件)的MIME类型
     */
    public static final String MIME_TYPE = "vnd.android.item/eben_clip";
        
    /**
     * 剪贴文件名
     */
    public static final String CLIP_FILENAME = Environment.getExternalStorageDirectory().getPath() + "/ink.clip";
    
    /**
     * 将内容放入剪贴板
     * @param nodes 内容
     * @param bounds 内容剪贴的边界范围
     * @return 用于将剪贴板的内容粘贴到笔记中的URI
     */
    public static Uri set(GraphicsNode[] nodes, Rect bounds) throws IOException {
        // buildTree puts clones under the canvas node rather than the caller's node objects, and
        // records the bounds so the read methods can find the stored content's top-left later.
        RootGraphicsNode root = buildTree(nodes, bounds);

        // Declared outside the try so the finally block can close whatever stream was opened,
        // whether serialization succeeds or throws.
        InkOutputStream os = null;
        try {
            os = new ZipInkOutputStream(new File(CLIP_FILENAME), "eclip");
            InkBuilder builder = new HandInkBuilder();
            builder.serialize(root, os);
        } finally {
            IOUtils.closeQuietly(os);
        }
        // The Uri is parsed from a bare file path, so it carries no scheme; the read methods open
        // CLIP_FILENAME directly.
        return Uri.parse(CLIP_FILENAME);
    }
    
    /**
     * 从剪贴板取出内容
     * @param contentUri 从URI获取内容
     * @param left 内容将被放置的左边界
     * @param top 内容将被放置的上边界
     * @return 剪贴板中的内容
     */
    public static GraphicsNode[] get(Uri contentUri, float left, float top) {
        //FIXME:currently only get data from local disk
        GraphicsNode[] nodes = null;
        InkInputStream is = null;
        try {
            is = new ZipInkInputStream(new File(CLIP_FILENAME));
            InkBuilder builder = new HandInkBuilder();
            RootGraphicsNode ngroot = 
                GraphicsNodeFactory.newEditableRootGraphicsNode();
            // buildInkData fills the empty root; getChildren then casts the root's focus node to
            // CanvasGraphicsNode, matching the tree shape that set writes.
            builder.buildInkData(is, ngroot);
            
            Rect r = new Rect();
            // getChildren writes the stored LayoutRectF into r as ints; r stays empty if no layout
            // rect was stored.
            nodes = getChildren(ngroot, r);
            //将所有手写落于左上角
            if (!r.isEmpty()) {
                Matrix m = new Matrix();
                // Example: stored bounds left 40, top 100, pasted at (10, 10) give dx = -30, dy =
                // -90, moving the bounds' top-left onto (10, 10).
                float dx = left - r.left;
                float dy = top - r.top;
                m.setTranslate(dx, dy);
                Transform t1 = new Transform(m);
                // A node that already has a Transform gets the shift appended after its own matrix
                // via postTranslate. Every node without one receives the same t1 instance.
                for (GraphicsNode node : nodes) {
                    Transform t2 = node.getAttribute(Transform.class);
                    if (t2 != null) {
                        t2.getValue().postTranslate(dx, dy);
                    } else {
                        node.setAttribute(t1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
        return nodes;
    }
    
    /**
     * 将内容转换为渲染器数组
     * @param nodes 内容
     * @return 渲染器数组
     */
    public static StrokesRenderer[] get(GraphicsNode[] nodes) {
        // One StrokesFactory is reused for all nodes, and its color and width are set only when a
        // node carries those attributes.
        ArrayList<StrokesRenderer> ra = new ArrayList<StrokesRenderer>();
        StrokesFactory sf = new StrokesFactory();
        for (GraphicsNode node : nodes) {
            // Nodes that are not StrokesNode are skipped, so the result can be shorter than the
            // input, or empty.
            if (node instanceof StrokesNode) {
                StrokesNode sn = (StrokesNode) node;
                
                ForegroundColor fc = sn.getAttribute(ForegroundColor.class);
                if (fc != null) {
                    sf.setColor(fc.getValue());
                }
                // 写入笔宽
                StrokeWidth sw = sn.getAttribute(StrokeWidth.class);
                if (sw != null) {
                    sf.setWidth(sw.getValue());
                }
                // 转换坐标
                Transform tr = sn.getAttribute(Transform.class);
                // The node's Transform is applied to its own stroke data before the renderer is
                // built from that data.
                if (tr != null) {
                    sn.getStrokeData().transform(tr.getValue());
                }
                
                ra.add(sf.getRenderer(sn.getStrokeData()));
            }
        }
        return ra.toArray(new StrokesRenderer[0]);
    }
    
    /**
     * 从剪贴板取出内容，然后再转换为渲染器数组
     * @param contentUri 从URI获取渲染器所须的内容
     * @param dstRect 输出参数，目标位置
     * @param x 内容将被放置的左边界
     * @param y 内容将被放置的上边界
     * @return 剪贴板中的内容的渲染器数组
     */
    public static StrokesRenderer[] get(Uri contentUri, Matrix dstRect, float x, float y) {
        // Reads the clip file like get(Uri, float, float) but leaves node positions alone. The
        // paste offset is written into the caller's dstRect instead.
        StrokesRenderer[] sr = null;
        InkInputStream is = null;
        try {
            is = new ZipInkInputStream(new File(CLIP_FILENAME));
            InkBuilder bd = new HandInkBuilder();
            RootGraphicsNode gr = GraphicsNodeFactory.newEditableRootGraphicsNode();
            bd.buildInkData(is, gr);
            Rect r = new Rect();
            GraphicsNode[] nodes = getChildren(gr, r);
            Matrix m = null;
            if (!r.isEmpty()) {
                m = dstRect;
                // setTranslate replaces dstRect's contents, e.g. bounds (40, 100) placed at (10,
                // 10) yield a translation of (-30, -90); with empty bounds dstRect is left as it
                // was.
                m.setTranslate(x - r.left, y - r.top);
            }
            // Per-node Transform attributes are still applied inside get(nodes); the dstRect
            // offset is for the caller to apply when drawing.
            sr = get(nodes);
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the stack trace is printed and null is returned instead of
            // renderers.
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
        return sr;
    }
    
    /**
     * 在放入剪贴板之前首先构造一棵树
     * @param nodes 所要构造到树中的原始内容
     */
    private static RootGraphicsNode buildTree(GraphicsNode[] nodes, Rect bounds) {
        // Builds root → one canvas node → clones, the shape getChildren expects when the file is
        // read back.
        RootGraphicsNode root = GraphicsNodeFactory.newEditableRootGraphicsNode();
        CanvasGraphicsNode canvasNode = GraphicsNodeFactory.newCanvasGraphicsNode();
        GraphicsNodeFactory.addChildren(root, ArraysUtil.toList(canvasNode));
        // The int Rect is widened to a RectF so it can be stored as the canvas node's LayoutRectF.
        canvasNode.setAttribute(new LayoutRectF(new RectF(bounds))); 
        GraphicsNode[] clones = new GraphicsNode[nodes.length];
        for (int i=0;i<nodes.length;i++){
            clones[i] = nodes[i].clone();
        }
        GraphicsNodeFactory.addChildren(canvasNode, ArraysUtil.toList(clones));
        return root;
    }
    
    /**
     * 取出画布节点中的所有子节点
     * 返回值绝不可能为空
     * @param root 树的根节点
     * @param bounds 输出参数，剪贴范围
     * @return 树中的所有节点
     */
    private static GraphicsNode[] getChildren(RootGraphicsNode root, Rect bounds) {
        List<GraphicsNode> children = new ArrayList<GraphicsNode>();
        CanvasGraphicsNode cn = (CanvasGraphicsNode) root.getFocusNode();
        LayoutRectF lf = cn.getAttribute(LayoutRectF.class);
        if (lf != null) {
            RectF r = lf.getValue();
            // Casting to int truncates: RectF(10.7, 20.2, 99.9, 50.5) becomes Rect(10, 20, 99,
            // 50).
            bounds.set((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
        }
        
        // Children are collected in iterator order into a new array, which is zero-length when the
        // canvas has none.
        ListIterator<GraphicsNode> itor = root.getFocusNode().listIterator();
        while (itor.hasNext()) {
            children.add(itor.next());
        }
        return children.toArray(new GraphicsNode[0]);
    }
    
    /**
     * Rebuilds the whole tree only to read the stored bounds; returns null when the bounds are
     * empty or any exception occurs.
     */
    public static Rect getClipboardRect(Uri contentUri) {
        //FIXME:currently only get data from local disk
        InkInputStream is = null;
        try {
            is = new ZipInkInputStream(new File(CLIP_FILENAME));
            InkBuilder builder = new HandInkBuilder();
            RootGraphicsNode ngroot = 
                GraphicsNodeFactory.newEditableRootGraphicsNode();
            builder.buildInkData(is, ngroot);
            
            Rect r = new Rect();
            getChildren(ngroot, r);
            if (!r.isEmpty()) {
                return r;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }
        return null;
    }
}
