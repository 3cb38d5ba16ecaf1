/*
 * Adds finger handwriting and a double-tap text label on top of a WebView. In writing mode, touch
 * events build one Path per stroke, and onDraw shows it live; when the finger lifts, the stroke is
 * painted into an offscreen bitmap and recorded with its Paint in mPathList. Undo and clear
 * rebuild that bitmap by replaying the list, and savePicture flattens it onto white, scales it and
 * writes a PNG. The bitmap and its canvas are created on the first onDraw in writing mode, so
 * finishing a stroke, undo and saving all depend on that draw having run. With writing mode off,
 * touches and drawing fall through to the plain WebView.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WrittingWebView extends WebView {

    private static final String TAG = "HandWritingView";
   /**接收内容**/
    private String textContent;
    /**自定义画笔**/
    private Paint mPaint;
    /**上下文**/
    private BaseActivity baseActivity;
    /**变量mX:触屏的当前位置的横坐标**/
    private float mX;
    /**变量mY:触屏的当前位置的纵坐标**/
    private float mY;
    /**临界值**/
    private static final float TOUCH_TOLERANCE = 4;
    /**画笔路径**/
    private Path mPath;
    /**画笔路径{@linkplain Path}及路径的画笔**/
    private DrawPath mDrawPath;
    /**
     * Pen colour and width for the next stroke; they take effect at the next ACTION_DOWN, not in
     * the middle of a stroke.
     */
    private int paintColor;
    private int paintSize;
    /**自定义画笔路径集合**/
    public List<DrawPath> mPathList;
    /**画布位图**/
    private Bitmap mBitmap;
    /**画布**/
    private Canvas mCanvas;
    /**画笔**/
    private Paint mBitmapPaint;
    
    /**是否写字**/
    private boolean isWritting = true;
    
    /**
     * Double-tap state: clickCount counts ACTION_DOWN events since the last reset, and the two
     * fields below hold their millisecond times truncated to int.
     */
    private int clickCount;
    private int firstClick;
    private int secondClick;
    
    private InputMethodManager inputManager;
    
    /**
     * Where the typed label is drawn; both set to 0 means no label.
     */
    private float textX,textY;
    /**画布宽度**/
    private int mWidth;
    /**画布高度**/
    private int mHeight;
    

    
    public WrittingWebView(Context mContext) {
        super(mContext);
        baseActivity = (BaseActivity)mContext;
        init();
    }

    public WrittingWebView(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
        baseActivity = (BaseActivity)mContext;
        init();
    }

    public WrittingWebView(Context mContext, AttributeSet attrs, int defStyle) {
        super(mContext, attrs, defStyle);
        baseActivity = (BaseActivity)mContext;
        init();
    }
    
    /**
     * Shared by all three constructors; the default pen is black and 5 pixels wide.
     */
    private void init() {
        inputManager = (InputMethodManager)baseActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        mPathList = new ArrayList<DrawPath>();
        paintColor = Color.BLACK;
        paintSize = 5;
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    /**
     * 绘制当前笔迹路径及双击输入的文字
     * 
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isWritting) {
           
            // The bitmap is sized once, on the first writing-mode draw, and keeps that size
            // afterwards, because mWidth and mHeight are no longer both 0.
            if(mWidth == 0 && mHeight == 0) {
                mWidth = getWidth();
                mHeight = getHeight();
                mBitmap = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888); // 创建一张空白图片
                mCanvas = new Canvas(mBitmap); // 将画布与该图片关连
            }
            // Finished strokes come from the cached bitmap, and the stroke in progress is drawn
            // over it, so a long session does not replay every path on each frame.
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            if(mPath != null) {
                // 实时的显示
                canvas.drawPath(mPath, mPaint);
            }
            // The label is drawn directly on the view canvas, not into mBitmap, so undo and clear
            // leave it alone, and it is absent from savePicture output.
            if(textX != 0 && textY != 0 && textContent != null && !"".equals(textContent)) {
                Paint mTextPaint = new Paint();
                mTextPaint.setColor(Color.RED);
                canvas.drawText(textContent, textX, textY, mTextPaint);
            }
        }
    }

    /**
     * 把一个触摸点当作画笔画出一个路径
     * 
     * @param event
     *            触摸事件 ：ACTION_DOWN：按下 ACTION_MOVE：移动 ACTION_UP：抬起
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isWritting) {
            return super.onTouchEvent(event);
        } else {
            // 获得触屏的位置
            float x = event.getX();
            float y = event.getY();
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchStart(x, y);
                //判断双击
                ++clickCount;
                // Every ACTION_DOWN also starts a stroke, so a double tap records two strokes; a
                // tap with no movement leaves only a moveTo, and onTouchUp does not save it.
                if(clickCount==1){ //如果是第一次点击，记录第一次的点击时间
                    firstClick =(int) System.currentTimeMillis();
                }else if(clickCount==2){ //如果是第二次点击，记录第二次的点击时间
                  secondClick =(int) System.currentTimeMillis();
                     // Taps at 0 ms and 600 ms open the input dialog; taps at 0 ms and 1500 ms
                     // clear the label instead, and the next tap then starts a new pair.
                     if(secondClick - firstClick < 1000){ //如果两次的时间差小于1秒，则双击有效，执行操作
                         textContent = "";
                         //用户输入内容
                         AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                         builder.setTitle("请输入内容:");
                         View writView = LayoutInflater.from(baseActivity).inflate(R.layout.writ_webview_content, null);
                         builder.setView(writView);
                         final EditText writText = (EditText)writView.findViewById(R.id.writ_content);
                         builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hideInput();
                                textContent = writText.getText().toString();
                                if(textContent != null && !"".equals(textContent)) {
                                    invalidate();
                                }
                            }
                         });
                         builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hideInput();
                            }
                         });
                         builder.show();
                         // The position is stored while the dialog is still open, and the label
                         // only appears after the confirm button is pressed with non-empty text.
                         textX = x;
                         textY = y;
                         
                     }else{ //不符合双击条件，清除文字
                         textContent = "";
                         textX = 0;
                         textY = 0;
                     }
                     // Both outcomes reset the counters, so a third quick tap counts as a first
                     // click, not as another double tap.
                     firstClick =0; //恢复初始值
                     clickCount = 0;
                     secondClick = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(x, y);
                invalidate();
                break;
            }
            return true;
        }
    }
    
    /**
     * Uses the window token of the focused view in the activity, so the keyboard opened for the
     * dialog's EditText is dismissed.
     */
    private void hideInput() {
        inputManager.hideSoftInputFromWindow(baseActivity.getCurrentFocus().getWindowToken(), 0);
    }
    
    /**
     * 手指点下屏幕时调用
     * 
     * @param x
     * @param y
     */
    private void onTouchStart(float x, float y) {
        // paintColor and paintSize are read only here, when mPaint is created or they have changed.
        if(mPaint == null || mPaint.getColor() != paintColor || mPaint.getStrokeWidth() != paintSize) {
            // 新建一个画笔
            mPaint = new Paint();
            mPaint.setAntiAlias(true); // 设置抗锯齿
            mPaint.setStyle(Paint.Style.STROKE); // 设置画笔风格
            mPaint.setStrokeJoin(Paint.Join.ROUND); //  设置画笔拐点为圆弧
            mPaint.setStrokeCap(Paint.Cap.ROUND); //  设置笔触为圆
            mPaint.setStrokeWidth(paintSize); // 设置画笔粗细
            mPaint.setColor(paintColor); // 定义画笔的颜色
        }
        // mPath and mDrawPath are created per stroke and released in onTouchUp once the stroke
        // is on the cached bitmap.
        if(mPath == null) {
        // 新建一个路径
            mPath = new Path();
        }
       // After a stroke ends both objects are null again, so each stroke gets its own Path and
       // DrawPath holder, while the Paint is shared until the colour or size changes.
       if(mDrawPath == null) {
          mDrawPath = new DrawPath();
       }
        // 移动到（x, y）
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * 手指在屏幕上滑动时调用
     * 
     * @param x
     * @param y
     */
    private void onTouchMove(float x, float y) {
        // The stroke grows only when the finger moves at least TOUCH_TOLERANCE on one axis. From
        // (10,10) to (20,14), dx is 10, which adds quadTo(10,10,15,12), with the old point as
        // control and the midpoint as end. A move from (10,10) to (13,12) is ignored.
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // 仅当x或y偏移量不小于预先设置的临界值时，才延长路径
        if(dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) { 
            // 贝塞尔曲线方式
            mPath.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2); // 二次贝塞尔曲线
            // 重置坐标
            mX = x;
            mY = y;
        }
    }

    /**
     * 手指离开屏幕的时候调用
     * 
     * @param x
     * @param y
     */
    private void onTouchUp(float x, float y) {
        // 将路径绘制到缓存的位图上
        mCanvas.drawPath(mPath, mPaint);
        // The up coordinates are not added, so the stroke ends at the last midpoint; only paths
        // with at least one curve are kept for undo.
        if(!mPath.isEmpty()) {
            mDrawPath.paint = mPaint;
            mDrawPath.path = mPath;
            savePath(mDrawPath);
        }
        // Clearing these makes onDraw stop drawing a live stroke, which is now part of mBitmap
        // instead.
        mPath = null;
        mDrawPath = null;
    }

    /**
     * Pairs a finished path with the Paint it was drawn with, so a replay keeps each stroke's own
     * colour and width after the pen settings change.
     */
    private class DrawPath {
         /**路径**/
         public Path path;
         /**画笔**/
         public Paint paint;
     }
    
    /**
     * 保存画笔路径
     * 
     * @param drawPath
     */
    private void savePath(DrawPath drawPath) {
        mPathList.add(drawPath);
    }
    
    /**
     * 删除上一次的画笔路径
     */
    private void deletePath() {
        // Removes the most recent stroke; callers check first that the list is not empty.
        mPathList.remove(mPathList.size() - 1);
    }
    
    /**
     * 清空画板
     */
    public void emptyWall() {
        if(mPathList != null && mPathList.size()>0){
            mPathList.clear();
            redrawOnBitmap();
        }
    }

    /**
     * 设置画笔颜色
     * 
     * @param color
     */
    public void setPaintColor(int color) {
        paintColor = color;
    }
    
    /**
     * 设置画笔尺寸
     * 
     * @param size
     */
    public void setPaintSize(int size) {
        paintSize = size;
    }
    
    /**
     * 撤销画板
     * 
     */
    public void revocation() {
        if(mPathList != null && mPathList.size()>0){
            deletePath();
            redrawOnBitmap();
        }
    }

    /**
     * clear画布，并重新绘制path
     */
    private void redrawOnBitmap() {
        // A new blank bitmap replaces the old one, and every remaining stroke is replayed onto it
        // in order, so undo and clear take effect without erasing pixels one by one.
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888); // 创建一张空白图片
        mCanvas.setBitmap(mBitmap);
        for(DrawPath dp:mPathList) {
            mCanvas.drawPath(dp.path, dp.paint);
        }
        invalidate();
    }

    /**
     * 将笔迹保存为白底的png图片
     * @param filePath 相对外部存储根目录的路径，为空时使用默认目录
     * @param fileName 文件名（不含后缀），为空时为handwrite
     * @return File 保存的文件，失败时为null
     */
    public File savePicture(String filePath,String fileName) {
        // With null arguments the file is the external storage root plus
        // Android/data/com.calvivik.view/image/handwrite.png; a given filePath is appended right
        // after the root's slash.
        String finalPath = Environment.getExternalStorageDirectory().toString() + "/";
        if(filePath != null && !"".equals(filePath)) {
            finalPath += filePath;
        } else {
            finalPath += "Android/data/com.calvivik.view/image/" ;
        }
        if(fileName == null || "".equals(fileName)) {
            fileName = "handwrite";
        }
        File handWritePicPath = new File(finalPath);
        if (!handWritePicPath.exists()) {
            handWritePicPath.mkdirs();
        }
        FileOutputStream fileOutputStream;
        try {
            File handFinalPath = new File(finalPath, fileName+".png");
            fileOutputStream = new FileOutputStream(handFinalPath);
            // The strokes sit on transparent pixels, so they are composited onto an opaque white
            // RGB_565 bitmap before encoding.
            Bitmap bitmapWithBg = Bitmap.createBitmap(mWidth, mHeight, Config.RGB_565);  
            Canvas canvasTemp = new Canvas(bitmapWithBg);  
            canvasTemp.drawColor(Color.WHITE);  
            canvasTemp.drawBitmap(mBitmap, 0, 0, null);
            // Scales to 65 percent; a 1000×800 canvas becomes about 650×520. PNG is lossless, so
            // the quality value of 50 has no effect.
            Bitmap bitmap = zoomBitmap(bitmapWithBg,0.65f);
            //通过流的方式保存生成的bitmap
            bitmap.compress(Bitmap.CompressFormat.PNG, 50,
                    fileOutputStream);
            // 刷新此缓冲区的输出流
            fileOutputStream.flush();
            //关闭流
            fileOutputStream.close();
            bitmapWithBg.recycle();
            return handFinalPath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Builds a new bitmap of the whole source, scaled by the same factor on both axes with
     * filtering on.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, float scale) {
        //图片宽度 
        int width = bitmap.getWidth();
        //图片高度 
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        //宽高按同一倍数缩放
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public boolean isWritting() {
        return isWritting;
    }

    /**
     * When this is false, onTouchEvent passes events to WebView and onDraw draws no strokes or
     * label, but the saved strokes and bitmap stay in place.
     */
    public void setWritting(boolean isWritting) {
        this.isWritting = isWritting;
    }

}
