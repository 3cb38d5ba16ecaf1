/*
 * Lets the user pick recent gallery images, or take a photo, and send them as image messages to
 * the conversation given by the "conversation_type" and "target_id" extras. initView wires the
 * grid and buttons first. initData then loads image paths through EMobileTask.doAsync, and its
 * success callback fills pictureList and attaches ImageAdapter to the grid. Taps on grid cells
 * flip ItemPicture.isSelected and keep imageList, the ordered paths to send, in step with it.
 * Sending, editing a single picture, opening the full album and returning from the camera each end
 * by finishing this activity.
 */
package com.calvivik.view;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.R;
import com.calvivik.view.bean.ItemPicture;
import com.calvivik.view.blog.SelectPictureBucketActivity;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.common.FileUtils;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imlib.model.Conversation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 选择发送图片
 */
public class SelectImageActivity extends BaseDialogActivity implements View.OnClickListener {

    private GridView gridview;

    private Activity mContext;

    /**
     * Backs the grid adapter, and positions from grid taps index into it.
     */
    private List<ItemPicture> pictureList = new ArrayList<ItemPicture>();

    /**
     * Paths in the order they were selected. ll_sure_send sends them in this order, and iv_editPic
     * acts only when it has exactly one entry.
     */
    private List<String> imageList = new ArrayList<String>();

    private ImageView iv_editPic;

    private TextView select_num;

    private Conversation.ConversationType conversationType;

    private String targetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_image_layout);
        mContext = this;
        Intent intent = getIntent();
        conversationType = (Conversation.ConversationType) intent.getSerializableExtra("conversation_type");
        targetId = intent.getStringExtra("target_id");
        // initView must run first, because the success callback in initData sets an adapter on
        // gridview, and gridview is only looked up in initView.
        initView();
        initData();
    }

    private void initData() {
        Callable<List<ItemPicture>> callable = new Callable<List<ItemPicture>>() {

            @Override
            public List<ItemPicture> call() throws Exception {
                List<ItemPicture> result = new ArrayList<ItemPicture>();
                ContentResolver cr = mContext.getContentResolver();
                String[] projection = new String[]{MediaStore.Images.Media.DATA};
                // Only the file path column is read, newest first by date_added.
                Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, " date_added desc");
                // Counts accepted images plus one, and the loop stops once it reaches 9, so at
                // most 8 pictures are returned. Example: if the newest three rows point at deleted
                // files, they are skipped without counting and the next 8 existing files are
                // taken.
                int countIndex = 1;
                if (cur.moveToFirst()) {
                    int photoPathIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    do {
                        String path = cur.getString(photoPathIndex);
                        File file = new File(path);
                        // Rows whose file is gone or has zero length are left out.
                        if (file != null && file.exists() && file.length() > 0) {//防止脏数据
                            ItemPicture item = new ItemPicture(path, false);
                            result.add(item);
                            countIndex++;
                        }
                    } while (cur.moveToNext() && countIndex < 9);
                    cur.close();
                    return result;
                } else {
                    cur.close();
                    return result;
                }
            }
        };
        com.calvivik.view.task.Callback<List<ItemPicture>> succ = new com.calvivik.view.task.Callback<List<ItemPicture>>() {

            @Override
            public void onCallback(List<ItemPicture> result) {
                // An empty result leaves the grid without an adapter, so it stays blank.
                if (result != null && !result.isEmpty()) {
                    pictureList.clear();
                    pictureList.addAll(result);
                    ImageAdapter imageAdapter = new ImageAdapter(R.layout.img_select_item, pictureList);
                    gridview.setAdapter(imageAdapter);
                }
            }
        };

        // Load failures are ignored and the grid simply stays empty.
        com.calvivik.view.task.Callback<Exception> error = new com.calvivik.view.task.Callback<Exception>() {

            @Override
            public void onCallback(Exception pCallbackValue) {
            }
        };
        EMobileTask.doAsync(
                mContext, null, null, callable, succ, error);


    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.title);
        TextView top_back = (TextView) findViewById(R.id.top_back);

        findViewById(R.id.bt_takePic).setOnClickListener(this);
        findViewById(R.id.bt_select_Pic).setOnClickListener(this);
        findViewById(R.id.iv_editPic).setOnClickListener(this);
        findViewById(R.id.ll_sure_send).setOnClickListener(this);

        select_num = (TextView) findViewById(R.id.textview_num);

        final Animation scaleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scale);

        iv_editPic = (ImageView) findViewById(R.id.iv_editPic);

        gridview = (GridView) findViewById(R.id.image_gridview);
        gridview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped cell is updated in place instead of through notifyDataSetChanged.
                // ImageAdapter.getView redraws the same state from isSelected when the cell is
                // rebound.
                ItemPicture itemPicture = pictureList.get(position);
                if (itemPicture.isSelected) {
                    ((ImageView) view.findViewById(R.id.check)).setImageResource(R.drawable.work_center_push_unselect);
                    itemPicture.isSelected = false;
                    // remove by value drops the first equal path string.
                    imageList.remove(itemPicture.imagePath);
                    select_num.setText(imageList.size() + "");
                    select_num.startAnimation(scaleAnimation);
                } else {
                    ((ImageView) view.findViewById(R.id.check)).setImageResource(R.drawable.work_center_push_select);
                    itemPicture.isSelected = true;
                    imageList.add(itemPicture.imagePath);
                    select_num.setText(imageList.size() + "");
                    select_num.startAnimation(scaleAnimation);
                }
                // The edit icon shows its highlighted drawable only when exactly one image is
                // selected, which matches the condition the iv_editPic click checks.
                if (imageList.size() == 1) {
                    iv_editPic.setImageResource(R.drawable.penonly_s);
                } else {
                    iv_editPic.setImageResource(R.drawable.penonly);
                }

            }
        });

        top_back.setOnClickListener(this);
        title.setText(R.string.album);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_select_Pic:
                Intent intent = new Intent(mContext, SelectPictureBucketActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.bt_takePic:
                // hasPermission is given a message string for the case where camera permission is
                // missing. The picture is taken only when it returns true, and the result comes
                // back through onActivityResult.
                if (ActivityUtil.hasPermission(this, Manifest.permission.CAMERA,
                        getString (R.string.no_cammer_permission))) {
                    CameraTool cameraTool = CameraTool.getInstance(mContext);
                    cameraTool.setUseTimeName(true);
                    cameraTool.takePicture();
                }
                break;
            case R.id.iv_editPic:
                if(imageList.size() == 1){
                    // The chosen image is copied under the app's external image folder, and the
                    // copy's path is stored in the static AnnotationWithZoneActivity.PATH, so the
                    // annotation screen edits the copy, not the gallery file.
                    String dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.calvivik.view/image/";
                    AnnotationWithZoneActivity.PATH = dir  + AnnotationWithZoneActivity.getFileName();
                    FileUtils.copyFile(imageList.get(0), AnnotationWithZoneActivity.PATH, dir);
                    Intent editintent = new Intent(mContext, AnnotationWithZoneActivity.class);
                    editintent.putExtra("shouldAddToBitmap",true);
                    editintent.putExtra("isFromPicEdit", true);
                    startActivityForResult(editintent, 1003);
                    finish();
                }
                break;
            case R.id.ll_sure_send:
                // finish only schedules the close, so the loop below still runs and sends every
                // selected path.
                finish();
                for (int i = 0; i < imageList.size(); i++) {
                    // Each send is wrapped on its own, so one failing image does not stop the
                    // rest.
                    try {
                        String path = imageList.get(i).toString();
                        ActivityUtil.sendImageMessage( path,conversationType, targetId,mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.top_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 拍照返回的请求码
        if (resultCode == Activity.RESULT_OK &&
                (requestCode == 1131 || requestCode == 1130)) {
            CameraTool cameraTool = CameraTool.getInstance(this);
            // CameraTool must process the result before getCachePath is read, since the path to
            // send comes from it.
            cameraTool.onActivityResult(requestCode, resultCode, data);
            String path = cameraTool.getCachePath();
            boolean sendResult = ActivityUtil.sendImageMessage( path, conversationType, targetId,mContext);
            if(!sendResult){
                // A toast is shown on failure, and the activity closes either way.
                DisplayToast(getString(R.string.Send_failed));
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    class ViewHolder {
        public ImageView image;
        public ImageView check;
    }

    private class ImageAdapter extends ArrayAdapter<ItemPicture> {

        private int resource;

        public ImageAdapter(int resource, List<ItemPicture> objects) {
            super(mContext, resource, objects);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final ItemPicture itemPicture = getItem(position);
            // Rows are recycled. A new view and holder are built only when convertView is null;
            // otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(resource, null);
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.check = (ImageView) convertView.findViewById(R.id.check);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ImageLoader loader = ImageLoader.getInstance();
            // The loader is given a file URI built by prefixing the absolute path.
            loader.displayImage("file:///" + itemPicture.imagePath, viewHolder.image);

            // The check icon is set on every bind, so a recycled cell never keeps the state of the
            // picture it showed before.
            if (itemPicture.isSelected) {
                viewHolder.check.setImageResource(R.drawable.work_center_push_select);
            } else {
                viewHolder.check.setImageResource(R.drawable.work_center_push_unselect);
            }
            return convertView;
        }
    }
}
