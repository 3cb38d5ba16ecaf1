/*
 * Text node whose children may include a CharNode, a StrokesNode and a CandidateNode. Each typed
 * getter scans the child list from the front and returns the first child of that type, or null
 * when there is none, so further children of the same type are never returned. setCharNode changes
 * the char child through replace and then fires attribute events without changing any attribute.
 */
package com.elnovex.eink.data.impl;

import com.elnovex.eink.data.CandidateNode;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.HandwritingTextNode;
import com.elnovex.eink.data.StrokesNode;
import com.elnovex.eink.data.draft.CharNode;
import com.elnovex.eink.util.ArraysUtil;

import java.util.ListIterator;

/**
 * 文字Node的具体实现，子节点可包括CharNode、StrokesNode、CandidateNode
 */
public class HandwritingTextNodeImpl extends FlattenableNode implements HandwritingTextNode{

	public HandwritingTextNodeImpl() {
		super(true);
	}
	
	@Override
	public StrokesNode getStrokesNode() {
		GraphicsNode node = null;
		ListIterator<GraphicsNode> childList = mChildren.listIterator();
		while (childList.hasNext()) {
			node = childList.next();
			if (node instanceof StrokesNode) {
				return (StrokesNode)node;
			}		
		}
		return null;
	}
	
	@Override
	public CharNode getCharNode() {
		GraphicsNode node = null;
		ListIterator<GraphicsNode> childList = mChildren.listIterator();
		while (childList.hasNext()) {
			node = childList.next();
			if (node instanceof CharNode) {
				return (CharNode)node;
			}		
		}
		return null;
	}
	
	@Override
	public CandidateNode getCandidateNode() {
		GraphicsNode node = null;
		ListIterator<GraphicsNode> childList = mChildren.listIterator();
		while (childList.hasNext()) {
			node = childList.next();
			if (node instanceof CandidateNode) {
				return (CandidateNode)node;
			}		
		}
		return null;
	}
	
	@Override
	public boolean isAtomicNode() {
		return true;
	}

	/**
	 * With no CharNode yet, the new one is only inserted. The same instance is left in place.
	 * setAttributes(null) changes no attribute but always sends the before-change and attribute
	 * events.
	 */
	@Override
	public void setCharNode(CharNode charNode) {
		// Only the first CharNode child is considered; any further CharNode children stay in
		// place.
		CharNode oldCharNode = getCharNode();
		if(oldCharNode == null) {
			replace(null, new ArrayNodeSequence(ArraysUtil
					.toList(charNode)));
		} else if(oldCharNode != charNode) {
			replace(
					new ArrayNodeSequence(ArraysUtil
							.toList(oldCharNode)),
					new ArrayNodeSequence(ArraysUtil
							.toList(charNode)));
		}
		
		// 不设置任何属性，仅派发属性变更事件
		setAttributes(null);
	}

}
