/*
 * Serializes objects to files and reads them back, prefixing each file name with a value derived
 * from the application's server address and user name so that different servers and users keep
 * separate copies. writeObject and readObject build that prefix the same way. Both use getFilePath
 * for the folder, which is external storage when it is mounted and the app's internal files
 * directory otherwise. The string constants are the file names callers pass in.
 */
package com.calvivik.view.common;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.util.ActivityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class ObjectToFile {

	public static final String Nav_Item_FileName = "navItems.dat";// 主页导航保存文件名称
	public static final String User_Info_FileName = "userInfo.dat";// 用户信息保存文件名称
	public static final String News_Channels = "News_Channels";//消息浏览频道分类
	public static final String Document_Capital_Channels = "Document_Capital_Channels_new";//新闻浏览频道分类
	public static final String Work_Center_Catagory = "work_center_catagory.dat";//工作中心分类
	public static final String Work_Center_LIST_MENU = "work_center_list_menu.dat";
	public static final String BOTTOM_MENU = "bottom_menu";
	public static final String MSG_READ_STATUS_SYNC_Time = "Msg_status_sync_time";
	public static final String HIDE_APP_DATA = "HIDE_APP_DATA";//隐藏的应用数据
	public static final String SHOW_APP_DATA = "SHOW_APP_DATA";//显示的应用数据
	public static final String SHOW_DRAG_FLOW_CREATE = "SHOW_DRAG_FLOW_CREATE";//显示的拖动流程数据
	public static final String PRIVATE_CONVERSATION_NOTIFY_STATUS = "private_conversation_notify_status";//私信会话提醒类型
	public static final String COLLECTION_MSG_DATA = "collection_msg_data";//收藏消息数据

	/**
	 * 写入文件对象。
	 * 
	 * @param object
	 *            要写入的对象
	 * @param fileName
	 *            文件名称
	 */
	public static void writeObject(Object object, String fileName) {
		if (object != null && !ActivityUtil.isNull(fileName)) {
			String prefix = ActivityUtil.getEnglishOrNomberForString(EMobileApplication.mApplication.getServerAdd()) + EMobileApplication.mApplication.getUserName();
			// String.replace removes every occurrence of these substrings. readObject repeats
			// these exact steps, so any change here must be made there too or saved objects will
			// no longer be found.
			prefix = prefix.replace("http", "").replace("clientdo", "");
			fileName = prefix + fileName;
			String share_filePath = getFilePath();
			File share_File = new File(share_filePath);
			if (!share_File.exists()) {
				share_File.mkdirs();
			}
			File folder = new File(share_File, fileName);
			ObjectOutputStream output = null;
			try {
				// Opening the stream truncates any existing file, so each write replaces the
				// earlier object under that name.
				FileOutputStream stream = new FileOutputStream(folder);
				output = new ObjectOutputStream(stream);
				output.writeObject(object);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@SuppressLint("SdCardPath")
	private static String getFilePath() {
		String root_File = null;
		File root_SD = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// The root is chosen on every call, so an object written while external storage was
		// mounted is looked for under the internal files directory if storage is later unmounted,
		// and is not found.
		if (sdCardExist) {
			root_SD = Environment.getExternalStorageDirectory();
		}
		if (root_SD == null) {
			root_File = EMobileApplication.mApplication.getFilesDir().toString();
		} else {
			root_File = root_SD.toString() + "/Android/data/com.calvivik.pad/cache/files";
		}
		return root_File;
	}

	/**
	 * 读取文件对象
	 * 
	 * @param fileName
	 * @return object
	 */
	public static Object readObject(String fileName) {
		Object object = null;
		if (!ActivityUtil.isNull(fileName)) {
			String prefix = ActivityUtil.getEnglishOrNomberForString(EMobileApplication.mApplication.getServerAdd()) + EMobileApplication.mApplication.getUserName();
			prefix = prefix.replace("http", "").replace("clientdo", "");
			fileName = prefix + fileName;
			ObjectInputStream input = null;
			FileInputStream stream = null;
			try {
				// The folder and slash here match writeObject's new File(share_File, fileName), so
				// both resolve to the same file.
				stream = new FileInputStream(getFilePath()
						+ "/" + fileName);
				// 文件在共享存储上，别的应用可以替换：只还原本应用写入的类（java.lang、java.util 与本应用的数据类）
				input = new ObjectInputStream(stream) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Strips the leading brackets and L of object array descriptors so that an
						// array such as [Ljava.lang.String; is checked by its element class; the
						// trailing semicolon that remains does not affect the prefix test.
						String name = desc.getName().replaceFirst("^\\[+L", "");
						if (!name.startsWith("java.lang.") && !name.startsWith("java.util.") && !name.startsWith("com.calvivik.")) {
							// resolveClass runs for each class descriptor in the stream, including
							// the classes of nested fields. A rejected one ends reading with an
							// InvalidClassException, which the IOException handler below prints,
							// leaving the result null.
							throw new InvalidClassException(desc.getName(), "not a class this app writes");
						}
						return super.resolveClass(desc);
					}
				};
				object = input.readObject();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// Closing the ObjectInputStream also closes the FileInputStream it wraps; the
					// stream alone is closed only when the wrapper was never built.
					if (input != null) {
						input.close();
					} else if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}

	@SuppressWarnings("unused")
	private static void deleteExitsFile(String url) {
		// Targets navItems.dat directly in url, without the server and user prefix that
		// writeObject adds; the result of delete is ignored.
		File file = new File(url, ObjectToFile.Nav_Item_FileName);
		if (file != null) {
			file.delete();
		}
	}

}
