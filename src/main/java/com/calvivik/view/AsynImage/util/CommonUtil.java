package com.calvivik.view.AsynImage.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Storage paths and the length of a recorded voice clip.
 */
public class CommonUtil {

	/**
	 * sd卡是否存在判断
	 */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 文件根路径: "<external>/Android/data/" or the data directory plus "/data/".
	 */
	public static String getRootFilePath() {
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/";
		} else {
			return Environment.getDataDirectory().getAbsolutePath() + "/data/";
		}
	}

	/**
	 * Length of the audio file in tenths of a second; 0 when it can't be read.
	 */
	public static int Mp3PlayTime(Context context, String path) {
		if (path == null || !new File(path).exists()) {
			return 0;
		}
		MediaPlayer player = null;
		try {
			player = MediaPlayer.create(context, Uri.fromFile(new File(path)));
			if (player == null) {
				return 0;
			}
			return player.getDuration() / 100;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (player != null) {
				player.release();
			}
		}
	}
}
