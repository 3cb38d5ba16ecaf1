/*
 * Lets the user mark up an image file: the image is decoded, scaled to screen width and drawn on a
 * SurfaceView that a background thread repaints every 50 ms. Strokes, shapes and text are kept as
 * Action objects in bitmap coordinates and painted over the image. A floating dot view, attached
 * through the WindowManager, switches between a reading mode and an editing mode. In reading mode
 * one or two fingers pan and zoom a shared Matrix; in editing mode touches create actions. Pen
 * color, pen size and font size are chosen in popup radio groups and stored in SharedPreferences.
 * Saving renders the image and its actions at the initial scale and writes them as a PNG over the
 * source path, then finishes with a result code.
 */
package com.calvivik.pad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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

import com.calvivik.pad.widget.TouchDotView;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Runnable supplies the repaint loop started in surfaceCreated. SurfaceHolder.Callback starts that
 * loop when the surface exists and stops it when the surface goes away.
 */
public class AnnotationActivity extends Activity implements Runnable,
        SurfaceHolder.Callback {

    /**
     * Passed to setResult after save() succeeds, just before finish().
     */
    public static final int ANNOTATION_SUCESS_CODE = 1001;
    public static final int ANNOTATION_FAILT_CODE = 1002;
    /**
     * Built once when the class loads, from the external storage directory and a timestamped name.
     * onCreate replaces it with the "path" extra when one is given. Because the field is static, a
     * replaced value stays in place for later instances in the same process.
     */
    public static String PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath()
            + "/Android/data/com.calvivik.view/image/"
            + AnnotationActivity.getFileName();
    private RadioGroup colorGroup;
    private RadioGroup sizeGroup;
    /**
     * Position and window flags of the floating dot; filled by setupLayoutParams and rewritten on
     * each drag in onScrollTo.
     */
    private WindowManager.LayoutParams mTouchDotParams = null;
    private WindowManager mWindowManager = null;
    private TouchDotView mTouchDotView = null;

    private Matrix toSaveMatrix = new Matrix(); // 保存时候的matrix 不受touch改变的影响
    private Matrix matrix = new Matrix(); // 手指触摸的matrix
    private Matrix savedMatrix = new Matrix(); // 缩放、拖动暂存的matix
    /**
     * start holds the first finger's down position, which drag moves are measured from; mid holds
     * the pinch center used as the scale pivot.
     */
    PointF start = new PointF();
    PointF mid = new PointF();
    PointF end = new PointF();
    /**
     * Gesture state for reading mode: ACTION_DOWN sets DRAG, a second finger sets ZOOM, and any
     * finger lifting resets it to NONE.
     */
    int mode = 0;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Finger distance at pinch start. ZOOM is entered only when this exceeds 10 px, so the ratio
     * newDist / oldDist never divides by a near-zero value.
     */
    float oldDist = 1f;
    float minScaleR;
    static final float MAX_SCALE = 4.0f;
    /**
     * Ratio of the current pinch distance to oldDist, applied on top of savedMatrix. When the
     * pinch ends it is multiplied into touchScalse.
     */
    float newScale = 1f;
    /**
     * Screen-to-bitmap divisor for touch points. For example, with a 720 px wide bitmap on a 1080
     * px screen it starts at 1.5, so a touch 150 px right of the image edge maps to bitmap x 100.
     */
    float touchScalse = 1f;// 当前的缩放比
    float firstScale = 1f;// 初始化的缩放比
    /**
     * While true, run() skips drawing; clearScreen and the save click set it so the list and
     * surface are not painted mid-change.
     */
    boolean flag;

    private Paint mPaint = null;
    /**
     * Screen-space bounds of the image under the current matrix. They feed the hit test in
     * testTouchMainPallent and the offsets in getRealX and getRealY, and are refreshed by
     * getLeftTopPosition after each reading-mode gesture.
     */
    private float bgBitmap_left = 0;
    private float bgBitmap_top = 0;
    private float bgBitmap_right = 0;
    private float bgBitmap_bottom = 0;
    private float deltaX = 0, deltaY = 0;

    /**
     * Defaults only; init overwrites both with the decoded bitmap's real size.
     */
    private int bgBitmapHeight = 285;
    private int bgBitmapWidth = 223;

    /**
     * Selects the Action subclass in setCurAction; setCurPaintTool keeps it within 0..6.
     */
    private int currentPaintTool = 0;
    private int currentColor = Color.BLACK;
    private int currentSize = 1;
    /**
     * Index of the last committed action, or -1 when there is none. Drawing paints entries
     * 0..currentPaintIndex, undo removes the entry at this index, and clearSpareAction drops
     * anything beyond it.
     */
    private int currentPaintIndex = -1;

    /**
     * Committed actions in drawing order; curAction is the stroke in progress, drawn each frame
     * but not in the list until the finger lifts.
     */
    private ArrayList<Action> actionList = null;
    private Action curAction = null;

    /**
     * Condition of the repaint loop in run(); surfaceDestroyed sets it false so the thread exits
     * after its current pass.
     */
    boolean mLoop = true;
    private SurfaceHolder mSurfaceHolder = null;
    private Bitmap bgBitmap = null;
    private Bitmap newbit = null;
    private SurfaceView paletteView = null;
    /**
     * True means reading mode (pan and zoom), false means editing mode. A single tap on the
     * floating dot flips it. It starts true, matching the disabled toolbar set in onCreate.
     */
    private boolean isParentControl = true;

    private LinearLayout toolLayout;

    private TextView paintSize;
    private TextView paintUndo;
    private TextView paintClear;
    private TextView paintColor;
    private ToggleButton penWriting;
    private TextView fontSize;

    private View penColorButton;
    private PopupWindow penColorPopupWindow;

    private View penSizeButton;
    private PopupWindow penSizePopupWindow;

    private View fontSizeButton;
    private PopupWindow fontSizePopupWindow;

    private ToggleButton eraseButton;
    private SharedPreferences preferences;
    private TextView titleTextView;
    private RadioGroup fontGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_comment_layout);
        mTouchDotParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // Must run after mTouchDotParams is created on the line above, since it fills that object.
        setupLayoutParams();

        // Holds the checked radio ids and the matching color, size and font values, so the pickers
        // reopen with the last choice.
        preferences = getSharedPreferences("pen_size_color", MODE_PRIVATE);

        paletteView = (SurfaceView) findViewById(R.id.palette);
        paletteView.setFocusable(true);
        paletteView.setFocusableInTouchMode(true);
        paletteView.setOnTouchListener(onTouchListener);

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        // 初始化颜色选择窗口
        penColorButton = inflater.inflate(R.layout.pen_color_popu, null);
        // Full-screen popup whose root view dismisses it on click, so a tap anywhere outside the
        // radio buttons closes it.
        penColorPopupWindow = new PopupWindow(penColorButton,
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        penColorPopupWindow.setFocusable(true);
        penColorPopupWindow.setOutsideTouchable(true);
        penColorPopupWindow.update();
        // A background drawable is needed for PopupWindow to react to outside touches on older
        // platform versions.
        penColorPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        penColorButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                penColorPopupWindow.dismiss();

            }
        });
        colorGroup = (RadioGroup) penColorButton
                .findViewById(R.id.select_pen_color);
        // The saved radio id is checked before the listener is attached below, so restoring it
        // does not write back to preferences. The color itself is applied directly from the stored
        // index.
        colorGroup.check(preferences.getInt("select_color_btn",
                R.id.color_1));
        setTouchColorPanel(preferences.getInt("select_color", 0));

        colorGroup.setOnCheckedChangeListener(groupOnChangeListener);

        // 初始化字体大小选择窗口
        fontSizeButton = inflater.inflate(R.layout.font_size_popu, null);
        fontSizePopupWindow = new PopupWindow(fontSizeButton,
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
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
        fontGroup = (RadioGroup) fontSizeButton
                .findViewById(R.id.select_font_size);
        fontGroup.check(preferences.getInt("select_font_btn",
                R.id.font_1));
        // Defaults to 14 until a font button has been chosen; the font listener stores 18, 24 or
        // 34.
        curfontSize =  preferences.getFloat("font_size", 14f);

        fontGroup.setOnCheckedChangeListener(groupOnChangeListener);
        
        // 初始化笔刷大小选择窗口
        penSizeButton = inflater.inflate(R.layout.pen_size_popu, null);
        penSizePopupWindow = new PopupWindow(penSizeButton,
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        penSizePopupWindow.setFocusable(true);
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
        sizeGroup.check(preferences.getInt("select_size_btn",
                R.id.size_1));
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
        // The activity opens in reading mode, so the editing tools start greyed out until the dot
        // is tapped.
        disableAllBottmoButtons();

        // The extra must be applied before init(), which decodes the bitmap from PATH.
        String path = getIntent().getStringExtra("path");
        if (path != null && !"".equals(path)) {
            PATH = path;
        }
        init();

    }

    /**
     * 初始化相关变量
     */
    private void init() {
        mPaint = new Paint();
        actionList = new ArrayList<Action>();

        mSurfaceHolder = paletteView.getHolder();
        mSurfaceHolder.addCallback(this);
        mLoop = true;

        ScreenInfo screenInfo = new ScreenInfo(this);
        // The scale is derived from this bitmap's width, so the file at PATH has to decode here.
        bgBitmap = BitmapFactory.decodeFile(PATH);

        bgBitmapWidth = bgBitmap.getWidth();
        bgBitmapHeight = bgBitmap.getHeight();

        // Fits the image to screen width. For example, a 1080 px screen and a 720x960 bitmap give
        // scale 1.5 and a bottom bound of 1440.
        touchScalse = screenInfo.getWidthPixels() * 1.0f / bgBitmap.getWidth();
        firstScale = touchScalse;
        matrix.setScale(touchScalse, touchScalse);
        // Snapshot of the fit-width matrix used by save, so the output size does not depend on
        // later pan or zoom.
        toSaveMatrix.set(matrix);

        // Initial bounds for the hit test before any gesture has run getLeftTopPosition; left and
        // top stay 0.
        bgBitmap_right = screenInfo.getWidthPixels();
        bgBitmap_bottom = touchScalse * bgBitmapHeight;
    }

    /**
     * 设置画笔悬浮布局
     */
    private void setupLayoutParams() {
        // Overlay window that neither takes focus nor blocks touches outside its own area, so the
        // activity below still receives touches.
        mTouchDotParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        mTouchDotParams.format = PixelFormat.RGBA_8888;
        mTouchDotParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mTouchDotParams.gravity = Gravity.LEFT | Gravity.TOP;

        // The icon is decoded only to measure its height, which becomes the dot's starting y, and
        // is recycled right after.
        Bitmap image = BitmapFactory.decodeResource(getResources(),
                R.drawable.icon_fw);
        mTouchDotParams.x = 0;
        mTouchDotParams.y = image.getHeight();
        mTouchDotParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mTouchDotParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        image.recycle();
    }

    /**
     * 画笔悬浮窗口的onResume, 在这里创建悬浮画笔
     */
    @Override
    protected void onResume() {
        // Adds the dot only when none exists. onStop removes it and clears the field, so each
        // return to the foreground creates a fresh one.
        if (mTouchDotView == null) {
            createTouchDotView();
            mWindowManager.addView(mTouchDotView, mTouchDotParams);
        }
        super.onResume();
    }

    /**
     * 画笔悬浮窗口的onStop, 在这里撤销悬浮画笔
     */
    @Override
    protected void onStop() {
        mWindowManager.removeView(mTouchDotView);
        mTouchDotView = null;
        super.onStop();
    }

    /**
     * 创建悬浮触摸笔
     */
    private void createTouchDotView() {
        // Built on the application context and wired to mScrollListener, which moves it and
        // handles its taps.
        mTouchDotView = new TouchDotView(getApplicationContext());
        mTouchDotView.setOnTouchDotViewListener(mScrollListener);
        mTouchDotView.getTouchDotImageView().setAlpha(0xffffffff);
    }

    private final TouchDotView.OnTouchDotViewListener mScrollListener = new TouchDotView.OnTouchDotViewListener() {
        @Override
        public void onTouchUp(View v, int x, int y) {
        }

        @Override
        public void onScrollTo(View v, int x, int y) {
            // Moves the overlay to the coordinates reported by the dot view as it is dragged.
            mTouchDotParams.x = x;
            mTouchDotParams.y = y;
            mWindowManager.updateViewLayout(v, mTouchDotParams);
        }

        @Override
        public void onSingleTap(View view) { //通过单击来控制笔灰化
            // Entering editing mode enables the toolbar. Returning to reading mode greys it out
            // and discards any open text box without committing its text.
            if (isParentControl) { // 画笔模式是父页面触摸
                enableAllBottmoButtons();
                titleTextView.setText("手写模式");
            } else {
                disableAllBottmoButtons();
                titleTextView.setText("阅读模式");
                editParent.removeAllViews();
                inputEditText = null;
            }
            isParentControl = !isParentControl;
        }

        @Override
        public void onLongPress() {
        }

        @Override
        public boolean onDoubleTap() {
            return false;
        }
    };


    /**
     * Maps the bitmap's full rectangle through a copy of the matrix to get its on-screen bounds.
     * For example, scale 1.5 with translation (10, 20) on a 720x960 bitmap gives left 10, top 20,
     * right 1090 and bottom 1460.
     */
    private void getLeftTopPosition() {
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
            // Strict comparisons, so a touch exactly on the image edge counts as outside.
            if (x > bgBitmap_left && y > bgBitmap_top && x < bgBitmap_right && y < bgBitmap_bottom) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Offset from the image's left edge in screen pixels; callers divide by touchScalse to reach
     * bitmap coordinates.
     */
    public float getRealX(float x) {
        return x - bgBitmap_left;
    }

    public float getRealY(float y) {
        return y - bgBitmap_top;
    }

    private OnTouchListener onTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int antion = event.getAction();

            if (isParentControl) { // 父控制
                switch (antion & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Snapshot taken at finger down; each move rebuilds the matrix from it plus
                    // the total offset, instead of adding small per-event deltas.
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    end.set(event.getX(), event.getY());
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        newScale = 1f;
                        mode = ZOOM;

                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:

                    // Bounds are recomputed whenever any finger lifts. After a pinch, the last
                    // ratio is folded into touchScalse; for example, 1.5 pinched to double size
                    // becomes 3.0.
                    getLeftTopPosition();
                    if (mode == ZOOM) {
                        touchScalse *= newScale;
                    }
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        matrix.set(savedMatrix);
                        // Translation is the total offset since ACTION_DOWN, applied to the saved
                        // matrix.
                        matrix.postTranslate(event.getX() - start.x, event.getY()
                                - start.y); // x平移到 dx y平移到 dy
                        deltaX += (event.getX() - start.x);
                        deltaY += (event.getY() - start.y);

                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);

                            // For example, fingers that start 200 px apart and move to 300 px give
                            // newScale 1.5, pivoting on the starting midpoint.
                            newScale = newDist / oldDist;
                            matrix.postScale(newScale, newScale, mid.x, mid.y);

                        }
                    }
                    break;
                default:
                    break;
                }

            } else {
                // Drawing branch. It compares the raw action without masking, so secondary-pointer
                // events fall through and only single-finger strokes are drawn.
                if (editMode) { // 手写模式
                    editParent.removeAllViews();
                    if (antion == MotionEvent.ACTION_CANCEL) {
                        return false;
                    }
                    final float touchX = event.getX();
                    final float touchY = event.getY();
                    // A stroke starts only inside the image. Starting one drops any undone actions
                    // beyond currentPaintIndex, so a new stroke discards the redo tail.
                    if (antion == MotionEvent.ACTION_DOWN && testTouchMainPallent(touchX, touchY)) {// down
                        setCurAction(getRealX(touchX) / touchScalse, getRealY(touchY) / touchScalse);
                        clearSpareAction();
                    }
                    if (antion == MotionEvent.ACTION_MOVE && curAction != null) {// move
                        curAction.move(getRealX(touchX) / touchScalse, getRealY(touchY) / touchScalse);
                    }
                    if (antion == MotionEvent.ACTION_UP) {// up
                        // The list and index change under the same lock run() holds while drawing,
                        // so a frame never sees a half-committed action.
                        synchronized (mSurfaceHolder) {
                            if (curAction != null) {
                                curAction.move(getRealX(touchX) / touchScalse, getRealY(touchY) / touchScalse);
                                actionList.add(curAction);
                                currentPaintIndex++;
                                curAction = null;
                            }
                        }
                    }

                } else { // 输入模式，在屏幕上输入文字
                    if (antion == MotionEvent.ACTION_CANCEL) {
                        return false;
                    }
                    final float touchX = event.getX();
                    final float touchY = event.getY();
                    if (antion == MotionEvent.ACTION_DOWN) {// down
                        if (inputEditText == null && testTouchMainPallent(touchX, touchY)) {
                            inputEditText = new EditText(AnnotationActivity.this);
                            // Box is 180 px wide, placed with margins at the touch point;
                            // editLocation keeps that screen position for conversion at commit
                            // time.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(180,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.leftMargin = (int) touchX;
                            params.topMargin = (int) touchY;
                            inputEditText.setLayoutParams(params);
                            editParent.addView(inputEditText);
                            inputEditText.requestFocus();
                            editLocation[0] = touchX;
                            editLocation[1] = touchY;

                        } else if (inputEditText != null) {
                            String input = inputEditText.getText().toString().trim();
                            hideOrShowSoftInput(false, inputEditText);
                            // Trimmed empty input adds nothing; otherwise a MyText is stored in
                            // bitmap coordinates with the current font size and color.
                            if (input.length() > 0) {
                                Action temp = new MyText(getRealX(editLocation[0]) / touchScalse,
                                        getRealY(editLocation[1]) / touchScalse, curfontSize, currentColor, input);
                                actionList.add(temp);
                                currentPaintIndex++;
                            }
                            editParent.removeAllViews();
                            inputEditText = null;
                        }
                    }
                    // Unlike the other branches, text mode returns false, so the event is not
                    // reported as consumed.
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * Distance between the first two pointers; for example, offsets of 3 and 4 give 5.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Average of the first two pointers' positions, used as the pinch pivot.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public void run() {
        // Repaints about every 50 ms while mLoop is true, holding the holder lock so touch-up and
        // undo changes wait for the frame to finish.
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

    // 画图板绘制函数
    protected void Draw() {
        try {

            // lockCanvas can return null while the surface is unavailable. When a canvas was
            // obtained, the finally block always posts it back.
            Canvas canvas = mSurfaceHolder.lockCanvas();
            if (mSurfaceHolder != null && canvas != null) {
                try {
                    canvas.drawColor(Color.GRAY);
                    drawMainPallent(canvas);
                } finally {
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        // A new thread is started each time the surface is created; surfaceDestroyed ends the
        // previous one through mLoop.
        mLoop = true;
        Thread th = new Thread(this);
        th.start();

    }

    /**
     * Draws the image through the matrix, then paints every action into a transparent layer the
     * size of the bitmap, in bitmap coordinates. That layer is drawn with the same matrix, so
     * annotations stay aligned with the image at any pan or zoom. The layer is recreated and
     * recycled every frame.
     */
    private void drawMainPallent(Canvas canvas) {

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Style.STROKE);
        if (bgBitmap == null) {
            bgBitmap = BitmapFactory.decodeFile(PATH);
        }
        canvas.drawBitmap(bgBitmap, matrix, new Paint());
        newbit = Bitmap.createBitmap(bgBitmapWidth, bgBitmapHeight,
                Bitmap.Config.ARGB_4444);
        Canvas canvasTemp = new Canvas(newbit);
        canvasTemp.drawColor(Color.TRANSPARENT);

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

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        mLoop = false;

    }

    /**
     * Pauses drawing, waits 100 ms for a frame in progress, empties the list and resets the index
     * to -1 so nothing is painted.
     */
    public void clearScreen() {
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
     * Undo: under the draw lock, removes the last committed action. For example, index 2 becomes 1
     * and the entry at 2 is removed. Does nothing when the index is -1.
     */
    public void setBackButton() {
        synchronized (mSurfaceHolder) {
            if (currentPaintIndex >= 0) {
                currentPaintIndex--;
                actionList.remove(currentPaintIndex + 1);
            }
        }
    }

    /**
     * Index 0..5 gives widths 1, 3, 5, 7, 9 and 11 (2 × index + 1); any other index falls back to
     * 1.
     */
    public void setTouchSizePanel(int sizeIndex) {

        switch (sizeIndex) {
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

    /**
     * Indexes 0..5 map to six fixed colors in the order of the popup's radio buttons; any other
     * index gives black.
     */
    public void setTouchColorPanel(int colorIndex) {

        switch (colorIndex) {
        case 0:
            currentColor = 0xfffe0300;
            break;
        case 1:
            currentColor = 0xffffc200;
            break;
        case 2:
            currentColor = 0xfffcff07;
            break;
        case 3:
            currentColor = 0xff08a844;
            break;
        case 4:
            currentColor = 0xff0a5994;
            break;
        case 5:
            currentColor = 0xff000300;
            break;
        default:
            currentColor = Color.BLACK;
            break;
        }
    }

    /**
     * Out-of-range indexes reset to 0, so setCurAction's default branch is never reached through
     * this setter.
     */
    public void setCurPaintTool(int index) {
        if (index < 0 || index > 6) {
            currentPaintTool = 0;
        } else {
            currentPaintTool = index;
        }

    }

    // 设置当前的Action
    public void setCurAction(float eventX, float eventY) {
        switch (currentPaintTool) {
        case 0: // 铅笔
            curAction = new MyPath(eventX, eventY, currentSize, currentColor);
            break;
        case 1: // 线段
            curAction = new MyLine(eventX, eventY, currentSize, currentColor);
            break;
        case 2: // 矩形
            curAction = new MyRect(eventX, eventY, currentSize, currentColor);
            break;
        case 3: // 圆形
            curAction = new MyCircle(eventX, eventY, currentSize, currentColor);
            break;
        case 4: // 实心矩形
            curAction = new MyFillRect(eventX, eventY, currentSize, currentColor);
            break;
        case 5: // 实心圆
            curAction = new MyFillCircle(eventX, eventY, currentSize, currentColor);
            break;
        case 6: // 橡皮擦
            // The eraser always uses width 20, whatever pen size is selected.
            curAction = new MyEraser(eventX, eventY, 20, currentColor);
            break;
        default:
            break;
        }
    }

    /**
     * Same layering as the one-argument version, but with a caller-supplied matrix; the parameter
     * hides the touch matrix field.
     */
    private void drawMainPallent(Canvas canvas, Matrix matrix) {
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Style.STROKE);
        if (bgBitmap == null) {
            bgBitmap = BitmapFactory.decodeFile(PATH);
        }
        canvas.drawBitmap(bgBitmap, matrix, new Paint());
        newbit = Bitmap.createBitmap(bgBitmapWidth, bgBitmapHeight,
                Bitmap.Config.ARGB_4444);
        Canvas canvasTemp = new Canvas(newbit);
        canvasTemp.drawColor(Color.TRANSPARENT);
        for (int i = 0; i <= currentPaintIndex; i++) {

            actionList.get(i).draw(canvasTemp);
        }
        if (curAction != null) {
            curAction.draw(canvasTemp);
        }
        canvas.drawBitmap(newbit, matrix, new Paint());
       
        newbit.recycle();
    }

    public boolean save() {
        try {
            // Gives a frame in progress time to finish after the caller has set flag.
            Thread.sleep(100);
        } catch (Exception e) {

        }
        // Output is the image at its initial fit-width scale; for example, 720x960 at 1.5 becomes
        // 1080x1440, filled white underneath.
        Bitmap nb = Bitmap.createBitmap((int) (bgBitmapWidth * firstScale),
                (int) (bgBitmapHeight * firstScale), Bitmap.Config.ARGB_8888);
        Canvas bitCanvas = new Canvas(nb);
        bitCanvas.drawColor(Color.WHITE);
        drawMainPallent(bitCanvas, toSaveMatrix);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(
                    PATH));
            // PNG is lossless, so the quality argument of 100 has no effect.
            nb.compress(CompressFormat.PNG, 100, out);
            

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Only a failure to open the file returns false; the finally block still recycles the
            // bitmap and closes the stream.
            return false;
        } finally{
            if(nb != null && !nb.isRecycled()){
                nb.recycle();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private void clearSpareAction() {
        // Removes from the end down to currentPaintIndex + 1. For example, size 5 with index 2
        // removes entries 4 and 3.
        for (int i = actionList.size() - 1; i > currentPaintIndex; i--) {
            actionList.remove(i);
        }
    }
    @Override
    protected void onDestroy() {

        // Releases both bitmap buffers and clears the references when the activity is torn down.
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
        if (newbit != null && !newbit.isRecycled()) {
            newbit.recycle();
            newbit = null;
        }

        System.gc();
        super.onDestroy();
    }

    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.paint_clear:
                clearScreen();
                break;
            case R.id.paint_undo:
                setBackButton();
                break;

            case R.id.save:
                // Drawing is halted before saving; if the save fails, drawing resumes and a toast
                // is shown.
                flag = true;
                hideInput();
                if (save()) {
                    setResult(ANNOTATION_SUCESS_CODE);
                    finish();
                } else {
                    flag = false;
                    Toast.makeText(AnnotationActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                }
                break;
            // Leaves without saving and without setting a result code.
            case R.id.back:
                hideInput();
                 finish();
                break;
            case R.id.paint_color: // 颜色选择框
                // All three pickers open at the bottom center of the screen, anchored to the
                // tapped view.
                penColorPopupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;

            case R.id.paint_size: // 笔刷大小选择框
                penSizePopupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.font_size: // 字体大小选择框
                fontSizePopupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            default:
                break;
            }

        }

        // Hides the soft keyboard for the window of the currently focused view.
        private void hideInput() {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);

        }
    };


    /**
     * Name is "review_" plus a 14-digit local timestamp in yyyyMMddHHmmss form plus ".png".
     */
    public static String getFileName() {
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String name = "review_" + dateFormat.format(now) + ".png";
        return name;
    }
    /**
     * True routes edit-mode touches to drawing; false routes them to text boxes. The two toggles
     * set it.
     */
    private boolean editMode = true;
    private EditText inputEditText;
    private LinearLayout editParent;
    /**
     * Screen position of the open text box, converted to bitmap coordinates when its text is
     * committed.
     */
    private float[] editLocation = new float[2];
    private float curfontSize = 14.0f;

    private CompoundButton.OnCheckedChangeListener toggleChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
            switch (toggleButton.getId()) {
            // Turning writing on or off always clears the eraser and resets to the pencil. On
            // means drawing, with the pen size button shown; off means text entry, with the font
            // size button shown.
            case R.id.paint_writing:
                eraseButton.setChecked(false);
                setCurPaintTool(0);
                if (isChecked) {
                    editMode = true;
                    editParent.removeAllViews();
                    paintSize.setVisibility(View.VISIBLE);
                    fontSize.setVisibility(View.GONE);
                } else {
                    paintSize.setVisibility(View.GONE);
                    fontSize.setVisibility(View.VISIBLE);
                    editMode = false;
                }
                break;
            case R.id.paint_eraser:
                // Eraser on forces drawing mode with tool 6. Eraser off returns to the pencil if
                // writing is on, and otherwise to text mode.
                if (isChecked) {
                    editMode = true;
                    setCurPaintTool(6);
                    editParent.removeAllViews();
                } else {
                    editMode = penWriting.isChecked();
                    if (editMode) {
                        setCurPaintTool(0);
                    }
                }
                break;
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener groupOnChangeListener = new RadioGroup.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Each radio id maps to an index, which is applied at once. Both the id and the index
            // are stored: the id restores the checked button and the index restores the value.
            if (group.getId() == R.id.select_pen_color) {
                int selectColor = 0;
                switch (checkedId) {
                case R.id.color_1:
                    setTouchColorPanel(0);
                    selectColor = 0;
                    break;
                case R.id.color_2:
                    setTouchColorPanel(1);
                    selectColor = 1;
                    break;
                case R.id.color_3:
                    setTouchColorPanel(2);
                    selectColor = 2;
                    break;
                case R.id.color_4:
                    setTouchColorPanel(3);
                    selectColor = 3;
                    break;
                case R.id.color_5:
                    setTouchColorPanel(4);
                    selectColor = 4;
                    break;
                case R.id.color_6:
                    setTouchColorPanel(5);
                    selectColor = 5;
                    break;
                default:
                    break;
                }

                preferences.edit().putInt("select_color_btn", checkedId)
                        .putInt("select_color", selectColor).commit();
            }else if (group.getId() == R.id.select_pen_size) {
                int selectSize = 0;
                switch (checkedId) {
                case R.id.size_1:
                    setTouchSizePanel(0);
                    selectSize = 0;
                    break;
                case R.id.size_2:
                    setTouchSizePanel(1);
                    selectSize = 1;
                    break;
                case R.id.size_3:
                    setTouchSizePanel(2);
                    selectSize = 2;
                    break;
                case R.id.size_4:
                    setTouchSizePanel(3);
                    selectSize = 3;
                    break;
                case R.id.size_5:
                    setTouchSizePanel(4);
                    selectSize = 4;
                    break;
                case R.id.size_6:
                    setTouchSizePanel(5);
                    selectSize = 5;
                    break;
                default:
                    break;
                }

                preferences.edit().putInt("select_size_btn", checkedId)
                        .putInt("select_size", selectSize).commit();
            }else if (group.getId() == R.id.select_font_size) {
                // The three font buttons give sizes 18, 24 and 34; the value is stored directly as
                // a float.
                switch (checkedId) {
                case R.id.font_1:
                    curfontSize = 18.0f;
                    break;
                case R.id.font_2:
                    curfontSize = 24.0f;
                    break;
                case R.id.font_3:
                    curfontSize = 34.0f;
                    break;
                default:
                    break;
                }

                preferences.edit().putInt("select_font_btn", checkedId)
                        .putFloat("font_size", curfontSize).commit();
            }

        }
    };

    /**
     * Shows the keyboard for the given field, or hides it using that field's window token.
     */
    protected void hideOrShowSoftInput(boolean isShowSoft, EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isShowSoft) {
            imm.showSoftInput(editText, 0);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
    /**
     * Greys out and disables every editing control for reading mode; the lint suppression covers
     * setAlpha, which needs API 11.
     */
    @SuppressLint("NewApi")
    private void disableAllBottmoButtons() {
        penWriting.setEnabled(false);
        penWriting.setAlpha(0.5f);

        paintSize.setEnabled(false);
        paintSize.setAlpha(0.5f);

        fontSize.setEnabled(false);
        fontSize.setAlpha(0.5f);

        paintColor.setEnabled(false);
        paintColor.setAlpha(0.5f);

        eraseButton.setEnabled(false);
        eraseButton.setAlpha(0.5f);

        paintUndo.setEnabled(false);
        paintUndo.setAlpha(0.5f);

        paintClear.setEnabled(false);
        paintClear.setAlpha(0.5f);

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            penWriting.setAlpha(1.0f);
            paintSize.setAlpha(1.0f);
            fontSize.setAlpha(1.0f);
            paintColor.setAlpha(1.0f);
            eraseButton.setAlpha(1.0f);
            paintUndo.setAlpha(1.0f);
            paintClear.setAlpha(1.0f);
        }
    }

}
