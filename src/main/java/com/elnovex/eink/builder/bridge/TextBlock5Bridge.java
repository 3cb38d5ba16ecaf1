/*
 * Builds the graphics node for an element with local name 2144 from one of two attributes. If
 * attribute 576 is present, its characters become char children of a paragraph node and get a
 * fixed font. Otherwise the Path in attribute 640 becomes the outline of a shape node. When both
 * are set, attribute 576 wins; when neither is set, the destination comes back untouched, which
 * may be null.
 */
package com.elnovex.eink.builder.bridge;

import android.graphics.Path;

import com.elnovex.dom.Element;
import com.elnovex.dom.Value;
import com.elnovex.eink.data.CompositeGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.ShapeNode;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.style.TextFont;

import java.util.ArrayList;
import java.util.List;

public class TextBlock5Bridge extends AbstractBridge {

	@Override
	public int getLocalName() {
		return 2144;
	}

	@Override
	public GraphicsNode buildGraphicsNode(GraphicsNode dest, Element source) {
		
		if(source.getAttribute(576) != null)//汉字先于路径出现
		{
			dest = buildTextBlockCharNodeOnce(dest, source);
		}
		else if(source.getAttribute(640) != null)//笔迹图片
		{
			dest = buildTextBlockCharNodeByPath(dest, source);
		}
		 
		return dest;
	}

	
	private GraphicsNode buildTextBlockCharNodeByPath(GraphicsNode dest, Element src)
	{
		if (dest == null) {
			dest = GraphicsNodeFactory.newShapeNode();
		}
		
		try
		{
			Path mPath;

			Value v = src.getAttribute(640);
			if (v == null) {
				dest = null;
			} else {
				// The value's object must be an android.graphics.Path, and a caller-supplied
				// destination must be a ShapeNode, or the casts throw.
				mPath = (Path) v.getObject();
				((ShapeNode) dest).setOutline(mPath);
			}
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		return dest;
	}
	
	
	
	
	private GraphicsNode buildTextBlockCharNodeOnce(GraphicsNode dest, Element src)
	{
		if (dest == null) {
			dest = GraphicsNodeFactory.newParagraphNode();

		}
		char[] charArray;
		String str;
		try
		{
			charArray = src.getAttribute(576).getCharArray();
			// A null attribute or char array throws NullPointerException, which is caught below,
			// so the node is returned with no children added.
			str = new String(charArray, 0, charArray.length);
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
			return dest;
		}
		List<GraphicsNode> chars = new ArrayList<GraphicsNode>();
		CharNode tempChar;
		String strChar;
		// Adds one CharNode per char, in order: a three-char array yields three children.
		for (int i = 0; i < str.length(); i++) {
			strChar = str.substring(i, i + 1);
			tempChar = GraphicsNodeFactory.newCharNode();
			tempChar.setText(strChar);
			
			chars.add(tempChar);
		}
		// The font is set only when a child was added, so an empty array leaves the node without a
		// TextFont.
		if(chars.size() > 0){
			GraphicsNodeFactory.addChildren((CompositeGraphicsNode) dest, chars);
			dest.setAttribute(new TextFont("FZKT_GB18030.TTF"));
		}
		
		return dest;
	}
}
