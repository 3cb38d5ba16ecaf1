/*
 * Root of a node tree that hands out ids and routes each structural edit to its focus node, the
 * first child that is a CompositeGraphicsNodeImpl. When no such child exists, replace, append,
 * insert, delete, bringForeground and setAttributes do nothing. merge pulls the children of
 * another root's focus node into this root, rewriting each child's Transform with the given matrix
 * first.
 */
package com.elnovex.eink.data.impl;

import android.graphics.Matrix;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.NodeSequence;
import com.elnovex.eink.data.RootGraphicsNode;
import com.elnovex.eink.style.Transform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 根节点信息
 * 
 */
public abstract class RootGNI extends FlattenableNode
		implements RootGraphicsNode {

	/**
	 * Shared by every node under this root; incrementAndGet makes the first id 1 and keeps ids
	 * distinct across threads.
	 */
	private AtomicInteger mIdGeneratorCount = new AtomicInteger();

	@Override
	void setOnResetDirtyListener(OnResetDirtyListener resetDirtyListener) {
		super.setOnResetDirtyListener(resetDirtyListener);
		// The listener is passed on to the focus node as well, when one exists.
		CompositeGraphicsNodeImpl focusNode = getFocusNode();
		if (focusNode != null) {
			focusNode.setOnResetDirtyListener(resetDirtyListener);
		}
	}
	
	@Override
	public RootGNI getRoot() {
		return this;
	}
	

    @Override
    void replace(NodeSequence oldNodes, NodeSequence newNodes) {
		CompositeGraphicsNodeImpl focusNode = getFocusNode();
        if (focusNode != null) {
        	focusNode.replace(oldNodes, newNodes);
        }
    }
    
    @Override
    void append(NodeSequence nodes) {
		CompositeGraphicsNodeImpl focusNode = getFocusNode();
        if (focusNode != null) {
            focusNode.append(nodes);
        }
    }

    @Override
    void insert(int index, NodeSequence nodes) {
		CompositeGraphicsNodeImpl focusNode = getFocusNode();
        if (focusNode != null) {
            focusNode.insert(index, nodes);
        }
    }

    @Override
    void delete(NodeSequence delNodes) {
		CompositeGraphicsNodeImpl focusNode = getFocusNode();
        if (focusNode != null) {
            focusNode.delete(delNodes);
        }
    }
    
    @Override
    void bringForeground(NodeSequence nodes) {
		CompositeGraphicsNodeImpl focusNode = getFocusNode();
        if (focusNode != null) {
            focusNode.bringForeground(nodes);
        }
    }

    @Override
    public void setAttributes(NodeSequence nodes, Object[] attrs) {
		CompositeGraphicsNodeImpl focusNode = getFocusNode();
        if (focusNode != null) {
            focusNode.setAttributes(nodes, attrs);
        }
    }
    
    @Override
    public CompositeGraphicsNodeImpl getFocusNode(){
		CompositeGraphicsNodeImpl rst = null;
    	// Scans children in order and stops at the first match, so later composite children never
    	// receive edits.
    	for (GraphicsNode node : mChildren) {
    		if (node instanceof CompositeGraphicsNodeImpl) {
    			rst = (CompositeGraphicsNodeImpl) node;
    			break;
    		}
		}
    	return rst;
    }

    int generateId() {
        return mIdGeneratorCount.incrementAndGet();
    }
    
	@Override
	public void merge(RootGraphicsNode rootNode, Matrix matrix) {
		CompositeGraphicsNodeImpl firstLevelNode = (CompositeGraphicsNodeImpl) rootNode
				.getFocusNode();
		if (firstLevelNode != null) {
			NodeSequence nodes = getChildNodes(firstLevelNode, matrix);
			// this.append goes through the override above, so the nodes land in this root's focus
			// node.
			this.append(nodes);
		}
	}

	private NodeSequence getChildNodes(CompositeGraphicsNodeImpl firstLevelNode, Matrix matrix) {
		List<GraphicsNode> nodes=firstLevelNode.mChildren;
		List<GraphicsNode> nodeList = new ArrayList<GraphicsNode>();
		
		/*
		 * 如果包含transform属性,在其transform的基础上再次进行矩阵转换
		 */
		for (GraphicsNode n : nodes) {
			Transform transform  = n.getAttribute(Transform.class);
			// Children without a Transform get a copy of the matrix itself. With a Transform,
			// postConcat applies the node's own matrix first and then the given one: a node
			// translated by (10, 0) merged with a 2x scale sends its origin to (20, 0).
			Matrix m=new Matrix(matrix);
			if (transform != null) {
				m = transform.getValue();
				// 按顺序先使用transform的矩阵，再使用matrix矩阵转换
				m.postConcat(matrix);
			}
			// setAttribute throws ChangeOnlineException if the child is online, which ends the
			// merge with earlier children already rewritten.
			n.setAttribute(new Transform(m));
			nodeList.add(n);
		}
		return new ArrayNodeSequence(nodeList);
	}   
}
