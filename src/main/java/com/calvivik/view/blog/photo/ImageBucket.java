/*
 * Groups image items under a bucket name and a count, as public fields.
 */
package com.calvivik.view.blog.photo;

import java.util.List;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
