/*
 * Maps each graphics data node to a new renderer wrapping it by testing its type in a fixed order
 * and returning on the first match. A node that satisfies more than one check gets the renderer of
 * the earliest one. Nodes matching no check, including null, yield null, which callers must
 * handle.
 */
package com.elnovex.eink.renderer.impl;

import com.elnovex.eink.data.AudioNode;
import com.elnovex.eink.data.CompositeGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.HandwritingTextNode;
import com.elnovex.eink.data.ImageNode;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.data.ShapeNode;
import com.elnovex.eink.data.SpanTextNode;
import com.elnovex.eink.data.StrokesNode;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.data.draft.ParagraphNode;
import com.elnovex.eink.data.draft.TextBlockNode;
import com.elnovex.eink.renderer.GraphicsNodeRenderer;

public abstract class RendererFactory {
    
    /**
     * Being in the same package lets this reach package-private renderer constructors such as
     * ParagraphNodeRI's.
     */
    public static GraphicsNodeRenderer newNodeRenderer(GraphicsNode graphicsNode){
        if (graphicsNode instanceof StrokesNode) {
            return new StrokesNodeRI(graphicsNode);
        }
        
        if (graphicsNode instanceof RootGraphicsNode){
            return new RootGraphicsNodeRI(graphicsNode);
        }
        if (graphicsNode instanceof CharNode){ 
            return new CharNodeRI(graphicsNode);
        }
        if (graphicsNode instanceof HandwritingTextNode){
            return new HandwritingWordNodeRI(graphicsNode);
        }
        if(graphicsNode instanceof ParagraphNode) {
            return new ParagraphNodeRI(graphicsNode);
        }
        if(graphicsNode instanceof SpanTextNode){
            return new SpanTextNodeRI(graphicsNode);
        }
        if(graphicsNode instanceof TextBlockNode) {
            return new TextBlockNodeRI(graphicsNode);
        }
        
        // Checked after the paragraph, span text and text block cases, so any of those that also
        // satisfy this check keep their specific renderer.
        if(graphicsNode instanceof CompositeGraphicsNode) {
            return new CompositeGraphicsNodeRI(graphicsNode);
        }
        if(graphicsNode instanceof ImageNode) {
            return new ImageNodeRI(graphicsNode);
        }
        if(graphicsNode instanceof AudioNode){
            return new AudioNodeRI(graphicsNode);
        }
        if(graphicsNode instanceof ShapeNode){
            return new ShapeNodeRI(graphicsNode);
        }

        // Reached for unknown types and for null input, since instanceof is false for null.
        return null;
    }
}
