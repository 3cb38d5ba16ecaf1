package com.calvivik.view.bean;

/**
 * Result of the getconfig call: the raw JSON text and whether it parsed.
 */
public class ConfigResult {
	public boolean isScuess;
	public String jsonStr;
}
