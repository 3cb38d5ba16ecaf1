package com.calvivik.view.blog.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Decodes picture thumbnails off the main thread and keeps them while memory allows. The result
 * goes to the callback on the main thread together with the source path, so that the caller can
 * check the view still shows that picture.
 */
public class BitmapCache {

	/** Longest side of a decoded thumbnail, in pixels. */
	private static final int THUMB_SIDE = 256;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public interface ImageCallback {
		void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}

	public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath, final ImageCallback callback) {
		if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)) {
			return;
		}
		final String path = TextUtils.isEmpty(thumbPath) ? sourcePath : thumbPath;
		Bitmap cached = get(path);
		if (cached != null) {
			callback.imageLoad(iv, cached, sourcePath);
			return;
		}
		iv.setImageBitmap(null);
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(path);
				if (bitmap == null) {
					return;
				}
				synchronized (cache) {
					cache.put(path, new SoftReference<Bitmap>(bitmap));
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoad(iv, bitmap, sourcePath);
					}
				});
			}
		});
	}

	private Bitmap get(String path) {
		synchronized (cache) {
			SoftReference<Bitmap> ref = cache.get(path);
			return ref == null ? null : ref.get();
		}
	}

	private Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / sample > THUMB_SIDE || options.outHeight / sample > THUMB_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

}
