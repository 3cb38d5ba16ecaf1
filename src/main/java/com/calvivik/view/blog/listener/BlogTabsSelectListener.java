package com.calvivik.view.blog.listener;

/**
 * Asks the blog main screen to show one of its tabs (0 home page, 1 my blog).
 */
public interface BlogTabsSelectListener {

	void selectTabs(int index);

}
