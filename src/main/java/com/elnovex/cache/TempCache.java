/*
 * Holds one shared scratch bitmap and its canvas behind a lazily created single instance, both
 * kept through soft references so memory pressure can reclaim them. prepareTempBitmap hands back a
 * canvas at least as large as requested, reusing the old one when it is still reachable; callers
 * draw into it and then read the pixels back through getTempBitmap.
 */
package com.elnovex.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.lang.ref.SoftReference;

public final class TempCache {

    private static final String TAG = "TempCache";

    private int mWidth, mHeight;
    private SoftReference<Bitmap> mTmpBitmap;
    private SoftReference<Canvas> mTmpCanvas;
    private boolean mPrepareTempBitmapFailed;

    private static TempCache gInstance = null;

    public static TempCache getTempCache() {
        if (gInstance == null) {
            gInstance = new TempCache();
        }
        return gInstance;
    }

    public Canvas prepareTempBitmap(int width, int height) {
        Canvas canvas = null;
        // A larger existing bitmap serves smaller requests: a cached 800x600 answers a 400x300
        // request without allocating.
        if (mTmpCanvas != null && mWidth >= width && mHeight >= height) {
            canvas = mTmpCanvas.get();
        } 

        // Once an allocation has failed, every later call returns null without retrying until
        // resetFlag clears the flag.
        if (canvas == null && !mPrepareTempBitmapFailed) {
            try {
                Log.v("Cache", "create new bitmap " + width + " * " + height);
                Bitmap bitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);

                mTmpBitmap = new SoftReference<Bitmap>(bitmap);
                mTmpCanvas = new SoftReference<Canvas>(canvas);
                // The recorded size is the size of the bitmap just made, so later reuse checks
                // compare against real pixels.
                mWidth = width;
                mHeight = height;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                mPrepareTempBitmapFailed = true;
            }
        }
        return canvas;
    }

    public Bitmap getTempBitmap() {
        return mTmpBitmap != null ? mTmpBitmap.get() : null;
    }

    public void resetFlag() {
        mPrepareTempBitmapFailed = false;
    }

    public void dispose() {
        mTmpCanvas = null;
        mTmpBitmap = null;
    }

}
