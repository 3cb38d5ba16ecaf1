/*
 * Paragraph node that can be cut in two at a child index or take over another paragraph's
 * children. split moves the tail of its children into a fresh paragraph that copies this one's
 * character and paragraph styles; merge appends another paragraph's children to this one.
 */
package com.elnovex.eink.data.impl;

import com.elnovex.eink.data.Editable;
import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.GraphicsNodeFactory;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.draft.ParagraphNode;
import com.elnovex.eink.style.CharacterStyle;
import com.elnovex.eink.style.ParagraphStyle;

public class ParagraphNodeImpl extends FlattenableNode implements
		ParagraphNode {
	
	public ParagraphNodeImpl() {
		super(true);
	}

	@Override
	public ParagraphNode split(int paragraphIndex) {
		NodeSequence nodes = getNodeSequence();
		// Tail from paragraphIndex to the end: with five children, split(2) keeps children 0 and 1
		// here and moves 2, 3 and 4 into the new paragraph.
		NodeSequence delNodes = nodes.subSequence(paragraphIndex,
				nodes.length());
		
		@SuppressWarnings("unchecked")
		Editable<NodeSequence> editNodes = (Editable<NodeSequence>)getNodeSequence();
		editNodes.delete(delNodes);
		
		ParagraphNode paragraphNode = GraphicsNodeFactory.newParagraphNode();
		CharacterStyle[] styles = getAttributes(CharacterStyle.class);
		ParagraphStyle[] paragraphStyles = getAttributes(ParagraphStyle.class);
		paragraphNode.setAttributes(styles);
		paragraphNode.setAttributes(paragraphStyles);
		((CompositeGraphicsNodeImpl) paragraphNode).insert(0, delNodes);
		return paragraphNode;
	}

	@Override
	public void merge(GraphicsNode paragraphNode) {
		if (paragraphNode != null) {
			
			@SuppressWarnings("unchecked")
			Editable<NodeSequence> editNodes = (Editable<NodeSequence>)getNodeSequence();

			// The argument must be a ParagraphNodeImpl, otherwise this cast throws
			// ClassCastException.
			NodeSequence nodes = ((ParagraphNodeImpl) paragraphNode)
					.getNodeSequence();
			editNodes.append(nodes);
		}
	}
}
