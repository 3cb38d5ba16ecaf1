/*
 * Reads, writes, checks for and deletes files, either at explicit paths or under APP_BASE_PATH
 * joined with a FolderType relative folder. It also copies files, reads the emoji asset list and
 * writes a single error log. The FolderType overloads only check their arguments, build the folder
 * string and delegate to the path-based overloads, so both routes share one implementation.
 * Failures are printed and reported through a null or false result instead of an exception.
 * APP_BASE_PATH must be assigned before any FolderType overload or writeErrorLog runs.
 */
package com.calvivik.view.common;

import android.content.Context;
import android.os.Environment;

import com.calvivik.view.util.StringUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class FileUtils {
	
	/**
	 * Root for the built-in folders, assigned outside this class. While it is null, string
	 * concatenation yields paths such as null/cache, and writeErrorLog's new File(null) throws
	 * NullPointerException.
	 */
	public static String APP_BASE_PATH;
	
	public static enum FolderType{
		/**
		 * Each relative folder begins with a slash so it can be appended directly to
		 * APP_BASE_PATH; for a base of /base, IMAGE_URL resolves to /base/image/url.
		 */
		CACHE("/cache"), IMAGE_URL("/image/url");
		private String RelativiDir;
		private FolderType(String RelativiDir){
			this.RelativiDir = RelativiDir;
		}
		
		public String getRelativeDir(){
			return this.RelativiDir;
		}
	};
	
	/**
	 * Returns null when the file is null, missing or not a regular file. The array is sized from
	 * file.length() cast to int and filled by one read call; if an IOException occurs, the
	 * allocated array is still returned.
	 */
	public static byte[] getFileBytes(File file) {
		byte[] bytes = null;
		if (file != null && file.exists() && file.isFile()) {
			bytes = new byte[(int) file.length()];
			FileInputStream input = null;
			try {
				input = new FileInputStream(file);
				input.read(bytes);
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
		return bytes;
	}

	public static byte[] getFileBytes(String filePath) {
		// An empty path maps to a null File, which the File overload turns into a null result.
		File file = StringUtil.isEmpty(filePath) ? null : new File(filePath);
		return getFileBytes(file);
	}
	
	public static byte[] getFileBytes(String folderPath, String fileName){
		// Either name being empty gives null without touching the disk.
		File file = (StringUtil.isEmpty(folderPath) || StringUtil.isEmpty(fileName)) ? null : new File(folderPath, fileName);
		return getFileBytes(file);
	}
	
	public static byte[] getFileBytes(FolderType folderType, String fileName) {
		byte[] fileBytes = null;
		if(folderType != null && !StringUtil.isEmpty(fileName)){
			// With APP_BASE_PATH /base and CACHE, the file is looked up in /base/cache.
			String folder = APP_BASE_PATH + folderType.getRelativeDir();
			fileBytes = getFileBytes(folder, fileName);
		}
		return fileBytes;
	}
	
	/**
	 * if true,return the saved file path; else return null;
	 * */
	public static String saveFile(String folderPath, String fileName, byte[] dataBytes) {
		String savedFile = null;
		if(!StringUtil.isEmpty(folderPath) && !StringUtil.isEmpty(fileName) && dataBytes != null){
			File dir = new File(folderPath);
			// Creates the folder when it is missing or exists but is not a directory; if a regular
			// file occupies that path, mkdirs fails and the FileOutputStream below throws, so null
			// is returned.
			if(dir != null && (!dir.exists() || !dir.isDirectory())){
				dir.mkdirs();
			}
			FileOutputStream outStream = null;
			try {
				File file = new File(dir, fileName);
				// FileOutputStream replaces any existing file of that name rather than appending.
				outStream = new FileOutputStream(file);
				outStream.write(dataBytes);
				outStream.flush();
				// The path is recorded only after write and flush succeed, so any exception leaves
				// the result null.
				savedFile = file.getAbsolutePath();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		}
		return savedFile;
	}
	
	/**
	 * 保存文件到内置目录
	 * @param folderType
	 * @param fileName
	 * @param dataBytes
	 * @return
	 */
	public static String saveFile(FolderType folderType, String fileName, byte[] dataBytes){
		String filePath = null;
		if(folderType != null && !StringUtil.isEmpty(fileName) && dataBytes != null){
			String dir = APP_BASE_PATH + folderType.getRelativeDir();
			filePath = saveFile(dir, fileName, dataBytes);
		}
		return filePath;
	}
	
	/**
	 * if return true ,the specified file exist
	 * */
	public static boolean hasFile(String fileFullPath){
		boolean hasFile = false;
		if(!StringUtil.isEmpty(fileFullPath)){			
			File file = new File(fileFullPath);
			// isFile is false for directories and for missing paths, so a folder with the given
			// name counts as absent.
			hasFile = file != null && file.isFile();
		}
		return hasFile;
	}
	
	public static boolean hasFile(String folderPath, String fileName){
		boolean hasFile = false;
		if(!StringUtil.isEmpty(folderPath) && !StringUtil.isEmpty(fileName)){
			File file = new File(folderPath, fileName);
			hasFile = file != null && file.isFile();
		}
		return hasFile;
	}
	
	/**
	 * 判断内置文件夹内是否有文件
	 * @param folderType
	 * @param fileName
	 * @return
	 */
	public static boolean hasFile(FolderType folderType, String fileName){
		boolean hasFile = false;
		if(folderType != null && !StringUtil.isEmpty(fileName)){
			String folder = APP_BASE_PATH + folderType.getRelativeDir();
			hasFile = hasFile(folder, fileName);
		}
		return hasFile;
	}
	
	/**
	 * 获得文件保存路径
	 * @param folderType 文件夹类型
	 * @param fileName 文件名
	 * @return
	 */
	public static String getFilePath(FolderType folderType, String fileName){
		// Only builds the string and never checks the disk; for base /base, IMAGE_URL and a.png it
		// gives /base/image/url/a.png.
		return folderType==null || StringUtil.isEmpty(fileName) ? null : APP_BASE_PATH + folderType.getRelativeDir() + File.separator + fileName;
	}
	
	/**
	 * 判断sd卡是否可用。
	 * 
	 * @return
	 */
	public static boolean SdcardExsit() {
		boolean ret = false;
		// Only MEDIA_MOUNTED counts; a read-only mount such as MEDIA_MOUNTED_READ_ONLY yields
		// false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Tries /sdcard first and falls back to /udisk; a candidate is used only when it exists, is a
	 * directory and is writable, otherwise the result is null.
	 */
	public static String getSpecialPhoneSdcard() {  
		File sdcard = new File("/sdcard");
		String sdcardPath = null;
		if (sdcard.exists() && sdcard.isDirectory() && sdcard.canWrite()) {
			sdcardPath = sdcard.getAbsolutePath();
		} else {
			sdcard = new File("/udisk");
			if (sdcard.exists() && sdcard.isDirectory() && sdcard.canWrite()) {
				sdcardPath = sdcard.getAbsolutePath();
			}
		}
		return sdcardPath;

	}
	
	/**
	 * 删除指定路径的文件
	 * 
	 * @param uri
	 * @return
	 */
	public static boolean deleteFile(String uri) {
		boolean rtn = false;
		if (StringUtil.isNotEmpty(uri)) {
			try {
				File file = new File(uri);
				// File.delete returns false for a missing path or a directory that still has
				// entries; any exception is swallowed and also yields false.
				rtn = file.delete();
			} catch (Exception e) {
			}
		}
		return rtn;
	}

	/**
	 * 删除指定路径文件夹下所有文件（包括子文件夹中的文件）；若路径为文件则直接删除
	 * @param parentPath
	 */
	public static void deleteFolder(String parentPath) {
		if (!StringUtil.isEmpty(parentPath)) {
			File file = new File(parentPath);
			if(file.exists()) {
				if (file.isDirectory()) {
					File[] list = file.listFiles();
					// listFiles returns null when the directory cannot be read, in which case
					// nothing is deleted.
					if (list == null) {
						return;
					}
					for (File subFile : list) {
						if (subFile.isFile()) {
							subFile.delete();
						} else if (subFile.isDirectory()) {
							// Recursion clears files at every depth, but no directory is removed,
							// parentPath included, so the empty folder tree stays in place.
							deleteFolder(subFile.getAbsolutePath());
						}
					}
				} else if (file.isFile()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * 删除内置文件夹下的所有文件（包括子文件夹中的文件）
	 * @param type
	 */
	public static void deleteFolder(FolderType type) {
		// No null check: a null type throws NullPointerException when getRelativeDir is called.
		String dir = APP_BASE_PATH + type.getRelativeDir();
		deleteFolder(dir);
	}

	/**
	 * 将文字写入到文件中
	 * @param error
	 */
	public static void writeErrorLog(String error) {
		File folder = new File(APP_BASE_PATH);
		if(!folder.exists()) {
			folder.mkdirs();
		}
		File errorFile = new File(folder, "log.dat");
		FileWriter writeFile = null;
		try {
			// FileWriter without the append flag truncates log.dat, so each call replaces the
			// previous contents and only the latest text is kept.
			writeFile = new FileWriter(errorFile);
			writeFile.write(error);
			writeFile.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(writeFile != null) {
				try {
					writeFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
	}

	/**
	 * 获取文件的格式
	 * @param fileName
	 * @return
	 */
	public static String getFileFormat(String fileName) {
		String fileFormat = "";
		if(StringUtil.isEmpty(fileName)) {
			return fileFormat;
		}
		int index = fileName.lastIndexOf('.');
		// Takes the text after the last dot: a.tar.gz gives gz, while readme and a trailing-dot
		// name such as a. both give an empty string.
		fileFormat = index < 0 ? "" : fileName.substring(index+1);
		return fileFormat;
	}
	
	/**
	 * 获取文件的名称
	 * @param absolutePath
	 * @return
	 */
	public static String getFileName(String absolutePath) {
		if(StringUtil.isEmpty(absolutePath)) return "";
		// lastIndexOf returns -1 when no separator is present, so the +1 makes the whole string
		// the name; /x/y.png gives y.png.
		return absolutePath.substring(absolutePath.lastIndexOf(File.separator)+1);
	}


	/**
	 * 读取asset目录下emoji文件
	 * @param context
	 */
	public static List<String> getEmojiFile(Context context){
		List<String> list=null;
		InputStream in = null;
		BufferedReader br = null;
		try {
			list = new ArrayList<String>();
			in = context.getResources().getAssets().open("emoji");
			br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String str;
			while((str = br.readLine())!=null){
				list.add(str);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure yields null rather than a partial or empty list, so callers must
			// check for null.
			list = null;
		} finally {
			closeQuietly(br);
			closeQuietly(in);
		}
		return list;
	}

	/**
	 * 复制单个文件
	 * @param oldPath String 原文件路径 如：c:/fqf.txt
	 * @param newPath String 复制后路径 如：f:/fqf.txt
	 */
	public static void copyFile(String oldPath, String newPath, String imageFileDir) {
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			int bytesum = 0;
			int byteread = 0;
			// The imageFileDir folder is created even when the source does not exist.
			File newFile = new File(imageFileDir);
			if (!newFile.exists()){
				newFile.mkdirs();
			}
			File oldfile = new File(oldPath);
			// A missing source leaves newPath untouched and produces no error output.
			if (oldfile.exists()) {
				inStream = new FileInputStream(oldPath);
				fs = new FileOutputStream(newPath);
				// Copies in 1444-byte chunks, printing the running byte total after each chunk; an
				// existing file at newPath is overwritten.
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread;
					System.out.println(bytesum);
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
		} finally {
			closeQuietly(inStream);
			closeQuietly(fs);
		}
	}

	/**
	 * Unlike copyFile, this creates no folder, so the folder of newPath must already exist or the
	 * FileOutputStream throws and the error is printed.
	 */
	public static void copyFile2(String oldPath, String newPath, String imageFileDir){
		InputStream myInput = null;
		FileOutputStream myOutput = null;
		try {
			File oldfile = new File(oldPath);
			if (oldfile.exists()) {
				byte[] buffer = new byte[1024];
				int length;
				myInput = new FileInputStream(oldPath);
				myOutput = new FileOutputStream(newPath);

				// The loop stops when read returns -1 at the end of the stream.
				while((length=myInput.read(buffer))>0)
				{
					myOutput.write(buffer,0,length);
				}
				myOutput.flush();
				myOutput.close();
				myInput.close();
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
		} finally {
			closeQuietly(myInput);
			closeQuietly(myOutput);
		}
	}

	/**
	 * Null is ignored, so this can be called in finally blocks whether or not the stream was
	 * opened; a close failure is printed, not rethrown.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
