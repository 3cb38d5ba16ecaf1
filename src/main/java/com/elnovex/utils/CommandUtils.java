/*
 * Runs system commands in a separate service reached through a bound Messenger. Each public helper
 * packs its arguments into a Bundle and calls execute with a fixed command code. Once bound,
 * execute posts one Message holding the code, the Bundle and a replyTo Messenger. The reply's
 * Handler unbinds and hands the reply data to the optional ICommandCallback. Results therefore
 * arrive later, and the boolean return only says whether binding started.
 */
package com.elnovex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * 一些系统命令工具函数
 *
 */
public class CommandUtils {
	
	/**
	 * 默认的命令执行服务
	 *
	 */
	private static final String PACKAGENAME_COMMANDEXECUTE = "com.elnovex.servant";
	/**
	 * Default target component; execute falls back to this package and class unless the params
	 * name both a "target-package" and a "target-class".
	 */
	private static final String CLASSNAME_COMMANDEXECUTE   = "com.elnovex.servant.CommandExecuteService";
	
	/**
	 * 命令回调接口
	 *
	 */
	public interface ICommandCallback{
		/**
		 * 命令执行结果返回
		 * @param result 执行结果
		 */
		void onResult(Bundle result);
	}
	
	/**
	 * 命令头
	 *
	 */
	private static class CommandHandle{
		/**
		 * 命令的执行者
		 */
		private Context                  mContext           = null;
		
		/**
		 * 命令定义
		 */
		private int                      mCommand           = 0;
		
		/**
		 * 命令参数
		 */
		private Bundle                   mParams            = null;
		
		/**
		 * 命令回调
		 */
		private ICommandCallback         mCallback          = null;
		
		/**
		 * 远程服务连接句柄
		 */
		private ServiceConnection        mServiceConnection = null;
		
		public CommandHandle(Context context, int command, Bundle param, ICommandCallback callback){
			mContext  = context;
			mCommand  = command;
			mParams   = param;
			mCallback = callback;
		}

		/**
		 * Set by execute only after bindService succeeds; until then getServiceConnection returns
		 * null and the reply handler skips unbinding.
		 */
		public void setServiceConnection(ServiceConnection serviceConnection){
			mServiceConnection = serviceConnection;
		}
		
		public Context getContext(){
			return mContext;
		}
		
		public int getCommand(){
			return mCommand;
		}
		
		public Bundle getParams(){
			return mParams;
		}
		
		public ICommandCallback getCallback(){
			return mCallback;
		}
		
		public ServiceConnection getServiceConnection() {
			return mServiceConnection;
		}
	}

	/**
	 * Returns true once bindService accepts the request; the command runs later. The callback,
	 * when not null, gets the service's reply or an empty Bundle if sending fails. params must not
	 * be null because the target keys are read from it.
	 */
	private static boolean execute(final Context context, int command, Bundle params, ICommandCallback callback){
		final CommandHandle cmdHandle = new CommandHandle(context, command, params, callback);
		ServiceConnection   connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				//创建执行完毕后的返回处理器
				Handler resultHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						
						// Unbinding here makes each binding last for one command; the null check
						// skips it when no connection was recorded.
						Context context = cmdHandle.getContext();
						ServiceConnection serviceConnecion = cmdHandle.getServiceConnection();
						if(context != null && serviceConnecion != null){
							context.unbindService(serviceConnecion);
						}
						
						ICommandCallback callback = cmdHandle.getCallback();
						if(callback != null){
							callback.onResult(msg.getData());
						}
						
					}
				};
				
				try {
					int    internalCommand = cmdHandle.getCommand();
					Bundle internalParams  = cmdHandle.getParams();
					// The command code travels as Message.what; the Message target stays null
					// because delivery goes through the Messenger below.
					Message  msg     = Message.obtain(null, internalCommand);
					msg.replyTo      = new Messenger(resultHandler);
					if(internalParams != null){
						msg.setData(internalParams);
					}
					Messenger messenger = new Messenger(service);
					messenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
					context.unbindService(this);
					ICommandCallback callback = cmdHandle.getCallback();
					if(callback != null){
						callback.onResult(new Bundle());
					}
				}
				
			}
			
			// Disconnects are ignored; only a reply or a failed send reaches the callback.
			@Override
			public void onServiceDisconnected(ComponentName name) {}
		};
				
		// 未指定目标服务时使用默认的命令执行服务
		String targetClass = params.getString("target-class");
		String targetPackage = params.getString("target-package");
		// Both keys are required: if only one is present, e.g. just "target-package", both are
		// replaced by the defaults.
		if (targetPackage == null || targetClass == null) {
			targetClass = CLASSNAME_COMMANDEXECUTE;
			targetPackage = PACKAGENAME_COMMANDEXECUTE;
		}

		// 启动远程服务
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(targetPackage, targetClass));
		// BIND_AUTO_CREATE starts the service if it is not running; a false return means nothing
		// was bound and no callback will follow.
		if(!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)){
			return false;
		}
		
		//绑定成功后写入ServiceConnection
        cmdHandle.setServiceConnection(connection);				

		return true;
	}
	
	/**
	 * Command code 1 with the component's package and class names plus newState and flags; no
	 * callback, so only bind success is reported.
	 */
	public static boolean setComponentEnabledSetting(Context context, ComponentName componentName, int newState, int flags){
		Bundle param = new Bundle();
		param.putString("package-name", componentName.getPackageName());
		param.putString("class-name", componentName.getClassName());
		param.putInt("new-state", newState);
		param.putInt("flags", flags);
		return execute(context, 1, param, null);
	}
	
	public static boolean installPackage(Context context, Uri apkFileUri, ICommandCallback callback){
		Bundle param = new Bundle();
		param.putString("uri", apkFileUri.toString());
		return execute(context, 2, param, callback);
	}
	
	public static boolean uninstallPackage(Context context, String packageName, ICommandCallback callback){
		Bundle param = new Bundle();
		param.putString("package-name", packageName);
		return execute(context, 3, param, callback);
	}

	/**
	 * 禁用状态栏
	 * @param what
	 */
	public static boolean disableStatusbar(Context context, int what){
		Bundle param = new Bundle();
		param.putInt("flags", what);
		return execute(context, 4, param, null);
	}
	
	/**
	 * 截屏
	 * @param callback
	 */
	public static boolean takeScreenshot(Context context, ICommandCallback callback){
		// Targets com.android.systemui.screenshot.TakeScreenshotService instead of the default
		// service, sending command code 5 with only the two target keys as data.
		Bundle param = new Bundle();
		String screenshot  = "com.android.systemui";
		screenshot += ".";
		screenshot += "screenshot.TakeScreenshotService";
		param.putString("target-package", "com.android.systemui");
		param.putString("target-class", screenshot);
		return execute(context, 5, param, callback);
	}
	
	public static boolean setFilePermission(Context context, String path, int flag){
		Bundle param = new Bundle();
		param.putInt("flags", flag);
		param.putString("path", path);
		return execute(context, 6, param, null);		
	}
}
