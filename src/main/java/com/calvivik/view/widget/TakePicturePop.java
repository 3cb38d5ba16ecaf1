/*
 * Shows a full-screen bottom popup for taking a photo, picking from the device's newest images,
 * opening one image for editing, or opening the album picker. The constructor wires every button
 * and then starts a background MediaStore query. That query's result fills pictureList and the
 * horizontal strip's adapter. Taps on strip items toggle selection and keep pictureList, imageList
 * and the button labels in step. Selected paths go to the host activity if it implements
 * PictureSendListener, otherwise to the listener given to setPictureSendListener. Call showPop to
 * display the popup.
 */
package com.calvivik.view.widget;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.devsmart.android.ui.HorizontalListView;
import com.calvivik.pad.R;
import com.calvivik.view.AnnotationWithZoneActivity;
import com.calvivik.view.bean.ItemPicture;
import com.calvivik.view.blog.SelectPictureBucketActivity;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.common.FileUtils;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TakePicturePop {

    /**
     * Public so callers can show, dismiss or inspect the popup directly; every handler here except
     * the edit button dismisses it.
     */
    public PopupWindow window;
    /**
     * The same list object is handed to ImageAdapter, so a strip position indexes both the adapter
     * and this list.
     */
    private List<ItemPicture> pictureList = new ArrayList<ItemPicture>();
    private View view;
    /**
     * Receives the selected image paths together with the request code held in Taken_Request.
     */
    public static interface PictureSendListener{
        void onTakenPictureSend(List<String> imagePathList,int takenRequest);
    }
    /**
     * Paths of the currently selected strip items, in selection order; its size decides what the
     * shoot and edit buttons do.
     */
    private List<String> imageList = new ArrayList<String>();
    private PictureSendListener pictureSendListener;
    /**
     * Request code passed with each send; it is 100 unless a caller changes it.
     */
    public int Taken_Request = 100;

    public TakePicturePop(final Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.popwindow, null);
        // Match-parent in both directions, so the inflated layout covers the whole screen.
        window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable so the popup takes key input, including the back key.
        window.setFocusable(true);
        window.setBackgroundDrawable(new BitmapDrawable());

        window.setAnimationStyle(R.style.mypopwindow_anim_style);
        RelativeLayout rlPopup = (RelativeLayout) view.findViewById(R.id.rl_popup);
        // A click on the rl_popup layout closes the popup, just as the cancel button does.
        rlPopup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                window.dismiss();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                window.dismiss();
            }
        });

        final Button shootPic = (Button) view.findViewById(R.id.shoot_pic);
        // The button has two modes driven by imageList: when the list is empty it takes a new
        // photo, otherwise it sends the selection.
        shootPic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The camera starts only when the permission check passes; if it fails nothing is
                // launched, but the popup still closes below.
                if (imageList.size() == 0) {
                    boolean hasCameraPermission = ActivityUtil.hasPermission(activity, Manifest.permission.CAMERA, activity.getString(R.string.no_cammer_permission));
                    if(hasCameraPermission) {
                        CameraTool tool = CameraTool.getInstance(activity);

                        // Cropping is turned off; the 320 by 320 size is passed along with that
                        // setting.
                        tool.setCrop(false, 320, 320);
                        tool.setUseTimeName(true);
                        tool.takePicture();
                    }
                } else {
                    // An activity that implements the listener takes precedence over one set with
                    // setPictureSendListener; if neither exists, nothing receives the paths.
                    if(activity instanceof PictureSendListener){
                        ((PictureSendListener) activity).onTakenPictureSend(imageList, Taken_Request);
                    } else if (pictureSendListener != null) {
                        pictureSendListener.onTakenPictureSend(imageList, Taken_Request);
                    }
                }
                window.dismiss();
            }
        });
        final Button edit_pic = (Button) view.findViewById(R.id.edit_pic);
        edit_pic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Acts only with exactly one selection; with none or several, the click does
                // nothing and the popup stays open.
                if (imageList.size() == 1) {
                    // Copies the picked image into a fixed folder on external storage and
                    // publishes the copy's path through the static
                    // AnnotationWithZoneActivity.PATH. That activity is then started for result
                    // with request code 1003 and the isFromPicEdit extra.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.calvivik.view/image/";
                    AnnotationWithZoneActivity.PATH = path + AnnotationWithZoneActivity.getFileName();
                    FileUtils.copyFile(imageList.get(0), AnnotationWithZoneActivity.PATH, path);
                    Intent intent = new Intent(activity, AnnotationWithZoneActivity.class);
                    intent.putExtra("isFromPicEdit", true);
                    activity.startActivityForResult(intent, 1003);
                }
            }
        });
        final Button select_pic = (Button) view.findViewById(R.id.select_pic);

        select_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SelectPictureBucketActivity.class);
                activity.startActivity(intent);
                window.dismiss();
            }
        });

        final HorizontalListView hListView = (HorizontalListView) view.findViewById(R.id.image_list);
        // Toggles the tapped picture: flips isSelected, swaps the check icon on the tapped row,
        // and adds or removes its path in imageList.
        hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                ItemPicture itemPicture = pictureList.get(position);
                if (itemPicture.isSelected) {
                    ImageView checked = (ImageView) view.findViewById(R.id.check);
                    checked.setImageResource(R.drawable.work_center_push_unselect);
                    itemPicture.isSelected = false;
                    imageList.remove(itemPicture.imagePath);
                    if (imageList.size() == 0) {
                        // With nothing selected the shoot button returns to its take-picture
                        // label; otherwise it shows the count, for example 2 after two pictures
                        // are selected.
                        shootPic.setText(R.string.taking_pictures);
                    } else {
                        shootPic.setText(String.format(activity.getString(R.string.upload_and_num), imageList.size()));
                    }
                } else {
                    ImageView checked = (ImageView) view.findViewById(R.id.check);
                    checked.setImageResource(R.drawable.work_center_push_select);
                    itemPicture.isSelected = true;
                    imageList.add(itemPicture.imagePath);
                    shootPic.setText(String.format(activity.getString(R.string.upload_and_num), imageList.size()));
                }

                // The edit button looks active only with exactly one selection, which matches the
                // check in its click handler.
                if (imageList.size() == 1) {
                    edit_pic.setTextColor(activity.getResources().getColor(R.color.black_text));
                } else {
                    edit_pic.setTextColor(activity.getResources().getColor(R.color.work_center_list_bottom_title));
                }

            }
        });

        // Loads the newest images off the main thread; the second argument handles the result, and
        // the error callback does nothing, so a failure leaves the strip empty.
        EMobileTask.doAsync(activity, null, null, new Callable<List<ItemPicture>>() {

            @Override
            public List<ItemPicture> call() throws Exception {
                // This local list shadows the field; results reach the field only in the result
                // callback.
                List<ItemPicture> pictureList = new ArrayList<ItemPicture>();
                ContentResolver cr = activity.getContentResolver();
                String[] projection = {MediaStore.Images.Media.DATA};
                // Only the file path column is read, sorted newest first by date_added.
                Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, " date_added desc");
                String path;
                int i = 1;
                // An empty cursor yields an empty list, which the callback then ignores.
                if (cur.moveToFirst()) {
                    int photoPathIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    do {
                        path = cur.getString(photoPathIndex);
                        File file = new File(path);
                        // Missing or zero-length files are skipped, and continue jumps straight to
                        // the while condition, so i counts only added pictures. Because i starts
                        // at 1 and the loop stops once it reaches 10, at most 9 pictures are
                        // added: after the ninth add, i is 10 and i < 10 fails.
                        if (file != null && file.exists() && file.length() > 0) {
                            ItemPicture pic = new ItemPicture(path, false);
                            pictureList.add(pic);
                        } else {
                            continue;
                        }
                        i++;
                    } while (cur.moveToNext() && i < 10);
                }
                cur.close();
                return pictureList;
            }
        }, new Callback<List<ItemPicture>>() {

            @Override
            public void onCallback(List<ItemPicture> result) {
                // The adapter is created and attached only when at least one image was found.
                if (result != null && !result.isEmpty()) {
                    pictureList.addAll(result);
                    ImageAdapter imageAdapter = new ImageAdapter(activity, R.layout.pic_select_item, pictureList);
                    hListView.setAdapter(imageAdapter);
                }
            }
        }, new Callback<Exception>() {

            @Override
            public void onCallback(Exception value) {
            }
        });
    }

    /**
     * Shows the window at the bottom of its own content view with no offset.
     */
    public void showPop() {
        if (window != null && view != null)
            window.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Binds each ItemPicture to a thumbnail and a check icon, reusing rows through a ViewHolder
     * kept in the row's tag.
     */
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
            ViewHolder viewHolder = null;
            // A new row is inflated only when no recycled view is offered; recycled rows get their
            // holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(resource, null);
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.check = (ImageView) convertView.findViewById(R.id.check);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ImageLoader loader = ImageLoader.getInstance();
            // Loads the thumbnail from the local path as a file URI through the shared Universal
            // Image Loader instance.
            loader.displayImage("file:///" + itemPicture.imagePath, viewHolder.image);
            // The check icon is set on every bind, so a recycled row never keeps the previous
            // item's state.
            if (itemPicture.isSelected) {
                viewHolder.check.setImageResource(R.drawable.work_center_push_select);
            } else {
                viewHolder.check.setImageResource(R.drawable.work_center_push_unselect);
            }
            return convertView;
        }


        class ViewHolder {
            ImageView image;
            ImageView check;
        }
    }
    /**
     * Fallback receiver for sends, used only when the activity itself does not implement
     * PictureSendListener.
     */
    public void setPictureSendListener(PictureSendListener pictureSendListener) {
        this.pictureSendListener = pictureSendListener;
    }
}
