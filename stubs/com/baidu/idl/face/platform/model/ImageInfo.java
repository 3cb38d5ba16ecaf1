/*
 * Stand-in for Baidu face SDK's com.baidu.idl.face.platform.model.ImageInfo (vendor SDK, not served
 * by any registry): one captured face image as base64.
 */
package com.baidu.idl.face.platform.model;

public class ImageInfo {

	private String base64;

	/** One image of a detection run, as the detector hands it to the completion callback. */
	public ImageInfo(String base64) {
		this.base64 = base64;
	}

	public String getBase64() {
		return base64;
	}
}
