/*
 * Deep-copies graphics nodes through one shared HandInkBuilder, and tests whether a node is a
 * non-atomic composite. clone first copies the node with GraphicsNodeImpl.clone, then passes that
 * copy to the builder's deepClone.
 */
package com.elnovex.eink.util;

import com.elnovex.eink.builder.hand.HandInkBuilder;
import com.elnovex.eink.data.CompositeGraphicsNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.impl.GraphicsNodeImpl;

import java.io.IOException;
import java.lang.ref.SoftReference;

public abstract class GraphicNodeUtil {
	private static SoftReference<HandInkBuilder> gHandInkBuilderRef = null;
	
	public static GraphicsNode clone(GraphicsNode node) throws Exception {
		// The cast throws ClassCastException for any node that is not a GraphicsNodeImpl.
		final GraphicsNodeImpl impl = (GraphicsNodeImpl) node;
		Class<? extends GraphicsNode> oldClass = node.getClass();
		
		final HandInkBuilder builder = getHandInkBuilder();
		GraphicsNode cloneNode = builder.deepClone(impl.clone());
		Class<? extends GraphicsNode> newClass = cloneNode.getClass();
		
		// A copy of a different runtime class is reported as an IOException instead of being
		// returned.
		if( !oldClass.equals(newClass) )
			throw new IOException("clone error.");
		
		return cloneNode;
	}
	
	private static HandInkBuilder getHandInkBuilder() {
		// The builder is held softly, so the collector may drop it under memory pressure; it is
		// then created again on the next call.
		HandInkBuilder builder = gHandInkBuilderRef != null ? gHandInkBuilderRef.get() : null;
		if( builder == null ) {
			builder = HandInkBuilder.create();
			gHandInkBuilderRef = new SoftReference<HandInkBuilder>(builder);
		}
		
		return builder;
	}
	
	public static boolean isRecursiveNode(GraphicsNode node) {
		return (node instanceof CompositeGraphicsNode) && (!node.isAtomicNode());
	}
}
