/*
 * Reads and writes hand-drawn ink between an InkInputStream/InkOutputStream container and a
 * graphics node tree, by going through a DOM Document. Loading reads the "ink/main" entry, parses
 * it with the HandBuilder, attaches images from "ink/image/0", "ink/image/1" and so on, then
 * converts the first top-level element into graphics nodes with the bridges from
 * AbstractInkBuilder. Saving goes the other way: nodes become DOM elements, the HandBuilder
 * encodes the document, and the main entry, the image entries and a plain-text recovery entry are
 * written in that order. Bridges must be registered, as create() does, before either direction can
 * produce anything.
 */
package com.elnovex.eink.builder.hand;

import com.elnovex.dom.Document;
import com.elnovex.eink.builder.InkInputStream;
import com.elnovex.eink.builder.InkOutputStream;
import com.elnovex.eink.builder.bridge.AlignmentSpanBridge;
import com.elnovex.eink.builder.bridge.BridgeContext;
import com.elnovex.eink.builder.bridge.ForegroundColorBridge;
import com.elnovex.eink.builder.bridge.StrokesWidthBridge;
import com.elnovex.eink.builder.bridge.TextFontBridge;
import com.elnovex.eink.builder.bridge.TextSizeBridge;
import com.elnovex.eink.builder.bridge.TransformBridge;
import com.elnovex.eink.builder.dom.DocumentBuilder;
import com.elnovex.eink.builder.dom.HandBuilder;
import com.elnovex.eink.builder.impl.AbstractInkBuilder;
import com.elnovex.eink.data.CanvasGraphicsNode;
import com.elnovex.eink.data.CompositeGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.data.impl.ArrayNodeSequence;
import com.elnovex.eink.style.ForegroundColor;
import com.elnovex.eink.style.ParagraphAlignmentSpan;
import com.elnovex.eink.style.StrokeWidth;
import com.elnovex.eink.style.TextFont;
import com.elnovex.eink.style.TextSize;
import com.elnovex.eink.style.Transform;
import com.elnovex.eink.util.ArraysUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.DataFormatException;

import org.xml.sax.SAXException;

public class HandInkBuilder extends AbstractInkBuilder {
    /**
     * One HandBuilder is shared by every load and save of this instance.
     */
    private final HandBuilder mBuilder = new HandBuilder();


    public HandInkBuilder() {
        super(new BridgeContext());
    }



    /**
     * Builds an instance with one bridge for each supported style attribute; a builder made with
     * the bare constructor has no bridges, so it converts nothing.
     */
    public static HandInkBuilder create() {
        HandInkBuilder builder = new HandInkBuilder();
        builder.registerBridge(Transform.class, new TransformBridge());
        builder.registerBridge(StrokeWidth.class, new StrokesWidthBridge());
        builder.registerBridge(ForegroundColor.class, new ForegroundColorBridge());
        builder.registerBridge(Transform.class, new TransformBridge());
        builder.registerBridge(TextSize.class, new TextSizeBridge());
        builder.registerBridge(TextFont.class, new TextFontBridge());
        builder.registerBridge(ParagraphAlignmentSpan.class, new AlignmentSpanBridge());
        return builder;
    }

    /**
     * Fills compositeNode from src; it returns quietly, leaving the node untouched, when the main
     * entry yields no document or an empty one.
     */
    private void buildInkData(InkInputStream src, CompositeGraphicsNode compositeNode) throws IOException,
            SAXException, DataFormatException {

        InputStream ips = null;
        byte[] buf = null;
        Document doc = null;

        // The main stream is closed in the finally block even if parsing fails; a failure while
        // closing is only printed so that it does not hide the parse result.
        try {
            ips = src.getInputStream("ink/main");
            buf = readFully(ips);
            if (buf != null) {
                doc = mBuilder.load(buf);
            }
        } finally {
            if (ips != null) {
                try {
                    ips.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        if (doc == null || doc.size() == 0) {
            return;
        }

        // Images are indexed from 0 and read in order; the loop stops at the first missing index,
        // so with entries 0, 1 and 3 only two images are attached. Their order in the document
        // matches the indices that writeImage uses.
        Collection<String> c = src.getItemList();
        if (c != null && c.size() > 0) {
            int i = 0;

            String name;
            while (true) {
                name = "ink/image/" + String.valueOf(i);
                if (!c.contains(name)) {
                    break;
                }
                InputStream in = src.getInputStream(name);
                if (in != null) {
                    try {
                        doc.addImage(readFully(in));
                    } finally {
                        in.close();
                    }
                }
                i++;
            }

        }
        // Only the first top-level DOM element is converted, and its whole subtree becomes the
        // single child added to compositeNode.
        GraphicsNode node = buildGvtChildren(doc.get(0));
        if (node != null) {
            ArrayList<GraphicsNode> list = new ArrayList<GraphicsNode>();
            list.add(node);
            GraphicsNodeFactory.addChildren(compositeNode, list);
        }

    }

    @Override
    public void buildInkData(InkInputStream src, RootGraphicsNode root) throws IOException, SAXException,
            DataFormatException {
        buildInkData(src, (CompositeGraphicsNode) root);
    }

    /**
     * Loads into a temporary canvas and copies the canvas's direct children, in order, into a new
     * sequence that is returned.
     */
    @Override
    public NodeSequence buildFragment(InkInputStream src) throws IOException, SAXException,
            DataFormatException {

        CanvasGraphicsNode canvasNode = GraphicsNodeFactory.newCanvasGraphicsNode();
        buildInkData(src, canvasNode);
        ListIterator<GraphicsNode> nodeListIterator = canvasNode.listIterator();
        List<GraphicsNode> nodeList = new ArrayList<GraphicsNode>();
        while (nodeListIterator.hasNext()) {
            GraphicsNode node = nodeListIterator.next();
            nodeList.add(node);
        }

        return new ArrayNodeSequence(nodeList);
    }

    @Override
    public void serialize(RootGraphicsNode data, InkOutputStream dest) throws IOException {
        serialize((CompositeGraphicsNode) data, dest);
    }

    /**
     * Copies a node by converting it to DOM and back through the registered bridges, so the copy
     * only carries node types and attributes that have a bridge. Wrapping the node in a canvas
     * first gives it a parent to iterate over, as serialize does.
     */
    public GraphicsNode deepClone(GraphicsNode node) throws IOException {
        if (node == null)
            return null;
        CanvasGraphicsNode parentNode = GraphicsNodeFactory.newCanvasGraphicsNode();
        GraphicsNodeFactory.addChildren(parentNode, ArraysUtil.toList(node));
        Document doc = DocumentBuilder.newDocument();
        ListIterator<GraphicsNode> it = parentNode.listIterator();
        while (it.hasNext()) {
            buildDomChildren(doc, doc, it.next());
        }
        return buildGvtChildren(doc.get(0));
    }

    @Override
    public void serialize(NodeSequence src, InkOutputStream dest) throws IOException {
        // A null or empty sequence writes no entries at all, not even an empty main entry.
        if (src == null || src.length() == 0) {
            return;
        }
        CanvasGraphicsNode parentNode = GraphicsNodeFactory.newCanvasGraphicsNode();
        GraphicsNodeFactory.addChildren(parentNode, ArraysUtil.toList(src));
        serialize(parentNode, dest);
    }


    /**
     * Each top-level child becomes a direct child of the document. Loading reads back only the
     * first one, so a round trip keeps just the first child and its subtree.
     */
    private void serialize(CompositeGraphicsNode compositeNode, InkOutputStream dest)
            throws IOException {
        Document doc = DocumentBuilder.newDocument();
        ListIterator<GraphicsNode> it = compositeNode.listIterator();
        while (it.hasNext()) {
            buildDomChildren(doc, doc, it.next());
        }
        byte[] buf = mBuilder.save(doc);
        if (buf != null) {
            OutputStream ops = dest.getOutputStream("ink/main");
            ops.write(buf);
            ops.close();
        }
        writeImage(dest, doc);
        writeText(dest, doc);
    }

    /**
     * Writes the images as "ink/image/0", "ink/image/1" and so on, the same names buildInkData
     * reads back.
     */
    private void writeImage(InkOutputStream dest, Document doc) throws IOException {
        List<byte[]> mImage = doc.getImages();
        if (mImage.size() == 0)
            return;
        OutputStream ops;

        int nTotal = mImage.size();

        for (int i = 0; i < nTotal; i++) {
            ops = dest.getOutputStream("ink/image/" + Integer.toString(i));
            ops.write(mImage.get(i));
            ops.close();
        }
    }

    /**
     * Copies the document's accumulated text into "recovery/recovery.txt". OutputStreamWriter uses
     * the platform default charset; closing it flushes the encoded bytes to the entry.
     */
    private void writeText(InkOutputStream dest, Document doc) throws IOException {
        StringBuilder mText = doc.getText();
        if (mText.length() == 0)
            return;

        char[] chars = new char[mText.length()];
        mText.getChars(0, mText.length(), chars, 0);

        OutputStreamWriter osw = new OutputStreamWriter(dest.getOutputStream("recovery/recovery.txt"));
        osw.write(chars);
        osw.close();
    }

    /**
     * Reads the stream to its end in 8192-byte chunks; an empty stream gives an empty array.
     */
    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int n;
        while ((n = in.read(tmp)) != -1) {
            out.write(tmp, 0, n);
        }
        return out.toByteArray();
    }
}
