package com.calvivik.view.blog.listener;

/**
 * Told when an entry has been marked read on the server ("1" for type) at list position pos, or
 * when marking failed.
 */
public interface UpdataUnReadNumListener {

	void updata(String type, int pos);

	void onException(Exception e);

}
