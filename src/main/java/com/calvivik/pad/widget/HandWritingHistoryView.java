/*
 * A finger-drawing view that keeps every finished stroke as a path and its paint, and can undo the
 * last stroke, clear everything and save a scaled PNG. Touch down, move and up build a smoothed
 * Path. On release the stroke is painted into an off-screen bitmap and appended to mPathList.
 * onDraw creates that bitmap, sized to the view, on its first call, then copies it to the screen
 * and overlays the stroke in progress. Undo and clear rebuild the bitmap from the list, so the
 * list and the bitmap must stay in step.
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

import com.valberen.view.fragment.FlowFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HandWritingHistoryView extends View {
	private static final String TAG = "HandWritingView";
	/**
	 * Minimum movement in pixels, on either axis, before a move event extends the stroke; smaller
	 * jitter is ignored.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	/**
	 * Stroke in progress; null between strokes, which tells onDraw whether there is anything to
	 * overlay.
	 */
	private Path mPath;
	private DrawPath mDrawPath;
	private Paint mPaint;
	private Paint mBitmapPaint;
	/**
	 * Both stay zero until the first onDraw, and that pair of zeros marks the bitmap as not yet
	 * created.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Holds every committed stroke; mCanvas draws into it.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * Last accepted touch point, used as the control point of the next curve segment.
	 */
	private float mX, mY;
	private int paintColor;
	private int paintSize;

	/**
	 * Committed strokes in drawing order; undo removes from the end.
	 */
	public List<DrawPath> mPathList;
	private Context mContext;

	public HandWritingHistoryView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public HandWritingHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public HandWritingHistoryView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		// When FlowFragment holds a list, this view uses that same list object. Strokes added or
		// removed here show up there too, and earlier strokes are replayed on the first draw.
		if (FlowFragment.mPathList != null) {
			mPathList = FlowFragment.mPathList;
		} else {
			mPathList = new ArrayList<HandWritingHistoryView.DrawPath>();
		}

		paintColor = Color.BLACK;
		paintSize = 5;
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// getWidth and getHeight are read here because the view has been laid out by the time it
		// draws, unlike in the constructor.
		if (mWidth == 0 && mHeight == 0) {
			Log.i(TAG, "Running onDraw" + "width : " + getWidth() + ",height : " + getHeight());
			mWidth = getWidth();
			mHeight = getHeight();
			mBitmap = Bitmap.createBitmap(mWidth, mHeight,
					Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);

			for (DrawPath dp : mPathList) {
				mCanvas.drawPath(dp.path, dp.paint);
			}
		}
		canvas.drawColor(0xffaaaaaa);
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		// The live stroke is drawn straight onto the screen and only reaches the bitmap on touch
		// up.
		if (mPath != null) {
			canvas.drawPath(mPath, mPaint);
		}
		
 	}

	private void onTouchStart(float x, float y) {
		// A new Paint per stroke fixes the color and size in force at touch down, so later setter
		// calls leave stored strokes unchanged.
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
			// Example: last point (10,10) and new point (20,14) give dx=10, which is at least 4,
			// so the curve bends at (10,10) and ends at the midpoint (15,12), trailing half a step
			// behind the finger to round corners. A move of (3,2) is dropped and mX/mY keep their
			// old values.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	private void onTouchUp(float x, float y) {
		// The stroke is painted into the bitmap before the emptiness check; an empty path paints
		// nothing.
		mCanvas.drawPath(mPath, mPaint);
		// A tap with no accepted move holds only moveTo, so the path is empty and it gets no undo
		// entry.
		if (!mPath.isEmpty()) {
			mDrawPath.paint = mPaint;
			mDrawPath.path = mPath;
			savePath(mDrawPath);
		}
		// Cleared so onDraw stops overlaying a stroke that is now in the bitmap.
		mPath = null;
	}

	private void savePath(DrawPath dp) {
		mPathList.add(dp);
	}

	private void deletePath() {

		// Removes the newest stroke; the list must not be empty, which revocation checks.
		mPathList.remove(mPathList.size() - 1);
	}

	public void emptyWall() {
		// Does nothing, not even a redraw, when there are no strokes.
		if (mPathList != null && mPathList.size() > 0) {
			mPathList.clear();
			redrawOnBitmap();
		}
	}

	/**
	 * Takes effect from the next stroke, because the paint is built on touch down.
	 */
	public void setPaintColor(int paintColor) {
		this.paintColor = paintColor;
	}

	public void setPaintSize(int paintSize) {
		this.paintSize = paintSize;
	}

	public void revocation() {
		if (mPathList != null && mPathList.size() > 0) {
			deletePath();
			redrawOnBitmap();
		}
	}

	/**
	 * Starts from a new blank bitmap rather than erasing, then replays the remaining strokes in
	 * order. It needs mWidth, mHeight and mCanvas, which are first set in onDraw.
	 */
	private void redrawOnBitmap() {
		mBitmap = Bitmap.createBitmap(mWidth, mHeight,
				Bitmap.Config.ARGB_8888);
		mCanvas.setBitmap(mBitmap);
		for (DrawPath dp : mPathList) {
			mCanvas.drawPath(dp.path, dp.paint);
		}
		invalidate();
	}
	
	public File savePicture(String filePath, String fileName) {
		// The target folder is relative to the external storage root, with a default subfolder
		// when filePath is null or empty.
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
		try {  
			File file = new File(mFilePath, fileName + ".png");
            FileOutputStream fos = new FileOutputStream(file);  
            // RGB_565 has no alpha, so filling it white gives the transparent ink bitmap an opaque
            // background.
            Bitmap bitmapWithBg = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565); 
            Canvas canvas = new Canvas(bitmapWithBg);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0, 0, null);
            // Scaled to 65 percent, so an 800x600 view saves as 520x390.
            Bitmap zoomedBitmap = zoomBitmap(bitmapWithBg, 0.65f);
            // PNG is lossless, so the quality value 50 is ignored.
            zoomedBitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
            fos.flush();  
            fos.close(); 
            bitmapWithBg.recycle();
            return file;
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }
		// Null is returned when the file cannot be opened or written.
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

		// Returns true for every event, so the view keeps receiving the move and up events of the
		// gesture.
		return true;
	}
	
	public static Bitmap zoomBitmap(Bitmap bm,float percent){  
        int width=bm.getWidth();  
        int height=bm.getHeight();  
        Matrix matrix=new Matrix();  

        matrix.postScale(percent, percent);  

        // The final true turns on filtering, which smooths the scaled pixels.
        Bitmap newbmp=Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        
        return newbmp;  
    } 

	/**
	 * Pairs a stroke with its paint; it is public so code outside the view can type a shared list
	 * of strokes.
	 */
	public class DrawPath {
		public Paint paint;
		public Path path;
	}

	public List<DrawPath> getmPathList() {
		return mPathList;
	}

	/**
	 * The bitmap is not rebuilt here; it shows the new list only after the next undo or clear, or
	 * on the first draw.
	 */
	public void setmPathList(List<DrawPath> mPathList) {
		this.mPathList = mPathList;
	}

}
