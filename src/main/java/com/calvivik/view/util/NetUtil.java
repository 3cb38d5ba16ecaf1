/*
 * Network helpers: they read the active network's extra info, load a URL in a hidden WebView so it
 * is cached, and report whether any active network is available.
 */
package com.calvivik.view.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class NetUtil {
	public static String getNetworkType(ConnectivityManager connMgr) {
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		// Returns null when no network is active.
		return info != null ? info.getExtraInfo() : null;
	}
	/**
	 * 预加载地址
	 */
	public static void preLoadUrl(Context mContext,String url) {
		try {
			WebView preWebview=new WebView(mContext);
			preWebview.setVisibility(View.GONE);
			preWebview.getSettings().setJavaScriptEnabled(true);// 启用js
			preWebview.getSettings().
			setJavaScriptCanOpenWindowsAutomatically(false);// 不允许javascript自动打开窗口
			preWebview.getSettings().setBuiltInZoomControls(true);
			// LOAD_CACHE_ELSE_NETWORK lets this load fill the cache, and later loads of the same
			// URL with this mode prefer the cached copy. The view is never attached to a layout.
			preWebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			preWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
			preWebview.loadUrl(url);
			
		} catch (Exception e) {
			 e.printStackTrace(); 
		}
		
	}
	   /** 
     * 功能：检测当前网络连接是否可用 
     */  
 public static boolean checkNetWork(Context mContext)  
    {  
        boolean wifiFlag = false;  
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);   
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();  
        // Any active network type counts, mobile or Wi-Fi, despite the flag's name.
        wifiFlag = (activeInfo != null && activeInfo.isAvailable());  
        if (wifiFlag){// 网络可用 
          return true ;
        }  
        return false ;
    }
}
