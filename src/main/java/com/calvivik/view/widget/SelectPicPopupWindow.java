/*
 * Shows a full-screen form where the user writes and submits a workflow opinion. The text can come
 * from typing, from clipboard paste or from preset phrases parsed out of a JSON string, and it can
 * carry attachments: photos in a wrapping grid, PDF rows, an annotation image, a handwriting
 * preview, a voice recording and a seal image. Up to three operation buttons are filled from the
 * operation list, and any further operations go to an overflow menu. Actions are handed to the
 * hosting FlowActivity through clickOperition, startActivityForResult and static paths on
 * FlowActivity. The photo grid keeps its row state in fields shared by setPichureLayout and the
 * handler that rebuilds the grid after a delete, and dismiss stops the progress timer and releases
 * the player.
 */
package com.calvivik.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.AnnotatePDFActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.widget.BottomTextView;
import com.calvivik.view.AnnotationWithZoneActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.AudioRecordActivity;
import com.calvivik.view.FlowActivity;
import com.calvivik.view.HandWritingActivity;
import com.calvivik.view.MainFlowActivity;
import com.calvivik.view.MyAnimations;
import com.calvivik.view.VoiceActivity;
import com.calvivik.view.bean.OperationBean;
import com.calvivik.view.bean.Phase;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.DailogActivity;
import com.calvivik.view.util.ScreenShot;
import com.calvivik.view.widget.FullBottomScrollView.setOnClickScrollListener;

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
 * @ClassName: SelectPicPopupWindow  操作按钮弹框
 * @Description: 提交工作流
 */
public class SelectPicPopupWindow extends PopupWindow implements OnClickListener{
	
	private  RelativeLayout main;		
	//常用语部分
	public  View sing_layout, bottom_operation;
	private View contentView;
	//关闭
	private Button topClose;			
	//页面基础布局
	private RelativeLayout composerButtonsWrapper,composerButtonsShowHideButton;						
	private ImageView composerButtonsShowHideButtonIcon;
	//弹出提交试图
	public View scrollContent,scrollBottomContent;
	/**
	 * Its measured height is used as the side length of every photo thumbnail cell, and dividing
	 * the grid width by it gives the number of cells per row.
	 */
	private View getSizeView;
	//常用语，语音，手写布局
	private  View scroll_select;		
	//图片显示控件,手写控件
	private ImageView signHand,elect_iamge;							
	//播放按钮
	private ImageView play;										
	//提交弹出页面
	private PopupWindow pop;												
	//电子印章地址
	private String elect_url=null,isAnnexUpload,isSignatureAppendfix;						
	//进度条,常用语标签，意见框，手写图片预览,标注预览
	private ProgressBar progress;									
	private TextView tip;		
	//图片控件布局
	private LinearLayout horizontal_layout,select_pop_more;	
	//自定义页面可下拉控件
	private FullBottomScrollView scrollView;						
	private DissPopRelativeLayout layout;
	private View mMenuView;	
	/**
	 * Filled by initData from the phrase JSON; entries are only appended, never cleared.
	 */
	private List<Phase> phases = new ArrayList<Phase>(1);	
	//播放器
	private MediaPlayer player =new MediaPlayer();
	private LinearLayout usuallyView;
	//JS传值WebView控件
	private WebView webView;
	
	/**
	 * Message codes read by handler: one for playback progress and one for rebuilding the grid
	 * after a photo is removed.
	 */
	private final int PROGRESS_CHANGED = 100;
	private final int REMOVE_IMAGEVIEW = 101;
	
	//正文
	public  RadioButton first,second,third,more;
	public EditText signContent;
	private TextView sign;								
	//标注预览
	private DelImageView annotationImageView;
	/**
	 * Photo thumbnails in display order; the rebuild after a delete re-adds them in this order.
	 */
	private List<DelImageView> images=new ArrayList<DelImageView>(1);							
	//FlowActivity
	private FlowActivity context;
	//水平空间弹框的宽度
	private int horizontalWidth;								
	//加载图片，每行图片的总数，已经添加的图片数量
	private ImageLoader mImageLoader;							 
	//每行子控件的宽高
	private int everySize;								
	//行的数量
	private int lineCount;										
	//每行图片的总数
	private int lineImageCount;									
	//当前行
	private int currLine;										
	//笔签预览
	public static ImageView first_pre;									
	//PDF附件列表布局
	private LinearLayout pdf_layout;						
	//图片控件对应的上传Key
	private Map<View,String> iamgeUplaodKey=new HashMap<View,String>(1);								
	//已删除图片的上传Key
	private List<String> deleteImageUplaodkey=new ArrayList<String>(1);		
	//上传信息
	private Map<String, String> pictureUpload=new HashMap<String, String>(1);	
	private String phrase;												
	//是否表单签章
	private boolean hasFormSignature,hasSetSingSource;										
	//是否设置录音播放资源
	
	//表单是否加载完成
	private boolean isFormFinished;
	//是否必须填写意见
	private boolean isMustInputRemark;		
	/**
	 * Flipped at the end of each subButtonHide call; true while the composer sub-buttons are
	 * expanded.
	 */
	private boolean areButtonsShowing;								
	/**
	 * Row index to the LinearLayout that holds that row's thumbnails.
	 */
	private Map<Integer,LinearLayout> lineLinearlay=new HashMap<Integer, LinearLayout>();
	private List<OperationBean> operations=new ArrayList<OperationBean>();				
	private static  int HANDWRITING_SC_CODE;
	
	public static ImageView third_pre;
	
	/**
	 * Started by playSing to post playback progress every 100 ms; it is cancelled on pause, on
	 * completion and in dismiss.
	 */
	Timer timer ;
	TimerTask timerTask;

	/**
	 * Builds the popup over mMenuView at full width and height. Phrases are parsed before views
	 * are looked up, and views are looked up before operations are applied, because getOperation
	 * writes into the buttons that initVeiw finds.
	 */
	public SelectPicPopupWindow(final FlowActivity context, View mMenuView, List<OperationBean> operations, String phrase, int high) {
		// The last argument makes the popup focusable, so the EditText inside it can take keyboard
		// input.
		super(mMenuView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);	
		
		this.context = context;
		this.phrase=phrase;
		this.mMenuView = mMenuView;
		this.setContentView(mMenuView);
		this.setAnimationStyle(R.style.AnimBottom_pop);
		// The soft keyboard is requested as visible and the popup is allowed to resize around it,
		// so the opinion box can be typed into as soon as it opens.
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);  
		setOutsideTouchable(false);    
		// A background drawable is set so the popup handles touch and back-key dismissal as the
		// platform expects.
		this.setBackgroundDrawable(new BitmapDrawable());	
		
		// The phrase list must be parsed here, because the loop below reads phases right after
		// this call.
		initData();
		initVeiw(mMenuView);
		this.operations = operations;
		getOperation();
		
		// The phrase container is looked up only here, so the tip listener set in initVeiw depends
		// on this assignment having run before any click.
		usuallyView=(LinearLayout)mMenuView.findViewById(R.id.select_linearlayout);
		
		for (int i = 0; i < phases.size(); i++) {
			BottomTextView view=(BottomTextView)View.inflate(context, R.layout.phase, null);
			view.setText(phases.get(i).getName());
			// The last phrase gets no separator drawn under it.
			if(i==phases.size()-1){
				view.setNeedDraw(false);
			}
			final String content=phases.get(i).getValue();
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					scroll_select.setVisibility(View.GONE);
					scrollView.setShouldChileScroll(false);
					// New phrase text is appended on a new line, for example existing text "Agree"
					// plus the phrase "OK" gives "Agree\nOK"; an empty box just receives the
					// phrase.
					String originStr=getSignContentText();
					if(originStr==null){
						originStr="";
					}
					if("".equals(originStr)){
						signContent.setText(content);
					}else{
						signContent.setText(originStr+"\n"+content);
					}		
					// Moves the cursor to the end so further typing continues after the inserted
					// phrase.
					setEditCureLast(signContent);	
				}
			});
			usuallyView.addView(view);
		}
		// setPdf adds rows to this layout, so setPdf must not be called before the constructor
		// finishes.
		pdf_layout =(LinearLayout)mMenuView.findViewById(R.id.pdf_layout);
	}
	
	/**
	 * The first three operations are bound to first, second and third in order. With more than
	 * three, the more button is shown and toggles an overflow list. For example, five operations
	 * fill all three buttons, and the overflow is built from indexes 3 and 4. An empty list leaves
	 * bottom_operation as the layout had it, and any exception is only printed.
	 */
	public void getOperation(){
		try{
		if(!operations.isEmpty()){
			bottom_operation.setVisibility(View.VISIBLE);
			int count = 0;
			if(operations.size()>3){
				count = 3;
			}else{
				count = operations.size();
			}
			for (int i = 0; i < count; i++) {
				
				OperationBean operationBean = operations.get(i);
				if(i==0){
					setButtomVisable(first, operationBean);
				}else if(i==1){
					setButtomVisable(second, operationBean);
				}else if(i==2){
					setButtomVisable(third, operationBean);
				}
			}
			
			if(operations.size()>3){
				more.setVisibility(View.VISIBLE);
				more.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(select_pop_more.getVisibility()!=View.VISIBLE){
							composerButtonsShowHideButtonIcon.setVisibility(View.INVISIBLE);
							select_pop_more.setVisibility(View.VISIBLE);
							// The overflow entries are created only on the first open; later opens
							// reuse them.
							if(select_pop_more.getChildCount()==0){
								addMoreMenu();
							}
						}else{
							select_pop_more.setVisibility(View.GONE);
							composerButtonsShowHideButtonIcon.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Adds one entry per operation from index 3 onward. Each entry closes the overflow, hides the
	 * keyboard and passes its callback and type to the activity.
	 */
	private void addMoreMenu() {
		if(operations==null || operations.size()<=3){
			return;
		}
		for (int i = 3; i < operations.size(); i++) {
			
			OperationBean operation = operations.get(i);
			BottomTextView view=(BottomTextView)View.inflate(context, R.layout.more_text, null);
			view.setText(operation.getName());
			final String callback = operation.getCallback();
			final String operationType = operation.getType();
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					select_pop_more.setVisibility(View.GONE);
					composerButtonsShowHideButtonIcon.setVisibility(View.VISIBLE);
					// The keyboard is hidden before handing off, so it does not remain over the
					// screen that the activity goes to next.
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(signContent.getWindowToken(), 0);
					context.clickOperition(callback, operationType);
				}
			});		
			select_pop_more.addView(view);
		}
	}

	/**
	 * Chooses the top icon by operation type: "0", "2" and "3" use approve, "4" forwarding, "1"
	 * refuse and "5" recycling. Any other type leaves the button's current icon in place. The
	 * button is filled in only when the static MainFlowActivity.bottom_operation is non-null;
	 * otherwise the call changes nothing.
	 */
	private void setButtomVisable(RadioButton button,OperationBean operation){
		Resources res = context.getResources(); 
		Drawable drawable = null;
		String type = operation.getType();
		if("0".equals(type) || "2".equals(type) || "3".equals(type)){
			drawable = res.getDrawable(R.drawable.approve_selector);
		}else if("4".equals(type)){
			drawable = res.getDrawable(R.drawable.forading_selector);
		}else if("1".equals(type)){
			drawable = res.getDrawable(R.drawable.refuse_selector);
		}else if("5".equals(type)){
			drawable = res.getDrawable(R.drawable.recycling_selector);
		}
		if(button!=null){
			if(MainFlowActivity.bottom_operation!=null){
				MainFlowActivity.bottom_operation.setVisibility(View.VISIBLE);
				if(drawable != null){
					// setCompoundDrawables uses the bounds the drawable already has, so they are
					// set to its minimum size first, or the icon would not show.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					button.setCompoundDrawables( null, drawable, null, null);
				}
				String butNamr = operation.getName();
				final String callback = operation.getCallback();
				final String operationType = operation.getType();
				button.setText(butNamr);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(signContent.getWindowToken(), 0);
						context.clickOperition(callback, operationType);
					}
				});
			}
		}
	}
	
	/**
	 * 以map集合存入图片上传信息
	 * @param pictureUpload	图片上传信息集合
	 */
	public void setPictureUpload(Map<String, String> pictureUpload) {
		this.pictureUpload = pictureUpload;
	}

	/**
	 * 从系统或者其他应用截取意见放置到意见框
	 * @param signContetnFromSystem 系统或者其他应用截取的意见
	 */
	public void setSignContentSystem(String signContetnFromSystem) {
		// Replaces the opinion text only when the given text is non-empty and the EditText exists,
		// so a null or empty value keeps whatever the user typed.
		if(signContetnFromSystem!=null&&!"".equals(signContetnFromSystem)&&signContent!=null){
			signContent.setText(signContetnFromSystem);
		}
	}

	/**
	 * @param url  当前电子印章路径
	 */
	public void setElectImageVisible(String url) {
		// The value "markId:Empty" hides and clears the seal image. Any other non-empty URL is
		// loaded through the image loader and kept in elect_url so that a click can open the
		// cached file. A null or empty value changes nothing.
		if(url!=null&&!"".equals(url)){
			if("markId:Empty".equals(url)){
				elect_iamge.setVisibility(View.GONE);
				elect_iamge.setImageBitmap(null);
				elect_url=null;
			}else {
				elect_iamge.setVisibility(View.VISIBLE);
				mImageLoader.DisplayImage(url,elect_iamge,false,R.drawable.blog_photo_failure);
				elect_url=url;
			}
		}
	}
	
	/**
	 * @param currPicUploadKey 当前图片的上传Key
	 * @param imagePath 图片路径
	 */
	public void setPichureLayout(final DelImageView imageView, String currPicUploadKey, final String imagePath) {
		// Places a thumbnail into the grid and is also used to re-place thumbnails during the
		// rebuild. The path map, key map and list are filled only if the view is not already in
		// them, so calling again with a null key keeps the earlier values.
		if(!imagePathMap.containsKey(imageView)){
			imagePathMap.put(imageView, imagePath);
		}
		if(currPicUploadKey!=null){
			iamgeUplaodKey.put(imageView, currPicUploadKey);
		}
		if(!images.contains(imageView)){
			images.add(imageView);
		}
		// The width is read from the laid-out grid container, so it is only valid after layout has
		// run.
		if(horizontalWidth==0){
			horizontalWidth=horizontal_layout.getWidth();
		}
		// For example, a width of 600 and a cell of 120 give 5 photos per row.
		if(lineImageCount==0){
			everySize=getSizeView.getHeight();
			lineImageCount=horizontalWidth/everySize;
		}
		// When the current row is full, the photo starts a new row: with 5 per row, the sixth
		// photo resets lineCount to 0 and moves currLine to 1.
		if(lineCount>=lineImageCount){
			lineCount=0;
			currLine++;
		}
		imageView.setPadding(5, 0, 0, 0);
		
		LinearLayout layout;
		// A new row is inflated and registered the first time its index is used; later photos in
		// that row are appended to it.
		if(!lineLinearlay.containsKey(currLine)){
			layout=(LinearLayout) View.inflate(context, R.layout.image_linearlayout, null);
			layout.setPadding(0, 5, 0, 0);
			layout.addView(imageView,everySize,everySize);
			lineLinearlay.put(currLine, layout);
			horizontal_layout.addView(layout);
		}else{
			layout=lineLinearlay.get(currLine);
			layout.addView(imageView,everySize,everySize);
		}
		// A long press turns on delete mode for this thumbnail. It returns false, so the click
		// that follows the release still fires, and the long-press flag lets that click be
		// ignored.
		imageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				((DelImageView) view).setHasDel(true);
				((DelImageView) view).setLongPress(true);
				((DelImageView) view).invalidate();
				return false;
			}
		});
		// The row index is captured at placement time and sent with the removal message.
		final int parentLine = currLine;
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				// After a long press, the first click only clears the flag. A later click in
				// delete mode asks for removal, and a click outside delete mode opens the full
				// image.
				if (((DelImageView) view).isLongPress()) {
					((DelImageView) view).setLongPress(false);
				} else if (((DelImageView) view).isHasDel()) {
					Message msg = new Message();
					msg.what = REMOVE_IMAGEVIEW;
					msg.arg1 = parentLine;
					msg.obj = view;
					// Removal goes through the handler so that the grid is torn down outside this
					// view's own click callback.
					handler.sendMessage(msg);
					
				}else if(imagePath!=null){
					Intent intent=new Intent(context,DailogActivity.class);
					intent.putExtra("content", imagePath);
					intent.putExtra("create_type", "1");
					context.startActivity(intent);
				}
			}
		});
		
		// Counted only after the photo is placed, so the fullness check above sees the photos
		// already in the row.
		lineCount++;
		if(scrollView!=null){
			try{
				scrollView.setNeedToBottom(true);	
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Thumbnail to file path, used to reopen previews and to restore paths when the grid is
	 * rebuilt; entries are not removed.
	 */
	private Map<View, String> imagePathMap = new HashMap<View, String>();
	/**
	 * Runs on the thread that created the popup. It applies progress values posted from the timer
	 * thread and rebuilds the photo grid after a delete.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PROGRESS_CHANGED) {
				progress.setProgress(msg.arg1);
				// At 98 or more the bar is reset to 0 and the play icon is shown again, so a
				// finished clip looks ready to replay.
				if(msg.arg1>=98){
					progress.setProgress(0);
					play.setImageResource(R.drawable.bofang2);
				}		
			} else if (msg.what == REMOVE_IMAGEVIEW) {
				try {
					// The whole grid is rebuilt rather than patched. For example, with 3 per row,
					// rows [A B C][D] with B deleted become [A C D].
					lineCount = 0;
					currLine = 0;
					lineLinearlay.clear();
					images.remove((View) msg.obj);
					deleteImageUplaodkey.add(iamgeUplaodKey.get((View) msg.obj));
					// Each row is emptied before the rows are removed, so every thumbnail loses
					// its parent and can be added to a new row without a parent conflict.
					for (int i = 0; i < horizontal_layout.getChildCount(); i++) {
						LinearLayout row = (LinearLayout) horizontal_layout.getChildAt(i);
						row.removeAllViews();
					}
					horizontal_layout.removeAllViews();
					for (DelImageView imageView : images) {
						setPichureLayout(imageView, null, imagePathMap.get(imageView));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 删除图片
	 * @param view
	 */
	private void reMoveView(int parentLine,View view) {
		// Removes one thumbnail from its row and pulls the first child of each later row back one
		// row, stopping at the first missing row or when a row is left empty. If the thumbnail was
		// alone in its row, the row itself is removed. A lineCount that drops below 0 wraps to
		// lineImageCount.
		lineCount--;
		if(lineCount<0){
			lineCount=lineImageCount;
		}
		if(lineLinearlay.get(parentLine).getChildCount()==1){
			horizontal_layout.removeView(lineLinearlay.get(parentLine));
			currLine--;
			lineLinearlay.remove(parentLine);
			return;
		}
		lineLinearlay.get(parentLine).removeView(view);
		for (int i = parentLine + 1; true; i++) {
			if(lineLinearlay.containsKey(i)){
				View child=lineLinearlay.get(i).getChildAt(0);
				lineLinearlay.get(i).removeView(child);
				lineLinearlay.get(i-1).addView(child,everySize,everySize);
				if(lineLinearlay.get(i).getChildCount()==0){
					currLine--;
					lineLinearlay.remove(i);
					return;
				}
			}else{
				return;
			}
		}	
	}

	/**
	 * Decodes the file at the given path into the handwriting preview and shows it; null hides the
	 * preview and clears its bitmap.
	 */
	public void setSignHand(String path) {
		if(path!=null){
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			signHand.setImageBitmap(bitmap);
			signHand.setVisibility(View.VISIBLE);
		}else{
			signHand.setImageBitmap(null);
			signHand.setVisibility(View.GONE);
		}
	}
	
	
	//设置标注显示
	public void setAnnotation(int visibility,final String uploadKey,final String path,Bitmap Bitmap){
		annotationImageView.setHasDel(false);
		annotationImageView.setImageBitmap(Bitmap);
		annotationImageView.setVisibility(visibility);
		annotationImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (((DelImageView) view).isLongPress()) {
					((DelImageView) view).setLongPress(false);
				} else if (((DelImageView) view).isHasDel()) {
					view.setVisibility(View.GONE);
					pictureUpload.remove(uploadKey);	
				}else {
					// 打开标注界面
					Intent intent=new Intent(context,AnnotationWithZoneActivity.class);
					intent.putExtra("path", path);
					context.startActivityForResult(intent, 1001);
				}
			}
		});
		annotationImageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				((DelImageView) view).setHasDel(true);
				((DelImageView) view).setLongPress(true);
				((DelImageView) view).invalidate();
				return false;
			}
		});
	}
	
	
	/**
	 * Works the same way as setAnnotation on the same annotation view, so whichever of these
	 * methods runs last decides what the view shows and does.
	 */
	private void setHandWriting(int visibility, final String uploadKey, final String path, Bitmap Bitmap) {
		annotationImageView.setHasDel(false);
		annotationImageView.setImageBitmap(Bitmap);
		annotationImageView.setVisibility(visibility);
		annotationImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (((DelImageView) view).isLongPress()) {
					((DelImageView) view).setLongPress(false);
				} 
				else if (((DelImageView) view).isHasDel()) {
					view.setVisibility(View.GONE);
					pictureUpload.remove(uploadKey);	
				}
				else {
					// 打开标注界面
					Intent intent=new Intent(context,AnnotationWithZoneActivity.class);
					intent.putExtra("path", path);
					context.startActivityForResult(intent, 1001);
				}
			}
		});
		annotationImageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				((DelImageView) view).setHasDel(true);
				((DelImageView) view).setLongPress(true);
				((DelImageView) view).invalidate();
				return false;
			}
		});
	}
	
	/**
	 * Uses the same annotation view, but a normal click opens a system picker for PNG content with
	 * startActivity, so no result comes back here.
	 */
	private void setHandWritingView(int visibility, final String uploadKey, final String path, Bitmap Bitmap) {
		annotationImageView.setHasDel(false);
		annotationImageView.setImageBitmap(Bitmap);
		annotationImageView.setVisibility(visibility);
		annotationImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (((DelImageView) view).isLongPress()) {
					((DelImageView) view).setLongPress(false);
				} 
				else if (((DelImageView) view).isHasDel()) {
					view.setVisibility(View.GONE);
					pictureUpload.remove(uploadKey);	
				}
				
				else {
					// 选择图片
					Intent intent=new Intent();
					intent.setType("image/png");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					context.startActivity(intent); 
				}
			}
		});
		annotationImageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				((DelImageView) view).setHasDel(true);
				((DelImageView) view).setLongPress(true);
				((DelImageView) view).invalidate();
				return false;
			}
		});
	}
	
	/**
	 * 显示PDF笔签或者原笔签
	 * @param pdfPath 保存路径
	 * @param uploadKey 上传KEY
	 */
	public void setPdf(final String pdfPath,final String uploadKey) {
		// Adds a PDF row labelled with the text after the last "/" of the path; for example
		// "/x/y/doc.pdf" shows "doc.pdf", and a path with no slash shows whole. The row is tagged
		// with uploadKey so removePdfByTag can find it. Its delete control removes the row and the
		// key. A null path adds nothing.
		if(pdfPath!=null){
			try{
				final View pdfParent=View.inflate(context, R.layout.pdftext, null);
				TextView pdf_text=(TextView) pdfParent.findViewById(R.id.pdf_text);		
				pdf_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				pdf_text.setPadding(10, 0, 0, 0);
				pdf_text.setTextColor(context.getResources().getColor(R.color.blue));
				pdf_text.setText(pdfPath.substring(pdfPath.lastIndexOf("/")+1,pdfPath.length()));
				
				View remove=pdfParent.findViewById(R.id.remove_pdf);
				remove.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						pdf_layout.removeView(pdfParent);
						pictureUpload.remove(uploadKey);
					}
				});
				pdf_text.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						File file = new File(pdfPath);
						if(file.exists()){
							// The annotation screen is opened with request code 1111 and only if
							// the file still exists.
							Uri uri = Uri.parse(file.getAbsolutePath());
							Intent intent=new Intent(context,AnnotatePDFActivity.class);
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setData(uri);
							intent.putExtra("pdfPath", pdfPath);
							intent.putExtra("uploadKey", uploadKey);
							context.startActivityForResult(intent, 1111);
						}
					}
				});
				pdf_layout.addView(pdfParent);
				pdfParent.setTag(uploadKey);
				if(scrollView!=null){
					scrollView.setNeedToBottom(true);	
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void removePdfByTag(String uploadKey){
		// findViewWithTag compares tags with equals, so the matching row is found by key value. If
		// no row matches, pictureUpload is left unchanged.
		View pdfParent=pdf_layout.findViewWithTag(uploadKey);
		if(pdfParent!=null){
			pdfParent.setTag(null);
			pdf_layout.removeView(pdfParent);
			pictureUpload.remove(uploadKey);
		}
	}
	
	/**
	 * 设置常用语，语音，手写布局可见性
	 * @param visibility Visible:View.VISIBLE  Invisible：View.INVISIBLE Gone : View.GONE
	 */
	public void setSingLayoutVisable(int visibility){
		// Hiding the layout stops playback, resets the bar and forgets the prepared source, and
		// then calls recod. Because the layout is already GONE when recod checks it, recod takes
		// its record branch.
		try{
		sing_layout.setVisibility(visibility);
		if(visibility==View.GONE){
			play.setImageResource(R.drawable.bofang2);
			progress.setProgress(0);
			if(player!=null){
				player.reset();
			}
			hasSetSingSource=false;
			recod();
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @param isFormSignature 该流程是否表单签章
	 */
	public void setFormSignature(boolean isFormSignature){
		this.hasFormSignature=isFormSignature;
	}
	
	/**
	 * 设置意见必须填写
	 * @param isMustInputRemark
	 */
	public void setMustInputRemark(boolean isMustInputRemark){
		// When remarks are required, an empty box gets the required-field background, and a
		// watcher swaps the background on every edit. Each call with true adds one more watcher.
		this.isMustInputRemark=isMustInputRemark;
		if(isMustInputRemark &&  signContent!=null){
			String text=signContent.getEditableText().toString();
			if(text==null || "".equals(text)){
				signContent.setBackgroundResource(R.drawable.edit_connner_nessary);
			}		
			signContent.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
					;
				}
				
				@Override
				public void afterTextChanged(Editable editable) {
					String text=editable.toString();
					if(text==null || "".equals(text)){
						signContent.setBackgroundResource(R.drawable.edit_connner_nessary);
					}else{
						signContent.setBackgroundResource(R.drawable.edit_connner);
					}		
				}
			});		
		}
	}
	
	
	public void setPhrase(String phrase){
		this.phrase=phrase;
	}
	
	
	/**  
	* @Title: initVeiw  
	* @Description: 初始化界面内容  
	* @param view    
	* @return void    
	*/
	@SuppressLint("NewApi")
	private void initVeiw(View view){
		// Looks up every view in the inflated layout and sets its click handlers; most handlers
		// route to this class's onClick by view id.
		scroll_select=view.findViewById(R.id.scroll_select);	
		bottom_operation= view.findViewById(R.id.bottom_operation);
		first=(RadioButton) view.findViewById(R.id.first);	
		second=(RadioButton) view.findViewById(R.id.second);	
		third=(RadioButton) view.findViewById(R.id.third);	
		more=(RadioButton) view.findViewById(R.id.more);
		select_pop_more = (LinearLayout)view.findViewById(R.id.select_pop_more);
		
		mImageLoader=ImageLoader.getInstance(context);
		elect_iamge=(ImageView) view.findViewById(R.id.elect_image);	
		elect_iamge.setOnClickListener(this);

		scrollView=(FullBottomScrollView)view.findViewById(R.id.content_srcoll_view);
		// A tap on the scroll area closes the phrase list when child scrolling is off, and
		// collapses the composer buttons if they are open.
		scrollView.setClickScrollListener(new setOnClickScrollListener() {
			@Override
			public void onClickScrollListener(MotionEvent ev) {
				if(scroll_select.getVisibility()==View.VISIBLE&&scrollView.isShouldChileScroll()==false){
					scroll_select.setVisibility(View.GONE);
					scrollView.setShouldChileScroll(false);
				}
				if(areButtonsShowing){
					subButtonHide();
				}
			}
		});
		getSizeView=view.findViewById(R.id.picture_work_do);
		horizontal_layout=(LinearLayout)view.findViewById(R.id.horizontal_layout);	
		scrollBottomContent = view.findViewById(R.id.scroll_bottom_content);
		scrollBottomContent.setOnClickListener(this);
		scrollContent=view.findViewById(R.id.in_scroll_content);
		scrollContent.setOnClickListener(this);	
		play=(ImageView) view.findViewById(R.id.play);
		play.setOnClickListener(this);
		progress=(ProgressBar) view.findViewById(R.id.progressBar1);				
		sing_layout = view.findViewById(R.id.sing_layout);
		//笔签显示
		first_pre = (ImageView) view.findViewById(R.id.first_pre_image);
		first_pre.setOnClickListener(this);	
		//手写显示
		signHand = (ImageView) view.findViewById(R.id.second_pre_image);
		signHand.setOnClickListener(this);	
		//标注显示
		annotationImageView=(DelImageView) view.findViewById(R.id.annotation_image);
		signContent = (EditText) view.findViewById(R.id.sign_content);
		// A long press inserts the clipboard text at the cursor. It returns false, so the
		// platform's normal long-press handling still runs after the paste.
		signContent.setOnLongClickListener(new OnLongClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public boolean onLongClick(View v) {
				try{
					ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE); 
					if(cm.getText()!=null && !ActivityUtil.isNull(cm.getText().toString())){
						int index = signContent.getSelectionStart();   //获取光标所在位置 
						Editable editable = signContent.getText();
						editable.insert(index, cm.getText());
						ActivityUtil.DisplayToast(context, context.getString(R.string.paste));
					}
				}catch (Exception e) {
					e.printStackTrace();
				}				
				return false;
			}
		});
		
		signContent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(scroll_select.getVisibility()==View.VISIBLE){
					scroll_select.setVisibility(View.GONE);	
				}
				scrollView.setShouldChileScroll(true);				
			}
		});
		signContent.setFocusableInTouchMode(true);
		signContent.setFocusable(true);
		tip = (TextView) view.findViewById(R.id.usually_content_text);
		topClose =  (Button) view.findViewById(R.id.pop_top_close);
		topClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SelectPicPopupWindow.this.dismiss();
			}
		});
		// Toggles the phrase list. If the list has no entries yet, phrases are parsed again and
		// entries are built; unlike the constructor, the last entry here keeps its separator.
		tip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View btn) {
				if (scroll_select.getVisibility() == View.GONE) {
					scroll_select.setVisibility(View.VISIBLE);
					scrollView.setShouldChileScroll(true);
				}else{
					
					scroll_select.setVisibility(View.GONE);
					scrollView.setShouldChileScroll(true);
				}
			
				if (usuallyView.getChildCount()==0) {
					initData();	
					for (int i = 0; i < phases.size(); i++) {
						BottomTextView view=(BottomTextView) View.inflate(context, R.layout.phase, null);
						view.setText(phases.get(i).getName());
						final String content=phases.get(i).getValue();
						view.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								scroll_select.setVisibility(View.GONE);
								scrollView.setShouldChileScroll(false);
								String originStr=getSignContentText();
								if(originStr==null){
									originStr="";
								}
								if("".equals(originStr)){
									signContent.setText(content);
								}else{
									signContent.setText(originStr+"\n"+content);
								}
								
								setEditCureLast(signContent);							
							}
						});
						usuallyView.addView(view);
					}
				}	
			}
		});
		MyAnimations.initOffset(context);
		composerButtonsWrapper= (RelativeLayout) view.findViewById(R.id.composer_buttons_wrapper);
		composerButtonsShowHideButton= (RelativeLayout) view.findViewById(R.id.composer_buttons_show_hide_button);
		composerButtonsShowHideButtonIcon = (ImageView) view.findViewById(R.id.composer_buttons_show_hide_button_icon);
		sign = (TextView) view.findViewById(R.id.sign_work_do);
		composerButtonsShowHideButton.setOnClickListener(this);
		layout = (DissPopRelativeLayout) view.findViewById(R.id.work_flow_id);
		layout.setOnClickListener(this);
		contentView = view.findViewById(R.id.linearlay_content);
		contentView.setOnClickListener(this);
		layout.setContentView(contentView);
		layout.setPop(this);
		// Every child except the last is a composer sub-button whose id is handled in onClick.
		for (int i = 0; i < composerButtonsWrapper.getChildCount()-1; i++) {
			composerButtonsWrapper.getChildAt(i).setOnClickListener(this);
		}
		composerButtonsShowHideButton.startAnimation(MyAnimations.getRotateAnimation(0, 360, 200));
	}
	
	/**
	 * Expands or collapses the composer sub-buttons with a 300 ms animation and a rotation of the
	 * toggle icon. The flag flips synchronously at the end, so when the animation ends the
	 * listener already sees the new state and restores the idle icon only after a collapse. The
	 * sign button is hidden unless the flow uses form signatures.
	 */
	private void subButtonHide(){
		
		if(!hasFormSignature){
			sign.setVisibility(View.GONE);
		}
		composerButtonsShowHideButtonIcon.setBackgroundResource(R.drawable.p3_3_selected);
		Animation buttonAnniton;
		if (!areButtonsShowing) {
			MyAnimations.startAnimationsIn(composerButtonsWrapper, 300,hasFormSignature);
			buttonAnniton = MyAnimations.getRotateAnimation(0, -270, 300);
			composerButtonsShowHideButtonIcon.startAnimation(buttonAnniton);
		} else {
			MyAnimations.startAnimationsOut(composerButtonsWrapper, 300,hasFormSignature);
			buttonAnniton = MyAnimations.getRotateAnimation(-270, 0, 300);
			composerButtonsShowHideButtonIcon.startAnimation(buttonAnniton);
		}
		buttonAnniton.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation arg0) {}
			public void onAnimationRepeat(Animation arg0) {}
			public void onAnimationEnd(Animation arg0) {
				if (!areButtonsShowing) {
					composerButtonsShowHideButtonIcon.setBackgroundResource(R.drawable.p3_3_s);
				}
			}
		});

		areButtonsShowing = !areButtonsShowing;
	}

	
	
	/**  
	* @Title: initData  
	* @Description: 初始化常用语
	* @return void    
	*/
	private void initData(){
		// Expects JSON such as {"phrases":[{"name":..,"value":..}]}. A null or empty string adds
		// nothing, and a parse error is printed after keeping whatever entries were already added.
		if(phrase==null||"".equals(phrase)){
			return;
		}
		JSONArray jsonArr;
		try {
			jsonArr = new JSONObject(phrase).getJSONArray("phrases");
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jobj=jsonArr.getJSONObject(i);
				Phase phase=new Phase();					
				phase.setName(ActivityUtil.getDataFromJson(jobj, "name"));		
				phase.setValue(ActivityUtil.getDataFromJson(jobj, "value"));
				phases.add(phase);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	
	}



	/**
	 * Background ids close the phrase list and clear delete mode on every thumbnail and on the
	 * annotation view; then, only if the composer buttons are open, they fall through to the
	 * collapse. The toggle id always reaches subButtonHide. Every other id runs its own action and
	 * returns.
	 */
	@Override
	public void onClick(View view) {
		try{
		int id = view.getId();
		switch (id) {
		case R.id.work_flow_id:
		case R.id.linearlay_content:
		case R.id.in_scroll_content:
		case R.id.scroll_bottom_content:
		case R.id.horizontal_layout:
			if(scroll_select.getVisibility()==View.VISIBLE){
				scroll_select.setVisibility(View.GONE);
			}
			scrollView.setShouldChileScroll(true);
			for (int i = 0; i < images.size(); i++) {
				if (images.get(i).isHasDel()) {
					images.get(i).setHasDel(false);
					images.get(i).invalidate();
				}
			}
			if(annotationImageView.getVisibility()==View.VISIBLE && annotationImageView.isHasDel()){
				annotationImageView.setHasDel(false);
				annotationImageView.invalidate();
			}
			if (areButtonsShowing) {
				break;
			}else{
				return;
			}
		case R.id.play:
			playSing();
			return;
		case R.id.composer_buttons_show_hide_button:
			break;
		case R.id.first_pre_image:
			openPicture(FlowActivity.currentPicturePath);
			return;
		case R.id.elect_image:
			openPicture(mImageLoader.getFileCache().getSavePath(elect_url));
			return;
		case R.id.second_pre_image:
			openPicture(FlowActivity.currentSignPath);
			return;
		case R.id.text_annotation://标注界面
			String check=checkCanUploadPicture();
			if(check==null){
				// The screenshot path is set in a static field before the WebView is captured, so
				// the annotation screen can find the image.
				AnnotationWithZoneActivity.PATH=Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.calvivik.view/image/"+AnnotationWithZoneActivity.getFileName();
				ScreenShot.saveWebviewContent(webView);
				Intent intent=new Intent(context,AnnotationWithZoneActivity.class);
				context.startActivityForResult(intent, 1001);
			}else{
				Toast.makeText(context, check, 3000).show();
			}
			return;
			
		case R.id.hand_word_do:	//手写签章
			hand();
			return;
			
		case R.id.voice_work_do://语音签章
			recod();
			return;
			
		case R.id.photo_work_do://拍照
			cammer();
			return;
			
		case R.id.picture_work_do:	//上传图片
			photo();
			return;
			
		case R.id.sign_work_do:
			signWorkDo();
			return;

		default:
			return;
		}
		subButtonHide();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * Pauses and stops the progress timer if audio is playing. Otherwise it prepares
	 * FlowActivity.currentRecordPath only when no source is set yet, then starts playback with a
	 * fresh timer.
	 */
	private void playSing() {
		if(player!=null && player.isPlaying()){	
			player.pause();
			if(timer!=null){
				timer.cancel();
				timer=null;
			}		
			if(timerTask!=null){
				timerTask.cancel();
				timerTask=null;
			}
			play.setImageResource(R.drawable.bofang2);
		} else{	
			try {
				if(player==null){
					player=new MediaPlayer();
					hasSetSingSource=false;
				}
				if(!hasSetSingSource){
					player.reset();
					player.setDataSource(FlowActivity.currentRecordPath);
					player.prepare();
					hasSetSingSource=true;
				}
				timer = new Timer();
				timerTask = new TimerTask() {
					@Override
					public void run() {
						try{
							if (player!=null && player.isPlaying()) {
								Message msg=new Message();
								msg.what=PROGRESS_CHANGED;							
								// Progress is a percentage, for example position 45000 of duration
								// 60000 gives 75; values of 98 or more are raised to 100.
								msg.arg1=player.getCurrentPosition()*100/player.getDuration();
								if(msg.arg1>=98){
									msg.arg1=100;
								}		
								handler.sendMessage(msg);
							}
						}catch (Exception e) {
							e.printStackTrace();
						}			
					}
				};
				player.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaplayer) {
						if(timer!=null){
							timer.cancel();
							timer=null;
						}		
						if(timerTask!=null){
							timerTask.cancel();
							timerTask=null;
						}
						Message msg=new Message();
						msg.what=PROGRESS_CHANGED;							
						msg.arg1=100;		
						handler.sendMessage(msg);
						// Clearing the flag makes the next play call reset and prepare the file
						// again, which also picks up a newly recorded clip.
						hasSetSingSource=false;
					}
				});
				player.start();
				timer.schedule(timerTask, 0,100);
				play.setImageResource(R.drawable.zanting2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void dismiss() {
		// Releasing the player frees the media resources; if playSing is called later it creates a
		// new player.
		super.dismiss();
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		if(timerTask!=null){
			timerTask.cancel();
			timerTask=null;
		}
		if(player!=null){
			player.release();
			player=null;
		}
		hasSetSingSource=false;
		play.setImageResource(R.drawable.bofang2);
		progress.setProgress(0);
	}

	/**
	 * 预览标注或者手写
	 * @param imgPath 
	 */
	private void openPicture(String imgPath) {
		// Opens the image in the preview dialog activity; a null or empty path does nothing.
		if(imgPath==null|| "".equals(imgPath)){
			return;
		}
		Intent intent=new Intent();
		intent.putExtra("content", imgPath);
		intent.putExtra("create_type", "1");
		intent.setClass(context, DailogActivity.class);
		context.startActivity(intent);
	}
	
	
	/**
	 * Opens the recorder in play mode for the current recording without waiting for a result.
	 */
	private void playRecoder(){
		Intent intent =new Intent(context,AudioRecordActivity.class);
		intent.putExtra("flag", "play");
		intent.putExtra("currentRecordPath", FlowActivity.currentRecordPath);
		context.startActivity(intent);
	}
	
	
	/**
	 * 签章提交
	 */
	private void signWorkDo(){
		// Runs the page's signature script in the WebView; nothing happens until setWebView has
		// supplied one.
		if(webView!=null){
			webView.loadUrl("javascript:window.showhtml.doSignChapter(window.getFormSignatureCallback());");
		}
	}

	/**
	 * Takes a photo only if checkCanUploadPicture allows it, and otherwise shows the returned
	 * message. setCameraTool must be called first.
	 */
	private void cammer(){
		String check=checkCanUploadPicture();
		if(check==null){
			cameraTool.setUseTimeName(true);
			cameraTool.takePicture();
		}else{
			Toast.makeText(context, check, 3000).show();
		}
	}
	
	/**
	 * Same check as cammer, but the image is picked from the gallery.
	 */
	private void photo(){
		String check=checkCanUploadPicture();
		if(check==null){
			cameraTool.setUseTimeName(true);
			cameraTool.getPictureFromGallery();	
		}else{
			Toast.makeText(context, check, 3000).show();
		}			
	}
	
	/**
	 * 是否可以使用工作流的附件上传
	 * @return 是否可以使用工作流的附件上传
	 */
	private String checkCanUploadPicture(){
		// Returns null when uploads are allowed. Otherwise it returns, in this order of priority,
		// the not-loaded message, then the annex message, then the signature-appendix message.
		if(!isFormFinished){
			return "流程没有加载完毕或者没有找到该功能";
		}else if(isAnnexUpload!=null && !"".equals(isAnnexUpload)){
			return isAnnexUpload;
		}else if(isSignatureAppendfix!=null && !"".equals(isSignatureAppendfix)){
			return isSignatureAppendfix;
		}
		return null;		
	}
	
	
	private CameraTool cameraTool;
	
	public void setCameraTool(CameraTool cameraTool){
		this.cameraTool=cameraTool;
	}

	

	/**
	 * Pauses any playback first. When the recording layout is not visible, it creates the record
	 * directory under external storage, sets FlowActivity.currentRecordPath to record.mp3 there
	 * and opens the recorder with request code 4. Without mounted storage nothing is launched.
	 * When the layout is visible, it opens the same activity in play mode.
	 */
	private void recod() {
		if(player!=null && player.isPlaying()){	
			player.pause();
			if(timer!=null){
				timer.cancel();
				timer=null;
			}		
			if(timerTask!=null){
				timerTask.cancel();
				timerTask=null;
			}
			play.setImageResource(R.drawable.bofang2);
		}		
		Intent intent =new Intent(context,VoiceActivity.class);
		if(sing_layout.getVisibility()!=View.VISIBLE){
			String recordPath=getSDPath();	
			if(recordPath!=null){
				File dir = new File(recordPath+"/Android/data/com.calvivik.view/record/");
				if (!dir.exists()){
					dir.mkdirs();
				}
				FlowActivity.currentRecordPath = dir.getPath()+"/record.mp3";
				intent.putExtra("flag", "record");
				intent.putExtra("currentRecordPath", FlowActivity.currentRecordPath);
				context.startActivityForResult(intent, 4);
			}	
		}else {
			intent.putExtra("flag", "play");
			intent.putExtra("currentRecordPath", FlowActivity.currentRecordPath);
			context.startActivityForResult(intent, 4);
		}	
		
	}
	
	
	
	/**
	 * Returns the external storage root only when its state is mounted, and null otherwise.
	 */
	protected String getSDPath(){ 
		  File sdDir = null; 
		  boolean sdCardExist = Environment.getExternalStorageState().equals( 
		                      Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
		  if(sdCardExist)   
		  {                               
		     sdDir = Environment.getExternalStorageDirectory();//获取根目录
		     
		  }   
		  return sdDir==null?null:sdDir.toString();  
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
	
	public EditText getSignContent() {
		return signContent;
	}
	/**
	 * 返回被删除的附件的序号
	 * @return 被删除的附件的序号
	 */
	public List<String> getDeleteImageUplaodkey() {
		// The list is returned directly, so changes made by the caller are seen here.
		return deleteImageUplaodkey;
	}
	
	/**
	 * Never returns null, so callers can compare the result with an empty string directly.
	 */
	private String getSignContentText(){
		String textContent=signContent.getText().toString();
		if(textContent==null){
			textContent="";
		}
		return textContent;
	}
	
	/**
	 * Moves the cursor to the end of the text.
	 */
	private void setEditCureLast(EditText signContent){
		CharSequence charSeq=signContent.getText();
		if(charSeq!=null&&charSeq instanceof Spannable){
			Selection.setSelection((Spannable) charSeq,charSeq.length());
		}
	}
	
	
	/**
	 * Reports the phrase count and items, but each view it returns is newly inflated and no phrase
	 * text is set on it.
	 */
	class UsuallyPhaseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return phases.size();
		}

		@Override
		public Object getItem(int arg0) {
			return phases.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {		
			return View.inflate(context, R.layout.phase, null);
		}
		
	}
	
	/**
	 * Opens the handwriting screen with request code 100; the result goes to the activity's
	 * onActivityResult.
	 */
	private void hand() {
		Intent intent = new Intent(context, HandWritingActivity.class);
		context.startActivityForResult(intent, 100);		
	}

}
