/*
 * Static helpers that filter an Object array by runtime type and copy graphics nodes into new
 * ArrayLists. getObject and getArrays match with Class.isInstance, so subclasses of the requested
 * type match and null elements never do. Both return null when the array or the class is null. The
 * toList overloads take a single node, a node array, or a NodeSequence read through length() and
 * nodeAt().
 */
package com.elnovex.eink.util;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class ArraysUtil {
	public static <T> T getObject(Object[] objects,Class<T> cls){
		if (cls == null || objects == null) {
			return null;
		}
		for (int i = 0; i < objects.length; i++) {
			if(cls.isInstance(objects[i])){
				return (T)objects[i];
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T[] getArrays(Object[] objects,Class<T> cls){
		if (cls == null || objects == null) {
			return null;
		}
		
		ArrayList<Object> list  = new ArrayList<Object>();
		for (int i = 0; i < objects.length; i++) {
			if(cls.isInstance(objects[i])){
				list.add(objects[i]);
			}
		}
		
		// Array.newInstance gives an array whose component type really is cls, so the cast to T[]
		// holds at runtime; with no matches it is a zero-length array, not null.
		T [] ret = (T []) Array.newInstance(cls, list.size());
		
		for (int i = 0; i < ret.length;i++) {
			ret[i] = (T) list.get(i);
		}
		return ret;
	}
	
	public static List<GraphicsNode> toList(GraphicsNode graphicsNode) {
		List<GraphicsNode> list = new ArrayList<GraphicsNode>(1);
	    list.add(graphicsNode);	
		return list;
	}

	public static List<GraphicsNode> toList(GraphicsNode[] graphicsNode) {
		List<GraphicsNode> list = new ArrayList<GraphicsNode>();
		for(int i=0;i<graphicsNode.length;i++)
		{
	    list.add((GraphicsNode)graphicsNode[i]);
		}
		return list;
	}

	static public List<GraphicsNode> toList(NodeSequence nodeSeq) {
		final List<GraphicsNode> ret = new ArrayList<GraphicsNode>(nodeSeq.length());
		
		for (int i = 0; i < nodeSeq.length(); i++) {
			ret.add(nodeSeq.nodeAt(i));
		}
		
		return ret;
	}
}
