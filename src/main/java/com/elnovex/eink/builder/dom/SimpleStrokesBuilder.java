/*
 * Turns an array of StrokesRenderer plus a canvas rectangle into the binary tag document and back,
 * optionally through the "ink/main" entry of a container file. Saving builds one element 2048 that
 * holds the rect under 112, with one child element 32 per renderer carrying stroke data, color and
 * width. Loading reads only the first top-level element back in that layout. Between bytes and
 * Document, a simple event-driven load and a depth-first writeNode copy every element and
 * attribute unchanged. The parser and serializer are kept in fields and reused across calls.
 */
package com.elnovex.eink.builder.dom;

import android.graphics.RectF;
import android.util.SparseArray;

import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.dom.StrokesValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.util.binxml.BinXmlParser;
import com.elnovex.eink.util.binxml.BinXmlSerializer;
import com.elnovex.eink.util.binxml.hand.H5XmlParser;
import com.elnovex.eink.util.binxml.hand.H8XmlParser;
import com.elnovex.eink.util.binxml.hand.H8XmlSerializer;
import com.elnovex.epen.Strokes;
import com.elnovex.epen.StrokesFactory;
import com.elnovex.epen.StrokesRenderer;
import com.elnovex.util.ValueUtils;
import com.elnovex.util.eoxml.EoxmlFactory;
import com.elnovex.util.eoxml.EoxmlWriter;
import com.elnovex.util.zip.ZipFactory;
import com.elnovex.util.zip.ZipReader;
import com.elnovex.utils.latest.IOUtils;
import com.elnovex.utils.latest.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import org.xml.sax.SAXException;

public class SimpleStrokesBuilder {
	
	private static final boolean DEBUG = false;
	private static final String TAG = "SampleStrokesBuilder";
	
	private BinXmlParser mParser;
	/**
	 * The first byte the current parser was created for, which stays -1 until a parser exists.
	 */
	private int mParserFormat = -1;
	private BinXmlSerializer mSerializer;
	
	/**
	 * Reads the "ink/main" entry and closes the reader even when reading or parsing throws.
	 */
	public StrokesRenderer[] load(String filename, RectF canvasRect)throws IOException {
    	ZipReader zip = ZipFactory.getReader(filename);
    	try {
    		byte[] main = zip.read("ink/main");
    		return load(main, canvasRect);
    	} finally {
    		IOUtils.close(zip);
    	}
    }
	
    /**
     * canvasRect is filled in place from attribute 112 of the first top-level element and is left
     * untouched when that attribute is missing. Parse errors are printed and give an empty array,
     * as do null, empty or element-less data.
     */
    public StrokesRenderer[] load(byte[] main, RectF canvasRect) {
    	try {
    		Document doc = load(main);
    		Value v;
    		if (doc != null && doc.size() > 0) {
    			Element c = doc.get(0);
    			v = c.getAttribute(112);
    			if (v != null) {
    				canvasRect.set(ValueUtils.toRectF(v));
    			}
    			
    			int count = c.size();
    			StrokesRenderer r;
    			// One factory serves all strokes, so a width or color set for an earlier stroke
    			// stays in force for a later stroke that lacks 656 or 256.
    			StrokesFactory sf = new StrokesFactory();
    			int color;
    			float width;
    			ArrayList<StrokesRenderer> ss = new ArrayList<StrokesRenderer>();
    			Element e;
    			Strokes s;
    			for (int i = 0; i < count; i++) {
    				e = c.get(i);
    				// Only children with id 32 that carry stroke data under 48 produce a renderer,
    				// and all other children are skipped.
    				if (e.getName() == 32) {
    					v = e.getAttribute(48);
    					if (v != null) {
    						s = (Strokes)v.getObject();
    						v = e.getAttribute(656);
    						if (v != null) {
    							width = v.getFloat();
    							sf.setWidth(width);
    						}
    						v = e.getAttribute(256);
    						if (v != null) {
    							color = v.getInt();
    							sf.setColor(color);
    						}
    						r = sf.getRenderer(s);
    						ss.add(r);
    						// After the factory has built the renderer, fill applies width 656 and
    						// color 224 from the same element onto it.
    						fill(r, e);
    					}
    				}
    			}
    			StrokesRenderer[] sr = new StrokesRenderer[ss.size()];
    			ss.toArray(sr);
    			return sr;
    		}
    			
    	} catch (SAXException e) {
    		e.printStackTrace();
    	} catch (DataFormatException e) {
    		e.printStackTrace();
    	}
    	StrokesRenderer[] sr = new StrokesRenderer[0];
    	return sr;
	}
	
	public void save(String filename, RectF canvasRect, StrokesRenderer[] strokes) 
		throws IOException {
    	EoxmlWriter ew = null;
    	try {
    		ew = EoxmlFactory.getWriter(filename, "enote");
    		ew.write("ink/main", save(canvasRect, strokes));
    	} finally {
    		IOUtils.close(ew);
    	}
    }
	
	/**
	 * Mirrors load(byte[], RectF): the rect goes on a single element 2048, and each renderer
	 * becomes an element 32 with data 48, color 256 and width 656, in array order.
	 */
	public byte[] save(RectF canvasRect, StrokesRenderer[] strokes) 
		throws IOException {
		Log.d(TAG, "save canvas rect =" + canvasRect.toString());
		Document doc = new Document();
		Element c = doc.createElement(2048);
		doc.add(c);
		
		c.setAttribute(112, ValueUtils.toValue(canvasRect));
		Element e;
		for (StrokesRenderer r : strokes) {
			e = doc.createElement(32);
			e.setAttribute(48, new StrokesValue(r.getData()));
			e.setAttribute(256, ValueUtils.toValue(r.getColor()));
			e.setAttribute(656, ValueUtils.toValue(r.getWidth()));
			c.add(e);
		}
		return save(doc);
	}
	
	
	private void fill(StrokesRenderer r, Element e) {
		Value v = e.getAttribute(656);
		if (v != null) {
			r.setWidth(v.getFloat());
		}
		v = e.getAttribute(224);
		if (v != null) {
			r.setColor(v.getInt());
		}
    }
	
    /**
     * Returns null for null or empty input. The parser is reused while the first byte stays the
     * same and chosen again when it changes. Unlike DocumentBuilder, element 2336 gets no special
     * grouping.
     */
    public Document load(byte[] main)throws SAXException, DataFormatException {
    	Document doc = null;
    	if (main == null || main.length == 0) {
    		return doc;
    	}
    	// The first byte selects the format: 0 for H5, 1 for H8.
    	if (mParser == null || mParserFormat != main[0]) {
    		if (main[0] == 0) { 
    			mParser = new H5XmlParser();
	        } else if (main[0] == 1) {
	        	mParser = new H8XmlParser(); 
	        }  else {
	        	throw new DataFormatException("format err:" + main[0]);
	        } 
	        mParserFormat = main[0];
    	}
        
    	doc = new Document();
    	Element parent = null;
        mParser.setInput(main); 
        Log.d(TAG, "#####################################################");
        Log.d(TAG, "start parse :  main:" 
		    + ((main == null) ? "null" : ("len=" + main.length)));
        int eventType = mParser.getEventType();
        // 2: end of document, 6: end of input
        while (eventType != 2 
        		&& eventType != 6) {  
        	Element e;
            if (eventType == 3) { // start tag
            	int nodename = mParser.getName();
                // parent is null before the first tag and after a root element closes, so
                // top-level elements attach to the document.
                if (parent == null) {
                	parent = doc;	
                }
                e = parent.add(doc.createElement(nodename));
                parent = e;
            } else if (eventType == 5) { // attribute
            	int name = mParser.getName();
            	Value value = mParser.getValue();
            	parent.setAttribute(name, value);
            } else if (eventType == 4) { // end tag
            	int nodename = mParser.getName();
            	// An end tag must close the element currently open, otherwise the load aborts.
            	if (nodename != parent.getName()) {
            		throw new org.xml.sax.SAXException("Unmatched tag "	+ Integer.toHexString(nodename)
            				+ "(" + parent.getName() + "expected)");
            	}
            	
            	try {
					parent = parent.getParent();
				} catch (ClassCastException ex) {
					//for root.
					parent = null;
				}
            }
            eventType = mParser.next();
        }
        // The loop also stops at event 6, but only event 2 counts as a complete document.
        if (eventType != 2) {
        	throw new org.xml.sax.SAXException("error " 
        			+ "END_DOCUMENT");
        }
        Log.d(TAG, "parse finish");
        return doc;
	}
	
	/**
	 * Writes each top-level element between startDocument and endDocument. The serializer is reset
	 * first because the same instance is reused by every save.
	 */
	public byte[] save(Document doc) throws IOException {
		if (mSerializer == null) {
			mSerializer = new H8XmlSerializer();
		}
		mSerializer.reset();
		byte[] main;
		Log.d(TAG, "#####################################################");
		Log.d(TAG, "start write Docuemnt");
		mSerializer.startDocument();
		
		final int count = doc.size();
		for (int i = 0; i < count; i++) {
			writeNode(doc.get(i));
		}
		
		mSerializer.endDocument();
		
		Log.d(TAG, "end write Docuemnt");
		main = mSerializer.getBuffer();
		return main;
	}
	

	/**
	 * Depth first: start tag, then attributes in ascending id order, then children, then end tag.
	 * Unlike DocumentBuilder, element ids and a 65537 strokes array attribute are written out
	 * unchanged.
	 */
	private void writeNode(Element node) {
		
		int name = node.getName();
		
		mSerializer.startTag(name);
		
		SparseArray<Value> attribs = node.getAttributes();
		for (int i = 0; i < attribs.size(); i++) {
			int attrname = attribs.keyAt(i);
			Value value = attribs.valueAt(i);
			mSerializer.attribute(attrname, value);
		}
		
		final int count = node.size();
		for (int i = 0; i < count; i++) {
			writeNode(node.get(i));
		}
		
		mSerializer.endTag(name);
	}

}
