/*
 * Runs a signing screen with two input modes, chosen by iswritingflag. When the flag is false,
 * handwritten glyph bitmaps from FingerView go into the shared bitmaps list shown by
 * FingerShowView; when it is true, GriffitiView collects DrawPath strokes. Each mode keeps up to
 * three pages in its view's pageDatas, keyed 0 to 2 and selected by manyCurIndex. The arrow
 * listeners store the live list into the map and load the neighbouring page. Save, or finish
 * without saving, hands both page maps and the mode to the HandSighManager singleton so a later
 * visit can restore them. Save renders the active mode's pages into one JPEG named handwriting.jpg
 * and reports it through the activity result or a preference.
 */
package com.calvivik.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.bean.Action;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.widget.GriffitiView.DrawPath;
import com.calvivik.view.util.HandSighManager;
import com.calvivik.view.widget.FingerMatrix;
import com.calvivik.view.widget.FingerShowView;
import com.calvivik.view.widget.FingerView;
import com.calvivik.view.widget.GriffitiView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class HandWritingActivity extends BaseDialogActivity {
	public List<DrawPath> mPathList;

	Intent mIntent = null;
	public FingerView fingerView = null;
	public FingerShowView showView;
	/**
	 * Glyph bitmaps for the current handwriting page, in writing order. Undo removes the last
	 * entry, clearScreen empties it and jumpTonextWrap appends a blank line-break bitmap. onCreate
	 * seeds it from page 0 of the manager, and it is handed to both showView and fingerView
	 * through setDataBitmaps.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private Bitmap mBitmap;
	private int screenWidth;
	private int screenHeight;
	private DisplayMetrics dm;
	/**
	 * True means the graffiti view and its pages are active; false means the handwriting showView
	 * pages are. Every paging, undo, clear and save branch reads this, and each change is mirrored
	 * into HandSighManager.
	 */
	public boolean iswritingflag = false;
	public GriffitiView graffitiView = null;
	private ToggleButton eraserButton;
	private View writingPalette, graffitiPalette;

	private TextView title;
	private View btnSave;
	public View btnBack;
	private ImageView toleft, toright;

	private TextView paintWriting;
	private TextView paintWhiteBoard;
	private TextView paintSize;
	private TextView paintColor;
	private TextView paintUndo;
	private TextView paintClear;
	private TextView paintEraser;
	private TextView paintNextWrap;
	private ToggleButton paintWritingorGraffiti;

	private LinearLayout layoutPaintSize;
	private LinearLayout layoutPaintCorlor;

	private SharedPreferences sizepreferences;
	private SharedPreferences colorpreferences;
	private SharedPreferences preferences;

	private RadioGroup PaintColorGroup;
	private RadioGroup paintSizeGroup;

	private int currentColor = Color.BLACK;
	private int currentSize = 1;

	private int currentPaintTool = 0;

	private CheckBox checTextviewZoom;
	
	private String savePath;
	private int paintWidth;
	private int paintHeight;

	private Action curAction = null;

	private String fileimagpath;

	private Bitmap savebitmap;

	public static final int HandWriting_CODE = 100;

	private boolean eraserFlag = false;
	
	private HandSighManager sighHandManager = HandSighManager.getInstance();
	/**
	 * Set once save has pushed the page maps into the manager, so finish() does not push them a
	 * second time with the uncopied live lists.
	 */
	private boolean hasDataPutToSignManager;
	
	private boolean isFromFlow = false;//是否从流程中打开
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Entry animation and the no-title request must come before setContentView, because window
		// features can't be requested after content is set.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.handwriting);
		
		if(getIntent() != null){
			isFromFlow = getIntent().getBooleanExtra("isFromFlow", false);
		}
		
		checTextviewZoom = (CheckBox) findViewById(R.id.chec_textview_zoom);
		
		if(isFromFlow){
			checTextviewZoom.setVisibility(View.VISIBLE);
		}else{
			checTextviewZoom.setVisibility(View.GONE);
		}
		
		// The zoom preference defaults to true when absent. The checked state is applied before
		// the listener below is attached, so this initial sync does not write the preference back.
		boolean isZoomQianpi = EMobileApplication.mPref.getBoolean("isZoomQianpi", true);
		if(isZoomQianpi){
			Drawable img_left = getResources().getDrawable(R.drawable.check_box_selected);
			img_left.setBounds(0, 0,img_left.getMinimumWidth(),img_left.getMinimumHeight());
			checTextviewZoom.setCompoundDrawables(img_left, null, null, null);
			checTextviewZoom.setChecked(true);
		}else{
			Drawable img_left = getResources().getDrawable(R.drawable.check_box_unselected);
			img_left.setBounds(0, 0,img_left.getMinimumWidth(),img_left.getMinimumHeight());
			checTextviewZoom.setCompoundDrawables(img_left, null, null, null);
			checTextviewZoom.setChecked(false);
		}
		
		// Every later toggle swaps the drawable by hand and commits the new value, which is read
		// at save time by the 0.25 zoom in both graffiti save paths.
		checTextviewZoom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					Drawable img_left = getResources().getDrawable(R.drawable.check_box_selected);
					img_left.setBounds(0, 0,img_left.getMinimumWidth(),img_left.getMinimumHeight());
					checTextviewZoom.setCompoundDrawables(img_left, null, null, null);
					EMobileApplication.mPref.edit().putBoolean("isZoomQianpi", true).commit();
				}else{
					Drawable img_left = getResources().getDrawable(R.drawable.check_box_unselected);
					img_left.setBounds(0, 0,img_left.getMinimumWidth(),img_left.getMinimumHeight());
					checTextviewZoom.setCompoundDrawables(img_left, null, null, null);
					EMobileApplication.mPref.edit().putBoolean("isZoomQianpi", false).commit();
				}
			}
		});
		
		findViewById();
		if (savedInstanceState != null) {
			ArrayList<Bitmap> bitmapList = savedInstanceState
					.getParcelableArrayList("handbitmaps");
			showView.setBitmaps(bitmapList);
		}
		if(showView != null){
			// showView takes the manager's map object itself, so page edits made through
			// showView.pageDatas also change what the manager holds; only page 0's bitmaps are
			// copied into the working list.
			if(sighHandManager.getMangPageDatas() != null){
				showView.pageDatas = sighHandManager.getMangPageDatas();
				if(sighHandManager.getMangPageDatas().get(0) != null){
					bitmaps.addAll(sighHandManager.getMangPageDatas().get(0));
				}
			}
			showView.setDataBitmaps(bitmaps);
		}
		
		initView();
		// Runs the paint_writing branch of onClickListener, so the screen always opens in graffiti
		// mode with iswritingflag true and the arrows and title refreshed, even after initView
		// restored a mode.
		paintWriting.performClick();
		paintNextWrap.setVisibility(View.GONE);
		eraserButton.setVisibility(View.VISIBLE);

	}
/**
 * 布局控件
 */
	private void findViewById() {
		// Binds widgets and restores the pen choice from the pen_size_color preferences.
		// fingerView must be bound before the radio groups are checked, because their listener
		// calls fingerView.
		showView = (FingerShowView) findViewById(R.id.showview);
		fingerView = (FingerView) findViewById(R.id.fingerView);
		fingerView.showView = showView;
		writingPalette = findViewById(R.id.palette_writing);
		graffitiPalette = findViewById(R.id.palette_graffiti);
		graffitiView = (GriffitiView) findViewById(R.id.graffitiView);
		eraserButton = (ToggleButton) findViewById(R.id.paint_eraser);

		
		title = (TextView) findViewById(R.id.title);
		btnSave = findViewById(R.id.save);
		btnBack = findViewById(R.id.back);
		paintSize = (TextView) findViewById(R.id.paint_size);
		paintColor = (TextView) findViewById(R.id.paint_color);
		paintUndo = (TextView) findViewById(R.id.paint_undo);
		paintClear = (TextView) findViewById(R.id.paint_clear);
		paintNextWrap = (TextView) findViewById(R.id.paint_nextwrap);
		preferences = getSharedPreferences("pen_size_color", MODE_PRIVATE);
		preferences.edit();

		PaintColorGroup = (RadioGroup) findViewById(R.id.select_pen_color);
		int checkId = preferences.getInt("select_color_btn", R.id.color_1);
		// The listener is attached before check() so that the restored colour id (default color_1)
		// runs through groupOnChangeListener and sets FingerMatrix.colorValue and the pen colour
		// at startup.
		PaintColorGroup.setOnCheckedChangeListener(groupOnChangeListener);
		PaintColorGroup.check(checkId);
		PaintColorGroup.setFocusable(true);

		paintSizeGroup = (RadioGroup) findViewById(R.id.select_pen_size);
		paintSizeGroup.setOnCheckedChangeListener(groupOnChangeListener);
		// Same ordering for pen size: the restored id, default size_4, sets
		// FingerMatrix.penSizeValue through the listener (17 for size_4).
		paintSizeGroup.check(preferences.getInt("select_btn_size",
				R.id.size_4));

		layoutPaintSize = (LinearLayout) findViewById(R.id.pen_size);
		layoutPaintCorlor = (LinearLayout) findViewById(R.id.pen_color);

		paintWriting = (TextView) findViewById(R.id.paint_writing);
		paintWhiteBoard = (TextView) findViewById(R.id.paint_writeboard);
	}

	/**
	 * Refreshes the page arrows and the "n/3" title from whichever view is active. Pages run 0 to
	 * 2: at index 0 the left arrow shows left_undo and the title reads 1/3; at index 2 the right
	 * arrow shows right_undo and the title reads 3/3.
	 */
	public void updateTopArror() {
		if (iswritingflag) {
			if (graffitiView.manyCurIndex > 0) {
				toleft.setImageResource(R.drawable.left_do);
			} else {
				toleft.setImageResource(R.drawable.left_undo);
			}

			if (graffitiView.manyCurIndex < 2) {
				toright.setImageResource(R.drawable.right_do);
			} else {
				toright.setImageResource(R.drawable.right_undo);
			}
			title.setText((graffitiView.manyCurIndex + 1) + "/3");
		} else {
			if (showView.manyCurIndex > 0) {
				toleft.setImageResource(R.drawable.left_do);
			} else {
				toleft.setImageResource(R.drawable.left_undo);
			}

			if (showView.manyCurIndex < 2) {
				toright.setImageResource(R.drawable.right_do);
			} else {
				toright.setImageResource(R.drawable.right_undo);
			}
			title.setText((showView.manyCurIndex + 1) + "/3");
		}

	}

	private void initView() {

		toleft = (ImageView) findViewById(R.id.toleft);
		toright = (ImageView) findViewById(R.id.toright);

		toleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Graffiti paging back: the current strokes are copied into the page's stored list
				// before mPaintList is cleared. Storing mPaintList itself would leave the page
				// empty after the clear.
				if (iswritingflag) {
					if (graffitiView.manyCurIndex > 0) {
						// 每次翻页时保持之前的笔迹
						List<GriffitiView.DrawPath> currData = graffitiView.pageDatas
								.get(graffitiView.manyCurIndex);
						if (currData == null) {
							currData = new ArrayList<GriffitiView.DrawPath>();
						}
						// The stored list object is reused and refilled so an existing map entry
						// keeps its identity; a null entry gets a fresh list that is then put into
						// the map.
						currData.clear();
						currData.addAll(graffitiView.mPaintList);
						graffitiView.pageDatas.put(graffitiView.manyCurIndex,
								currData);
						graffitiView.mPaintList.clear();
						List<GriffitiView.DrawPath> preData = graffitiView.pageDatas
								.get(--graffitiView.manyCurIndex);
						if (preData != null) {
							graffitiView.mPaintList.addAll(preData);
						}

						graffitiView.invalidate();
					}
				} else {
					if (showView.manyCurIndex > 0) {
						// stopDraw is raised while showView.bitmaps is emptied and refilled, and
						// lowered afterwards. isClickToBack is set only on this backward move.
						showView.stopDraw = true;
						// 每次翻页时保持之前的笔迹
						List<Bitmap> currData = showView.pageDatas
								.get(showView.manyCurIndex);
						if (currData == null) {
							currData = new ArrayList<Bitmap>();
						}
						currData.clear();
						currData.addAll(showView.bitmaps);
						showView.pageDatas
								.put(showView.manyCurIndex, currData);
						showView.bitmaps.clear();
						List<Bitmap> preData = showView.pageDatas
								.get(--showView.manyCurIndex);
						// A missing or empty previous page leaves bitmaps empty, so the view shows
						// a blank page.
						if (preData != null && !preData.isEmpty()) {
							showView.bitmaps.addAll(preData);
						}

						showView.stopDraw = false;
						showView.isClickToBack = true;
						
					}
				}
				updateTopArror();
			}

		});

		toright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断gritiView页数是否已经超过最大页数

				if (iswritingflag) {
					// Index 2 is the last page, so forward paging stops after three pages. The
					// steps mirror the left arrow with the index incremented.
					if (graffitiView.manyCurIndex < 2) {
						// 每次翻页时保持之前的笔迹
						List<GriffitiView.DrawPath> currData = graffitiView.pageDatas
								.get(graffitiView.manyCurIndex);
						if (currData == null) {
							currData = new ArrayList<GriffitiView.DrawPath>();
						}
						currData.clear();
						currData.addAll(graffitiView.mPaintList);
						graffitiView.pageDatas.put(graffitiView.manyCurIndex,
								currData);
						graffitiView.mPaintList.clear();
						List<GriffitiView.DrawPath> preData = graffitiView.pageDatas
								.get(++graffitiView.manyCurIndex);
						if (preData != null) {
							graffitiView.mPaintList.addAll(preData);
						}

						graffitiView.invalidate();
					}
				} else {
					if (showView.manyCurIndex < 2) {
						showView.stopDraw = true;
						// 每次翻页时保持之前的笔迹
						List<Bitmap> currData = showView.pageDatas
								.get(showView.manyCurIndex);
						if (currData == null) {
							currData = new ArrayList<Bitmap>();
						}
						currData.clear();
						currData.addAll(showView.bitmaps);
						showView.pageDatas
								.put(showView.manyCurIndex, currData);
						showView.bitmaps.clear();
						List<Bitmap> nexData = showView.pageDatas
								.get(++showView.manyCurIndex);
						if (nexData != null) {
							showView.bitmaps.addAll(nexData);
						}

						showView.stopDraw = false;
					}
				}
				updateTopArror();
			}

		});

		// screenWidth sets the width of line-break bitmaps in jumpTonextWrap.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		showView.setDataBitmaps(bitmaps);
		fingerView.setDataBitmaps(bitmaps);
		
		// These touch listeners only collapse the size and colour popups. Returning false leaves
		// the event unconsumed, so the views still receive the stroke.
		graffitiView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (layoutPaintSize.isShown()) {
					layoutPaintSize.setVisibility(View.GONE);
				}
				if (layoutPaintCorlor.isShown()) {
					layoutPaintCorlor.setVisibility(View.GONE);
				}
				return false;
			}
		});
		
		fingerView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (layoutPaintSize.isShown()) {
					layoutPaintSize.setVisibility(View.GONE);
				}
				if (layoutPaintCorlor.isShown()) {
					layoutPaintCorlor.setVisibility(View.GONE);
				}
				return false;
			}
		});
		
		paintSize.setOnClickListener(onClickListener);
		paintColor.setOnClickListener(onClickListener);
		paintUndo.setOnClickListener(onClickListener);
		paintClear.setOnClickListener(onClickListener);
		paintNextWrap.setOnClickListener(onClickListener);
		paintWriting.setOnClickListener(onClickListener);
		paintWhiteBoard.setOnClickListener(onClickListener);
		btnSave.setOnClickListener(onClickListener);
		btnBack.setOnClickListener(onClickListener);
		eraserButton.setOnCheckedChangeListener(toggleChangeListener);

		

		// Reopens in graffiti mode only when the manager says graffiti was last active and it
		// still holds data. The resulting flag is written back to the manager either way.
		if (sighHandManager.isIswritingflag() && !sighHandManager.isEmpty()) {
			updateTopArror();
			graffitiPalette.setVisibility(View.VISIBLE);
			writingPalette.setVisibility(View.GONE);
			paintWhiteBoard.setVisibility(View.VISIBLE);
			paintWriting.setVisibility(View.GONE);
			paintNextWrap.setVisibility(View.GONE);
			eraserButton.setVisibility(View.VISIBLE);
			iswritingflag = true;
		}
		sighHandManager.setIswritingflag(iswritingflag);
	}


	/**
	 * Maps the six colour and six size radio ids to the shared FingerMatrix statics and to an
	 * index 0 to 5 kept in preferences. setTouchColor later reads select_color to restore the pen
	 * after the eraser. For example, size_3 gives penSizeValue 14 and select_size 2. An unknown id
	 * leaves FingerMatrix unchanged but still stores index 0.
	 */
	private RadioGroup.OnCheckedChangeListener groupOnChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (group.getId() == R.id.select_pen_color) {
				int selectColor = 0;
				switch (checkedId) {
				case R.id.color_1:
					FingerMatrix.colorValue = Color.rgb(255, 0, 0);
					selectColor = 0;
					break;
				case R.id.color_2:
					FingerMatrix.colorValue = Color.rgb(255, 153, 0);
					selectColor = 1;
					break;
				case R.id.color_3:
					FingerMatrix.colorValue = Color.rgb(255, 255, 0);
					selectColor = 2;
					break;
				case R.id.color_4:
					FingerMatrix.colorValue = Color.rgb(0, 160, 0);
					selectColor = 3;
					break;
				case R.id.color_5:
					FingerMatrix.colorValue = Color.rgb(0, 100, 200);
					selectColor = 4;
					break;
				case R.id.color_6:
					FingerMatrix.colorValue = Color.rgb(0, 0, 0);
					selectColor = 5;
					break;
				default:
					break;
				}

				// Colour goes to both the manager and fingerView; size below goes only to
				// fingerView.
				sighHandManager.setColor(FingerMatrix.colorValue);
				fingerView.setColor(FingerMatrix.colorValue);

				preferences.edit().putInt("select_color_btn", checkedId)
						.putInt("select_color", selectColor).commit();

			} else if (group.getId() == R.id.select_pen_size) {
				int selectSize = 0;
				switch (checkedId) {
				case R.id.size_1:
					FingerMatrix.penSizeValue = 8;
					selectSize = 0;
					break;
				case R.id.size_2:
					FingerMatrix.penSizeValue = 11;
					selectSize = 1;
					break;
				case R.id.size_3:
					FingerMatrix.penSizeValue = 14;
					selectSize = 2;
					break;
				case R.id.size_4:
					FingerMatrix.penSizeValue = 17;
					selectSize = 3;
					break;
				case R.id.size_5:
					FingerMatrix.penSizeValue = 20;
					selectSize = 4;
					break;
				case R.id.size_6:
					FingerMatrix.penSizeValue = 22;
					selectSize = 5;
					break;
				default:
					break;
				}
				preferences.edit().putInt("select_btn_size", checkedId)
						.putInt("select_size", selectSize).commit();

				fingerView.setSize(FingerMatrix.penSizeValue);
			}
		}
	};

	/**
	 * Dispatches all toolbar and header clicks by view id. The file field keeps the image written
	 * by the last save.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		private File file;
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.back:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.paint_size:
				layoutPaintCorlor.setVisibility(View.GONE);
				if (layoutPaintSize.isShown()) {
					layoutPaintSize.setVisibility(View.GONE);
				} else {
					layoutPaintSize.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.paint_color:

				layoutPaintSize.setVisibility(View.GONE);
				if (layoutPaintCorlor.isShown()) {
					layoutPaintCorlor.setVisibility(View.GONE);
				} else {
					layoutPaintCorlor.setVisibility(View.VISIBLE);
				}
				break;

			case R.id.paint_nextwrap:
				jumpTonextWrap();
				break;

			case R.id.paint_undo:
				// 判断是写笔迹或者涂鸦
				if (!iswritingflag) {
					// Handwriting undo drops the newest glyph bitmap; an empty list is left as is.
					if (bitmaps == null || bitmaps.size() <= 0) {
					} else {
						bitmaps.remove(bitmaps.size() - 1);
					}
				} else {
					if (!graffitiView.isDrawEmpty()) {
					}
					graffitiView.revocation();
				}
				break;
			case R.id.paint_clear:

				if (!iswritingflag) {
					// Handwriting clear empties the working list and the manager's bitmaps;
					// graffiti clear drops the manager's graffiti history and all strokes in the
					// view.
					clearScreen();
				} else {
					if (graffitiView != null) {
						sighHandManager.removAllSingleHistory();
						graffitiView.emptyAll();
					}
				}
				break;

			// Switches to graffiti mode. Unchecking the eraser fires toggleChangeListener when it
			// was on, which restores the saved pen colour in place of white.
			case R.id.paint_writing:
				graffitiPalette.setVisibility(View.VISIBLE);
				writingPalette.setVisibility(View.GONE);
				paintWhiteBoard.setVisibility(View.VISIBLE);
				paintWriting.setVisibility(View.GONE);
				if (paintNextWrap.isShown()) {
					paintNextWrap.setVisibility(View.GONE);
					eraserButton.setVisibility(View.VISIBLE);
				}
				iswritingflag = true;
				sighHandManager.setIswritingflag(iswritingflag);
				eraserButton.setChecked(false);

				updateTopArror();
				break;
			case R.id.paint_writeboard:
				// Switching to handwriting while the eraser is on would keep
				// FingerMatrix.colorValue white, so the pen colour is restored first; the toggle
				// itself is only hidden, not unchecked.
				if (eraserButton.isChecked()) {
					setTouchColor();
				}
				if (paintWhiteBoard.isShown()) {
					paintWhiteBoard.setVisibility(View.GONE);
					paintWriting.setVisibility(View.VISIBLE);
				}
				if (eraserButton.isShown()) {
					eraserButton.setVisibility(View.GONE);
					paintNextWrap.setVisibility(View.VISIBLE);
				}
				graffitiPalette.setVisibility(View.GONE);
				writingPalette.setVisibility(View.VISIBLE);
				iswritingflag = false;
				sighHandManager.setIswritingflag(iswritingflag);
				updateTopArror();
				break;
				
			case R.id.save:
				// save
				try {
					// Both modes' current pages are pushed to the manager before saving. The
					// graffiti map gets the live mPaintList, while the handwriting map gets a copy
					// of bitmaps.
					graffitiView.pageDatas.put(graffitiView.manyCurIndex,
							graffitiView.mPaintList);
					sighHandManager
							.setGriffitiDatas(graffitiView.pageDatas);
					
					showView.pageDatas.put(showView.manyCurIndex,
							new ArrayList<Bitmap>(showView.bitmaps));
					sighHandManager
							.setMangPageDatas(showView.pageDatas);
					
					hasDataPutToSignManager = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 判断 sighHandManager 中的笔迹数据是否为空判断是否作了笔迹修改
				if (sighHandManager.isEmpty()) {
					setResult(RESULT_OK);
					finish();
					return;
				}
	
				sighHandManager.setIswritingflag(iswritingflag);
				
				
				if(!iswritingflag){
					//判断当前是否能笔迹，能再继续保存
					if(showView.cannotDraw){
						ActivityUtil.DisplayToast(HandWritingActivity.this, getResources().getString(R.string.save_failure)+":"+getResources().getString(R.string.out_of_words));
						return;
					}else{
						//控制不保存光标
						FingerShowView.isDrawCursor = false;
						 // The cursor flag is turned off around rendering so the caret is not part
						 // of the image.
						 file = saveFingerView();
						FingerShowView.isDrawCursor = true;
					}
				}else{
					showView.stopDraw = true;
					file = saveGraffiti();
				}
				
				
				// For a conversation caller, the lower-cased absolute path goes into the
				// HandImgFilePath preference and no result code is set. Otherwise RESULT_OK is set
				// only when a file was written, and finish() runs in both cases.
				if (getIntent().hasExtra("IsConversationTag") && file != null) {
					EMobileApplication.mPref.edit().putString("HandImgFilePath", file.getAbsolutePath().toLowerCase()).commit();
					finish();
				} else {
					if (file != null) {
						setResult(RESULT_OK);
					}
					finish();
				}

				break;

			default:
				break;
			}
		}

	};


	/**
	 * 点击返回键
	 */
	@Override
	public void onBackPressed() {

		// Back cancels. The overridden finish() still stores the current pages in the manager
		// unless the caller passed IsConversationTag.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * 点击退出
	 */
	@Override
	public void finish() {
		// A conversation caller gets the manager wiped. Otherwise, when save has not already
		// pushed data, the current pages are stored; here showView.bitmaps goes in uncopied.
		// Exceptions are swallowed so super.finish() always runs.
		try {
			showView.stopDraw = true;
			if (getIntent().hasExtra("IsConversationTag")) {
				sighHandManager.removeAll();
			} else if(!hasDataPutToSignManager) {
				graffitiView.pageDatas.put(graffitiView.manyCurIndex,
						graffitiView.mPaintList);
				sighHandManager
						.setGriffitiDatas(graffitiView.pageDatas);
				
				showView.pageDatas.put(showView.manyCurIndex,
						showView.bitmaps);
				sighHandManager
						.setMangPageDatas(showView.pageDatas);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	/**
	 * 保存时调用
	 * 
	 * @return
	 */
	protected File saveFingerView() {
		//控制不保存光标
		FingerShowView.isDrawCursor = false;
		// Renders every non-empty handwriting page by loading it into showView.bitmaps and calling
		// loop(), then crops each render to its used height and stacks the crops. The current page
		// is read from a copy because showView.bitmaps is overwritten in the loop; afterwards
		// showView holds the last non-empty page.
		Matrix matrix = new Matrix();
		List<Bitmap> currData = new ArrayList<Bitmap>();
		currData.addAll(showView.bitmaps);
		List<Bitmap> resultBitmap = new ArrayList<Bitmap>(3);

		int height = 0;
		int width = showView.getbitmapWidth();
		showView.getHeight();
		for(int i=0;i<3;i++){
			List<Bitmap> data = null;
			if(i==showView.manyCurIndex){
				data = currData;
			}else{
				data = showView.pageDatas.get(i);
			}
			if(data!=null&&!data.isEmpty()){
				showView.stopDraw = true;
				showView.bitmaps.clear();
				showView.bitmaps.addAll(data);
				showView.stopDraw = false;
				showView.loop();
				
				savebitmap = showView.getBitmap();
				int h = showView.getyLocation();
				// width only shrinks across pages, capped by each render's width; h is the written
				// height, getyLocation, capped to the render.
				if(width>savebitmap.getWidth()){
					width = savebitmap.getWidth();
				}
				if(h>savebitmap.getHeight()){
					h = savebitmap.getHeight();
				}
				//把原来的bitmap截取一部分
				Bitmap part = Bitmap
						.createBitmap(savebitmap, 0, 0, width, h, matrix, true);
				resultBitmap.add(part);
				height += h;
			}
		}
		width = showView.getbitmapWidth();
		// With two or more pages the canvas is the full bitmap width and the summed heights; for
		// example, pages with heights 120 and 300 give a 420-high image with the second drawn at
		// top 120. With one page or none, height is the current y location, and a single line also
		// narrows width to the x location.
		if(resultBitmap.size()<=1){
			//当页数少于等于一页，宽度由书写的文字决定
			if(showView.getLines()<=1){
				width = showView.getxLocation();
			}
			height = showView.getyLocation();
		}
		savebitmap = Bitmap.createBitmap(width,
				height
				, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(savebitmap);
		int top = 0;
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		for(Bitmap bitmap : resultBitmap){
			canvas.drawBitmap(bitmap, 0, top, p);
			top += bitmap.getHeight();
		}
		if (savebitmap != null) {
			try {
				Environment.getExternalStorageState().equals("mounted");

				String sd = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				sd = sd + "/Android/data/com.calvivik.view/image/";
				File path = new File(sd);
				if (!path.exists()) {
					path.mkdirs();
				}
				String fileimagpath = sd + "handwriting.jpg";
				File file = new File(fileimagpath);
				FileOutputStream os = new FileOutputStream(file);
				savebitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

				savebitmap.recycle();
				os.flush();
				os.close();
				// The JPEG is written at quality 100 and then shrunk by size: above 2 MiB with
				// resizePic 70, from 1 MiB to 2 MiB with 80; for example, a 1.5 MiB file gets 80.
				if (file.length() > 1024 * 1024 * 2) {
					ActivityUtil.resizePic(fileimagpath, 70);					
				} else if (file.length() >= 1024 * 1024 * 1) {
					ActivityUtil.resizePic(fileimagpath, 80);
				}
				return file;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 保存手写板数据
	 */
	private File saveGraffiti(){

		// Stores a copy of the current strokes as their page before counting the non-empty pages
		// among 0 to 2. More than one page goes through the stacked save, then resizePic 80;
		// otherwise the single-page crop is used.
		List<GriffitiView.DrawPath> currData = new ArrayList<GriffitiView.DrawPath>();
		currData.addAll(graffitiView.mPaintList);
		graffitiView.pageDatas.put(graffitiView.manyCurIndex, currData);
		//判断多页和单页
		int pageCount = 0;
		if(!graffitiView.pageDatas.isEmpty()){
			for(int i=0; i<3; i++){
				if (graffitiView.pageDatas.get(i) != null && !graffitiView.pageDatas.get(i).isEmpty()) {
					pageCount++;
				}
			}
		}
		
		File savePicFile;
		if(pageCount > 1) {
			savePicFile = saveManyGraffiti();
			if (savePicFile != null) {
				ActivityUtil.resizePic(savePicFile.getPath(),80);
			}
		} else{ 
			// When the current page has no strokes, mPaintList is pointed at a non-empty stored
			// page, by reference, so saveSingleGraffiti crops that page.
			if(graffitiView.mPaintList == null || graffitiView.mPaintList.isEmpty()){
				if(graffitiView.pageDatas.isEmpty()){
					return null;
				}else{
					for(int i=0; i<3; i++){
						if (graffitiView.pageDatas.get(i) != null && !graffitiView.pageDatas.get(i).isEmpty()) {
							graffitiView.mPaintList = graffitiView.pageDatas.get(i);
							graffitiView.invalidate();
						}
					}
				}
			}
			savePicFile = saveSingleGraffiti();
		}		
			
		// The progress dialog is dismissed on the single- and multi-page paths; the early return
		// above skips it.
		dismissProgrssDialog();
		return savePicFile;
	}
	
	/*保存多页时的涂鸦数据
	 * 
	 */
	private File saveManyGraffiti(){
		// For each non-empty page, loads its strokes into mPaintList and takes the drawing cache.
		// The page is cropped to the full view width and to its strokes' vertical extent plus
		// addSize on each side, and the crops are stacked. For example, strokes spanning y 40 to
		// 200 give a crop from 30 to 210, 180 rows high.
		float addSize = 10;
		float left = 0;
		float right = 0;
		float top = 0;
		float bottom = 0;
	
		int countHeight= 0;
		List<Bitmap> btList = new ArrayList<Bitmap>();
		for( int i=0; i<3; i++){
			left = graffitiView.getLeft();
			right = graffitiView.getRight();
			top = graffitiView.getTop();
			bottom = graffitiView.getBottom();
			// top starts at the view's bottom and bottom at 0 so the first path's bounds replace
			// both in the min/max scan.
			top = bottom; 
			bottom = 0;
			List<GriffitiView.DrawPath> data = graffitiView.pageDatas.get(i);
			if (data != null && !data.isEmpty()) {
				
				graffitiView.mPaintList.clear();
				graffitiView.mPaintList.addAll(data);
				graffitiView.invalidate();

					for(GriffitiView.DrawPath drawPath : data){
					Path tempPath = drawPath.path;
					// 将制定好的path 赋值给RectF
					RectF rectf = new RectF();
					tempPath.computeBounds(rectf, true);
					if (rectf.top < top) {
						top = rectf.top;
					}
					if (rectf.bottom > bottom) {
						bottom = rectf.bottom;
					}
				}
					//上下各留出addSize个像素的空白，不至于剪切太快
					top -=addSize;
					bottom+=addSize;
					
				graffitiView.setDrawingCacheEnabled(true);
				
				Bitmap bitmap = graffitiView.getDrawingCache();
				// 完成剪切的bitTmp
				if (top < 0) {
					top = 0;
				}
				if (bottom > bitmap.getHeight()) {
					bottom = bitmap.getHeight();
				}
				
				countHeight +=(int) (bottom - top);
				bitmap = Bitmap.createBitmap(bitmap, (int) left,
						(int) top, (int) (right - left),
						(int) (bottom - top), new Matrix(), true);
				btList.add(bitmap);

			
			}
		}
				
				// The canvas is the view's width and countHeight high, the sum of the crop
				// heights, so each crop is drawn directly below the previous one.
				savebitmap = Bitmap.createBitmap(graffitiView.getRight()-graffitiView.getLeft(),
						countHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(savebitmap);
				int top1 = 0;
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				for( Bitmap bitmap : btList){
					canvas.drawBitmap(bitmap, 0, top1, p);
					top1 += bitmap.getHeight();
				}
				
				if (savebitmap != null) {
					try {
						Environment.getExternalStorageState().equals("mounted");
						String sd = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
						sd = sd + "/Android/data/com.calvivik.view/image/";
						File path = new File(sd);
						if (!path.exists()) {
							path.mkdirs();
						}
						String fileimagpath = sd + "handwriting.jpg";
						File file = new File(fileimagpath);
						FileOutputStream os = new FileOutputStream(file);
						if (os != null) {
							savebitmap = Bitmap.createScaledBitmap(savebitmap,
									savebitmap.getWidth(), savebitmap.getHeight(),
									true);
							
							//判断手写板是否从工作流中打开，且是否缩放
							if (isFromFlow  && checTextviewZoom.isChecked()) {
								savebitmap = ActivityUtil.zoomBitmap(savebitmap, 0.25f);
							}
							
							savebitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
							savebitmap.recycle();
							os.flush();
							os.close();
							
							return file;
						}
						return file;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
	}
	
	/*保存单页时的涂鸦数据
	 * 
	 */
	private File saveSingleGraffiti(){
		// Crops the drawing cache to the union of all stroke bounds plus addSize on each side. For
		// example, stroke bounds (50,60)-(250,160) give a crop at (40,50) sized 220 by 120, which
		// is also kept in paintWidth and paintHeight.
		float left = 0;
		float right = 0;
		float top = 0;
		float bottom = 0;
		float addSize = 10;
		// 先获取划过区域的大小，然后截然后剪切的比较准确
		left = graffitiView.getLeft();
		right = graffitiView.getRight();
		top = graffitiView.getTop();
		bottom = graffitiView.getBottom();
		// The starting values are inverted, with left at the view's right edge, right at 0, top at
		// the bottom edge and bottom at 0, so the first path's bounds replace them in the scan.
		left = right;
		right = 0;
		top = bottom; 
		bottom = 0;
		graffitiView.setDrawingCacheEnabled(true);
		Bitmap bitmap = graffitiView.getDrawingCache();
			
			
			List<GriffitiView.DrawPath> mPaintList = graffitiView.getmPaintList();
			for(GriffitiView.DrawPath drawPath : mPaintList){
				Path tempPath = drawPath.path;
				// 将制定好的path 赋值给RectF
				RectF rectf = new RectF();
				tempPath.computeBounds(rectf, true);
				if (rectf.left < left) {
					left = rectf.left;
				}
				if (rectf.top < top) {
					top = rectf.top;
				}
				if (rectf.right > right) {
					right = rectf.right;
				}
				if (rectf.bottom > bottom) {
					bottom = rectf.bottom;
				}
			}
			//左右上下各增加addSize的空间
			left -= addSize;
			top -= addSize;
			right+=addSize;
			bottom+=addSize;

			// 完成剪切的bitTmp
			if (left < 0) {
				left = 0;
			}
			if (top < 0) {
				top = 0;
			}
			if (right > bitmap.getWidth()) {
				right = bitmap.getWidth();
			}
			if (bottom > bitmap.getHeight()) {
				bottom = bitmap.getHeight();
			}
			
			paintWidth = (int) (right - left);
			paintHeight = (int) (bottom - top);
			// A crop with no width or height can't be passed to createBitmap, so no file is
			// written and null is returned.
			if (paintWidth <= 0 || paintHeight <= 0) {
				return null;
			}
			bitmap = Bitmap.createBitmap(bitmap, 
					(int) left,
					(int) top, 
					paintWidth, 
					paintHeight,
					new Matrix(), 
					true);
			savePath = Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/data/com.calvivik.view/image/";		
			boolean sdCardIsMounted = android.os.Environment
					.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED);
			// An unmounted card only produces a toast; the write is still attempted, and an
			// IOException there returns null.
			if (!sdCardIsMounted) {			
				Toast.makeText(HandWritingActivity.this, "sd卡未挂载...",
						Toast.LENGTH_LONG).show();
			}
			File file = null;		
			FileOutputStream os = null;
			try {
				File path = new File(savePath);
				if (!path.exists()) {
					path.mkdirs();
				}
				fileimagpath = savePath + "handwriting.jpg";
				file = new File(fileimagpath);
				if (!file.exists()) {
					file.createNewFile();
				}
				os = new FileOutputStream(file);
				if (os != null) {
					bitmap = Bitmap.createScaledBitmap(bitmap, paintWidth,
							paintHeight, true);
					//手写板来自工作流且是否缩放
					if (isFromFlow  && checTextviewZoom.isChecked()) {
						bitmap = ActivityUtil.zoomBitmap(bitmap, 0.25f);
					}
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
					bitmap.recycle();
					os.flush();
					os.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return file;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Inserts a line break as a blank transparent bitmap 80 pixels high. When glyphs exist, its
	 * width is the rest of the line, for example 1080 - 400 = 680 for screenWidth 1080 and x
	 * location 400; otherwise it spans the full screen width.
	 */
	protected void jumpTonextWrap() {

		if (bitmaps.size() != 0 && bitmaps != null) {
			if (bitmaps != null) {
				mBitmap = Bitmap.createBitmap(screenWidth
						- showView.getxLocation(), 80, Bitmap.Config.ARGB_8888);
			}
		} else {
			mBitmap = Bitmap.createBitmap(screenWidth, 80,
					Bitmap.Config.ARGB_8888);
		}
		bitmaps.add(mBitmap);
	}

	/**
	 * 清除全屏数据
	 */
	protected void clearScreen() {
		// The manager's bitmaps are cleared only when the working list had content.
		if (bitmaps != null && bitmaps.size() > 0) {
			bitmaps.clear();
			HandSighManager manager = HandSighManager.getInstance();
			manager.removeAllMoreBitmap();
		}
	}

	/**
	 * Turning the eraser on sets the shared pen colour to white, so strokes paint the white
	 * background; turning it off restores the saved colour through setTouchColor.
	 */
	private CompoundButton.OnCheckedChangeListener toggleChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.paint_eraser:
				if (isChecked) {
					graffitiView.isDrawEmpty();
					if (graffitiView != null) {
						FingerMatrix.colorValue = Color.WHITE;
					}
				} else {
					// 选中笔的颜色
					setTouchColor();
				}
				break;
			}
		}
	};

	// 设置Touch笔颜色
	protected int setTouchColor() {
		// Rebuilds the pen colour from the select_color index written by groupOnChangeListener,
		// using the same six RGB values; an unknown index falls back to index 0's colour. Returns
		// 0 in every case.
		int colorId = preferences.getInt("select_color", 0);
		switch (colorId) {
		case 0:
			FingerMatrix.colorValue = Color.rgb(255, 0, 0);
			break;
		case 1:
			FingerMatrix.colorValue = Color.rgb(255, 153, 0);
			break;
		case 2:
			FingerMatrix.colorValue = Color.rgb(255, 255, 0);
			break;
		case 3:
			FingerMatrix.colorValue = Color.rgb(0, 160, 0);
			break;
		case 4:
			FingerMatrix.colorValue = Color.rgb(0, 100, 200);
			break;
		case 5:
			FingerMatrix.colorValue = Color.rgb(0, 0, 0);
			break;

		default:
			FingerMatrix.colorValue = Color.rgb(255, 0, 0);
			break;
		}
		fingerView.setColor(FingerMatrix.colorValue);
		return 0;
	}

	/**
	 * Maps ids 0 to 5 to the odd sizes 1 to 11 (2*id+1); any other id gives 1. Only currentSize
	 * changes.
	 */
	public void setTouchSizePanel(int id) {

		switch (id) {
		case 0:
			currentSize = 1;

			break;
		case 1:
			currentSize = 3;

			break;
		case 2:
			currentSize = 5;
			break;
		case 3:
			currentSize = 7;
			break;
		case 4:
			currentSize = 9;
			break;
		case 5:
			currentSize = 11;
			break;

		default:
			currentSize = 1;
		}

	}

	/**
	 * The chosen colour is kept only in currentColor; the returned value does not depend on id.
	 */
	public int setTouchColorPanel(int id) {
		switch (id) {
		case 0:
			currentColor = Color.rgb(255, 0, 0);
			break;
		case 1:
			currentColor = Color.rgb(255, 153, 0);
			break;
		case 2:
			currentColor = Color.rgb(255, 255, 0);
			break;
		case 3:
			currentColor = Color.rgb(0, 160, 0);
			break;
		case 4:
			currentColor = Color.rgb(0, 100, 200);
			break;
		case 5:
			currentColor = Color.rgb(0, 0, 0);
			break;
		default:
			currentColor = Color.RED;
		}

		return Color.rgb(255, 0, 0);
	}

	@Override
	public void showProgrssDialog(String title, String message){
		dismissProgrssDialog();
		progressDialog = ProgressDialog.show(this,title ,
				message, true, false);
	}
	
	@Override
	public void dismissProgrssDialog(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.cancel();
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		dismissProgrssDialog();
		super.onDestroy();
	}

	/**
	 * Scales to exactly w by h with separate factors; for example, 200 by 100 into 100 by 100 uses
	 * 0.5 and 1.0.
	 */
	private Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidht = ((float) w / width);
		float scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidht, scaleHeight);
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		return newbmp;
	}

	/**
	 * Builds a 16-character string from a yyyyMMddHHmmss timestamp followed by a two-digit random
	 * number from 00 to 99.
	 */
	public String getNonRepeatRandom() {
		Random rad = new Random();
		DecimalFormat df = new DecimalFormat("00");
		String newDate = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date());
		String randString = df.format(rad.nextInt(100));
		String newString = newDate + randString;

		return newString;
	}

	public Drawable resizeImage(String filePath, int viewWidth, int viewHeight) {

		int newWidth = viewWidth;
		int newHeight = viewHeight;

		// 建立一个位图 Options
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the dimensions. inSampleSize is then the average of the
		// integer width and height ratios; for example, 1600 by 1200 into 400 by 300 gives (4+4)/2
		// = 4. Zero sizes keep 1, and BitmapFactory treats values up to 1 as no sampling.
		options.inJustDecodeBounds = true;
		Bitmap mBitmap = null;

		// 空读取图片信息
		mBitmap = BitmapFactory.decodeFile(filePath, options);
		int oWidth = options.outWidth;
		int oHeight = options.outHeight;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize = 1;

		// 计算inSampleSize值
		if (oWidth != 0 && oHeight != 0 && newWidth != 0 && newHeight != 0) {

			int widthRatio = oWidth / newWidth;
			int heightRatio = oHeight / newHeight;
			int inSampleSize = (widthRatio + heightRatio) / 2;
			options.inSampleSize = inSampleSize;
		}

		// 使用获取到的inSampleSize值再次解析图片
		options.inJustDecodeBounds = false;
		mBitmap = BitmapFactory.decodeFile(filePath, options);
		Drawable drawable = new BitmapDrawable(mBitmap);
		return drawable;
	}

	private void saveThePicture(Bitmap bitmap) {
		// Writes to the path left in fileimagpath by saveSingleGraffiti, at JPEG quality 100.
		File f = new File(fileimagpath);

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) {
				fOut.flush();
				fOut.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales both sides to 0.3; for example, 1000 by 500 becomes 300 by 150.
	 */
	private static Bitmap small(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postScale(0.3f, 0.3f); // 长和宽放大缩小的比例
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizeBmp;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items.
		return true;
	}

}
