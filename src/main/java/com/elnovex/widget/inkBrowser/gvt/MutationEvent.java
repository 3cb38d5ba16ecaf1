/*
 * A mutable holder for one change notice: the target node, the event type (one of the int
 * constants ADDITION, REMOVAL, MODIFICATION, CLEAR), an attribute code and, for child additions or
 * removals, the related node. Fields keep their defaults until initMutationEvent sets all four at
 * once. GraphicsNode.fireAttrChangedEvent fills it with MODIFICATION and no related node.
 */
package com.elnovex.widget.inkBrowser.gvt;

/**
 * 数据结构中的属性、本身移除或新增等变化的封装描述类
 */
public class MutationEvent {
    /** 新增子节点的事件类型 */
    public static final int ADDITION = 0;
    /** 移除子节点的事件类型 */
    public static final int REMOVAL = 1;
    /** 修改当前节点的属性 */
    public static final int MODIFICATION = 2;
    
    public static final int CLEAR = 3;
    
    private int mType;
    /** 触发本事件的源节点 */
    private GraphicsNode mTargetNode;
    /** 如果是删除或者新增节点事件，则为相关联的子节点 */
    private GraphicsNode mRelatedNode;
    /** 属性类型 */
    private int mAttrName;

    /**
     * 组装事件信息
     * 
     * @param targetNode
     *            触发事件源的数据对象
     * @param type
     *            事件类型
     * @param attrName
     *            事件变更的属性名称
     * @param relatedNode
     *            如果是本身的子节点删除或新增，表示相关联的子节点
     */
    public void initMutationEvent(GraphicsNode targetNode, int type,
            int attrName, GraphicsNode relatedNode) {
        mTargetNode = targetNode;
        mType = type;
        mAttrName = attrName;
        mRelatedNode = relatedNode;
    }
    
    public GraphicsNode getTargetNode() {
        return mTargetNode;
    }

    public int getEventType() {
        return mType;
    }

    public int getAttrName() {
        return mAttrName;
    }

    public GraphicsNode getRelatedNode() {
        return mRelatedNode;
    }
}
