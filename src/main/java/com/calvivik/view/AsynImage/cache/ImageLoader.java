package com.calvivik.view.AsynImage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.calvivik.view.AsynImage.ApacheUtility;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by address into image views: from memory, else from the file cache, else from
 * the server (through the application's HTTP client, so that session-only images load too).
 * While a list scrolls, callers ask for cached images only.
 */
public class ImageLoader {

	private static ImageLoader instance;

	private final MemoryCache memoryCache = new MemoryCache();

	private final FileCache fileCache;

	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final ExecutorService executorService = Executors.newFixedThreadPool(5);

	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache();
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	/** Told when an image is in the file cache. */
	public interface OnLoadedSuccessListener {
		void onLoaded();
	}

	public FileCache getFileCache() {
		return fileCache;
	}

	public MemoryCache getMemoryCache() {
		return memoryCache;
	}

	public void clearCache() {
		memoryCache.clear();
		fileCache.clear();
	}

	public void DisplayImage(String url, ImageView imageView, boolean isLoadOnlyFromCache) {
		DisplayImage(url, imageView, isLoadOnlyFromCache, 0);
	}

	/**
	 * Shows the image at url; until it is there (or when it can't be had) the view shows
	 * defaultResId, when given.
	 */
	public void DisplayImage(final String url, final ImageView imageView, boolean isLoadOnlyFromCache, final int defaultResId) {
		if (url == null || imageView == null) {
			return;
		}
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (defaultResId != 0) {
			imageView.setImageResource(defaultResId);
		}
		if (isLoadOnlyFromCache) {
			return;
		}
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = getBitmap(url);
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been reused for another address meanwhile.
						if (!url.equals(imageViews.get(imageView))) {
							return;
						}
						if (bmp != null) {
							imageView.setImageBitmap(bmp);
						} else if (defaultResId != 0) {
							imageView.setImageResource(defaultResId);
						}
					}
				});
			}
		});
	}

	/**
	 * Puts the image at url into the file cache (when useCache is set, a cached copy is taken as
	 * it is), then tells the listener on the UI thread.
	 */
	public void LoadImage(final String url, final OnLoadedSuccessListener listener, final boolean useCache) {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				File f;
				synchronized (url.intern()) {
					f = fileCache.getFile(url);
					if (!useCache || !f.exists() || f.length() == 0) {
						f = getHeadFile(url);
					}
				}
				if (f != null && f.exists() && listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onLoaded();
						}
					});
				}
			}
		});
	}

	/**
	 * Downloads the image at url into the file cache, on the calling thread. Returns the file,
	 * or null when the download failed.
	 */
	public File getHeadFile(String url) {
		File f = fileCache.getFile(url);
		try {
			ApacheUtility.DownLoadImgUrl(url, f.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			f.delete();
			return null;
		}
		return f.exists() && f.length() > 0 ? f : null;
	}

	private Bitmap getBitmap(String url) {
		synchronized (url.intern()) {
			File f = fileCache.getFile(url);
			Bitmap b = f.exists() ? decodeFile(f, false) : null;
			if (b != null) {
				return b;
			}
			f = getHeadFile(url);
			return f == null ? null : decodeFile(f, false);
		}
	}

	/**
	 * Decodes the file; unless fullSize is set, scaled down by powers of two to about 200 pixels,
	 * so that lists don't hold big bitmaps.
	 */
	public Bitmap decodeFile(File f, boolean fullSize) {
		try {
			if (fullSize) {
				return BitmapFactory.decodeFile(f.getAbsolutePath());
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getAbsolutePath(), o);
			int scale = 1;
			while (o.outWidth / scale / 2 >= 200 && o.outHeight / scale / 2 >= 200) {
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
