/*
 * Holds fixed app-wide settings: a server host name and a debug flag.
 */
package com.calvivik.view.app;

/** EMobile 配置类 **/
public class EMobileConfig {

	 public static final String SERVER_HOST = "oa-host.example";
	
	// Debug开关
	public static final boolean DEBUG = true;

}
