/*
 * Pairs an int section with a RongCloud ImageMessage in two public fields.
 */
package com.calvivik.view.bean;

import io.rong.message.ImageMessage;

public class SelectImageMessage {

	public int section;
	public ImageMessage imageMessage;

	public SelectImageMessage() {

	}
}
