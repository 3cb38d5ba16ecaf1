/*
 * Copies single files and whole directory trees. Sources are read with plain java.io, and
 * destinations are written through an ISystemFileService's handle-based calls. Every destination
 * path is opened with initialize, worked on, then released with uninitialize in a finally block. A
 * copy stops at the first failure and returns false, leaving whatever was already written in
 * place.
 */
package com.elnovex.utils;

import android.util.Log;

import com.elnovex.aidls.ISystemFileService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Description: 系统级文件辅助类
 */
public class SystemFileUtils {

	/**
	 * 拷贝目录
	 */
	public static boolean copyDirectory(ISystemFileService service, String sourcePath, String destinePath) {
		boolean result = false;
		File source = new File(sourcePath);
		// The source must be an existing directory; otherwise nothing is created and false is
		// returned.
		if (!source.exists() || !source.isDirectory()) {
			return result;
		}

		if (!createDirecotry(service, destinePath)) {
			return result;
		}

		result = true;
		String[] files = source.list();
		for (String file : files) {
			String path = sourcePath + File.separator + file;
			String newPath = destinePath + File.separator + file;
			File f = new File(path);
			if (f.isFile()) {
				if (!copyFile(service, path, newPath)) {
					return false;
				}
			} else if (f.isDirectory()) {
				// createDirecotry accepts a directory that already exists, so creating the
				// directory again inside the recursive call still succeeds.
				if (!createDirecotry(service, newPath) || !copyDirectory(service, path, newPath)) {
					return false;
				}
			} else {
				// Entries that are neither files nor directories are logged and skipped and do not
				// fail the copy.
				Log.d("FileCopy", "Ignore copy file: " + path);
			}
		}

		return result;
	}

	/**
	 * 创建目录
	 * 
	 * @param path
	 *            需要创建的目录绝对路径
	 * @return 创建成功返回ture<br />
	 *         创建失败返回false<br />
	 */
	private static boolean createDirecotry(ISystemFileService service, String path) {
		// An existing path counts as success only if it is a directory. For example, a regular
		// file already at that path gives false.
		boolean result = false;
		if (service == null || path == null) {
			return result;
		}

		long handle = -1;
		try {
			handle = service.initialize(path);
			if (!service.exists(handle)) {
				result = service.mkdir(handle);
			} else {
				result = service.isDirectory(handle);
			}
		} catch (android.os.RemoteException ex) {
			ex.printStackTrace();
		} finally {
			// Only a positive handle is released, so a failed initialize (handle still -1) is
			// never uninitialized.
			if (handle > 0) {
				try {
					service.uninitialize(handle);
				} catch (android.os.RemoteException ex) {
				}
			}
		}

		return result;
	}

	/**
	 * 拷贝文件
	 */
	public static boolean copyFile(ISystemFileService service, String sourceFile, String destineFile) {
		boolean result = false;
		if (service == null || sourceFile == null || destineFile == null) {
			return result;
		}

		byte[] buffer;
		long handle = -1;
		long length;
		long sum;
		int len;
		FileInputStream stream = null;

		try {
			// Data moves in 1024-byte chunks, and a short last read is trimmed with Arrays.copyOf
			// so the service gets exactly len bytes. For example, a 2500-byte file is written as
			// 1024, 1024 and 452.
			buffer = new byte[1024];
			File source = new File(sourceFile);
			length = source.length();
			stream = new FileInputStream(source);

			// Init destine file
			handle = service.initialize(destineFile);
			if (!service.exists(handle)) {
				service.createNewFile(handle);
			}
			service.open(handle, 3);

			sum = 0;
			// The loop is bounded by the source length measured before reading. A read returning 0
			// adds nothing and loops again. If the stream ends early, the loop breaks and the copy
			// still reports success.
			while (sum < length) {
				if ((len = stream.read(buffer)) > 0) {
					service.write(handle, len == buffer.length ? buffer : Arrays.copyOf(buffer, len));
				} else if (len < 0) {
					break;
				}
				sum += len;
			}

			result = true;
		} catch (android.os.RemoteException ex) {
			result = false;
			ex.printStackTrace();
		} catch (FileNotFoundException ex) {
			result = false;
			ex.printStackTrace();
		} catch (IOException ex) {
			result = false;
			ex.printStackTrace();
		} finally {
			if (handle > 0) {
				try {
					service.uninitialize(handle);
				} catch (android.os.RemoteException ex) {
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
				}
			}
		}

		return result;
	}
}
