package com.calvivik.view.blog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calvivik.view.blog.common.BlogInfo;

import java.util.ArrayList;

/**
 * The entries of one writer's blog, in the rows of the blog home page. In the signed-in user's own
 * list the head opens nothing, as that list is already open.
 */
public class BlogMyBlogAdapter extends BlogHomePageAdapter {

	private boolean isCurrentUser = true;

	public BlogMyBlogAdapter(Context context, String moduleid, String scopeid, ArrayList<BlogInfo> datas) {
		super(context, moduleid, scopeid, datas);
	}

	public void setIsCurrentUser(boolean isCurrentUser) {
		this.isCurrentUser = isCurrentUser;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (isCurrentUser) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.llHeadInfos.setOnClickListener(null);
			holder.llHeadInfos.setClickable(false);
		}
		return view;
	}

}
