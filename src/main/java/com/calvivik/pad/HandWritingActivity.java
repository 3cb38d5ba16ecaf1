/*
 * Runs a handwriting pad with two modes. In handwriting mode, strokes become line bitmaps kept in
 * a local list and in the HandSighManager singleton, and FingerShowView displays them. In
 * whiteboard mode, strokes are drawn freely in GriffitiView. The color and size radio groups write
 * the pen settings into static FingerMatrix fields and persist the chosen buttons in the
 * "pen_size_color" preferences, which setTouchColor reads back after the eraser is used. The
 * iswritingflag field picks the mode; each switch copies it into the manager, and undo, clear and
 * save branch on it. Save crops the current content, writes it as a JPEG under the external
 * storage image directory, and finishes with RESULT_OK.
 */
package com.calvivik.pad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calvivik.pad.widget.FingerMatrix;
import com.calvivik.pad.widget.FingerShowView;
import com.calvivik.pad.widget.FingerView;
import com.calvivik.pad.widget.GriffitiView;
import com.calvivik.view.bean.Action;
import com.calvivik.view.util.DrawPath;
import com.calvivik.view.util.HandSighManager;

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

public class HandWritingActivity extends Activity {
	private static final String TAG = "HandWritingActivity";
	protected ProgressDialog progressDialog;
	public static int HandWriting_CODE = 100;
	private RadioGroup paintSizeGroup;
	private RadioGroup PaintColorGroup;
	private TextView paintNextWrap;
	private TextView paintUndo;
	private TextView paintClear;
	private TextView paintWriting;
	private TextView paintWhiteBoard;
	private TextView paintColor;
	private TextView paintSize;
	public View btnBack;
	private View btnSave;
	private TextView title;
	private View writingPalette;
	private View graffitiPalette;

	private DisplayMetrics dm;
	private String savePath;
	private String fileimagpath;
	private Bitmap savebitmap;

	private Bitmap mBitmap;
	private SharedPreferences sizepreferences;
	private SharedPreferences colorpreferences;
	private SharedPreferences preferences;

	private ToggleButton paintWritingorGraffiti;
	private ToggleButton eraserButton;
	private int screenWidth;
	private int screenHeight;
	private int paintWidth;
	private int paintHeight;

	public FingerShowView showView;
	public FingerView fingerView;
	public GriffitiView graffitiView;
	Intent mIntent = null;

	public List<DrawPath> mPathList;
	/**
	 * Holds one bitmap per written line or line break; next-wrap and undo change this list and the
	 * manager's history together so the two stay the same length.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * True means whiteboard mode and false means handwriting mode; every place that changes it
	 * also stores it in sighHandManager.
	 */
	public boolean iswritingflag = false;
	private LinearLayout layoutPaintSize;
	private LinearLayout layoutPaintCorlor;
	private RadioButton radioButton;

	private int currentColor = Color.BLACK;
	private int currentSize = 1;
	private int currentPaintTool = 0;
	private Action curAction = null;
	private boolean eraserFlag = false;
	private HandSighManager sighHandManager = HandSighManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.handwriting);
		// Copies the manager's history into this activity's own list so that lines written in an
		// earlier session appear again when the pad is reopened.
		if (!sighHandManager.getHistoryList().isEmpty()) {
			bitmaps.addAll(sighHandManager.getHistoryList());
		}

		findViewById();
		// Reads the "handbitmaps" key, the same key that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			ArrayList<Bitmap> bitmapList = savedInstanceState
					.getParcelableArrayList("handbitmaps");
			showView.setBitmaps(bitmapList);
		}

		if (showView == null)
			showView.setDataBitmaps(bitmaps);
		initView();
	}

	private void findViewById() {
		showView = (FingerShowView) findViewById(R.id.showview);
		fingerView = (FingerView) findViewById(R.id.fingerView);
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
		paintWriting = (TextView) findViewById(R.id.paint_writing);
		paintWhiteBoard = (TextView) findViewById(R.id.paint_writeboard);

		// Mode 0 is the private mode; the same preferences hold the color and size choices as both
		// a button id and a 0-5 index.
		preferences = getSharedPreferences("pen_size_color", 0);
		preferences.edit();
		PaintColorGroup = (RadioGroup) findViewById(R.id.select_pen_color);
		int checkId = preferences.getInt("select_color_btn", R.id.color_1);
		// The listener is attached before check() so that checking the saved button runs it, which
		// pushes the stored color into FingerMatrix, the manager and fingerView at startup.
		PaintColorGroup.setOnCheckedChangeListener(groupOnChangeListener);
		PaintColorGroup.check(checkId);
		PaintColorGroup.setFocusable(true);

		paintSizeGroup = (RadioGroup) findViewById(R.id.select_pen_size);
		paintSizeGroup.setOnCheckedChangeListener(groupOnChangeListener);
		// Same ordering as the color group: the restored size is applied through the listener, so
		// fingerView starts with the saved width.
		paintSizeGroup.check(preferences.getInt("select_size_btn",
				R.id.size_1));

		layoutPaintSize = (LinearLayout) findViewById(R.id.pen_size);
		layoutPaintCorlor = (LinearLayout) findViewById(R.id.pen_color);

		radioButton = (RadioButton) PaintColorGroup
				.findViewById(PaintColorGroup.getCheckedRadioButtonId());

	}

	private void initView() {

		// The screen width read here sizes the blank line-break bitmaps created in jumpTonextWrap.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		showView.setDataBitmaps(bitmaps);
		fingerView.setDataBitmaps(bitmaps);

		// Touching either drawing surface closes any open size or color panel; returning false
		// lets the view still receive and draw the touch.
		graffitiView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (layoutPaintSize.isShown())
					layoutPaintSize.setVisibility(View.GONE);
				if (layoutPaintCorlor.isShown())
					layoutPaintCorlor.setVisibility(View.GONE);
				return false;
			}
		});

		fingerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (layoutPaintSize.isShown())
					layoutPaintSize.setVisibility(View.GONE);
				if (layoutPaintCorlor.isShown())
					layoutPaintCorlor.setVisibility(View.GONE);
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

		// Restores whiteboard mode only when the manager recorded whiteboard mode and still holds
		// whiteboard strokes; otherwise iswritingflag stays false and the next line resets the
		// manager to handwriting mode.
		if (sighHandManager.isIswritingflag()
				&& sighHandManager.getmPaintList() != null
				&& !sighHandManager.getmPaintList().isEmpty()) {
			title.setText("白  板");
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onBackPressed() {
		// The system back key ends the activity with the same RESULT_OK as the on-screen back
		// button, without saving.
		this.setResult(RESULT_OK);
		this.finish();
	}

	private CompoundButton.OnCheckedChangeListener toggleChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			// The eraser works by painting in white through the shared FingerMatrix color;
			// unchecking restores the saved color from preferences.
			case R.id.paint_eraser:
				if (isChecked) {
					boolean flag = graffitiView.isDrawEmpty();
					Log.i("flag", "是否存在涂鸦痕迹:" + flag);
					if (graffitiView != null) {
						FingerMatrix.colorValue = Color.WHITE;
					}
				} else {
					setTouchColor();
				}
				break;
			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.save:
				// When the manager holds nothing, the activity finishes without writing any file.
				if (sighHandManager.isEmpty()) {
					setResult(RESULT_OK);
					finish();
				} else {
					sighHandManager.setIswritingflag(iswritingflag);
					if (!iswritingflag) {
						// The cursor is hidden while the image is captured so it is not saved,
						// then shown again for the live view.
						FingerShowView.isDrawCursor = false;
						saveFingerView();
						FingerShowView.isDrawCursor = true;
					} else {
						saveGraffiti();
					}
					setResult(RESULT_OK);
					finish();
				}
				break;
			// This button switches to whiteboard mode: it swaps the palettes and the title, and it
			// exchanges the next-wrap button for the eraser.
			case R.id.paint_writing:
				title.setText("白  板");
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
				// setChecked only notifies the listener on a real change, so an active eraser is
				// turned off here and the saved pen color is restored.
				eraserButton.setChecked(false);
				break;
			case R.id.paint_writeboard:

				// Going back to handwriting mode first restores the pen color if the eraser was
				// on, because the eraser leaves FingerMatrix set to white.
				title.setText("手  写");
				if (eraserButton.isChecked())
					setTouchColor();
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
				break;
			case R.id.paint_size:
				// The size and color panels exclude each other: opening one hides the other, and a
				// second tap on the same button closes it.
				layoutPaintCorlor.setVisibility(View.GONE);
				if (layoutPaintSize.isShown())
					layoutPaintSize.setVisibility(View.GONE);
				else
					layoutPaintSize.setVisibility(View.VISIBLE);
				break;
			case R.id.paint_color:
				layoutPaintSize.setVisibility(View.GONE);
				if (layoutPaintCorlor.isShown())
					layoutPaintCorlor.setVisibility(View.GONE);
				else
					layoutPaintCorlor.setVisibility(View.VISIBLE);
				break;
			case R.id.paint_nextwrap:
				jumpTonextWrap();
				break;
			case R.id.paint_undo:
				// Handwriting undo drops the last line bitmap from both lists, while whiteboard
				// undo is delegated to GriffitiView.revocation.
				if (!iswritingflag) {
					if (bitmaps != null && bitmaps.size() > 0) {
						bitmaps.remove(bitmaps.size() - 1);
					}
					sighHandManager.removeMoreHistory();
				} else {
					graffitiView.isDrawEmpty();
					graffitiView.revocation();
				}

				break;
			case R.id.paint_clear:
				// Clearing follows the current mode: handwriting clears the line bitmaps, and
				// whiteboard clears the manager's single-stroke history and every stroke in the
				// view.
				if (!iswritingflag) {
					clearScreen();
				} else {
					if (graffitiView != null) {
						sighHandManager.removAllSingleHistory();
						graffitiView.emptyAll();
					}
				}
				break;
			}
		}

	};

	private RadioGroup.OnCheckedChangeListener groupOnChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each color button maps to an RGB value and to an index from 0 to 5; for example
			// color_4 gives rgb(0,160,0) with index 3, and setTouchColor maps index 3 back to the
			// same color.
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
				}
				sighHandManager.setColor(FingerMatrix.colorValue);
				fingerView.setColor(FingerMatrix.colorValue);
				// commit writes the preferences synchronously, so setTouchColor reads the new
				// index right away.
				preferences.edit().putInt("select_color_btn", checkedId)
						.putInt("select_color", selectColor).commit();
				Log.i("checkedId", "preferences put:" + checkedId);
			} else if (group.getId() == R.id.select_pen_size) {
				// The size buttons map to pen widths 8, 11, 14, 17, 20 and 22, stored with their
				// indexes 0-5.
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
				}
				preferences.edit().putInt("select_size_btn", checkedId)
						.putInt("select_size", selectSize).commit();
				fingerView.setSize(FingerMatrix.penSizeValue);

			}
		}
	};

	protected File saveFingerView() {

		// The cursor is turned off before loop() renders the lines so it is left out of the
		// captured bitmap.
		FingerShowView.isDrawCursor = false;
		showView.loop();
		savebitmap = showView.getBitmap();

		int width, height;
		Matrix matrix = new Matrix();
		width = showView.getbitmapWidth();
		// Crop width is the full line width, or the cursor x when only one line exists; crop
		// height is the cursor y. For example, one line with x 300 and y 120 on a 1080-wide bitmap
		// gives a 300x120 crop from the top-left corner.
		height = showView.getyLocation();

		if (showView.getLines() == 1) {
			width = showView.getxLocation();
		}
		// Clamping to the bitmap keeps createBitmap inside the source bounds.
		if (width > savebitmap.getWidth())
			width = savebitmap.getWidth();
		if (height > savebitmap.getHeight())
			height = savebitmap.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(savebitmap, 0, 0, width, height,
				matrix, true);
		if (savebitmap != null) {
			try {

				Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED);
				String sdCardDir = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/Android/data/com.calvivik.view"
						+ "/image/";
				File path = new File(sdCardDir);

				if (!path.exists()) {
					path.mkdirs();
				} // 创建照片的存储目录
				// Each save overwrites the same handwriting.jpg at full JPEG quality.
				File file = new File(sdCardDir + "handwriting.jpg");
				FileOutputStream os = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				// Only the cropped copy is recycled; savebitmap still belongs to showView.
				bitmap.recycle();
				os.flush();
				os.close();

			} catch (Exception e) {
				// Errors are only printed; the caller still sets RESULT_OK and finishes.
				e.printStackTrace();
			}
		}
		return null;
	}

	protected File saveGraffiti() {

		float left = graffitiView.getLeft();
		float right = graffitiView.getRight();
		float top = graffitiView.getTop();
		float bottom = graffitiView.getBottom();

		Bitmap.createBitmap((int) right, (int) bottom,
				Bitmap.Config.ARGB_8888);
		// Swaps the bounds so that left and top start at the view's far edges and right and bottom
		// start at 0; the first path then replaces them, and the loop grows them into the union of
		// all stroke bounds.
		left = right;
		top = bottom;
		right = 0;
		bottom = 0;

		// Enabling the drawing cache gives the view's rendered pixels, which are cropped below.
		graffitiView.setDrawingCacheEnabled(true);
		Bitmap bitmap = graffitiView.getDrawingCache();

		List<GriffitiView.DrawPath> mPaintList = graffitiView.getmPaintList();
		for (GriffitiView.DrawPath drawPath : mPaintList) {
			Path screenPath = drawPath.path;
			RectF rectf = new RectF();
			screenPath.computeBounds(rectf, true);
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

		// With no strokes there is nothing to crop, so no file is written.
		if (mPaintList.isEmpty()) {
			return null;
		}
		// Adds a 10-pixel margin, clamped to the cache bitmap. For example, strokes spanning x
		// 50-250 and y 40-140 give a 220x120 crop at (40,30).
		left -= 10;
		top -= 10;
		right += 10;
		bottom += 10;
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

		bitmap = Bitmap.createBitmap(bitmap, (int) left, (int) top, paintWidth,
				paintHeight, new Matrix(), true);

		boolean sdCardExist;

		FileOutputStream os = null;

		savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/com.calvivik.view" + "/image/";
		sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// An unmounted card only shows a toast; the write below is still attempted.
		if (sdCardExist) {

		} else {
			Toast.makeText(HandWritingActivity.this, "sd卡未挂载..",
					1000).show();
		}
		try {

			File file = new File(savePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			// fileimagpath is also read by saveThePicture, so that method depends on this one
			// running first.
			fileimagpath = savePath + "/handwriting.jpg";
			file = new File(fileimagpath);
			if (!file.exists()) {
				file.createNewFile();
			}
			os = new FileOutputStream(file);
			if (os != null) {
				// Scales the crop to two thirds with integer division; the 220x120 example becomes
				// 146x80.
				bitmap = Bitmap.createScaledBitmap(bitmap, paintWidth * 2 / 3,
						paintHeight * 2 / 3, true);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.flush();
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "handbitmaps", the key onCreate reads when the activity is recreated.
		outState.putParcelableArrayList("handbitmaps",
				(ArrayList<? extends Parcelable>) showView.getmPathList());

	}

	protected void jumpTonextWrap() {
		// Appends a blank 80-pixel-tall bitmap as a line break: full screen width when there are
		// no lines yet, otherwise the width left after the cursor. For example, a width of 1080
		// with cursor x 400 gives 680x80. The cursor x must stay below the screen width, because
		// createBitmap rejects widths of zero or less.
		if (bitmaps == null || bitmaps.size() == 0) {
			mBitmap = Bitmap.createBitmap(screenWidth, 80,
					Bitmap.Config.ARGB_8888);
		} else if (bitmaps != null) {
			mBitmap = Bitmap.createBitmap(
					(int) (screenWidth - showView.getxLocation()), 80,
					Bitmap.Config.ARGB_8888);
		}
		bitmaps.add(mBitmap);
		// The break is added to both lists so that undo removes it like any written line.
		sighHandManager.addBitmap(mBitmap);
	}

	protected void clearScreen() {
		// Works only when lines exist; the manager's line bitmaps are cleared in the same step.
		if (bitmaps != null && bitmaps.size() > 0) {
			bitmaps.clear();
			HandSighManager manager = HandSighManager.getInstance();
			manager.removeAllMoreBitmap();
		}
	}

	protected int setTouchColor() {
		// Reads the index saved by the color listener and maps it to the same RGB table; a missing
		// or unknown index falls back to red.
		int csp = preferences.getInt("select_color", 0);
		switch (csp) {
		case 0:
			FingerMatrix.colorValue = (Color.rgb(255, 0, 0));
			break;
		case 1:
			FingerMatrix.colorValue = (Color.rgb(255, 153, 0));
			break;
		case 2:
			FingerMatrix.colorValue = (Color.rgb(255, 255, 0));
			break;
		case 3:
			FingerMatrix.colorValue = (Color.rgb(0, 160, 0));
			break;
		case 4:
			FingerMatrix.colorValue = (Color.rgb(0, 100, 200));
			break;
		case 5:
			FingerMatrix.colorValue = (Color.rgb(0, 0, 0));
			break;
		default:
			FingerMatrix.colorValue = (Color.rgb(255, 0, 0));
			break;
		}
		fingerView.setColor(FingerMatrix.colorValue);
		return 0;
	}

	public void setTouchSizePanel(int psp) {
		// Maps a 0-5 index to the odd sizes 1 to 11 in currentSize; any other value gives 1.
		switch (psp) {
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
			break;
		}
	}

	public int setTouchColorPanel(int psp) {
		// Uses the same 0-5 color table as the listener and stores the result in currentColor,
		// with red for unknown indexes.
		switch (psp) {
		case 0:
			currentColor = Color.rgb(255, 0, 0);
			break;
		case 1:
			currentColor = (Color.rgb(255, 153, 0));
			break;
		case 2:
			currentColor = (Color.rgb(255, 255, 0));
			break;
		case 3:
			currentColor = (Color.rgb(0, 160, 0));
			break;
		case 4:
			currentColor = (Color.rgb(0, 100, 200));
			break;
		case 5:
			currentColor = (Color.rgb(0, 0, 0));
			break;
		default:
			currentColor = (Color.RED);
			break;
		}
		return Color.rgb(255, 0, 0);
	}

	protected void showProgrssDialog(String title, String message) {
		// Any dialog already showing is closed first, so at most one is open at a time.
		dismissProgrssDialog();

		// When this activity is embedded in a parent activity, the dialog is attached to the
		// parent's context.
		Context context = getParent();

		if (context == null) {
			context = this;
		}

		// The dialog is indeterminate and cannot be cancelled by the user.
		progressDialog = ProgressDialog.show(context, title, message, true,
				false);
	}

	protected void dismissProgrssDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before destruction so its window is not left attached to a
		// finished activity.
		dismissProgrssDialog();
		super.onDestroy();
	}

	/**
	 * 放大缩小图片
	 */
	private Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Scale factors are target size divided by current size; for example, resizing 200x100 to
		// 100x100 gives factors 0.5 and 1.0.
		float scaleWidht = ((float) w / width);
		float scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidht, scaleHeight);
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		return newbmp;
	}

	/**
	 * 时间戳加两位随机数
	 * 
	 * @return
	 */
	public String getNonRepeatRandom() {
		Random r = new Random();
		DecimalFormat df = new DecimalFormat("00");
		SimpleDateFormat SDF_DEFAULT = new SimpleDateFormat("yyyyMMddHHmmss");
		// Returns 14 timestamp digits in the yyyyMMddHHmmss pattern, followed by a random number
		// from 0 to 99 padded to two digits, such as 07.
		return SDF_DEFAULT.format(new Date()) + df.format(r.nextInt(100));
	}

	/*
	 * 得到压缩的图片
	 * @param filePath 图片路径
	 * @param width 缩小到多大
	 * @param height 缩小到多大
	 * @return 缩小后的图片
	 */ 
	@SuppressWarnings("deprecation")
	public Drawable resizeImage(String filePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; // only decode bounds
		Bitmap bm = BitmapFactory.decodeFile(filePath, options);

		int oldWidth = options.outWidth;
		int oldHeight = options.outHeight;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// The sample size averages the two integer shrink ratios; for example, 1600x1200 to
		// 400x300 gives (4+4)/2 = 4. Zero sizes keep it at 1, which also avoids dividing by zero,
		// and BitmapFactory treats any result below 1 as 1.
		options.inSampleSize = 1;
		if (oldWidth != 0 && oldHeight != 0 && width != 0 && height != 0) {
			options.inSampleSize = (oldWidth / width + oldHeight / height) / 2;
		}
		options.inJustDecodeBounds = false;
		// The second pass decodes the pixels using the sample size worked out from the first,
		// bounds-only pass.
		bm = BitmapFactory.decodeFile(filePath, options);
		return new BitmapDrawable(bm);
	}

	private void saveThePicture(Bitmap bitmap) {
		// Writes to the path last set by saveGraffiti, as a JPEG at full quality.
		File file = new File(fileimagpath);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static Bitmap small(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postScale(0.3f,0.3f); //长和宽放大缩小的比例
		// Scales both sides to 30 percent; for example, a 1000x500 bitmap becomes 300x150.
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
		return resizeBmp;
	}
	
}
