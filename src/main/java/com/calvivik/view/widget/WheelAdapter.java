package com.calvivik.view.widget;

/**
 * 选择列表适配器接口
 */
public interface WheelAdapter {
    /**
     * 获取条目总数
     * @return 条目总数
     */
    public int getItemsCount();
    
    /**
     * 根据索引获取条目内容
     * @param index the item index
     * @return 条目字符内容
     */
    public String getItem(int index);
    
    /**
     * 返回条目中最长项的长度, hint. to optimize measurements.
     * @return maximum length
     */
    public int getMaximumLength();
}
