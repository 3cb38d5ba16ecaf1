/*
 * Saves and restores rich text nodes, spreading a SpannedTextNode's text, per-character candidate
 * lists, line layout and styling spans over attributes of the element and three child elements.
 * Loading runs fillStrokeData(Element) to gather everything into StoreData, then newSpanText
 * rebuilds a SpannedText from it. Saving runs fillStrokeData(Layout) on the node's saving layout,
 * and setElement writes the result and creates any missing children. Both directions share the
 * single mTmepData buffer and one SpanParser, so a bridge instance handles one conversion at a
 * time. onMutation repeats the save whenever attribute 65536 changes.
 */
package com.elnovex.widget.inkBrowser.bridge;

import android.graphics.RectF;
import android.text.Layout;
import android.text.Spanned;

import com.elnovex.dom.Element;
import com.elnovex.dom.Value;
import com.elnovex.widget.inkBrowser.bridge.span.SpanParser;
import com.elnovex.widget.inkBrowser.bridge.span.SpanParser.Deserializer;
import com.elnovex.widget.inkBrowser.bridge.span.SpanParser.Serializer;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.MutationEvent;
import com.elnovex.widget.inkBrowser.gvt.Span;
import com.elnovex.widget.inkBrowser.gvt.SpannedText;
import com.elnovex.widget.inkBrowser.gvt.SpannedTextNode;

public class SpannedTextBridge extends AbstractGraphicsNodeBridge {

    /**
     * Turns supported span objects into bytes through its serializer on save and back into objects
     * through its deserializer on load.
     */
    private final SpanParser parser = new SpanParser();
    /**
     * Scratch buffer that is reset at the start of each fillStrokeData call; its contents hold
     * only until the next load or save.
     */
    private final StoreData mTmepData = new StoreData();

    @Override
    public int getLocalName() {
        return 2240;
    }

    @Override
    public int getNodeType() {
        return 8;
    }

    @Override
    protected GraphicsNode instantiateGraphicsNode() {
        return new SpannedTextNode();
    }

    @Override
    public GraphicsNode createGraphicsNode(BridgeContext ctx, Element e) {
        SpannedTextNode textNode = (SpannedTextNode) super.createGraphicsNode(ctx, e);
        if (textNode != null) {
            final StoreData data = mTmepData;
            fillStrokeData(e, data);
            SpannedText spanText = newSpanText(data);
            textNode.setSpanText(spanText);
        }
        return textNode;
    }

    /**
     * Rebuilds text from data filled by fillStrokeData(Element). It adds candidate spans per
     * character, then sets the start point from the first line's left edge and the area's top,
     * then adds the deserialized styling spans.
     */
    private SpannedText newSpanText(StoreData data) {
        SpannedText spannedText = SpannedText.Factory.newInstance(data.text);
        byte[] cLens = data.candiateTextLengths;
        String candidates = data.candiateText;
        // Candidates are stored as one joined string plus one length per character, and the loop
        // walks them with a running offset. For text "ab" with lengths {2, 0} and candidates "xy",
        // character 0 gets a CandidateSpan over "xy" and character 1 gets none.
        if (cLens != null) {
            int start = 0;
            final int len = cLens.length;
            for (int i = 0; i < len; i++) {
                // A zero length marks a character without candidates and consumes nothing from the
                // candidate string.
                if (cLens[i] == 0) {
                    continue;
                }
                char[] cdts = candidates.substring(start, cLens[i] + start).toCharArray();
                Span.CandidateSpan span = new Span.CandidateSpan(cdts);
                spannedText.setSpan(span, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start += cLens[i];
            }
        }

        if (data.lineLeftBottoms != null) {
            // Entries are stored as left, bottom pairs per line; only the first line's left edge
            // is used here, paired with the area's top.
            int left = (int) data.lineLeftBottoms[0];
            int top = (int) data.area.top;
            spannedText.setStartLeftTop(left, top);
        }

        if (data.spans != null && data.spans.length > 0) {
            Deserializer deserializer = parser.getDeserializer();
            // Each object is set again with the start and end it was serialized with.
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at a span's edges outside that span.
            deserializer.load(data.spans);
            while (deserializer.hasNext()) {
                Object object = deserializer.next();
                spannedText.setSpan(object, deserializer.getStart(), deserializer.getEnd(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannedText;
    }

    /**
     * Reads line starts (736), left/bottom pairs (752) and the area (112) from the element itself,
     * then spans, source text and candidates from children named 2256, 2368 and 2160. Any absent
     * piece keeps the value reset() gave it, such as text "" and spans null.
     */
    private void fillStrokeData(Element e, StoreData data) {
        data.reset();
        Value v;
        v = e.getAttribute(736);
        if (v != null) {
            data.lineStart = v.getIntArray();
        }

        v = e.getAttribute(752);
        if (v != null) {
            data.lineLeftBottoms = v.getFloatArray();
        }

        v = e.getAttribute(112);
        if (v != null) {
            // RectF.set copies the shared rectangle from convertRectF into the buffer's own RectF,
            // so later conversions cannot change the stored area.
            data.area.set(SVGUtilities.convertRectF(v));
        }

        // When several children share a name, the last one read wins.
        for (int i = 0, size = e.size(); i < size; i++) {
            Element child = e.get(i);
            if (child.getName() == 2256) {
                v = child.getAttribute(768);
                if (v != null) {
                    data.spans = v.getByteArray();

                }
            } else if (child.getName() == 2368) {
                v = child.getAttribute(576);
                if (v != null) {
                    data.text = SVGUtilities.convertString(v);
                }
            } else if (child.getName() == 2160) {
                v = child.getAttribute(592);
                if (v != null) {
                    data.candiateText = SVGUtilities.convertString(v);
                }

                v = child.getAttribute(1120);
                if (v != null) {
                    data.candiateTextLengths = v.getByteArray();
                }
            }
        }
    }

    /**
     * Reads a laid-out SpannedText: plain text, candidate lists flattened as newSpanText expects,
     * one start offset and one left/bottom pair per line, the text bounds, and the serialized
     * supported spans. The layout's text must be a SpannedText or the cast fails.
     */
    private void fillStrokeData(Layout layout, StoreData dst) {
        dst.reset();
        SpannedText spannedText = (SpannedText) layout.getText();
        dst.text = spannedText.toString();
        final int len = spannedText.length();
        StringBuilder sb = new StringBuilder();
        byte[] lengths = new byte[len];
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                char[] candidates = spannedText.getCandidate(i);
                if (candidates != null) {
                    sb.append(candidates);
                    lengths[i] = (byte) candidates.length;
                } else {
                    lengths[i] = 0;
                }
            }
        }
        dst.candiateText = sb.toString();
        dst.candiateTextLengths = lengths;

        final int lines = layout.getLineCount();
        int[] lineStarts = new int[lines];
        // Two floats per line: index 2i holds the x of the line's first character and 2i+1 holds
        // the line's bottom, so three lines give six floats.
        float[] lineLeftBottoms = new float[(lines << 1)];
        for (int i = 0; i < lines; i++) {
            lineStarts[i] = layout.getLineStart(i);
            lineLeftBottoms[(i << 1)] = layout.getPrimaryHorizontal(lineStarts[i]);
            lineLeftBottoms[(i << 1) + 1] = layout.getLineBottom(i);
        }
        dst.lineStart = lineStarts;
        dst.lineLeftBottoms = lineLeftBottoms;

        SpannedTextNode.setTextBound(layout, dst.area);

        final Serializer serializer = parser.getSerializer();
        dst.spans = null;
        Object[] obs = spannedText.getAllSpans();
        int[] starts = spannedText.getAllSpansStarts();
        int[] ends = spannedText.getAllSpansEnds();

        if (obs != null) {
            for (int i = 0; i < obs.length; i++) {
                // Empty or reversed ranges are dropped (a span from 5 to 5, for example), and so
                // are span types the parser does not support.
                if (starts[i] >= ends[i]) {
                    continue;
                }

                if (parser.isSupportedSpan(obs[i])) {
                    serializer.addSpan(obs[i], starts[i], ends[i]);
                }
            }
        }

        dst.spans = serializer.serialize();
    }

    @Override
    public void buildElement(BridgeContext ctx, GraphicsNode node, Element e) {
        super.buildElement(ctx, node, e);
        setElement((SpannedTextNode) node, e);
    }

    @Override
    public boolean onMutation(MutationEvent event) {
        if (super.onMutation(event)) {
            return false;
        }

        // Only a change reported under attribute name 65536 starts a save; the event type is not
        // checked here.
        if (event.getAttrName() != 65536) {
            return false;
        }

        SpannedTextNode node = (SpannedTextNode) event.getTargetNode();
        Element e = mBridgeContext.getElement(node);
        // If no element is mapped to the node, nothing is written, yet the event still counts as
        // handled.
        if (e != null) {
            setElement(node, e);
        }
        return true;
    }

    /**
     * Writes the node's current layout into the element. Attributes 736, 752 and 112 go on the
     * element itself, and spans, source text and candidates go on child elements. Existing
     * children are reused, and any missing one is created through the document.
     */
    private void setElement(SpannedTextNode textNode, Element e) {
        final StoreData data = mTmepData;
        final Layout layout = textNode.getSavingLayout();
        fillStrokeData(layout, data);

        e.setAttribute(736, SVGUtilities.convertIntArray(data.lineStart));
        e.setAttribute(752, SVGUtilities.convertFloatArray(data.lineLeftBottoms));
        e.setAttribute(112, SVGUtilities.convertRectF(data.area));

        Element spannedElement = null;
        Element textSourceElement = null;
        Element candidateElement = null;
        int count = 0;
        // One pass over the children; when names repeat, the last match is the one reused.
        if ((count = e.size()) > 0) {
            for (int i = 0; i < count; i++) {
                Element node = e.get(i);
                switch (node.getName()) {
                    case 2160:
                        candidateElement = node;
                        break;

                    case 2256:
                        spannedElement = node;
                        break;

                    case 2368:
                        textSourceElement = node;
                        break;
                }
            }
        }
        if (spannedElement == null) {
            spannedElement = mBridgeContext.getDocument().createElement(2256);
            e.add(spannedElement);
        }
        if (textSourceElement == null) {
            textSourceElement = mBridgeContext.getDocument().createElement(2368);
            e.add(textSourceElement);
        }

        if (candidateElement == null) {
            candidateElement = mBridgeContext.getDocument().createElement(2160);
            e.add(candidateElement);
        }

        // A null piece leaves the child's earlier attribute as it was instead of clearing it.
        if (data.spans != null) {
            spannedElement.setAttribute(768,
                    SVGUtilities.convertByteArray(data.spans));
        }

        if (data.text != null) {
            textSourceElement.setAttribute(576,
                    SVGUtilities.convertString(data.text));
            // On every save, the plain text is also passed to the document's addText as well as
            // stored in the attribute.
            mBridgeContext.getDocument().addText(data.text.toCharArray());
        }

        if (data.candiateText != null) {
            candidateElement.setAttribute(592,
                    SVGUtilities.convertString(data.candiateText));
            candidateElement.setAttribute(1120,
                    SVGUtilities.convertByteArray(data.candiateTextLengths));
        }
    }

    /**
     * Holds one text node's saved form in both directions, using the same layouts as the element
     * attributes: lineLeftBottoms as left, bottom pairs and candiateTextLengths as one byte per
     * character.
     */
    public static class StoreData implements Cloneable {

        static final int DEFAULT_FONT_STYLE = 0;
        static final String DEFAULT_FONT_FAMLITY = null;

        public RectF area = new RectF();
        public int[] lineStart;
        public float[] lineLeftBottoms;
        public String candiateText;
        public String text = "";
        public byte[] candiateTextLengths;
        public byte[] spans = null;

        @Override
        public StoreData clone() {
            StoreData data = new StoreData();
            data.copy(this);
            return data;
        }

        /**
         * Returns every field to its empty state: text becomes "", the arrays and strings become
         * null, and area is emptied in place so the same RectF can be refilled.
         */
        public void reset() {
            area.setEmpty();
            lineStart = null;
            lineLeftBottoms = null;
            candiateText = null;
            text = "";
            candiateTextLengths = null;
            spans = null;
        }

        /**
         * Copies arrays and the area into new storage so the two instances share no mutable state;
         * copying onto itself returns at once. A null source text stays null here, unlike reset,
         * which sets "".
         */
        public void copy(StoreData data) {
            if (this == data) {
                return;
            }
            this.area.set(data.area);
            if (data.lineStart != null) {
                this.lineStart = new int[data.lineStart.length];
                try {
                    System.arraycopy(data.lineStart, 0, this.lineStart, 0, this.lineStart.length);
                } catch (NoSuchMethodError e) {
                    System.arraycopy(data.lineStart, 0, this.lineStart, 0, this.lineStart.length);
                }
            }
            if (data.lineLeftBottoms != null) {
                this.lineLeftBottoms = new float[data.lineLeftBottoms.length];
                try {
                    System.arraycopy(data.lineLeftBottoms, 0, this.lineLeftBottoms, 0,
                            this.lineLeftBottoms.length);
                } catch (NoSuchMethodError e) {
                    System.arraycopy(data.lineLeftBottoms, 0, this.lineLeftBottoms, 0,
                            this.lineLeftBottoms.length);
                }
            }
            this.candiateText = data.candiateText != null ? new String(data.candiateText) : null;
            this.text = data.text != null ? new String(data.text) : null;
            if (data.candiateTextLengths != null) {
                this.candiateTextLengths = new byte[data.candiateTextLengths.length];
                try {
                    System.arraycopy(data.candiateTextLengths, 0, this.candiateTextLengths, 0,
                            this.candiateTextLengths.length);
                } catch (NoSuchMethodError e) {
                    System.arraycopy(data.candiateTextLengths, 0, this.candiateTextLengths, 0,
                            this.candiateTextLengths.length);
                }
            }
            this.spans = data.spans != null ? data.spans.clone() : null;
        }

    }

}
