/*
 * Uploads a list of image files one at a time on a background thread and reports each file's
 * progress to that file's own upload listener on the UI thread. For each item, a multipart entity
 * turns bytes sent into a percentage capped at 98. The file is uploaded, and then a chat request
 * tied to the same generated key is sent. A "success" result stores the returned image id and sets
 * progress to 100; any other result or exception sets a large negative value. onProgressUpdate
 * turns these values into update, success or a single error call, and run picks the executor by
 * API level.
 */
package com.calvivik.view.task;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.bean.IdPath;
import com.calvivik.view.http.CustomMultipartEntity;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.MessageDatabaseManager;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.StringUtil;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UploadRongImageTask extends AsyncTask<List<IdPath>, IdPath, Void>{

	private static final int keepAliveTime = 5;
	private static final int maximumPoolSize = 30;
	private static final int corePoolSize = 15;
	/**
	 * The queue holds at most 30 pending tasks; with 15 core and 30 maximum threads, a further
	 * submission once both are full is rejected by the executor's default policy.
	 */
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
	private static final Executor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
	
	/**
	 * Replaced for every item; the progress callback reads it to get the total length of the
	 * current upload.
	 */
	private CustomMultipartEntity multipartContent;
	private Activity mContext;
	private String targetId;
	private Conversation.ConversationType type;
	private String resourceids;
	private String messageId;
	/**
	 * Highest progress already passed to the listener for currentItem; Integer.MAX_VALUE marks
	 * that error() was already called for it.
	 */
	private int oldProgress = 0;
	private IdPath currentItem;
	
	public UploadRongImageTask(Activity mContext ,String targetId , Conversation.ConversationType type , String resourceids , String msgId){
		this.mContext = mContext;
		this.targetId = targetId;
		this.type = type;
		this.resourceids = resourceids;
		this.messageId = msgId;
	}
	
	
	@Override
	public void onProgressUpdate(IdPath... values) {
		
		if(values != null && values.length > 0){
			RongIMClient.UploadImageStatusListener uploadListener = values[0].uploadListener;
			// oldProgress starts again for each item, so only values above the highest seen so
			// far for the current item reach the listener.
			if(values[0] != currentItem){
				currentItem = values[0];
				oldProgress = 0;
			}
			// Any negative value is a failure; the MAX_VALUE marker keeps error() from firing
			// twice for the same item.
			if(values[0].progress < 0){
				if(oldProgress != Integer.MAX_VALUE){
					uploadListener.error();
					oldProgress = Integer.MAX_VALUE;
				}
			}else if(values[0].progress > oldProgress){
				uploadListener.update(values[0].progress);
				oldProgress = values[0].progress;
				// 100 only arrives after the server reports success, because byte-count progress
				// stops at 98.
				if(100 == values[0].progress){
					Uri uri = Uri.parse(values[0].imageId);
					uploadListener.success(uri);
				}
			}
		}
		
	}
	
	public void run(List<IdPath> list) {
		
		// API 11 is the first level with executeOnExecutor, so older devices fall back to the
		// default execute.
		if(Build.VERSION.SDK_INT>=11){
			//3.0 及以上使用自己的线程池进行操作
			executeOnExecutor(threadPoolExecutor,list);
		}else{
			//3.0 以下使用默认的 execute
			execute(list);
		}
		
	}
	
	@Override
	protected Void doInBackground(List<IdPath>... params) {

		if(params != null && params.length > 0){
			try{
				List<IdPath> list = params[0];
				for(final IdPath item :list){
					try{
						String uploadKey = StringUtil.getUid();
						
						multipartContent = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
							
							@Override
							public void transferred(long num) {
								// Example: 5,000 of 10,000 bytes gives 50; a finished transfer
								// gives 100, which is held at 98 until the server result is known.
								item.progress = (int) ((float) num / multipartContent.getContentLength() * 100.0F);
								if(item.progress >= 98){
									item.progress = 98;
								}
								publishProgress(item);
							}
						});
						
						File imageFile = new File(item.path);
						
						String fileName = imageFile.getName();
						
						EMobileHttpClientData.uploadImageForRong(uploadKey,item.path,mContext,multipartContent);
						
						// Registers the uploaded file with the server using the file name and the
						// same uploadKey used for the upload.
						JSONObject ret = EMobileHttpClientData.sendWebChatRequest(Constants.contactItem.id, fileName, uploadKey, resourceids, targetId, "");
						String flag = JSonUtil.getString(ret, "result");
						
						if("success".equals(flag)){
							item.imageId = JSonUtil.getString(ret, "imagefileid");
							item.progress = 100;
							// Only the id of the most recent successful image is kept in
							// preferences.
							EMobileApplication.mPref.edit().putString("RongIM_Image_id", item.imageId).commit();
						}else{
							// Negative, so onProgressUpdate reports it through error().
							item.progress = -2147483647;
						}
						
						publishProgress(item);
					}catch (Exception e) {
						e.printStackTrace();
						if(Constants.config.isOpenfireModule){
							MessageDatabaseManager mManager = MessageDatabaseManager.getInstance();
							mManager.updateMessageList(messageId, (Message.SentStatus.FAILED.getValue()) + "");
						}
						item.progress = -2147483647;
						publishProgress(item);
					}
					
					
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
		return null;
	}
	

}
