/*
 * Builds the sign-off popup shown over a workflow form. It holds a remark box with a phrase
 * picker, a grid of attached pictures laid out in rows, and slots for a hand signature, an
 * annotation image, a voice recording, PDF files and a location, plus a bottom bar of operation
 * buttons. The constructor wires views from the given menu view, parses the phrase JSON into
 * phases and fills the button bar from the operations list. Attachments arrive through public
 * setters called by the owning fragment, and removals are reported back through the shared
 * pictureUpload map, the fragment's upLoad map and deleteImageUplaodkey. Removing one picture
 * makes the handler rebuild the whole grid, and the MediaPlayer is prepared once per recording as
 * tracked by hasSetSingSource, then released in dismiss.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.valberen.view.fragment.FlowFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.PaneErenEbenActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.widget.BottomTextView;
import com.calvivik.view.AnnotationWithZoneActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.ChatSelectPeopleActivity;
import com.calvivik.view.HandWritingActivity;
import com.calvivik.view.ImagePagerActivity;
import com.calvivik.view.RongIMLocationActivity;
import com.calvivik.view.VoiceActivity;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.bean.OperationBean;
import com.calvivik.view.bean.Phase;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.MyAnimations;
import com.calvivik.view.util.ScreenShot;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.rong.message.ImageMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for most child views, and onClick dispatches on the view id; the
 * remark box, title, top close button, picker lists and picture tiles get their own listeners
 * instead.
 */
public class SelectPicPopupWindowNew extends PopupWindow implements View.OnClickListener {
	private LinearLayout pdf_layout;
	private LinearLayout location_layout;
	/**
	 * Maps each picture tile to its upload key; the LinkedHashMap keeps insertion order, which the
	 * image viewer intent relies on to list pictures in the order they were added.
	 */
	private Map<View, String> iamgeUplaodKey = new LinkedHashMap<View, String>(1);
	/**
	 * Local file path for each picture tile, stored once per tile and read when the rows are
	 * rebuilt or the viewer is opened.
	 */
	private Map<View, String> imagePathMap = new HashMap<View, String>();
	private WebView webView;
	/**
	 * Non-empty text in either of these two fields blocks picture and annotation actions and
	 * becomes the toast message; see checkCanUploadPicture.
	 */
	private String isAnnexUpload;
	private String isSignatureAppendfix;
	/**
	 * Must be set true through setFormFinished before checkCanUploadPicture lets any picture or
	 * annotation action through.
	 */
	private boolean isFormFinished;
	private View select_one_parent;
	private View select_two_parent;
	private View select_three_parent;
	public EditText signContent;
	public View operation_layout;
	public View flow_sign_tip;
	private ImageView select_one;
	private ImageView select_two;
	private ImageView select_three;
	private TextView select_text_one;
	private TextView select_text_two;
	private TextView select_text_three;
	private ImageView select_more;
	public TakePicturePop takePicturPop;
	public View bottom_close;
	private final int PROGRESS_CHANGED = 100;
	private DissPopRelativeLayout layout;
	private ImageLoader mImageLoader;
	private ImageView elect_iamge;
	private FlowFragment fragment;
	private ImageView play;
	private ImageView voice_anim;
	private TextView voice_time;
	private Activity context;
	private View elect_image_do;
	private View select_pop_more;
	private ListView list_more;
	private View mMenuView;
	private View scroll_select;
	public View bottom_operation;
	public View scrollBottomContent;
	public View scrollContent;
	public View sing_layout;
	private DelImageView signHand;
	private DelImageView annotationImageView;
	// 已经插的图片
	private List<DelImageView> images = new ArrayList<DelImageView>(1);
	/**
	 * Static, so it refers to the preview view of whichever popup was built last.
	 */
	public static ImageView first_pre;
	public static ImageView third_pre;
	// 当前行数
	private int currLine;
	private LinearLayout horizontal_layout;
	/**
	 * Width of the picture strip in pixels; it is read again on each placement while it is still
	 * 0, which it is until the strip has been measured.
	 */
	private int horizontalWidth;
	/**
	 * Row containers keyed by row index; the remove handler clears the map and fills it again as
	 * tiles are replayed.
	 */
	private Map<Integer, LinearLayout> lineLinearlay = new HashMap<Integer, LinearLayout>();
	// 每一行最多放置的图片数量
	private int lineImageCount;
	// 每张图片的大小
	private int everySize;
	private View topClose;
	// 默认滚动试图随手势移动
	private FullBottomScrollView scrollView;
	private TextView pop_title;
	private View selectedButton;
	/**
	 * Comma-separated ids of the chosen forwarding people; selectButton splits it to preselect
	 * them in the picker.
	 */
	private String selects_user = "";
	private String selects_user_name = "";
	/**
	 * Created here and created again lazily after dismiss releases it and sets it to null.
	 */
	private MediaPlayer player = new MediaPlayer();
	public RadioButton first;
	public RadioButton second;
	public RadioButton third;
	public RadioButton four;
	public RadioButton five;
	public RadioButton more;
	private boolean isMustInputRemark;
	private List<Phase> phases = new ArrayList<Phase>(1);
	private ListView usuallyView;
	/**
	 * Shared with the caller through setPictureUpload; removing an annotation or PDF here deletes
	 * its upload key from this map.
	 */
	private Map<String, String> pictureUpload = new HashMap<String, String>(1);
	// 记录当前行现有的图片
	private int lineCount;
	// 记录已经删除的图片的key所对应的View，用查询具体删除哪些图片的key值
	private List<String> deleteImageUplaodkey;
	private ImageView title_flag;
	private boolean isForward;

	/**
	 * Wires the popup around a prebuilt menu view. The order matters: phrase must be stored before
	 * initData parses it, and initVeiw must run before updateBottomMenu and setPhaseData because
	 * both use the views it looks up. pdf_layout and location_layout are looked up last, so setPdf
	 * and setIsAddLocation need the constructor to have finished.
	 */
	public SelectPicPopupWindowNew(FlowFragment fragment, View mMenuView, List<OperationBean> operations,
			String phrase, int width) {
		// The final true makes the popup focusable, so the remark EditText can take keyboard
		// input.
		super(mMenuView, width, ViewGroup.LayoutParams.MATCH_PARENT, true);
		this.fragment = fragment;
		this.context = (Activity) fragment.getActivity();
		this.phrase = phrase;
		this.mMenuView = mMenuView;
		this.setContentView(mMenuView);
		this.setAnimationStyle(R.style.AnimBottom_pop);
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		this.setOutsideTouchable(false);
		// On older platform versions a PopupWindow needs a background drawable to handle the back
		// key and outside touches.
		this.setBackgroundDrawable(new BitmapDrawable());
		deleteImageUplaodkey = new ArrayList<String>(1);
		// initData reads phrase, which is set a few lines above.
		initData();
		initVeiw(mMenuView);
		this.operations = operations;
		updateBottomMenu();
		usuallyView = (ListView) mMenuView.findViewById(R.id.select_linearlayout);
		setPhaseData();
		pdf_layout = (LinearLayout) mMenuView.findViewById(R.id.pdf_layout);
		location_layout = (LinearLayout) mMenuView.findViewById(R.id.location_layout);
	}

	/**
	 * Starts as an empty list and is replaced by the constructor and by setOperations.
	 */
	private List<OperationBean> operations = new ArrayList<OperationBean>();

	/**
	 * Replaces the operation list and redraws the bottom bar at once.
	 */
	public void setOperations(List<OperationBean> operations) {
		this.operations = operations;
		updateBottomMenu();
	}

	/**
	 * Shows up to five operations on the fixed buttons first to five. With more than five it also
	 * shows the more button, which toggles an overflow list. All six buttons are first made
	 * INVISIBLE so that buttons left from an earlier, longer list disappear. An empty list leaves
	 * the bar untouched. Example: seven operations fill first to five with items 0 to 4, and items
	 * 5 and 6 go to the overflow.
	 */
	public void updateBottomMenu() {
		try {
			if (!operations.isEmpty()) {
				bottom_operation.setVisibility(View.VISIBLE);
				first.setVisibility(View.INVISIBLE);
				second.setVisibility(View.INVISIBLE);
				third.setVisibility(View.INVISIBLE);
				four.setVisibility(View.INVISIBLE);
				five.setVisibility(View.INVISIBLE);
				more.setVisibility(View.INVISIBLE);
				// Caps the loop at the five fixed buttons; the rest go to the overflow list.
				int count;
				if (operations.size() > 5) {
					count = 5;
				} else {
					count = operations.size();
				}
				for (int i = 0; i < count; i++) {
					OperationBean operationBean = operations.get(i);
					if (i == 0) {
						setButtomVisable(first, operationBean);
					} else if (i == 1) {
						setButtomVisable(second, operationBean);
					} else if (i == 2) {
						setButtomVisable(third, operationBean);
					} else if (i == 3) {
						setButtomVisable(four, operationBean);
					} else if (i == 4) {
						setButtomVisable(five, operationBean);
					}
				}
				if (operations.size() > 5) {
					more.setVisibility(View.VISIBLE);
					// The listener is set again on every call, so the latest call's listener is
					// the one that acts.
					more.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (select_pop_more.getVisibility() == View.VISIBLE) {
								select_pop_more.setVisibility(View.GONE);
							} else {
								select_pop_more.setVisibility(View.VISIBLE);
								// Rebuilds the overflow adapter each time it opens, so it reflects
								// the current operations.
								addMoreMenu();
							}
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the overflow list with every operation past the fifth and sizes it at one row height
	 * per item, capped at five rows, so longer lists scroll. Example: nine operations give four
	 * overflow rows and a height of 4 × notify_offset; twelve operations give seven rows, but the
	 * height stays 5 × notify_offset.
	 */
	private void addMoreMenu() {
		if (operations != null && operations.size() > 5) {
			// Copies the sublist into a new list, so the positions read by the click listener stay
			// tied to this adapter even if operations is replaced later.
			final List<OperationBean> moreOperations = new ArrayList<OperationBean>();
			moreOperations.addAll(operations.subList(5, operations.size()));
			// The height is written into the view's existing layout params object, so it takes
			// effect on the next layout pass.
			ViewGroup.LayoutParams params = select_pop_more.getLayoutParams();
			if (moreOperations.size() > 5) {
				params.height = context.getResources().getDimensionPixelSize(R.dimen.notify_offset) * 5;
			} else {
				params.height = moreOperations.size()
						* context.getResources().getDimensionPixelSize(R.dimen.notify_offset);
			}
			list_more.setAdapter(new OperationMoreAdapter(moreOperations));
			list_more.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					OperationBean operation = moreOperations.get(position);
					String callback = operation.getCallback();
					String operationType = operation.getType();
					String forwardoperationkey = operation.getForwardoperationkey();
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard before handing the click to the fragment.
					imm.hideSoftInputFromWindow(signContent.getWindowToken(), 0);
					// The fragment carries out the operation; this popup only passes on its
					// callback, type and forward key.
					fragment.clickOperition(callback, operationType, forwardoperationkey);
					select_pop_more.setVisibility(View.GONE);
				}
			});

		}
	}

	/**
	 * Maps the operation type code to a button icon, labels the button with the operation name and
	 * routes its click to the fragment. Types 0, 2 and 3 share one icon, and types 4 and 6 share
	 * another. An unknown type keeps whatever compound drawable the button already had. Type 6
	 * also overwrites the operation's name with a fixed string resource before that name is read
	 * below.
	 */
	private void setButtomVisable(RadioButton button, OperationBean operation) {
		Resources res = context.getResources();
		Drawable drawable = null;
		String type = operation.getType();
		if ("0".equals(type) || "2".equals(type) || "3".equals(type)) {
			drawable = res.getDrawable(R.drawable.approve_selector);
		} else if ("4".equals(type)) {
			drawable = res.getDrawable(R.drawable.forading_selector);
		} else if ("1".equals(type)) {
			drawable = res.getDrawable(R.drawable.refuse_selector);
		} else if ("5".equals(type)) {
			drawable = res.getDrawable(R.drawable.recycling_selector);
		} else if ("6".equals(type)) {
			drawable = res.getDrawable(R.drawable.forading_selector);
			// Renames the bean itself, so the new name also shows anywhere else this OperationBean
			// is listed later.
			operation.setName(context.getString(R.string.forwart_submit));
		} else if ("16".equals(type)) {
			drawable = res.getDrawable(R.drawable.duban_selector);
		} else if ("17".equals(type)) {
			drawable = res.getDrawable(R.drawable.ganyu_selector);
		}

		if (button != null) {
			if (drawable != null) {
				// setCompoundDrawables needs explicit bounds, so the drawable's minimum size is
				// used.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				button.setCompoundDrawables(drawable, null, null, null);
			}
			String butNamr = operation.getName();
			// Copied into finals so the listener keeps this operation's values.
			final String callback = operation.getCallback();
			final String operationType = operation.getType();
			final String forwardoperationkey = operation.getForwardoperationkey();
			button.setText(butNamr);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(signContent.getWindowToken(), 0);
					fragment.clickOperition(callback, operationType, forwardoperationkey);
				}
			});
		}
	}

	/**
	 * Shares the caller's map instead of copying it, so removals made here are seen by the caller.
	 */
	public void setPictureUpload(Map<String, String> pictureUpload) {
		this.pictureUpload = pictureUpload;
	}

	/**
	 * Binds the phrase list to the picker and caps its container at three row heights when there
	 * are more than three phrases. Picking a phrase closes the picker and appends the phrase's
	 * value to the remark on a new line, or sets the value alone when the remark is empty, then
	 * moves the cursor to the end. Example: a remark of ok plus a phrase value of agreed becomes
	 * ok, a newline, then agreed.
	 */
	private void setPhaseData() {
		if (phases != null && phases.size() > 3) {
			ViewGroup.LayoutParams params = scroll_select.getLayoutParams();
			params.height = context.getResources().getDimensionPixelSize(R.dimen.notify_offset) * 3;
		}
		usuallyView.setAdapter(new PhaseAdapter(phases));
		usuallyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (phases != null && position < phases.size()) {
					Phase item = phases.get(position);
					scroll_select.setVisibility(View.GONE);
					select_pop_more.setVisibility(View.GONE);
					title_flag.setImageResource(R.drawable.flag_down);
					// Hands scroll control back to the outer scroll view once the picker is
					// closed.
					scrollView.setShouldChileScroll(false);
					String originStr = getSignContentText();
					if (originStr == null) {
						originStr = "";
					}
					if ("".equals(originStr)) {
						signContent.setText(item.getValue());
					} else {
						signContent.setText(originStr + "\n" + item.getValue());
					}
					// EditText.setText puts the cursor at the start, so it is moved to the end to
					// let the user keep typing.
					setEditCureLast(signContent);
				}
			}
		});
	}

	/**
	 * Null or empty text leaves the current remark as it is.
	 */
	public void setSignContentSystem(String signContetnFromSystem) {
		if (signContetnFromSystem != null && !"".equals(signContetnFromSystem) && signContent != null) {
			signContent.setText(signContetnFromSystem);
		}
	}

	private boolean hasFormSignature;
	private String elect_url;

	/**
	 * A null or empty url is ignored. The marker value markId:Empty hides the electronic signature
	 * image and clears both the image and elect_url. Any other value loads that url and keeps it
	 * in elect_url, so a click can open the cached file.
	 */
	public void setElectImageVisible(String url) {
		if (url != null && !"".equals(url)) {
			if ("markId:Empty".equals(url)) {
				elect_iamge.setVisibility(View.GONE);
				elect_iamge.setImageBitmap(null);
				elect_url = null;
			} else {
				elect_iamge.setVisibility(View.VISIBLE);
				mImageLoader.DisplayImage(url, elect_iamge, false, R.drawable.blog_photo_failure);
				elect_url = url;
			}

		}
	}

	/**
	 * Places one picture tile, or the trailing add-photo tile, into the row grid under
	 * horizontal_layout and wires its clicks. Each row holds lineImageCount tiles of everySize
	 * pixels, both worked out once from the strip width. A real picture first removes an add-photo
	 * tile from the end of the current row, so the add tile ends the grid when it is placed last.
	 * Example: a 600-pixel strip and 150-pixel tiles give four tiles per row, and the fifth tile
	 * starts row 1.
	 */
	public void setPichureLayout(final DelImageView imageView, String currPicUploadKey, String imagePath) {
		// Add-photo tiles have no file, so only real pictures are recorded; the containsKey check
		// keeps the first path stored for a tile that is placed again.
		if (!imageView.isAddPhoto) {
			if (!imagePathMap.containsKey(imageView))
				imagePathMap.put(imageView, imagePath);
		}
		// Replays from the handler pass a null key, so a tile keeps the key it was first given.
		if (currPicUploadKey != null) {
			iamgeUplaodKey.put(imageView, currPicUploadKey);
		}
		// images holds real pictures only, once each and in order; the handler replays this list
		// when rebuilding.
		if (!imageView.isAddPhoto && !images.contains(imageView)) {
			images.add(imageView);
		}
		if (horizontalWidth == 0)
			horizontalWidth = horizontal_layout.getWidth();
		if (lineImageCount == 0) {
			everySize = context.getResources().getDimensionPixelSize(R.dimen.left_pane);
			// Integer division counts whole tiles only. Example: 620 / 150 gives 4.
			lineImageCount = horizontalWidth / everySize;
		}
		if (!imageView.isAddPhoto) {
			// Takes the add-photo tile off the end of the current row so the new picture takes its
			// place, and lowers lineCount by one to match.
			LinearLayout layout = lineLinearlay.get(currLine);
			if (layout != null && layout.getChildCount() > 0) {
				DelImageView lastTile = (DelImageView) layout.getChildAt(layout.getChildCount() - 1);
				if (lastTile.isAddPhoto) {
					--lineCount;
					layout.removeViewAt(layout.getChildCount() - 1);
				}
			}
		}

		// A full row moves placement on to the next row index.
		if (lineCount >= lineImageCount) {
			lineCount = 0;
			currLine++;
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(everySize, everySize);
		if (!lineLinearlay.containsKey(currLine)) {
			// A new row gets its own container, which is stored under its index and appended to
			// the strip.
			LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.image_linearlayout, null);
			layout.setPadding(0, 5, 0, 0);
			layout.addView(imageView, everySize, everySize);
			lineLinearlay.put(currLine, layout);
			horizontal_layout.addView(layout);
		} else {
			LinearLayout layout = lineLinearlay.get(currLine);
			layout.addView(imageView, layout.getChildCount(), params);
		}
		// A long press on a real picture turns on delete mode. Returning false lets the click that
		// follows still fire, and the long-press flag makes that click only clear the flag.
		imageView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				if (!((DelImageView) view).isAddPhoto) {
					((DelImageView) view).setHasDel(true);
					((DelImageView) view).setLongPress(true);
					((DelImageView) view).invalidate();
				}
				return false;
			}
		});
		// Captures the row index now because currLine moves on as more tiles are added; it is also
		// stored as a tag so deleteImage can read it back.
		final int parentLine = currLine;
		imageView.setTag(R.id.tag_first, parentLine + "");
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The add-photo tile hides the operation panels and opens a new picture-source
				// popup whose result goes to the fragment.
				if (((DelImageView) view).isAddPhoto) {
					operation_layout.setVisibility(View.GONE);
					flow_sign_tip.setVisibility(View.GONE);
					bottom_close.setVisibility(View.GONE);
					if (takePicturPop != null) {
						takePicturPop = null;
					}
					takePicturPop = new TakePicturePop(context);
					takePicturPop.setPictureSendListener(fragment);
					takePicturPop.showPop();
				} else {
					// The first click after a long press only clears the flag and leaves the
					// delete mark on screen.
					if (((DelImageView) view).isLongPress()) {
						((DelImageView) view).setLongPress(false);
					} else {
						// A tile in delete mode posts its own removal to the handler, which
						// rebuilds the rows.
						if (((DelImageView) view).isHasDel()) {
							Message msg = new Message();
							msg.what = REMOVE_IMAGEVIEW;
							msg.arg1 = parentLine;
							msg.obj = view;
							handler.sendMessage(msg);
						} else {
							// Otherwise opens the image viewer over every keyed picture not yet
							// deleted, in insertion order, starting on the tapped one. Example:
							// with keys A, B and C where B was deleted, tapping C sends A and C
							// with index 1.
							Intent intent = new Intent(context, ImagePagerActivity.class);
							intent.putExtra("isFromPhotoSelct", true);
							ArrayList<ImageMessage> listMessage = new ArrayList<ImageMessage>();
							int currPosition = 0;
							int count = 0;
							for (Map.Entry<View, String> entry : iamgeUplaodKey.entrySet()) {
								if (!deleteImageUplaodkey.contains(entry.getValue())) {
									ImageMessage message = new ImageMessage();
									String path = imagePathMap.get(entry.getKey());
									Uri uri = Uri.parse("file:///" + path);
									message.setLocalUri(uri);
									message.setExtra(entry.getValue());
									listMessage.add(message);
									if (view == entry.getKey()) {
										currPosition = count;
									}
									++count;
								}

							}

							intent.putParcelableArrayListExtra("image_messages", listMessage);
							intent.putExtra("image_index", currPosition);
							// Started from the parent fragment with request code 89, so the result
							// is delivered to that fragment.
							fragment.getParentFragment().startActivityForResult(intent, 89);
						}
					}
				}

			}
		});
		// Counted after placing, so the row-full check on the next call sees every tile already in
		// the row.
		lineCount++;
		if (scrollView != null) {
			try {
				scrollView.setNeedToBottom(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes each picture whose upload key appears in deleteData. The matching runs inside
	 * EMobileTask.doAsync with a progress message. Each match is posted to the handler as
	 * REMOVE_IMAGEVIEW, with the row index read back from the tile's tag, so the grid is rebuilt
	 * by the handler and not inside the task. A null or empty list does nothing, and both
	 * callbacks are empty.
	 */
	public void deleteImage(final ArrayList<String> deleteData) {
		if (deleteData != null && !deleteData.isEmpty()) {
			EMobileTask.doAsync(context, null, context.getString(R.string.being_processed_please_wait),
					new Callable<Boolean>() {

						@Override
						public Boolean call() throws Exception {
							for (String upload : deleteData) {
								for (Map.Entry<View, String> entry : iamgeUplaodKey.entrySet()) {
									try {
										if (upload.equals(entry.getValue())) {
											View view = entry.getKey();
											Message msg = new Message();
											msg.what = REMOVE_IMAGEVIEW;
											// The tag holds the row as text; NumberUtils.toInt
											// falls back to row 0 when the text is not a number.
											msg.arg1 = NumberUtils.toInt(view.getTag(R.id.tag_first).toString(), 0);
											msg.obj = view;
											handler.sendMessage(msg);
											Thread.sleep(500);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							return true;
						}
					}, new Callback<Boolean>() {

						@Override
						public void onCallback(Boolean result) {

						}
					}, new Callback<Exception>() {

						@Override
						public void onCallback(Exception pCallbackValue) {

						}
					}, false, true);
		}
	}

	/**
	 * Message code for removing one picture tile; obj carries the tile and arg1 its row.
	 */
	private final int REMOVE_IMAGEVIEW = 101;
	/**
	 * Removing a tile rebuilds the whole grid. The counters and row map are reset, the tile leaves
	 * images and its upload key joins deleteImageUplaodkey, and every row is emptied and dropped.
	 * Then each remaining picture and a new add-photo tile are placed again through
	 * setPichureLayout.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED:
				break;
			case REMOVE_IMAGEVIEW:
				try {
					lineCount = 0;
					currLine = 0;
					lineLinearlay.clear();
					images.remove((View) msg.obj);
					// The key stays in iamgeUplaodKey; callers tell deleted keys apart through
					// this list, as the viewer intent does.
					deleteImageUplaodkey.add(iamgeUplaodKey.get((View) msg.obj));
					// Rows are emptied before they are dropped so the tiles lose their parent; a
					// view that still has a parent cannot be added to a new row.
					for (int i = 0; i < horizontal_layout.getChildCount(); i++) {
						LinearLayout row = (LinearLayout) horizontal_layout.getChildAt(i);
						row.removeAllViews();
					}
					horizontal_layout.removeAllViews();
					for (DelImageView imageView : images) {
						setPichureLayout(imageView, null, imagePathMap.get(imageView));
					}
					// A new add-photo tile is placed after all pictures, so it ends the rebuilt
					// grid.
					final DelImageView addPhoto = new DelImageView(context);
					addPhoto.setImageResource(R.drawable.blog_addpic_unfocused);
					addPhoto.isAddPhoto = true;
					setPichureLayout(addPhoto, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Shows the hand-signature image from a local path, or clears and hides it when the path is
	 * null. The image loader's memory and disc caches are cleared first, so an image saved again
	 * under the same path is not shown from an older cached copy. A click after a long press only
	 * clears the flag. A click in delete mode hides the signature and drops the sign upload entry
	 * and the path from the fragment. Any other click opens the file at
	 * FlowFragment.currentSignPath.
	 */
	public void setSignHand(String path) {
		if (path != null) {
			com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader
					.getInstance();
			loader.clearMemoryCache();
			loader.clearDiscCache();
			loader.displayImage("file:///" + path, signHand, (ImageLoadingListener) null);
			signHand.setVisibility(View.VISIBLE);
			// Each newly shown signature starts out of delete mode.
			signHand.setHasDel(false);
			signHand.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (((DelImageView) view).isLongPress()) {
						((DelImageView) view).setLongPress(false);
					} else {
						if (((DelImageView) view).isHasDel()) {
							view.setVisibility(View.GONE);
							signHand.setImageBitmap(null);
							signHand.setVisibility(View.GONE);
							fragment.upLoad.remove("sign");
							fragment.handSignImagePath = null;
						} else {
							ActivityUtil.openPicture(context, FlowFragment.currentSignPath);
						}
					}
				}
			});
			signHand.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					((DelImageView) view).setHasDel(true);
					((DelImageView) view).setLongPress(true);
					((DelImageView) view).invalidate();
					return false;
				}
			});
		} else {
			signHand.setImageBitmap(null);
			signHand.setVisibility(View.GONE);
		}

	}

	/**
	 * Shows an annotation bitmap in the single annotation slot with the given visibility, starting
	 * out of delete mode. A long press turns on delete mode; the next click only clears the
	 * long-press flag, and a click after that hides the slot and removes uploadKey from
	 * pictureUpload. A plain click reopens the annotation editor on the saved path with request
	 * code 1001.
	 */
	public void setAnnotation(int visibility, final String uploadKey, final String path, Bitmap bitmap) {
		annotationImageView.setHasDel(false);
		annotationImageView.setImageBitmap(bitmap);
		annotationImageView.setVisibility(visibility);
		annotationImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (((DelImageView) view).isLongPress()) {
					((DelImageView) view).setLongPress(false);
				} else {
					if (((DelImageView) view).isHasDel()) {
						// Only hides the view; the bitmap stays set until the next call replaces
						// it.
						view.setVisibility(View.GONE);
						pictureUpload.remove(uploadKey);

					} else {
						Intent intent = new Intent(context, AnnotationWithZoneActivity.class);
						intent.putExtra("path", path);
						context.startActivityForResult(intent, 1001);
					}
				}
			}
		});
		annotationImageView.setOnLongClickListener(new View.OnLongClickListener() {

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
	 * Uses the same slot and the same click handling as setAnnotation, including reopening the
	 * annotation editor with request code 1001. Handwriting and annotation share
	 * annotationImageView, so whichever was set last is the one shown.
	 */
	public void setHandWriting(int visibility, final String uploadKey, final String path, Bitmap bitmap) {
		annotationImageView.setHasDel(false);
		annotationImageView.setImageBitmap(bitmap);
		annotationImageView.setVisibility(visibility);
		annotationImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (((DelImageView) view).isLongPress()) {
					((DelImageView) view).setLongPress(false);
				} else {
					if (((DelImageView) view).isHasDel()) {
						view.setVisibility(View.GONE);
						pictureUpload.remove(uploadKey);

					} else {
						Intent intent = new Intent(context, AnnotationWithZoneActivity.class);
						intent.putExtra("path", path);
						context.startActivityForResult(intent, 1001);
					}
				}
			}
		});
		annotationImageView.setOnLongClickListener(new View.OnLongClickListener() {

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
	 * Uses the same slot and delete handling, but a plain click starts a generic content picker
	 * for PNG images in place of the editor, and asks for no result.
	 */
	public void setHandWritingView(int visibility, final String uploadKey, final String path, Bitmap bitmap) {
		annotationImageView.setHasDel(false);
		annotationImageView.setImageBitmap(bitmap);
		annotationImageView.setVisibility(visibility);
		annotationImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (((DelImageView) view).isLongPress()) {
					((DelImageView) view).setLongPress(false);
				} else {
					if (((DelImageView) view).isHasDel()) {
						view.setVisibility(View.GONE);
						pictureUpload.remove(uploadKey);

					} else {
						Intent intent = new Intent();
						intent.setType("image/png");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						context.startActivity(intent);
					}
				}
			}
		});
		annotationImageView.setOnLongClickListener(new View.OnLongClickListener() {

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
	 * Adds one row per PDF to pdf_layout, showing the file name underlined and tagged with its
	 * upload key so that removePdfByTag can find it. The remove control drops the row and its
	 * pictureUpload entry. Tapping the name opens the file in the PDF viewer activity with request
	 * code 1111, but only if the file still exists. A null path does nothing.
	 */
	public void setPdf(final String pdfPath, final String uploadKey) {
		if (pdfPath != null) {
			try {
				final View pdfParent = View.inflate(context, R.layout.pdftext, null);
				TextView pdf_text = (TextView) pdfParent.findViewById(R.id.pdf_text);

				pdf_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
				pdf_text.setPadding(10, 0, 0, 0);
				pdf_text.setTextColor(context.getResources().getColor(R.color.blue));
				// Shows the part after the last slash. Example: /sdcard/a/report.pdf shows
				// report.pdf; a path with no slash is shown whole, because lastIndexOf gives -1.
				pdf_text.setText(pdfPath.substring(pdfPath.lastIndexOf("/") + 1, pdfPath.length()));
				View remove = pdfParent.findViewById(R.id.remove_pdf);
				remove.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						pdf_layout.removeView(pdfParent);
						pictureUpload.remove(uploadKey);
					}
				});
				pdf_text.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						File file = new File(pdfPath);
						if (file.exists()) {
							// The absolute path is passed both as the intent data and as the
							// pdfPath extra, together with the upload key.
							Uri uri = Uri.parse(file.getAbsolutePath());
							Intent intent = new Intent(context, MuPDFActivity.class);
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(uri);
							intent.putExtra("pdfPath", pdfPath);
							intent.putExtra("uploadKey", uploadKey);
							context.startActivityForResult(intent, 1111);
						}
					}
				});
				pdf_layout.addView(pdfParent);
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
	 * Finds the PDF row by its upload-key tag and removes both the row and its pictureUpload
	 * entry. An unknown key changes nothing, pictureUpload included.
	 */
	public void removePdfByTag(String uploadKey) {
		View pdfParent = pdf_layout.findViewWithTag(uploadKey);
		if (pdfParent != null) {
			pdfParent.setTag(null);
			pdf_layout.removeView(pdfParent);
			pictureUpload.remove(uploadKey);
		}
	}

	/**
	 * True once the player holds the current recording. Each reset, each completed playback and
	 * dismiss clear it, so the file is loaded again next time.
	 */
	private boolean hasSetSingSource;

	/**
	 * Showing the recording row loads and prepares the file at FlowFragment.currentRecordPath once
	 * and shows its length in whole seconds. Hiding the row resets the player and calls recod,
	 * which opens the recorder because the row is now gone. Any exception, such as a missing file,
	 * is printed and swallowed.
	 */
	public void setSingLayoutVisable(int visibility) {
		try {
			sing_layout.setVisibility(visibility);
			if (player == null)
				player = new MediaPlayer();
			if (visibility == View.GONE) {
				// 为了清除数据资源恢复到初始状态
				player.reset();
				hasSetSingSource = false;
				recod();
			} else {
				if (!hasSetSingSource) {
					player.reset();
					player.setDataSource(FlowFragment.currentRecordPath);
					player.prepare();
					hasSetSingSource = true;
					// Integer division drops the fraction: a 7400 ms file shows 7 followed by a
					// quote mark.
					voice_time.setText(player.getDuration() / 1000 + "\"");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read when the top close button restores the panels; the electronic-signature action only
	 * reappears when this is true.
	 */
	public void setFormSignature(boolean isFormSignature) {
		hasFormSignature = isFormSignature;
	}

	public void setMustInputRemark(boolean isMustInputRemark) {
		this.isMustInputRemark = isMustInputRemark;
		if (isMustInputRemark && signContent != null) {
			signContent.getEditableText().toString();
		}
	}

	/**
	 * Stores the phrase JSON that initData reads.
	 */
	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	private String phrase;

	/**
	 * Shows the forwarding-people button only while forwarding.
	 */
	public void setForward(boolean isForward) {
		this.isForward = isForward;
		if (isForward) {
			selectedButton.setVisibility(View.VISIBLE);
		} else {
			selectedButton.setVisibility(View.GONE);
		}

	}

	public boolean isForward() {
		return isForward;
	}

	/**
	 * Looks up and wires every child view this class uses. Most clicks go to onClick, while the
	 * remark box, the top close button, the title and the scroll view get their own listeners. It
	 * must run before any setter that touches these views. It also hands the popup and its content
	 * view to the root DissPopRelativeLayout.
	 */
	private void initVeiw(View view) {
		view.findViewById(R.id.text_annotation).setOnClickListener(this);
		view.findViewById(R.id.hand_word_do).setOnClickListener(this);
		view.findViewById(R.id.voice_work_do).setOnClickListener(this);
		view.findViewById(R.id.taken_picture).setOnClickListener(this);
		play = (ImageView) view.findViewById(R.id.play);
		voice_anim = (ImageView) view.findViewById(R.id.voice_anim);
		elect_image_do = view.findViewById(R.id.elect_image_do);
		elect_image_do.setOnClickListener(this);
		bottom_close = view.findViewById(R.id.bottom_close);
		bottom_close.setOnClickListener(this);
		operation_layout = view.findViewById(R.id.operation_layout);
		operation_layout.setOnClickListener(this);
		flow_sign_tip = view.findViewById(R.id.flow_sign_tip);
		selectedButton = view.findViewById(R.id.selectedButton);
		selectedButton.setOnClickListener(this);
		select_one_parent = view.findViewById(R.id.select_one_parent);
		select_two_parent = view.findViewById(R.id.select_two_parent);
		select_three_parent = view.findViewById(R.id.select_three_parent);
		select_one = (ImageView) view.findViewById(R.id.select_one);
		select_two = (ImageView) view.findViewById(R.id.select_two);
		select_three = (ImageView) view.findViewById(R.id.select_three);
		select_text_one = (TextView) view.findViewById(R.id.select_text_one);
		select_text_two = (TextView) view.findViewById(R.id.select_text_two);
		select_text_three = (TextView) view.findViewById(R.id.select_text_three);
		select_more = (ImageView) view.findViewById(R.id.select_more);
		scroll_select = view.findViewById(R.id.scroll_select);
		bottom_operation = view.findViewById(R.id.bottom_operation);
		first = (RadioButton) view.findViewById(R.id.first);
		second = (RadioButton) view.findViewById(R.id.second);
		third = (RadioButton) view.findViewById(R.id.third);
		four = (RadioButton) view.findViewById(R.id.four);
		five = (RadioButton) view.findViewById(R.id.five);
		more = (RadioButton) view.findViewById(R.id.more);
		select_pop_more = view.findViewById(R.id.select_pop_more);
		list_more = (ListView) view.findViewById(R.id.list_more);
		mImageLoader = ImageLoader.getInstance(context);
		elect_iamge = (ImageView) view.findViewById(R.id.elect_image);
		elect_iamge.setOnClickListener(this);
		scrollView = (FullBottomScrollView) view.findViewById(R.id.content_srcoll_view);
		// A touch on the scroll view closes the open phrase picker, unless the inner content
		// currently owns scrolling.
		scrollView.setClickScrollListener(new FullBottomScrollView.setOnClickScrollListener() {

			@Override
			public void onClickScrollListener(MotionEvent ev) {
				if (scroll_select.getVisibility() == View.VISIBLE && !scrollView.isShouldChileScroll()) {
					scroll_select.setVisibility(View.GONE);
					select_pop_more.setVisibility(View.GONE);
					title_flag.setImageResource(R.drawable.flag_down);
					scrollView.setShouldChileScroll(false);
				}
			}
		});
		horizontal_layout = (LinearLayout) view.findViewById(R.id.horizontal_layout);

		scrollBottomContent = view.findViewById(R.id.scroll_bottom_content);
		scrollBottomContent.setOnClickListener(this);
		scrollContent = view.findViewById(R.id.in_scroll_content);
		scrollContent.setOnClickListener(this);
		sing_layout = view.findViewById(R.id.sing_layout);
		sing_layout.setOnClickListener(this);
		view.findViewById(R.id.delete_luyin).setOnClickListener(this);

		voice_time = (TextView) view.findViewById(R.id.voice_time);
		first_pre = (ImageView) view.findViewById(R.id.first_pre_image);
		first_pre.setOnClickListener(this);
		signHand = (DelImageView) view.findViewById(R.id.second_pre_image);
		annotationImageView = (DelImageView) view.findViewById(R.id.annotation_image);
		signContent = (EditText) view.findViewById(R.id.sign_content);
		// A long press pastes non-empty clipboard text at the cursor and returns false, so the
		// default long-press handling still runs.
		signContent.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				try {
					ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					if (cm.getText() != null && !ActivityUtil.isNull(cm.getText().toString())) {
						int index = signContent.getSelectionStart();
						Editable editable = signContent.getText();
						editable.insert(index, cm.getText());
						ActivityUtil.DisplayToast(context, context.getString(R.string.paste));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
		signContent.setOnClickListener(new View.OnClickListener() {
			// 点击signContent谈出键盘的时候需要收缩下拉列表
			@Override
			public void onClick(View v) {
				if (scroll_select.getVisibility() == View.VISIBLE) {
					scroll_select.setVisibility(View.GONE);
					select_pop_more.setVisibility(View.GONE);
					title_flag.setImageResource(R.drawable.flag_down);
				}
				// Hands scrolling to the inner content while the user types in the remark box.
				scrollView.setShouldChileScroll(true);
			}
		});

		signContent.setFocusableInTouchMode(true);
		signContent.setFocusable(true);
		topClose = view.findViewById(R.id.pop_top_close);
		// Brings back the operation panels that the attach actions hide; the signature action only
		// comes back when a form signature is enabled.
		topClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				operation_layout.setVisibility(View.VISIBLE);
				flow_sign_tip.setVisibility(View.VISIBLE);
				bottom_close.setVisibility(View.VISIBLE);
				if (hasFormSignature)
					elect_image_do.setVisibility(View.VISIBLE);
			}
		});
		title_flag = (ImageView) view.findViewById(R.id.title_flag);
		pop_title = (TextView) view.findViewById(R.id.pop_title);
		// The title and the flag icon both toggle the phrase picker and flip the flag. If the list
		// still has no adapter, the phrases are parsed and bound on first use.
		View.OnClickListener titleListener = new View.OnClickListener() {

			@Override
			public void onClick(View btn) {
				if (scroll_select.getVisibility() == View.GONE) {
					scroll_select.setVisibility(View.VISIBLE);
					scrollView.setShouldChileScroll(true);
					title_flag.setImageResource(R.drawable.flag_up);
				} else {
					scroll_select.setVisibility(View.GONE);
					select_pop_more.setVisibility(View.GONE);
					scrollView.setShouldChileScroll(false);
					title_flag.setImageResource(R.drawable.flag_down);
				}
				if (usuallyView.getAdapter() == null) {
					initData();
					setPhaseData();
				}
			}
		};
		title_flag.setOnClickListener(titleListener);
		pop_title.setOnClickListener(titleListener);
		MyAnimations.initOffset(context);
		layout = (DissPopRelativeLayout) view.findViewById(R.id.work_flow_id);
		layout.setOnClickListener(this);
		contentView = view.findViewById(R.id.linearlay_content);
		contentView.setOnClickListener((View.OnClickListener) this);
		layout.setContentView(contentView);
		layout.setPop(this);
	}

	/**
	 * Parses phrase as an object whose phrases array holds name and value pairs, and appends one
	 * Phase per entry instead of replacing the list. On malformed JSON, parsing stops at the bad
	 * entry and phases already added stay. A null or empty phrase adds nothing.
	 */
	private void initData() {
		if (phrase != null && !"".equals(phrase)) {
			JSONArray jsonArr;
			try {
				jsonArr = new JSONObject(phrase).getJSONArray("phrases");
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jobj = jsonArr.getJSONObject(i);
					Phase phase = new Phase();
					phase.setName(ActivityUtil.getDataFromJson(jobj, "name"));
					phase.setValue(ActivityUtil.getDataFromJson(jobj, "value"));
					phases.add(phase);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the chosen forwarding ids and names, then fills three avatar slots from peoples. A
	 * slot shows a server thumbnail when HeaderURL is set; otherwise it shows the last two
	 * characters of the name as text. A slot with no person is hidden, and the more marker shows
	 * when there are more than three people. A null peoples list changes nothing, and an empty
	 * selects_user hides the whole button.
	 */
	public void setSelectsUserAndName(String selects_user, String selects_user_name,
			ArrayList<Map<String, String>> peoples) {
		if (peoples != null) {
			this.selects_user = selects_user;
			this.selects_user_name = selects_user_name;
			if (ActivityUtil.isNull(selects_user)) {
				selectedButton.setVisibility(View.GONE);
			} else {
				selectedButton.setVisibility(View.VISIBLE);
				if (peoples.size() >= 1) {
					String headUrl = peoples.get(0).get("HeaderURL");
					if (ActivityUtil.isNull(headUrl)) {
						select_text_one.setVisibility(View.VISIBLE);
						select_one.setVisibility(View.INVISIBLE);
						select_one_parent.setVisibility(View.INVISIBLE);
						String name = peoples.get(0).get("Name");
						// Keeps only the last two characters. Example: a four-character name keeps
						// its third and fourth characters.
						if (name.length() > 2)
							name = name.substring(name.length() - 2, name.length());
						select_text_one.setText(name);
					} else {
						select_text_one.setVisibility(View.INVISIBLE);
						select_one.setVisibility(View.VISIBLE);
						select_one_parent.setVisibility(View.VISIBLE);
						// Swaps client for downloadpic in the server address and asks for a
						// thumbnail of headUrl.
						String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + headUrl
								+ "&thumbnail=1";
						mImageLoader.DisplayImage(imageUrl, select_one, false, R.drawable.widget_dface_loading);
					}
				} else {
					select_one.setVisibility(View.INVISIBLE);
					select_one_parent.setVisibility(View.INVISIBLE);
				}
				if (peoples.size() >= 2) {
					String headUrl = peoples.get(1).get("HeaderURL");
					if (ActivityUtil.isNull(headUrl)) {
						select_text_two.setVisibility(View.VISIBLE);
						select_two.setVisibility(View.INVISIBLE);
						select_two_parent.setVisibility(View.INVISIBLE);
						String name = peoples.get(1).get("Name");
						if (name.length() > 2)
							name = name.substring(name.length() - 2, name.length());
						select_text_two.setText(name);
					} else {
						select_text_two.setVisibility(View.INVISIBLE);
						select_two.setVisibility(View.VISIBLE);
						select_two_parent.setVisibility(View.VISIBLE);
						String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + headUrl
								+ "&thumbnail=1";
						mImageLoader.DisplayImage(imageUrl, select_two, false, R.drawable.widget_dface_loading);
					}
				} else {
					select_two.setVisibility(View.INVISIBLE);
					select_two_parent.setVisibility(View.INVISIBLE);
				}
				if (peoples.size() >= 3) {
					String headUrl = peoples.get(2).get("HeaderURL");
					if (ActivityUtil.isNull(headUrl)) {
						select_text_three.setVisibility(View.VISIBLE);
						select_three.setVisibility(View.INVISIBLE);
						select_three_parent.setVisibility(View.INVISIBLE);
						String name = peoples.get(2).get("Name");
						if (name.length() > 2)
							name = name.substring(name.length() - 2, name.length());
						select_text_three.setText(name);
					} else {
						select_text_three.setVisibility(View.INVISIBLE);
						select_three.setVisibility(View.VISIBLE);
						select_three_parent.setVisibility(View.VISIBLE);
						String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + headUrl
								+ "&thumbnail=1";
						mImageLoader.DisplayImage(imageUrl, select_three, false, R.drawable.widget_dface_loading);
					}
				} else {
					select_three.setVisibility(View.INVISIBLE);
					select_three_parent.setVisibility(View.INVISIBLE);
				}
				if (peoples.size() > 3) {
					select_more.setVisibility(View.VISIBLE);
				} else {
					select_more.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	public String getSelects_user_name() {
		return selects_user_name;
	}

	public String getSelects_user() {
		return selects_user;
	}

	/**
	 * Opens the people picker with the current ids preselected. Example: a,b gives the list [a,
	 * b]; an empty selects_user splits into one empty entry, so the list is never empty and is
	 * always attached.
	 */
	private void selectButton() {
		ArrayList<String> selectedIDsList = new ArrayList<String>();
		final String[] selectedIDs = selects_user.toString().split(",");
		if (selectedIDs != null && selectedIDs.length > 0) {
			for (int i = 0; i < selectedIDs.length; i++) {
				selectedIDsList.add(selectedIDs[i]);
			}
		}

		Intent intent = new Intent(context, ChatSelectPeopleActivity.class);
		intent.putExtra("title", context.getString(R.string.select_forwarding_people));
		if (!selectedIDsList.isEmpty()) {
			intent.putStringArrayListExtra("selectedIDs", selectedIDsList);
		}

		// Started without a request code, so no result comes back to this popup.
		context.startActivity(intent);
	}

	/**
	 * Dispatches clicks by view id. Attach actions first hide the operation panel, the tip and the
	 * close button. Picture and annotation actions also need checkCanUploadPicture to return null;
	 * otherwise its message is shown as a toast. Taps on the background areas close the phrase
	 * picker and take every picture and the annotation out of delete mode. Any exception is
	 * printed and swallowed.
	 */
	@Override
	public void onClick(View view) {
		try {
			int id = view.getId();
			switch (id) {
			case R.id.text_annotation:
				operation_layout.setVisibility(View.GONE);
				flow_sign_tip.setVisibility(View.GONE);
				bottom_close.setVisibility(View.GONE);
				String check = checkCanUploadPicture();
				if (check == null) {
					// Sets the static file path read by the annotation editor, under the app's
					// image folder in external storage, then captures the web view before starting
					// the editor.
					AnnotationWithZoneActivity.PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/Android/data/com.calvivik.view/image/" + AnnotationWithZoneActivity.getFileName();
					ScreenShot.saveWebviewContent(webView);
					Intent intent = new Intent(context, AnnotationWithZoneActivity.class);
					context.startActivityForResult(intent, 1001);
				} else {
					ActivityUtil.DisplayToast(context, check);
				}
				break;
			case R.id.hand_word_do:
				operation_layout.setVisibility(View.GONE);
				flow_sign_tip.setVisibility(View.GONE);
				bottom_close.setVisibility(View.GONE);
				hand();
				break;
			case R.id.voice_work_do:
				// Needs the record-audio permission; without it the panels stay as they are and
				// nothing opens.
				if (ActivityUtil.hasPermission(context, android.Manifest.permission.RECORD_AUDIO,
						EMobileApplication.mApplication.getString(R.string.no_audio_permission))) {
					operation_layout.setVisibility(View.GONE);
					flow_sign_tip.setVisibility(View.GONE);
					bottom_close.setVisibility(View.GONE);
					recod();
				}
				break;
			case R.id.taken_picture:
				String canTakenPicture = checkCanUploadPicture();
				if (canTakenPicture == null) {
					operation_layout.setVisibility(View.GONE);
					flow_sign_tip.setVisibility(View.GONE);
					bottom_close.setVisibility(View.GONE);
					if (takePicturPop != null) {
						takePicturPop = null;
					}
					takePicturPop = new TakePicturePop(context);
					takePicturPop.setPictureSendListener(fragment);
					takePicturPop.showPop();
				} else {
					ActivityUtil.DisplayToast(context, canTakenPicture);
				}

				break;
			case R.id.elect_image_do:
				operation_layout.setVisibility(View.GONE);
				flow_sign_tip.setVisibility(View.GONE);
				bottom_close.setVisibility(View.GONE);
				signWorkDo();
				break;
			case R.id.elect_image:
				// Opens the locally cached copy of the electronic signature image loaded from
				// elect_url.
				ActivityUtil.openPicture(context, mImageLoader.getFileCache().getSavePath(elect_url));
				break;
			case R.id.sing_layout:
				playSing();
				break;
			// Discards the recording: it hides the row, resets the player and removes the sing
			// entry from the fragment's upload map.
			case R.id.delete_luyin:
				sing_layout.setVisibility(View.GONE);
				if (player != null)
					player.reset();
				hasSetSingSource = false;
				fragment.upLoad.remove("sing");
				break;
			case R.id.second_pre_image:
				com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader
						.getInstance();
				loader.clearMemoryCache();
				loader.clearDiscCache();
				ActivityUtil.openPicture(context, FlowFragment.currentSignPath);
				break;
			case R.id.bottom_close:
				bottom_close.setVisibility(View.GONE);
				operation_layout.setVisibility(View.GONE);
				flow_sign_tip.setVisibility(View.GONE);
				break;
			case R.id.selectedButton:
				selectButton();
				break;
			// While the label still shows the placeholder text, a location is picked only after
			// both location permissions are granted, with request code 11 to the fragment. Once a
			// location is set, a dialog offers to pick again, clear it or cancel.
			case R.id.location_layout:
				if (blog_write_blog_tv_location.getText().toString()
						.equals(context.getResources().getString(R.string.insert_location))) {
					// 隐私权限
					if (ActivityUtil.hasPermission(AppClose.getInstance().getCurrActivity(),
							android.Manifest.permission.ACCESS_FINE_LOCATION,
							EMobileApplication.mApplication.getString(R.string.no_location_permission))
							&& ActivityUtil.hasPermission(AppClose.getInstance().getCurrActivity(),
									android.Manifest.permission.ACCESS_COARSE_LOCATION,
									EMobileApplication.mApplication.getString(R.string.no_location_permission))) {
						Intent toLocation = new Intent(context, RongIMLocationActivity.class);
						toLocation.putExtra("from_flowActivity", "from_flowActivity");
						fragment.startActivityForResult(toLocation, 11);
					}
				} else {
					showLocationDialog();
				}
				break;
			// Taps on any background area close the phrase picker and clear delete mode on every
			// picture and on the annotation.
			case R.id.scroll_bottom_content:
			case R.id.in_scroll_content:
			case R.id.work_flow_id:
			case R.id.linearlay_content:
			case R.id.horizontal_layout:
				if (scroll_select.getVisibility() == View.VISIBLE) {
					scroll_select.setVisibility(View.GONE);
					select_pop_more.setVisibility(View.GONE);
					title_flag.setImageResource(R.drawable.flag_down);
				}
				scrollView.setShouldChileScroll(false);
				for (int i = 0; i < images.size(); i++) {
					if (images.get(i).isHasDel()) {
						images.get(i).setHasDel(false);
						images.get(i).invalidate();
					}
				}
				if (annotationImageView.getVisibility() == View.VISIBLE && annotationImageView.isHasDel()) {
					annotationImageView.setHasDel(false);
					annotationImageView.invalidate();
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toggles playback of the recording. While it is playing, it pauses the player and stops the
	 * animation. Otherwise it loads the file if needed, then starts the player and the animation.
	 * On completion hasSetSingSource is cleared, so the next play loads and prepares the file
	 * again from the start.
	 */
	private void playSing() {
		// voice_anim's background must be an AnimationDrawable for this cast to succeed.
		final AnimationDrawable voiceAnim = (AnimationDrawable) voice_anim.getBackground();
		if (player != null && player.isPlaying()) {
			player.pause();
			voiceAnim.stop();
			play.setImageResource(R.drawable.play_new);
		} else {
			try {
				if (player == null)
					player = new MediaPlayer();
				if (!hasSetSingSource) {
					player.reset();
					player.setDataSource(FlowFragment.currentRecordPath);
					player.prepare();
					hasSetSingSource = true;
				}
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mediaplayer) {
						voiceAnim.stop();
						play.setImageResource(R.drawable.play_new);
						hasSetSingSource = false;
					}
				});
				player.start();
				voiceAnim.start();
				play.setImageResource(R.drawable.pause_new);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the form page, through a JavaScript call, to start the signature flow; it does nothing
	 * before setWebView has been called.
	 */
	private void signWorkDo() {
		if (webView != null) {
			webView.loadUrl("javascript:window.showhtml.doSignChapter(window.getFormSignatureCallback());");
		}
	}

	/**
	 * Returns null when attaching is allowed, otherwise the message to show. Until the form has
	 * finished loading it returns a fixed message; after that it returns isAnnexUpload if that is
	 * non-empty, then isSignatureAppendfix.
	 */
	private String checkCanUploadPicture() {
		if (!isFormFinished) {
			return "流程没有加载完毕或者没有找到该功能";
		} else {
			if (isAnnexUpload != null && !"".equals(isAnnexUpload))
				return isAnnexUpload;
			if (isSignatureAppendfix != null && !"".equals(isSignatureAppendfix))
				return isSignatureAppendfix;
			return null;
		}
	}

	/**
	 * Pauses playback, then opens the voice screen with request code 4. With no recording row
	 * showing, it opens in record mode with a fresh path; otherwise it opens in play mode on the
	 * existing file. Without mounted external storage the record branch starts nothing. The record
	 * path is fixed, so each new recording reuses record.mp3.
	 */
	private void recod() {
		if (player != null && player.isPlaying())
			player.pause();
		Intent intent = new Intent(context, VoiceActivity.class);
		if (sing_layout.getVisibility() != View.VISIBLE) {
			String dir = getSDPath();
			if (dir != null) {
				dir = dir + "/Android/data/com.calvivik.view/record/";
				File file = new File(dir);
				if (!file.exists())
					file.mkdirs();
				// Stored in the shared static so that playSing and setSingLayoutVisable read the
				// same file.
				FlowFragment.currentRecordPath = file.getPath() + "/record.mp3";
				intent.putExtra("flag", "record");
				intent.putExtra("currentRecordPath", FlowFragment.currentRecordPath);
				context.startActivityForResult(intent, 4);
			}
		} else {
			intent.putExtra("flag", "play");
			intent.putExtra("currentRecordPath", FlowFragment.currentRecordPath);
			context.startActivityForResult(intent, 4);
		}
	}

	/**
	 * Returns null when external storage is not mounted.
	 */
	protected String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		return sdCardExist ? Environment.getExternalStorageDirectory().toString() : null;
	}

	/**
	 * Releases the player with the popup; the next play or shown recording makes a new one and
	 * prepares the file again.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if (player != null) {
			if (player.isPlaying()) {
				((AnimationDrawable) voice_anim.getBackground()).stop();
				play.setImageResource(R.drawable.play_new);
			}
			player.release();
			player = null;
		}
		hasSetSingSource = false;
	}

	/**
	 * Needed by the annotation capture and by signWorkDo.
	 */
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
	 * Returns the live list, so callers see later deletions.
	 */
	public List<String> getDeleteImageUplaodkey() {
		return deleteImageUplaodkey;
	}

	private TextView blog_write_blog_tv_location;
	private String isAddLocation;

	public String getIsAddLocation() {
		return isAddLocation;
	}

	/**
	 * A value of 0 hides the location row. Values 1 and 2 show the row with a new location label
	 * and send its clicks to onClick. Any other value changes nothing but the stored code.
	 * setLocationText writes to the label created by the latest call.
	 */
	public void setIsAddLocation(String isAddLocation) {
		this.isAddLocation = isAddLocation;
		View location = View.inflate(context, R.layout.locationtext, null);
		blog_write_blog_tv_location = (TextView) location.findViewById(R.id.blog_write_blog_tv_location);
		if ("0".equals(isAddLocation)) {
			location_layout.setVisibility(View.GONE);
		} else if ("1".equals(isAddLocation)) {
			location_layout.setVisibility(View.VISIBLE);
			location_layout.addView(location);
			location_layout.setOnClickListener(this);
		} else if ("2".equals(isAddLocation)) {
			location_layout.addView(location);
			location_layout.setVisibility(View.VISIBLE);
			location_layout.setOnClickListener(this);
		}
	}

	/**
	 * Needs setIsAddLocation to have been called first, because that call creates the label.
	 */
	public void setLocationText(String location_text) {
		blog_write_blog_tv_location.setText(location_text);
	}

	private View contentView;

	/**
	 * Returns the remark text, or an empty string in place of null.
	 */
	private String getSignContentText() {
		String textContent = signContent.getText().toString();
		if (textContent == null)
			textContent = "";
		return textContent;
	}

	/**
	 * 设置光标问题尾部
	 * 
	 * @param signContent
	 */
	private void setEditCureLast(EditText signContent) {
		CharSequence charSeq = signContent.getText();
		if (charSeq != null) {
			if (charSeq instanceof Spannable) {
				Selection.setSelection((Spannable) charSeq, charSeq.length());
			}
		}
	}

	private String wei;
	private String jing;

	/** 手写 */
	private void hand() {
		if (!ActivityUtil.isEbook()) {
			Intent intent = new Intent(context, HandWritingActivity.class);
			intent.putExtra("isFromFlow", true);
			context.startActivityForResult(intent, 100);
		} else {
			Intent intent = new Intent(context, PaneErenEbenActivity.class);
			intent.putExtra("isFromFlow", true);
			context.startActivityForResult(intent, 1222);
		}
	}

	/**
	 * Inflates a new phase row on every call and binds no text to it.
	 */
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
		public View getView(int position, View view, ViewGroup parent) {
			view = View.inflate(context, R.layout.phase, null);

			return view;
		}

	}

	/**
	 * Lists the phrase names; the divider drawn by BottomTextView is turned off on the last row.
	 */
	class PhaseAdapter extends SwipeBaseAdapter {

		public PhaseAdapter(List datas) {
			this.datas = datas;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Rows are recycled, so the divider flag and the text are set on every call, not just
			// when a row is inflated.
			if (view == null) {
				view = (BottomTextView) View.inflate(context, R.layout.phase, null);
			}
			Phase item = (Phase) datas.get(position);
			if (position == this.getCount() - 1) {
				((BottomTextView) view).setNeedDraw(false);
			} else {
				((BottomTextView) view).setNeedDraw(true);
			}
			((BottomTextView) view).setText(item.getName());
			return view;
		}
	}

	/**
	 * Shows a dialog at the bottom that offers to pick the location again (request code 11 to the
	 * fragment), to reset the label to the placeholder text, or to cancel.
	 */
	private void showLocationDialog() {
		View view = View.inflate(context, R.layout.location_operate, null);
		final Dialog dialog = new android.app.AlertDialog.Builder(context).setView(view).create();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
		Button get_location_info_again_btn1 = (Button) view.findViewById(R.id.get_location_info_again_btn1);
		Button clear_location_info_btn2 = (Button) view.findViewById(R.id.clear_location_info_btn2);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		get_location_info_again_btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent toLocation = new Intent(context, RongIMLocationActivity.class);
				toLocation.putExtra("from_flowActivity", "from_flowActivity");
				fragment.startActivityForResult(toLocation, 11);
				dialog.dismiss();
			}
		});
		clear_location_info_btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				blog_write_blog_tv_location.setText(context.getResources().getString(R.string.insert_location));
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Lists the names of the overflow operations, using the same row layout and last-row divider
	 * rule as PhaseAdapter.
	 */
	class OperationMoreAdapter extends SwipeBaseAdapter {

		public OperationMoreAdapter(List datas) {
			this.datas = datas;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = (BottomTextView) View.inflate(context, R.layout.phase, null);
			}
			OperationBean item = (OperationBean) datas.get(position);
			if (position == this.getCount() - 1) {
				((BottomTextView) view).setNeedDraw(false);
			} else {
				((BottomTextView) view).setNeedDraw(true);
			}
			((BottomTextView) view).setText(item.getName());
			return view;
		}
	}
}
