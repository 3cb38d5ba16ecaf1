/*
 * Supplies Drawables for image spans in a note package, whose images are entries under
 * "ink/image/" read through EoxmlReader. setFilePath records the package and lists its image
 * names. loadImage looks for a drawable in a soft-reference cache, then among bitmaps added in
 * memory. Failing both, it starts a background thread to read and decode the entry and returns a
 * placeholder in the meantime. On success the thread caches the drawable and, on the main looper,
 * puts a clone of the span back over the same range. SYNC_SEM guards the soft cache, and each
 * background load runs entirely under it.
 */
package com.elnovex.widget.inkBrowser.gvt.enote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.util.Log;

import com.elnovex.util.eoxml.EoxmlFactory;
import com.elnovex.util.eoxml.EoxmlReader;
import com.elnovex.util.zip.ZipEntry;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

public class ImageProvider
{
    private static final String TAG = "ImageProvider";
    private String mFilePath;
    /**
     * The constructor overwrites this, so getInstance returns the most recently constructed
     * provider, not only one it created itself.
     */
    private static ImageProvider instance;
    /**
     * Image names with the "ink/image/" prefix removed, rebuilt on each setFilePath; addBitmap
     * consults it to refuse names the package already has.
     */
    private ArrayList<String> mImgFileNameList = new ArrayList<String>();
    /**
     * Keyed by image name; the collector may clear these references, and a cleared one just means
     * the image is read from the package again.
     */
    private HashMap<String, SoftReference<Drawable>> mImgRefHash = new HashMap<String, SoftReference<Drawable>>();
    /**
     * Static, so bitmaps added through any instance are shared by all and survive setFilePath;
     * only freeCache empties it.
     */
    private static HashMap<String, Bitmap> mAddBitmapHash = new HashMap<String, Bitmap>();
    /**
     * Lock for mImgRefHash: lookups hold it briefly, while ImgGetThread holds it for its whole
     * read and decode.
     */
    private static final Integer SYNC_SEM = Integer.valueOf(1);
    
    public ImageProvider()
    {
        Log.d(TAG, "initialing.");
        instance = this;
    }
    
    public static ImageProvider getInstance()
    {
        if (null == instance) {
            instance = new ImageProvider();
        }
        return instance;
    }
    
    /**
     * A null path is only logged, leaving the previous path and list in place. Otherwise the list
     * is cleared before reading, so if the package can't be opened the new path is kept with an
     * empty or partial list. Example: entry "ink/image/a.png" is listed as "a.png".
     */
    public void setFilePath(String filePath)
    {
        if (null == filePath) {            
            Log.e(TAG, "[setFilePath] the file Path is null.");
        }
        else {
            this.mFilePath = filePath;
            this.mImgFileNameList.clear();
            EoxmlReader reader = null;
            try {
                reader = EoxmlFactory.getReader(filePath);
                Enumeration<? extends ZipEntry> zipEntryEnum = reader.entries();
                
                while (zipEntryEnum.hasMoreElements()) {
                    ZipEntry entry = zipEntryEnum.nextElement();
                    String entryName = entry.getName(); 
                    if (!entryName.startsWith("ink/image/")) {
                        continue;
                    }
                    this.mImgFileNameList.add(entryName.replaceFirst("ink/image/", ""));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Returns the live list, not a copy, so changes made by callers also change what addBitmap
     * refuses.
     */
    public ArrayList<String> getFileImgList()
    {
        if (null == this.mImgFileNameList) {
            mImgFileNameList = new ArrayList<String>();
        }
        return this.mImgFileNameList;
    }
    
    public String getFilePath()
    {
        return this.mFilePath;
    }
    
    /**
     * A name already in the package is ignored, so package images always win over added ones.
     * Adding an existing added name replaces the bitmap; a null bitmap is only logged.
     */
    public void addBitmap(String name, Bitmap bitmap)
    {
        if (this.mImgFileNameList.contains(name)) {
            return ;
        }
        if (null == bitmap) {
            Log.e(TAG, "[addBitmap] bitmap name " + name + " is null!");
        }
        else {
            this.mAddBitmapHash.put(name, bitmap);
        }
    }
    
    /**
     * Checks added bitmaps first, then the soft cache, and never reads the package. Returns null
     * if neither holds the name, the reference was cleared, or the cached drawable is not a
     * BitmapDrawable.
     */
    public Bitmap getBitmapFromMemory(String imgName)
    {
        Bitmap bitmap = this.mAddBitmapHash.get(imgName);
        SoftReference<Drawable> bitmapRef = null;
        if (bitmap == null) {
            synchronized (SYNC_SEM) {
                bitmapRef = this.mImgRefHash.get(imgName);
            }
            if (bitmapRef == null) {
                bitmap = null;
            }
            else {           
                Drawable drawable = bitmapRef.get();
                if (null == drawable || !(drawable instanceof BitmapDrawable)) {
                    bitmap = null;
                }
                else {
                    bitmap = ((BitmapDrawable)drawable).getBitmap();
                }
            }
        }
    
        return bitmap;
    }
    
    /**
     * Never returns null: every failure path yields a fresh placeholder. A bitmap from the added
     * map is wrapped in a new drawable sized to the span but is not put in the soft cache. Each
     * miss starts its own thread; a later thread for the same name finds the earlier one's cached
     * result under the lock and skips the read.
     */
    public Drawable loadImage(SpanCollection.AbsImageSpan imgSpan)
    {
        Drawable returnDrawable;
        // A blank or whitespace-only path counts as unset.
        if (this.mFilePath == null || this.mFilePath.trim().equals("")) {
            Log.e(TAG, "[loadImage] mFilePath is null");
            returnDrawable = new LoadingDrawable();
        }
        else {
            if (null == imgSpan) {
                Log.e(TAG, "[loadImage] imgSpan is null");
                returnDrawable = new LoadingDrawable();
            }
            else if (null == imgSpan.getName()) {
                Log.e(TAG, "[loadImage] imgSpan.getName() is null");
                returnDrawable = new LoadingDrawable();
            }
            else {
                returnDrawable = null;
                SoftReference<Drawable> drawableRef;
                synchronized (SYNC_SEM) {
                    drawableRef = this.mImgRefHash.get(imgSpan.getName());
                }
                if (drawableRef != null) {
                    returnDrawable = drawableRef.get();
                }
                if (returnDrawable == null) {
                    Bitmap bitmap = this.mAddBitmapHash.get(imgSpan.getName());
                    if (bitmap != null) {
                        returnDrawable = createDrawable(bitmap, imgSpan.getWidth(), imgSpan.getHeight());
                    }
                }
                if (returnDrawable == null) {
                    new ImgGetThread(imgSpan).start();
                    returnDrawable = new LoadingDrawable();
                }
            }
        }
        return returnDrawable;
    }
    
    /**
     * Path and name list are kept, so later loads re-read from the package; added bitmaps are
     * dropped for every instance because that map is static.
     */
    public void freeCache()
    {
        Log.d(TAG, "[freeCache]");
        synchronized (SYNC_SEM) {
            this.mImgRefHash.clear();
        }
        this.mAddBitmapHash.clear();
    }
    
    /**
     * Bounds come from the span's width and height, so the bitmap is scaled to that box when
     * drawn.
     */
    private Drawable createDrawable(Bitmap bitmap, int width, int height)
    {
        final Drawable drawable = new BitmapDrawable(bitmap);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    /**
     * A 40 by 40 placeholder showing a grey outlined box with a red " ? ", used while an image is
     * missing or still loading.
     */
    private class LoadingDrawable
    extends Drawable
{
    private Paint mTextPaint = new Paint();
    private Paint mRectPaint;

    public LoadingDrawable()
    {
        this.mTextPaint.setColor(Color.RED);
        this.mTextPaint.setTextSize(28.0f);
        this.mTextPaint.setStrokeWidth(4.0f);
        this.mRectPaint = new Paint();
        this.mRectPaint.setColor(Color.LTGRAY);
        this.mRectPaint.setStrokeWidth(3.0f);
        this.mRectPaint.setStyle(Paint.Style.STROKE);
        setBounds(0, 0, 40, 40);
    }

    @Override
    public void draw(Canvas c)
    {
        c.drawRect(5.0f, -5.0f, 35.0f, 25.0f, this.mRectPaint);
        c.drawText(" ? ", 6.0f, 22.0f, this.mTextPaint);
    }

    /**
     * Alpha and colour filters are ignored, so the placeholder always draws with its own paints.
     */
    @Override
    public void setAlpha(int alpha)
    {

    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {

    }

    @Override
    public int getOpacity()
    {
        return 0;
    }
}
    
    /**
     * One thread per load request, holding the span that asked so it can be updated once the image
     * is ready.
     */
    private class ImgGetThread
    extends Thread
    {
        private SpanCollection.AbsImageSpan mOriginSpan;

        public ImgGetThread(SpanCollection.AbsImageSpan originSpan)
        {
            this.mOriginSpan = originSpan;
        }

        @Override
        public void run()
        {
            // Holding the lock for the whole run serialises loads, so two threads for the same
            // name can't both decode it; the second still posts its own span update.
            synchronized (SYNC_SEM) {
                EoxmlReader reader = null;
                Drawable drawable = null;
                String imgName = this.mOriginSpan.getName();

                Reference<Drawable> drawableRef = mImgRefHash.get(imgName);
                if (drawableRef != null) {
                    drawable = drawableRef.get();
                }

                if (drawable == null) {
                    
                    try {
                        reader = EoxmlFactory.getReader(mFilePath);
                        Bitmap bitmap = null;
                        // Rebuilds the entry path by putting back the prefix setFilePath strips
                        // from listed names.
                        byte[] bitmapBytes = reader.read("ink/image/" + imgName);
                        if (bitmapBytes != null) {
                            bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                        }

                        if (bitmap != null) {
                            drawable = createDrawable(bitmap, this.mOriginSpan.getWidth(), this.mOriginSpan.getHeight());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // On failure nothing is cached and the span is left alone, so the placeholder
                // stays until loadImage is called again.
                if (drawable == null) {
                    new java.lang.IllegalStateException("ImgGetThread getBitmap in [" + mFilePath + "] is null").printStackTrace();
                } else {

                    mImgRefHash.put(imgName, new SoftReference<Drawable>(drawable));
                    // The editable and its span watchers belong to the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            int start = mOriginSpan.getEditable().getSpanStart(mOriginSpan);
                            int end = mOriginSpan.getEditable().getSpanEnd(mOriginSpan);

                            // A start or end of -1 means the span is no longer attached to the
                            // editable, for example after its text was deleted during the load.
                            if (start != -1 && end != -1) {
                                try {
                                    // Removing the old span before setting the clone leaves only
                                    // one image span over the range.
                                    mOriginSpan.getEditable().removeSpan(mOriginSpan);
                                    mOriginSpan.getEditable().setSpan(mOriginSpan.cloneSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e(TAG, "[ImgGetThread] the originSpan is not here");
                            }
                        }
                    });
                }
            }
        }
    }
}
