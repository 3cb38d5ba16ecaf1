package com.calvivik.view.util;

import com.calvivik.view.bean.Comment;

import java.util.ArrayList;

/**
 * Hands the replies the feedback screen loaded back to the comment list that opened it.
 */
public class CommentFactory {

	private static CommentFactory instance;

	private final ArrayList<Comment> data = new ArrayList<Comment>();

	public static synchronized CommentFactory getInstance() {
		if (instance == null) {
			instance = new CommentFactory();
		}
		return instance;
	}

	public ArrayList<Comment> getData() {
		return data;
	}

	public void setData(ArrayList<Comment> list) {
		data.clear();
		if (list != null) {
			data.addAll(list);
		}
	}

	public void clear() {
		data.clear();
	}
}
