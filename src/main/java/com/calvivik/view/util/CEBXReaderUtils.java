/*
 * Holds the integer codes for the reader's functions, from text input and handwritten signing
 * through page jumps, uploads and going back to immediate signing.
 */
package com.calvivik.view.util;

public class CEBXReaderUtils {
	/**
	 * 输入文本
	 */
	public static final int FUNCTION_INPUT_TEXT = 1;
	/**
	 * 手写签字
	 */
	public static final int FUNCTION_HAND_WRITE = 2;
	/**
	 * 跳转页面
	 */
	public static final int FUNCTION_GOTOPAGE = 3;
	/**
	 * 上传文件
	 */
	public static final int FUNCTION_UPLOAD_FILE = 4;
	/**
	 * 返回
	 */
	public static final int FUNCTION_GOBACK = 5;
	/**
	 * 各类文件 上传
	 */
	public static final int FUNCTION_OA_UPLOAD_FILE = 6;
	
	/**
	 * 即时签进入
	 */
	public static final int FUNCTION_SIGN_AT_ONCE = 7;
	
	
	
}
