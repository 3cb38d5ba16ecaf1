package com.calvivik.view.blog;

import android.content.Context;
import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Tags of blog comments that Html does not handle itself: a rule (hr) starts a new line.
 */
public class CustomTagHandle implements Html.TagHandler {

	public CustomTagHandle(Context context) {
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (opening && "hr".equalsIgnoreCase(tag)) {
			if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
				output.append('\n');
			}
		}
	}

}
