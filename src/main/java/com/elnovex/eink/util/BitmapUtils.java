/*
 * Resizes Android bitmaps by drawing them onto a new bitmap of the target size with anti-aliasing
 * and bitmap filtering. It also writes a bitmap to a file as PNG and recycles bitmaps. Both scale
 * overloads return the input bitmap itself, not a copy, when there is nothing to do. A caller
 * should check for that before recycling both the source and the result.
 */
package com.elnovex.eink.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtils {
    private static final float ROUNDING = 0.5f;
    private static final int IMAGE_COMPRESS = 90;
    
    public static Bitmap scale(Bitmap bitmap, float scale) { 
    	if (bitmap == null) {
    		return null;
    	}
    	
    	if (scale == 1.0f) {
    		return bitmap;
    	}
    	
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        
        float scaledWidth = srcWidth * scale;
        float scaledHeight = srcHeight * scale;
        
        // Adding 0.5 before truncating rounds to the nearest pixel: 101 px at scale 0.5 is 50.5,
        // which becomes 51.
        int srcResultWidth = (int)(scaledWidth + ROUNDING);
        int srcResultHeight = (int)(scaledHeight + ROUNDING);
        
        final Bitmap.Config config = bitmap.getConfig();
        Bitmap result = Bitmap.createBitmap(srcResultWidth, srcResultHeight, config);
        Canvas canvas = new Canvas(result);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // The draw filter clears no flags and turns on anti-aliasing and bitmap filtering for
        // every draw on this canvas, so the resized image is smoothed rather than
        // nearest-neighbour sampled.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Rect src = new Rect(0, 0, srcWidth, srcHeight);
        Rect dst = new Rect(0, 0, srcResultWidth, srcResultHeight);
        canvas.drawBitmap(bitmap, src, dst, mPaint);
        
        return result;
    }
    
    public static Bitmap scale(Bitmap bitmap, int srcResultWidth, int srcResultHeight) {
    	if (bitmap == null) {
    		return null;
    	}
    	
    	// A non-positive width or height leaves the bitmap unchanged; otherwise the source is
    	// stretched to exactly the given size, without keeping its aspect ratio.
    	if (srcResultWidth <= 0 || srcResultHeight <= 0) {
    		return bitmap;
    	}
    	
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        final Bitmap.Config config = bitmap.getConfig();
        Bitmap result = Bitmap.createBitmap(srcResultWidth, srcResultHeight, config);
        Canvas canvas = new Canvas(result);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Rect src = new Rect(0, 0, srcWidth, srcHeight);
        Rect dst = new Rect(0, 0, srcResultWidth, srcResultHeight);
        canvas.drawBitmap(bitmap, src, dst, mPaint);
        
        return result;
    }
    
    public static boolean exportBitmap(Bitmap bitmap, String path) {
        boolean isSaveSuccess = true;
        File exportFile = new File(path);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(exportFile);
            // PNG is lossless, so Android ignores the quality value here; the result is compress's
            // own success flag.
            isSaveSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, IMAGE_COMPRESS, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            isSaveSuccess = false;
            e.printStackTrace();
        } finally {
            // Closing again in finally is harmless after the close above, and it releases the
            // stream when an exception left the try block early.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSaveSuccess;
    }
    
    public static void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
        // Garbage collection is requested even when nothing was recycled, including for a null
        // bitmap.
        System.gc();
    }
}
