/*
 * Lets the user annotate an image file on a SurfaceView and then write the result back to the same
 * file. The image at PATH is decoded once and scaled to fit the screen width. A background thread
 * redraws about every 50 ms: it paints the image through a pan/zoom matrix, then an overlay
 * rebuilt from a list of Action objects. A floating TouchDotView switches between two modes. In
 * reading mode one finger pans and two fingers zoom; in annotation mode touches create drawn
 * actions or text boxes. Actions are stored in image pixel coordinates so they follow the matrix,
 * and pen color, size and font size persist in shared preferences.
 */
package com.calvivik.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calvivik.pad.R;
import com.calvivik.view.bean.Action;
import com.calvivik.view.bean.MyCircle;
import com.calvivik.view.bean.MyEraser;
import com.calvivik.view.bean.MyFillCircle;
import com.calvivik.view.bean.MyFillRect;
import com.calvivik.view.bean.MyLine;
import com.calvivik.view.bean.MyPath;
import com.calvivik.view.bean.MyRect;
import com.calvivik.view.bean.MyText;
import com.calvivik.view.bean.ScreenInfo;
import com.calvivik.view.widget.TouchDotView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own render loop and surface callback; surfaceCreated starts the thread that calls
 * Draw and surfaceDestroyed ends it.
 */
public class AnnotationActivity extends Activity implements Runnable, SurfaceHolder.Callback {

	/**
	 * 滚动坐标位置
	 */
	private WindowManager.LayoutParams mTouchDotParams = null;

	/**
	 * 窗口管理器
	 */
	private WindowManager mWindowManager = null;

	/**
	 * 中央点视图
	 */
	private TouchDotView mTouchDotView = null;
	
	/**
	 * 原始状态下的矩阵
	 */
	private Matrix toSaveMatrix = new Matrix();
	// These matrices will be used to scale points of the image
	private Matrix matrix = new Matrix();
	/**
	 * savedMatrix snapshots matrix at the start of a drag or pinch, so each move rebuilds matrix
	 * from that snapshot instead of stacking deltas.
	 */
	private Matrix savedMatrix = new Matrix();

	// The 3 states (events) which the user is trying to perform
	static final int NONE = 0;
	/**
	 * mode becomes DRAG on the first finger down, becomes ZOOM only once a second finger lands far
	 * enough away, and goes back to NONE on any finger up.
	 */
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	// these PointF objects are used to record the point(s) the user is touching
	PointF start = new PointF();
	/**
	 * start is the first finger's down point; mid is the pinch centre used as the scale pivot.
	 */
	PointF mid = new PointF();
	PointF end = new PointF();
	/**
	 * oldDist is the finger spacing when the pinch began, and newScale is the ratio of the current
	 * spacing to it, applied to savedMatrix.
	 */
	float oldDist = 1f;
	float newScale = 1f;
	/**
	 * touchScalse is the cumulative scale from image pixels to screen pixels and converts touches
	 * into image coordinates; firstScale keeps the initial fit-to-width value and sets the saved
	 * image size.
	 */
	float touchScalse = 1f;
	float firstScale = 1f;
	static final float MAX_SCALE = 4.0f;
	float minScaleR;

	private Paint mPaint = null;

	// SurfaceView上图片的位置,用于测试落点是否在图片上
	private float bgBitmap_left = 0f;
	/**
	 * These are the image's screen bounds, recomputed from matrix after each pan or pinch; new
	 * annotations can start only inside them.
	 */
	private float bgBitmap_top = 0f;
	private float bgBitmap_right = 0f;
	private float bgBitmap_bottom = 0f;

	private float deltaX = 0f;
	private float deltaY = 0f;

	/**
	 * These are replaced by the decoded image's size in init.
	 */
	private int bgBitmapHeight = 285;
	private int bgBitmapWidth = 223;
	/**
	 * currentPaintTool (0 to 6) selects the Action subclass in setCurAction; currentSize is the
	 * stroke width from setTouchSizePanel.
	 */
	private int currentPaintTool = 0;
	private int currentColor = Color.BLACK;
	private int currentSize = 1;
	/**
	 * currentPaintIndex is the index of the last visible action, or -1 when there is none; only
	 * entries 0..currentPaintIndex are drawn, so it must stay below actionList.size().
	 */
	private int currentPaintIndex = -1;

	private ArrayList<Action> actionList = null;
	/**
	 * curAction is the stroke in progress; it is drawn on top of the committed actions each frame
	 * and appended to actionList on finger up.
	 */
	private Action curAction = null;


	
	/**
	 * While flag is set, the render loop skips drawing; clearScreen and the save button set it.
	 * mLoop keeps the render thread running.
	 */
	boolean flag;
	boolean mLoop = true;
	private SurfaceHolder mSurfaceHolder = null;
	private Bitmap bgBitmap = null;
	private Bitmap newbit = null;
	private SurfaceView paletteView = null;
	private LinearLayout toolLayout;
	private TextView paintColor;
	private ToggleButton eraseButton;
	private TextView paintSize;
	private TextView fontSize;
	private TextView paintClear;
	private TextView paintUndo;
	private PopupWindow penColorPopupWindow;
	private View penColorButton;
	private PopupWindow penSizePopupWindow;
	private View fontSizeButton;
	private View penSizeButton;
	private PopupWindow fontSizePopupWindow;
	private SharedPreferences preferences;
	private RadioGroup colorGroup;
	private RadioGroup sizeGroup;
	private RadioGroup fontGroup;
	private ToggleButton penWriting;
	
	private TextView titleTextView;

	private LinearLayout editParent;

	private EditText inputEditText;
	
	/**
	 * When true, the activity is in reading mode (pan and zoom); when false, it is in annotation
	 * mode. A single tap on the floating dot toggles it.
	 */
	private boolean isParentControl = true;
	
	/**
	 * In annotation mode, true draws shapes or erases and false places text boxes.
	 */
	private boolean editMode = true;
	
	/**
	 * Holds the screen point where the current text box was opened; it is converted to image
	 * coordinates when the text is committed.
	 */
	private float[] editLocation = new float[2];
	private float curfontSize = 14;
	
	public static final int ANNOTATION_SUCESS_CODE = 1001;
	public static final int ANNOTATION_FAILT_CODE = 1002;
	/**
	 * The default is built once when the class loads, with a timestamped name from getFileName;
	 * onCreate replaces it with a non-empty "path" intent extra. The image is read from this file
	 * and written back to it.
	 */
	public static String PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Android/data/com.calvivik.view/image/"+getFileName();

	/**
	 * Sets up the floating-dot window parameters, the three popup pickers, the toolbar buttons and
	 * touch handling. Saved selections are restored before the listeners are attached, so
	 * restoring does not trigger them. PATH must be settled before init decodes it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_comment_layout);
		mTouchDotParams = new WindowManager.LayoutParams();
		mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		setupLayoutParams();
		preferences = getSharedPreferences("pen_size_color", Context.MODE_PRIVATE);
		paletteView = (SurfaceView) findViewById(R.id.palette);
		paletteView.setFocusable(true);
		paletteView.setFocusableInTouchMode(true);
		paletteView.setOnTouchListener(onTouchListener);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		penColorButton = inflater.inflate(R.layout.pen_color_popu, null);
		penColorPopupWindow = new PopupWindow(penColorButton, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		penColorPopupWindow.setFocusable(true);
		penColorPopupWindow.setOutsideTouchable(true);
		penColorPopupWindow.update();
		penColorPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		penColorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				penColorPopupWindow.dismiss();
			}
		});
		
		colorGroup = (RadioGroup) penColorButton.findViewById(R.id.select_pen_color);
		// The checked button id and the color index are stored separately; the index is applied
		// directly because the listener is not attached yet.
		colorGroup.check(preferences.getInt("select_color_btn", R.id.color_1));
		setTouchColorPanel(preferences.getInt("select_color", 0));
		colorGroup.setOnCheckedChangeListener(groupOnChangeListener);
		
		
		fontSizeButton = inflater.inflate(R.layout.font_size_popu, null);
		fontSizePopupWindow = new PopupWindow(fontSizeButton, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		fontSizePopupWindow.setFocusable(true);
		fontSizePopupWindow.setOutsideTouchable(true);
		fontSizePopupWindow.update();
		fontSizePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		fontSizeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fontSizePopupWindow.dismiss();
			}
		});
		
		fontGroup = (RadioGroup) fontSizeButton.findViewById(R.id.select_font_size);
		fontGroup.check(preferences.getInt("select_font_btn", R.id.font_1));
		// Unlike color and size, the font size is stored as the value itself, and it defaults to
		// 14 before any choice is made.
		curfontSize = preferences.getFloat("font_size", 14);
		fontGroup.setOnCheckedChangeListener(groupOnChangeListener);
		
		penSizeButton = inflater.inflate(R.layout.pen_size_popu, null);
		penSizePopupWindow = new PopupWindow(penSizeButton, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Set the pop-up window focus
		penSizePopupWindow.setFocusable(true);
		// A point outside the pop-up window, the pop-up window is closed when
		penSizePopupWindow.setOutsideTouchable(true);
		penSizePopupWindow.update();
		penSizePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		penSizeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				penSizePopupWindow.dismiss();
			}
		});
		
		sizeGroup = (RadioGroup) penSizeButton.findViewById(R.id.select_pen_size);
		sizeGroup.check(preferences.getInt("select_size_btn", R.id.size_1));
		setTouchSizePanel(preferences.getInt("select_size", 0));
		sizeGroup.setOnCheckedChangeListener(groupOnChangeListener);
		
		toolLayout = (LinearLayout) findViewById(R.id.tool_layout);
		paintColor = (TextView) findViewById(R.id.paint_color);
		paintColor.setOnClickListener(onClickListener);
		eraseButton = (ToggleButton) findViewById(R.id.paint_eraser);

		eraseButton.setOnCheckedChangeListener(toggleChangeListener);
		paintSize = (TextView) findViewById(R.id.paint_size);
		paintSize.setOnClickListener(onClickListener);
		
		fontSize = (TextView) findViewById(R.id.font_size);
		fontSize.setOnClickListener(onClickListener);
		
		paintClear = (TextView) findViewById(R.id.paint_clear);
		paintClear.setOnClickListener(onClickListener);
		paintUndo = (TextView) findViewById(R.id.paint_undo);
		paintUndo.setOnClickListener(onClickListener);
		findViewById(R.id.save).setOnClickListener(onClickListener);
		findViewById(R.id.back).setOnClickListener(onClickListener);
		penWriting = (ToggleButton) findViewById(R.id.paint_writing);
		penWriting.setOnCheckedChangeListener(toggleChangeListener);
		
		titleTextView = (TextView) findViewById(R.id.title);
		editParent = (LinearLayout) findViewById(R.id.add_edit);
		// The toolbar starts disabled to match reading mode until a single tap on the dot switches
		// modes.
		disableAllBottmoButtons();
		String path = getIntent().getStringExtra("path");
		if(path!=null && !"".equals(path)) {
			PATH = path;
		}
		init();
	}

	
	/**
	 * 初始化画布
	 */
	private void init() {
		mPaint = new Paint();
		actionList = new ArrayList<Action>();
		mSurfaceHolder = paletteView.getHolder();
		mSurfaceHolder.addCallback(this);
		mLoop = true;
		ScreenInfo screenInfo = new ScreenInfo(this);
		// This needs a decodable image at PATH; every later size and scale is derived from it.
		bgBitmap = BitmapFactory.decodeFile(PATH);
		bgBitmapWidth = bgBitmap.getWidth();
		bgBitmapHeight = bgBitmap.getHeight();
		// Fits the image to the screen width. For example, a 1080 px screen and a 540 px image
		// give a scale of 2, and both the live matrix and the saving matrix start from it.
		firstScale = touchScalse = (float) screenInfo.getWidthPixels() * 1.0f / (float) bgBitmap.getWidth();
		matrix.setScale(touchScalse, touchScalse);
		toSaveMatrix.set(matrix);
		// The image starts at the top-left corner, so left and top stay 0 and bottom is the scaled
		// height, e.g. 2 × 400 = 800.
		bgBitmap_right = screenInfo.getWidthPixels();
		bgBitmap_bottom = touchScalse * bgBitmapHeight;
	}
	
	/**
	 * Builds the floating dot's window params as not focusable and not touch-modal, so touches
	 * outside the dot still reach this activity. The initial y is the height of a drawable that is
	 * decoded only to measure it and is then recycled.
	 */
	private void setupLayoutParams() {
	    mTouchDotParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
	    mTouchDotParams.format = PixelFormat.RGBA_8888;
	    // Touchable and have a scrolling style
	    mTouchDotParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		mTouchDotParams.gravity = Gravity.LEFT | Gravity.TOP;
		/**
		 * 添加temp bmp,只为了获得高度
		 */
		Bitmap image = BitmapFactory.decodeResource(this.getResources(), R.drawable.full_notation_read);
		
	    mTouchDotParams.x = 0;
	    mTouchDotParams.y = image.getHeight();

	    mTouchDotParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    mTouchDotParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    
	    image.recycle();
	}
	@Override
	protected void onResume() {
		// The dot is added at most once per visible period; onStop removes it and clears the
		// field, so the next onResume adds a new one.
		if (mTouchDotView == null) {
			createTouchDotView();
			mWindowManager.addView(mTouchDotView, mTouchDotParams);
		}
		super.onResume();
	}
	

	@Override
	protected void onStop() {
		mWindowManager.removeView(mTouchDotView);
		mTouchDotView = null;
		super.onStop();
	}
	private void createTouchDotView() {
		mTouchDotView = new TouchDotView(getApplicationContext());
		mTouchDotView.setOnTouchDotViewListener(mScrollListener);
		mTouchDotView.getTouchDotImageView().setAlpha(-1);
	}

	/**
	 * Determine the coordinates of the image
	 */
	private void getLeftTopPosition() {
		// Maps the image's full rectangle through the current matrix to get its on-screen bounds
		// after a pan or zoom.
		Matrix m = new Matrix();
		m.set(matrix);
		RectF rect = new RectF(0, 0, bgBitmapWidth, bgBitmapHeight);
		m.mapRect(rect);
		bgBitmap_left = rect.left;
		bgBitmap_top = rect.top;
		bgBitmap_right = rect.right;
		bgBitmap_bottom = rect.bottom;

	}

	public boolean testTouchMainPallent(float x, float y) {
		try {
			// The comparisons are strict, so a touch exactly on an edge counts as outside.
			if (x > bgBitmap_left && y > bgBitmap_top && x < bgBitmap_right && y < bgBitmap_bottom) {
				return true;
			}

		} catch (Exception e) {
		}
		return false;
	}


	public float getRealX(float f) {
		// Converting from screen to image subtracts the image's top-left here, and callers then
		// divide by touchScalse: with left 100 and scale 2, screen x 300 gives image x 100.
		return f - bgBitmap_left;
	}

	public float getRealY(float f) {
		return f - bgBitmap_top;
	}
	
	
	
	/**
	 * Returns the distance between the first two pointers; at least two pointers must be down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes the midpoint of the first two pointers into the given point.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void run() {
		// Redraws about every 50 ms until surfaceDestroyed clears mLoop. Undo and stroke commits
		// lock the same holder object, so they cannot change actionList in the middle of a frame.
		while (mLoop) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (mSurfaceHolder) {
				if (!flag) {
					Draw();
				}
			}
		}
	}

	protected void Draw() {
		try {
			// lockCanvas returns null while the surface is not available, and then the frame is
			// skipped.
			Canvas canvas = mSurfaceHolder.lockCanvas();
			if (mSurfaceHolder != null && canvas != null) {
				try {
					// Gray fills whatever area the image does not cover.
					canvas.drawColor(Color.GRAY);
					drawMainPallent(canvas);
				} finally {
					// Posting in finally releases the canvas even if drawing throws.
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mLoop = true;
		// A new thread starts each time the surface is created; surfaceDestroyed ends the previous
		// thread's loop.
		new Thread(this).start();// 开始Run()的线程

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mLoop = false;
	}

	
	/**
	 * 可以调用此方法清除画布
	 * 
	 */
	public void clearScreen() {
		// Pauses the render loop for about 100 ms while the list is emptied, then resets the index
		// to -1 so nothing is drawn.
		flag = true;
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		actionList.clear();
		flag = false;
		System.gc();
		currentPaintIndex = -1;
	}
	/**
	 * 可以调用此方法使画笔返回上一个状态
	 */
	public void setBackButton() {
		// Undo removes the last visible action outright, so it cannot be redone. With index 2, the
		// index becomes 1 and element 2 is removed; nothing happens at -1.
		synchronized (mSurfaceHolder) {
			if (currentPaintIndex >= 0) {
				currentPaintIndex--;
				actionList.remove(currentPaintIndex + 1);
			}
		}
	}
	
	/**
	 * 设置画笔型号
	 * 
	 * @param pSize
	 */
	public void setTouchSizePanel(int pSize) {
		// Maps picker index 0..5 to the odd widths 1, 3, 5, 7, 9 and 11 (2 × index + 1); any other
		// index falls back to 1.
		switch (pSize) {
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
	 * 设置画笔颜色
	 * 
	 * @param pIndex
	 */
	public void setTouchColorPanel(int pIndex) {
		// Maps picker index 0..5 to fixed opaque ARGB colors; any other index falls back to opaque
		// black.
		switch (pIndex) {
		case 0:
			currentColor = 0xFFFE0300;
			break;
		case 1:
			currentColor = 0xFFFFC200;
			break;
		case 2:
			currentColor = 0xFFFCFF07;
			break;
		case 3:
			currentColor = 0xFF08A844;
			break;
		case 4:
			currentColor = 0xFF0A5994;
			break;
		case 5:
			currentColor = 0xFF000300;
			break;
		default:
			currentColor = 0xFF000000;
		}
	}
	
	/**
	 * 设置画笔形状
	 * 
	 * @param pToolIndex
	 */
	public void setCurPaintTool(int pToolIndex) {
		// Valid tools are 0..6, matching setCurAction; out-of-range values fall back to tool 0
		// (MyPath).
		if (pToolIndex >= 0 && pToolIndex <= 6) {
			currentPaintTool = pToolIndex;
		} else {
			currentPaintTool = 0;
		}
	}

	public void setCurAction(float x, float y) {
		// Starts a new action of the current tool at image coordinates x, y. The eraser uses a
		// fixed width of 20 instead of currentSize.
		switch (currentPaintTool) {
		case 0:
			curAction = new MyPath(x, y, currentSize, currentColor);
			break;
		case 1:
			curAction = new MyLine(x, y, currentSize, currentColor);
			break;
		case 2:
			curAction = new MyRect(x, y, currentSize, currentColor);
			break;
		case 3:
			curAction = new MyCircle(x, y, currentSize, currentColor);
			break;
		case 4:
			curAction = new MyFillRect(x, y, currentSize, currentColor);
			break;
		case 5:
			curAction = new MyFillCircle(x, y, currentSize, currentColor);
			break;
		case 6:
			curAction = new MyEraser(x, y, 20, currentColor);
			break;
		}
	}
	
	/**
	 * 画图
	 * 
	 * @param canvas
	 */
	private void drawMainPallent(Canvas canvas) {
		// Draws the image through matrix, then paints the committed actions and the stroke in
		// progress onto a transparent overlay the size of the image, in image coordinates. The
		// overlay is drawn through the same matrix, so annotations stay aligned with the image at
		// any pan or zoom. It is allocated and recycled each frame.
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		if (bgBitmap == null) {
			bgBitmap = BitmapFactory.decodeFile(PATH);
		}
		canvas.drawBitmap(bgBitmap, matrix, new Paint());
		newbit = Bitmap.createBitmap(bgBitmapWidth, bgBitmapHeight, Bitmap.Config.ARGB_4444);
		Canvas canvasTemp = new Canvas(newbit);
		canvasTemp.drawColor(0x00000000);
		if (actionList != null && !actionList.isEmpty()) {
			for (int i = 0; i <= currentPaintIndex; i++) {
				actionList.get(i).draw(canvasTemp);
			}
		}
		if (curAction != null) {
			curAction.draw(canvasTemp);
		}

		canvas.drawBitmap(newbit, matrix, new Paint());
		newbit.recycle();
	}

	
   private void drawMainPallent(Canvas canvas, Matrix matrix) {

		// Does the same composition as the one-argument version, but through a given matrix. save
		// passes the initial fit-to-width matrix, so the output ignores the user's current pan and
		// zoom.
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		if (bgBitmap == null) {
			bgBitmap = BitmapFactory.decodeFile(PATH);
		}
		canvas.drawBitmap(bgBitmap, matrix, new Paint());
		newbit = Bitmap.createBitmap(bgBitmapWidth, bgBitmapHeight, Bitmap.Config.ARGB_4444);
		Canvas canvasTemp = new Canvas(newbit);
		canvasTemp.drawColor(0x00000000);
		// With currentPaintIndex at -1 the loop body never runs, so an empty list draws nothing.
		for (int i = 0; i <= currentPaintIndex; i++) {
			actionList.get(i).draw(canvasTemp);
		}
		if (curAction != null) {
			curAction.draw(canvasTemp);
		}

		canvas.drawBitmap(newbit, matrix, new Paint());
		newbit.recycle();
	}
	

	/**
	 * 保存图片
	 */
	public boolean save() {
		// The caller has already set flag, and the render thread sleeps 50 ms between frames, so
		// this pause lets it stop drawing before this method builds its own frame.
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		// 第1步，创建副本bitmap
		Bitmap bitmap = Bitmap.createBitmap((int) (bgBitmapWidth*firstScale), (int) (bgBitmapHeight*firstScale), Config.ARGB_8888);
		// 第2步，在bitmap上创建画布canvas
		Canvas bitCanvas = new Canvas(bitmap);
		// JPEG stores no alpha, so any transparent area is filled with white first.
		bitCanvas.drawColor(Color.WHITE);
		// 第3步，在画布canvas上绘制
		drawMainPallent(bitCanvas, toSaveMatrix);
		FileOutputStream out = null;
		try {
			// 第4步，保存图片
			out = new FileOutputStream(new File(PATH));
	        bitmap.compress(CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The temporary bitmap is recycled whether or not writing succeeded.
			if(bitmap!=null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		return true;
	}
	
	/**
	 * Drops the entries beyond currentPaintIndex, removing from the end so that earlier indexes do
	 * not shift.
	 */
	private void clearSpareAction() {
		for(int i = actionList.size()-1; i>currentPaintIndex; i--) {
			actionList.remove(i);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Recycles both bitmaps so their pixel memory is released before the activity is
		// destroyed.
		if(bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			bgBitmap = null;
		}
		if(newbit != null && !newbit.isRecycled()) {
			newbit.recycle();
			newbit = null;
		}
		System.gc();
		super.onDestroy();
	}
	
	public static String getFileName() {
		// Produces names such as review_ followed by a 14-digit local timestamp and .jpg.
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String name = "review_"+dateFormat.format(now)+".jpg";
		return name;
	}
	
	
	
	
	protected void hideOrShowSoftInput(boolean isShowSoft, EditText editText) {  
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);  
        // Shows the soft keyboard for editText, or hides it using the field's window token.
        if (isShowSoft) {  
            imm.showSoftInput(editText, 0);  
        } else {  
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);  
        }  
    } 
	
	
	/**
	 * 滚动事件
	 */
	private final TouchDotView.OnTouchDotViewListener mScrollListener = new TouchDotView.OnTouchDotViewListener() {
	    @Override
	    public void onScrollTo(View v, int x, int y) {
	        // Moves the floating dot window to the position reported by the dot view.
	        mTouchDotParams.x = x;
	        mTouchDotParams.y = y;
	        mWindowManager.updateViewLayout(v, mTouchDotParams);
	    }
	    @Override
		public void onTouchUp(View view,int x, int y) {
		}
	    @Override
	    public void onSingleTap(View view) {
	    	// Checks the mode before flipping it: leaving reading mode enables the toolbar, and
	    	// leaving annotation mode disables it and discards any open text box without
	    	// committing it.
	    	if(isParentControl) {
	    		enableAllBottmoButtons();
	    		titleTextView.setText(getString(R.string.handwritten_mode));
	    	} else {
	    		disableAllBottmoButtons();
	    		titleTextView.setText(getString(R.string.reading_model));
	    		editParent.removeAllViews();
	    		inputEditText = null;
	    	}
	    	isParentControl = !isParentControl;
	    }
	    @Override 
	    public boolean onDoubleTap() {
	    	return false;
	    }
	    @Override
	    public void onLongPress() {
	    }
	};
	
	
	// 屏幕调色板触屏照样的时间函数
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int antion = event.getAction();
			boolean bLoop = true;
			// In reading mode one finger pans and two fingers pinch-zoom; matrix changes are
			// applied live, and the bounds and scale settle on finger up.
			if(isParentControl) {
				switch (antion & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Snapshots the matrix so that moves can be rebuilt from it.
					savedMatrix.set(matrix);
					// get start point
					start.set(event.getX(), event.getY());
					end.set(event.getX(), event.getY());
					// Prompts that a drag was performed
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					// Refreshes the image bounds so hit tests and coordinate conversion match the
					// new position.
					getLeftTopPosition();
					if (mode == ZOOM) {
						// Folds the pinch into the cumulative scale, so touchScalse 2 with
						// newScale 1.5 becomes 3.
						touchScalse = touchScalse * newScale;
					}
					mode = NONE;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// A pinch starts only when the fingers are more than 10 px apart, which keeps
					// oldDist from being near zero as a divisor.
					if (oldDist > 10f) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						newScale = 1f;
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Has dragged
					if (mode == DRAG) {

						// The translation is measured from the down point rather than the last
						// move, so it is applied to the snapshot and not to the current matrix.
						matrix.set(savedMatrix);

						matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

						deltaX += (event.getX() - start.x);
						deltaY += (event.getY() - start.y);
					}
					// There have been 2 zoom
					else if (mode == ZOOM) {
						float newDist = spacing(event);
						if (newDist > 10f) {
							matrix.set(savedMatrix);
							// The scale is relative to the pinch start: going from 200 px apart to
							// 300 px gives 1.5, pivoting on the midpoint.
							newScale = newDist / oldDist;
							matrix.postScale(newScale, newScale, mid.x, mid.y);

						}
					}
					break;
				}
			}
			// 注释的模式
			else {
				// In drawing mode, any open text box is removed on every event, which drops text
				// that was not committed.
				if (editMode) {
					editParent.removeAllViews();
					// Event codes here are compared without masking, so a second finger's pointer
					// events match no branch.
					if(antion == MotionEvent.ACTION_CANCEL) {
						bLoop = false;
					}
					else {
						float touchX = event.getX();
						float touchY = event.getY();

						if (antion == MotionEvent.ACTION_DOWN) {
							// A stroke starts only on the image; clearSpareAction then drops any
							// actions past the visible index before the new one is appended.
							if (testTouchMainPallent(touchX, touchY)) {
								setCurAction(getRealX(touchX) / touchScalse, getRealY(touchY) / touchScalse);
								clearSpareAction();
							}
						}

						if (antion == MotionEvent.ACTION_MOVE) {
							if (curAction != null) {
								// Moves are ignored when the stroke began off the image, because
								// curAction is then null.
								curAction.move(getRealX(touchX) / touchScalse, getRealY(touchY) / touchScalse);
							}
						}
						if (antion == MotionEvent.ACTION_UP) {
							// The commit happens under the render lock, so a frame never sees the
							// list grown while the index has not yet advanced.
							synchronized (mSurfaceHolder) {
								if (curAction != null) {
									curAction.move(getRealX(touchX) / touchScalse, getRealY(touchY) / touchScalse);
									actionList.add(curAction);
									currentPaintIndex++;
									curAction = null;
								}
							}
						}
					}
					
				} else {
					// In text mode, the first down on the image opens an edit box at the touch
					// point. The next down anywhere commits the box's trimmed text, if any, as a
					// MyText at the stored point and closes the box.
					if(antion == MotionEvent.ACTION_CANCEL) {
						bLoop = false;
					}
					else {
						float touchX = event.getX();
						float touchY = event.getY();
						if (antion == MotionEvent.ACTION_DOWN) {
							if (inputEditText == null) {
								if (testTouchMainPallent(touchX, touchY)) {
									inputEditText = new EditText(AnnotationActivity.this);
									// The box has a fixed width of 180 px, and its margins offset
									// it by the touch coordinates within editParent.
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(180, LayoutParams.WRAP_CONTENT);
									params.leftMargin = (int) touchX;
									params.topMargin = (int) touchY;
									inputEditText.setLayoutParams(params);
									editParent.addView(inputEditText);
									inputEditText.requestFocus();
									editLocation[0] = touchX;
									editLocation[1] = touchY;
								}
							} else {
								String input = inputEditText.getText().toString().trim();
								hideOrShowSoftInput(false, inputEditText);
								if(input.length()>0) {
									// Uses the point where the box was opened, not this touch,
									// converted to image coordinates with the current scale.
									Action temp = new MyText(getRealX(editLocation[0]) / touchScalse, getRealY(editLocation[1]) / touchScalse, curfontSize, currentColor, input);
									actionList.add(temp);
									currentPaintIndex++;
								}
								editParent.removeAllViews();
								inputEditText=null;
							}
						}
						// Text mode reports every event as unhandled.
						bLoop = false;
					}
				}
			}
			return bLoop;
		}

	};
	
	/**
	 * 监听风风格切换
	 */
	private CompoundButton.OnCheckedChangeListener toggleChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Turning the eraser on forces drawing mode with tool 6. Turning it off follows the
			// writing toggle's state, resetting to tool 0 only if that state is drawing mode.
			switch (buttonView.getId()) {
			case R.id.paint_eraser:
				if (isChecked) {
					editMode = true;
					setCurPaintTool(6);
					editParent.removeAllViews();
				}else {
					editMode = penWriting.isChecked();
					if(editMode) {
						setCurPaintTool(0);
					}
				}
				break;
			case R.id.paint_writing:
				// Switching the writing toggle always clears the eraser and resets to tool 0;
				// drawing mode shows the pen-size picker and text mode shows the font-size picker.
				eraseButton.setChecked(false);
				setCurPaintTool(0);
				if (isChecked) {
					editMode = true;
					editParent.removeAllViews();
					paintSize.setVisibility(View.VISIBLE);
					fontSize.setVisibility(View.GONE);
				}else {
					paintSize.setVisibility(View.GONE);
					fontSize.setVisibility(View.VISIBLE);
					editMode = false;
				}
				break;
			}
		}
	};

	/**
	 * 监听滑动页面的按钮
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.paint_color:
				penColorPopupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			case R.id.paint_size:
				penSizePopupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			case R.id.font_size:
				fontSizePopupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			case R.id.paint_clear:
				clearScreen();
				break;
			case R.id.paint_undo:
				setBackButton();
				break;
			case R.id.save:
				// Stops the render loop before saving. On success it returns
				// ANNOTATION_SUCESS_CODE and closes; on failure it resumes drawing and shows a
				// short toast.
				flag = true;
				if(save()) {
					setResult(ANNOTATION_SUCESS_CODE);
					finish();
				}else {
					flag = false;
					Toast.makeText(AnnotationActivity.this, "\u4fdd\u5b58\u5931\u8d25", Toast.LENGTH_SHORT).show();
				}
				break;  
			case R.id.back:
				finish();
				break;
			}
		}
	};
	
	private RadioGroup.OnCheckedChangeListener groupOnChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup arg0, int arg1) {
			// Handles all three pickers by group id. Color and size store both the checked button
			// id and the index, which onCreate restores; font size stores the point size itself
			// (18, 24 or 34).
			if (arg0.getId() == R.id.select_pen_color) {
				int selectColor = 0;
				switch (arg1) {
				case R.id.color_1:
					selectColor = 0;
					setTouchColorPanel(selectColor);
					break;
				case R.id.color_2:
					selectColor = 1;
					setTouchColorPanel(selectColor);
					break;
				case R.id.color_3:
					selectColor = 2;
					setTouchColorPanel(selectColor);
					break;
				case R.id.color_4:
					selectColor = 3;
					setTouchColorPanel(selectColor);
					break;
				case R.id.color_5:
					selectColor = 4;
					setTouchColorPanel(selectColor);
					break;
				case R.id.color_6:
					selectColor = 5;
					setTouchColorPanel(selectColor);
					break;
				}
				preferences.edit().putInt("select_color_btn", arg1).putInt("select_color", selectColor).commit();
			} else if (arg0.getId() == R.id.select_pen_size) {
				int selectSize = 0;
				switch (arg1) {
				case R.id.size_1:
					selectSize = 0;
					setTouchSizePanel(selectSize);
					break;
				case R.id.size_2:
					selectSize = 1;
					setTouchSizePanel(selectSize);
					break;
				case R.id.size_3:
					selectSize = 2;
					setTouchSizePanel(selectSize);
					break;
				case R.id.size_4:
					selectSize = 3;
					setTouchSizePanel(selectSize);
					break;
				case R.id.size_5:
					selectSize = 4;
					setTouchSizePanel(selectSize);
					break;
				case R.id.size_6:
					selectSize = 5;
					setTouchSizePanel(selectSize);
					break;
				}
				preferences.edit().putInt("select_size_btn", arg1).putInt("select_size", selectSize).commit();
			}else if (arg0.getId() == R.id.select_font_size) {
				switch (arg1) {
				case R.id.font_1:
					curfontSize = 18;
					break;
				case R.id.font_2:
					curfontSize = 24;
					break;
				case R.id.font_3:
					curfontSize = 34;
					break;
				}
				preferences.edit().putInt("select_font_btn", arg1).putFloat("font_size", curfontSize).commit();
			}
		}
	};
	
	@SuppressLint("NewApi")
	private void disableAllBottmoButtons() {
		// View.setAlpha exists only from API 11, so older versions are disabled without being
		// dimmed. The save and back buttons are not touched and stay active.
		if(Build.VERSION.SDK_INT>=11) {
			penWriting.setAlpha(.5f);
			paintSize.setAlpha(.5f);
			fontSize.setAlpha(.5f);
			paintColor.setAlpha(.5f);
			eraseButton.setAlpha(.5f);
			paintUndo.setAlpha(.5f);
			paintClear.setAlpha(.5f);
		}
		penWriting.setEnabled(false);
		paintSize.setEnabled(false);
		fontSize.setEnabled(false);
		paintColor.setEnabled(false);
		eraseButton.setEnabled(false);
		paintUndo.setEnabled(false);
		paintClear.setEnabled(false);
	}
	

	@SuppressLint("NewApi")
	private void enableAllBottmoButtons() {
		penWriting.setEnabled(true);
		paintSize.setEnabled(true);
		fontSize.setEnabled(true);
		paintColor.setEnabled(true);
		eraseButton.setEnabled(true);
		paintUndo.setEnabled(true);
		paintClear.setEnabled(true);
		// Re-enables the same seven controls and restores full opacity on API 11 and above.
		if(Build.VERSION.SDK_INT>=11) {			
			penWriting.setAlpha(1f);
			paintSize.setAlpha(1f);
			fontSize.setAlpha(1f);
			paintColor.setAlpha(1f);
			eraseButton.setAlpha(1f);
			paintUndo.setAlpha(1f);
			paintClear.setAlpha(1f);
		}
	}
}
