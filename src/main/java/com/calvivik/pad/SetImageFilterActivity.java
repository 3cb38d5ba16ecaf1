/*
 * Loads an image from the path passed under IMAGE_PATH_KEY and lets the user apply one of several
 * filters and rotate it in 90-degree steps. On confirm it saves the shown image as a PNG in the
 * cache folder and returns the file's path under the same key with RESULT_OK. Filters run in
 * ProcessImageTask off the UI thread and always start from originalBitmap, so applying a filter
 * discards earlier rotation. Rotation works on the newest of rotateBitmap, filterBitmap and
 * originalBitmap, and the replaced bitmap is recycled at each step. originalBitmap is kept until
 * onDestroy so the unfiltered image can be shown again.
 */
package com.calvivik.pad;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvivik.view.common.ColorToneFilter;
import com.calvivik.view.common.Commfuc;
import com.calvivik.view.common.FileUtils;
import com.calvivik.view.common.Gradient;
import com.calvivik.view.common.IImageFilter;
import com.calvivik.view.common.Image;
import com.calvivik.view.common.PaintBorderFilter;
import com.calvivik.view.common.SceneFilter;
import com.calvivik.view.common.SoftGlowFilter;
import com.calvivik.view.util.ImageUtil;
import com.calvivik.view.util.StringUtil;

public class SetImageFilterActivity extends Activity implements View.OnClickListener {

    public static final int REQUEST_CODE_FILTER_IMAGE = 1001;
    /**
     * Names both the incoming source path extra and the outgoing saved path extra, since confirm
     * writes into the same intent it received.
     */
    public static final String IMAGE_PATH_KEY = "IMAGE_PATH_KEY";
    private Intent intent;
    private View filter1,filter2,filter3,filter4,filter5,filter6;
    private View confirm,cancel,rotateLeft,rotateRight;
    private String originalImagePath;
    private ImageView imageView;
    private Bitmap originalBitmap;
    /**
     * Set only on confirm, from the drawable being shown, and recycled in onDestroy.
     */
    Bitmap bitmap;
    private Bitmap filterBitmap,rotateBitmap;
    /**
     * Last task that reached onPreExecute; onDestroy cancels it and dismisses its dialog.
     */
    private ProcessImageTask runningTask;
    /**
     * Index of the filter last applied successfully. It starts at 0, which is FILTER_TYPE_1, so
     * the first tap on the original-image option does nothing, and each filter button is ignored
     * while its own type is current.
     */
    private int mFilterType = 0;

    /**
     * 原图
     */
    private static final int FILTER_TYPE_1 = 0;
    /**
     * 发光
     */
    private static final int FILTER_TYPE_2 = 1;
    private static final int FILTER_TYPE_3 = 2;
    private static final int FILTER_TYPE_4 = 3;
    private static final int FILTER_TYPE_5 = 4;
    private static final int FILTER_TYPE_6 = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_image_filter);
        // Kept because confirm puts the result path into this intent and hands it to setResult.
        intent = getIntent();
        getViews();
        getImageData();
    }

    private void getViews(){
         filter1 = findViewById(R.id.set_image_filter1_ll);
         filter2 = findViewById(R.id.set_image_filter2_ll);
         filter3 = findViewById(R.id.set_image_filter3_ll);
         filter4 = findViewById(R.id.set_image_filter4_ll);
         filter5 = findViewById(R.id.set_image_filter5_ll);
         filter6 = findViewById(R.id.set_image_filter6_ll);
         imageView = (ImageView) findViewById(R.id.imageView);
         cancel = findViewById(R.id.cancel);
         confirm = findViewById(R.id.confirm);
         rotateLeft = findViewById(R.id.rotateLeft);
         rotateRight = findViewById(R.id.rotateRight);
        filter1.setOnClickListener(this);
        filter2.setOnClickListener(this);
        filter3.setOnClickListener(this);
        filter4.setOnClickListener(this);
        filter5.setOnClickListener(this);
        filter6.setOnClickListener(this);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
        rotateLeft.setOnClickListener(this);
        rotateRight.setOnClickListener(this);
    }

    private void getImageData(){
        originalImagePath = intent.getStringExtra(IMAGE_PATH_KEY);
        // A missing path or unreadable bytes leave originalBitmap null and only show the failure
        // toast; the activity stays open.
        if(StringUtil.isNotEmpty(originalImagePath)){
            originalBitmap = ImageUtil.getBitmap(FileUtils.getFileBytes(originalImagePath));
            if(originalBitmap!=null)
                imageView.setImageBitmap(originalBitmap);
        }
        if(originalBitmap==null){
            Toast.makeText(getApplicationContext(), R.string.get_pic_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.set_image_filter1_ll:
                // Back to the original: the view shows originalBitmap again and the filtered and
                // rotated copies are recycled and cleared, so the next rotation starts from the
                // original.
                if(mFilterType!=FILTER_TYPE_1){
                    mFilterType = 0;
                    imageView.setImageBitmap(originalBitmap);
                    if(filterBitmap!=null){
                        if(!filterBitmap.isRecycled()){
                            filterBitmap.recycle();
                        }
                        filterBitmap = null;
                    }
                    if(rotateBitmap!=null){
                        if(!rotateBitmap.isRecycled()){
                            rotateBitmap.recycle();
                        }
                        rotateBitmap = null;
                    }
                }

                break;
            case R.id.set_image_filter2_ll:
                if(mFilterType!=FILTER_TYPE_2){
                    //发光
                    new ProcessImageTask(new SoftGlowFilter(10, 0.1f, 0.1f),FILTER_TYPE_2).execute();
                }
                break;
            case R.id.set_image_filter3_ll:
                if(mFilterType!=FILTER_TYPE_3){
                    new ProcessImageTask(new SceneFilter(5, Gradient.Scene2()),FILTER_TYPE_3).execute();
                }
                break;
            case R.id.set_image_filter4_ll:
                if(mFilterType!=FILTER_TYPE_4){
                    new ProcessImageTask(new ColorToneFilter(65535, 192),FILTER_TYPE_4).execute();
                }
                break;
            case R.id.set_image_filter5_ll:
                if(mFilterType!=FILTER_TYPE_5){
                    new ProcessImageTask(new SceneFilter(5, Gradient.Scene()),FILTER_TYPE_5).execute();
                }
                break;
            case R.id.set_image_filter6_ll:
                if(mFilterType!=FILTER_TYPE_6){
                    new ProcessImageTask(new PaintBorderFilter(65535),FILTER_TYPE_6).execute();
                }
                break;
            case R.id.cancel:
                finish();
                break;
            case R.id.confirm:
                // The saved image is whatever the view shows, so it includes every filter and
                // rotation applied so far. The file name is the current time in milliseconds; for
                // example, 12345 gives "12345.png".
                bitmap = ImageUtil.getBitmap(imageView.getDrawable());
                String filePath = FileUtils.saveFile(FileUtils.FolderType.CACHE, String.format("%s.png",System.currentTimeMillis()), ImageUtil.getBytes(bitmap));
                intent.putExtra(IMAGE_PATH_KEY,filePath);
                setResult(RESULT_OK,intent);
                finish();
                break;
            case R.id.rotateLeft:
                // The rotated copy is built before its source is recycled, since it needs the
                // source pixels. Rotations add up: two left turns from the original give a
                // rotateBitmap at -180 degrees, and the -90 copy is recycled in between.
                // originalBitmap itself is never recycled here.
                if(rotateBitmap!=null){
                    Bitmap bmp = ImageUtil.rotateBitmap(rotateBitmap, -90);
                    if(!rotateBitmap.isRecycled()){
                        rotateBitmap.recycle();
                    }
                    rotateBitmap = bmp;
                }else if(filterBitmap!=null) {
                    Bitmap bmp = ImageUtil.rotateBitmap(filterBitmap, -90);
                    if(!filterBitmap.isRecycled()){
                        filterBitmap.recycle();;
                    }
                    rotateBitmap = bmp;
                }else{
                    rotateBitmap = ImageUtil.rotateBitmap(originalBitmap,-90);
                }
                imageView.setImageBitmap(rotateBitmap);
                break;
            case R.id.rotateRight:
                // Mirrors rotateLeft with +90 degrees; after one left and one right turn the view
                // shows the source orientation again, in a new bitmap.
                if(rotateBitmap!=null){
                    Bitmap bmp = ImageUtil.rotateBitmap(rotateBitmap, 90);
                    if(!rotateBitmap.isRecycled()){
                        rotateBitmap.recycle();
                    }
                    rotateBitmap = bmp;
                }else if(filterBitmap!=null) {
                    Bitmap bmp = ImageUtil.rotateBitmap(filterBitmap, 90);
                    if(!filterBitmap.isRecycled()){
                        filterBitmap.recycle();
                    }
                    rotateBitmap = bmp;
                }else{
                    rotateBitmap = ImageUtil.rotateBitmap(originalBitmap,90);
                }
                imageView.setImageBitmap(rotateBitmap);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The task is cancelled before the bitmaps it reads are recycled below. Its dialog is
        // dismissed here because onPostExecute does not run for a cancelled AsyncTask.
        if(runningTask!=null){
            runningTask.cancel(true);
            if(runningTask.waitDialog!=null&&runningTask.waitDialog.isShowing()){
                runningTask.waitDialog.dismiss();
            }
        }
        if(originalBitmap!=null&&!originalBitmap.isRecycled()){
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if(rotateBitmap!=null&&!rotateBitmap.isRecycled()){
            rotateBitmap.recycle();
            rotateBitmap = null;
        }
        if(filterBitmap!=null&&!filterBitmap.isRecycled()){
            filterBitmap.recycle();
            filterBitmap = null;
        }
        if(bitmap!=null&&!bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * One run of one filter: onPreExecute registers the task as runningTask and shows a loading
     * dialog, doInBackground filters a wrapper around originalBitmap, and onPostExecute installs
     * the result. Cancelling the dialog cancels the task.
     */
    public class ProcessImageTask extends AsyncTask<Void,Void,Bitmap>{

        private Dialog waitDialog;
        private IImageFilter filter;
        private int filterType;

        public ProcessImageTask(IImageFilter imageFilter,int filterType){
            filter = imageFilter;
            this.filterType = filterType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runningTask = this;
            // Each task object starts with no dialog, so one is created for every run.
            if(waitDialog==null){
                waitDialog = Commfuc.createLoadingDialog(SetImageFilterActivity.this);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ProcessImageTask.this.cancel(true);
                    }
                });
            }
            if(!waitDialog.isShowing()){
                waitDialog.show();
            }
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            Bitmap bmp = null;
            Image img = null;
            // Any exception from the filter ends with a null result, after the partly built
            // destination bitmap is recycled. A null result leaves the shown image and mFilterType
            // unchanged.
            try{
                img = new Image(originalBitmap);
                if(filter!=null){
                    img = filter.process(img);
                    img.copyPixelsFromBuffer();
                }
                bmp = img.getImage();
            }catch(Exception e){
                if (img!=null&&!img.destImage.isRecycled()) {
                    img.destImage.recycle();
                    img.destImage = null;
                    System.gc();
                }
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread after doInBackground, unless the task was cancelled.
            waitDialog.dismiss();
            if(bitmap!=null){
                mFilterType = filterType;
                imageView.setImageBitmap(bitmap);
                // The previous filter result and any rotation of it are recycled only after the
                // new bitmap is shown. The new result becomes filterBitmap, so later rotations
                // start from it.
                if(filterBitmap!=null){
                    if(!filterBitmap.isRecycled()){
                        filterBitmap.recycle();
                    }
                    filterBitmap=null;
                }
                if(rotateBitmap!=null){
                    if(!rotateBitmap.isRecycled()){
                        rotateBitmap.recycle();
                    }
                    rotateBitmap=null;
                }
                filterBitmap = bitmap;
            }
        }
    }

    //系统的按键的拦截事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so it does not close the screen; the user leaves through the
        // cancel or confirm buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
