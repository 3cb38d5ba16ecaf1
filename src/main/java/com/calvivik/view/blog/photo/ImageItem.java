/*
 * Holds one image's id, thumbnail and full paths, and a selection flag; Serializable.
 */
package com.calvivik.view.blog.photo;

import java.io.Serializable;

public class ImageItem implements Serializable {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
