package com.calvivik.view.blog.adapter;

import android.content.Context;

import com.calvivik.view.blog.common.BlogInfo;

import java.util.List;

/**
 * The entries that hold comments to the signed-in user, shown in the rows of the blog home page.
 */
public class BlogDiscussMineAdapter extends BlogHomePageAdapter {

	public BlogDiscussMineAdapter(Context context, String moduleid, String scopeid, List<BlogInfo> datas) {
		super(context, moduleid, scopeid, datas);
	}

}
