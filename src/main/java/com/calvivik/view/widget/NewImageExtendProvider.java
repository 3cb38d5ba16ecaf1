/*
 * Adds a picture entry to the RongIM chat input panel. A click reads the conversation type and
 * target id from the hosting activity's intent data URI and opens SelectImageActivity with them.
 * The class also holds a popup picker: it lists up to nine recent non-empty images from
 * MediaStore, loaded asynchronously, keeps the chosen paths in imageList, and uses one button to
 * either take a photo or send every chosen image, plus an edit button that acts only when exactly
 * one image is chosen. saveBitmap writes a JPEG into the directory picked by getFilePath. mContext
 * is set in obtainPluginDrawable, so that call must come before any other method here.
 */
package com.calvivik.view.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.devsmart.android.ui.HorizontalListView;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AnnotationWithZoneActivity;
import com.calvivik.view.SelectImageActivity;
import com.calvivik.view.bean.ItemPicture;
import com.calvivik.view.blog.SelectPictureBucketActivity;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.common.FileUtils;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongContext;
import io.rong.imkit.fragment.UriFragment;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class NewImageExtendProvider extends InputProvider.ExtendProvider {
    private WorkCenterPadActivity mContext;
    private PopupWindow window;
    private Conversation.ConversationType mConversationType;
    private String targetId;
    private List<ItemPicture> pictureList;
    private HashMap<String, String> thumbnailList = new HashMap<String, String>();
    /**
     * Paths of the currently selected images, in selection order; its size drives the button
     * labels and decides between shooting and sending.
     */
    private List<String> imageList;
    /**
     * True while a popup is being built and its image query is pending; both async callbacks reset
     * it.
     */
    private boolean isLoading;
    private Button shootPic;
    private Button edit_pic;

    public NewImageExtendProvider(RongContext context) {
        super(context);
    }

    @Override
    public Drawable obtainPluginDrawable(Context context) {

        // The cast requires the panel to be hosted by WorkCenterPadActivity; a different host
        // makes it throw ClassCastException.
        mContext = (WorkCenterPadActivity) context;
        return context.getResources().getDrawable(R.drawable.rc_ic_picture);
    }

    @Override
    public CharSequence obtainPluginTitle(Context context) {
        return context.getString(R.string.picture);
    }

    @Override
    public void onPluginClick(View view) {
        Intent intent = mContext.getIntent();
        // The last path segment is upper-cased to match the enum name, e.g. ".../discussion"
        // becomes DISCUSSION; Enum.valueOf throws IllegalArgumentException for a segment that
        // names no constant.
        mConversationType = Conversation.ConversationType.valueOf(intent
                .getData().getLastPathSegment()
                .toUpperCase(Locale.US));

        targetId = intent.getData().getQueryParameter("targetId");
        // 群聊时
        if (mConversationType == Conversation.ConversationType.DISCUSSION
                && StringUtil.isEmpty(targetId)) {
            // 群聊创建时
            String tarIds = intent.getData().getQueryParameter("targetIds");
            // When a discussion is still being created its id is not in the intent, so it is read
            // from the URI of the first support fragment, which must be a UriFragment for the cast
            // to succeed.
            if (!StringUtil.isEmpty(tarIds)) {
                UriFragment fragment = (UriFragment) mContext
                        .getSupportFragmentManager().getFragments().get(0);
                fragment.getUri();
                // 截取intent数据
                targetId = fragment.getUri().getQueryParameter("targetId");
            } else {
                // A toast is shown, and control then continues to start the selection screen below
                // with the targetId read from the intent.
                mContext.DisplayToast("创建群组失败!");
            }
        }

        // The conversation type is an enum and so Serializable, letting it travel as an extra
        // together with the target id.
        Intent selectintent = new Intent();
        selectintent.setClass(mContext, SelectImageActivity.class);
        selectintent.putExtra("conversation_type", mConversationType);
        selectintent.putExtra("target_id", targetId);

        mContext.startActivity(selectintent);
    }

    private void showPopwindow() {
        // Guards against building a second popup while the previous MediaStore query has not yet
        // called back.
        if (!isLoading) {
            isLoading = true;
            // 准备弹出窗口
            pictureList = new ArrayList<ItemPicture>();
            // Fresh lists on every opening, so selections never carry over from an earlier popup.
            imageList = new ArrayList<String>();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.popwindow, null);
            window = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            window.setFocusable(true);
            window.setBackgroundDrawable(new BitmapDrawable());
            window.setAnimationStyle(R.style.mypopwindow_anim_style);
            // Anchored to the decor view so the popup covers the whole activity from the bottom.
            window.showAtLocation(mContext.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            RelativeLayout rlPopup = (RelativeLayout) view.findViewById(R.id.rl_popup);
            rlPopup.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    window.dismiss();
                    // Tapping the backdrop both closes the popup and drops the selection.
                    imageList.clear();
                }
            });
            final HorizontalListView hListView = (HorizontalListView) view.findViewById(R.id.image_list);
            hListView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Positions map straight into pictureList, the same list the adapter shows, so
                    // the tapped cell and the toggled ItemPicture always match.
                    ItemPicture itemPicture = pictureList.get(position);
                    if (itemPicture.isSelected) {
                        ((ImageView) view.findViewById(R.id.check)).setImageResource(R.drawable.work_center_push_unselect);
                        itemPicture.isSelected = false;
                        // Removal is by path equality and takes out the first matching entry.
                        imageList.remove(itemPicture.imagePath);

                        // With nothing selected the shoot button reverts to its take-picture
                        // label; otherwise send_many is formatted with the count, e.g. three
                        // selections give the send label with 3.
                        if (imageList.size() == 0) {
                            shootPic.setText(R.string.taking_pictures);
                        } else {
                            shootPic.setText(String.format(mContext.getString(R.string.send_many), imageList.size()));
                        }
                    } else {
                        ((ImageView) view.findViewById(R.id.check)).setImageResource(R.drawable.work_center_push_select);
                        itemPicture.isSelected = true;
                        imageList.add(itemPicture.imagePath);
                        shootPic.setText(String.format(mContext.getString(R.string.send_many), imageList.size()));
                    }
                    // The edit button looks enabled only at exactly one selection, the same
                    // condition its click handler checks.
                    if (imageList.size() == 1) {
                        edit_pic.setTextColor(mContext.getResources().getColor(R.color.black_text));
                    } else {
                        edit_pic.setTextColor(mContext.getResources().getColor(R.color.work_center_list_bottom_title));
                    }
                }
            });
            // edit_pic and shootPic are assigned after the item listener that uses them, which
            // works because list items exist only once the async callback installs the adapter
            // later.
            edit_pic = (Button) view.findViewById(R.id.edit_pic);
            edit_pic.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageList.size() == 1) {
                        // The single selected image is copied to a new name under the app's
                        // external image folder, and the static PATH tells
                        // AnnotationWithZoneActivity which file to edit; its result returns to
                        // mContext with request code 1003.
                        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.calvivik.view/image/";
                        AnnotationWithZoneActivity.PATH = dir + AnnotationWithZoneActivity.getFileName();
                        FileUtils.copyFile(imageList.get(0), AnnotationWithZoneActivity.PATH, dir);
                        Intent intent = new Intent(mContext, AnnotationWithZoneActivity.class);
                        intent.putExtra("shouldAddToBitmap", true);
                        intent.putExtra("isFromPicEdit", true);
                        mContext.startActivityForResult(intent, 1003);
                    }
                }
            });
            shootPic = (Button) view.findViewById(R.id.shoot_pic);
            shootPic.setOnClickListener(new OnClickListener() {

                private CameraTool cameraTool;

                @Override
                public void onClick(View v) {
                    window.dismiss();
                    // No selection means the button takes a new photo, named by time, instead of
                    // sending anything.
                    if (imageList.size() == 0) {
                        Log.d("XXX", "拍照");
                        cameraTool = CameraTool.getInstance(mContext);
                        cameraTool.setUseTimeName(true);
                        cameraTool.takePicture();
                    } else {
                        Log.d("XXX", "发送");
                        for (int i = 0; i < imageList.size(); i++) {
                            // Each send has its own try, so one failing image does not stop the
                            // remaining ones from being sent.
                            try {
                                String path = imageList.get(i).toString();
                                ActivityUtil.sendImageMessage(path, mConversationType, targetId, mContext);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            Button selectPic = (Button) view.findViewById(R.id.select_pic);
            selectPic.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    window.dismiss();
                    Intent intent = new Intent(mContext, SelectPictureBucketActivity.class);
                    mContext.startActivity(intent);
                }
            });
            Button cancel = (Button) view.findViewById(R.id.cancel);
            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    window.dismiss();
                    imageList.clear();
                }
            });

            // The query runs inside the Callable given to EMobileTask.doAsync; the first Callback
            // receives its list and the second receives an exception, and both clear isLoading so
            // the popup can be opened again.
            EMobileTask.doAsync(mContext, null, null, new Callable<List<ItemPicture>>() {
                @Override
                public List<ItemPicture> call() throws Exception {
                    List<ItemPicture> result = new java.util.ArrayList<ItemPicture>();
                    ContentResolver cr = mContext.getContentResolver();
                    String[] columns = {MediaStore.Images.Media.DATA};
                    // Sorted by date_added descending, so the newest images come first.
                    Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                            " date_added desc");

                    // Starts at 1 and grows by one per accepted file; the loop runs while it is
                    // below 10, so after the ninth accepted image it reaches 10 and stops, giving
                    // at most nine entries.
                    int countIndex = 1;
                    if (cur.moveToFirst()) {
                        int photoPathIndex = cur
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        do {
                            String path = cur.getString(photoPathIndex);
                            File file = new File(path);
                            // Paths that no longer exist or point to empty files are skipped and
                            // do not count toward the nine.
                            if (file != null && file.exists()) {
                                if (file.length() > 0) {
                                    ItemPicture item = new ItemPicture(path, false);
                                    result.add(item);
                                    countIndex++;
                                }
                            }
                        } while (cur.moveToNext() && countIndex < 10);
                        // The cursor is closed on both branches, including when the query returns
                        // no rows.
                        cur.close();
                        return result;
                    } else {
                        cur.close();
                        return result;
                    }
                }
            }, new Callback<List<ItemPicture>>() {
                @Override
                public void onCallback(List<ItemPicture> result) {
                    // An empty result leaves the list without an adapter, so the popup shows no
                    // thumbnails.
                    if (result != null && !result.isEmpty()) {
                        pictureList.addAll(result);
                        ImageAdapter imageAdapter = new ImageAdapter(mContext, R.layout.pic_select_item, pictureList);
                        hListView.setAdapter(imageAdapter);
                    }
                    isLoading = false;
                }
            }, new Callback<Exception>() {
                @Override
                public void onCallback(Exception pCallbackValue) {
                    isLoading = false;
                }
            });
        }
    }

    private class ImageAdapter extends ArrayAdapter<ItemPicture> {
        private int resource;
        private Context context;

        public ImageAdapter(Context context, int resource, List<ItemPicture> objects) {
            super(context, resource, objects);
            this.context = context;
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemPicture itemPicture = getItem(position);
            View view;
            ViewHolder viewHolder;
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(resource, null);
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) view.findViewById(R.id.image);
                viewHolder.check = (ImageView) view.findViewById(R.id.check);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            ImageLoader loader = ImageLoader.getInstance();
            loader.displayImage("file:///" + itemPicture.imagePath, viewHolder.image);

            // The check icon is always set from isSelected because a recycled view still shows the
            // icon of its previous item.
            if (itemPicture.isSelected) {
                viewHolder.check.setImageResource(R.drawable.work_center_push_select);
            } else {
                viewHolder.check.setImageResource(R.drawable.work_center_push_unselect);
            }
            return view;
        }
    }

    public String saveBitmap(Bitmap bm) {
        try {
            // The name is the current time in milliseconds, and any existing file with that name
            // is deleted before writing.
            File f = new File(getFilePath(), System.currentTimeMillis() + ".jpg");
            if (f.exists()) {
                f.delete();
            }
            FileOutputStream out = new FileOutputStream(f);
            // JPEG quality 20 on the 0 to 100 scale, giving small files at a visible loss of
            // detail.
            bm.compress(Bitmap.CompressFormat.JPEG, 20, out);
            out.flush();
            out.close();
            return f.getAbsolutePath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a FileNotFoundException or IOException, so null means the image was
        // not saved.
        return null;
    }

    class ViewHolder {
        ImageView image;
        ImageView check;
    }

    private String getFilePath() {
        File sdDir = null;
        String filePath = null;
        // Uses external storage only when its state is MEDIA_MOUNTED; otherwise sdDir stays null
        // and the app's internal files directory is used.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取根目录
        }
        filePath = sdDir == null ? null : sdDir.toString();
        if (filePath == null) {
            File mFile = new File(mContext.getFilesDir().getPath()
                    + "/data/blog/photo");
            // mkdirs creates any missing parent folders; its result is ignored, so an existing
            // folder is simply reused.
            mFile.mkdirs();
            return mContext.getFilesDir().getPath() + "/data/blog/photo"; // 创建文件夹
        } else {
            // On external storage the photos go under Android/data/com.calvivik.view/blog/photo
            // below the storage root.
            filePath = filePath + "/Android/data/com.calvivik.view/blog/photo";
            File mFile = new File(filePath);
            mFile.mkdirs();
            return filePath; // 创建文件夹
        }
    }

}
