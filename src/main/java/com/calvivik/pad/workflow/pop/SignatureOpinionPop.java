/*
 * A popup window where the user writes a workflow sign-off opinion and attaches supporting
 * material: typed text with insertable common phrases, an electronic seal image, a handwritten
 * signature, an annotated page screenshot, a voice recording, camera or gallery photos, and PDFs.
 * Most actions start other activities through the parent fragment of the FlowWebFragment, each
 * with its own request code, and the results come back through public setters such as setSignHand,
 * setAnnotation, setPictureLayout, setPdf and setVoiceLayoutVisable. Photos are laid out in rows
 * of fixed-size squares, and removing one goes through a Handler that rebuilds every row and
 * records the removed upload key. Voice playback uses a MediaPlayer whose progress a Timer samples
 * every 100 ms and posts to the same Handler. Up to six bottom buttons mirror the supplied
 * operation list and forward their clicks to the fragment.
 */
package com.calvivik.pad.workflow.pop;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.pad.workflow.FlowWebFragment;
import com.calvivik.view.AnnotationWithZoneActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.HandWritingActivity;
import com.calvivik.view.VoiceActivity;
import com.calvivik.view.bean.OperationBean;
import com.calvivik.view.bean.Phase;
import com.calvivik.view.common.CameraToolForFragment;
import com.calvivik.view.common.DensityUtil;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.DailogActivity;
import com.calvivik.view.util.ScreenShot;
import com.calvivik.pad.widget.BottomTextView;
import com.calvivik.view.widget.DelImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that a single onClick switch handles the toolbar, the preview
 * images and the blank areas registered in registListener.
 */
public class SignatureOpinionPop extends PopupWindow implements OnClickListener{

	private Context mContext;
	
	private RelativeLayout windowLayout;

	private TextView tvBack;
	
	private TextView tvElectronicSign;
	
	private TextView tvFullNotation;
	
	private TextView tvHandEndorsement;
	
	private TextView tvVoice;
	
	private TextView tvTakingPictures;
	
	private TextView tvPhotoAlbum;
	
	private LinearLayout llVoiceLayout;
	private ImageView ivVoicePlay;
	private ProgressBar pbVoiceBar;
	
	private ImageView ivElectronicImage;
	private DelImageView ivNotationImage;
	private ImageView ivHandImage;
	
	private EditText etContent;//意见
	
	private LinearLayout llCameraLayout;
	private LinearLayout llPDFLayout;
	
	private ScrollView mScrollView;
	public View bottomOperation;
	private RadioButton mRbFirst;
	private RadioButton mRbSecond;
	private RadioButton mRbThird;
	private RadioButton mRbFourth;
	private RadioButton mRbFifth;
	private RadioButton mRbSixth;
	/**
	 * Replaced by the constructor argument, so getOperation reads the caller's list rather than
	 * this empty one.
	 */
	private List<OperationBean> operations = new ArrayList<OperationBean>();
	private TextView tvCommonlyLanguage;//常用语
	private ScrollView scroll_select;
	private LinearLayout llCommonlyLanguageLayout;
	/**
	 * Filled lazily by initPhrase the first time the common-phrase list is opened.
	 */
	private ArrayList<Phase> phases = new ArrayList<Phase>(1);
	private WebView webView;//电子签章时需要这个
	
	//图片上传集合
	private Map<String, String> pictureUpload = new HashMap<String, String>(1);
	/**
	 * Loads the electronic seal image asynchronously; its file cache is also used to find the
	 * local copy when that image is tapped.
	 */
	private ImageLoader mImageLoader;
	private String electronicSignUrl;
	private CameraToolForFragment cameraTool;
	
	//是否是文档的附件上传
	private String isAnnexUpload;
	//是否是签字意见上传的附件
	private String isSignatureAppendfix;
	//是否时加载完成
	private boolean isFormFinished;
	
	/**
	 * Photo views in the order they were added; the removal handler re-adds them in this order
	 * when it rebuilds the rows.
	 */
	private List<DelImageView> images = new ArrayList<DelImageView>(1);
	/**
	 * Upload key per photo view, stored only when setPictureLayout receives a non-null key, and
	 * looked up when the photo is deleted.
	 */
	private Map<View,String> iamgeUplaodKey = new HashMap<View, String>(1);
	/**
	 * Only the first path given for a view is kept, so rebuilding the rows with the stored path
	 * never overwrites it.
	 */
	private Map<View,String> imagePathMap = new HashMap<View,String>();
	/**
	 * Upload keys of deleted photos; entries are only appended, and the caller reads the live list
	 * through getDeleteImageUplaodkey.
	 */
	private List<String> deleteImageUplaodkey = new ArrayList<String>(1);
	/**
	 * Row index mapped to the LinearLayout holding that row of photos inside llCameraLayout.
	 */
	private Map<Integer,LinearLayout> lineLinearlay = new HashMap<Integer, LinearLayout>();
	/**
	 * Photo grid state: horizontalWidth is the container width in px, everySize is the side of one
	 * 90dp square in px, lineImageCount is how many squares fit in a row, lineCount counts photos
	 * in the current row, and currLine is the current row index.
	 */
	private int horizontalWidth;
	private int imageCount;
	private int lineCount;
	private int currLine;
	private int everySize;
	private int lineImageCount;
	/**
	 * Created up front; dismiss releases it and sets it to null, and playVoice creates a new one
	 * when it finds null.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * True once the recording at FlowWebFragment.currentRecordPath has been set as data source and
	 * prepared. Playback completion, hiding the voice layout and dismiss clear it, so the next
	 * play reloads the file.
	 */
	private boolean hasSetSingSource;
	/**
	 * At most one timer and one task exist at a time; every stop path cancels both and sets them
	 * to null.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Message codes for handler: playback progress updates and photo removal.
	 */
	private final int PROGRESS_CHANGED = 100;
	private final int REMOVE_IMAGEVIEW = 101;
	private FlowWebFragment flowFragment;
	private boolean hasElectronicSign;
	private String phrase;
	
	/**
	 * Created with the default constructor, so it runs on the looper of the thread that built the
	 * popup. That is why the timer thread posts progress here instead of touching the ProgressBar
	 * itself.
	 */
	private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            if (msg.what == PROGRESS_CHANGED) {
            	pbVoiceBar.setProgress(msg.arg1);
            	// A value of 100 is posted by the completion listener; the bar then returns to 0
            	// and the button shows the play icon again.
            	if(msg.arg1>=100){
            		pbVoiceBar.setProgress(0);
            		ivVoicePlay.setImageResource(R.drawable.voice_play);
            	}
            	
            }else if(msg.what == REMOVE_IMAGEVIEW){
            	// Removal rebuilds the whole grid. Example with 4 photos per row and 6 photos:
            	// deleting the 2nd resets the counters, drops every row, then re-adds the
            	// remaining 5 as four in row 0 and one in row 1.
            	try {
            		lineCount = 0;
            		currLine = 0;
            		lineLinearlay.clear();
				    images.remove((View)msg.obj);
				    // A view that was never given a key yields null from the map, and that null is
				    // still appended.
				    deleteImageUplaodkey.add(iamgeUplaodKey.get((View)msg.obj));
				    // Each row is emptied before the rows are dropped, so every DelImageView loses
				    // its old parent and can be added to a new row; adding a view that still has a
				    // parent throws.
				    for(int i=0;i<llCameraLayout.getChildCount();i++){
				    	LinearLayout temp = (LinearLayout) llCameraLayout.getChildAt(i);
				    	temp.removeAllViews();
				    }
				    llCameraLayout.removeAllViews();
				    for(DelImageView imageView:images){
				    	// The null key keeps the existing key mapping, the stored path is reused,
				    	// and the view is not added to images again because it is already in the
				    	// list.
				    	setPictureLayout(imageView,null,imagePathMap.get(imageView));
				    }
				    setScrollViewBackground();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        };
	};
	/**
	 * initViews must run first, because initParams, getOperation and registListener all
	 * dereference the view fields it assigns. The last argument to super makes the window
	 * focusable so the EditText can take input.
	 */
	public SignatureOpinionPop(Context context,FlowWebFragment flowFragment,View view, int width, int height
			,List<OperationBean> operations,boolean hasElectronicSign,String phrase){
		super(view, width, height, true);
		this.mContext = context;
		this.flowFragment = flowFragment;
		this.operations = operations;
		this.hasElectronicSign = hasElectronicSign;
		this.phrase = phrase;
		setContentView(view);
		setAnimationStyle(R.style.AnimBottom_pop);
		// Asks for the soft keyboard to be shown as soon as the popup appears.
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    setBackgroundDrawable(new BitmapDrawable());  
	    setFocusable(true);  
	    setTouchable(true);  
	    setOutsideTouchable(false);
	    initViews(view);
	    initParams();
	    getOperation();
	    registListener(view);
		
	}
	/**
	 * 隐藏软键盘
	 * @param editText
	 */
	private void hideSoftInput(EditText editText){
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	/**
	 * Expects a JSON object with a "phrases" array of {name, value} entries. A JSON error stops
	 * parsing, but any entries read before it still get views. Each phrase becomes a
	 * BottomTextView labelled with its name, and the last one is told not to draw. A tap hides the
	 * list and appends the value on a new line: text "OK" plus phrase "Agree" gives "OK\nAgree",
	 * while empty text gives just "Agree".
	 */
	private void initPhrase(){
		if(phrase!=null&&!"".equals(phrase)){
			try {
				JSONArray jsonArr = new JSONObject(phrase).getJSONArray("phrases");
				for(int i =0;i<jsonArr.length();i++){
					JSONObject jobj = jsonArr.getJSONObject(i);
					Phase phase = new Phase();
					phase.setName(ActivityUtil.getDataFromJson(jobj, "name"));
					phase.setValue(ActivityUtil.getDataFromJson(jobj, "value"));
					phases.add(phase);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for(int i=0;i<phases.size();i++){
				BottomTextView view  = (BottomTextView) View.inflate(mContext,R.layout.phase,null);
				view.setText(phases.get(i).getName());
				if(i==phases.size()-1){
					view.setNeedDraw(false);
				}
				// Copied into a final local so each anonymous listener keeps its own phrase value.
				final String content = phases.get(i).getValue();
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						scroll_select.setVisibility(View.GONE);
						llCommonlyLanguageLayout.setVisibility(View.GONE);
						String originStr = getSignContentText();
						if(originStr==null){
							originStr="";
						}
						if("".equals(originStr)){
							etContent.setText(content);
						}else{
							etContent.setText(originStr+"\n"+content);
						}
						
						// setText leaves the cursor at the start, so it is moved to the end to
						// continue typing after the phrase.
						setEditCureLast(etContent);
					}
				});
				llCommonlyLanguageLayout.addView(view);
			}
		}
	}
	/**
	 * 将光标移动到最后
	 * @param editText
	 */
	private void setEditCureLast(EditText editText){
		// 将光标移动到最后
		CharSequence charSeq = editText.getText();
		// Selection works only on Spannable text, which an EditText normally holds; the check
		// avoids a cast failure on any other CharSequence.
		if (charSeq != null && charSeq instanceof Spannable) {
			Spannable spanText = (Spannable) charSeq;
			Selection.setSelection(spanText, charSeq.length());
		}
	}
	
	//底部操作按钮状态
	public void getOperation() {
		try {
			// Caps the buttons at six, the number of RadioButtons in the layout. With 8 operations
			// only the first 6 are shown; with 3, count becomes 3 and the other three buttons keep
			// their layout visibility.
			int count = 6;
			if (!operations.isEmpty()) {
				// The bar is shown only for a non-empty list; an empty list leaves it as laid out.
				bottomOperation.setVisibility(View.VISIBLE);
				if (operations.size() <= 6) {
					count = operations.size();
				}
				for (int i = 0; i < count; i++) {
					OperationBean operationBean = operations.get(i);
					if (i == 0) {
						setButtomVisable(mRbFirst, operationBean);
					} else if (i == 1) {
						setButtomVisable(mRbSecond, operationBean);
					} else if (i == 2) {
						setButtomVisable(mRbThird, operationBean);
					} else if (i == 3) {
						setButtomVisable(mRbFourth, operationBean);
					} else if (i == 4) {
						setButtomVisable(mRbFifth, operationBean);
					} else if (i == 5) {
						setButtomVisable(mRbSixth, operationBean);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Maps type codes "0" to "5" to icons; any other type leaves the button's existing compound
	 * drawables. The method returns before touching the button when the button is null or the
	 * fragment reports its main footer view as null. Otherwise it also asks the fragment to show
	 * that footer. A click hides the keyboard, then passes the operation's callback and type to
	 * clickOperition.
	 */
	private void setButtomVisable(RadioButton button, OperationBean operation) {
		Resources res = mContext.getResources();
		String type = operation.getType();
		Drawable drawable = null;
		if ("0".equals(type)) { // 提交
			drawable = res.getDrawable(R.drawable.flow_pad_submit);
		} else if ("2".equals(type)) { // 不同意
			drawable = res.getDrawable(R.drawable.flow_pad_submit_no);
		} else if ("3".equals(type)) { // 同意
			drawable = res.getDrawable(R.drawable.flow_pad_submit_yes);
		} else if ("4".equals(type)) { // 转发
			drawable = res.getDrawable(R.drawable.flow_pad_forwarding);
		} else if ("1".equals(type)) { // 驳回
			drawable = res.getDrawable(R.drawable.flow_pad_return);
		} else if ("5".equals(type)) { // 撤回
			drawable = res.getDrawable(R.drawable.flow_pad_recycing);
		}
		if (button == null
				|| flowFragment.isMainFlowFootViewNull() == true) {
			return;
		}
		flowFragment.setMainFlowFootViewVisible();
		if (drawable != null) {
			// setCompoundDrawables draws nothing without bounds, so the bounds are set to the
			// drawable's minimum size first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			button.setCompoundDrawables(null, drawable, null, null);
		}
		String butNamr = operation.getName();
		final String callback = operation.getCallback();
		final String operationType = operation.getType();
		button.setText(butNamr);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etContent.getWindowToken(),0); 
				flowFragment.clickOperition(callback, operationType);
			}
		});
	}

 
	/**
	 * The seal button appears only when the constructor was told electronic signing is available.
	 */
	private void initParams() {
		if(hasElectronicSign){
			tvElectronicSign.setVisibility(View.VISIBLE);
		}else{
			tvElectronicSign.setVisibility(View.GONE);
		}
		
		mImageLoader = ImageLoader.getInstance(mContext);
		etContent.setFocusableInTouchMode(true);
		etContent.setFocusable(true);
	}
	
	
	
	
	/**
	 * Keeps the caller's map rather than a copy, so PDF and annotation removals below delete
	 * entries from the caller's own map.
	 */
	public void setPictureUpload(Map<String, String> pictureUpload) {
		this.pictureUpload = pictureUpload;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getDeleteImageUplaodkey() {
		return deleteImageUplaodkey;
	}
	private String getSignContentText(){
		String textContent = etContent.getText().toString();
		if(textContent==null){
			textContent="";
		}
		return textContent;
	}
	/**
	 * A null or empty url changes nothing. The literal "markId:Empty" clears the seal image and
	 * forgets the url. Any other url is displayed and kept so a tap can open the cached file.
	 */
	public void setElectImageVisible(String url){
		if(url!=null&&!"".equals(url)){
			if("markId:Empty".equals(url)){
				ivElectronicImage.setVisibility(View.GONE);
				ivElectronicImage.setImageBitmap(null);
				electronicSignUrl = null;
			}else{
				ivElectronicImage.setVisibility(View.VISIBLE);
				mImageLoader.DisplayImage(url, ivElectronicImage, false,R.drawable.blog_photo_failure);
				electronicSignUrl = url;	
			}
		}
	}
	
	/**
	 * 设置pdf精简的文本
	 * @param pdfPath pdf路径
	 * @param uploadKey pdf对应的key
	 */
	public void setPdf(final String pdfPath,final String uploadKey){
		// A null path adds nothing. The label is the text after the last '/':
		// "/sdcard/a/report.pdf" shows "report.pdf", and a path with no '/' shows whole. The row's
		// tag is the upload key so removePdfByTag can find it later; the row's remove button also
		// drops that key from pictureUpload.
		if(pdfPath!=null){
			try {
				final View pdfParent = View.inflate(mContext, R.layout.pdftext,null);
				TextView pdf_text = (TextView) pdfParent.findViewById(R.id.pdf_text);
				pdf_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG ); 
				pdf_text.setPadding(10, 0, 0, 0);//设置左移
				pdf_text.setTextColor(mContext.getResources().getColor(R.color.blue));
				pdf_text.setText(pdfPath.substring(pdfPath.lastIndexOf("/")+1, pdfPath.length()));
				View remove = pdfParent.findViewById(R.id.remove_pdf);
				remove.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						llPDFLayout.removeView(pdfParent);
						pictureUpload.remove(uploadKey);
						setScrollViewBackground();
					}
				});
				pdf_text.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						File file = new File(pdfPath);
						// The viewer starts only if the file still exists; it gets the path and
						// upload key as extras and uses request code 1111.
						if(file.exists()){
		                	Uri uri = Uri.parse(file.getAbsolutePath());
		                	Intent intent = new Intent(mContext, MuPDFActivity.class);
		                	intent.setAction(Intent.ACTION_VIEW);
		                	intent.setData(uri);
		                	intent.putExtra("pdfPath", pdfPath);
		                	intent.putExtra("uploadKey", uploadKey);
		                	flowFragment.getParentFragment().startActivityForResult(intent,1111);
		                	
		                }
					}
				});
				llPDFLayout.addView(pdfParent);
				pdfParent.setTag(uploadKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 删除pdf
	 * @param uploadKey
	 */
	public void removePdfByTag(String uploadKey){
		// findViewWithTag matches tags with equals, so when two rows share a key only the first is
		// removed. An unknown key changes nothing. The tag is cleared before removal so the
		// detached view can no longer be found by it.
		View pdfParent = llPDFLayout.findViewWithTag(uploadKey);
		if(pdfParent!=null){
			pdfParent.setTag(null);
			llPDFLayout.removeView(pdfParent);	
     		pictureUpload.remove(uploadKey);
		}
	}
	
	
	
	private void registListener(View view){
		// Buttons, preview images and the blank layout areas below all share this class's onClick.
		tvBack.setOnClickListener(SignatureOpinionPop.this);
		tvElectronicSign.setOnClickListener(SignatureOpinionPop.this);
		tvHandEndorsement.setOnClickListener(SignatureOpinionPop.this);
		tvFullNotation.setOnClickListener(SignatureOpinionPop.this);
		tvVoice.setOnClickListener(SignatureOpinionPop.this);
		ivVoicePlay.setOnClickListener(SignatureOpinionPop.this);
		tvTakingPictures.setOnClickListener(SignatureOpinionPop.this);
		tvPhotoAlbum.setOnClickListener(SignatureOpinionPop.this);
		ivElectronicImage.setOnClickListener(SignatureOpinionPop.this);
		ivHandImage.setOnClickListener(SignatureOpinionPop.this);
		windowLayout.setOnClickListener(SignatureOpinionPop.this);
		// Long press pastes clipboard text at the cursor when there is any. Returning false lets
		// the EditText's own long-click handling run as well, and any failure during insertion is
		// caught and logged.
		etContent.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				try {
					ClipboardManager cm = (ClipboardManager) mContext
							.getSystemService(Context.CLIPBOARD_SERVICE);
					if(cm.getText()!=null&&!ActivityUtil.isNull(cm.getText().toString())){
		            	int index = etContent.getSelectionStart();//获取光标所在位置
		            	Editable editable = etContent.getText();  //获取EditText的文字
		            	editable.insert(index, cm.getText());//将要插入的文字放到其中
		            	ActivityUtil.DisplayToast(mContext, mContext.getString(R.string.paste));
		            }
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
		etContent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the scroll container is hidden here; the phrase layout keeps its
				// visibility.
				if(scroll_select.getVisibility()==View.VISIBLE){
					scroll_select.setVisibility(View.GONE);
				}
				
			}
		});
		tvCommonlyLanguage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View btn) {
				// If either of the two views is hidden, both are shown; otherwise both are hidden.
				if(scroll_select.getVisibility()==View.GONE||llCommonlyLanguageLayout.getVisibility()==View.GONE){
					scroll_select.setVisibility(View.VISIBLE);
					llCommonlyLanguageLayout.setVisibility(View.VISIBLE);
				}else{
					scroll_select.setVisibility(View.GONE);
					llCommonlyLanguageLayout.setVisibility(View.GONE);
				}
				//如果没有加载过  就进行加载
				if(llCommonlyLanguageLayout.getChildCount()==0){
					initPhrase();
					hideSoftInput(etContent);
				}
			}
		});
		// Taps on blank regions reach onClick so they can close the phrase list and cancel pending
		// delete marks.
		view.findViewById(R.id.signature_opinion_rl_head).setOnClickListener(SignatureOpinionPop.this);
		view.findViewById(R.id.signature_opinion_rl_bottom).setOnClickListener(SignatureOpinionPop.this);
		view.findViewById(R.id.signature_opinion_ll_whitespace).setOnClickListener(SignatureOpinionPop.this);
		view.findViewById(R.id.signature_opinion_ll_tools).setOnClickListener(SignatureOpinionPop.this);
		view.findViewById(R.id.signature_opinion_ll_Vocielayout).setOnClickListener(SignatureOpinionPop.this);
		view.findViewById(R.id.signature_opinion_ll_imagelayout).setOnClickListener(SignatureOpinionPop.this);
		view.findViewById(R.id.signature_opinion_ll_CameraLayout).setOnClickListener(SignatureOpinionPop.this);
		view.findViewById(R.id.signature_opinion_ll_PDFLayout).setOnClickListener(SignatureOpinionPop.this);
	}

	private void initViews(View view) {
		windowLayout = (RelativeLayout) view.findViewById(R.id.signature_opinion_rl_layout);
		tvBack = (TextView) view.findViewById(R.id.back);
		tvCommonlyLanguage = (TextView) view.findViewById(R.id.signature_opinion_tv_commonly);
		scroll_select = (ScrollView) view.findViewById(R.id.scroll_select);
		tvElectronicSign = (TextView) view.findViewById(R.id.signature_opinion_tv_electronicSign);
		tvFullNotation = (TextView) view.findViewById(R.id.signature_opinion_tv_fullNotation);
		tvHandEndorsement = (TextView) view.findViewById(R.id.signature_opinion_tv_handEndorsement);
		tvVoice = (TextView) view.findViewById(R.id.signature_opinion_tv_voice);
		tvTakingPictures = (TextView) view.findViewById(R.id.signature_opinion_tv_TakingPictures);
		tvPhotoAlbum = (TextView) view.findViewById(R.id.signature_opinion_tv_PhotoAlbum);
		etContent = (EditText) view.findViewById(R.id.signature_opinion_et_signContent);
		llVoiceLayout = (LinearLayout) view.findViewById(R.id.signature_opinion_ll_Vocielayout);
		ivVoicePlay = (ImageView) view.findViewById(R.id.signature_opinion_iv_play);
		pbVoiceBar = (ProgressBar) view.findViewById(R.id.signature_opinion_pb_voicePlay);
		ivElectronicImage = (ImageView) view.findViewById(R.id.signature_opinion_iv_ElectronicImage);
		ivNotationImage = (DelImageView) view.findViewById(R.id.signature_opinion_iv_NotationImage);
		ivHandImage = (ImageView) view.findViewById(R.id.signature_opinion_iv_HandImage);
		llCameraLayout = (LinearLayout) view.findViewById(R.id.signature_opinion_ll_CameraLayout);
		llPDFLayout = (LinearLayout) view.findViewById(R.id.signature_opinion_ll_PDFLayout);
		llCommonlyLanguageLayout = (LinearLayout) view.findViewById(R.id.signature_opinion_ll_commonlanguageLayout);
		
		mScrollView = (ScrollView) view.findViewById(R.id.signature_opinion_ScrollView);
		bottomOperation = view.findViewById(R.id.bottom_operation);
		mRbFirst = (RadioButton) view.findViewById(R.id.first);
		mRbSecond = (RadioButton) view.findViewById(R.id.second);
		mRbThird = (RadioButton) view.findViewById(R.id.third);
		mRbFourth = (RadioButton) view.findViewById(R.id.fourth);
		mRbFifth = (RadioButton) view.findViewById(R.id.fifth);
		mRbSixth = (RadioButton) view.findViewById(R.id.sixth);
	}

	public EditText getEtContent() {
		return etContent;
	}
	public void setWebView(WebView webView) {
		this.webView = webView;
	}
	public void setIsAnnexUpload(String isAnnexUpload) {
		this.isAnnexUpload = isAnnexUpload;
	}
	public void setIsSignatureAppendfix(String isSignatureAppendfix) {
		this.isSignatureAppendfix = isSignatureAppendfix;
	}
	public void setFormFinished(boolean isFormFinished) {
		this.isFormFinished = isFormFinished;
	}
	public void setMustInputRemark(boolean isMustInputRemark){
		if (isMustInputRemark) {
			if (etContent != null) {
				String text = etContent.getEditableText().toString();
				if (text == null||"".equals(text)) {
					etContent.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							
						}
						
						@Override
						public void afterTextChanged(Editable editable) {
							String text = editable.toString();
							if (text != null) {
								if ("".equals(text)) {
								}
							}
						}
					});
				}
				
			}
		}
	}
	
	/**
	 * Hiding the voice layout stops playback, resets the progress UI and the player, clears the
	 * loaded source, and then calls recod. Since the layout is now hidden, recod opens the
	 * recorder for a new recording. Showing the layout only changes its visibility.
	 */
	public void setVoiceLayoutVisable(int visibility){
		try {
			llVoiceLayout.setVisibility(visibility);
			if(visibility==View.GONE){
				ivVoicePlay.setImageResource(R.drawable.voice_play);
				pbVoiceBar.setProgress(0);
				cancelProgressTimer();
				if(mediaPlayer!=null){
					mediaPlayer.reset();
				}
				hasSetSingSource = false;
				recod();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses a light grey background while any attachment is present and white otherwise; callers
	 * run it after each attachment change.
	 */
	public void setScrollViewBackground(){
		if(llVoiceLayout.getVisibility()==View.VISIBLE
					||ivElectronicImage.getVisibility()==View.VISIBLE
					||ivHandImage.getVisibility()==View.VISIBLE
					||ivNotationImage.getVisibility()==View.VISIBLE
					||llCameraLayout.getChildCount()>0
					||llPDFLayout.getChildCount()>0){
			mScrollView.setBackgroundColor(Color.parseColor("#fafafa"));
		}else{
			mScrollView.setBackgroundColor(Color.parseColor("#ffffff"));
		}
	}
	/*隐藏软键盘*/
	@Override
	public void dismiss() {
		// Releases the player and sets it to null so that a later playVoice builds a fresh one.
		// The activity's overlay view is also hidden before the window closes.
		hideSoftInput(etContent);
		cancelProgressTimer();
		if(mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		hasSetSingSource = false;
		ivVoicePlay.setImageResource(R.drawable.voice_play);
		pbVoiceBar.setProgress(0);
		if(mContext instanceof WorkCenterPadActivity)
			((WorkCenterPadActivity)mContext).getMontmorilloniteView().setVisibility(View.GONE);
		super.dismiss();
	}
	
	/**
	 * Stops progress sampling; safe to call when nothing is running because both fields are
	 * null-checked.
	 */
	private void cancelProgressTimer(){
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		if(timerTask!=null){
			timerTask.cancel();
			timerTask = null;
		}
	}
	
	public void setSignContentSystem(String signContetnFromSystem){
		// Only non-empty text replaces the field, so a null or empty value keeps what the user
		// typed.
		if(signContetnFromSystem!=null&&!"".equals(signContetnFromSystem)&&etContent!=null){
			etContent.setText(signContetnFromSystem);  
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Blank-area taps close the phrase list and clear the delete mark on every photo and
			// on the annotation image, redrawing each one that changes.
			case R.id.signature_opinion_ll_CameraLayout:
			case R.id.signature_opinion_ll_PDFLayout:
			case R.id.signature_opinion_ll_Vocielayout:
			case R.id.signature_opinion_ll_imagelayout:
			case R.id.signature_opinion_ll_tools:
			case R.id.signature_opinion_ll_whitespace:
			case R.id.signature_opinion_rl_bottom:
			case R.id.signature_opinion_rl_head:
			case R.id.signature_opinion_rl_layout:
				if(llCommonlyLanguageLayout.getVisibility()== View.VISIBLE){
					llCommonlyLanguageLayout.setVisibility(View.GONE);
				}
				for(int i =0;i<images.size();i++){
					if(images.get(i).isHasDel()){
						images.get(i).setHasDel(false);
						images.get(i).invalidate();
					}
				}
				if(ivNotationImage.getVisibility()== View.VISIBLE&&ivNotationImage.isHasDel()){
					ivNotationImage.setHasDel(false);
					ivNotationImage.invalidate();
				}
				break;
		case R.id.back:
			dismiss();
			break;
		case R.id.signature_opinion_iv_ElectronicImage:
			// With no seal url the cache lookup gets null; openPicture ignores a null or empty
			// path.
			openPicture(mImageLoader.getFileCache().getSavePath(electronicSignUrl));
			break;
		case R.id.signature_opinion_iv_HandImage:
				// currentSignPath is a static field on FlowWebFragment, shared with the fragment
				// that records the handwritten signature path.
				openPicture(FlowWebFragment.currentSignPath);
			break;
		case R.id.signature_opinion_tv_electronicSign:
			electronicSign();
			break;
		case R.id.signature_opinion_tv_fullNotation:
			// Full annotation is gated like photo uploads. The target path is a static field on
			// AnnotationWithZoneActivity rather than an Intent extra, so it is assigned before the
			// web view screenshot and the launch with request code 1001.
			String check = checkCanUploadPicture();
			if(check==null){
				AnnotationWithZoneActivity.PATH = Environment.getExternalStorageDirectory()
	                .getAbsolutePath()
	                + "/Android/data/com.calvivik.view/image/"
	                + AnnotationWithZoneActivity.getFileName();
				ScreenShot.saveWebviewContent(webView);
				Intent intent = new Intent(mContext,AnnotationWithZoneActivity.class);
				flowFragment.getParentFragment().startActivityForResult(intent,1001);
			}else{
				Toast.makeText(mContext,check, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.signature_opinion_tv_handEndorsement:
			Intent intent = new Intent(mContext,HandWritingActivity.class);
			// Handwriting results return to the parent fragment under request code 100.
			flowFragment.getParentFragment().startActivityForResult(intent,100);
			break;
		case R.id.signature_opinion_tv_voice:
			recod();
			
			break;
		case R.id.signature_opinion_iv_play:
			playVoice();			
			break;
		case R.id.signature_opinion_tv_TakingPictures:
			cammer();
			break;
		case R.id.signature_opinion_tv_PhotoAlbum:
			photo();
			break;
		default:
			break;
		}
	}

	
	/**
	 * Opens DailogActivity with the image path in "content" and create_type "1"; a null or empty
	 * path does nothing.
	 */
	private void openPicture(String imgPath) {
		if(imgPath!=null&&!"".equals(imgPath)){
			Intent intent = new Intent();
			intent.putExtra("content", imgPath);
			intent.putExtra("create_type", "1");
			intent.setClass(mContext, DailogActivity.class);
			flowFragment.startActivity(intent);
		}
	}
	
	public void setCameraTool(CameraToolForFragment cameraTool) {
		this.cameraTool = cameraTool;
	}
	/**
	 * Camera and gallery are both gated by checkCanUploadPicture, and both name their files by
	 * time.
	 */
	private void cammer() {
		String check = checkCanUploadPicture();
		if(check==null){
			cameraTool.setUseTimeName(true);
			cameraTool.takePicture();
		}else{
			Toast.makeText(mContext,check, Toast.LENGTH_LONG).show();
		}
		
	}
	private void photo() {
		String check = checkCanUploadPicture();
		if(check==null){
			cameraTool.setUseTimeName(true);
			cameraTool.getPictureFromGallery();
		}else{
			Toast.makeText(mContext,check, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Adds one photo as a square to the current row and starts a new row when the current one is
	 * full. Width and per-row count are computed once: a 600 px container with 90dp at 135 px
	 * gives 4 per row, so after the 4th photo lineCount is 4 and the next photo opens row 1. If
	 * the container has no width yet, both values stay 0 and are retried on the next call;
	 * meanwhile lineCount >= 0 always holds, so each photo starts its own row.
	 */
	public  void setPictureLayout(DelImageView imageView ,String currPicUploadKey,final String imagePath){
		if(!imagePathMap.containsKey(imageView)){
			imagePathMap.put(imageView, imagePath);
		}
		if(currPicUploadKey!=null){
			iamgeUplaodKey.put(imageView, currPicUploadKey);
		}
		if(!images.contains(imageView)){
			images.add(imageView);
		}
		if(horizontalWidth==0){
			horizontalWidth = llCameraLayout.getWidth();
		}
		if(lineImageCount==0){
			everySize = DensityUtil.dip2px(mContext, 90);
			lineImageCount = horizontalWidth/everySize;
		}
		if(lineCount>=lineImageCount){
			lineCount = 0;
			currLine++;
		}
		final int parentLine;
		if(!lineLinearlay.containsKey(currLine)){
			LinearLayout layout = (LinearLayout) View.inflate(mContext, R.layout.image_linearlayout,null);
			layout.addView(imageView,everySize,everySize);
			lineLinearlay.put(currLine, layout);
			llCameraLayout.addView(layout);
		}else{
			LinearLayout layout = lineLinearlay.get(currLine);
			layout.addView(imageView,everySize,everySize);
		}
		// Long press marks the photo for deletion. Because returning false still lets a click
		// follow on release, isLongPress makes that one click be ignored (see the first branch
		// below).
		imageView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				((DelImageView)view).setHasDel(true);
				((DelImageView)view).setLongPress(true);
				((DelImageView) view).invalidate();
				return false;
			}
		});
		// Row index at the time the photo was added, captured as final for the click listener.
		parentLine = currLine;
		imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(((DelImageView)view).isLongPress()){
					((DelImageView)view).setLongPress(false);
				}else if(((DelImageView)view).isHasDel()){
					// Removal goes through the handler, which rebuilds the grid and records the
					// upload key.
					Message msg  = new Message();
					msg.what = REMOVE_IMAGEVIEW;
					msg.arg1 = parentLine;
					msg.obj = view;
					handler.sendMessage(msg);
				}else{
					// With no mark, a tap previews the photo when a path exists.
					if(imagePath!=null){
						Intent intent = new Intent(mContext, DailogActivity.class);
						intent.putExtra("content", imagePath);
						intent.putExtra("create_type", "1");
						flowFragment.startActivity(intent);
					}
				}
			}
		});
		lineCount++;
		
	}
	private void electronicSign(){
		// Does nothing until setWebView has supplied the form's WebView; the sign call runs as
		// JavaScript inside the page.
		if(webView!=null){
			webView.loadUrl("javascript:window.showhtml.doSignChapter(window.getFormSignatureCallback());");
		}
	}
	
	/**
	 * Toggles playback. Pausing keeps the prepared source, so the next tap resumes from the same
	 * position. Starting recreates the player if dismiss released it and loads currentRecordPath
	 * only while hasSetSingSource is false. Any setup failure is caught, and then no timer is
	 * scheduled and the icon is not changed.
	 */
	private void playVoice(){
		if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			//暂停动画
			if(timer!=null){
				timer.cancel();
				timer = null;
			}
			if(timerTask!=null){
				timerTask.cancel();
				timerTask = null;
			}
			ivVoicePlay.setImageResource(R.drawable.voice_play);
		}else{
			try {
				if(mediaPlayer==null){
					mediaPlayer = new MediaPlayer();
					hasSetSingSource = false;
				}
				if(!hasSetSingSource){
					mediaPlayer.reset();
					mediaPlayer.setDataSource(FlowWebFragment.currentRecordPath);
					mediaPlayer.prepare();
					hasSetSingSource = true;
				}
				//利用定时器开启音频播放进度动画，100毫秒执行一次
				timer = new Timer();
				timerTask = new TimerTask() {
					public void run() {
						try {
							if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
								Message msg = new Message();
								msg.what = PROGRESS_CHANGED;
								// Integer percentage of playback: 4500 ms into a 9000 ms clip
								// gives 50. Values are clamped to 100, and a zero duration throws
								// and is caught inside the task.
								msg.arg1 = (mediaPlayer.getCurrentPosition() * 100)
										/ mediaPlayer.getDuration();
								if(msg.arg1>=100){
									msg.arg1 = 100;
								}
								handler.sendMessage(msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				};
				// On completion sampling stops, 100 is posted so the handler resets the bar and
				// icon, and the source flag is cleared so the next play prepares the file again.
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						if(timer!=null){
							timer.cancel();
							timer = null;
						}
						if(timerTask!=null){
							timerTask.cancel();
							timerTask = null;
						}
						Message msg = new Message();
						msg.what = PROGRESS_CHANGED;
						msg.arg1 = 100;
						handler.sendMessage(msg);
						hasSetSingSource = false;
					}
				});
				mediaPlayer.start();
				// Scheduled after start so the first tick, at delay 0, already sees the player as
				// playing.
				timer.schedule(timerTask, 0, 100); 
				ivVoicePlay.setImageResource(R.drawable.voice_pause);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Pauses any playback first. If the voice layout is hidden it opens VoiceActivity to record
	 * into a fixed record.mp3 under external storage, which needs mounted storage or nothing
	 * starts. If the layout is visible it opens the existing recording in play mode. Both use
	 * request code 4.
	 */
	private void recod(){
		if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			//暂停动画
			if(timer!=null){
				timer.cancel();
				timer = null;
			}
			if(timerTask!=null){
				timerTask.cancel();
				timerTask = null;
			}
			ivVoicePlay.setImageResource(R.drawable.voice_play);
		} 
		Intent intent = new Intent(mContext,VoiceActivity.class);
		if(llVoiceLayout.getVisibility()!=View.VISIBLE){
			String recordPath = getSDPath();
			if(recordPath!=null){
				File dir = new File(recordPath+"/Android/data/com.calvivik.view/record/");
				if(!dir.exists()){
					dir.mkdirs();
				}
				// The path is stored in the static field that playVoice later reads, so playback
				// always uses the most recent recording location.
				FlowWebFragment.currentRecordPath = dir.getPath()+"/record.mp3";
				intent.putExtra("flag","record");
				intent.putExtra("currentRecordPath", FlowWebFragment.currentRecordPath);
				flowFragment.getParentFragment().startActivityForResult(intent,4);
			}
		}else{
			intent.putExtra("flag", "play");
			intent.putExtra("currentRecordPath", FlowWebFragment.currentRecordPath);
			flowFragment.getParentFragment().startActivityForResult(intent,4);
		}
	} 
	
	/**
	 * Returns the external storage root only when its state is MEDIA_MOUNTED, otherwise null.
	 */
	private String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			return Environment.getExternalStorageDirectory().toString();
		} else {
			return null;
		}
	}
	/**
	 * Returns null when uploads are allowed, otherwise a message to show. Checks run in order: an
	 * unfinished form first, then a non-empty isAnnexUpload, then a non-empty
	 * isSignatureAppendfix; those two strings are shown as given.
	 */
	private String checkCanUploadPicture() {
		String result = null;
		if(!isFormFinished){
			result = "流程没有加载完毕或者没有找到该功能";
		}else if(isAnnexUpload!=null&&!"".equals(isAnnexUpload)){
			 result = isAnnexUpload;
		}else if(isSignatureAppendfix!=null&&!"".equals(isSignatureAppendfix)){
			result = isSignatureAppendfix;
		}
		return result;
	}
	public void setSignHand(String path) {
		// A null path hides and clears the signature image; any other path is decoded from file
		// and shown.
		if(path!=null){
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			ivHandImage.setImageBitmap(bitmap);
			ivHandImage.setVisibility(View.VISIBLE);
		}else{
			ivHandImage.setImageBitmap(null);
			ivHandImage.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Clears any delete mark, shows the given bitmap with the given visibility, and replaces both
	 * listeners so they capture this call's key and path. A tap after a long press is swallowed
	 * once. A tap while marked hides the image and removes its upload key. Otherwise a tap reopens
	 * the annotation editor on the path with request code 1001.
	 */
	public void setAnnotation(int visibile,final String uploadKey,final String path,Bitmap bitmap){
		ivNotationImage.setHasDel(false);
		ivNotationImage.setImageBitmap(bitmap);
		ivNotationImage.setVisibility(visibile);
		ivNotationImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(((DelImageView)view).isLongPress()){
					((DelImageView)view).setLongPress(false);
				}else if(((DelImageView)view).isHasDel()){
					view.setVisibility(View.GONE);
					pictureUpload.remove(uploadKey);
					setScrollViewBackground();
				}else{
					Intent intent = new Intent(mContext,AnnotationWithZoneActivity.class);
					intent.putExtra("path", path);
					flowFragment.getParentFragment().startActivityForResult(intent,1001);
				}
			}
		});
		
		// Same long-press marking as the photos: set the delete and long-press flags and redraw,
		// returning false so the following click is ignored once.
		ivNotationImage.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				((DelImageView)view).setHasDel(true);
				((DelImageView)view).setLongPress(true);
				((DelImageView) view).invalidate();
				return false;
			}
		});
		
	}
}
