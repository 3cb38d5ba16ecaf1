/*
 * A screen for writing a new blog entry, editing an existing one, or replying, chosen by the
 * BlogInfo and OperationType extras. The selected pictures live in the shared Bimp.selectedMap,
 * keyed by file path. Pictures already on the server are loaded by id into that map and recorded
 * in receiveImageMap, so that a submit can tell kept pictures from new ones. On submit the text is
 * escaped to HTML and new pictures are uploaded on a worker thread, each yielding a docid. The
 * entry is then saved with those ids, the mood and the location, and mHandler brings every result
 * back to the main thread. Speech recognition appends dictated text to the editor, and the AMap
 * location callback fills the address and coordinates.
 */
package com.calvivik.view.blog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.blog.adapter.GridAdapter;
import com.calvivik.view.blog.common.BlogInfo;
import com.calvivik.view.blog.common.BlogLocation;
import com.calvivik.view.blog.common.DiscussInfo;
import com.calvivik.view.blog.photo.AsyncBitmapLoader;
import com.calvivik.view.blog.photo.AsyncBitmapLoader.ImageCallBack;
import com.calvivik.view.blog.photo.Bimp;
import com.calvivik.view.blog.pop.MyPopupWindow;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.common.DensityUtil;
import com.calvivik.view.common.JsonParser;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.LocationUtil;
import com.calvivik.view.util.StringUtil;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 写、编辑或回复博客
 */
public class WriteBlogActivity extends BlogBaseActivty implements OnClickListener {
	
	/** 成功 */
	private static final int REQUEST_CODE_SUCCESS = 100;
	/** 重新登录 */
	private static final int REQUEST_CODE_RELOGIN = 101;
	/** 失败 */
	private static final int REQUEST_CODE_FAILURE = 102;
	/** 加载服务器图片完成 */
	private static final int LOAD_RECEIVE_PHOTO_CODE = 200;
	/** 心情：开心和不开心 */
	private static final String MOOD_HAPPY = "1", MOOD_SAD = "2";
	/** 控件部分 */
	private TextView tvBack, tvTitle, tvSure, tipTextView;
	/** 博客内容编辑框 */
	private EditText etContent;
	/** 拍照等操作布局 */
	private LinearLayout llToolsLayout;
	/** 选择照片位置布局 */
	private RelativeLayout rlPhotoLayout;
	/** 位置信息 */
	private TextView tvLocation;
	/** 图片列表 */
	private GridView mGridView;
	/** 相册、语音转文字、心情 */
	private TextView tvAlbum, tvVoice, tvMood;
	/** 语音转文字布局 */
	private RelativeLayout rlVoiceLayout;
	/** 开始录音按钮 */
	private ImageButton ibRecordStart;
	/** 回到上一页按钮 */
	private ImageView ivVoiceBack;
	/** 加载效果 **/
	private View frame_loading;
	/** 语音转文字动画 */
	private ImageView voiceInputLoading;
	/**
	 * Loaded once in initViews and replayed by startLoadingAnimation while a dictation result is
	 * awaited.
	 */
	private Animation voiceLoadAnimation;
	/** 语音转文字波浪动画 */
	private ClipDrawable mClipDrawable;
	/** 从相册选取图片适配器 */
	private GridAdapter gridAdapter;
	/** 已选照片接收到的资源id*/
	private List<String> receiveImageIds = new LinkedList<String>();
	/** 已选照片与其资源id*/
	private HashMap<String, String> receiveImageMap = new LinkedHashMap<String, String>();
	/** 语音转文字 **/
	private SpeechRecognizer iatRecognizer;
	/** 回复或编辑时，博客信息 **/
	private BlogInfo blogInfo, returnBlogInfo;
	/** 请求代码和操作类型 */
	private int requestCode, operationType;
	/** 模块id、应用id、写博客用户id、工作日期、回复的评论id、博客内容 */
	private String moduleid, scopeid, blogId, workDate, discussId, content;
	/** 等待提示框 */
	private ProgressDialog progressDialog;
	/**心情：默认是开心状态*/
	private String moodId;
	/**
	 * Set in initParmas; hideSoftInput depends on it, so it is not usable before onCreate has run
	 * that step.
	 */
	private InputMethodManager imm;
	/**获取位置信息的帮助类*/
	private LocationUtil localUtil;
	/**
	 * Obtained in initParmas, which onCreate runs before initServiceImage, the method that uses it
	 * to fetch server thumbnails.
	 */
	private AsyncBitmapLoader asyncImageLoader;
	/**经纬度信息*/
	private double latitude, longitude;
	/**位置地址信息*/
	private String locationAddress;
	/**
	 * Fetched lazily in initParmas and configured there with cropping turned off.
	 */
	private CameraTool cameraTool;
	/** 相机拍摄的图片路径 */
	private String photoPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets the slide-in transition for this screen before the base class initialises.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_write_blog);// 设置布局
		Intent intent = getIntent();
		// A null BlogInfo means a new blog entry. Otherwise its work date, user id and id become
		// the target of the edit or reply.
		blogInfo = (BlogInfo) intent.getSerializableExtra("BlogInfo");
		// Both codes default to -1 when absent. RequestCode is not used here but is echoed back in
		// the success broadcast.
		requestCode = intent.getIntExtra("RequestCode", -1);
		operationType = intent.getIntExtra("OperationType", -1);
		moduleid = intent.getStringExtra("moduleid");
		scopeid = intent.getStringExtra("scopeid");
		// The order matters. initParmas writes into views found by initViews. initGridView creates
		// the adapter that showImageGridView fills. initServiceImage needs the loader and the ids
		// gathered in initParmas, and listeners are attached last.
		initViews();
		initParmas();
		initGridView();
		initServiceImage();
		registerListener();
	}
	
	/**
	 *加载服务器保存的图片 
	 */
	private void initServiceImage() {
		// The list is empty for a new blog entry. In edit mode it holds the picture ids parsed
		// from the BlogInfo.
		for (final String id : receiveImageIds) {
			// The thumbnail URL is built by swapping "client" in the server address for
			// "downloadpic" and passing the file id with thumbnail=1.
			String imageUrl = Constants.serverAdd.replace("client", "downloadpic")
					+ "?url=/weaver/weaver.file.FileDownload?fileid=" + id + "&thumbnail=1";
			// Each callback adds the bitmap to Bimp.selectedMap and maps its key to the server id
			// in receiveImageMap. It then asks mHandler to redraw the grid through
			// LOAD_RECEIVE_PHOTO_CODE.
			asyncImageLoader.loadBitmap(imageUrl, id, null, null, new ImageCallBack() {
				@Override
				public void imageLoadError(View imageView, ProgressBar progressBar) {
					// A failed download still occupies a grid cell with a placeholder under the
					// key "error_blog_<id>". The user can therefore keep or delete that id like
					// any other picture.
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blog_photo_failure);
					Bimp.selectedMap.put("error_blog_" + id, bitmap);
					receiveImageMap.put("error_blog_" + id, id);
					if (mHandler != null)
						mHandler.sendEmptyMessage(LOAD_RECEIVE_PHOTO_CODE);
				}

				@Override
				public void imageLoad(Bitmap bitmap, View imageView, ProgressBar progressBar) {
					// The downloaded bitmap is added only when a file named blog_<id>.jpg exists
					// in getFilePath(). That file's absolute path is the key in both maps.
					File fileDir = new File(getFilePath());
					String fileName = "blog_" + id + ".jpg";
					if (fileDir.exists()) {
						File file = new File(fileDir, fileName);
						if (file.exists() && file.isFile()) {
							Bimp.selectedMap.put(file.getAbsolutePath(), bitmap);
							receiveImageMap.put(file.getAbsolutePath(), id);
							if (mHandler != null)
								mHandler.sendEmptyMessage(LOAD_RECEIVE_PHOTO_CODE);
						}
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pictures picked in SelectPictureBucketActivity or taken with the camera are put into
		// Bimp.selectedMap while this screen is away. Refreshing here shows them.
		showImageGridView();
	}

	@Override
	protected void onDestroy() {
		// Cancels any dictation in progress and releases the recognizer with the screen.
		if (iatRecognizer != null) {
			iatRecognizer.cancel();
			iatRecognizer.destroy();
		}
		super.onDestroy();
	}

	/**
	 * 显示图片
	 */
	private void showImageGridView() {
		// Builds two parallel lists in the map's iteration order, so bitmap i and key i describe
		// the same picture for the adapter.
		List<Bitmap> list = new ArrayList<Bitmap>();
		List<String> keyList = new ArrayList<String>();
		Iterator<Entry<String, Bitmap>> itr = Bimp.selectedMap.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<String, Bitmap> entry = itr.next();
			Bitmap bitmap = entry.getValue();
			list.add(bitmap);
			String key = entry.getKey();
			keyList.add(key);
		}
		// The photo area is only ever opened here, never hidden; the album button hides it.
		if (list.size() > 0)
			rlPhotoLayout.setVisibility(View.VISIBLE);
		if (gridAdapter != null) {
			gridAdapter.setDatas(list);
			// Every refresh leaves delete mode, so delete icons never survive a change of data.
			gridAdapter.setShowDeleteIcon(false);
			gridAdapter.setKeyList(keyList);
			gridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化图片容器
	 */
	private void initGridView() {
		// The column count is how many 65dp cells fit after a 10dp margin. For example, with a 1:1
		// dip-to-pixel scale and windowWidth 800, (800 - 10) / 65 gives 12 columns.
		int numColumns = (windowWidth - DensityUtil.dip2px(this, 10)) / DensityUtil.dip2px(this, 65);
		mGridView.setNumColumns(numColumns);
		// This is the width of 60dp cells plus 5dp gaps. In the 12-column example it is 60*12 +
		// 11*5 = 775, so the leftover (800 - 775) / 11 = 2 is added to each spacing.
		int w = DensityUtil.dip2px(this, 60) * numColumns + (numColumns - 1) * DensityUtil.dip2px(this, 5);
		// 间距; with a single column there are no gaps, so deta is 0.
		int deta = numColumns > 1 ? (windowWidth - w) / (numColumns - 1) : 0;
		// The grid spans the full window width and is centred, so the added spacing fills that
		// width.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(windowWidth, LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mGridView.setLayoutParams(params);
		mGridView.setVerticalSpacing(DensityUtil.dip2px(this, 8) + deta);
		mGridView.setHorizontalSpacing(DensityUtil.dip2px(this, 8) + deta);
		mGridView.setPadding(DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 10),
				DensityUtil.dip2px(this, 10));
		// The adapter starts empty; showImageGridView supplies its bitmaps and keys.
		gridAdapter = new GridAdapter(this);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView.setAdapter(gridAdapter);
	}

	/**
	 * 获取当前位置
	 */
	private void getMyLocation() {
		// The listener runs when a fix arrives. It stores the address and coordinates that
		// sendRequest later sends, and marks the row as located.
		localUtil = new LocationUtil(this, new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation aMapLocation) {
				// Without a fix the row goes back to its insert prompt and the tag is left
				// unchanged, so the next tap tries again.
				if (aMapLocation == null) {
					tvLocation.setText(getString(R.string.insert_location));
					Toast.makeText(WriteBlogActivity.this, getString(R.string.get_location_info_failure), Toast.LENGTH_LONG).show();
				} else {
					// Commas become spaces so that the address adds no further commas to the
					// "lat,lng,address" string built in sendRequest. The row itself still shows
					// the original address.
					locationAddress = aMapLocation.getAddress().replace(",", " ");
					latitude = aMapLocation.getLatitude();
					longitude = aMapLocation.getLongitude();
					Drawable drawable = getResources().getDrawable(R.drawable.blog_loaction_ok);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					tvLocation.setCompoundDrawables(drawable, null, null, null);
					tvLocation.setCompoundDrawablePadding(DensityUtil.dip2px(WriteBlogActivity.this, 5));
					tvLocation.setText(aMapLocation.getAddress());
					tvLocation.setTextColor(Color.BLUE);
					// The "location" tag makes the next tap on the row open the re-locate or clear
					// popup instead of locating again.
					tvLocation.setTag("location");
				}
			}
		});
	}

	/**
	 * 初始化参数
	 */
	private void initParmas() {
		// The parameters are set up after initViews, because this method writes into etContent,
		// tvMood, tvLocation and tipTextView.
		asyncImageLoader = AsyncBitmapLoader.getInstance(this);
		// Server pictures start unmapped; initServiceImage adds them as they load.
		receiveImageMap.clear();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Every screen starts as happy, which is MOOD_HAPPY. Only an edited entry with mood "2"
		// starts as sad.
		moodId = "1";
		if (cameraTool == null) cameraTool = CameraTool.getInstance(this);
		// Turns cropping off for the camera helper; photo() launches the camera through an intent.
		cameraTool.setCrop(false, 320, 320);
		if (blogInfo != null) {
			// blogId holds the user id of the entry's writer and discussId holds the entry's own
			// id. sendRequest sends both.
			workDate = blogInfo.getWorkDate();
			blogId = blogInfo.getUserId();
			discussId = blogInfo.getId();
			// 编辑博客
			if (operationType == 2) {
				// The plain text content is preferred, and the full content is used when that is
				// empty.
				String content = blogInfo.getTextContent();
				if (StringUtil.isEmpty(content))
					content = blogInfo.getContent();
				// Script blocks are removed case-insensitively and lazily before the HTML is
				// rendered. For example, "a<script type=x>function f(){}</script>b" becomes "ab".
				if (content.contains("function")) {
					content = content.replaceAll("(?i)<SCRIPT.+?>.+?</SCRIPT>", "");
				}
				etContent.setText(Html.fromHtml(content));
				Selection.setSelection(etContent.getText(), etContent.getText().length());
				// The comma-separated ids are split and blanks are skipped, so "12,,34," yields 12
				// and 34. These are the ids initServiceImage downloads.
				if (blogInfo.getImageIds()!=null) {
					String[] imageIds = blogInfo.getImageIds().split(",");
					for (String string : imageIds) {
						if (!StringUtils.isBlank(string))
							receiveImageIds.add(string);
					}
				}
				String mood = blogInfo.getMood();
				// Mood "2" restores the sad state, with the same drawable, text, tag and moodId
				// that the mood toggle in onClick sets.
				if (mood != null && mood.equals(MOOD_SAD)) {
					Drawable drawable = getResources().getDrawable(R.drawable.blog_pad_sad);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					// 设置图片在文本的哪个方向
					tvMood.setCompoundDrawables(null, drawable, null, null);
					tvMood.setCompoundDrawablePadding(DensityUtil.dip2px(this, 5));
					tvMood.setText(getString(R.string.unhappy));
					tvMood.setTag("sad");
					moodId = "2";
				}
				Toast.makeText(this, "注意：编辑可能会丢失文本样式。", Toast.LENGTH_LONG).show();
			}
		} else {
			// A new entry is dated today in yyyy-MM-dd form and belongs to the current contact.
			workDate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
			blogId = Constants.contactItem.id;
		}
		// The location row appears only for operationType 0. For other types locationAddress stays
		// null and no location is sent.
		if (operationType == 0) {
			tvLocation.setVisibility(View.VISIBLE);
		} else {
			tvLocation.setVisibility(View.GONE);
		}
		tipTextView.setText(getString(R.string.click_speak));
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		tvBack = (TextView) findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.blog_main_tv_title);
		tvSure = (TextView) findViewById(R.id.sure);
		etContent = (EditText) findViewById(R.id.blog_write_blog_et_writeContext);
		llToolsLayout = (LinearLayout) findViewById(R.id.blog_write_blog_ll_toolsLayout);
		tvLocation = (TextView) findViewById(R.id.blog_write_blog_tv_location);
		rlPhotoLayout = (RelativeLayout) findViewById(R.id.blog_write_blog_rl_photo_layout);
		mGridView = (GridView) findViewById(R.id.blog_write_blog_gridview);
		tvAlbum = (TextView) findViewById(R.id.album);
		tvVoice = (TextView) findViewById(R.id.voice_to_text);
		tvMood = (TextView) findViewById(R.id.select_mood);
		// The mood toggle in onClick reads this tag to decide which state to switch to.
		tvMood.setTag("happy");
		tvMood.setText(getString(R.string.happy));
		rlVoiceLayout = (RelativeLayout) findViewById(R.id.blog_write_blog_ll_voice_layout);
		ibRecordStart = (ImageButton) findViewById(R.id.btn_record_start);
		ivVoiceBack = (ImageView) findViewById(R.id.blog_write_blog_iv_voiceBack);
		frame_loading = findViewById(R.id.frame_loading);
		voiceInputLoading = (ImageView) findViewById(R.id.image_loading);
		voiceLoadAnimation = AnimationUtils.loadAnimation(this, R.anim.voiceinput_loading);
		tipTextView = (TextView) findViewById(R.id.blog_write_blog_tv_tip_textview);
		ImageView voiceWeave = (ImageView) findViewById(R.id.image_volume1);
		// The volume wave image must hold a ClipDrawable. onVolumeChanged sets its level to show
		// how much of it is visible.
		mClipDrawable = (ClipDrawable) voiceWeave.getDrawable();
		// The dictation loading frame starts hidden.
		stopLoadingAnimation();
	}

	/**
	 * 绑定事件
	 */
	private void registerListener() {
		// Every button and the editor share onClick, which dispatches on the view id.
		tvBack.setOnClickListener(this);
		tvSure.setOnClickListener(this);
		tvAlbum.setOnClickListener(this);
		tvVoice.setOnClickListener(this);
		ibRecordStart.setOnClickListener(this);
		tvMood.setOnClickListener(this);
		ivVoiceBack.setOnClickListener(this);
		etContent.setOnClickListener(this);
		tvLocation.setOnClickListener(this);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In delete mode a tap only leaves delete mode. The picker opens only when no
				// pictures remain and the first cell is tapped.
				boolean isShowDeleteIcon = ((GridAdapter) parent.getAdapter()).isShowDeleteIcon();
				if (isShowDeleteIcon) {
					gridAdapter.setShowDeleteIcon(false);
					gridAdapter.notifyDataSetChanged();
					// 弹出选择照片框
					if (Bimp.selectedMap.size() == 0 && position == 0) {
						createPhotoSelectPop();
					}
				} else {
					// A position equal to the picture count is the cell after the last picture,
					// and it opens the picker. Any other position opens PhotoActivity with that
					// index.
					if (position == Bimp.selectedMap.size()) {
						createPhotoSelectPop();
					} else {
						Intent intent = new Intent(WriteBlogActivity.this, PhotoActivity.class);
						intent.putExtra("ID", position);
						startActivity(intent);
					}
				}
			}
		});
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press on a picture toggles delete mode; the cell after the last picture
				// is ignored.
				if (position != Bimp.selectedMap.size()) {
					boolean isShowDeleteIcon = ((GridAdapter) parent.getAdapter()).isShowDeleteIcon();
					if (isShowDeleteIcon)
						isShowDeleteIcon = false;
					else
						isShowDeleteIcon = true;
					gridAdapter.setShowDeleteIcon(isShowDeleteIcon);
					gridAdapter.notifyDataSetChanged();
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The album button toggles the photo area. When it opens the area with no pictures yet, it
		// shows the picker instead.
		case R.id.album:// 相册
			if(rlPhotoLayout.getVisibility()==View.GONE){
				rlVoiceLayout.setVisibility(View.GONE);
				if(Bimp.selectedMap.size()==0){
					createPhotoSelectPop();
				}else {
					if(Bimp.selectedMap.size()>0)rlPhotoLayout.setVisibility(View.VISIBLE);
				}
			}else {
				rlPhotoLayout.setVisibility(View.GONE);
			}
			break;
		// Voice input replaces the tool bar and photo area with the recording panel, and the
		// keyboard is hidden first.
		case R.id.voice_to_text:
			hideSoftInput();
			llToolsLayout.setVisibility(View.GONE);
			rlVoiceLayout.setVisibility(View.VISIBLE);
			rlPhotoLayout.setVisibility(View.GONE);
			break;
		case R.id.btn_record_start:
			iatRecognizer = SpeechRecognizer.createRecognizer(WriteBlogActivity.this, null);
			// If the recognizer reports that it is listening, this tap ends the dictation and
			// resets the tip. Otherwise showIatInvisble starts a new one.
			if (iatRecognizer.isListening()) {
				iatRecognizer.stopListening();
				tipTextView.setText(getString(R.string.click_speak));
				stopLoadingAnimation();
			} else {
				showIatInvisble();
			}
			break;
		// A tap on the editor or on the voice back arrow returns to the tool bar and stops any
		// dictation in progress.
		case R.id.blog_write_blog_et_writeContext:
		case R.id.blog_write_blog_iv_voiceBack:
			llToolsLayout.setVisibility(View.VISIBLE);
			rlVoiceLayout.setVisibility(View.GONE);
			if (iatRecognizer != null && iatRecognizer.isListening()) {
				iatRecognizer.stopListening();
				tipTextView.setText(getString(R.string.click_speak));
				stopLoadingAnimation();
			}
			break;
		case R.id.select_mood:// 心情
			// The tag "happy" or "sad" decides the flip, and moodId follows as "2" for sad and "1"
			// for happy.
			if (((String) tvMood.getTag()).equalsIgnoreCase("happy")) {
				Drawable drawable = getResources().getDrawable(R.drawable.blog_pad_sad);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				// 设置图片在文本的哪个方向
				tvMood.setCompoundDrawables(null, drawable, null, null);
				tvMood.setCompoundDrawablePadding(DensityUtil.dip2px(this, 5));
				tvMood.setText(getString(R.string.unhappy));
				tvMood.setTag("sad");
				moodId = "2";
			} else {
				Drawable drawable = getResources().getDrawable(R.drawable.blog_pad_happy);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				// 设置图片在文本的哪个方向
				tvMood.setCompoundDrawables(null, drawable, null, null);
				tvMood.setCompoundDrawablePadding(DensityUtil.dip2px(this, 5));
				tvMood.setText(getString(R.string.happy));
				tvMood.setTag("happy");
				moodId = "1";
			}
			break;
		case R.id.blog_write_blog_tv_location:
			// Both fine and coarse location permission must pass ActivityUtil.hasPermission, which
			// is given a message for the missing permission.
			if (ActivityUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION,
					EMobileApplication.mApplication.getString(R.string.no_location_permission))) {
				if (ActivityUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION,
						EMobileApplication.mApplication.getString(R.string.no_location_permission))) {
					// The "none" tag starts a first fix. The "location" tag offers to re-locate or
					// to clear, and any other tag does nothing.
					if (((String) tvLocation.getTag()).equals("none")) {
						tvLocation.setText(getString(R.string.locating));
						getMyLocation();
					} else if (((String) tvLocation.getTag()).equals("location")) {
						// The popup is anchored to the location row.
						final MyPopupWindow myPopupWindow = new MyPopupWindow(this, tvLocation);
						myPopupWindow.getButton1().setText(getString(R.string.re_Locating));
						myPopupWindow.getButton2().setText(getString(R.string.clear_location_information));
						myPopupWindow.getButton2().setTextColor(Color.RED);
						myPopupWindow.getButton1().setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								tvLocation.setText(getString(R.string.re_Locating));
								getMyLocation();
								myPopupWindow.dismiss();
							}
						});
						myPopupWindow.getButton2().setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Clearing restores the prompt and resets the address and
								// coordinates. sendRequest then sends an empty location, because
								// it requires both coordinates to be non-zero and the address to
								// be set.
								Drawable drawable = getResources().getDrawable(R.drawable.blog_location);
								drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
								tvLocation.setCompoundDrawables(drawable, null, null, null);
								tvLocation.setCompoundDrawablePadding(DensityUtil.dip2px(WriteBlogActivity.this, 5));
								tvLocation.setText(getString(R.string.insert_location));
								tvLocation.setTextColor(Color.BLACK);
								tvLocation.setTag("none");
								locationAddress = null;
								// Zero is the "no location" value that sendRequest checks for.
								latitude = 0.0;
								longitude = 0.0;
								myPopupWindow.dismiss();
							}
						});
					}
				}
			}
			break;
		case R.id.back:
			hideSoftInput();
			// The screen closes without asking only when the text is blank, no location is set and
			// no picture is selected. Otherwise the user confirms giving up the draft.
			content = etContent.getText().toString();
			if (StringUtils.isBlank(content.trim()) && StringUtils.isBlank(locationAddress)
					&& Bimp.selectedMap.size() == 0)
				onBackPressed();
			else {
				showDialog(getString(R.string.prompt) + "：", getString(R.string.give_up_this_edited_content));
			}
			break;
		case R.id.sure:
			// canSubmitBlogInfos also stores the escaped text in content, which sendRequest reads.
			if (canSubmitBlogInfos()) {
				// This must run before the size check, because it removes kept server pictures
				// from selectedMap. A non-empty map afterwards means there are new pictures to
				// upload first.
				filterHasUplaodImage();
				if (Bimp.selectedMap.size() > 0) {
					uploadPhoto();
				} else {
					hideSoftInput();
					saveBlogInfos();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 生成选择照片的弹出框
	 */
	private void createPhotoSelectPop() {
		// Button1 opens the album picker. Button2 takes a photo, but only when camera permission
		// is held.
		final MyPopupWindow popupWindow = new MyPopupWindow(this,rlPhotoLayout);
		popupWindow.getButton1().setText(getResources().getString(R.string.select_from_album));
		popupWindow.getButton2().setText(getResources().getString(R.string.taking_pictures));
		popupWindow.getButton1().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WriteBlogActivity.this, SelectPictureBucketActivity.class);
				startActivity(intent);
				popupWindow.dismiss();
			}
		});
		popupWindow.getButton2().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without permission the popup stays open.
				if(ActivityUtil.hasPermission(WriteBlogActivity.this,
						Manifest.permission.CAMERA,WriteBlogActivity.this.getString(R.string.no_cammer_permission))){
					photo();
					popupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * 调用相机拍照
	 */
	private void photo() {
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo is named after the current millisecond time in getFilePath(). photoPath keeps
		// the path for onActivityResult.
		File file = new File(getFilePath(), String.valueOf(System.currentTimeMillis()) + ".jpg");
		photoPath = file.getPath();
		Uri imageUri;
		if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.N) {
			openCameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			imageUri = FileProvider.getUriForFile(this, "com.calvivik.pad.fileProvider", file);
		}else{
			imageUri= Uri.fromFile(file);
		}
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// Code 1000 is the value onActivityResult matches to read the saved photo.
		startActivityForResult(openCameraIntent, 1000);
	}

	@SuppressLint("SdCardPath")
	private String getFilePath(){
		File sdDir = null;
		// Pictures go under the external storage directory when it is mounted, otherwise under the
		// app's own files folder. Cached server pictures (blog_<id>.jpg) are looked up in the same
		// folder.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(sdCardExist){   
		     sdDir = Environment.getExternalStorageDirectory();
		}
		
		String filePath = sdDir == null ? null : sdDir.toString();
		if(filePath==null){
			filePath = getFilesDir() + "/blog/photo";
		}else{
			filePath += "/Android/data/com.calvivik.view/blog/photo";
		}
		return filePath;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1000:
				// Camera results are kept only while fewer than 9 pictures are selected. If
				// reading the file fails, the picture is left out.
				if (Bimp.selectedMap.size() < 9 && resultCode == RESULT_OK) {
					// The map key is the file path, which uploadPhoto later uses to read the file
					// and derive the upload name.
					Bitmap bm = createBitmap(photoPath);
					if (bm != null) {
						Bimp.selectedMap.put(photoPath, bm);
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * 读取相机拍摄的图片
	 * @param path 图片路径
	 * @return 压缩处理后的图片
	 */
	private Bitmap createBitmap(String path){
		// Returns null when Bimp.revitionImageSize throws IOException, and callers skip a null
		// bitmap.
		Bitmap bm = null;
		try {  
			 bm = Bimp.revitionImageSize(path);  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
		return bm;
	}

	/**
	 * 开始语音转文字的加载动画
	 */
	private void startLoadingAnimation() {
		// Clearing first restarts the animation from its beginning if it was already running.
		voiceInputLoading.clearAnimation();
		frame_loading.setVisibility(View.VISIBLE);
		voiceInputLoading.startAnimation(voiceLoadAnimation);
	}

	/**
	 * 语音转文字加载完毕后，取消加载动画
	 */
	private void stopLoadingAnimation() {
		frame_loading.setVisibility(View.GONE);
		voiceInputLoading.clearAnimation();
	}

	/**
	 * 发送博客的请求
	 */
	private JSONObject sendRequest() throws Exception {
		String imageids = "";
		// The ids are joined with commas and the trailing comma is cut. For example, ["12","34"]
		// gives "12,34,", which becomes "12,34"; an empty list gives "".
		for (String s : receiveImageIds) {
			imageids += s + ",";
		}
		if (imageids.length() > 1)
			imageids = imageids.toString().substring(0, imageids.length() - 1);
		String location = "";
		// For example, latitude 31.2, longitude 121.5 and address "Main St" give "31.2,121.5,Main
		// St".
		if (longitude != 0 && latitude != 0 && locationAddress != null) {
			location = String.valueOf(latitude) + "," + String.valueOf(longitude) + "," + locationAddress;
		}
		// content is the escaped HTML set by canSubmitBlogInfos. operationType lets the same call
		// create, edit or reply.
		return EMobileHttpClientData.submitOrUpdateMyBlogInfos(Constants.contactItem.id, moduleid, scopeid, content,
				blogId, workDate, discussId, moodId, imageids, location, operationType);
	}

	/**
	 * 保存博客信息到服务器
	 */
	private void saveBlogInfos() {
		// Reuses the dialog uploadPhoto still shows and only changes its message; a dismissed one
		// is shown anew.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.saving), false, false);
		} else
			progressDialog.setMessage(getString(R.string.saving));
		// The network call runs off the main thread. Its outcome returns through mHandler as
		// REQUEST_CODE_SUCCESS, or goes to showException.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					jsonObject = sendRequest();
					// jsonToObject throws when required fields are missing, so a malformed reply
					// never reaches the success message.
					returnBlogInfo = jsonToObject(jsonObject);
					if (mHandler != null) mHandler.sendEmptyMessage(REQUEST_CODE_SUCCESS);
				} catch (Exception e) {
					showException(jsonObject, e);
				}

			}
		}).start();
	}

	/**
	 * 将json对象封装成实体类
	 */
	private BlogInfo jsonToObject(JSONObject jsonObject) throws Exception {
		BlogInfo blogInfo = new BlogInfo();
		// The getString and getJSONArray calls outside the inner try blocks are required. With
		// org.json a missing key throws, and that fails the whole parse.
		JSONObject jsobj = jsonObject.getJSONObject("discussItem");
		blogInfo.setId(jsobj.getString("id"));
		blogInfo.setImageUrl(jsobj.getString("imageurl"));
		blogInfo.setIsReplenish(jsobj.getString("isReplenish"));
		blogInfo.setUserId(jsobj.getString("userid"));
		blogInfo.setName(jsobj.getString("username"));
		blogInfo.setDuty(jsobj.getString("jobtitle"));
		blogInfo.setIsNew(jsobj.getString("isnew"));
		blogInfo.setCreateDate(jsobj.getString("createdate"));
		blogInfo.setCreateTime(jsobj.getString("createtime"));
		// Mood is optional, and a missing appItemVo leaves the mood null.
		try {
			JSONObject moodJson = jsobj.getJSONObject("appItemVo");
			blogInfo.setMood(moodJson.getString("id"));
		} catch (Exception e) {
			blogInfo.setMood(null);
		}
		blogInfo.setContent(jsobj.getString("content"));
		blogInfo.setExponent(jsobj.getString("score"));
		blogInfo.setIsHasLocation(jsobj.getString("isHasLocation"));
		blogInfo.setLastUpdatetime(jsobj.getString("lastUpdatetime"));
		blogInfo.setWorkDate(jsobj.getString("workdate"));
		blogInfo.setComeFrom(jsobj.getString("comefrom"));
		blogInfo.setManagerId(jsobj.getString("managerid"));
		// The HTML, plain text and image ids are optional together. A failure partway keeps the
		// fields already set.
		try {
			JSONObject joContent = jsobj.getJSONObject("contents");
			blogInfo.setHtmlContent(joContent.getString("htmlstr"));
			blogInfo.setTextContent(joContent.getString("textstr"));
			blogInfo.setImageIds(joContent.getString("imageids"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			JSONArray jaLocation = jsobj.getJSONArray("locationList");
			if (jaLocation != null) {
				ArrayList<BlogLocation> locationList = new ArrayList<BlogLocation>();
				for (int j = 0; j < jaLocation.length(); j++) {
					JSONObject object = jaLocation.getJSONObject(j);
					BlogLocation location = new BlogLocation();
					location.setLocationAddress(object.getString("locationName"));
					location.setCreateTime(object.getString("createtime"));
					// The pair is split on commas, so "31.2,121.5" yields latitude "31.2" and
					// longitude "121.5".
					String latLng = object.getString("location");
					if (latLng != null) {
						String[] latLngParts = latLng.split(",");
						location.setLatitude(latLngParts[0]);
						location.setLongitude(latLngParts[1]);
					}
					locationList.add(location);
				}
				blogInfo.setLocationList(locationList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList<DiscussInfo> discussList = new ArrayList<DiscussInfo>();
		// The reply array is required. An entry with no replies still needs an empty
		// "replyVoArray".
		JSONArray ja = jsobj.getJSONArray("replyVoArray");

		for (int j = 0; j < ja.length(); j++) {
			JSONObject jo = ja.getJSONObject(j);
			DiscussInfo discussInfo = new DiscussInfo();
			discussInfo.setBeDiscussantId(jo.getString("bediscussantid"));
			discussInfo.setComeFrom(jo.getString("comefrom"));
			discussInfo.setCommentType(jo.getString("commentType"));
			discussInfo.setContent(jo.getString("content"));
			discussInfo.setCreateDate(jo.getString("createdate"));
			discussInfo.setCreateTime(jo.getString("createtime"));
			discussInfo.setDiscussantId(jo.getString("discussid"));
			discussInfo.setId(jo.getString("id"));
			discussInfo.setImageUrl(jo.getString("imageurl"));
			discussInfo.setName(jo.getString("username"));
			discussInfo.setUserId(jo.getString("userid"));
			discussInfo.setWorkDate(jo.getString("workdate"));
			discussList.add(discussInfo);
		}
		blogInfo.setDiscussInfos(discussList);
		return blogInfo;
	}

	/**
	 * 判断是否能提交博客信息
	 */
	private boolean canSubmitBlogInfos() {
		boolean canSubmit = true;
		// The escaped text stays in the content field, so this must run before saveBlogInfos.
		content = etContent.getText().toString();
		if (StringUtils.isBlank(content.trim())) {
			Toast.makeText(this, getString(R.string.edit_hint), Toast.LENGTH_LONG).show();
			canSubmit = false;
		} else {
			// The text is sent as HTML, so a typed "<" is escaped and line breaks become <br>. For
			// example, "a<b\nc" becomes "a&lt;b<br>c", and a "\r\n" pair yields two <br>.
			if (content.contains("<")) {
				content = content.replaceAll("<", "&lt;");
			}
			if (content != null && content.length() > 0) {
				content = content.replaceAll("\n", "<br>").replaceAll("\r", "<br>");
			} else
				content = "";
		}
		return canSubmit;
	}

	/**
	 * 提示对话框
	 * 
	 * @param title
	 *            标题
	 * @param message
	 *            提示信息
	 */
	private void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.cancel), null);
		// Confirming discards the draft through onBackPressed, while cancel only closes the
		// dialog.
		builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onBackPressed();
			}
		});
		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		// Bimp's selection is shared state. It is cleared on leaving so the next opening of this
		// screen starts with no pictures.
		Bimp.clearDatas();
		// localUtil exists only after a location was requested.
		if (localUtil != null) {
			localUtil.destroyLocation();
		}
		finish();
	}

	/**
	 * 过滤掉已经上传的图片
	 */
	private void filterHasUplaodImage() {
		// Runs before every submit. A receiveImageMap key still present in Bimp.selectedMap is a
		// server picture the user kept. It is removed from selectedMap so it is not uploaded
		// again, and its id stays in receiveImageIds. A key no longer present was deleted by the
		// user, so its id is dropped. Each entry is then taken out of receiveImageMap, so a submit
		// repeated after a failed upload keeps the kept ids. Afterwards selectedMap holds only new
		// pictures.
		Iterator<Entry<String, String>> iterator = receiveImageMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
			String value = entry.getValue();
			String key = entry.getKey();
			if (Bimp.selectedMap.containsKey(key)) {
				Bimp.selectedMap.remove(key);
			} else {
				receiveImageIds.remove(value);
			}
			iterator.remove();
		}
	}

	/**
	 * 上传图片
	 */
	private void uploadPhoto() {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.uploading_pictures), false, false);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each picture is uploaded in two calls. The file upload returns an uploadKey and
				// a stored file name, then sendBlogPhotoRequest turns them into a docid appended
				// to receiveImageIds, which sendRequest joins, and is noted in receiveImageMap so a
				// repeated submit does not upload it again. Message 1000 then starts the save; a
				// failed upload sends only 1001.
				Iterator<Entry<String, Bitmap>> itr = Bimp.selectedMap.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<String, Bitmap> entry = itr.next();
					String filePath = entry.getKey();
					// The upload name is the part after the last "/". For example,
					// "/x/blog/photo/1700.jpg" gives "1700.jpg".
					String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
					// A fresh key is made for each picture. The server echoes a key back, and that
					// echoed key is what sendBlogPhotoRequest receives.
					String uploadKey = StringUtil.getUid();
					EMobileHttpClient client = EMobileApplication.mClient;
					String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
					String uploadFileName = "", uploadContentType = "", uploadkey = "";
					Map<String, String> params = new HashMap<String, String>();
					uploadContentType = "image/jpg";
					uploadFileName = fileName;
					params.put("uploadFileName", uploadFileName);
					params.put("uploadContentType", uploadContentType);
					params.put("uploadKey", uploadKey);
					params.put("method", "upload");
					File file = new File(filePath);
					// For files over 1 MB (1048576 bytes), saveBitmap writes a JPEG copy of the
					// bitmap, and that copy is uploaded.
					if(file.length()>1024*1024){
						File compressed = saveBitmap(entry.getValue(),fileName);
						if(compressed != null){
							file = compressed;
						}
					}
					JSONObject object = null;
					String name = "";
					try {
						// The reply is expected as {"upload":[{"uploadKey":..., "fileName":...}]},
						// and only the first element is read.
						object = client.uploadMediaFile(url, params, file);
						JSONArray jsonArray = object.getJSONArray("upload");
						JSONObject json = jsonArray.getJSONObject(0);
						uploadkey = json.getString("uploadKey");
						name = json.getString("fileName");
					} catch (Exception e) {
						showException(object, e);
						// The loop stops at the first failure. Pictures uploaded before it are
						// already in receiveImageMap.
						mHandler.sendEmptyMessage(BlogConstant.BLOG_UPLOAD_PHOTO_FAILURE);
						return;
					}
					try {
						JSONObject jsonObject = EMobileHttpClientData.sendBlogPhotoRequest(Constants.contactItem.id,
								WriteBlogActivity.this.moduleid, WriteBlogActivity.this.scopeid, name, uploadkey);
						String docid = jsonObject.getString("docid");
						receiveImageIds.add(docid);
						receiveImageMap.put(filePath, docid);
					} catch (Exception e) {
						showException(object, e);
						mHandler.sendEmptyMessage(BlogConstant.BLOG_UPLOAD_PHOTO_FAILURE);
						return;
					}
				}
				// Reached only when every picture yielded a docid, and mHandler then runs
				// saveBlogInfos.
				mHandler.sendEmptyMessage(BlogConstant.BLOG_UPLOAD_PHOTO_SUCCESS);
			}
		}).start();
	}

	/**
	 * 保存拍摄的图片
	 * 
	 * @param bm
	 * @param picName
	 * @return 保存后的文件，失败时为null
	 */
	public File saveBitmap(Bitmap bm, String picName) {
		try {
			// The name gets ".JPEG" appended, so "1700.jpg" is written as "1700.jpg.JPEG". Any
			// older file of that name is replaced.
			File file = new File(getFilePath(), picName + ".JPEG");
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream out = new FileOutputStream(file);
			// The bitmap is written as JPEG at quality 90. On any I/O failure the method returns
			// null, and uploadPhoto then sends the original file.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			return file;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// This checks the live editor text and leaves without asking only when it is blank.
			if (StringUtils.isBlank(etContent.getText().toString())) {
				onBackPressed();
			} else
				showDialog(getString(R.string.prompt), getString(R.string.give_up_this_edited_content));
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity itself hides the keyboard when a focused view with a
		// window exists.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				hideSoftInput();
			}
		}
		return super.onTouchEvent(event);
	}

	private void hideSoftInput() {
		// The window token of the focused view is passed to the input method manager.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void doAfterReceiveErrorData(int type) {
		// A base-class hook for an error reply. It only sends REQUEST_CODE_FAILURE, which
		// dismisses the progress dialog.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE);
		}
	}

	private void showIatInvisble() {
		// A new recognizer is set up for dictation in the "iat" domain with 16000 Hz audio and no
		// cloud grammar. Its results arrive through recognizerListener.
		iatRecognizer = SpeechRecognizer.createRecognizer(this, null);
		iatRecognizer.setParameter("cloud_grammar", null);
		iatRecognizer.setParameter("domain", "iat");
		iatRecognizer.setParameter("sample_rate", "16000");
		tipTextView.setText(getString(R.string.click_to_end));
		iatRecognizer.startListening(recognizerListener);
	}

	/**
	 * 语音转文字的结果监听
	 */
	private RecognizerListener recognizerListener = new RecognizerListener() {
		// level is the ClipDrawable level, whose full range is 0 to 10000. Here it rises by 700
		// when the volume grows and falls by 150 otherwise. It is clamped to 3000-8000 and then
		// jittered by ±100, so from 3000 a louder sample gives 3700 and then 3600 or 3800.
		int level = 3000;
		int oldvolume = 0;

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			int volumValue = volume;
			if (volumValue > oldvolume) {
				level += 700;
			} else if (volumValue <= oldvolume) {
				// 振幅减小，level减少
				level -= 150;
			}
			oldvolume = volumValue;
			if (level > 8000) {
				level = 8000;
			}
			if (level < 3000) {
				level = 3000;
			}
			int ran = (int) (Math.random() * 10);
			if (level <= 8000 && level >= 3000) {
				if (ran < 5) {
					level += 100;
				} else
					level -= 100;
			}
			mClipDrawable.setLevel(level);
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Results arrive in pieces and each is appended in order. With isLast set, the panel
			// leaves its loading state.
			String text = JsonParser.parseIatResult(results.getResultString());
			etContent.append(text);
			// 光标移至文本末尾
			etContent.setSelection(etContent.length());
			if (isLast) {
				tipTextView.setText(getString(R.string.click_to_load_all));
				stopLoadingAnimation();
				// Level 1000 leaves the wave mostly clipped once dictation ends.
				mClipDrawable.setLevel(1000);
			}
		}

		@Override
		public void onError(SpeechError err) {
			// On an error the tip returns to its start prompt and the loading frame is hidden, so
			// the user can start again.
			tipTextView.setText(getString(R.string.click_speak));
			stopLoadingAnimation();
		}

		@Override
		public void onEndOfSpeech() {
			// The loading frame shows between the end of speech and the final result.
			startLoadingAnimation();
		}

		@Override
		public void onBeginOfSpeech() {

		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
/* 请求成功 */
			case REQUEST_CODE_SUCCESS:
				// A save reply that left returnBlogInfo null shows the failure toast and keeps the
				// draft.
				if (progressDialog != null)
					progressDialog.dismiss();
				if (returnBlogInfo == null) {
					Toast.makeText(WriteBlogActivity.this, getString(R.string.submission_failed2) + "！",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(WriteBlogActivity.this, getString(R.string.save_success), Toast.LENGTH_LONG)
							.show();
					// 发送广播，通知刷新博客列表
					Intent intent = new Intent();
					// List screens refresh from this broadcast. It carries the saved BlogInfo, the
					// operation type, the work date and the user id.
					intent.setAction("com.calvivik.pad.blog.broadcast");
					intent.putExtra("RequestCode", requestCode);
					intent.putExtra("BlogInfo", returnBlogInfo);
					intent.putExtra("OperationType", operationType);
					intent.putExtra("WorkDate", workDate);
					intent.putExtra("BlogId", blogId);
					WriteBlogActivity.this.sendBroadcast(intent);
					// Pictures are cleared only after a successful save. Failures keep them so the
					// user can submit again.
					Bimp.clearDatas();
					finish();
				}
				break;
			case LOAD_RECEIVE_PHOTO_CODE:
				showImageGridView();
				break;
/* 重新登录 */
			case REQUEST_CODE_RELOGIN:
				// Runs saveBlogInfos again, reusing the dialog if it is still showing.
				saveBlogInfos();
				break;
			case REQUEST_CODE_FAILURE:
				if (progressDialog!=null) {
					progressDialog.dismiss();
				}
				break;
			case BlogConstant.BLOG_UPLOAD_PHOTO_SUCCESS://图片上传完成
				// All new pictures have docids in receiveImageIds, so the entry can now be saved
				// with them.
				hideSoftInput();
				saveBlogInfos();
				break;
			case BlogConstant.BLOG_UPLOAD_PHOTO_FAILURE://图片上传失败
				// The dialog is closed and the selection is kept, so another submit uploads only
				// the pictures not yet sent.
				if (progressDialog!=null) {
					progressDialog.dismiss();
				}
			default:
				break;
			}
		}
	};
}
