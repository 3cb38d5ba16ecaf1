/*
 * A finger-drawing view that keeps every finished stroke as a path and its paint, and supports
 * undo, clear and saving a scaled PNG. Touch down, move and up build a smoothed Path. On release
 * the stroke is painted into an off-screen bitmap and appended to a list that belongs to this
 * instance alone. onDraw creates the bitmap blank on its first call, then copies it to the screen
 * with the unfinished stroke drawn on top. Undo and clear redraw the bitmap from the list.
 */
package com.calvivik.pad.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HandWritingView extends View {
	private static final String TAG = "HandWritingView";
	/**
	 * Movement in pixels, on either axis, that a move event needs before it adds a segment.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	/**
	 * Stroke being drawn; null when no finger is down, which onDraw checks.
	 */
	private Path mPath;
	private DrawPath mDrawPath;
	private Paint mPaint;
	private Paint mBitmapPaint;
	/**
	 * Zero until the first onDraw; both zero means the bitmap does not exist yet.
	 */
	private int mWidth;
	private int mHeight;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * Previous accepted point, used as the control point of the next quadratic segment.
	 */
	private float mX, mY;
	private int paintColor;
	private int paintSize;

	/**
	 * Finished strokes, oldest first; undo pops the last one.
	 */
	public List<DrawPath> mPathList;
	private Context mContext;

	public HandWritingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public HandWritingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public HandWritingView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		mPathList = new ArrayList<HandWritingView.DrawPath>();
		paintColor = Color.BLACK;
		paintSize = 5;
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Sizing waits for the first draw, when the view has real dimensions.
		if (mWidth == 0 && mHeight == 0) {
			
			
			Log.i(TAG, "Running onDraw" + "width : " + getWidth() + ",height : " + getHeight());
			mWidth = getWidth();
			mHeight = getHeight();
			mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

			mCanvas = new Canvas(mBitmap);
		}
		canvas.drawColor(0xffaaaaaa);
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		// The unfinished stroke is overlaid here and only written into the bitmap on touch up.
		if (mPath != null) {
			canvas.drawPath(mPath, mPaint);
		}
		
 	}

	private void onTouchStart(float x, float y) {
		// Each stroke gets its own Paint, so later color or size changes do not restyle earlier
		// strokes.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(paintSize);
		mPaint.setColor(paintColor);
		mPath = new Path();
		mDrawPath = new DrawPath();

		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void onTouchMove(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Example: previous (0,0) and new (6,2): dx=6 reaches the tolerance, so the curve uses
			// (0,0) as its control point and ends at (3,1). A move of (2,3) falls under 4 on both
			// axes and is skipped.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	private void onTouchUp(float x, float y) {
		mCanvas.drawPath(mPath, mPaint);
		// A tap without accepted movement gives an empty path, which is painted (as nothing) but
		// not recorded.
		if (!mPath.isEmpty()) {
			mDrawPath.paint = mPaint;
			mDrawPath.path = mPath;
			savePath(mDrawPath);
		}
		// Cleared so onDraw stops drawing the stroke twice.
		mPath = null;
	}

	private void savePath(DrawPath dp) {
		mPathList.add(dp);
	}

	private void deletePath() {

		// Caller must guarantee at least one stroke; revocation checks this.
		mPathList.remove(mPathList.size() - 1);
	}

	public void emptyWall() {
		// When there is nothing to clear, no redraw happens.
		if (mPathList != null && mPathList.size() > 0) {
			mPathList.clear();
			redrawOnBitmap();
		}
	}

	public void setPaintColor(int paintColor) {
		this.paintColor = paintColor;
	}

	/**
	 * Used only by strokes that begin after the call.
	 */
	public void setPaintSize(int paintSize) {
		this.paintSize = paintSize;
	}

	/**
	 * Undo: drops the newest stroke, then redraws the rest.
	 */
	public void revocation() {
		if (mPathList != null && mPathList.size() > 0) {
			deletePath();
			redrawOnBitmap();
		}
	}

	private void redrawOnBitmap() {
		// Replaces the bitmap with a blank one and replays every stored stroke; it relies on
		// onDraw having set the size and mCanvas.
		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		mCanvas.setBitmap(mBitmap);
		for (DrawPath dp : mPathList) {
			mCanvas.drawPath(dp.path, dp.paint);
		}
		invalidate();
	}
	
	/**
	 * Writes the drawing as a PNG under external storage, with a default folder and the base name
	 * "handwrite" when the arguments are null or empty.
	 */
	public File savePicture(String filePath, String fileName) {
		String mFilePath = Environment.getExternalStorageDirectory().toString() + "/";
		if (filePath == null || "".equals(filePath)) {
			mFilePath += "Android/data/com.calvivik.view/image/";
		} else {
			mFilePath += filePath;
		}
		if (fileName == null || "".equals(fileName)) {
			fileName = "handwrite";
		}
		File handWritePicPath = new File(mFilePath);
		if (!handWritePicPath.exists()) {
			handWritePicPath.mkdirs();
		}
		FileOutputStream fos = null;
		try {  
			File file = new File(mFilePath, fileName + ".png");
            fos = new FileOutputStream(file);  
            // The white fill on an RGB_565 bitmap, which has no alpha, turns transparent areas
            // white in the export.
            Bitmap bitmapWithBg = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565); 
            Canvas canvas = new Canvas(bitmapWithBg);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0, 0, null);
            // Scaled to 65 percent; a 1000x500 view becomes 650x325.
            Bitmap zoomedBitmap = zoomBitmap(bitmapWithBg, 0.65f);
            zoomedBitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
            fos.flush();  
            fos.close(); 
            bitmapWithBg.recycle();
            return file;
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        } finally {
            // Closes the stream when an exception skipped the close in the try block.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
		// Null means the file could not be opened or written.
		return null;  
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchStart(x, y);
			invalidate();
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

		// Consuming every event keeps the move and up events of a gesture coming to this view.
		return true;
	}
	
	public static Bitmap zoomBitmap(Bitmap bm,float percent){  
        int width=bm.getWidth();  
        int height=bm.getHeight();  
        Matrix matrix=new Matrix();  

        matrix.postScale(percent, percent);  

        // Filtering is on, smoothing the downscaled image.
        Bitmap newbmp=Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        
        return newbmp;  
    } 

	/**
	 * One recorded stroke: its geometry and the paint it was drawn with.
	 */
	private class DrawPath {
		public Paint paint;
		public Path path;
	}

}
