/*
 * A grid adapter that turns each picture id into a square thumbnail cell. It builds a download url
 * from the server address and the id, and hands the url to the shared ImageLoader, which fills the
 * ImageView.
 */
package com.calvivik.view.blog.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.common.DensityUtil;
import com.calvivik.view.util.Constants;

import java.util.List;

/**
 * Thumbnails of the pictures of one blog entry, one 60dp cell per picture id.
 */
public class BlogContentGridAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> imageIds;
	private ImageLoader mImageLoader;

	public BlogContentGridAdapter(Context context, List<String> imageIds) {
		this.mContext = context;
		this.imageIds = imageIds;
		mImageLoader = ImageLoader.getInstance(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells.
		return imageIds == null ? 0 : imageIds.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this reads the list without a null check.
		return imageIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused as they are. Only new cells get their size and scale type set.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			// Converts the 60dp side to pixels for this device, so cells keep the same physical
			// size across screens.
			int side = DensityUtil.dip2px(mContext, 60);
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(side, side));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// String.replace swaps each occurrence of "client" in the server address for
		// "downloadpic". For example, an address ending in /client ends in /downloadpic instead.
		// The id goes into the fileid parameter, with thumbnail=1 added.
		String url = Constants.serverAdd.replace("client", "downloadpic") + "?url=/weaver/weaver.file.FileDownload?fileid="
				+ imageIds.get(position) + "&thumbnail=1";
		mImageLoader.DisplayImage(url, imageView, false);
		return imageView;
	}

}
