/*
 * Feeds a list view with one row per album bucket: rows are inflated once and their child views
 * kept in a Holder on the row's tag, then each bind writes the name and count and asks the
 * adapter's BitmapCache for the cover. Because rows are recycled, the cover view carries the path
 * of the picture it should show, and the callback draws a loaded bitmap only if that tag still
 * matches.
 */
package com.calvivik.view.blog.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.blog.photo.BitmapCache;
import com.calvivik.view.blog.photo.ImageBucket;
import com.calvivik.view.blog.photo.ImageItem;

import java.util.List;

/**
 * Albums of the picture picker: the newest picture of each album, its name and picture count.
 */
public class ImageBucketAdapter extends BaseAdapter {

	private Activity act;
	private List<ImageBucket> dataList;
	private BitmapCache cache = new BitmapCache();

	private BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
			// params[0] is the source path BitmapCache passes back; a mismatch means the row was
			// rebound to another album while the picture loaded.
			if (imageView != null && bitmap != null && params[0] != null && params[0].equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}
	};

	public ImageBucketAdapter(Activity act, List<ImageBucket> list) {
		this.act = act;
		this.dataList = list;
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(act, R.layout.blog_image_bucket_item, null);
			holder = new Holder();
			holder.cover = (ImageView) convertView.findViewById(R.id.blog_image_bucket_item_iv_cover);
			holder.name = (TextView) convertView.findViewById(R.id.blog_image_bucket_item_tv_name);
			holder.count = (TextView) convertView.findViewById(R.id.blog_image_bucket_item_tv_count);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ImageBucket bucket = dataList.get(position);
		holder.name.setText(bucket.bucketName);
		holder.count.setText(String.valueOf(bucket.count));
		if (bucket.imageList != null && !bucket.imageList.isEmpty()) {
			ImageItem cover = bucket.imageList.get(0);
			// Set before displayBmp because a cache hit calls the callback at once, and the
			// callback compares against this tag.
			holder.cover.setTag(cover.imagePath);
			cache.displayBmp(holder.cover, cover.thumbnailPath, cover.imagePath, callback);
		} else {
			// An empty bucket clears tag and picture, so a recycled row neither keeps the old
			// cover nor accepts its late load.
			holder.cover.setTag(null);
			holder.cover.setImageBitmap(null);
		}
		return convertView;
	}

	static class Holder {
		ImageView cover;
		TextView name;
		TextView count;
	}

}
