/*
 * Converts between image elements and ImageNode graphics nodes in both directions.
 * createGraphicsNode reads an integer index from the first child element, fetches the image bytes
 * stored under that index in the document and decodes them into the node's bitmap. buildElement
 * does the reverse: it adds the bitmap's bytes to the document and records the returned index on a
 * new child element. In both cases the base bridge handles transform, visibility and read-only
 * state first.
 */
package com.elnovex.widget.inkBrowser.bridge;

import android.graphics.Bitmap;

import com.elnovex.dom.ByteArrayValue;
import com.elnovex.dom.Element;
import com.elnovex.dom.Value;
import com.elnovex.util.ValueUtils;
import com.elnovex.widget.inkBrowser.gvt.GraphicsNode;
import com.elnovex.widget.inkBrowser.gvt.ImageNode;

public class ImageElementBridge extends AbstractGraphicsNodeBridge {
		@Override
	public int getLocalName() {
		return 2192;
	}
	
	@Override
	public int getNodeType() {
		return 3;
	}
	
	@Override
	protected GraphicsNode instantiateGraphicsNode() {
		return new ImageNode();
	}
	
	@Override
	public GraphicsNode createGraphicsNode(BridgeContext ctx, Element e) {
		ImageNode node = (ImageNode) super.createGraphicsNode(ctx, e);

		if (node != null) {
			Value v = null;
			// Only the first child is read. If there are no children or the index attribute is
			// absent, v stays null and no bitmap is set.
			if (e.size() > 0) {
				Element ref = e.get(0);
				v = ref.getAttribute(544);
				if (v != null) {
					//加载image
					byte[] buf = mBridgeContext.document.getImage(v.getInt());
					v = buf != null ? new ByteArrayValue(buf) : null;
				}
			}

			if (v != null) {
				Bitmap bm = SVGUtilities.convertBitmap(v);
				node.setBitmap(bm);
				if (node.getBitmap() == null) {
				    Exception e2 = new Exception("convert  byte[] to Bitmap error:ImageNode.getBitmap()=null");
				    try {
				        throw e2;
				    } catch (Exception e3) {
				        e3.printStackTrace();
				    }
				}
			}
		}
		return node;
	}
	
	public void buildElement(BridgeContext ctx, GraphicsNode gn, Element e) {
		super.buildElement(ctx, gn, e); // transform, visibility
		ImageNode node = (ImageNode) gn;
				Bitmap bm = node.getBitmap();
				if (bm != null) {
					// store the bitmap in the document and add its index as a child element
					Element ref = mBridgeContext.getDocument().createElement(2352);
					ref.setAttribute(544, ValueUtils.toValue(mBridgeContext.document.addImage(ValueUtils.toValue(bm).getByteArray())));
			e.add(ref);
		}

	}
}
