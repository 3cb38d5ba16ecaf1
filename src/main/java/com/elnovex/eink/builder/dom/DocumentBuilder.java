/*
 * Converts between the binary tag stream read by a BinXmlParser and a Document tree, and writes a
 * Document back through a BinXmlSerializer. load walks the parser events while keeping a current
 * parent: a start tag appends a child and descends into it, an attribute sets a value on the
 * current element, and an end tag checks the name and climbs back up. Under element 2336,
 * loadStrokesArray gathers the run of stroke data attributes into one strokes array attribute.
 * writeNode splits that attribute back into separate stroke data attributes, so the two directions
 * mirror each other. The parser and serializer are kept in fields and reused across calls, while
 * depth and the shared StringBuilder only drive the indented debug log.
 */
package com.elnovex.eink.builder.dom;

import android.util.SparseArray;

import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.dom.StrokesArrayValue;
import com.elnovex.dom.StrokesValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.util.binxml.BinXmlParser;
import com.elnovex.eink.util.binxml.BinXmlSerializer;
import com.elnovex.eink.util.binxml.hand.H5XmlParser;
import com.elnovex.eink.util.binxml.hand.H8XmlParser;
import com.elnovex.eink.util.binxml.hand.H8XmlSerializer;
import com.elnovex.epen.Strokes;
import com.elnovex.utils.latest.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import org.xml.sax.SAXException;

public class DocumentBuilder {
	/**
	 * Gates the trace logging and also the depth updates in load and writeNode, so depth stays 0
	 * when this is false.
	 */
	protected static final boolean DEBUG = true;
	private static final String TAG = "DocumentBuilder";

	/**
	 * May be null, in which case load picks a parser from the first input byte and keeps it for
	 * later calls.
	 */
	private BinXmlParser mParser;
	private BinXmlSerializer mSerializer;
	/**
	 * Filled once in the static block below, and makeLog falls back to "UNKNOWN" for any id
	 * without an entry.
	 */
	private static SparseArray<String> gName;

	public static Document newDocument() {
		return new Document();
	}

	public DocumentBuilder(BinXmlParser parser, BinXmlSerializer serializer) {
		mParser = parser;
		mSerializer = serializer;
	}
	
	// Names of the element and attribute ids, used only for the debug log.
	static {
		gName = new SparseArray<String>();
		
		gName.append(16, "ELEMENT_RUN");
		gName.append(32, "ELEMENT_STROKE");
		gName.append(48, "ATTRIBUTE_STROKE_DATA");
		gName.append(64, "ATTRIBUTE_WIDTH");
		gName.append(80, "ATTRIBUTE_HEIGHT");
		gName.append(96, "ATTRIBUTE_LOCATION");
		gName.append(112, "ATTRIBUTE_RECT");
		gName.append(128, "ATTRIBUTE_PADDING");
		gName.append(192, "ATTRIBUTE_LENGTH");
		gName.append(208, "ATTRIBUTE_SIZE");
		gName.append(224, "ATTRIBUTE_COLOR");
		gName.append(240, "ATTRIBUTE_BACKGROUND");
		gName.append(256, "ATTRIBUTE_FOREGROUND");
		gName.append(272, "ATTRIBUTE_ALIGN");
		gName.append(288, "ATTRIBUTE_STYLE");
		gName.append(304, "ATTRIBUTE_ID");
		gName.append(320, "ATTRIBUTE_NAME");
		gName.append(336, "ATTRIBUTE_MARGIN_TOP");
		gName.append(352, "ATTRIBUTE_MARGIN_LEFT");
		gName.append(368, "ATTRIBUTE_MARGIN_RIGHT");
		gName.append(384, "ATTRIBUTE_MARGIN_BOTTOM");
		gName.append(400, "ATTRIBUTE_MARGIN");
		gName.append(416, "ATTRIBUTE_LINE_SPACE");
		gName.append(432,
				"ATTRIBUTE_TEXT_SPACE_MULT");
		gName.append(448, "ATTRIBUTE_TEXT_SPACE_ADD");
		gName.append(464, "ATTRIBUTE_TEXT_ASCENT");
		gName.append(480, "ATTRIBUTE_VISIBLE");
		gName.append(496, "ATTRIBUTE_READ_ONLY");
		gName.append(512, "ATTRIBUTE_TRANSFORM");
		gName.append(528, "ATTRIBUTE_SOURCE");
		gName.append(544, "ATTRIBUTE_IMAGE_SOURCE");
		gName.append(560, "ATTRIBUTE_AUDIO_SOURCE");
		gName.append(576, "ATTRIBUTE_TEXT_SOURCE");
		gName.append(592,
				"ATTRIBUTE_CANDIDATE_SOURCE");
		gName.append(608, "ATTRIBUTE_INDEX");
		gName.append(624, "ATTRIBUTE_ISF");
		gName.append(640, "ATTRIBUTE_PATH_DATA");
		gName.append(656, "ATTRIBUTE_STROKE_WIDTH");
		gName.append(672, "ATTRIBUTE_PAINT_STYLE");
		gName.append(688, "ATTRIBUTE_FONT_NAME");
		gName.append(704, "ATTRIBUTE_FONT_SIZE");
		gName.append(720, "ATTRIBUTE_FONT_STYLE");
		gName.append(736,
				"ATTRIBUTE_TEXT_LINES_OFFSET");

		gName.append(752,
				"ATTRIBUTE_TEXT_LINES_LBOTTOM");

		gName.append(768, "ATTRIBUTE_SPANNED_DATA");
		gName.append(784,
				"ATTRIBUTE_TEXT_PAGE_PADDING");

		gName.append(800, "ATTRIBUTE_TEXT_INDENT");
		gName.append(816, "ATTRIBUTE_TEXT_STYLE");
		gName.append(832, "ATTRIBUTE_AUDIO_STATUS");
		gName.append(848,
				"ATTRIBUTE_AUDIO_DURATION");
		gName.append(864,
				"ATTRIBUTE_AUDIO_PROGRESSBAR");

		
		gName.append(880,
				"ATTRIBUTE_PARAGRAPH_STROKE_SPAN_STARTS");
		
		gName.append(896,
				"ATTRIBUTE_PARAGRAPH_STROKE_SPAN_ENDS");
		
		gName.append(912,
				"ATTRIBUTE_PARAGRAPH_SPANS");
		
		gName.append(928,
				"ATTRIBUTE_PARAGRAPHS_TEXT_LENGTH");

		
		gName.append(944,
				"ATTRIBUTE_TEXT_PAGE_WIDTH");
		
		gName.append(960,
				"ATTRIBUTE_TEXT_PAGE_HEIGHT");
		
		gName.append(976, "ATTRIBUTE_TEXT_RECT_OLD");
		gName.append(992, "ATTRIBUTE_SVG_RECT_OLD");
		
		
		gName.append(1008, "ATTRIBUTE_GUID5");
		gName.append(1024,
				"ATTRIBUTE_TRANSFORM_IN5");
		gName.append(1040, "ATTRIBUTE_COLOR_IN5");
		gName.append(1056,
				"ATTRIBUTE_VERBS_COUNT5");
		gName.append(1072,
				"ATTRIBUTE_FLOATS_COUNT5");
		gName.append(1088,
				"ATTRIBUTE_PATHDATA_COUNT5");
		gName.append(1104, "ATTRIBUTE_TEXT_LAYOUT_STRATEGY");
		gName.append(1120, "ATTRIBUTE_CANDIDATE_SOURCE_LENGTHS");
		gName.append(1792, "ATTRIBUTE_UNKNOWN");
		gName.append(2048, "ELEMENT_SVG");
		gName.append(2064, "ELEMENT_PAGE");
		gName.append(2080, "ELEMENT_TEXT_BOX");
		gName.append(2096, "ELEMENT_TEXT_BLOCK");
		gName.append(2112, "ELEMENT_PARAGRAPH");
		gName.append(2128, "ELEMENT_CHAR");
		gName.append(2144, "ELEMENT_TEXT");

		gName.append(2160, "ELEMENT_CANDIDATE");
		gName.append(2176, "ELEMENT_TEXT_LAYER");

		gName.append(2192, "ELEMENT_IMAGE");
		gName.append(2208, "ELEMENT_GROUP");
		gName.append(2224, "ELEMENT_FONT");

		gName.append(2240, "ELEMENT_SPANNED_TEXT");
		gName.append(2256, "ELEMENT_SPANNED");

		gName.append(2272,
				"ELEMENT_HANDWRITINGTEXT");
		gName.append(2288,
				"ELEMENT_PICTGRAPHICSNODE");
		gName.append(2304, "ELEMENT_SPANTEXTNODE");
		gName.append(2320, "ELEMENT_AUDIO");

		gName.append(2336, "ELEMENT_SPAN_STROKES");
		gName.append(2352, "ELEMENT_IMAGE_SOURCE");
		gName.append(2368, "ELEMENT_TEXT_SOURCE");

		gName.append(2384, "ELEMENT_SHAPE");
		gName.append(2400, "ELEMENT_STROKES");
		gName.append(2416, "ELEMENT_PARAGRAPHS");
		gName.append(2432, "ELEMENT_T5_TEXT");
		gName.append(32512, "ELEMENT_UNKNOWN");
		gName.append(32768, "DOCUMENT");

		gName.append(65536,
				"ATTRIBUTE_SPANNED_TEXT_CHANGED");
		gName.append(65537,
				"ATTRIBUTE_PARAGRAPH_STROKES_ARRAY");
	}
	
	/**
	 * Returns null for null input. Otherwise it builds a new Document on each call, with the
	 * top-level elements as its children and their nesting following the start and end tags.
	 */
	public Document load(byte[] main) throws SAXException, IOException,
			DataFormatException {
		Document doc = null;
		if (main == null) {
			return doc;
		}

		// The first byte selects the format: 1 for H8, otherwise H5.
		if (mParser == null) {
			if (main[0] == 1) {
				mParser = new H8XmlParser();
			} else {
				mParser = new H5XmlParser();
			}
		} else if (main[0] == 1 && !(mParser instanceof H8XmlParser)) {
			mParser = new H8XmlParser();
		} else if (main[0] == 0 && !(mParser instanceof H5XmlParser)) {
			mParser = new H5XmlParser();
		}

		doc = newDocument();
		Element parent = null;
		mParser.setInput(main);
		// Event 9 right after setInput stops the load with a version error before any element is
		// added.
		if (mParser.getEventType() == 9) {
			throw new  DataFormatException("data version error");
		}
 
		if (DEBUG) {
			Log.d(TAG, "###### start parse:" + main.length + " ######");
		}
		// Reset so that the log indentation of a new parse starts at zero even if an earlier parse
		// ended with an exception.
		depth = 0;
		int eventType = mParser.getEventType();
		// 2: end of document, 6: end of input
		while (eventType != 2
				&& eventType != 6) {
			if (eventType == 3) { // start tag
				int nodename = mParser.getName();
				if (DEBUG) {
					printStartTag(nodename);
					depth++;
				}
				Element e;
				// parent is null before the first start tag and again after a root element closes,
				// so each top-level element is attached to the document itself.
				if (parent == null) {
					parent = doc;
				}
				e = parent.add(doc.createElement(nodename));
				parent = e;
				// Element 2336 (ELEMENT_SPAN_STROKES in gName) takes its stroke data attributes
				// through loadStrokesArray, which leaves parent on that element, so its later end
				// tag still matches.
				if (nodename == 2336) {
					eventType = loadStrokesArray(parent);
					continue;// loadStrokesArray already advanced the parser.
				}

			} else if (eventType == 5) { // attribute
				int name = mParser.getName();
				Value value = mParser.getValue();
				parent.setAttribute(name, value);
				if (DEBUG) {
					printAttribute(name, value);
				}
			} else if (eventType == 4) { // end tag
				int nodename = mParser.getName();
				// Tags must nest, so an end tag whose id differs from the open element aborts the
				// load; for example, closing 32 while 2400 is open fails.
				if (nodename != parent.getName()) {
					throw new org.xml.sax.SAXException(
							"Unmatched tag "
									+ Integer.toHexString(nodename)
									+ "("
									+ parent.getName()
									+ "expected)");
				}
				try {
					if (DEBUG) {
						depth--;
						printEndTag(nodename);
					}
					parent = parent.getParent();
				} catch (ClassCastException ex) {
					// for root.
					parent = null;
				}
			}
			eventType = mParser.next();
		}
		// Stopping on event 6 means the input ran out before the end of document, and that is
		// reported as an error.
		if (eventType != 2) {
			throw new org.xml.sax.SAXException("error " + "END_DOCUMENT");
		}

		if (DEBUG) {
			Log.d(TAG, "****** parse finish ******");
		}
		mParser.reset();
		return doc;
	}

	/**
	 * Only the document's children are written as tags between startDocument and endDocument. The
	 * Document node gets no tag, so attributes set directly on it are not written.
	 */
	public byte[] save(Document doc) throws IOException {
		if (mSerializer == null) {
			mSerializer = new H8XmlSerializer();
		}
		mSerializer.reset();
		byte[] main;
		depth = 0;
		if (DEBUG)
			Log.d(TAG, "###### start write Docuemnt ######");
		mSerializer.startDocument();

		final int count = doc.size();
		for (int i = 0; i < count; i++) {
			writeNode(doc.get(i));
		}

		mSerializer.endDocument();

		if (DEBUG)
			Log.d(TAG, "****** end write Docuemnt ******");
		// The buffer is taken before the second reset, which readies the kept serializer for the
		// next save.
		main = mSerializer.getBuffer();

		mSerializer.reset();
		return main;
	}

	/**
	 * Writes depth first: start tag, then attributes in ascending id order as SparseArray keeps
	 * them, then children in order, then an end tag with the same, possibly remapped, id.
	 */
	private void writeNode(Element node) {

		int name = node.getName();
		// ELEMENT_T5_TEXT is written as ELEMENT_TEXT.
		if (name == 2432) {
			name = 2144;
		}
		if (DEBUG) {
			printStartTag(name);
			depth++;
		}
		mSerializer.startTag(name);

		SparseArray<Value> attribs = node.getAttributes();
		int attrname;
		Value value;
		for (int i = 0; i < attribs.size(); i++) {
			attrname = attribs.keyAt(i);
			value = attribs.valueAt(i);
			// A strokes array is written as one stroke data attribute per strokes.
			if (attrname == 65537) {
				Strokes[] ss = value.getStrokesArray();
				int c = ss.length;
				for (int j = 0; j < c; j++) {
					mSerializer.attribute(48,
							new StrokesValue(ss[j]));
				}
			} else {
				mSerializer.attribute(attrname, value);
			}
			if (DEBUG) {
				printAttribute(attrname, value);
			}
		}

		final int count = node.size();
		for (int i = 0; i < count; i++) {
			writeNode(node.get(i));
		}

		mSerializer.endTag(name);
		if (DEBUG) {
			depth--;
			printEndTag(name);
		}
	}

	/**
	 * Called right after the start tag of element 2336. Each following attribute event must have
	 * id 48, otherwise a RuntimeException ends the load. The collected Strokes become one
	 * StrokesArrayValue under 65537, and nothing is set when none follow. It returns the first
	 * non-attribute event, which load handles without calling next.
	 */
	protected int loadStrokesArray(Element e) {
		int eventType;
		int name;

		eventType = mParser.next();
		ArrayList<Strokes> ss = new ArrayList<Strokes>();
		while (eventType == 5) {
			name = mParser.getName();
			if (name != 48) {
				throw new RuntimeException("error data");
			}
			ss.add((Strokes) mParser.getValue().getObject());
			eventType = mParser.next();
		}
		if (ss.size() > 0) {
			Value v = new StrokesArrayValue(ss.toArray(new Strokes[ss
					.size()]));
			printAttribute(65537, v);
			e.setAttribute(65537, v);
		}
		return eventType;
	}
		
	// ----------------------------------------
	private final StringBuilder sb = new StringBuilder();
	/**
	 * Indentation level for the log, turned into four spaces per level by makeLog and reset to 0
	 * by load and save.
	 */
	private int depth = 0;

	/**
	 * Leaves the line in sb rather than returning it, so each print method reads sb right after
	 * its own makeLog call. For example, depth 2 and name 2336 give eight spaces then "start Tag:
	 * ELEMENT_SPAN_STROKES(2336-->0x920)".
	 */
	protected void makeLog(String info, int name) {
		sb.setLength(0);
		for (int i = 0; i < depth; i++) {
			sb.append("    ");
		}
		sb.append(info);
		sb.append(' ');
		sb.append(gName.get(name, "UNKNOWN"))
				.append('(').append(name);
		sb.append("-->0x").append(Integer.toHexString(name))
				.append(')');
	}
	protected void printStartTag(int name) {
		makeLog("start Tag:", name);
		Log.d(TAG, sb.toString());
	}

	protected void printEndTag(int name) {
		makeLog("end Tag:", name);
		Log.d(TAG, sb.toString());
	}

	protected void printAttribute(int name, Value value) {
		makeLog("attribute name:", name);
		sb.append(", value:[").append(value.toString()).append(']');
		Log.d(TAG, sb.toString());
	}
}
