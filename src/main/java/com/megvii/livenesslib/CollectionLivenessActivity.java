/*
 * Runs a face-capture screen on the front camera, or the back camera when none is found, and feeds
 * each preview frame to a liveness Detector whose callbacks drive the rest. Frame callbacks check
 * device orientation, eye and mouth occlusion and face quality, and throttle their prompts. The
 * first frame with no quality errors freezes the preview and saves an image, which the user can
 * then upload or retake. Completing every action step instead saves the best and environment
 * images, uploads both, and posts their keys with the delta for face analysis while a wave view
 * animates. Results return through setResult with an isSuccess flag plus failure counters, and a
 * pause finishes the screen as a failure unless collectionFaceHideBack is set.
 */
package com.megvii.livenesslib;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.http.CustomMultipartEntity;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.AlertDialog;
import com.calvivik.view.widget.FaceWaveView;
import com.megvii.livenessdetection.DetectionConfig;
import com.megvii.livenessdetection.DetectionFrame;
import com.megvii.livenessdetection.Detector;
import com.megvii.livenessdetection.Detector.DetectionFailedType;
import com.megvii.livenessdetection.Detector.DetectionListener;
import com.megvii.livenessdetection.Detector.DetectionType;
import com.megvii.livenessdetection.FaceQualityManager;
import com.megvii.livenessdetection.bean.FaceIDDataStruct;
import com.megvii.livenessdetection.bean.FaceInfo;
import com.megvii.livenesslib.util.ConUtil;
import com.megvii.livenesslib.util.DialogUtil;
import com.megvii.livenesslib.util.ICamera;
import com.megvii.livenesslib.util.IDetection;
import com.megvii.livenesslib.util.IFile;
import com.megvii.livenesslib.util.Screen;
import com.megvii.livenesslib.util.SensorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own preview, detection, texture and click listener, so all those callbacks share the
 * fields below; the click handler serves only the close button.
 */
public class CollectionLivenessActivity extends BaseFaceActivity  implements
        Camera.PreviewCallback, DetectionListener, SurfaceTextureListener, OnClickListener  {

    private AlertDialog dialog;
    private AlertDialog backDialog;
	/**
	 * Liveness failure count read from the launching intent; each detector failure increments it
	 * and hands it back in the result.
	 */
	private int liveFailedCount;
	private View complete_text;
	private TextView promptText;
	private View re_collection;
	private View collection_bottom;
	private FaceWaveView waveView;
	private AnimatorSet mAnimatorSet;
	private View loading_layout;
	private TextView loading;
	private TextView person_msg;
	private String collectionFilePath;
	/**
	 * Set once a quality-passing frame has been saved; it blocks further captures until the retake
	 * button clears it.
	 */
	private boolean hasCollectionImage;
	private FaceQualityUtil faceQualityUtil;
	/**
	 * Preview layout height from onResume, passed to getBestImage when a capture is made.
	 */
	private int cammerHeight;
	/**
	 * Face-analysis failure count read from the intent; a server rejection increments it, an
	 * upload error sets it to 2, and it is returned to the caller.
	 */
	private int vertifyFailedCount;
	private SensorUtil sensorUtil;
	// 相关类
    private Handler mainHandler;
	private Camera mCamera;
	private Detector mDetector;
	private FaceQualityManager mFaceQualityManager;
	// 辅助类
	private IFile mIFile;
	/**
	 * Timestamp string taken at creation, used as the session key for failure logs.
	 */
	private String mSession;
	private JSONObject jsonObject;
	private DialogUtil mDialogUtil;

	private IDetection mIDetection;

	/** 是否开始处理 */
	private boolean isHandleStart;

	/**
	 * Path of the last saved best image; the previous file is deleted before each new one is
	 * written.
	 */
	String filePath="";
	String env_filePath = "";
	/**
	 * Current water level of the wave view, starting at 0.2; the handler in handleResult only ever
	 * raises it, and never above 1.
	 */
	float degress = 0.2f;
	/**
	 * Delta string taken from the detector's data struct and sent with the face-analysis request.
	 */
	private String delta = "";
	
    /**
     * Cleared only when the scan in onCreate finds no front camera; it stays true if the scan
     * throws.
     */
    private boolean hasFontCammer = true;
    /**
     * Index of the front camera found in onCreate; it stays 0 if the scan throws.
     */
    private int frontCameraId;

	private RelativeLayout rootView;
	/** 人脸遮罩，绘制人脸位置 */
	private FaceMask mFaceMask;
	private ICamera mICamera;

	/** 相机预览显示控件 */
	private TextureView camerapreview;

	/** 超时限制section */
	private Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// 动作超时则换其他动作
			initDetecteSession();

			// Skips the step switch when no sequence has been built.
			if (mIDetection.mDetectionSteps != null) {
				changeType(mIDetection.mDetectionSteps.get(0), 10);
			}
		}
	};

	private ProgressBar mProgressBar;

	/**
	 * Frames since the last prompt change; prompts update only after more than 10 frames, which
	 * keeps the text from flickering.
	 */
	private int mFailFrame = 0;

	/**
	 * Index into mDetectionSteps; reset to 0 for each session and advanced on each detector
	 * success.
	 */
	private int mCurStep = 0;
	
	/**
	 * Lets doPreview start the camera only while the TextureView surface exists.
	 */
	private boolean mHasSurface = false;
	private View headViewLinear;

	private TextView timeOutText;
	private LinearLayout timeOutLinear;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.face_collection_layout);
        faceQualityUtil = new FaceQualityUtil();
        try {
	        int i = 0;
	        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	        // The loop stops at the first front camera; if none matches, i ends equal to the
	        // camera count, which the check below detects. Example: with two cameras and the front
	        // one at index 1, i ends at 1.
	        for(i = 0; i < Camera.getNumberOfCameras(); i++) {
	            Camera.getCameraInfo(i, cameraInfo);
	            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
	                break;
	            }
	        }
	        if(i == Camera.getNumberOfCameras()) {
	        	hasFontCammer = false;
	            ActivityUtil.DisplayToast(this, getString(R.string.open_cammer_failed));
	        } else {
	        	frontCameraId = i;
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        	// On a scan error the screen proceeds as if a front camera exists, with frontCameraId
        	// left at 0.
        	hasFontCammer = true;
        }
        
        // init must run before initData, because initData uses the IDetection built in init.
        init();
        initData();
    }
    @Override
	public void onClick(View v) {
    	if(dialog == null){
			dialog = new AlertDialog(this);
			dialog.builder();
			dialog.setMsg(getString(R.string.quit_face_collection));
			dialog.setTitle(getString(R.string.tip));
			dialog.setCancelable(false);
			dialog.setNegativeButton(getString(R.string.cancle), new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			dialog.setPositiveButton(getString(R.string.sure), new OnClickListener() {

				@Override
				public void onClick(View v) {
					// When face verification is enforced and the face status is editable,
					// confirming logs the user out instead of returning to the caller.
					if(Constants.config != null && Constants.config.shouldFaceVertify && Constants.config.forceopen && Constants.config.faceStatusEdit)
						loginOut();
					else{
						Intent intent = new Intent();
						// Failure is reported through the isSuccess extra, while the result code
						// is still RESULT_OK.
						intent.putExtra("isSuccess", false);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});
		}
		dialog.show();
	}
    
    private void init(){
    	person_msg = (TextView) findViewById(R.id.person_msg);
    	try {
			// Joins company, department and name with slashes when both of the first two are
			// present; otherwise the first two are run together. Any error, such as a missing
			// contact item, is only logged.
			if(StringUtil.isNotEmpty(Constants.contactItem.subcom) && StringUtil.isNotEmpty(Constants.contactItem.dept))
				person_msg.setText(Constants.contactItem.subcom + "/" + Constants.contactItem.dept + "/" + Constants.contactItem.lastname);
			else
				person_msg.setText(Constants.contactItem.subcom + Constants.contactItem.dept + "/" + Constants.contactItem.lastname);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	collection_bottom = findViewById(R.id.collection_bottom);
    	re_collection = findViewById(R.id.re_collection);
    	re_collection.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retake: clears the captured flag so faceInfoChecker can capture again, then
				// restarts the preview and frame analysis.
				try {
					promptText.setText("");
					hasCollectionImage = false;
					collection_bottom.setVisibility(View.GONE);
					mICamera.startPreview(camerapreview.getSurfaceTexture());
					mICamera.actionDetect(CollectionLivenessActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    	complete_text = findViewById(R.id.complete_text);
    	complete_text.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				promptText.setText(R.string.uploading_face);
				// Uploads the captured image off the main thread; the callable returns true only
				// when the server's result status is "1".
				EMobileTask.doAsync(CollectionLivenessActivity.this,null,getString(R.string.uploading), new Callable<Boolean>() {
					
					@Override
					public Boolean call() throws Exception {
						try {
							CustomMultipartEntity multipartContent = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
					            @Override
					            public void transferred(long num) {
					            }
					        });
							JSONObject jsonResult = EMobileHttpClientData.
									collectionFace(collectionFilePath,multipartContent);
							JSONObject resultJson = jsonResult.getJSONObject("result");
							String status = ActivityUtil.getDataFromJson(resultJson, "status");
							if("1".equals(status))
								return true;
							return false;
						} catch (Exception e) {
							return false;
						} finally{
							// The captured file is deleted whatever the outcome, so after a failed
							// upload a new capture is needed before trying again.
							try {
								File file = new File(collectionFilePath);
								file.delete();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					};
				}, new Callback<Boolean>() {

					@Override
					public void onCallback(Boolean result) {
						// Only a successful upload closes the screen; a failure leaves it open
						// with the failure prompt.
						if(result){
							promptText.setText(R.string.upload_success);
							ActivityUtil.DisplayToast(CollectionLivenessActivity.this, getString(R.string.upload_success));
							Intent intent = new Intent();
							intent.putExtra("isSuccess", true);
							setResult(RESULT_OK, intent);
							finish();
						}else{
							promptText.setText(R.string.upload_failure);
						}
						
					}
				}, new Callback<Exception>() {

							@Override
							public void onCallback(Exception pCallbackValue) {
								promptText.setText(R.string.upload_failure);
								ExceptionWorkAndToast.ExceptionToast(CollectionLivenessActivity.this, pCallbackValue);
							}
						}, false, true);
			}
		});
    	
    	Intent intent = getIntent();
    	// Counters from earlier attempts; they are incremented here and handed back in the result.
    	vertifyFailedCount = intent.getIntExtra("vertifyFailedCount", 0);
    	liveFailedCount = intent.getIntExtra("liveFailedCount", 0);
    	
    	
    	loading_layout = findViewById(R.id.loading_layout);
    	loading = (TextView) findViewById(R.id.loading);
    	waveView = (FaceWaveView) findViewById(R.id.waveView);
    	
    	List<Animator> animators = new ArrayList<>();

		// Loops the wave offset from 0 to 1 every second with linear timing, so the wave scrolls
		// without pause.
		ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
		waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
		waveShiftAnim.setDuration(1000);
		waveShiftAnim.setInterpolator(new LinearInterpolator());
		animators.add(waveShiftAnim);

		mAnimatorSet = new AnimatorSet();
		mAnimatorSet.playTogether(animators);

    	waveView.setShowWave(true);
        	if (mAnimatorSet != null) {
    			mAnimatorSet.start();
    		}
        // With collectionFaceHideBack set, the close button is hidden, the back key is swallowed
        // and onPause no longer finishes the screen.
        if(Constants.config != null && Constants.config.collectionFaceHideBack){
        	findViewById(R.id.close).setVisibility(View.INVISIBLE);
        } else {
        	findViewById(R.id.close).setOnClickListener(this);
        }
        sensorUtil = new SensorUtil(CollectionLivenessActivity.this);
        Screen.initialize(this);

        mSession = ConUtil.getFormatterTime(System.currentTimeMillis());
        mainHandler = new Handler();
        mIFile = new IFile();

        mDialogUtil = new DialogUtil(this);
        
        rootView = (RelativeLayout) findViewById(R.id.liveness_layout_rootRel);
        mIDetection = new IDetection(this, rootView);

        mFaceMask = (FaceMask) findViewById(R.id.liveness_layout_facemask);
        mICamera = new ICamera();

        promptText = (TextView) findViewById(R.id.liveness_layout_promptText);

        camerapreview = (TextureView) findViewById(R.id.liveness_layout_textureview);
        // Preview and detection start only when this listener reports the surface as available.
        camerapreview.setSurfaceTextureListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.liveness_layout_progressbar);
        mProgressBar.setVisibility(View.INVISIBLE);

        headViewLinear = findViewById(R.id.liveness_layout_bottom_tips_head);
        headViewLinear.setVisibility(View.VISIBLE);

        timeOutLinear = (LinearLayout) findViewById(R.id.detection_step_timeoutLinear);
        timeOutText = (TextView) findViewById(R.id.detection_step_timeout);
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed in both branches; every other key goes to the default handling.
		boolean result = keyCode == KeyEvent.KEYCODE_BACK;
		if (result) {
			if(Constants.config != null && Constants.config.collectionFaceHideBack)
	        	return true;
	        else{
	        	if(backDialog == null){
					backDialog = new AlertDialog(this);
					backDialog.builder();
					backDialog.setMsg(getString(R.string.quit_face_collection));
					backDialog.setTitle(getString(R.string.tip));
					backDialog.setCancelable(false);
					backDialog.setNegativeButton(getString(R.string.cancle), new OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});
					// Unlike the close button, confirming here never logs out; it only reports
					// failure.
					backDialog.setPositiveButton(getString(R.string.sure), new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("isSuccess", false);
							setResult(RESULT_OK, intent);
							finish();
						}
					});
				}
				backDialog.show();
	        }
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

    private void freeCameraResource() {
    	try {
    		if (mCamera != null) {
                // Clears the preview callback before stopping and releasing the camera, so no
                // frame reaches a released camera; errors are only logged.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }


    private void initData(){
    	mIDetection.viewsInit();


        // The detector ends each action step with a timeout after 20 seconds.
        DetectionConfig config = new DetectionConfig.Builder()
				.setDetectionTimeout(20 * 1000)
                .build();

        mDetector = new Detector(this, config);
        // Loads the model bundled with the app; a failed init only shows a dialog, and the screen
        // stays open.
        boolean initSuc = mDetector.init(CollectionLivenessActivity.this, ConUtil.readModel(CollectionLivenessActivity.this), "");

        if (!initSuc) {
            mDialogUtil.showDialog(getString(R.string.check_failed));
        }

        // Runs the animation setup on a separate thread instead of during creation.
        new Thread(new Runnable() {
			@Override
			public void run() {
				mIDetection.animationInit();
			}
		}).start();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Lets handleStart run again for this resume.
    	isHandleStart = false;
    	// A null camera means it could not be opened, and only an error dialog is shown.
    	mCamera = mICamera.openCamera(this);
        if (mCamera != null) {
            // front / back
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Reads the info for the front camera found in onCreate, or the back camera otherwise,
            // so the mask knows whether the camera is front-facing.
            if(hasFontCammer)
            	Camera.getCameraInfo(frontCameraId, cameraInfo);
            else
            	Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo);
            mFaceMask.setFrontal(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

            // 设置宽、高比例
            RelativeLayout.LayoutParams layout_params = mICamera.getLayoutParam();
            // Preview and mask share one layout, so the face box drawn on the mask lines up with
            // the preview.
            camerapreview.setLayoutParams(layout_params);
            mFaceMask.setLayoutParams(layout_params);
       
            // A new quality checker is created on each resume, so no state carries over from a
            // previous session.
            mFaceQualityManager = new FaceQualityManager(0.5f, 0.5f);
            mFaceQualityManager.faceMaxSizeRatioThreshold = 0.5f;
            mIDetection.mCurShowIndex = -1;
            // Stored for getBestImage in faceInfoChecker.
            cammerHeight = layout_params.height;
        } else {
            mDialogUtil.showDialog(getString(R.string.open_cammer_failed));
        }
        
    }


    private void handleStart() {
    	// Runs once per resume. It swaps the tips header for the first action view, shows the
    	// countdown after the header has left, and starts the first action sequence.
    	if(!isHandleStart){
        	isHandleStart = true;
        	Animation animation_in = AnimationUtils.loadAnimation(this, R.anim.liveness_rightin);
        	Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.liveness_leftout);
        	headViewLinear.startAnimation(animationOut);
        	mIDetection.mAnimViews[0].setVisibility(View.VISIBLE);
            mIDetection.mAnimViews[0].startAnimation(animation_in);
            
            animationOut.setAnimationListener(new AnimationListener() {
    			
    			@Override
    			public void onAnimationStart(Animation animation) {
    			}
    			@Override
    			public void onAnimationRepeat(Animation animation) {
    			}
    			
    			@Override
    			public void onAnimationEnd(Animation animation) {
    				timeOutLinear.setVisibility(View.VISIBLE);
    			}
    		});
        	// Posted rather than run inline, so the session starts from the main loop after this
        	// method returns; onPause removes it if it is still pending.
        	mainHandler.post(mTimeoutRunnable);
           
            try {
            	// Starts a fresh result object holding an empty imgs array for this run.
            	this.jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                this.jsonObject.put("imgs",jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 初始化活体解析器关联变量
    private void initDetecteSession() {
        // Does nothing while the camera is closed, which leaves any earlier sequence in place.
        if (mICamera.mCamera != null) {
             mProgressBar.setVisibility(View.INVISIBLE);
            //在检测前请先随机生成检测序列
            mIDetection.detectionTypeInit();
            // The step index and detector are reset together, so the detector's expected action
            // matches step 0.
            mCurStep = 0;
            mDetector.reset();
            mDetector.changeDetectionType(mIDetection.mDetectionSteps.get(0));
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The rotation passed to the detector is 360 minus the camera angle for a front camera and
        // 180 minus it for a back camera; an angle of 90 gives 270 and 90.
        Camera.Size size = camera.getParameters().getPreviewSize();
        if(hasFontCammer)
        	mDetector.doDetection(data, size.width, size.height, 360 - mICamera.getCameraAngle(this));
        else
        	mDetector.doDetection(data, size.width, size.height, 180 - mICamera.getCameraAngle(this));
    }
    
    /**
     * Writes the detector's environment image to a timestamped PNG under the app's external data
     * folder. It returns early if the image cannot be read, and write errors are dropped without a
     * trace.
     */
    private void getEnvFile() {
    	byte[] eviBuffer;
    	try {
        	eviBuffer = mDetector.getFaceIDDataStruct().images.get("image_env");
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

        try {
        	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        	long timestamp = System.currentTimeMillis();
        	String time = formatter.format(new Date());
        	String fileName = "crash-" + time + "-" + timestamp + "_image_env.png";
    		String PATH = Environment.getExternalStorageDirectory().getPath()+File.separator+"Android"+
        			File.separator+"data"+File.separator+"com.calvivik.view"+File.separator+"rlsb"+File.separator;
        	env_filePath = PATH+fileName;
        	// Writes only when external storage is mounted; otherwise env_filePath is set but no
        	// file is created.
        	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	File dir = new File(PATH);
            	if (!dir.exists()) {
                    dir.mkdirs();
            	}
                FileOutputStream fos = new FileOutputStream(env_filePath);
                fos.write(eviBuffer);
                fos.close();
            }
		} catch (Exception e) {
		}
    
	}
    
    /**
     * 动作检测成功，回调该方法
     */
	@Override
	public DetectionType onDetectionSuccess(DetectionFrame validFrame) {
		// Each success saves the best and environment images again, replacing the files from the
		// previous step, so only the last step's images remain for upload.
		FaceIDDataStruct faceIDDataStruct = mDetector.getFaceIDDataStruct();
        HashMap<String, byte[]> images = (HashMap<String, byte[]>) faceIDDataStruct.images;
        delta = faceIDDataStruct.delta;
        byte[] imgData = images.get("image_best");
        try {
        	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        	long timestamp = System.currentTimeMillis();
        	String time = formatter.format(new Date());
        	String fileName = "crash-" + time + "-" + timestamp + ".png";
        	String PATH = Environment.getExternalStorageDirectory().getPath()+File.separator+"Android"+
        			File.separator+"data"+File.separator+"com.calvivik.view"+File.separator+"rlsb"+File.separator;
        	// Removes the previous best image before filePath is pointed at the new name.
        	new File(filePath).delete();
        	filePath = PATH+fileName;
        	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	File dir = new File(PATH);
            	if (!dir.exists()) {
                    dir.mkdirs();
            	}
                FileOutputStream fos = new FileOutputStream(filePath);
                fos.write(imgData);
                fos.close();
            }
		} catch (Exception e) {
		}
        
        try {
        	// The same save is done for the environment image, and the previous one is deleted
        	// first.
        	byte[] env_imgData = images.get("image_env");
            try {
            	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            	long timestamp = System.currentTimeMillis();
            	String time = formatter.format(new Date());
            	String fileName = "crash-" + time + "-" + timestamp + "_image_env.png";
            	String PATH = Environment.getExternalStorageDirectory().getPath()+File.separator+"Android"+
            			File.separator+"data"+File.separator+"com.calvivik.view"+File.separator+"rlsb"+File.separator;
            	new File(env_filePath).delete();
            	env_filePath = PATH+fileName;
            	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                	File dir = new File(PATH);
                	if (!dir.exists()) {
                        dir.mkdirs();
                	}
                    FileOutputStream fos = new FileOutputStream(env_filePath);
                    fos.write(env_imgData);
                    fos.close();
                }
    		} catch (Exception e) {
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// With a three-step sequence, the third success brings mCurStep to 3, which ends detection
    	// and starts the server check; earlier successes switch to the next step.
    	mCurStep++;
    	mFaceMask.setFaceInfo(null);
    	if (mCurStep >= mIDetection.mDetectionSteps.size()) {
    		mProgressBar.setVisibility(View.INVISIBLE);
    		handleResult(R.string.verify_success, true);
    	} else {
    		changeType(mIDetection.mDetectionSteps.get(mCurStep), 10);
    	}
        // Returns DONE after the last step; otherwise it returns the next action for the detector
        // to look for.
        return mCurStep >= mIDetection.mDetectionSteps.size() ? DetectionType.DONE : mIDetection.mDetectionSteps.get(mCurStep);
	}

    /**
     * 动作检测失败，回调该方法
     * @param failedType
     */
	@Override
	public void onDetectionFailed(final DetectionFailedType failedType) {
		
		// Writes the failure type to the log under this session on a separate thread, so the file
		// write does not hold up the result.
		new Thread(new Runnable() {
            @Override
            public void run() {
                mIFile.saveLog(mSession, failedType.name());
            }
        }).start();

        int errCode = R.string.liveness_detection_failed;
        // The three listed failure types get specific messages; any other type keeps the generic
        // one.
        switch (failedType) {
            case ACTIONBLEND:
                errCode = R.string.liveness_detection_failed_action_blend;
                break;
            case NOTVIDEO:
                errCode = R.string.liveness_detection_failed_not_video;
                break;
            case TIMEOUT:
                errCode = R.string.liveness_detection_failed_timeout;
                break;
        }
        handleResult(errCode, false);
	}

    /**
     * 每次检测到人脸时执行该方法
     * @param timeout
     * @param detectionFrame
     */
	@Override
	public void onFrameDetected(long timeout, DetectionFrame detectionFrame) {
		// Frames are checked only while the phone is held upright; otherwise the user is asked to
		// hold it that way.
		if (sensorUtil.isVertical()) {
			faceOcclusion(detectionFrame);
			// Updates the countdown with the detector's remaining time.
			handleNotPass(timeout);
            mFaceMask.setFaceInfo(detectionFrame);
        }else{
        	promptText.setText(R.string.hold_phone);
        }
	}
	
	private void faceOcclusion(DetectionFrame detectionFrame){
		// Every frame is counted, including frames with no face.
		mFailFrame++;
		if(detectionFrame != null){
			FaceInfo faceInfo = detectionFrame.getFaceInfo();
			if(faceInfo != null){
				double eyeLeftOcclusion = faceInfo.eyeLeftOcclusion;
				double eyeRightOcclusion = faceInfo.eyeRightOcclusion;
				// Eye occlusion above 0.5 on either side takes priority over mouth occlusion and
				// skips the quality check for this frame; the prompt changes only after more than
				// 10 frames since the last change.
				if(eyeLeftOcclusion > 0.5 || eyeRightOcclusion > 0.5){
					if(mFailFrame > 10){
						mFailFrame = 0;
						promptText.setText(R.string.cover_with_out_hand);
					}
					return;
				}
				if(faceInfo.mouthOcclusion > 0.5){
					if(mFailFrame > 10){
						mFailFrame = 0;
						promptText.setText(R.string.cover_with_out_mouse);
					}
					return;
				}
			}
		}
		// Only frames with no occlusion reach the quality manager.
		faceInfoChecker(mFaceQualityManager.feedFrame(detectionFrame), detectionFrame);
	}
	
	 public void faceInfoChecker (List<FaceQualityManager.FaceQualityErrorType> errorTypeList, DetectionFrame detectionFrame) {
	        // Shows a prompt for the first quality error only; a null or empty list means the
	        // frame passed, which triggers a single capture.
	        if (errorTypeList != null && errorTypeList.size() != 0) {
	            String infoStr = "";
	            FaceQualityManager.FaceQualityErrorType errorType = errorTypeList.get(0);
	            // Missing, deviated and incomplete faces share one prompt; an error type not
	            // listed here leaves the text empty.
	            if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_NOT_FOUND) {
	                infoStr = getString(R.string.see_your_face);
	            } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_POS_DEVIATED) {
	            	infoStr = getString(R.string.see_your_face);
	            } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_NONINTEGRITY) {
	            	infoStr = getString(R.string.see_your_face);
	            } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_TOO_DARK) {
	            	infoStr = getString(R.string.lighter);
	            } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_TOO_BRIGHT) {
	            	infoStr = getString(R.string.dark);
	            } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_TOO_SMALL) {
	            	infoStr = getString(R.string.closer);
	            } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_TOO_LARGE) {
	            	infoStr = getString(R.string.away);
	            } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_TOO_BLURRY) {
	                infoStr = getString(R.string.Backlight);
	            } else if (errorType == FaceQualityManager.FaceQualityErrorType.FACE_OUT_OF_RECT) {
	                infoStr = getString(R.string.center);
	            }
	            if(mFailFrame > 10){
					mFailFrame = 0;
					promptText.setText(infoStr);
				}
	        } else {
	        	// Only the first passing frame is captured; the preview stops so the face stays
	        	// frozen while the bottom bar offers retake or upload.
	        	if(!hasCollectionImage){
		        	hasCollectionImage = true;
		        	mCamera.stopPreview();
		        	collection_bottom.setVisibility(View.VISIBLE);
		        	try {
		        		// Computes quality on this frame, then builds the full image at the
		        		// preview height, reading the bytes from dataFull.
		        		faceQualityUtil.faceQuality(detectionFrame);
		        		faceQualityUtil.getBestImage(cammerHeight);
		        		byte[] dataFull = faceQualityUtil.dataFull;
		        		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		            	long timestamp = System.currentTimeMillis();
		            	String time = formatter.format(new Date());
		            	String fileName = "crash-" + time + "-" + timestamp + "_image_env.png";
	            		String PATH = Environment.getExternalStorageDirectory().getPath()+File.separator+"Android"+
	                			File.separator+"data"+File.separator+"com.calvivik.view"+File.separator+"rlsb"+File.separator;
	            		// Deletes the previous capture before naming the new file, so at most one
	            		// capture file is kept.
	            		if (collectionFilePath != null)
	            			new File(collectionFilePath).delete();
	            		collectionFilePath = PATH+fileName;
		            	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		                	File dir = new File(PATH);
		                	if (!dir.exists()) {
		                        dir.mkdirs();
		                	}
		                    FileOutputStream fos = new FileOutputStream(collectionFilePath);
		                    fos.write(dataFull);
		                    fos.close();
		                }
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}
	        }
	    }
	
	private void handleResult(int resID, boolean isSuccess) {
        // On failure, it returns at once with the incremented liveness count. On success, it
        // uploads both images, asks the server to analyse them, and reports the outcome through
        // the async callbacks.
        Resources resources = getResources();
        String resultString = resources.getString(resID);
        if (!isSuccess) {
        	Intent intent = new Intent();
    		// Pre-increment: a caller count of 3 becomes 4 here, and the toast below shows only
    		// from this fourth failure on.
    		intent.putExtra("liveFailedCount", ++liveFailedCount);
    		intent.putExtra("isSuccess", false);
    		setResult(RESULT_OK, intent);
    		// finish only schedules the close, so the toast below still runs.
    		finish();
        	if(liveFailedCount > 3){
        		ActivityUtil.DisplayToast(CollectionLivenessActivity.this, resultString);
        	}
        } else {
        	// mCamera is the instance from onResume; the preview stays frozen while the result is
        	// pending.
        	mCamera.stopPreview();
            waveView.setVisibility(View.VISIBLE);
    		waveView.setWaterLevelRatio(degress);
    		loading_layout.setVisibility(View.VISIBLE);
    		loading.setText(R.string.in_verification);
    		// Bound to the looper of the thread that runs handleResult; it receives the messages
    		// sent from the upload task.
    		final Handler handler = new Handler(){
    			@Override
    			public void handleMessage(Message msg) {
    				// Message 101 shows the welcome text, with the contact's last name when one is
    				// known; any other message carries a level as text.
    				if(msg.what == 101){
    					String textStr = "";
    					if(Constants.contactItem != null && !StringUtil.isEmpty(Constants.contactItem.lastname))
    						textStr = Constants.contactItem.lastname;
    					textStr = textStr + " " + getString(R.string.welcome_back);
    					loading.setText(textStr);
    				}else{
    					// Unparseable text becomes 0 and is ignored, as are levels below the
    					// current one or above 1, so the wave never drops.
    					float currDegress = NumberUtils.toFloat(msg.obj.toString(), 0);
    					if(currDegress >= degress && currDegress <= 1){
    						degress = currDegress;
    						waveView.setWaterLevelRatio(degress);
    					}
    				}
    			}
    		};
        	EMobileTask.doAsync(CollectionLivenessActivity.this,null,null, new Callable<String>() {
				
				@Override
				public String call() throws Exception {
					CustomMultipartEntity multipartContent = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
			            @Override
			            public void transferred(long num) {
			            }
			        });
					CustomMultipartEntity multipartContent1 = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
			            @Override
			            public void transferred(long num) {
			            }
			        });
					// The environment image is uploaded first, then the best image; each upload
					// returns a server key in upload[0].uploadKey, which replaces the uid
					// generated locally.
					String evnUploadKey,uploadKey;
					try {
						evnUploadKey = StringUtil.getUid();
						JSONObject evnfielObject = EMobileHttpClientData.
								uploadImageForRong(evnUploadKey,env_filePath,CollectionLivenessActivity.this,multipartContent);
						JSONArray evnjsonArray = evnfielObject.getJSONArray("upload");
						JSONObject evnjson = evnjsonArray.getJSONObject(0);
						evnUploadKey = ActivityUtil.getDataFromJson(evnjson, "uploadKey");
						
						uploadKey = StringUtil.getUid();
						JSONObject fielObject = EMobileHttpClientData.
								uploadImageForRong(uploadKey,filePath,CollectionLivenessActivity.this,multipartContent1);
						JSONArray jsonArray = fielObject.getJSONArray("upload");
						JSONObject json = jsonArray.getJSONObject(0);
						uploadKey = ActivityUtil.getDataFromJson(json, "uploadKey");
					} catch (Exception e) {
						e.printStackTrace();
						// Any upload error sets the count to 2, which makes the callback's check
						// (above 1) show the message.
						vertifyFailedCount = 2;
						return getString(R.string.image_upload_failure);
					}
					try {
						// A missing key after either upload counts as an upload failure.
						if(StringUtil.isEmpty(uploadKey) || StringUtil.isEmpty(evnUploadKey))
							return getString(R.string.image_upload_failure);
						
				        EMobileHttpClient client = EMobileHttpClient.getInstance(CollectionLivenessActivity.this);
				        // Sends both keys and the detector delta to the faceanalyse method on the
				        // configured server.
				        String url = Constants.serverAdd + "?method=faceanalyse";
				        NameValuePair para1 = new BasicNameValuePair("uploadKey", uploadKey);
				        NameValuePair para2 = new BasicNameValuePair("uploadKeyEnv", evnUploadKey);
						NameValuePair para3 = new BasicNameValuePair("delta", delta);
				        JSONObject jsonObject = client.postAndGetJson(url, para1, para2, para3);
						if(jsonObject == null){
							return getString(R.string.failed_to_get_data_form_server);
						}else if(jsonObject != null &&jsonObject.has("result")){
							JSONObject resultJson = jsonObject.getJSONObject("result");
							String result = ActivityUtil.getDataFromJson(resultJson, "status");
							
							// Status "1" means a match. The level climbs from 0.2 in steps of 0.01
							// every 8 ms, about 80 messages or 0.65 s, and the last value, just
							// above 1, is dropped by the handler's bound. The welcome text then
							// shows for 600 ms before the method returns.
							if("1".equals(result)){
								float currDegress = 0.2f;
								while(currDegress <= 1){
									currDegress = (float) (currDegress + 0.01);
									Message msg = new Message();
									msg.what = 100;
									msg.obj = currDegress + "";
									handler.sendMessage(msg);
									Thread.sleep(8);
								}
								Message msg = new Message();
								msg.what = 101;
								handler.sendMessage(msg);
								Thread.sleep(600);
							}else{
								// A rejection counts toward vertifyFailedCount and returns the
								// server's description, or a default message when that is empty.
								vertifyFailedCount++;
								result = ActivityUtil.getDataFromJson(resultJson, "description");
								if(StringUtil.isEmpty(result))
									result = getString(R.string.face_verification_failed);
								return result;
							}
						}else{
							return getString(R.string.face_verification_failed);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Rethrown so that the error callback, not the result callback, handles
						// request and parsing errors.
						throw e;
					}
					// An empty string is the success signal that the result callback checks.
					return "";
				}
			}, new Callback<String>() {
				
				@Override
				public void onCallback(String result) {
					// Both image files are deleted once the request finishes, in this callback and
					// in the error callback alike.
					try{
						File file = new File(filePath);
						if(file != null)
							file.delete();
					}catch (Exception e) {
						e.printStackTrace();
					}
					try{
						File file = new File(env_filePath);
						if(file != null)
							file.delete();
					}catch (Exception e) {
						e.printStackTrace();
					}
					Intent intent = new Intent();
					// An empty result means success; otherwise the failure count is returned, and
					// the message is shown only once that count is above 1.
					if("".equals(result)){
						intent.putExtra("isSuccess", true);
					}else{
						intent.putExtra("isSuccess", false);
						intent.putExtra("vertifyFailedCount", vertifyFailedCount);
						if(vertifyFailedCount > 1){
							ActivityUtil.DisplayToast(CollectionLivenessActivity.this, result);
	        			}
					}
					setResult(RESULT_OK, intent);
					finish();
				}
			}, new Callback<Exception>() {
				
				@Override
				public void onCallback(Exception pCallbackValue) {
					// This path deletes the files and shows the error, then finishes without
					// calling setResult, unlike the result callback.
					try{
						File file = new File(filePath);
						if(file != null)
							file.delete();
					}catch (Exception e) {
						e.printStackTrace();
					}
					try{
						File file = new File(env_filePath);
						if(file != null)
							file.delete();
					}catch (Exception e) {
						e.printStackTrace();
					}
					ExceptionWorkAndToast.ExceptionToast(CollectionLivenessActivity.this, pCallbackValue);
					finish();
				}
			});
        }
    }

    /**
     * 更换类型
     * 
     * @param detectionType
     */
    public void changeType(DetectionType detectionType, long timout) {
        // Delegates the on-screen step switch to IDetection and clears the drawn face box for the
        // new action.
        mIDetection.changeType(detectionType, timout);
        mFaceMask.setFaceInfo(null);
    }

    /**
     * 处理未通过原因
     * 
     * @param remainTime
     */
    public void handleNotPass(final long remainTime) {
        // Integer division shows whole seconds, so 12500 ms shows 12. The update is posted through
        // mainHandler, so it runs on the thread that created that handler.
        if (remainTime > 0) {
        	mainHandler.post(new Runnable() {
				@Override
				public void run() {
					 timeOutText.setText(remainTime / 1000 + "");
				}
			});
        }
    }

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		// The listener is attached before actionDetect, so detection callbacks start with the
		// first analysed frame; handleStart then builds the first action sequence.
		mHasSurface = true;
		doPreview();
        mDetector.setDetectionListener(this);
        mICamera.actionDetect(CollectionLivenessActivity.this);
        handleStart();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false tells the view not to release the SurfaceTexture itself; the cleared
		// flag stops doPreview from using it afterwards.
		mHasSurface = false;
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	private void doPreview() {
		// Skips when no surface exists; a start error is logged and shown as a toast.
		if (mHasSurface) {
			try {
				mICamera.startPreview(camerapreview.getSurfaceTexture());
			} catch (Exception e) {
				e.printStackTrace();
				ActivityUtil.DisplayToast(CollectionLivenessActivity.this, "\u6253\u5f00\u76f8\u673a\u5931\u8d25");
			}
		}
	}


    @Override
    public void onPause() {
        super.onPause();
        // Drops the pending timeout runnable and countdown updates before the camera closes.
        mainHandler.removeCallbacksAndMessages(null);
        mICamera.closeCamera();
        mCamera = null;

        // With collectionFaceHideBack set, the screen survives a pause and onResume reopens the
        // camera; otherwise leaving the screen ends the flow as a failure.
        if(Constants.config != null && Constants.config.collectionFaceHideBack)
        	return;
        else{
        	Intent intent = new Intent();
			intent.putExtra("isSuccess", false);
			setResult(RESULT_OK, intent);
			finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the detector, then the helpers created in init.
        if (mDetector != null) {
            mDetector.release();
        }

        mDialogUtil.onDestory();


        mIDetection.onDestroy();
        sensorUtil.release();
    }
}
