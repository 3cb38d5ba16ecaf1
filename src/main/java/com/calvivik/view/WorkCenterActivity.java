/*
 * Static holders shared across screens for the quick-news list and the navigation menu items.
 */
package com.calvivik.view;

import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.bean.QuickNews;

import java.util.List;

public class WorkCenterActivity {
	public static List<QuickNews> qList ;
	/***nav列表*/
	public static List<MenuItem> navItems ;
}
