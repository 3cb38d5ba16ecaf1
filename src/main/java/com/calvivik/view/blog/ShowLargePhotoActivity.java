/*
 * Shows a list of photos as swipeable full-screen pages, starting at a chosen index. onCreate
 * reads the start index and the photo id list from the intent, then finds the pager and counter
 * label, which initViewPage uses next. initViewPage inflates one page per id. Each page starts its
 * own thread, which loads the image from a local cache file or downloads it to that file, scales
 * it through Bimp and posts the bitmap, or a failure image, back to the UI thread. The page-change
 * listener keeps the "n/total" counter in step with the visible page.
 */
package com.calvivik.view.blog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.ApacheUtility;
import com.calvivik.view.blog.photo.Bimp;
import com.calvivik.view.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShowLargePhotoActivity extends Activity {
    private ArrayList<View> listViews = null;
    private ViewPager pager;
    private MyPageAdapter adapter;
    /**
     * Index of the page last selected, written by the page-change listener.
     */
    private int count;
    /**
     * Zero-based page to show first; 0 when the intent has no "ID" extra.
     */
    private int id;

    /**
     * Photo ids in page order, read from the intent; initViewPage iterates it, so it must be
     * non-null.
     */
    private List<String> list;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blog_show_large_photo);
        Intent intent = getIntent();
        id = intent.getIntExtra("ID", 0);
        list = (List<String>) intent.getSerializableExtra("list");
        initViews();
        initViewPage();
    }

    private void initViewPage() {
        // The counter is set by hand after setCurrentItem so the starting page is labelled at
        // once; with id 2 and five photos the label reads "3/5".
        pager.setOnPageChangeListener(pageChangeListener);
        for (int i = 0; i < list.size(); i++) {
            initListViews(list.get(i));
        }

        adapter = new MyPageAdapter(listViews);
        pager.setAdapter(adapter);
        pager.setCurrentItem(id);
        tvCount.setText((id + 1) + "/" + listViews.size());
    }

    /**
     * Pages are built up front and handed over as a fixed list; the page count is cached in size
     * when the list is given.
     */
    class MyPageAdapter extends PagerAdapter {

        private ArrayList<View> listViews;

        private int size;

        public MyPageAdapter(ArrayList<View> listViews) {
            this.listViews = listViews;
            // A null list counts as zero pages.
            size = listViews == null ? 0 : listViews.size();
        }

        public void setListViews(ArrayList<View> listViews) {
            this.listViews = listViews;
            size = listViews == null ? 0 : listViews.size();
        }

        public int getCount() {
            return size;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every item as changed on a data-set change, so
            // all pages are rebuilt.
            return POSITION_NONE;
        }

        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(listViews.get(arg1 % size));
        }

        public void finishUpdate(View arg0) {
        }

        /**
         * The view is added at child index 0; any exception from addView is ignored, and the view
         * is still returned as the page key.
         */
        public Object instantiateItem(View arg0, int arg1) {
            try {
                ((ViewPager) arg0).addView(listViews.get(arg1 % size), 0);

            } catch (Exception e) {
            }
            return listViews.get(arg1 % size);
        }

        public boolean isViewFromObject(View arg0, Object arg1) {
            // The page key is the view itself, so an identity check is enough.
            return arg0 == arg1;
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageSelected(int arg0) {
            count = arg0;
            tvCount.setText((arg0 + 1) + "/" + listViews.size());
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private TextView tvCount;

    private void initViews() {
        tvCount = (TextView) findViewById(R.id.tv_count);
        pager = (ViewPager) findViewById(R.id.viewpager);
    }

    /**
     * The page is added to listViews right away, while its image loads in the background; until
     * then only the progress bar shows.
     */
    private void initListViews(String photoId) {
        if (listViews == null) {
            listViews = new ArrayList<View>();
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.blog_show_large_photo_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // String.replace swaps every "client" in the server address for "downloadpic"; the photo
        // id and thumbnail flag go into the query string.
        String path = Constants.serverAdd.replace("client", "downloadpic");
        String url = path + "?url=/weaver/weaver.file.FileDownload?fileid=" + photoId
                + "&thumbnail=1";
        // The cache name depends only on the id, so the same photo always maps to "blog_<id>.jpg".
        downLoadPhoto(url, "blog_" + photoId + ".jpg", imageView, progressBar);

        listViews.add(view);
    }

    private void downLoadPhoto(final String url, final String fileName, final ImageView imageView,
            final ProgressBar progressBar) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File f = null;
                InputStream is = null;
                try {
                    File dir = new File(getFilePath());
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    f = new File(dir, fileName);
                    // A cached file is reused with no network call; if it fails to decode, bm is
                    // null and the failure image is shown.
                    if (f.exists()) {
                        Bitmap bm = Bimp.revitionImageSize(f.getAbsolutePath());
                        runOnUiThread(imageView, progressBar, bm);
                        return;
                    }

                    is = ApacheUtility.GetImageByUrl(url);
                    // A null stream means the download failed; any file of that name is removed
                    // and the failure image shown.
                    if (is == null) {
                        if (f.isFile()) {
                            f.delete();
                        }

                        runOnUiThread(imageView, progressBar, null);
                        return;
                    }

                    // The stream is copied in 4 KB chunks; the finally block closes the output
                    // even if a read or write throws.
                    OutputStream os = new FileOutputStream(f);
                    try {
                        int length = -1;
                        int size = 4 * 1024;
                        byte[] buf = new byte[size];

                        while ((length = is.read(buf, 0, size)) != -1) {
                            os.write(buf, 0, length);
                        }
                    } finally {
                        os.close();
                    }
                    // A file that fails to decode is deleted, so the next opening downloads it
                    // again instead of reusing a bad cache entry.
                    Bitmap bm = Bimp.revitionImageSize(f.getAbsolutePath());
                    if (bm == null) {
                        if (f != null && f.isFile()) {
                            f.delete();
                        }
                    }

                    runOnUiThread(imageView, progressBar, bm);
                } catch (Exception e) {
                    // Any exception removes the partial file and shows the failure image.
                    if (f != null && f.isFile()) {
                        f.delete();
                    }

                    runOnUiThread(imageView, progressBar, null);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Overload of Activity.runOnUiThread that posts the result to the UI thread; a null bitmap
     * shows the failure drawable, and the progress bar is hidden in both cases.
     */
    private void runOnUiThread(final ImageView imageView, final ProgressBar progressBar,
            final Bitmap bm) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bm != null) {
                    imageView.setImageBitmap(bm);
                } else {
                    imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                            R.drawable.blog_photo_failure));
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @SuppressLint("SdCardPath")
    private String getFilePath() {
        String filePath = getFilesDir() + "/blog/photo";
        File file = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            file = Environment.getExternalStorageDirectory();
        }

        String fileName = file != null ? file.toString() : null;
        if (fileName != null) {
            filePath = file.toString()
                    + "/Android/data/com.calvivik.view/blog/photo";
        }

        return filePath;
    }

}
