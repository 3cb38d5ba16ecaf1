/*
 * Runs face capture on top of the face-detect base activity and uploads the captured face to the
 * backend. onCreate first clears leftover images from the cache folder, then wires the back
 * control, the upload button and the retake button. onDetectCompletion either pauses capture and
 * shows the upload/retake bar, or ends the screen on timeout. Upload runs as an async task: the
 * inherited base64 string mBmpStr is written to a file and posted, and the worker sets errmsg for
 * the result callback. Every exit path returns RESULT_OK, and the caller tells the outcomes apart
 * by the boolean extra "isSuccess".
 */
package com.calvivik.pad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.baidu.idl.face.platform.ui.FaceDetectActivity;
import com.baidu.idl.face.platform.ui.utils.VolumeUtils;
import com.calvivik.view.http.CustomMultipartEntity;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.AlertDialog;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class BaiduFaceDetectActivity extends FaceDetectActivity {
    /**
     * Bar holding the upload and retake buttons; onDetectCompletion shows it after a good capture
     * and the retake button hides it again.
     */
    private View collection_bottom;
    private TextView complete_text, re_collection;
    /**
     * Built lazily on first use and then reused by both the on-screen back control and the
     * hardware back key, so the dialog is only configured once.
     */
    private AlertDialog dialog;
    /**
     * Written on the worker thread only when the server status is not "1", then read by the result
     * callback to show the toast.
     */
    private String errmsg;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// 设置当前Activity使用语言
        setApplicationLanguage(this);
    	
    	// 清除图片缓存
    	try {
    		// The folder name "bdcollectionface" is the same one passed to getPathFromBase64 at
    		// upload, so images left from earlier sessions are removed here.
    		String dirStri = Environment.getExternalStorageDirectory()
    				+ "/Android/data/" + this.getPackageName()
    				+ "/cache/file/"+"bdcollectionface"+"/";
    		File dir = new File(dirStri);
    		if (dir.exists()) {
    			File[] files = dir.listFiles();
    			// listFiles returns null when the path is not a directory or cannot be read, so
    			// the loop is skipped rather than throwing.
    			if (files != null) {
    				for (int i = 0; i < files.length; i++) {
    					if (files[i] != null) {
    						// Only files directly inside the folder are targeted, and a failed
    						// delete is silently ignored.
    						files[i].delete();
    					}
    				}
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    
    	// With the hide-back flag set, the control is removed here and onKeyDown also swallows the
    	// back key, so the user cannot leave before capture ends.
    	if(Constants.config != null && Constants.config.collectionFaceHideBack){
    		findViewById(R.id.face_back).setVisibility(View.GONE);
    	}else{
    		// 返回
        	findViewById(R.id.face_back).setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			if(dialog == null) {
        				dialog = new AlertDialog(BaiduFaceDetectActivity.this);
        				dialog.builder();
        				dialog.setMsg(getApplication().getString(R.string.quit_face_collection));
        				dialog.setTitle(getApplication().getString(R.string.tip));
        				// Not cancelable, so the dialog closes only through one of its two
        				// buttons.
        				dialog.setCancelable(false);
        				// 取消
        				dialog.setNegativeButton(getApplication().getString(R.string.update_cancel), new View.OnClickListener() {
        		            @Override
        		            public void onClick(View view) {
        		            }
        		        });
        				// 确认
        				dialog.setPositiveButton(getApplication().getString(R.string.sure), new View.OnClickListener() {
        		            @Override
        		            public void onClick(View view) {
        		            	// Leaving reports RESULT_OK with isSuccess false, the same shape
        		            	// the timeout path uses.
        		            	Intent intent = new Intent();
        						intent.putExtra("isSuccess", false);
        						setResult(RESULT_OK, intent);
        						BaiduFaceDetectActivity.this.finish();
        		            }
        		        });
        			}
        			dialog.show();
        		}
        	});
    	}
    	
    	collection_bottom = findViewById(R.id.collection_bottom);
    	complete_text = (TextView) findViewById(R.id.complete_text);
    	re_collection = (TextView) findViewById(R.id.re_collection);
    	complete_text.setText(getApplication().getString(R.string.upload));
    	re_collection.setText(getApplication().getString(R.string.recordings));
    	
    	// 完成，提交按钮
    	complete_text.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// mBmpStr stays empty until a capture has completed, and retake clears it, so
    			// upload is refused until a face has been captured.
    			if(StringUtil.isEmpty(mBmpStr)) {
    				ActivityUtil.DisplayToast(BaiduFaceDetectActivity.this, getApplication().getString(R.string.face_connection_error));
    			} else {
    				// 开启线程，提交录入信息
    				EMobileTask.doAsync(BaiduFaceDetectActivity.this, null, getApplication().getResources().getString(R.string.uploading), new Callable<Boolean>() {
    					@Override
    					public Boolean call() throws Exception {
    						try{
    							// base64值拼接文件名，图片转为文件
    							String personimg = ActivityUtil.getPathFromBase64(BaiduFaceDetectActivity.this, mBmpStr,"bdcollectionface",  System.currentTimeMillis()+".png");
    							CustomMultipartEntity multipartContent = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
    								@Override  
    								public void transferred(long num) {
    								 	
    								}  
    							});
    							// 通知后端进行录入人脸
    							JSONObject returnObject = EMobileHttpClientData.collectionFace(personimg, multipartContent);
    							// Only a status of "1" inside the "result" object counts as
    							// success. The image file is deleted only in that case, and any
    							// other file stays until the next onCreate clears the folder.
    							if("1".equals(ActivityUtil.getDataFromJson(returnObject.getJSONObject("result"), "status"))) {
        							// 删除录入的人脸图片
    								File file = new File(personimg);
    								file.delete();
     								return true;
     							} else {
     								errmsg = getApplication().getString(R.string.no_wifi_or_server_error);
     								return false;
     							}
    						}catch(Exception e){
    							e.printStackTrace();
    							// Rethrowing after logging lets the task's exception callback turn
    							// the failure into a toast.
    							throw e;
    						}
    					}
    				},new Callback<Boolean>() {

    					@Override
    					public void onCallback(Boolean result) {
    						if(result){
    							// 录入成功
    							ActivityUtil.DisplayToast(BaiduFaceDetectActivity.this, getApplication().getResources().getString(R.string.upload_success));
    							Intent intent = new Intent();
 								intent.putExtra("isSuccess", true);
 								setResult(RESULT_OK, intent);
     							BaiduFaceDetectActivity.this.finish();
         					}else{
         						ActivityUtil.DisplayToast(BaiduFaceDetectActivity.this, errmsg);
         					}
    					}
    				}, new Callback<Exception>() {

    					@Override
    					public void onCallback(Exception pCallbackValue) {
    						ExceptionWorkAndToast.ExceptionToast(BaiduFaceDetectActivity.this, pCallbackValue);
    					}
    				}, false, true);
    			}

    		}
    	});
    	
    	// 重新录制
    	re_collection.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// 重新人脸検测
    			mBmpStr = "";
    			collection_bottom.setVisibility(View.GONE);
    			startPreview();
    		}
    	});
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// Returning true consumes the back key, so nothing happens while the back control is
    		// hidden.
    		if(Constants.config != null && Constants.config.collectionFaceHideBack){
        		return true;
        	}
    		if(dialog == null) {
    			dialog = new AlertDialog(BaiduFaceDetectActivity.this);
    			dialog.builder();
    			dialog.setMsg(getApplication().getString(R.string.quit_face_collection));
				dialog.setTitle(getApplication().getString(R.string.tip));
				dialog.setCancelable(false);
    			// 取消
    			dialog.setNegativeButton(getApplication().getString(R.string.update_cancel), new View.OnClickListener() {
    	            @Override
    	            public void onClick(View view) {
    	            }
    	        });
    			// 确认
    			dialog.setPositiveButton(getApplication().getString(R.string.sure), new View.OnClickListener() {
    	            @Override
    	            public void onClick(View view) {
    	            	Intent intent = new Intent();
    					intent.putExtra("isSuccess", false);
    					setResult(RESULT_OK, intent);
    					BaiduFaceDetectActivity.this.finish();
    	            }
    	        });
    		}
    		// Consumes the key; the activity finishes only if the dialog's confirm button is
    		// pressed.
    		dialog.show();
    		return true;
        }
		// Keys other than back keep the base activity's handling.
		return super.onKeyDown(keyCode, event);
	}
    
    public static void setApplicationLanguage(Context context) {
	}
    
    @Override
    public void onDetectCompletion(FaceStatusNewEnum status, String message,
    		HashMap<String, ImageInfo> base64ImageCropMap,
    		HashMap<String, ImageInfo> base64ImageSrcMap) {
    	super.onDetectCompletion(status,message,base64ImageCropMap,base64ImageSrcMap);
    	// 录入成功后显示提交or重新录入按钮、同时终止视频取图
    	if (status == FaceStatusNewEnum.OK && mIsCompletion) {
    		// Stops frame capture so the captured image stays the one that will be uploaded.
    		this.pause();
    		collection_bottom.setVisibility(View.VISIBLE);
    	}else if(status == FaceStatusNewEnum.DetectRemindCodeTimeout){
    		// 录入超时，关闭当前activity回到主界面
    		ActivityUtil.DisplayToast(BaiduFaceDetectActivity.this, getApplication().getResources().getString(R.string.liveness_detection_failed_timeout));
			Intent intent = new Intent();
			intent.putExtra("isSuccess", false);
			setResult(RESULT_OK, intent);
			BaiduFaceDetectActivity.this.finish();
    	}
    }
    
    /**
     * Resets the detection strategy, unregisters the volume receiver and nulls it, clears the
     * completion flag, then stops the preview; startPreview on retake starts detection again from
     * this cleared state.
     */
    private void pause() {
        if (mIDetectStrategy != null) {
            mIDetectStrategy.reset();
        }
        VolumeUtils.unRegisterVolumeReceiver(this, mVolumeReceiver);
        mVolumeReceiver = null;
        mIsCompletion = false;
        stopPreview();
    }

    private void showMessageDialog() {
        onPause();
    }
    
    @Override
    public void finish() {
    	super.finish();
    }
    
    
}
