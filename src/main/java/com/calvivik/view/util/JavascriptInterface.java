/*
 * Lets a WebView page store values by mode name through set, which the native side reads with get
 * and drops with remove. Setting "speak_set" or "playonly_set" also posts a message to the
 * handler.
 */
package com.calvivik.view.util;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class JavascriptInterface {
    /**
     * 设置朗读值成功
     */
    public static final int SETVALUE_SUCCESS=2500;
    /**
     * 设置播放值成功
     */
    public static final int SET_PLAY_ONLY_VALUE_SUCCESS=2600;
    
    private Map<String,String>valueMap=new HashMap<String,String>();
    private Handler handler;
    public JavascriptInterface(Handler handler){
    this.handler=handler;
    };
    /**
     * h5调用
     */
    @android.webkit.JavascriptInterface
	public void set(String mode,String num){
		// The value is stored before the message is sent, so a handler that calls get finds it.
		valueMap.put(mode,num);
		if("speak_set".equals(mode)) {
			handler.sendEmptyMessage(SETVALUE_SUCCESS);
		}
		if("playonly_set".equals(mode)) {
			handler.sendEmptyMessage(SET_PLAY_ONLY_VALUE_SUCCESS);
		}
	}
    /**
     * 获取对应的mode 缓存的值
     */
	public String get(String mode) {
		return valueMap.get(mode);
	}
	/**
	 * 移除对应的值
	 */
	public void remove(String mode) {
		valueMap.remove(mode);
	}
}
