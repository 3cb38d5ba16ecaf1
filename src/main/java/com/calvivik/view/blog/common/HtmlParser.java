/*
 * Shows HTML in a TextView with inline images. parserHtml pulls the body with XmlPullParser and
 * copies its text into a buffer. For each img with a src it appends the three characters "img" and
 * records a drawable under that offset. getImageMessageInfo takes the drawable from a cache
 * folder, or puts a placeholder icon and starts MyAsyncTask to download, scale and cache the
 * image. Both paths post the shared buffer and span map to the static handler, which rebuilds the
 * spannable with image spans and sets it on the TextView.
 */
package com.calvivik.view.blog.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.ApacheUtility;
import com.calvivik.view.AsynImage.util.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("DefaultLocale")
public class HtmlParser
{

    /**
     * A Handler built without a looper binds to the thread that first loads this class. For what
     * 0x100 it rebuilds the whole text from the shared buffer and map, so each arriving image
     * redraws every drawable known so far.
     */
    private static Handler mHandler2 = new Handler()
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0x100:
                    Object[] objects = (Object[]) msg.obj;
                    StringBuilder buf = (StringBuilder) objects[1];
                    Map<Integer, Object> spanMap = (Map<Integer, Object>) objects[0];
                    Map<Integer, String> urlMap = (Map<Integer, String>) objects[2];
                    List<String> imgTypeList = new ArrayList<String>();
                    imgTypeList.clear();
                    final TextView textView = (TextView) objects[3];
                    Context context = (Context) objects[4];
                    final SpannableString spannable = new SpannableString(buf);
                    for (Map.Entry<Integer, Object> entry : spanMap.entrySet())
                    {
                        // A null entry, left by a failed download, fails this check, so its slot
                        // shows the plain letters "img".
                        if (entry.getValue() instanceof Drawable)
                        {
                            Drawable d = (Drawable) entry.getValue();
                            ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
                            int start = entry.getKey();
                            // Each image covers the three placeholder characters from its key: for
                            // text "Hi " and one image, key 3 gives the span 3 to 6. Images align
                            // to the baseline here, while parserHtml uses the bottom.
                            spannable.setSpan(span, start, start + 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new ClickableSpan()
                            {

                                @Override
                                public void onClick(View arg0)
                                {}
                            }, start, start + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                    }
                    textView.setText(spannable);
                    break;
            }
        }
    };

    /**
     * 转化Html 为URLDrawBile显示
     */
    @SuppressLint("ShowToast")
    public static void parserHtml(final String html, final TextView textView, final Context context)
    {
        XmlPullParser parser;
        try
        {
            // Namespace processing is on and the string is read as XML, so HTML that is not
            // well-formed throws and goes straight to the Html.fromHtml fallback.
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(html));

            int eventType = parser.next();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("body"))
                {
                    StringBuilder buf = new StringBuilder();
                    Map<Integer, Object> spanMap = new LinkedHashMap<Integer, Object>();
                    Map<Integer, String> urlMap = new LinkedHashMap<Integer, String>();
                    String imageURL = "";
                    int imgIndex = 0;
                    // The loop ends only at the end tag at body's own depth, so nested closing
                    // tags do not stop it; body's own start tag passes through the switch with no
                    // effect.
                    int bodyDepth = parser.getDepth();
                    while (!(eventType == XmlPullParser.END_TAG && parser.getDepth() == bodyDepth))
                    {
                        switch (eventType)
                        {
                            case XmlPullParser.START_TAG:
                                // 此标签为要获取的信息是一个图片
                                if (parser.getName().equalsIgnoreCase("img"))
                                {
                                    // For every img tag, the whole HTML is re-parsed, and the
                                    // src of the img element at the same position is taken.
                                    Document doc = Jsoup.parse(html);
                                    Elements imgs = doc.body().getElementsByTag("img");
                                    Log.i("xxxx", "size == " + imgs.size());
                                    // When Jsoup finds fewer img elements than the pull parser,
                                    // the extra tags get an empty src and are skipped, though
                                    // imgIndex still advances.
                                    String src = imgIndex < imgs.size() ? imgs.get(imgIndex).attr("src") : "";
                                    imgIndex++;
                                    if (src != null && !src.equals(""))
                                    {
                                        imageURL = src;
                                        Log.i("xxxx", "==src == " + src);
                                        getImageMessageInfo(imageURL, parser, buf, spanMap, urlMap, textView,
                                                context);
                                    }
                                    else
                                    {
                                        Log.i("xxxx", "==src == " + src);
                                    }

                                }

                                break;

                            case XmlPullParser.TEXT:
                                // Only text events add characters, so spanMap offsets count text
                                // and earlier placeholders alone.
                                buf.append(parser.getText());
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }

                    // Same rebuild as the handler, covering images found in the cache or still
                    // showing the placeholder.
                    final SpannableString spannable = new SpannableString(buf);
                    for (Map.Entry<Integer, Object> entry : spanMap.entrySet())
                    {
                        if (entry.getValue() instanceof Drawable)
                        {
                            Drawable d = (Drawable) entry.getValue();
                            ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
                            int start = entry.getKey();
                            spannable.setSpan(span, start, start + 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new ClickableSpan()
                            {

                                @Override
                                public void onClick(View arg0)
                                {}
                            }, start, start + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                    }
                    textView.setText(spannable);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    break;
                }
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e)
        {}
        catch (Exception e)
        {}
        // Runs after the body is handled as well as after any exception, so the spannable just set
        // is replaced by Html.fromHtml of the raw HTML. Image messages, handled when the handler's
        // looper reaches them, put the spannable back.
        textView.setText(Html.fromHtml(html));
        return;
    }

    /**
     * 加载图片，缓存中没有时异步下载
     */
    @SuppressWarnings("unused")
    private static void getImageMessageInfo(String imageURL, XmlPullParser parser, StringBuilder buf,
            Map<Integer, Object> spanMap, Map<Integer, String> urlMap, TextView textView, Context context)
    {
        // The cache name is the part after the last slash, so "a/b/c.png" looks up "c.png"; two
        // URLs ending in the same name share one cache file.
        String src = imageURL;
        Drawable d = context.getResources().getDrawable(R.drawable.icon);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

        // Taken before "img" is appended, so the key is the placeholder's start offset.
        Integer key = buf.length();
        Drawable drawableCache = getImageFromFile(src.substring(src.lastIndexOf("/") + 1));
        if (drawableCache != null)
        {
            spanMap.put(key, drawableCache);
            buf.append("img");
            urlMap.put(key, src);
            Message message = Message.obtain();
            message.what = 0x100;
            message.obj = new Object[] { spanMap, buf, urlMap, textView, context };
            // The handler reads the shared buffer when it runs, by which time parsing may have
            // added more text.
            mHandler2.sendMessage(message);
        }
        else
        {// 异步加载
            spanMap.put(key, d);
            buf.append("img");
            urlMap.put(key, src);

            // MyAsyncTask is an inner class, so this static method needs a new HtmlParser to
            // create it; each missing image starts its own download.
            MyAsyncTask myAsyncTask = new HtmlParser().new MyAsyncTask(buf, spanMap, key, d, urlMap, textView, context);
            myAsyncTask.execute(src);
        }
    }

    private static Drawable getImageFromFile(String fileName)
    {
        Drawable drawable = null;
        try
        {
            // Cached images are scaled to 80 by 80 pixels whatever their shape. For an absent file
            // decodeFile returns null, createScaledBitmap then throws, and the catch turns that
            // into null, meaning not cached.
            Rect mRect = new Rect(0, 0, 80, 80);
            Bitmap bmpOriginal = BitmapFactory.decodeFile(FileManager.getSaveFilePath() + "blogCache/" + fileName);
            Bitmap bmp = Bitmap.createScaledBitmap(bmpOriginal, mRect.right, mRect.bottom, true);
            drawable = new BitmapDrawable(bmp);
            drawable.setBounds(mRect);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            drawable = null;
        }
        return drawable;
    }

    class MyAsyncTask extends AsyncTask<String, Void, Drawable>
    {
        StringBuilder buf;

        Map<Integer, Object> spanMap;

        Map<Integer, String> urlMap;

        Drawable urlDrawable;

        Integer key;
        
        TextView textView;
        
        Context context;

        public MyAsyncTask(StringBuilder buf, Map<Integer, Object> spanMap, Integer key, Drawable d,
                Map<Integer, String> urlMap, TextView textView, Context context)
        {
            this.buf = buf;
            this.spanMap = spanMap;
            urlDrawable = d;
            this.key = key;
            this.urlMap = urlMap;
            this.textView = textView;
            this.context = context;
        }

        @Override
        protected void onPostExecute(Drawable drawable)
        {
            // The placeholder at key is replaced by the result, which is null when the download
            // failed. The shared buffer and map are posted, so the redraw includes every image
            // finished so far.
            spanMap.remove(key);
            spanMap.put(key, drawable);
            Message message = Message.obtain();
            message.what = 0x100;
            message.obj = new Object[] { spanMap, buf, urlMap, textView, context};
            mHandler2.sendMessage(message);
        }

        @Override
        protected Drawable doInBackground(String... params)
        {
            String source = params[0];
            return fetchDrawable(source);
        }

        public Drawable fetchDrawable(String urlString)
        {
            Drawable drawable = null;
            InputStream is = null;
            try
            {
                is = fetch(urlString);
                String fileName = urlString.substring(urlString.lastIndexOf("/") + 1);
                Rect mRect = new Rect(0, 0, 80, 80);
                // The full-size bitmap is what gets saved; the 80 by 80 copy is only for display.
                // A stream that does not decode gives null, so scaling throws, nothing is saved
                // and the result is null.
                Bitmap bmpOriginal = BitmapFactory.decodeStream(is);
                Bitmap bmp = Bitmap.createScaledBitmap(bmpOriginal, mRect.right, mRect.bottom, true);
                drawable = new BitmapDrawable(bmp);
                drawable.setBounds(mRect);
                saveImageToFile(bmpOriginal, fileName);
            }
            catch (Exception e)
            {
                Log.e("xxxx", "", e);
                drawable = null;
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {}
                }
            }
            return drawable;
        }

        private InputStream fetch(String urlString) throws MalformedURLException, IOException
        {
            return ApacheUtility.GetImageByUrl(urlString);
        }
    }

    /**
     * Names ending in ".png", matched case-sensitively, are stored as PNG and all others as JPEG
     * at quality 100, which drops transparency.
     */
    private void saveImageToFile(Bitmap bitmap, String fileName)
    {
        if (bitmap == null)
        {
            return;
        }
        String path = FileManager.getSaveFilePath() + "blogCache/";
        File folderFile = new File(path);
        if (!folderFile.exists())
        {
            folderFile.mkdirs();
        }
        File file = new File(folderFile, fileName);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (fileName.endsWith(".png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        }
        else
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        }
        byte[] b = baos.toByteArray();
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(file, "rw");
            raf.write(b);
            // setLength trims a longer old file to the new size; a 6 KB image written over a 10 KB
            // file would otherwise keep 4 KB of old bytes at the end.
            raf.setLength(b.length);
        }
        catch (Exception e)
        {
            Log.e("xxxx", "", e);
            if (raf != null)
            {
                try
                {
                    raf.close();
                }
                catch (IOException e1)
                {}
                // A partly written cache file is removed, so the image is downloaded again.
                file.delete();
            }
            return;
        }

        try
        {
            baos.close();
            raf.close();
        }
        catch (IOException e)
        {}
    }

}
