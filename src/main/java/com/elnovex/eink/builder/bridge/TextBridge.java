/*
 * Reads an element with local name 2368 into a paragraph graphics node. Each UTF-16 unit decoded
 * from attribute 576 becomes one char child node. The bytes are decoded as UTF-16 little-endian,
 * and the default font is attached only when at least one character was produced.
 */
package com.elnovex.eink.builder.bridge;

import com.elnovex.dom.Element;
import com.elnovex.dom.Value;
import com.elnovex.eink.data.CompositeGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.impl.CharNodeImpl;
import com.elnovex.eink.style.TextFont;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TextBridge extends AbstractBridge {
/**
 * Font file name attached to paragraphs that received characters.
 */
static final String DEF_TEXT_FONT = "FZKT_GB18030.TTF";
	@Override
	public int getLocalName() {
		return 2368;
	}

	@Override
	public GraphicsNode buildGraphicsNode(GraphicsNode dest,Element source) {
		if (dest == null) {
			dest = GraphicsNodeFactory.newParagraphNode();
		}
		// Without attribute 576, the node is returned with no children and no font.
		Value v=source.getAttribute(576);
		
		if (v!=null) {
			byte[] bytes=v.getByteArray();
			String str;
			try {
				// Two bytes per char: 6 bytes decode to 3 chars and so to 3 child nodes.
				str = new String(bytes, 0, bytes.length, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Reached only if the platform lacks this charset; the node is returned with no
				// children added.
				return dest;
			}
			List<GraphicsNode> chars = new ArrayList<GraphicsNode>();
			for (int i = 0; i < str.length(); i++) {
				CharNodeImpl charNodeImpl = new CharNodeImpl();
				charNodeImpl.setText(str.substring(i,i+1));
				chars.add(charNodeImpl);
			}
			if(chars.size() > 0){
				GraphicsNodeFactory.addChildren((CompositeGraphicsNode) dest, chars);
				dest.setAttribute(new TextFont(DEF_TEXT_FONT));
			}
		}
		return dest;
	}


}
