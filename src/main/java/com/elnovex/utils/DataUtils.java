package com.elnovex.utils;

import android.graphics.Path;
import android.graphics.RectF;

import com.elnovex.dom.ByteArrayValue;
import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.dom.PathValue;
import com.elnovex.dom.StrokesValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.data.CanvasGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.ImageNode;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.data.StrokesNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.style.ForegroundColor;
import com.elnovex.eink.style.StrokeWidth;
import com.elnovex.eink.style.Transform;
import com.elnovex.epen.Strokes;
import com.elnovex.util.ValueUtils;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * This class implements facilities intended to process ink data e.g.
 * the RootGraphicsNode.
 * 
 * @see RootGraphicsNode
 */
public final class DataUtils {

    public static final int UNKNOWN = 0;
    public static final int STROKES = 1;
    public static final int IMAGE   = 2;
    public static final int TEXT_BOX= 3;

    /**
     * Maps a node to one of the constants above. Null and any other type give UNKNOWN.
     */
    public static int getDataType(Object data) {
        if (data instanceof StrokesNode) {
            return STROKES;
        }
        if (data instanceof ImageNode) {
            return IMAGE;
        }
        if (data instanceof TextBlockNode) {
            return TEXT_BOX;
        }
        return UNKNOWN;
    }

    /**
     * Get a rootGraphicsNode from XMLDom.
     * 
     * @param doc The doc object to be processed.
     * @return A RootGraphicsNode object.
     * @see RootGraphicsNode
     */
    public static RootGraphicsNode getRootGraphicsNode(Document doc) {
        // The returned root always holds exactly one canvas child, even for a null or empty
        // document, so callers can rely on that shape.
        RootGraphicsNode root = GraphicsNodeFactory.newEditableRootGraphicsNode();
        CanvasGraphicsNode canvasNode = GraphicsNodeFactory.newCanvasGraphicsNode();
        ArrayList<GraphicsNode> lst = new ArrayList<GraphicsNode>();
        lst.add(canvasNode);
        GraphicsNodeFactory.addChildren(root, lst);
        if (doc != null && doc.size() > 0) {
            // Only the first top-level element is read, and any further ones are ignored.
            Element svg = doc.get(0);
            {
                RectF pageRect = new RectF();
                ArrayList<StrokesNode> ss = new ArrayList<StrokesNode>();
                Element page;
                Value v;
                float f[];
                int count = svg.size();
                for (int i = 0; i < count; i++) {
                    page = svg.get(i);
                    // Each page element needs attribute 112 with at least four floats, or this
                    // throws.
                    v = page.getAttribute(112);
                    f = v.getFloatArray();
                    pageRect.set(f[0], f[1], f[2], f[3]);
                    getStrokes(ss, page, pageRect);
                }
                
                // Strokes from all pages are flattened into the single canvas, so page grouping is
                // not kept. Children are added only when at least one stroke was found.
                if (ss.size() > 0) {
                    GraphicsNodeFactory.addChildren(canvasNode, ss);
                }
            }
        }
        
        return root;
    }
    
    private static void getStrokes(ArrayList<StrokesNode> ss, Element page, RectF rect) {
        Element e;
        StrokesNode s;
        Value v;
        
        int count = page.size();
        for (int i = 0; i < count; i++) {
            e = page.get(i);

            // get the basic information from the strokes datas
            v = e.getAttribute(48);
            // Attribute 48 takes precedence over 640, and an element with neither is skipped.
            // Width and color are applied only when present.
            if (v != null) {
                s = GraphicsNodeFactory.newStrokesNode();
                s.setStrokeData((Strokes) v.getObject());
            }
            else {
                v = e.getAttribute(640);
                if (v != null) {
                    s = GraphicsNodeFactory.newStrokesNode();
                    s.setOutline((Path) v.getObject());
                }
                else {
                    continue;
                }
            }

            // set strokes width 
            v = e.getAttribute(656);
            if (v != null) {
                s.setAttribute(new StrokeWidth(v.getFloat()));
            }

            // set foregroundcolor
            v = e.getAttribute(256);
            if (v != null) {
                s.setAttribute(new ForegroundColor(v.getInt()));
            }

            // set transform
            v = e.getAttribute(512);
            if (v != null) {
                s.setAttribute(new Transform(ValueUtils.toTransform(v)));
            }
                       
            // add the stroke to the list
            ss.add(s);
        }

    }

    /**
     * Get the strokes from a graphicsNode.
     * 
     * @param data The graphicsNode to be processed.
     * @return A Strokes object.
     */
    public static Strokes getStrokes(Object data) {
        if (data instanceof StrokesNode) {
            return ((StrokesNode) data).getStrokeData();
        }
        return null;
    }

    /**
     * Save the ink data to a XMLDom.
     * 
     * @param dataRoot The rootNode to be saved.
     * @param writableArea The writable area stored on the canvas element.
     * @param pages The page boxes the strokes are sorted into.
     * @return The resulting XMLDom object.
     */
	public static Document getStrokes(RootGraphicsNode dataRoot, RectF writableArea, RectF[] pages) {
		Document doc = new Document();
		ArrayList<ArrayList<StrokesNode>> ss;
		ArrayList<StrokesNode> ass;
		// An empty root yields an empty document with no canvas element. Only the first child is
		// saved, and it must be a CanvasGraphicsNode or the cast throws.
		ListIterator<GraphicsNode> it = dataRoot.listIterator();
		if (it.hasNext()) {
			Element ce = doc.createElement(2048), pe, se;
			ce.setAttribute(112, ValueUtils.toValue(writableArea));
			doc.add(ce);

			CanvasGraphicsNode cs = (CanvasGraphicsNode) it.next();
			ss = getLists(cs, pages);
			int count = ss == null ? 0 : ss.size();
			// Process all pages from ss.
			for (int i = 0; i < count; i++) {
				// getLists builds one list per entry of pages in the same order, so index i
				// addresses both.
				ass = ss.get(i);
				// Pages without strokes produce no element, so there can be fewer saved page
				// elements than pages.length.
				if (ass.size() == 0) {
					continue;
				}

				pe = doc.createElement(2064);
				pe.setAttribute(112, ValueUtils.toValue(pages[i]));
				ce.add(pe);

				// Process all strokes in one page.
				for (StrokesNode sn : ass) {
					se = doc.createElement(32);
					// Save strokes.
					if (sn.getStrokeData() != null) {
						se.setAttribute(48, new StrokesValue(sn.getStrokeData()));
					}
					// Save outline.
					if (sn.getOutline() != null) {
						se.setAttribute(640, new PathValue(sn.getOutline()));
					}
					// Save isf.
					if (sn.getIsf() != null) {
						se.setAttribute(624, new ByteArrayValue(sn.getIsf()));
					}
					// Save strokewidth.
					StrokeWidth w = sn.getAttribute(StrokeWidth.class);
					if (w != null) {
						se.setAttribute(656, ValueUtils.toValue(w.getValue()));
					}
					// Save foregroundcolor.
					ForegroundColor c = sn.getAttribute(ForegroundColor.class);
					if (c != null) {
						se.setAttribute(256, ValueUtils.toValue(c.getValue()));
					}
					// Save transform.
					Transform t = sn.getAttribute(Transform.class);
					if (t != null) {
					    se.setAttribute(512, ValueUtils.toValue(t.getValue()));
					}
					pe.add(se);
					
				}
			}
		}
		return doc;
	}
    
    private static ArrayList<ArrayList<StrokesNode>> getLists(CanvasGraphicsNode cs, RectF[] pages) {
        ArrayList<ArrayList<StrokesNode>> ss;
        ListIterator<GraphicsNode> iterator = cs.listIterator();

        // Returns null rather than empty lists when there are no pages or no children. The caller
        // treats null as zero pages.
        if (pages == null || pages.length == 0 || !iterator.hasNext()) {
            ss = null;
        }
        else {
            int count = pages.length;
            ss = new ArrayList<ArrayList<StrokesNode>>(count);
            int i;
            for (i = 0; i < count; i++) {
                ss.add(new ArrayList<StrokesNode>());
            }

            RectF src = new RectF();
            RectF tmp = new RectF();
            // Process all strokes in one doc.
            while (iterator.hasNext()) {
                GraphicsNode gn = iterator.next();
                if (gn instanceof StrokesNode) {
                    StrokesNode sn = (StrokesNode) gn;
                    // Every StrokesNode child must carry stroke data or an outline, or this throws.
                    // src and tmp are reused for every stroke instead of being allocated each time.
                    if (sn.getStrokeData() != null) {
                        sn.getStrokeData().getBounds(src);
                    }
                    else {
                        sn.getOutline().computeBounds(src, true);
                    }
                    // Consider about the transform.
                    Transform t = sn.getAttribute(Transform.class);
                    // Bounds are mapped through the node's transform, so the page test uses where
                    // the stroke is drawn.
                    if (t != null) {
                        t.getValue().mapRect(src);
                    }
                    // A stroke lands in several pages if their boxes overlap. It lands in none if
                    // no box holds most of it, and then it is not saved.
                    for (i = 0; i < count; i++) {
                        if (mostlyInArea(pages[i], src, tmp)) {
                            ss.get(i).add(sn);
                        }
                    }
                }
            }
        }
        return ss;
    }
    
    /**
     * For example, a 10x10 source (area 100) with a 10x6 overlap gives 120 > 100, so true. An
     * exact half overlap gives 100 > 100, so false. No overlap or a zero-area source also returns
     * false.
     */
    private static boolean mostlyInArea(RectF area, RectF source, RectF tmp) {
        // True when more than half of the source bounds lies inside the area.
        return tmp.setIntersect(area, source) 
        && tmp.width() * tmp.height() * 2 > source.width() * source.height();
    }

    private DataUtils() {
        // Block constructor.
    }
}
