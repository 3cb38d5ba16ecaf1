/*
 * Builds directory paths for image files: under the external storage's Android/data area when it
 * is mounted, and under the internal data directory otherwise.
 */
package com.calvivik.view.AsynImage.util;

import android.os.Environment;

/**
 * @API 提供统一的目录相关的方法
 */
public class FileManager {

	/**
	 * 获取存储图片的文件路径
	 * @return String
	 */
	public static String getSaveFilePath() {
		// With a card the path ends in a slash; without one it does not, so a file name must be
		// joined with a separator.
		if (CommonUtil.hasSDCard()) {
			return CommonUtil.getRootFilePath() + "com.calvivik.pad/cache/imagefiles/";// 保存到SD卡
		} else {
			return CommonUtil.getRootFilePath() + "com.calvivik.pad/cache/imagefiles";// 保存到app的额缓存目录
		}
	}
	
	/**
	 * 获取存储压缩图片的文件路径
	 * @return String
	 */
	public static String getCompresssSaveFilePath() {
		String result = "";
		if (hasSDCard()) {
			result = getRootFilePath() + "com.calvivik.pad/cache/CompressFiles/";// 保存到SD卡
		} else {
			result = getRootFilePath() + "com.calvivik.pad/cache/CompressFiles";// 保存到app的额缓存目录
		}
		return result;
	}

	/**
	 * sd卡是否存在判断
	 * @return boolean
	 */
	public static boolean hasSDCard() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * 文件根路径
	 */
	public static String getRootFilePath() {
		// Mounted storage gives "<external root>/Android/data/"; otherwise it gives "<data
		// directory>/data/".
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/data/";
		} else {
			return Environment.getDataDirectory().getAbsolutePath()
					+ "/data/";// filePath: /data/data/
		}
	}
}
