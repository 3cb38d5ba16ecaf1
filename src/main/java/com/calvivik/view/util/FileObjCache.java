/*
 * Persists a single Serializable object per private app file and reads it back, using the
 * application-wide context in EMobileApplication.mApplication. readObject first checks that the
 * file exists and returns null if it does not. A cache whose stored class no longer matches is
 * deleted while being read, so later reads also return null.
 */
package com.calvivik.view.util;

import android.content.Context;

import com.calvivik.pad.EMobileApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 信息缓存管理
 */
public class FileObjCache {

	/**
	 * 缓存数据是否存在
	 */
	private static boolean isExistDataCache(String cachefile) {
		boolean exist = false;
		File data = EMobileApplication.mApplication.getFileStreamPath(cachefile);
		if (data.exists()) {
			exist = true;
		}
		return exist;
	}

	/**
	 * 缓存对象数据
	 */
	public static boolean saveObject(Serializable ser, String file) {
		boolean isSuccess = false;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any earlier content of the file; on any failure the exception
			// is only printed and the method returns false.
			fos = EMobileApplication.mApplication.openFileOutput(file, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(ser);
			oos.flush();
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// A stream left null by an early failure throws on close, and that exception is
				// ignored.
				oos.close();
			} catch (Exception e) {}
			try {
				fos.close();
			} catch (Exception e) {}
		}
		return isSuccess;
	}

	/**
	 * 读取对象数据
	 */
	public static Serializable readObject(String file) {
		if (!isExistDataCache(file))
			return null;
		Serializable data = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			// A file that cannot be opened or decoded yields null instead of an exception.
			fis = EMobileApplication.mApplication.openFileInput(file);
			ois = new ObjectInputStream(fis);
			data = (Serializable) ois.readObject();
		} catch (FileNotFoundException e) {} catch (Exception e) {
			e.printStackTrace();
			// 类版本不兼容的缓存直接删除
			if (e instanceof InvalidClassException) {
				File fileJsonData = EMobileApplication.mApplication.getFileStreamPath(file);
				fileJsonData.delete();
			}
		} finally {
			try {
				ois.close();
			} catch (Exception e) {}
			try {
				fis.close();
			} catch (Exception e) {}
		}
		return data;
	}
}
