/*
 * Moves an image node's picture through the document's image list, with the element holding an
 * index into that list under attribute 544. Reading decodes the bytes at that index into a bitmap
 * and also keeps the raw byte value on the node. Writing then re-adds those kept bytes, and only a
 * node with no kept bytes is encoded from its bitmap.
 */
package com.elnovex.eink.builder.bridge;

import android.graphics.Bitmap;

import com.elnovex.dom.ByteArrayValue;
import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.dom.IntValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.ImageNode;
import com.elnovex.eink.data.impl.ImageNodeImpl;
import com.elnovex.util.ValueUtils;

import java.util.List;

public class ImageNodeBridge extends AbstractBridge {
    @Override
    public int getLocalName() {
        return 2192;
    }

    @Override
    public GraphicsNode buildGraphicsNode(GraphicsNode dest, Element source) {
        Value value = source.getAttribute(544);

        if (value != null) {
            List<byte[]> imgs = source.getDocument().getImages();
            int index = value.getInt();
            
            // A missing attribute or an out-of-range index leaves dest as it came in, which may be
            // null.
            if (index >= 0 && index < imgs.size()) {
                Value imageValue = new ByteArrayValue(imgs.get(index));
                Bitmap bitmap = ValueUtils.toBitmap(imageValue);
                
                // A node is created only once the image is known to exist, so a caller passing
                // null still gets null when no image is found.
                if (dest == null) {
                    dest = GraphicsNodeFactory.newImageNode();
                }
                
                ((ImageNode)dest).setBitmap(bitmap);
                ((ImageNodeImpl)dest).mValue = imageValue;
            }
        }

        return dest;
    }

    @Override
    public Element buildElement(Document doc, GraphicsNode source) {
        Element element = doc.createElement(getLocalName());
        Value v = ((ImageNodeImpl)source).mValue;
        // Nodes that never went through buildGraphicsNode have no stored bytes, so their bitmap is
        // encoded through the base helper.
        if (v == null) {
            Bitmap b = ((ImageNode)source).getBitmap();
            v = toValue(doc, b);
        } else {
            // Re-adds the bytes read earlier rather than encoding the bitmap again, and stores the
            // new index.
            v = new IntValue(doc.addImage(v.getByteArray()));
        }
        element.setAttribute(544, v);
        return element;
    }
}
