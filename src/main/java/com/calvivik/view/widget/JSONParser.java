package com.calvivik.view.widget;

import com.google.gson.Gson;

/**
 * Reads a server JSON reply into a bean whose fields are named like the JSON keys.
 */
public class JSONParser {

	private static final Gson GSON = new Gson();

	public static <T> T fromJson(String json, Class<T> cls) {
		return GSON.fromJson(json, cls);
	}
}
