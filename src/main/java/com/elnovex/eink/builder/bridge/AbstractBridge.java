/*
 * Base for the bridges that convert between DOM elements or values and graphics nodes or style
 * attributes. Each conversion method throws NotImplementedException unless a subclass overrides
 * it. The two helpers share pictures through the document's image list: a bitmap is stored as an
 * int index into that list, and an index is resolved back to a bitmap.
 */
package com.elnovex.eink.builder.bridge;

import android.graphics.Bitmap;

import com.elnovex.dom.ByteArrayValue;
import com.elnovex.dom.Document;
import com.elnovex.dom.Element;
import com.elnovex.dom.IntValue;
import com.elnovex.dom.Value;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.util.NotImplementedException;
import com.elnovex.util.ValueUtils;

import java.util.List;

public abstract class AbstractBridge implements Bridge {
    @Override
    public GraphicsNode buildGraphicsNode(GraphicsNode dest, Element source) {
        throw new NotImplementedException();
    }

    @Override
    public Element buildElement(Document doc, GraphicsNode source) {
        throw new NotImplementedException();
    }

    @Override
    public Value buildValue(Object attribute) {
        throw new NotImplementedException();
    }

    @Override
    public Object buildAttribute(Value value) {
        throw new NotImplementedException();
    }
    
    /**
     * Appends the bitmap's encoded bytes to the document's image list and wraps the result of
     * addImage as an int value, which toBitmap later reads as an index.
     */
    protected Value toValue(Document doc, Bitmap bitmap) {
        return new IntValue(doc.addImage(ValueUtils.toValue(bitmap).getByteArray()));
    }
    
    /**
     * Reads the value as an index into the owning document's image list. An index outside
     * 0..size-1, such as -1 or size, gives null instead of throwing.
     */
    protected Bitmap toBitmap(Element e, Value v) {
        List<byte[]> imgs = e.getDocument().getImages();
        int index = v.getInt();
        return index < 0 || index >= imgs.size() ? null
                                                 : ValueUtils.toBitmap(new ByteArrayValue(imgs.get(index)));
    }
}
