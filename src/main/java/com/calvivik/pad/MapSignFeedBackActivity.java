/*
 * Runs a dialog-style screen that gathers a feedback note and a set of photos, then hands both
 * back to the screen that started it. Photos taken with the camera are stored in selectedMap as
 * file path to thumbnail, and the grid is rebuilt from that map on every onResume. Text is typed
 * into the edit box, or dictated through the speech recognizer and appended to it. On finish the
 * ordered photo paths and the trimmed text go back through setResult with resultCode, which only
 * the confirm button changes to RESULT_OK. uploadPhoto sends just the first selected image in a
 * background task.
 */
package com.calvivik.pad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.view.adapter.SignGridAdapter;
import com.calvivik.view.blog.SelectPictureBucketActivity;
import com.calvivik.view.blog.photo.Bimp;
import com.calvivik.view.blog.pop.MyPopupWindow;
import com.calvivik.view.common.JsonParser;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapSignFeedBackActivity extends BaseDialogActivity implements
		OnClickListener  {
	
	//保存图片 路径
	private String photoPath = "";
	
	private EditText feebackEditText;
	private View bottomBtnLayout;
	private GridView mGridView;
	private SignGridAdapter gridAdapter;
	
	/**
	 * rlVoiceLayout and bottomBtnLayout are shown as alternatives: voice mode hides the bottom
	 * buttons and shows this layout, and text mode does the reverse.
	 */
	private View rlVoiceLayout;
	private ImageButton ibRecordStart; //录音按钮
	private ImageView ivVoiceBack; //从语音模式 返回 文本输入模式的按钮
	
	private View frame_loading;
	private ImageView voiceInputLoading; //语音 转 文字 时的 loading 效果
	private Animation voiceLoadAnimation; //语音 转 文字 时的 loading 效果 的动画
	private TextView tipTextView;
	/**
	 * The volume icon's ClipDrawable; its level decides how much of the icon shows, and
	 * onVolumeChanged keeps it near the 3000 to 8000 band.
	 */
	private ClipDrawable mClipDrawable;
	// 语音听写对象
	private SpeechRecognizer iatRecognizer;
	//是否是从 签到界面 进入的
	private boolean isFromMapSign;
	private TextView feedback_upload_image;	
	// 上传环节的loading
	private ProgressDialog progressDialog;
	// 上传 图片的 异步任务
	private AsyncTask<Void, Void, Object> uploadTask;
	
	//从照片选择界面选择的照片
	public LinkedHashMap<String, Bitmap> selectedMap = new LinkedHashMap<String, Bitmap>();
	
	/**
	 * Starts as RESULT_CANCELED, so leaving with back, the back button or an outside tap reports a
	 * cancel; only the confirm button switches it to RESULT_OK before finish.
	 */
	public int resultCode = RESULT_CANCELED;
	
	private InputMethodManager imm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		// imm must be set before anything can call hideSoftInput, so it is fetched right after the
		// layout is set.
		imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
		//界面切换 动画
		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
		//返回
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.comfirm).setOnClickListener(this);
		//语音输入按钮
		findViewById(R.id.feedback_input_voice).setOnClickListener(this);
		//上传图片按钮
		feedback_upload_image = (TextView)findViewById(R.id.feedback_upload_image); 
		feedback_upload_image.setOnClickListener(this);
		//反馈的 编辑框
		feebackEditText = (EditText)findViewById(R.id.input_edittext); 
		//点击 文本输入区域时
		feebackEditText.setOnClickListener(this);
		//照片展示区域
		mGridView = (GridView)findViewById(R.id.doc_feedback_gridview); 
		//文本 或者语音 输入区域
		bottomBtnLayout = findViewById(R.id.btns_layout); 
		bottomBtnLayout.setOnClickListener(this);
		
		//是否展示 底部的横条区域
		if(getIntent().getBooleanExtra("shouldHiddenBottom", false)){
			findViewById(R.id.bottom_layout).setVisibility(View.GONE);
		}
		
		//对图片的说明文字
		String title = getIntent().getStringExtra("title");
		// The tip text keeps its layout value unless the caller passes a title that
		// ActivityUtil.isNull does not treat as empty.
		if(!ActivityUtil.isNull(title)){
			TextView textView = (TextView)findViewById(R.id.tip);
			textView.setText(title);
		}
		
		//初始化照片展示区域
		initGridView();
		//初始化语音输入模块
		initVoice();
		
		//点击空白区域 关闭此界面
		findViewById(R.id.diss_layout).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// An outside tap ends the screen through finish, so the current photos and text
				// still go back with the current resultCode; returning false leaves the touch
				// unconsumed.
				hideSoftInput();
				finish();
				return false;
			}
		});
		
		//是否是从 签到那边 进入的
		isFromMapSign = getIntent().getBooleanExtra("isFromMapSign", false);
		String markmsg = getIntent().getStringExtra("markmsg");
		if(!ActivityUtil.isNull(markmsg)){
			feebackEditText.setText(markmsg);
		}
		
		// Coming from the sign-in screen, the add button is relabelled for the camera, and
		// createPhotoSelectPop goes straight to the camera; the caller must then supply the
		// imageList extra, since the loop below iterates it directly.
		if(isFromMapSign){
			//从签到界面进入时
			feedback_upload_image.setText(R.string.taking_pictures);
			//获取已经选择的照片路径
			List<String> imageList = getIntent().getStringArrayListExtra("imageList");
			for (String data : imageList) {
				// Thumbnails are rebuilt from the passed paths; createBitmap returns null when
				// reading fails, so a path can be stored with a null bitmap.
				selectedMap.put(data, createBitmap(data));
			}				
			
		}
		//是否一进来就打开相机
		boolean shouldOpenPhotoAuto = getIntent().getBooleanExtra("shouldOpenPhotoAuto", false);
		if(shouldOpenPhotoAuto){
			// Opens the camera at once; the picture comes back through onActivityResult with
			// request code 1000.
			photo();
		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	private void initVoice(){
		rlVoiceLayout = findViewById(R.id.doc_feedback_ll_voice_layout);
		ibRecordStart = (ImageButton)findViewById(R.id.btn_record_start); 
		ibRecordStart.setOnClickListener(this);
		ivVoiceBack = (ImageView)findViewById(R.id.doc_feedback_voiceBack); 
		ivVoiceBack.setOnClickListener(this);
		
		frame_loading = findViewById(R.id.frame_loading);
		voiceInputLoading = (ImageView)findViewById(R.id.image_loading); 
		voiceLoadAnimation = AnimationUtils.loadAnimation(this, R.anim.voiceinput_loading);
		
		tipTextView = (TextView)findViewById(R.id.doc_feedback_voice_tip);
		
		//音量图标
		ImageView voiceWeave = (ImageView)findViewById(R.id.image_volume1);
		mClipDrawable = (ClipDrawable) voiceWeave.getDrawable();
		// The loading frame starts hidden and is only shown once the recognizer reports end of
		// speech.
		stopLoadingAnimation();
	}
	
	
	/** 隐藏输入法键盘*/
	private void hideSoftInput(){
		if (imm.isActive() ) {
			imm.hideSoftInputFromWindow (getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void finish() {
		hideSoftInput();
		
		String markmsg = feebackEditText.getText().toString().trim();
		//把已经选中的 照片 反馈给 页面
		Intent data = new Intent();
		
		ArrayList<String> imageList = new ArrayList<String>();
		// selectedMap is a LinkedHashMap, so the caller receives the paths in the order the photos
		// were added.
		for (Iterator<Map.Entry<String, Bitmap>> itr = selectedMap.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<String, Bitmap> entry = itr.next();
			String key = entry.getKey();
			imageList.add(key);
		}
		data.putStringArrayListExtra("imageList", imageList);
		data.putExtra("markmsg",markmsg);
		// The result is set before super.finish so that it is the one delivered to the caller.
		setResult(resultCode, data);
		
		super.finish();
		//界面切换 动画
		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out1);
	}
	
	
	private void initGridView(){
		gridAdapter = new SignGridAdapter(this);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView.setAdapter(gridAdapter);
		
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This is the same adapter as gridAdapter, so the two names are used
				// interchangeably below.
				SignGridAdapter adapter = (SignGridAdapter)parent.getAdapter();
				
				boolean isShowDeleteIcon = adapter.isShowDeleteIcon();
				// While delete icons are showing, a tap only leaves delete mode instead of opening
				// a photo.
				if(isShowDeleteIcon){
					//删除按钮可见时，点击则隐藏删除按钮
					gridAdapter.setShowDeleteIcon(false);
					gridAdapter.notifyDataSetChanged();
					
					
					// With no photos, position 0 is the add cell, so the tap also opens the photo
					// picker.
					if(selectedMap.size() == 0 && position == 0) {
						//没有照片时，弹出选择照片的弹出框
						createPhotoSelectPop();
					}
					
				}else{
					//查看大图
					List<String> keyList = gridAdapter.getKeyList();
					// Positions 0..size-1 line up with keyList, which is rebuilt from selectedMap
					// on each refresh. Any later position is the add cell.
					if(keyList == null || position >= keyList.size()){
						createPhotoSelectPop();
						return;
					}
					// Example: with two photos keyList has size 2, position 1 opens the second
					// photo and position 2 is the add cell handled above.
					String path = keyList.get(position);
					ActivityUtil.openPicture(MapSignFeedBackActivity.this, path);
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				// The add cell sits at the index equal to the photo count, e.g. position 3 with
				// three photos; long-pressing it is consumed without toggling delete mode.
				if(position == selectedMap.size()){
					return true;
				}
				SignGridAdapter adapter = (SignGridAdapter)parent.getAdapter();
				boolean isShowDeleteIcon = adapter.isShowDeleteIcon();
				// Each long press flips delete mode on or off for the whole grid.
				isShowDeleteIcon = isShowDeleteIcon ? false : true;
				gridAdapter.setShowDeleteIcon(isShowDeleteIcon);
				gridAdapter.notifyDataSetChanged();
				return true;
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshing on every resume picks up a photo added in onActivityResult, which runs before
		// onResume when returning from the camera.
		showImageGridView();
	}
	
	
	/** 通知View改变**/
	private void showImageGridView() {
		
		// Bitmaps and keys are built in one pass so index i in both lists refers to the same
		// entry, which the click handler relies on.
		List<Bitmap> list = new ArrayList<Bitmap>();
		
		List<String> keyList = new ArrayList<String>(); 
		for (Iterator<Map.Entry<String, Bitmap>> itr = selectedMap.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<String, Bitmap> entry = itr.next();
			Bitmap bitmap = entry.getValue();
			list.add(bitmap);
			String key = entry.getKey();
			keyList.add(key);
		}
		
		// The grid is only made visible here once a photo exists; nothing in this method hides it
		// again.
		if(list.size() > 0){
			mGridView.setVisibility(View.VISIBLE);
		}
		
		//传值
		if(gridAdapter != null){
			gridAdapter.setDatas(list);
			// A refresh always resets delete mode.
			gridAdapter.setShowDeleteIcon(false);
			gridAdapter.setKeyList(keyList);
			gridAdapter.notifyDataSetChanged();
		}
	}
	
	private void createPhotoSelectPop(){
		if(isFromMapSign){
			photo();
		}else{
			
			final MyPopupWindow popupWindow = new MyPopupWindow(MapSignFeedBackActivity.this, bottomBtnLayout);
			
			popupWindow.getButton1().setText(getResources().getString(R.string.select_from_album));
			popupWindow.getButton2().setText(getResources().getString(R.string.taking_pictures));
			//从相册选择
			popupWindow.getButton1().setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View paramView) {
					Intent intent = new Intent(MapSignFeedBackActivity.this, SelectPictureBucketActivity.class);
					// The album picker is started without a request code, so its choice never
					// reaches onActivityResult here.
					startActivity(intent);
					popupWindow.dismiss();
				}
			});
			
			popupWindow.getButton2().setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View paramView) {
					photo();
					popupWindow.dismiss();
				}
			});
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1000, the camera launch from photo(), is handled.
		switch (requestCode) {
		case 1000:
			if (resultCode == Activity.RESULT_OK) { 
				
				// At most nine photos are kept: a capture is added only while fewer than nine are
				// stored, so with nine already present the toast is shown and the map is
				// unchanged.
				if ( selectedMap.size() < 9 ) {
					
					//压缩图片
					ActivityUtil.resizePic(photoPath, 95);
					// photoPath was set in photo() just before the camera started; keys are paths,
					// so the same path would replace its entry rather than add one.
					selectedMap.put(photoPath, createBitmap(photoPath));
					
				} else {
					Toast.makeText(getApplicationContext(), R.string.upload_image_limited, Toast.LENGTH_SHORT).show();
					
				}
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * 创建一张缩略图
	 */
	private Bitmap createBitmap(String data){
		// Logs an IOException and returns null rather than throwing, so callers may store a null
		// thumbnail.
		Bitmap bm = null;
		try {
			bm = Bimp.revitionImageSize(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bm;
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The keyboard is only hidden when a focused view with a window token exists, which
			// hideSoftInput needs.
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				hideSoftInput();
		    }
		}
		
		return super.onTouchEvent(event);
	}
	
	
	//拍照
	private void photo() {
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Files are named by the current time in milliseconds, so each capture gets a new name in
		// the photo directory.
		File file = new File(getFilePath(), System.currentTimeMillis()+".jpg");
		photoPath = file.getPath();
		Uri imageUri = null;
		
		// From API 24 a file URI passed in an intent is refused, so a FileProvider content URI is
		// used with read permission granted; the authority string must match the provider declared
		// for the app.
		if (Build.VERSION.SDK_INT >= 24) {
			openCameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			imageUri = FileProvider.getUriForFile(this, "com.calvivik.pad.fileProvider", file);
		} else {
			imageUri = Uri.fromFile(file);
		}
		
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// The code 1000 must match the case in onActivityResult.
		startActivityForResult(openCameraIntent, 1000); //相机图片
	}
	
	// 获取存储照片的父目录
	private String getFilePath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		// External storage is used when mounted; otherwise the photos go under the app's internal
		// files directory.
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		String filePath = sdDir == null ? null : sdDir.toString();

		if (filePath == null) {
			File mFile = new File(getFilesDir().getPath() + "/data/blog/photo");
			mFile.mkdirs();
			filePath = getFilesDir().getPath() + "/data/blog/photo";
		} else {
			filePath = filePath + "/Android/data/com.calvivik.view/blog/photo";
			File mFile = new File(filePath);
			mFile.mkdirs();
		}

		return filePath;
	}
	
	/** 上传已选择的图片
	 * @param markmsg 输入的文字 或者 语音转为文字 信息*/
	private void uploadPhoto(final String markmsg) {
		// 初始化loading
		if (progressDialog == null) {
			// The dialog is created once and reused, and it cannot be cancelled by the user.
			progressDialog = ProgressDialog
					.show(this,
							null,
							getResources().getString(
									R.string.doc_net_request),
							false, false);
		}

		// 如果异步任务已经存在 则 取消
		if (uploadTask != null) {
			// A running upload is cancelled before a new one starts, so at most one task is
			// tracked in uploadTask.
			uploadTask.cancel(true);
			uploadTask = null;
		}
		
		
		//上传图片到服务器
		final ArrayList<String> upDataImages = new ArrayList<String>();
		
		uploadTask = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... voids) {
				String result;
				
				Iterator<Map.Entry<String, Bitmap>> itr = selectedMap.entrySet().iterator();
				// Only the first entry of the map is read, so at most one image is sent per call.
				EMobileHttpClient client = EMobileApplication.mClient;
				//只上传第一张图片
				if (itr.hasNext()) {
					
					Map.Entry<String, Bitmap> entry = itr.next();
					String key = entry.getKey();//文件地址  用作name 上传文件 字段
					// The name is the text after the last slash, e.g. "/a/b/123.jpg" gives
					// "123.jpg".
					String fileName = key.substring(key.lastIndexOf("/")+1);
					String uploadKey = StringUtil.getUid();//上传操作键
					String urlPath = Constants.serverAdd + "?sessionkey="+Constants.sessionKey;
					Map<String, String> params = new HashMap<String, String>();
					String uploadContentType = "image/jpg";
					params.put("uploadFileName", fileName);//图片名  包含格式
					params.put("uploadContentType",uploadContentType);//文件类型
					params.put("uploadKey", uploadKey);
					params.put("method", "upload");
					
					
					File file = new File(key);
					JSONObject uploadResultStr;
					
					try {
						uploadResultStr = client.uploadMediaFile( urlPath,
										 params,
										new File(key));
					    // The reply must hold an "upload" array whose first object has uploadKey
					    // and fileName; any failure here, including a missing field, lands in the
					    // catch below.
					    JSONArray jsarr = uploadResultStr.getJSONArray("upload");
					    JSONObject jsobj = jsarr.getJSONObject(0);
					    uploadKey = jsobj.getString("uploadKey");
					    fileName = jsobj.getString("fileName");
					    
					    result = "";
					    
					    
					} catch (Exception e1) {
						//提示上传失败
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), "获取服务器数据失败", Toast.LENGTH_SHORT).show();
							}
						});
						e1.printStackTrace();
						// Result codes: "" on success, "1#" on failure and "3#" when no photo is
						// selected; onPostExecute does not read them.
						result = "1#";
						
					}
					
				} else {
					result = "3#";
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(Object obj) {
				 
				// Whatever the outcome, the dialog is dismissed and the screen finishes.
				progressDialog.dismiss();
				
				Intent data = new Intent();
				setResult(Activity.RESULT_OK, data);
				finish();
				super.onPostExecute(obj);
			}
		};
		uploadTask.execute();

		
	}
	
	
	public File saveBitmap(Bitmap bm, String picName) { 
		try {  
			// An existing file with the same name is deleted first, so the bitmap is written fresh
			// as JPEG at quality 80; the method returns null after logging on any I/O error.
			File file = new File(getFilePath(), picName + ".JPEG");
			if(file.exists()){
				file.delete();
			}
			FileOutputStream out = new FileOutputStream(file);
			
			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
			
			return file;
		}catch (FileNotFoundException e) {  e.printStackTrace();  } 
		catch (IOException e) { e.printStackTrace();  
		}
		
		return null; 
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back: // 返回当前页面
			finish();
			break;
		
		case R.id.btn_record_start:
			// The record button works as a toggle: if dictation is running it stops and resets the
			// tip and loading view, otherwise a new session starts.
			iatRecognizer = SpeechRecognizer.createRecognizer(MapSignFeedBackActivity.this,null);
			if (iatRecognizer.isListening()) {
				iatRecognizer.stopListening();
				tipTextView.setText(getResources().getString(R.string.click_speak));
				stopLoadingAnimation();
			}else{
				showIatInvisble();
			}
			break;
		case R.id.doc_feedback_voiceBack:
		// Both the voice-back icon and a tap on the edit box return to text mode and stop any
		// dictation in progress.
		case R.id.input_edittext:
			bottomBtnLayout.setVisibility(View.VISIBLE);
			rlVoiceLayout.setVisibility(View.GONE);
			
			if(null != iatRecognizer){
				if (iatRecognizer.isListening()) {
					iatRecognizer.stopListening();
					tipTextView.setText(getResources().getString(R.string.click_speak));
					stopLoadingAnimation();
				}
			}
			
			break;
		
		case R.id.feedback_input_voice:
			hideSoftInput();
			bottomBtnLayout.setVisibility(View.GONE);
			rlVoiceLayout.setVisibility(View.VISIBLE);
			
			break;
		case R.id.feedback_upload_image:
			
			hideSoftInput();
			
			createPhotoSelectPop();
			
			break;
		case R.id.comfirm:
			// This is the only place resultCode becomes RESULT_OK before finishing.
			resultCode = RESULT_OK;
			finish();
			break;
		case R.id.btns_layout:
			hideSoftInput();
			break;
		}
	}
	

	
	private void showIatInvisble() {

		// 创建语音听写对象
		iatRecognizer = SpeechRecognizer.createRecognizer(this, null);
		// 设置听写参数
		iatRecognizer.setParameter("cloud_grammar", null);
		// Dictation runs in the iat domain at a 16000 Hz sample rate.
		iatRecognizer.setParameter("domain", "iat");
		iatRecognizer.setParameter("sample_rate", "16000");
		
		tipTextView.setText(getResources().getString(R.string.click_over));
		iatRecognizer.startListening(recognizerListener);
	}
	
	/**
	 * 听写监听器
	 */
	private RecognizerListener recognizerListener = new RecognizerListener() {
		/**
		 * 听写结果回调接口，isLast等于true 时本次会话结束
		 */
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			String text = results.getResultString();
			String tempText = JsonParser.parseIatResult(text);
			// Each partial result is appended, so dictated text adds to what was typed or dictated
			// before.
			feebackEditText.append(tempText);
			// 使搜索框中光标在文字末尾
			feebackEditText.setSelection(feebackEditText.length());

			if (isLast) {
				tipTextView.setText(getResources().getString(R.string.click_speak));
				stopLoadingAnimation();
				// On the last result the session is over, so the tip, the loading view and the
				// volume icon are reset.
				mClipDrawable.setLevel(1000);
			}
		}

		// 音量图标的显示等级 和 上一次的音量
		private int level = 3000, oldvolume = 0;

		/**
		 * 根据音量变化调整音量图标的显示等级
		 * 
		 * @param volume
		 *            ：音量
		 * @param data
		 *            ：音频数据
		 */
		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			// Example: from level 3000, a louder volume adds 700 to reach 3700, and a quieter or
			// equal one subtracts 150.
			if (volume > oldvolume) {
				level += 700;
			} else if (volume <= oldvolume) {
				level -= 150;
			}
			if (level > 8000) {
				level = 8000;
			}
			if (level < 3000) {
				level = 3000;
			}

			// After clamping to 3000 to 8000, a random ±100 is always applied, so the final level
			// lies between 2900 and 8100.
			int ran = (int) (Math.random() * 10);
			if (level <= 8000 && level >= 3000) {
				if (ran < 5) {
					level += 100;
				} else {
					level -= 100;
				}
			}
			mClipDrawable.setLevel(level);
			oldvolume = volume;
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}

		@Override
		public void onError(SpeechError error) {
		}

		@Override
		public void onBeginOfSpeech() {
		}

		@Override
		public void onEndOfSpeech() {
			// Once speech ends the loading animation runs until onResult reports the last result.
			startLoadingAnimation();
		}
	};

	private void startLoadingAnimation(){
		// Clearing first makes the animation restart from its beginning.
		voiceInputLoading.clearAnimation();
		frame_loading.setVisibility(View.VISIBLE);
		voiceInputLoading.startAnimation(voiceLoadAnimation);
	}
	
	private void stopLoadingAnimation(){
		frame_loading.setVisibility(View.GONE);
		voiceInputLoading.clearAnimation();
	}
	
	@Override
	protected void onDestroy() {
		// The photo map is emptied, and the recognizer is cancelled and destroyed so no session
		// outlives the screen.
		selectedMap.clear();
		if(null != iatRecognizer){
			iatRecognizer.cancel();
			iatRecognizer.destroy();
			iatRecognizer = null;
		}
		super.onDestroy();
	}
	
}
