/*
 * Single-method contract that hands a title, input type, user id and DocHomeItem callback to an
 * implementer.
 */
package com.calvivik.view.base;

import com.valberen.view.fragment.DocHomeItem;

/**
 * 文档数据加载
 */

public interface OnDocHomeListener {
   public void SetOnDocHomeObject(String title,
                                  String inputType,String userId, DocHomeItem.Callbacks callback);
}
