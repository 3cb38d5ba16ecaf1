/*
 * Loads a bitmap for a URL through three tiers and calls back as soon as one of them yields it: an
 * in-memory map of soft references keyed by URL, then a JPEG file on disk named from the photo id,
 * and finally a download run as a task through ThreadPoolUtils. The single shared instance owns
 * the map, and every get, put and remove on it is synchronized on the map itself, since the
 * download task writes to it too. A file that fails to decode is deleted, so the next request
 * downloads it again. ImageCallBack receives either the bitmap or an error, each with the caller's
 * view and progress bar.
 */
package com.calvivik.view.blog.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.calvivik.view.AsynImage.ApacheUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class AsyncBitmapLoader {
    private HashMap<String, SoftReference<Bitmap>> imageCache = null;
    private Context context;

    /**
     * Created on the first getInstance call; the Context passed then is kept in this static field,
     * and contexts passed in later calls are ignored.
     */
    private static AsyncBitmapLoader instance;

    private AsyncBitmapLoader(Context context) {
        this.context = context;
        imageCache = new HashMap<String, SoftReference<Bitmap>>();
    }

    public static AsyncBitmapLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AsyncBitmapLoader(context);
        }
        return instance;
    }

    public void loadBitmap(final String url, final String photoId, final View imageView, final ProgressBar progressBar, ImageCallBack imageCallBack) {

        // A URL with no entry falls straight through to the disk check.
        SoftReference<Bitmap> softReference = null;
        if (imageCache != null) {
            synchronized (imageCache) {
                softReference = imageCache.get(url);
            }
        }
        // If the garbage collector has cleared the soft reference, the dead entry is removed and
        // the lookup goes on to disk.
        if (softReference != null) {
            Bitmap bitmap = softReference.get();

            if (bitmap != null) {
                if (imageCallBack != null) {
                    imageCallBack.imageLoad(bitmap, imageView, progressBar);
                }
                return;
            } else {
                synchronized (imageCache) {
                    imageCache.remove(url);
                }
            }
        }
        final File fileDir = new File(getFilePath());
        // The disk name depends only on photoId, while the memory key is the URL: photoId "42"
        // gives "blog_42.jpg", so two URLs with the same photo id share one file.
        final String fileName = "blog_" + photoId + ".jpg";

        if (fileDir.exists()) {
            File exitFile = new File(fileDir, fileName);
            if (exitFile.exists()) {
                try {

                    // A null result or an IOException means the cached file is unusable, so it is
                    // deleted and the method goes on to download.
                    Bitmap bitmap = Bimp.revitionImageSize(exitFile.getAbsolutePath());
                    if (bitmap != null) {
                        synchronized (imageCache) {
                            imageCache.put(url, new SoftReference<Bitmap>(bitmap));
                        }

                        if (imageCallBack != null) {
                            imageCallBack.imageLoad(bitmap, imageView, progressBar);
                        }
                        return;
                    } else {
                        if (exitFile != null && exitFile.isFile()) {
                            exitFile.delete();
                        }
                    }
                } catch (IOException e) {
                    if (exitFile != null && exitFile.isFile()) {
                        exitFile.delete();
                    }
                }
            }
        }

        // The progress bar is shown only when neither memory nor disk had the image; hiding it is
        // left to the callback, which receives the bar.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // On the memory and disk paths the callback runs on the calling thread before loadBitmap
        // returns; on this path it runs later, from the task.
        ThreadPoolUtils.execute(new MyRunnable(context, url, fileName, imageView, progressBar, imageCallBack));
    }

    /**
     * Downloads one image to its disk file, decodes it from there, caches it under the URL and
     * reports through imageLoad or imageLoadError.
     */
    private class MyRunnable implements Runnable {
        private Context context;
        private String url;
        private String fileName;
        private View imageView;
        private ProgressBar progressBar;
        private ImageCallBack imageCallBack;

        public MyRunnable(Context context, String url, String fileName, View imageView, ProgressBar progressBar, ImageCallBack imageCallBack) {
            this.context = context;
            this.fileName = fileName;
            this.url = url;
            this.imageView = imageView;
            this.progressBar = progressBar;
            this.imageCallBack = imageCallBack;
        }

        @Override
        public void run() {
            File file = null;
            InputStream is = null;
            try {
                // Creates the directory if it is missing; a failure here reports an error before
                // any network access.
                try {
                    File fileDir = new File(getFilePath());
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                    file = new File(fileDir, fileName);
                } catch (Exception ex) {
                    if (file != null && file.isFile()) {
                        file.delete();
                    }
                    if (imageCallBack != null) {
                        imageCallBack.imageLoadError(imageView, progressBar);
                    }
                    return;
                }
                try {
                    is = ApacheUtility.GetImageByUrl(url);

                    // A null stream from ApacheUtility is treated as a failed download.
                    if (is == null) {
                        if (file.isFile()) {
                            file.delete();
                        }
                        if (imageCallBack != null) {
                            imageCallBack.imageLoadError(imageView, progressBar);
                        }
                        return;
                    }
                    // The whole response is copied to disk in 4096-byte chunks before decoding, so
                    // the bitmap is read back from the file rather than from the stream.
                    OutputStream os = new FileOutputStream(file);
                    try {
                        int bytesRead = 0;
                        byte[] buffer = new byte[4096];
                        while ((bytesRead = is.read(buffer, 0, 4096)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        os.close();
                    }

                    Bitmap bitmap = Bimp.revitionImageSize(file.getAbsolutePath());

                    if (bitmap == null) {
                        if (file != null && file.isFile()) {
                            file.delete();
                        }
                        if (imageCallBack != null) {
                            imageCallBack.imageLoadError(imageView, progressBar);
                        }
                    } else {
                        synchronized (imageCache) {
                            imageCache.put(url, new SoftReference<Bitmap>(bitmap));
                        }
                        if (imageCallBack != null) {
                            imageCallBack.imageLoad(bitmap, imageView, progressBar);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while downloading, writing or decoding removes the partly
                    // written file, so a later call will not take it for a cached copy, and then
                    // reports an error.
                    if (file != null && file.isFile()) {
                        file.delete();
                    }
                    if (imageCallBack != null) {
                        imageCallBack.imageLoadError(imageView, progressBar);
                    }
                }
            } finally {
                // The input stream is closed on every path, including the early returns above; the
                // output stream is closed by its own finally.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Uses external storage when its state is MEDIA_MOUNTED, giving <external
     * root>/Android/data/com.calvivik.view/blog/photo; otherwise it falls back to blog/photo under
     * the app's internal files directory. Both loadBitmap and the task call it, so the two can
     * pick different directories if storage is mounted or unmounted in between.
     */
    @SuppressLint("SdCardPath")
    private String getFilePath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        String file = sdDir != null ? sdDir.toString() : null;
        if (file == null) {
            file = new File(context.getFilesDir(), "blog/photo").getAbsolutePath();
        } else {
            file = file + "/Android/data/com.calvivik.view/blog/photo";
        }

        return file;
    }

    /**
     * Both imageView and progressBar are passed through unchanged from loadBitmap, so the
     * implementation decides what to do with them.
     */
    public interface ImageCallBack {
        public void imageLoad(Bitmap bitmap, View imageView, ProgressBar progressBar);

        public void imageLoadError(View imageView, ProgressBar progressBar);
    }
}
