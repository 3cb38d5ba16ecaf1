/*
 * Builds the picture picker's album list from the media store in two queries: first a map from
 * image id to thumbnail file path, then all images newest first, each put into the bucket of its
 * bucket id with its thumbnail path looked up. The helper is a lazily created singleton, and init
 * must run with a context before getImagesBucketList, which uses the resolver set there.
 */
package com.calvivik.view.blog.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's pictures from the media store, grouped by album (bucket).
 */
public class AlbumHelper {

	private static AlbumHelper instance;

	private ContentResolver resolver;

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		// Only the first context's resolver is kept; later init calls change nothing.
		if (resolver == null) {
			resolver = context.getContentResolver();
		}
	}

	/**
	 * The albums in the order their first picture comes, each with its pictures newest first.
	 */
	public List<ImageBucket> getImagesBucketList() {
		Map<String, String> thumbnails = new HashMap<String, String>();
		Cursor thumbCursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA }, null, null, null);
		if (thumbCursor != null) {
			while (thumbCursor.moveToNext()) {
				thumbnails.put(thumbCursor.getString(0), thumbCursor.getString(1));
			}
			thumbCursor.close();
		}

		// Keeps buckets in the order first met, so with newest-first rows A, B, A the list is A
		// with two pictures, then B with one.
		LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				String bucketId = cursor.getString(2);
				ImageBucket bucket = buckets.get(bucketId);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cursor.getString(3);
					bucket.imageList = new ArrayList<ImageItem>();
					buckets.put(bucketId, bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = id;
				item.imagePath = cursor.getString(1);
				// Null when the image has no thumbnail row; BitmapCache then decodes the source
				// path.
				item.thumbnailPath = thumbnails.get(id);
				bucket.imageList.add(item);
				bucket.count++;
			}
			cursor.close();
		}
		return new ArrayList<ImageBucket>(buckets.values());
	}

}
