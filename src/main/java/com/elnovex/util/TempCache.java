/*
 * Keeps one shared offscreen ARGB_8888 bitmap and its Canvas behind soft references, so the
 * garbage collector may reclaim them when memory is short, and prepareTempBitmap then builds them
 * again.
 */
package com.elnovex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.elnovex.utils.latest.Log;

import java.lang.ref.SoftReference;

/**
 * 临时缓存管理
 */
public final class TempCache {
    private SoftReference<Bitmap> mTmpBitmap;
    private SoftReference<Canvas> mTmpCanvas;
    private boolean mPrepareTempBitmapFailed;
    private int mWidth = 0;
    private int mHeight = 0;

    private static TempCache sInstance;

    /**
     * Created on the first call and shared by all later callers.
     */
    public static TempCache getTempCache() {
        if (sInstance == null) {
            sInstance = new TempCache();
        }
        return sInstance;
    }

    /**
     * <p>
     * [目的]获取后台缓存位图的画布<br>
     * 
     * @return 后台缓存位图的画布, 创建失败时为 null
     */
    public final Canvas prepareTempBitmap(int width, int height) {
        Canvas temp = null;
        if (null != mTmpCanvas) {
            // The cached canvas is reused only if the cached size covers the request, so the
            // bitmap may be larger than asked for; a smaller cache or a reclaimed reference leads
            // to a new bitmap of exactly width x height.
            if (mWidth >= width && mHeight >= height) {
                temp = mTmpCanvas.get();
            }
        }

        // After one OutOfMemoryError no bitmap is created and null is returned until resetFlag is
        // called.
        if (temp == null && !mPrepareTempBitmapFailed) {
            try {
                Log.v("Cache", "create new bitmap " + width + " * " + height);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                temp = new Canvas(bitmap);
                mTmpBitmap = new SoftReference<Bitmap>(bitmap);
                mTmpCanvas = new SoftReference<Canvas>(temp);
                mWidth = width;
                mHeight = height;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                mPrepareTempBitmapFailed = true;
            }
        }
        return temp;
    }

    /**
     * 获取后台缓存位图
     */
    public final Bitmap getTempBitmap() {
        return mTmpBitmap != null ? mTmpBitmap.get() : null;
    }

    public final void resetFlag() {
        mPrepareTempBitmapFailed = false;
    }

    public final void dispose() {
        mTmpCanvas = null;
        mTmpBitmap = null;
    }
}
