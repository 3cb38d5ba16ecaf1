/*
 * Expands a text block element into span text nodes added under the given composite node. For each
 * child named 2240 it builds one span holding one paragraph, with one handwriting text node per
 * character of each 2144 grandchild's char array. Each span then gets a layout box from the block
 * size and margins, a fixed text size and the block's color. Margins are instance state read on
 * every build, so setMargins must come before building. Nothing converts back: buildElement still
 * throws from the base class.
 */
package com.elnovex.eink.builder.bridge;

import android.graphics.Rect;
import android.graphics.RectF;

import com.elnovex.dom.Element;
import com.elnovex.dom.Value;
import com.elnovex.eink.data.CompositeGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.HandwritingTextNode;
import com.elnovex.eink.data.SpanTextNode;
import com.elnovex.eink.data.draft.ParagraphNode;
import com.elnovex.eink.data.impl.CharNodeImpl;
import com.elnovex.eink.style.ForegroundColor;
import com.elnovex.eink.style.LayoutRectF;
import com.elnovex.eink.style.TextFont;
import com.elnovex.eink.style.TextIndent;
import com.elnovex.eink.style.TextSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds SpanTextNodes with their {@link ParagraphNode} and {@link HandwritingTextNode} children
 */
public class SpanText5Bridge extends AbstractBridge {
	/**
	 * Text size given to every built span, whatever the source element says.
	 */
	private static final float DEF_TEXT_H = 30.0f;
	/**
	 * Zero by default, so without setMargins a span box runs from 0 to the full block width.
	 */
	private Rect mMargins = new Rect(0, 0, 0, 0);

	@Override
	public int getLocalName() {
		return 2176;
	}

	@Override
	public GraphicsNode buildGraphicsNode(GraphicsNode dest, Element source) {
		// The element must carry attributes 64 and 80. They give the right and bottom edges used
		// for every span box.
		float iw = source.getAttribute(64).getFloat();
		float ih = source.getAttribute(80).getFloat();
		
		/**
		 * 文本块色彩
		 */
		if (source.size() != 0) {
			// Read once and applied to every span. If it is absent, spans get no ForegroundColor.
			Value color = source.getAttribute(256);
			ArrayList<GraphicsNode> sons = new ArrayList<GraphicsNode>();
			for (int i = 0, count = source.size(); i < count; ++i) {
				Element node = source.get(i);
				// Children with any other name are skipped.
				if (node.getName() == 2240) {
					Element childElement = node;
					GraphicsNode d = buildSpanTextNodeOnce(null, childElement);
					Value v = childElement.getAttribute(112);
		            if (v != null) {
		                float[] rc = v.getFloatArray();
		                // Only the top comes from the child's rect; left, right and bottom come
		                // from the margins and block size. For example, margins 10,20,10,20, block
		                // 600 by 400 and child top 50 give RectF(10, 70, 590, 380).
		                RectF rect = new RectF(this.mMargins.left, rc[1]+this.mMargins.top, iw - this.mMargins.right, ih - this.mMargins.bottom);
		                d.setAttribute(new LayoutRectF(rect));
		            }
		            //文本字号
		            d.setAttribute(new TextSize(DEF_TEXT_H));
					
		           
		            if ( color != null ){
		            	//文本色彩
						d.setAttribute(new ForegroundColor(color.getInt()));
		            }
					sons.add(d);
				}
			}
			//父节点必须为复合节点
			GraphicsNodeFactory.addChildren((CompositeGraphicsNode) dest, sons);    //添加子节点
		}
		return dest;
	}
	
	/**
	 * 设置边距
	 */
	public void setMargins(int l, int t, int r, int b) {
		// Affects every later build by this instance. BridgeContext registers a single instance,
		// so the setting carries over between documents built through it.
		this.mMargins = new Rect(l, t, r, b);
	}
	
	/**
	 * Same as buildGraphicsNode, except that the returned node is dropped.
	 */
	public void buildSpanTextNode(GraphicsNode parent, Element src) {
		buildGraphicsNode(parent, src);
	}

	/**
	 * Parse the SpanText node
	 * Build the related ParagraphNode
	 * Build all HandwritingTextNode for every SpanTextNode
	 * 
	 * @param dest
	 * @param src
	 */
	private GraphicsNode buildSpanTextNodeOnce(SpanTextNode dest, Element src) {
		// buildGraphicsNode always passes null, so a new span is created here.
		if(dest == null){
			dest = GraphicsNodeFactory.newSpanTextNode();
		}
		// A span element with no children yields an empty span with no paragraph.
		if(src.size() != 0){
			ParagraphNode para = GraphicsNodeFactory.newParagraphNode();
			ArrayList<GraphicsNode> sons = new ArrayList<GraphicsNode>();
			
			// sons is reused below as scratch for each character's child list, after the paragraph
			// has been attached.
			sons.add(para);
			GraphicsNodeFactory.addChildren(dest, sons);
			
			src.get(0);
			Value v = src.getAttribute(112);
            if (v != null) {
                float[] rc = v.getFloatArray();
                // The span rect's first float becomes the paragraph indent. For example, rect {24,
                // 50, ...} gives an indent of 24.
                para.setAttribute(new TextIndent(rc[0]));
            }
		
			for(int c = 0, count = src.size(); c < count; c++){
				Element node = src.get(c);
				if(node.getName() == 2144){
					Element dst = node;
					char[] b = dst.getAttribute(576) == null ? null : dst.getAttribute(576).getCharArray();
					String str ;
					try {
						// A missing char attribute leaves b null. The caught exception then
						// returns the span early, and later 2144 children are not read.
						str = new String(b,0,b.length);
					} catch (NullPointerException e){
						e.printStackTrace();
						return dest;
					}
					
					List<GraphicsNode> chars = new ArrayList<GraphicsNode>();
					// Splits by UTF-16 code unit, so a character outside the basic plane becomes
					// two nodes.
					for(int i = 0, length = str.length(); i < length; i++){
						CharNodeImpl charNodeImpl = new CharNodeImpl();
						String cstr = str.substring(i, i+1);
						charNodeImpl.setText(cstr);
						HandwritingTextNode txt = GraphicsNodeFactory.newStrokesTextNode();
						// Cleared so each handwriting node receives only its own char node.
						sons.clear();
						sons.add(charNodeImpl);
						GraphicsNodeFactory.addChildren(txt, sons);
						chars.add(txt);
					}
					
					if(chars.size() > 0){
						GraphicsNodeFactory.addChildren(para, chars);
						// Set again after each non-empty 2144 child, always with the same fixed
						// font file name.
						para.setAttribute(new TextFont("FZKT_GB18030.TTF"));
					}
					
				}
			}
		}
		return dest;
	}
}
