/*
 * Converts between a paragraph's document element and its ParagraphNode in both directions, using
 * ParagraphData as the intermediate holder. createGraphicsNode reads the element's children and
 * attributes into ParagraphData and builds the node's text and ink editables from it. buildElement
 * and onMutation go the other way: they collect word spans and paragraph spans from the node and
 * write them back as child elements and attributes. Word-span offsets and stroke data travel as
 * parallel arrays that must stay index-aligned.
 */
package com.elnovex.widget.inkBrowser.bridge.note;

import com.elnovex.dom.Element;
import com.elnovex.dom.StrokesArrayValue;
import com.elnovex.dom.Value;
import com.elnovex.epen.Strokes;
import com.elnovex.widget.inkBrowser.bridge.AbstractGraphicsNodeBridge;
import com.elnovex.widget.inkBrowser.bridge.Bridge;
import com.elnovex.widget.inkBrowser.bridge.BridgeContext;
import com.elnovex.widget.inkBrowser.bridge.SVGShapeElementBridge;
import com.elnovex.widget.inkBrowser.bridge.SVGUtilities;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.MutationEvent;
import com.elnovex.widget.inkBrowser.gvt.enote.ParagraphEditable;
import com.elnovex.widget.inkBrowser.gvt.enote.ParagraphNode;
import com.elnovex.widget.inkBrowser.gvt.enote.ParagraphSpans;
import com.elnovex.widget.inkBrowser.gvt.enote.Peditable;
import com.elnovex.widget.inkBrowser.gvt.enote.WordSpan;

import java.util.ArrayList;

public class ParagraphElementBridge extends AbstractGraphicsNodeBridge {

	@Override
	public int getLocalName() {
		return 2112;
	}

	@Override
	public int getNodeType() {
		return 100;
	}

	@Override
	protected GraphicsNode instantiateGraphicsNode() {
		return new ParagraphNode();
	}

	public GraphicsNode createGraphicsNode(BridgeContext ctx, Element e) {
		// The node is filled only when the superclass returns one; a null result is passed through
		// unchanged.
		ParagraphNode pNode = (ParagraphNode) super.createGraphicsNode(ctx, e);
		if (pNode != null) {
			buildParagraphNode(ctx, e, pNode);
		}
		return pNode;
	}

	protected void buildParagraphNode(BridgeContext ctx, Element e,
			ParagraphNode node) {
		ParagraphData data = getParagraphData(e);
		fillParagraphNode(node, data);
	}

	@Override
	public void buildElement(BridgeContext ctx, GraphicsNode node, Element e) {
		super.buildElement(ctx, node, e);
		// The superclass builds its part first and the paragraph content is then appended, so
		// calling this on an element that already holds paragraph children adds a second set;
		// onMutation clears the element beforehand for this reason.
		ParagraphData data = getParagraphData((ParagraphNode) node);
		fillElement(e, data);
	}

	/**
	 * Fill ParagraphData value from ParagraphNode object.
	 */
	private ParagraphData getParagraphData(ParagraphNode node) {
		ParagraphData data = new ParagraphData();
		// With no stroke editable the data carries only empty text, so later no stroke, range or
		// span attributes are written.
		Peditable peditable = node.getStrokePeditable();
		if (peditable == null) {
			data.text = "";
		} else {

			Object[] mSpans = peditable.getAllSpans();
			int[] mSpanStarts = peditable
					.getAllSpansStarts();
			int[] mSpanEnds = peditable
					.getAllSpansEnds();
			int mSpanCount = mSpans.length;

			data.text = peditable.toString();

			ArrayList<WordSpan> words = new ArrayList<WordSpan>();
			// Sized to the total span count, which is an upper bound, because a word is stored at
			// index words.size(), and that index never exceeds the loop index i.
			int[] wordsStart = new int[mSpanCount];
			int[] wordsEnd = new int[mSpanCount];

			for (int i = 0; i < mSpanCount; i++) {
				Object ob = (Object) mSpans[i];
				int start = mSpanStarts[i];
				int end = mSpanEnds[i];
				// Only non-empty WordSpans are kept, compacted in order. For spans A word 0..3, B
				// word 3..3, C other 4..7 and D word 5..9, this yields words [A, D], starts [0, 5]
				// and ends [3, 9].
				if (start < end && ob instanceof WordSpan) {
					int offset = words.size();
					wordsStart[offset] = start;
					wordsEnd[offset] = end;
					words.add((WordSpan) ob);
				}
			}

			int wordSize = words.size();
			data.strokeData = null;
			data.wordSpanStart = null;
			data.wordSpanEnd = null;
			// The arrays stay null when no word qualifies, which fillElement treats as having no
			// ink.
			if (wordSize > 0) {
				data.strokeData = new Strokes[wordSize];
				data.wordSpanStart = new int[wordSize];
				data.wordSpanEnd = new int[wordSize];
				for (int i = 0; i < wordSize; i++) {
					WordSpan ws = words.get(i);
					data.strokeData[i] = ws.getStrokeData();
					data.wordSpanStart[i] = wordsStart[i];
					data.wordSpanEnd[i] = wordsEnd[i];
				}
			}
			data.spans = node.getParagraphSpans().toBytes();
		}
		return data;
	}

	/**
	 * Fill Element object from ParagraphData.
	 */
	private void fillElement(Element e, ParagraphData data) {
		// A text child is always added, even for empty text. The stroke child and the two range
		// attributes are added only when strokes exist, and the span attribute only when the
		// encoded spans are non-empty.
		Element child = mBridgeContext.getDocument().createElement(2368);
		child.setAttribute(576, SVGUtilities.convertString(data.text));
		mBridgeContext.getDocument().addText(data.text.toCharArray());
		e.add(child);
		if (data.strokeData != null && data.strokeData.length > 0) {
			child = mBridgeContext.getDocument().createElement(2336);
			child.setAttribute(65537, new StrokesArrayValue(data.strokeData));
			e.add(child);
			e.setAttribute(880, SVGUtilities
					.convertIntArray(data.wordSpanStart));
			e.setAttribute(896, SVGUtilities
					.convertIntArray(data.wordSpanEnd));
		}

		if (data.spans != null && data.spans.length > 0) {
			e.setAttribute(912, SVGUtilities
					.convertByteArray(data.spans));
		}
	}

	/**
	 * Fill ParagraphData from Element object.
	 */
	private ParagraphData getParagraphData(Element e) {
		ParagraphData data = new ParagraphData();
		int count = e.size();
		Value v;
		for (int i = 0; i < count; i++) {
			Element child = (Element) e.get(i);
			int name = child.getName();
			// Stroke data and word ranges are read only when the stroke child and both range
			// attributes on the parent are present, so the three arrays are set together or not at
			// all.
			if (name == 2336) {
				v = child.getAttribute(65537);
				if (v != null) {
					Value v1 = e.getAttribute(880);
					Value v2 = e.getAttribute(896);
					if (v1 != null && v2 != null) {
						data.strokeData = v.getStrokesArray();
						data.wordSpanStart = v1.getIntArray();
						data.wordSpanEnd = v2.getIntArray();
					}
				}
			} else if (name == 2368 || name == 2144) {
				data.text = SVGUtilities.convertString(child
						.getAttribute(576));
			}
		}
		v = e.getAttribute(912);
		if (v != null) {
			data.spans = v.getByteArray();
		}
		return data;
	}

	/**
	 * Fill ParagraphNode from ParagraphData.
	 */
	private void fillParagraphNode(ParagraphNode node, ParagraphData data) {
		// create Peditable as text Peditable
		ParagraphEditable textEditable = (ParagraphEditable) Peditable.Factory
				.newInstance(data.text != null ? data.text : null);
		textEditable.setMode(0);
		// create Peditable as ink Peditable
		ParagraphEditable strokeEditable = (ParagraphEditable) Peditable.Factory
				.newInstance(data.text != null ? data.text : null);
		strokeEditable.setMode(1);
		if (data.strokeData != null && data.wordSpanStart != null
				&& data.wordSpanEnd != null) {
			// Truncates to the shortest of the three arrays so mismatched input stays in range;
			// with 3 stroke entries, 2 starts and 4 ends, two word spans are created.
			int size = Math.min(data.strokeData.length, data.wordSpanStart.length);
			size = Math.min(size, data.wordSpanEnd.length);
			for (int i = 0; i < size; i++) {
				WordSpan ws = new WordSpan(data.strokeData[i]);
				strokeEditable.setSpan(false, ws, data.wordSpanStart[i],
						data.wordSpanEnd[i],
						33);
			}
		}
		// Both editables are built from the same text, and only the ink one carries the word
		// spans.
		node.setEditable(textEditable, strokeEditable);
		node.setParagraphSpans(new ParagraphSpans(data.spans));
	}

	@Override
	public Bridge getInstance() {
		return new ParagraphElementBridge();
	}

	@Override
	public boolean onMutation(MutationEvent event) {
		boolean handled = false;
		// Handles only events the superclass leaves unhandled, and only event type 2. The element
		// is emptied of children and attributes and then rebuilt from the node, so it mirrors the
		// node's current state.
		if (!super.onMutation(event)) {
			if (event.getEventType() == 2) {
				handled = true;
				ParagraphNode node = (ParagraphNode) event.getTargetNode();
				Element e = mBridgeContext.getElement(node);
				e.clear();
				e.getAttributes().clear();
				buildElement(mBridgeContext, node, e);
			}
		}
		return handled;
	}
}
