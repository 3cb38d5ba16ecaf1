/*
 * A bottom popup for approving a workflow form. It holds an approval-remark EditText that common
 * phrases parsed from JSON can fill, up to three operation buttons plus a "more" menu, and a fan
 * of attachment actions (handwriting, voice, camera, gallery, signature, page annotation). Each
 * action starts another activity for result through the owning FlowActivity's dialog context.
 * Public setters such as setPichureLayout, setAnnotation, setPdf, setSignHand and
 * setSingLayoutVisable place thumbnails, PDF links, a signature preview and a voice-playback bar
 * into the scrolling content, and the caller sees upload keys through the shared pictureUpload map
 * and deleteImageUplaodkey. The constructor must run initVeiw before getOperation because
 * getOperation uses the views bound there.
 */
package com.calvivik.pad.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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
import com.calvivik.pad.AnnotationActivity;
import com.calvivik.pad.AudioRecordActivity;
import com.calvivik.pad.DailogActivity;
import com.calvivik.pad.FlowActivity;
import com.calvivik.pad.HandWritingActivity;
import com.calvivik.pad.MainFlowActivity;
import com.calvivik.pad.MyAnimations;
import com.calvivik.pad.R;
import com.calvivik.pad.VoiceActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.OperationBean;
import com.calvivik.view.bean.Phase;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.util.ScreenShot;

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
 * One onClick method serves every child view that initVeiw registers with "this", switching on the
 * view id; the other listeners are anonymous classes.
 */
public class SelectPicPopupWindow extends PopupWindow implements
		View.OnClickListener {

	/**
	 * Panel listing the common phrases; tip shows and hides it, and taps on other areas hide it.
	 * Its visibility is kept paired with scrollView.setShouldChileScroll.
	 */
	private View scroll_select;
	/**
	 * 底部操作栏
	 */
	public View bottom_operation;
	public RadioButton first;
	public RadioButton second;
	public RadioButton third;
	// 更多选择操作
	public RadioButton more;
	private LinearLayout select_pop_more;
	private ImageLoader mImageLoader;
	private ImageView elect_iamge;
	private ImageView signHand;
	private DelImageView annotationImageView;
	private String elect_url;

	public View scrollBottomContent;
	private FullBottomScrollView scrollView;
	public EditText signContent;

	public View scrollContent;

	private WebView webView;// 记录等webview

	private LinearLayout usuallyView;

	private TextView tip;
	private Button topClose;

	public static ImageView third_pre;
	/**
	 * Static, so each new popup overwrites the reference set by initVeiw.
	 */
	public static ImageView first_pre;

	private View mMenuView;
	/**
	 * Gallery action view; its height becomes the side length of every picture thumbnail.
	 */
	private View getSizeView;
	private int horizontalWidth;// 放图行的宽度
	/**
	 * Computed only while it is still zero, so after the first thumbnail the per-row count stays
	 * fixed.
	 */
	private int lineImageCount;// 一行多少图片
	private int everySize;// 单个图片大小
	private int currLine;// 当前行
	private int lineCount;// 当前行已经存在的图片个数
	private int imageCount;
	private LinearLayout horizontal_layout;
	private RelativeLayout main;
	private PopupWindow pop;

	private ImageView play;
	private TextView sign;
	private MediaPlayer player = new MediaPlayer();
	Timer timer;// 隔一定时间刷新进度条
	TimerTask timerTask;
	private ProgressBar progress;
	private boolean hasSetSingSource;// 是否打开过录音文件
	public View sing_layout;
	private RelativeLayout composerButtonsWrapper;
	private RelativeLayout composerButtonsShowHideButton;
	private ImageView composerButtonsShowHideButtonIcon;
	private boolean areButtonsShowing; // 签章如下的按钮
	private DissPopRelativeLayout layout;
	private View contentView;
	private Context context;

	/**
	 * Keys run from 0 to currLine; the remove handler clears the map and refills it while it
	 * rebuilds the rows.
	 */
	private Map<Integer, LinearLayout> lineLinearlay = new HashMap<Integer, LinearLayout>();// 每行创建一个linearlayout用于存放一行的图片

	/**
	 * Handler message codes: progress-bar updates from the playback timer, and thumbnail removal.
	 */
	private final int PROGRESS_CHANGED = 100;
	private final int REMOVE_IMAGEVIEW = 101;
	/**
	 * Filled by initData, which appends, so the list only grows.
	 */
	private List<Phase> phases = new ArrayList<Phase>(1);
	/**
	 * Insertion order here decides the order in which thumbnails are re-laid after a deletion.
	 */
	private List<DelImageView> images = new ArrayList<DelImageView>(1);
	/**
	 * Thumbnail to upload key; the remove handler reads it to record which upload was deleted.
	 */
	private Map<View, String> iamgeUplaodKey = new HashMap<View, String>(1);
	/**
	 * Thumbnail to local file path, kept so that a rebuild can hand each image its path again.
	 */
	private Map<View, String> imagePathMap = new HashMap<View, String>();
	/**
	 * Keys of deleted thumbnails, returned to the caller. A thumbnail that was never given a key
	 * adds a null entry, because HashMap.get returns null.
	 */
	private List<String> deleteImageUplaodkey = new ArrayList<String>(1);
	// 记录上传文件的
	private Map<String, String> pictureUpload = new HashMap<String, String>(1);
	private CameraTool cameraTool;// 拍照工具类

	// 底部操作
	private List<OperationBean> operations = new ArrayList<OperationBean>();
	private FlowActivity flowActivity;

	private boolean hasFormSignature;// 是否有形式签章
	private boolean isMustInputRemark;// 审批意见是否必填
	/*** 是否是附件上传 ***/
	private String isAnnexUpload;
	/** 是否是附件套打 **/
	private String isSignatureAppendfix;
	/** 流程是否加载完成 **/
	private boolean isFormFinished;
	private String phrase;
	private LinearLayout pdf_layout;
	/**
	 * The popup takes the given width and the full parent height and is focusable. The soft
	 * keyboard is kept visible so the remark field can be typed into at once.
	 */
	@SuppressLint("ShowToast")
	public SelectPicPopupWindow(final FlowActivity context, View mMenuView,
			List<OperationBean> operations, String phrase, int width, int high) {
		super(mMenuView, width, ViewGroup.LayoutParams.MATCH_PARENT, true);
		this.flowActivity = context;
		this.phrase = phrase;
		this.mMenuView = mMenuView;
		this.setContentView(mMenuView);
		this.setAnimationStyle(R.style.AnimBottom_pop);

		// 监听输入法
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		this.setOutsideTouchable(false);
		this.setBackgroundDrawable(new BitmapDrawable());

		// initData needs this.phrase, which is set above, and must run before the phrase rows are
		// built below. initVeiw must run before getOperation, which shows buttons bound there.
		initData();
		initVeiw(mMenuView);

		// A null list makes isEmpty in getOperation throw; its catch swallows the exception and
		// the bar stays hidden.
		this.operations = operations;
		getOperation();

		usuallyView = (LinearLayout) mMenuView
				.findViewById(R.id.select_linearlayout);
		// One row per phrase; the last row draws no divider. A tap replaces empty remark text with
		// the phrase value, or appends the value on a new line, then moves the cursor to the end.
		for (int i = 0; i < phases.size(); i++) {
			BottomTextView view = (BottomTextView) View.inflate(context,
					R.layout.phase, null);
			view.setText(phases.get(i).getName());
			if (i == (phases.size() - 1)) {
				// 最后设置不显示分割线
				view.setNeedDraw(false);
			}
			// Captured as final so each row's listener inserts its own phrase value.
			final String content = phases.get(i).getValue();
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View btn) {
					scroll_select.setVisibility(View.GONE);
					scrollView.setShouldChileScroll(false);
					String originStr = getSignContentText();
					if (originStr == null) {
						originStr = "";
					}
					if ("".equals(originStr)) {
						signContent.setText(content);
					} else {
						signContent.setText(originStr + "\n" + content);
					}
					// Without this the cursor would stay at the start after setText, and further
					// typing would go before the inserted phrase.
					setEditCureLast(signContent);
				}
			});
			usuallyView.addView(view);
		}
		// Bound only here, after initVeiw, so setPdf and removePdfByTag work only once
		// construction has finished.
		pdf_layout = (LinearLayout) mMenuView.findViewById(R.id.pdf_layout);
	}

	/** 获取底部操作 */
	public void getOperation() {
		try {
			if (operations.isEmpty()) {
				return;
			}
			bottom_operation.setVisibility(View.VISIBLE);
			// operationCount ends up as min(size, 3); the first branch only restates the default.
			int operationCount = 3;
			if (operations.size() > 3) {
				operationCount = 3;
			} else {
				operationCount = operations.size();
			}

			for (int i = 0; i < operationCount; i++) {
				OperationBean operationBean = operations.get(i);
				if (i == 0) {
					setButtomVisable(first, operationBean);
				} else if (i == 1) {
					setButtomVisable(second, operationBean);
				} else if (i == 2) {
					setButtomVisable(third, operationBean);
				}
			}

			if (operations.size() > 3) {
				more.setVisibility(View.VISIBLE);
				more.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// While the menu is open the signature-fan toggle icon is hidden; closing
						// the menu restores it.
						if (select_pop_more.getVisibility() != View.VISIBLE) {
							composerButtonsShowHideButtonIcon
									.setVisibility(View.INVISIBLE);
							select_pop_more.setVisibility(View.VISIBLE);
							// The child-count check keeps the menu items from being added again on
							// every open.
							if (select_pop_more.getChildCount() == 0) {
								addMoreMenu();
							}
						} else {
							select_pop_more.setVisibility(View.GONE);
							composerButtonsShowHideButtonIcon
									.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each menu item hides the menu, restores the toggle icon and forwards its callback to
	 * flowActivity.clickOperition, as the main buttons do. Nothing is built for three or fewer
	 * operations.
	 */
	private void addMoreMenu() {
		if (operations == null || operations.size() <= 3) {
			return;
		}
		for (int i = 3; i < operations.size(); i++) {
			final OperationBean operation = operations.get(i);
			BottomTextView view = (BottomTextView) View.inflate(
					flowActivity.getDialogContext(), R.layout.more_text, null);
			view.setText(operation.getName());
			final String callback = operation.getCallback();
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					select_pop_more.setVisibility(View.GONE);
					composerButtonsShowHideButtonIcon
							.setVisibility(View.VISIBLE);
					flowActivity.clickOperition(callback);
				}
			});
			select_pop_more.addView(view);
		}
	}

	/**
	 * Type "0", "2" or "3" gets the approve icon, "4" the forward icon and "1" the refuse icon.
	 * Any other type still shows the button text but no icon. The method returns early, leaving
	 * the button hidden, when the static MainFlowActivity.bottom_operation is null.
	 */
	private void setButtomVisable(RadioButton button, OperationBean opreration) {
		Resources res = flowActivity.getResources();
		Drawable drawable = null;
		String type = opreration.getType();
		if ("0".equals(type) || "2".equals(type) || "3".equals(type)) {
			drawable = res.getDrawable(R.drawable.approve_selector);
		} else if ("4".equals(type)) {
			drawable = res.getDrawable(R.drawable.forading_selector);
		} else if ("1".equals(type)) {
			drawable = res.getDrawable(R.drawable.refuse_selector);
		}
		if (button == null || MainFlowActivity.bottom_operation == null) {
			return;
		}
		// Shows the bar held statically on MainFlowActivity, separately from this popup's own
		// bottom_operation shown in getOperation.
		MainFlowActivity.bottom_operation.setVisibility(View.VISIBLE);
		if (drawable != null) {
			// setCompoundDrawables draws the drawable at its current bounds, so the bounds must be
			// set to its minimum size first or nothing visible is drawn.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			button.setCompoundDrawables(null, drawable, null, null);
		}

		String butNamr = opreration.getName();
		final String callback = opreration.getCallback();
		button.setText(butNamr);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				flowActivity.clickOperition(callback);
			}
		});
	}

	/**
	 * Keeps the caller's map reference rather than copying it, so the two sides share entries.
	 */
	public void setPictureUpload(Map<String, String> pictureUpload) {
		this.pictureUpload = pictureUpload;
	}

	/**
	 * Null or empty input leaves the existing remark text in place.
	 */
	public void setSignContentSystem(String signContetnFromSystem) {
		if (signContetnFromSystem != null && !"".equals(signContetnFromSystem)
				&& signContent != null) {
			signContent.setText(signContetnFromSystem);
		}
	}

	/**
	 * The value "markId:Empty" clears the seal image and its URL. Any other non-empty URL is shown
	 * through ImageLoader and stored so that a tap opens the cached file. Null or empty input
	 * changes nothing.
	 */
	public void setElectImageVisible(String url) {
		if (url != null && !"".equals(url)) {
			if ("markId:Empty".equals(url)) {
				elect_iamge.setVisibility(View.GONE);
				elect_iamge.setImageBitmap(null);
				elect_url = null;
			} else {
				elect_iamge.setVisibility(View.VISIBLE);
				mImageLoader.DisplayImage(url, elect_iamge, false);
				elect_url = url;
			}

		}
	}

	/*** 设置上传的图片 **/
	public void setPichureLayout(final DelImageView imageView,
			String currPicUploadKey, final String imagePath) {
		// Only the first path is kept; rebuild calls pass the same path again.
		if (!imagePathMap.containsKey(imageView)) {
			imagePathMap.put(imageView, imagePath);
		}
		// A null key, as rebuilds pass, keeps the key recorded earlier.
		if (currPicUploadKey != null) {
			iamgeUplaodKey.put(imageView, currPicUploadKey);
		}
		// The contains check stops rebuild calls from adding the same view to images twice.
		if (!images.contains(imageView)) {
			images.add(imageView);
		}

		if (horizontalWidth == 0) {
			// 获取可以放图的行的宽度
			horizontalWidth = horizontal_layout.getWidth();
		}
		if (lineImageCount == 0) {
			// 获取一行放多少个图片
			everySize = getSizeView.getHeight();
			lineImageCount = horizontalWidth / everySize;
		}
		// A full row is detected before adding, so the counter is reset and the image opens the
		// next row.
		if (lineCount >= lineImageCount) {
			// 图片放不下了新加一行,说明是换行了
			lineCount = 0;
			currLine = currLine + 1;
		}
		imageView.setPadding(5, 0, 0, 0);
		if (lineLinearlay.containsKey(currLine)) {
			// 当前行已经创建,直接添加图片进当前行
			LinearLayout layout = lineLinearlay.get(currLine);
			layout.addView(imageView, everySize, everySize);
		} else {
			// 当前行还未创建,创建linearlayout添加图片进去
			LinearLayout layout = (LinearLayout) View.inflate(
					flowActivity.getDialogContext(), R.layout.image_linearlayout, null);
			layout.setPadding(0, 5, 0, 0);
			layout.addView(imageView, everySize, everySize);
			lineLinearlay.put(currLine, layout);
			horizontal_layout.addView(layout);
		}
		// Returning false leaves the long press unconsumed, so a click still fires on release. The
		// longPress flag lets the click listener swallow that one click, and the view stays marked
		// for deletion.
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				((DelImageView) arg0).setHasDel(true);
				((DelImageView) arg0).setLongPress(true);
				((DelImageView) arg0).invalidate();
				return false;
			}
		});
		final int parentLine = currLine;
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				/**** 如果为长按直接返回 ****/
				if (((DelImageView) arg0).isLongPress()) {
					((DelImageView) arg0).setLongPress(false);
					return;
				}
				/** 如果是可以删除状态，就删除当前图片 **/
				if (((DelImageView) arg0).isHasDel()) {
					Message msg = new Message();
					msg.what = REMOVE_IMAGEVIEW;
					msg.arg1 = parentLine;
					msg.obj = arg0;
					handler.sendMessage(msg);
				} else {
					// 查看大图
					if (imagePath != null) {
						Intent intent = new Intent(
								flowActivity.getDialogContext(),
								DailogActivity.class);
						intent.putExtra("content", imagePath);
						intent.putExtra("create_type", "1");
						flowActivity.getDialogContext().startActivity(intent);
					}
				}

			}
		});
		// Counts this image in the current row; the check at the top of the next call uses it.
		lineCount++;
		// 设置滚动的位置
		if (scrollView != null) {
			try {
				// Flags the scroll view to move to its bottom so the newest thumbnail comes into
				// view.
				scrollView.setNeedToBottom(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the popup, so the Timer
	 * thread's progress messages update views on that thread. PROGRESS_CHANGED sets the bar; at 98
	 * or more it resets the bar to 0 and restores the play icon. REMOVE_IMAGEVIEW drops the view,
	 * records its key, empties every row and re-lays the remaining images in order.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == PROGRESS_CHANGED) {
				progress.setProgress(msg.arg1);
				if (msg.arg1 >= 98) {
					progress.setProgress(0);
					play.setImageResource(R.drawable.bofang2);
				}
			} else if (msg.what == REMOVE_IMAGEVIEW) {
				try {
					// 重置行数
					lineCount = 0;
					currLine = 0;
					lineLinearlay.clear();
					images.remove((View) msg.obj);
					deleteImageUplaodkey.add(iamgeUplaodKey.get((View) msg.obj));
					// 移除所有的图片
					for (int i = 0; i < horizontal_layout.getChildCount(); i++) {
						LinearLayout temp = (LinearLayout) horizontal_layout
								.getChildAt(i);
						temp.removeAllViews();
					}
					horizontal_layout.removeAllViews();
					for (DelImageView imageView : images) {
						setPichureLayout(imageView, null,
								imagePathMap.get(imageView));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	};

	/*** 删除相应的行 **/
	private void reMoveView(int parentLine, View view) {
		lineCount = lineCount - 1;
		if (lineCount < 0) {
			lineCount = lineImageCount;
		}
		if (lineLinearlay.get(parentLine).getChildCount() != 1) {
			// 当前行图片不只有一张移除相应的view
			lineLinearlay.get(parentLine).removeView(view);
			int nextLine = parentLine + 1;
			boolean stop = true;
			while (stop) {
				if (!lineLinearlay.containsKey(nextLine)) {
					break;
				}
				View firstChild = lineLinearlay.get(nextLine).getChildAt(0);
				lineLinearlay.get(nextLine).removeView(firstChild);// 取消后面一行第一个的view,并将其添加到前一行所有的后面
				lineLinearlay.get(nextLine - 1).addView(firstChild, everySize,
						everySize);
				if (lineLinearlay.get(nextLine).getChildCount() == 0) {
					// 添加完后该行没有图片了
					currLine = currLine - 1;
					lineLinearlay.remove(nextLine);
					break;
				}
				nextLine += 1;
			}
		} else {
			horizontal_layout.removeView(lineLinearlay.get(parentLine));
			currLine = currLine - 1;
			lineLinearlay.remove(parentLine);
		}

	}

	/** 签章设置 */
	public void setSignHand(String path) {
		if (path != null) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			signHand.setImageBitmap(bitmap);
			signHand.setVisibility(View.VISIBLE);
		} else {
			signHand.setImageBitmap(null);
			signHand.setVisibility(View.GONE);
		}
	}

	/**
	 * 手写批注
	 * 
	 * @param visibility
	 * @param uploadKey
	 * @param path
	 * @param bitmap
	 */
	public void setAnnotation(int visibility, final String uploadKey,
			final String path, Bitmap bitmap) {
		annotationImageView.setHasDel(false);
		annotationImageView.setImageBitmap(bitmap);
		annotationImageView.setVisibility(visibility);
		annotationImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				/**** 如果为长按直接返回 ****/
				if (((DelImageView) arg0).isLongPress()) {
					((DelImageView) arg0).setLongPress(false);
					return;
				}
				/** 如果是可以删除状态，就删除当前图片 **/
				if (((DelImageView) arg0).isHasDel()) {
					arg0.setVisibility(View.GONE);
					pictureUpload.remove(uploadKey);
				} else {
					Intent intent = new Intent(flowActivity.getDialogContext(),
							AnnotationActivity.class);
					intent.putExtra("path", path);
					((Activity) flowActivity.getDialogContext())
							.startActivityForResult(intent, 1001);
				}

			}
		});
		annotationImageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				((DelImageView) arg0).setHasDel(true);
				((DelImageView) arg0).setLongPress(true);
				((DelImageView) arg0).invalidate();
				return false;
			}
		});
	}

	/**
	 * 设置PDF文档
	 * 
	 * @param pdfPath
	 *            PDF的本地路径
	 */
	public void setPdf(final String pdfPath, final String uploadKey) {
		if (pdfPath != null) {
			try {
				final View pdfParent = View
						.inflate(flowActivity.getDialogContext(),
								R.layout.pdftext, null);
				TextView pdf_text = (TextView) pdfParent
						.findViewById(R.id.pdf_text);
				pdf_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				pdf_text.setPadding(10, 0, 0, 0);
				pdf_text.setTextColor(flowActivity.getDialogContext()
						.getResources().getColor(R.color.blue));
				pdf_text.setText(pdfPath.substring(
						pdfPath.lastIndexOf("/") + 1, pdfPath.length()));
				View remove = pdfParent.findViewById(R.id.remove_pdf);
				remove.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						pdf_layout.removeView(pdfParent);
						pictureUpload.remove(uploadKey);
						return;
					}
				});
				pdf_text.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						File file = new File(pdfPath);
						if (file.exists()) {
							Uri uri = Uri.parse(file.getAbsolutePath());
							Intent intent = new Intent(
									flowActivity.getDialogContext(),
									AnnotatePDFActivity.class);
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(uri);
							intent.putExtra("pdfPath", pdfPath);
							intent.putExtra("uploadKey", uploadKey);
							((Activity) flowActivity.getDialogContext())
									.startActivityForResult(intent, 1111);
						}
					}
				});
				pdf_layout.addView(pdfParent);
				// The tag is what removePdfByTag uses to find this row again.
				pdfParent.setTag(uploadKey);
				if (scrollView != null) {
					scrollView.setNeedToBottom(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up the row that setPdf tagged with this key and removes it together with its upload
	 * entry; an unknown key does nothing.
	 */
	public void removePdfByTag(String uploadKey) {
		View pdfParent = pdf_layout.findViewWithTag(uploadKey);
		if (pdfParent != null) {
			pdfParent.setTag(null);
			pdf_layout.removeView(pdfParent);
			pictureUpload.remove(uploadKey);
		}
	}

	/** 设置录音布局是否显示 */
	public void setSingLayoutVisable(int visibility) {
		try {
			sing_layout.setVisibility(visibility);
			if (visibility == View.GONE) {
				play.setImageResource(R.drawable.bofang2);
				progress.setProgress(0);
				player.reset();
				hasSetSingSource = false;
				recod();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** 用户是否拥有形式签章 */
	public void setFormSignature(boolean isFormSignature) {
		this.hasFormSignature = isFormSignature;
	}

	/** 流程审批是否必填 */
	public void setMustInputRemark(boolean mustInputRemark) {
		this.isMustInputRemark = mustInputRemark;
		// 必填，给EditText设置背景色,写一个监听，如果控件内容为空，就设置背景色
		if (isMustInputRemark && signContent != null) {
			String text = signContent.getEditableText().toString();
			if (text == null || "".equals(text)) {
				signContent.setBackgroundResource(R.drawable.edit_connner_nessary);
			}
			signContent.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String text = s.toString();
					if (text == null || "".equals(text)) {
						signContent
								.setBackgroundResource(R.drawable.edit_connner_nessary);
					} else {
						signContent.setBackgroundResource(R.drawable.edit_connner);
					}
				}
			});
		}
	}

	/**
	 * 设置常用语
	 * 
	 * @param phrase
	 */
	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	/** 初始化界面以及数据 */
	private void initVeiw(View view) {
		scroll_select = view.findViewById(R.id.scroll_select);
		bottom_operation = view.findViewById(R.id.bottom_operation);
		first = (RadioButton) view.findViewById(R.id.first);
		second = (RadioButton) view.findViewById(R.id.second);
		third = (RadioButton) view.findViewById(R.id.third);
		more = (RadioButton) view.findViewById(R.id.more);
		select_pop_more = (LinearLayout) view
				.findViewById(R.id.select_pop_more);
		mImageLoader = ImageLoader.getInstance(flowActivity.getDialogContext());
		elect_iamge = (ImageView) view.findViewById(R.id.elect_image);
		elect_iamge.setOnClickListener(this);
		scrollView = (FullBottomScrollView) view
				.findViewById(R.id.content_srcoll_view);
		scrollView
				.setClickScrollListener(new FullBottomScrollView.setOnClickScrollListener() {

					@Override
					public void onClickScrollListener(MotionEvent ev) {
						// The panel is closed only when child scrolling is off, so taps while the
						// remark field scrolls leave it open.
						if (scroll_select.getVisibility() == View.VISIBLE
								&& !scrollView.isShouldChileScroll()) {
							scroll_select.setVisibility(View.GONE);
							scrollView.setShouldChileScroll(false);
						}
						if (areButtonsShowing) {
							subButtonHide();
						}
					}
				});
		getSizeView = (View) view.findViewById(R.id.picture_work_do);
		horizontal_layout = (LinearLayout) view
				.findViewById(R.id.horizontal_layout);
		scrollBottomContent = (View) view
				.findViewById(R.id.scroll_bottom_content);
		scrollBottomContent.setOnClickListener(this);

		scrollContent = (View) view.findViewById(R.id.in_scroll_content);
		scrollContent.setOnClickListener(this);
		play = (ImageView) view.findViewById(R.id.play);
		play.setOnClickListener(this);
		progress = (ProgressBar) view.findViewById(R.id.progressBar1);
		sing_layout = (View) view.findViewById(R.id.sing_layout);
		first_pre = (ImageView) view.findViewById(R.id.first_pre_image);
		first_pre.setOnClickListener(this);
		signHand = (ImageView) view.findViewById(R.id.second_pre_image);
		signHand.setOnClickListener(this);
		annotationImageView = (DelImageView) view
				.findViewById(R.id.annotation_image);
		signContent = (EditText) view.findViewById(R.id.sign_content);
		signContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				if (scroll_select.getVisibility() == View.VISIBLE) {
					scroll_select.setVisibility(View.GONE);
				}
				// Tapping the remark field switches on child scrolling; the background-tap paths
				// in onClick switch it off again.
				scrollView.setShouldChileScroll(true);
			}
		});
		signContent.setFocusableInTouchMode(true);
		signContent.setFocusable(true);

		tip = (TextView) view.findViewById(R.id.usually_content_text);
		topClose = (Button) view.findViewById(R.id.pop_top_close);
		topClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();

			}
		});
		tip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				if (scroll_select.getVisibility() == View.GONE) {
					scroll_select.setVisibility(View.VISIBLE);
					scrollView.setShouldChileScroll(true);
				} else {
					scroll_select.setVisibility(View.GONE);
					scrollView.setShouldChileScroll(false);
				}
				// The phrase list is filled lazily here when the constructor produced no rows, for
				// example when setPhrase supplied the JSON later.
				if (usuallyView.getChildCount() == 0) {
					initData();
					for (int i = 0; i < phases.size(); i++) {
						BottomTextView view = (BottomTextView) View
								.inflate(flowActivity.getDialogContext(),
										R.layout.phase, null);
						view.setText(phases.get(i).getName());
						final String content = phases.get(i).getValue();
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View btn) {
								scroll_select.setVisibility(View.GONE);
								scrollView.setShouldChileScroll(false);
								String originStr = getSignContentText();
								if (originStr == null) {
									originStr = "";
								}
								if ("".equals(originStr)) {
									signContent.setText(content);
								} else {
									signContent.setText(originStr + "\n"
											+ content);
								}
								setEditCureLast(signContent);
							}
						});
						usuallyView.addView(view);
					}

				}
			}
		});

		// Must run before any MyAnimations call, including the rotation at the end of this method
		// and the fan animations in subButtonHide.
		MyAnimations.initOffset(flowActivity.getDialogContext());
		composerButtonsWrapper = (RelativeLayout) view
				.findViewById(R.id.composer_buttons_wrapper);
		composerButtonsShowHideButton = (RelativeLayout) view
				.findViewById(R.id.composer_buttons_show_hide_button);
		composerButtonsShowHideButtonIcon = (ImageView) view
				.findViewById(R.id.composer_buttons_show_hide_button_icon);
		sign = (TextView) view.findViewById(R.id.sign_work_do);
		composerButtonsShowHideButton.setOnClickListener(this);

		layout = (DissPopRelativeLayout) view.findViewById(R.id.work_flow_id);// 签章的位置
		layout.setOnClickListener(this);
		
		contentView= view.findViewById(R.id.linearlay_content);
		contentView.setOnClickListener(this);
		//设置popwindow 最外部的View
		layout.setContentView(contentView);
		layout.setPop(this);
		// Every wrapper child except the last gets this popup's onClick, which dispatches on each
		// child's id.
		for (int i = 0; i < composerButtonsWrapper.getChildCount() - 1; i++) {
			composerButtonsWrapper.getChildAt(i).setOnClickListener(this);
		}// 点击按钮签章，手写，语音，照相，电子签章，已经从相册中选择
		composerButtonsShowHideButton.startAnimation(MyAnimations
				.getRotateAnimation(0, 360, 200));
	}

	// 点击签章按钮后动画开启
	private void subButtonHide() {
		if (!hasFormSignature) {
			sign.setVisibility(View.GONE);
		}
		composerButtonsShowHideButtonIcon
				.setBackgroundResource(R.drawable.p3_3_selected);

		Animation buttonAnniton;
		if (!areButtonsShowing) {
			MyAnimations.startAnimationsIn(composerButtonsWrapper, 300,
					hasFormSignature);
			buttonAnniton = MyAnimations.getRotateAnimation(0, -270, 300);
			composerButtonsShowHideButtonIcon.startAnimation(buttonAnniton);

		} else {
			MyAnimations.startAnimationsOut(composerButtonsWrapper, 300,
					hasFormSignature);
			buttonAnniton = MyAnimations.getRotateAnimation(-270, 0, 300);
			composerButtonsShowHideButtonIcon.startAnimation(buttonAnniton);

		}

		buttonAnniton.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation anim) {

			}

			@Override
			public void onAnimationRepeat(Animation anim) {

			}

			@Override
			public void onAnimationEnd(Animation anim) {
				if (!areButtonsShowing) {
					composerButtonsShowHideButtonIcon
              .setBackgroundResource(R.drawable.p3_3_s);
				}
			}
		});
		areButtonsShowing = !areButtonsShowing;
	}

	/**
	 * Expects {"phrases":[{"name":...,"value":...}]}. A missing name or value becomes "". A JSON
	 * error stops the loop but keeps the phrases parsed before it. A null or empty phrase adds
	 * nothing.
	 */
	private void initData() {
		if (phrase == null || "".equals(phrase)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(phrase);
			JSONArray jsonArr = json.getJSONArray("phrases");
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jobj = (JSONObject) jsonArr.getJSONObject(i);
				Phase phase = new Phase();
				phase.setName(getDataFromJson(jobj, "name"));
				phase.setValue(getDataFromJson(jobj, "value"));
				phases.add(phase);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getString throws when the key is missing; this turns any failure into "".
	 */
	private String getDataFromJson(JSONObject json, String key) {
		String data = "";
		try {
			data = json.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
			data = "";
		}
		return data;
	}

	/**
	 * Preview images open the viewer, and the action buttons run their action; neither touches the
	 * fan. The toggle button falls through to subButtonHide. Background areas hide the phrase
	 * panel, clear every delete mark and collapse the fan only if it is open. Unknown ids do
	 * nothing.
	 */
	public void onClick(View v) {
		try {
			int id = v.getId();
			switch (id) {
			case R.id.first_pre_image:
				openPicture(FlowActivity.currentPicturePath);
				return;
			case R.id.elect_image:
				// Opens the ImageLoader's cached file for the stored seal URL.
				openPicture(mImageLoader.getFileCache().getSavePath(elect_url));
				return;
			case R.id.second_pre_image:
				openPicture(FlowActivity.currentSignPath);// 或者手写路径
				return;

			case R.id.play:
				playSing();
				return;

			case R.id.text_annotation:// 页面标注
				signOnPage();
				return;
			case R.id.composer_buttons_show_hide_button:
				break;

			case R.id.hand_word_do:// 手写
				hand();
				return;

			case R.id.voice_work_do:// 语音
				recod();
				return;
			case R.id.photo_work_do:
				// 照相
				cammer();
				return;
			case R.id.picture_work_do:
				// 从相册中选择
				photo();
				return;
			case R.id.sign_work_do:
				// 签章
				signWorkDo();
				return;
			case R.id.work_flow_id:
			case R.id.linearlay_content://main布局对应 的外层布局
			case R.id.in_scroll_content:
			case R.id.scroll_bottom_content:
			case R.id.horizontal_layout:
				if (scroll_select.getVisibility() == View.VISIBLE) {
					scroll_select.setVisibility(View.GONE);
				}
				scrollView.setShouldChileScroll(false);
				for (int i = 0; i < images.size(); i++) {
					if (images.get(i).isHasDel()) {
						images.get(i).setHasDel(false);
						images.get(i).invalidate();
					}
				}
				if (annotationImageView.getVisibility() == View.VISIBLE) {
					if (annotationImageView.isHasDel()) {
						annotationImageView.setHasDel(false);
						annotationImageView.invalidate();
					}
				}
				// Collapses an open fan but never opens a closed one from a background tap.
				if (!areButtonsShowing) {
					return;
				}
				break;
			default:
				return;
			}
			subButtonHide();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When uploading is allowed, sets AnnotationActivity.PATH to a new file under external storage
	 * and captures the WebView content through ScreenShot. It then opens AnnotationActivity with
	 * request code 1001. Otherwise it toasts the blocking message.
	 */
	private void signOnPage() {
		String canUploadMessage = checkCanUploadPicture();
		if (canUploadMessage != null) {
			Toast.makeText(flowActivity.getDialogContext(), canUploadMessage,
					3000).show();
		} else {
			AnnotationActivity.PATH = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/com.calvivik.view/image/"
					+ AnnotationActivity.getFileName();
			ScreenShot.saveWebviewContent(webView);
			Intent intent = new Intent(flowActivity.getDialogContext(),
					AnnotationActivity.class);
			((Activity) flowActivity.getDialogContext()).startActivityForResult(
					intent, 1001);
		}
	}

	/**
	 * Toggles playback of FlowActivity.currentRecordPath. Pausing cancels the polling timer.
	 * Playing loads the source only once per recording, so a resumed play continues from the
	 * paused position. A new Timer then polls every 100 ms.
	 */
	private void playSing() {
		if (player != null && player.isPlaying()) {
			player.pause();
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			play.setImageResource(R.drawable.bofang2);
		} else {
			try {
				if (!hasSetSingSource) {
					player.reset();
					player.setDataSource(FlowActivity.currentRecordPath);
					player.prepare();
					hasSetSingSource = true;
				}
				timer = new Timer();
				timerTask = new TimerTask() {

					@Override
					public void run() {
						try {
							if (player != null && player.isPlaying()) {
								Message msg = new Message();
								msg.what = PROGRESS_CHANGED;
								// Percent of duration; at 98 or more it is sent as 100 so the
								// handler resets the bar. Example: 29,500 of 30,000 ms gives 98. A
								// zero duration throws ArithmeticException, which the catch
								// absorbs.
								msg.arg1 = player.getCurrentPosition() * 100
										/ player.getDuration();
								if (msg.arg1 >= 98) {
									msg.arg1 = 100;
								}
								handler.sendMessage(msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};

				// On completion the timer stops, a final 100 resets the bar, and the cleared flag
				// makes the next play reload from the start.
				player.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer arg0) {
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						if (timerTask != null) {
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
				player.start();
				// Polling starts at once and repeats every 100 ms; a Timer can be scheduled only
				// once, so each play creates a fresh one above.
				timer.schedule(timerTask, 0, 100);
				play.setImageResource(R.drawable.zanting2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the image in DailogActivity; a null or empty path is ignored.
	 */
	private void openPicture(String imgPath) {
		if (imgPath == null || "".equals(imgPath)) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("content", imgPath);
		intent.putExtra("create_type", "1");
		intent.setClass(flowActivity.getDialogContext(), DailogActivity.class);
		flowActivity.getDialogContext().startActivity(intent);
	}

	// 点击的播放录音的布局,播放录音提供提前还是自定的播放器,待定
	private void playRecoder() {
		Intent intent = new Intent(flowActivity, AudioRecordActivity.class);
		intent.putExtra("flag", "play");
		intent.putExtra("currentRecordPath", FlowActivity.currentRecordPath);
		flowActivity.startActivity(intent);
	}

	/**
	 * Asks the form page to run its signing routine through JavaScript; nothing happens until
	 * setWebView has supplied the WebView.
	 */
	private void signWorkDo() {
		if (webView != null) {
			webView.loadUrl("javascript:window.showhtml.doSignChapter(window.getFormSignatureCallback());");
		}
	}

	/**
	 * Uses the upload check, then takes a picture named by time; setCameraTool must have been
	 * called first.
	 */
	private void cammer() {
		String canUploadMessage = checkCanUploadPicture();
		if (canUploadMessage != null) {
			Toast.makeText(flowActivity, canUploadMessage, 3000).show();
		} else {
			cameraTool.setUseTimeName(true);
			cameraTool.takePicture();
		}
	}

	/**
	 * Same check as the camera action, but picks the picture from the gallery.
	 */
	private void photo() {
		String canUploadMessage = checkCanUploadPicture();
		if (canUploadMessage != null) {
			Toast.makeText(flowActivity, canUploadMessage, 3000).show();
		} else {
			cameraTool.setUseTimeName(true);
			cameraTool.getPictureFromGallery();
		}
	}

	// 检测是否可以进行上传操作，不能上传时返回提示信息
	private String checkCanUploadPicture() {

		if (!isFormFinished) {
			return "流程没有加载完毕或者没有找到该功能";
		}
		if ((isAnnexUpload != null) && (!"".equals(isAnnexUpload))) {
			return isAnnexUpload;
		}
		if ((isSignatureAppendfix != null) && (!"".equals(isSignatureAppendfix))) {
			return isSignatureAppendfix;
		}
		return null;
	}

	public void setCameraTool(CameraTool cameraTool) {
		this.cameraTool = cameraTool;
	}

	/**
	 * Pauses any playback. If the playback bar is hidden, it creates the record folder on external
	 * storage, points the static currentRecordPath at record.mp3 there, reusing the name each
	 * time, and starts VoiceActivity to record (request 4). Nothing starts when storage is not
	 * mounted. If the bar is shown, it opens VoiceActivity to play the existing file.
	 */
	private void recod() {
		if (player != null && player.isPlaying()) {
			player.pause();
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			play.setImageResource(R.drawable.bofang2);
		}
		Intent intent = new Intent(flowActivity.getDialogContext(),
				VoiceActivity.class);
		if (sing_layout.getVisibility() != View.VISIBLE) {
			// 设置录音文件
			String path = getSDPath();
			if (path != null) {
				File file = new File(path
						+ "/Android/data/com.calvivik.view/record/");
				if (!file.exists()) {
					file.mkdirs();
				}
				FlowActivity.currentRecordPath = file.getPath() + "/record.mp3";
				intent.putExtra("flag", "record");
				intent.putExtra("currentRecordPath",
						FlowActivity.currentRecordPath);
				((Activity) flowActivity.getDialogContext())
						.startActivityForResult(intent, 4);
			}
		} else {
			intent.putExtra("flag", "play");
			intent.putExtra("currentRecordPath",
					FlowActivity.currentRecordPath);
			((Activity) flowActivity.getDialogContext()).startActivityForResult(
					intent, 4);
		}
	}

	/**
	 * Returns null when external storage is not mounted.
	 */
	protected String getSDPath() {
		String sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory().toString();// 获取跟目录

		}
		return sdDir;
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

	public List<String> getDeleteImageUplaodkey() {
		return deleteImageUplaodkey;
	}

	/**
	 * Returns the current remark text; the null check makes the result never null.
	 */
	private String getSignContentText() {
		String textContent = signContent.getText().toString();
		if (textContent == null) {
			textContent = "";
		}
		return textContent;
	}

	/**
	 * An EditText's text is Editable, which is Spannable, so the selection can be collapsed to the
	 * end.
	 */
	private void setEditCureLast(EditText signContent) {
		CharSequence charSeq = signContent.getText();
		if (charSeq != null && charSeq instanceof Spannable) {
			Spannable spanText = (Spannable) charSeq;
			Selection.setSelection(spanText, charSeq.length());
		}
	}

	/**
	 * Opens HandWritingActivity for a result under its own request code.
	 */
	private void hand() { // 手写签章
		Intent intent = new Intent(flowActivity.getDialogContext(),
				HandWritingActivity.class);
		((Activity) flowActivity.getDialogContext()).startActivityForResult(intent,
				HandWritingActivity.HandWriting_CODE);
	}

	/** 用于记录一些常用语 */
	class UsuallyPhaseAdapter extends BaseAdapter {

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
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			return View.inflate(flowActivity, R.layout.phase, null);
		}

	}
}
