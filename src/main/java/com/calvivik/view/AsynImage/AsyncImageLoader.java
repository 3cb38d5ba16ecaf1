/*
 * Loads images for ImageViews. A file cached under external storage is returned directly, and
 * otherwise the image is downloaded on a new background thread and written to that cache file. The
 * drawable then goes back through a Handler to the callback, together with the ImageView from the
 * request. A Handler built with its no-argument constructor binds to the calling thread's Looper,
 * so the load methods must be called from a thread that has one. All instances share the static
 * FILE_PATH directory, and getIntance hands out one lazily created instance.
 */
package com.calvivik.view.AsynImage;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.calvivik.view.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AsyncImageLoader {

	/**
	 * Cache directory; file names are appended directly, so the trailing slash is required.
	 */
	public static final String FILE_PATH = android.os.Environment.getExternalStorageDirectory().toString()+ "/Android/data/com.calvivik.view/dat0/";

	public interface ILoadImageCallback {
		/**
		 * Runs on the thread that called the load method, and receives the same ImageView that was
		 * passed in.
		 */
		void onObtainDrawable(Drawable drawable, ImageView imageView);
	}

	/**
	 * Sizes the buffer from file.length() cast to int and fills it with one read call; returns
	 * null when the file is null, missing or not a regular file.
	 */
	public static byte[] getFileBytes(File file) {
		byte[] bt = null;
		if (file != null && file.exists() && file.isFile()) {
			FileInputStream input = null;
			bt = new byte[(int) file.length()];
			try {
				input = new FileInputStream(file);
				input.read(bt);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bt;
	}

	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static AsyncImageLoader getIntance() {
		if (asyncImageLoader == null) {
			asyncImageLoader = new AsyncImageLoader();
		}

		return asyncImageLoader;
	}

	/**
	 * Returns null without any callback when external storage is not mounted. A cached file that
	 * decodes returns its drawable at once, with no callback; otherwise a download starts, null is
	 * returned, and the drawable arrives later through the callback.
	 */
	public Drawable loadDrawable(final String imageUrl, final String fileNmae,
			final ImageView imageView, final ILoadImageCallback callback) {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			return null;
		}

		// 如果缓存过就从缓存中取出数据
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				callback.onObtainDrawable((Drawable) message.obj, imageView);
			}
		};

		String pathName = FILE_PATH + fileNmae;
		final File file = new File(pathName);
		if (file.exists()) {
			Bitmap bitmap = ImageUtils.getBitmap(getFileBytes(file), 1);
			Drawable drawable = ImageUtils.getDrawable(bitmap);
			if (drawable != null) {
				return drawable;
			}
		}

		// Reached when the file is missing or decodes to null, so an undecodable cache file is
		// fetched again and overwritten.
		loadImageThread(imageUrl, fileNmae, handler);
		return null;
	}

	/**
	 * Skips both the storage check and the cache, always returns null, and delivers the result
	 * only through the callback.
	 */
	public Drawable loadDrawableWithNotCache(final String imageUrl,
			final String fileNmae, final ImageView imageView,
			final ILoadImageCallback callback) {

		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				callback.onObtainDrawable((Drawable) message.obj, imageView);
			}
		};

		loadImageThread(imageUrl, fileNmae, handler);
		return null;
	}

	/**
	 * Starts one new thread per call; when the bitmap is null, nothing is stored and no message is
	 * sent.
	 */
	private void loadImageThread(final String imageUrl, final String fileNmae,
			final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;

				bitmap = ApacheUtility.GetBitmapByUrl(imageUrl, FILE_PATH, fileNmae);

				if (bitmap != null) {
					storeImageToFile(bitmap, fileNmae);
					// 生成一个 Drawable 对象
					final Drawable drawable = new BitmapDrawable(bitmap);
					// what is 0 and obj carries the drawable, which handleMessage casts back.
					final Message msg = handler.obtainMessage(0, drawable);
					handler.sendMessage(msg);
				}

			}

		}.start();
	}

	/**
	 * Creates the directory if needed, encodes as PNG when the key ends in ".png" and as JPEG
	 * otherwise (quality 100), and returns the full path or null on a null bitmap or write
	 * failure.
	 */
	private String storeImageToFile(Bitmap bitmap, String imageKey) {
		if (null == bitmap) {
			return null;
		}
		String path = FILE_PATH;
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		path += imageKey;
		File imageFile = new File(path);
		// 写文件
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		RandomAccessFile randomAccessFile = null;
		if (imageKey.endsWith(".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		} else {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		}
		byte[] buffer = baos.toByteArray();
		try {
			randomAccessFile = new RandomAccessFile(imageFile, "rw");
			randomAccessFile.write(buffer);
			// Truncates leftovers from an older, larger file: an old 5000-byte file rewritten with
			// 3000 bytes ends at 3000.
			randomAccessFile.setLength(buffer.length);
		} catch (Exception e1) {
			if (null != randomAccessFile) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
				}
			}
			return null;
		}
		if (null != baos) {
			try {
				baos.close();
			} catch (IOException e) {
			}
		}
		if (null != randomAccessFile) {
			try {
				randomAccessFile.close();
			} catch (IOException e) {
			}
		}
		return path;
	}

	private static AsyncImageLoader asyncImageLoader;

}
