package com.elnovex.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import com.elnovex.utils.latest.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图像处理工具类, 请注意图像的回收. 回收 Bitmap 的方法是:
 * <code>bitmap.recycle(); bitmap = null;</code>
 */
public final class ImageUtils {

	private static final int QUALITY_FULL = 100;

	/**
	 * Saves as PNG, which is lossless and ignores the quality value.
	 */
	public static boolean save(Bitmap bitmap, OutputStream os) {
		return save(bitmap, os, Bitmap.CompressFormat.PNG);
	}

	public static boolean save(Bitmap bitmap, OutputStream os,
			Bitmap.CompressFormat format) {
		boolean suc = false;

		// A null bitmap or stream returns false and writes nothing.
		if (bitmap != null && os != null) {
			try {
				suc = bitmap.compress(format, QUALITY_FULL, os);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return suc;
	}

	public static byte[] toBytes(Bitmap bitmap) {
		ByteArrayOutputStream byos = null;
		try {
			// The bitmap must not be null here, since its size is read before save checks it.
			// Capacity assumes 4 bytes per pixel, e.g. 100x50 reserves 20000 bytes; the buffer
			// grows if needed.
			byos = new ByteArrayOutputStream(bitmap.getWidth()
					* bitmap.getHeight() * 4);
			boolean success = save(bitmap, byos, Bitmap.CompressFormat.PNG);
			if(success) {
				return byos.toByteArray();
			} else {
				// On failure callers get the shared empty array, not null.
				return EmptyArray.BYTE;
			}
		} finally {
			IOUtils.closeQuietly(byos);
		}
	}

	/**
	 * 创建一个背景为白色的位图。
	 * 
	 * @param width
	 * @param height
	 * @param config
	 * @return 的位图
	 */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		// Fills every pixel, so configs with alpha start as opaque white instead of transparent.
		canvas.drawColor(Color.WHITE);
		return bitmap;
	}

	/**
	 * 通过一个文件的路径创建一个位图。
	 * 
	 * @param path
	 * @return
	 */
	public static Bitmap createBitmap(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		// Decodes without alpha at 2 bytes per pixel. Returns null if the file cannot be decoded.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap b = BitmapFactory.decodeFile(path, opt);
		return b;
	}

	/**
	 * 将两张图片合并。
	 * 
	 * @param bgImg
	 *            底图
	 * @param topImg
	 *            覆盖在底图上的图
	 */
	public static Bitmap merge(Bitmap bgImg, Bitmap topImg) {
		Bitmap temp;
		// Returns null if either image is null or recycled.
		if (null != topImg && !topImg.isRecycled() && null != bgImg && !bgImg.isRecycled()) {
			// The copy is a mutable ARGB_8888 bitmap, so the canvas can draw on it and bgImg is
			// left unchanged.
			temp = bgImg.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(temp);
			// topImg is drawn at the top-left at its own size, not scaled to the background.
			canvas.drawBitmap(topImg, 0f, 0f, null);
		} else {
			temp = null;
		}
		return temp;
	} 

	/**
	 * 缩放
	 * 
	 * @param sx
	 * @param sy
	 */
	public static Bitmap scale(Bitmap source, float sx, float sy) {
		if(null != source && !source.isRecycled()) {
			// The cast truncates: a width of 101 at 0.5 gives 50.
			int dstW = (int) (source.getWidth() * sx);
			int dstH = (int) (source.getHeight() * sy);
			return scale(source, dstW, dstH);
		} else {
			return null;
		}
	}

	/**
	 * 缩放
	 * 
	 * @param dstWidth
	 * @param dstHeight
	 */
	public static Bitmap scale(Bitmap source, int dstWidth, int dstHeight) {
		// source must not be null here; filtering smooths the result.
		return Bitmap.createScaledBitmap(source, dstWidth, dstHeight, true);
	}

	/**
	 * 触发系统的请求图像操作。
	 * <p>
	 * 结果返回时需要注意的要判断：
	 * 
	 * <pre>
	 * public void onActivityResult(int requestCode, int resultCode, Intent data) {
	 * 	if (REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
	 * 		Bitmap image = ImageUtils.getImage(this, data);
	 * 	}
	 * }
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @param activity
	 *            Activity
	 * @param requestCode
	 *            请求码, 结果的返回时会原样返回，用于写回调时判断是否是自己的请求
	 */
	public static void requestImage(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// These extras ask the picker for a 1:1 crop of 300x300 returned inside the result Intent.
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", REQUEST_IMAGE_POS);
		intent.putExtra("outputY", REQUEST_IMAGE_POS);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	private static final int REQUEST_IMAGE_POS = 300;

	/**
	 * 从系统图像操作返回的 Intent 获取图片。
	 * 
	 * <p>
	 * 结果返回时需要注意的要判断：
	 * 
	 * <pre>
	 * public void onActivityResult(int requestCode, int resultCode, Intent data) {
	 * 	if (REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
	 * 		Bitmap image = ImageUtils.getImage(this, data);
	 * 	}
	 * }
	 * </pre>
	 * 
	 * </p>
	 * 
	 */
	public static Bitmap getImage(Context context, Intent data) {
		Uri imageUri = data.getData();
		ContentResolver resolver = context.getContentResolver();
		InputStream is = null;
		try {
			// Decodes the image from the returned Uri; returns null if the stream cannot be opened
			// or decoded.
			is = resolver.openInputStream(imageUri);
			return BitmapFactory.decodeStream(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 此类无法实例化，初始化请使用其静态方法。
	 */
	private ImageUtils() {
	}
}
