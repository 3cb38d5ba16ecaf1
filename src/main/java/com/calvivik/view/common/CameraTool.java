/*
 * Drives picking a picture for upload. A two-item dialog launches either the camera or a content
 * picker, optionally followed by a square crop. onActivityResult then turns each result into a
 * downscaled JPEG saved in a fixed directory on external storage. One shared instance holds the
 * state across these steps: mImgUri starts as the temp capture target and is later replaced by the
 * saved file, cachePath is the result callers read, and the bitmap field keeps the last path-based
 * resize. Callers must forward their activity's onActivityResult here, since every launch goes
 * through startActivityForResult on the bound activity.
 */
package com.calvivik.view.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraTool
{
    /**
     * Request codes passed to startActivityForResult. onActivityResult dispatches on them, and
     * getFileName uses the latest one to choose a "camera_" or "pic_" prefix.
     */
    public final static int REQUEST_GALLERY_IMAGE             = 1130;// 图库取图操作码
    public final static int REQUEST_CAMERA_IMAGE              = 1131;// 拍照完成操作码
    public final static int REQUEST_CAMERA_CROP_IMAGE         = 1132;// 拍照后裁剪操作码
    public final static int REQUEST_GALLERY_CROP_IMAGE        = 1133;// 图库取图裁剪操作码
    public final static int REQUEST_PATH_CROP_IMAGE           = 1134;// 指定路径图片裁剪操作码
    /**
     * Private codes that onActivityResult treats like camera and gallery results. They only arrive
     * if a caller passed the same numbers to takePicture(int) or getPictureFromGallery(int).
     */
    private final static int REQUEST_CODE_CAMMER_WEBVIEW      = 94;
    private final static int REQUEST_CODE_PHOTO_WEBVIEW       = 95;
    /**
     * Resolved once when the class loads. IMAGE_FILE is appended to it to form the directory that
     * holds both the temp file and every saved result.
     */
    public final static String CACHE_PATH                     = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final static String IMAGE_FILE                    = "/Android/data/com.calvivik.pad/chat/send/image";
    private final static String IMAGE_TYPE                    = ".png";
    /**
     * Target width for resizing. Images narrower than this keep their width and are never
     * upscaled.
     */
    private final static int RESIZE_MIN_WIDTH                 = 640;
    /**
     * Request code of the latest result, recorded even when the result was cancelled. getFileName
     * reads it once and then resets it to 0.
     */
    private int currRequetCode;

    private Activity activity;
    /**
     * Crop output size in pixels, sent as outputX/outputY. The requested aspect is fixed at 1:1
     * whatever these hold.
     */
    private int cropX;
    private int cropY;
    /**
     * After a successful result it is replaced by a URI parsed from the saved file path, or set to
     * null when caching is off. The launch methods call reset() to point it back at the temp file.
     */
    private Uri mImgUri; // 拍照临时图片
    /**
     * Holds the bitmap from the latest path-based resizePic. reset(), reSet() and destroy()
     * recycle it, so a reference taken from getBitmap() is unusable after those calls.
     */
    private Bitmap bitmap;
    /**
     * Absolute path of the latest saved result. It is null before any result, after a failed
     * resize, or when caching is off.
     */
    private String cachePath;
    /** 是否裁剪 */
    private boolean isCrop = false;
    /** 是否缓存照片 */
    private boolean isCache = true;
    /**
     * One-shot flag: getFileName clears it after naming one file with a timestamp, so it must be
     * set again before each capture that should use one.
     */
    private boolean isUseTimeName;
    /**
     * File extension, dot included, that getCaptrueUri uses for the next saved file; an empty
     * value falls back to ".png".
     */
    public String imageType;

    private AlertDialog photoDialog;

    /**
     * Process-wide instance. destroy() clears it, so the next getInstance builds a fresh one.
     */
    private static CameraTool cameraTool;

    /**
     * Resolving the temp URI here needs the activity, because on Android 7.0 and later the URI is
     * built through FileProvider with it as context.
     */
    private CameraTool(Activity activity)
    {
        this.activity = activity;
        mImgUri = getTempUri();
    }

    public void setUseTimeName(boolean useTimeName)
    {
        isUseTimeName = useTimeName;
    }

    /**
     * Returns the shared instance, rebinding it to the given activity so dialogs and launches use
     * the caller's context. Crop, cache and naming settings carry over from earlier callers.
     */
    public final static CameraTool getInstance(Activity activity)
    {
        if (cameraTool == null)
        {
            cameraTool = new CameraTool(activity);
        }
        else
        {
            cameraTool.setActivity(activity);
        }
        return cameraTool;
    }

    /**
     * The gallery methods read these when building their intent, and onActivityResult reads them
     * when a camera result arrives, so they must be set before either.
     */
    public void setCrop(boolean iscrop, int cropx, int cropy)
    {
        this.isCrop = iscrop;
        this.cropX = cropx;
        this.cropY = cropy;
    }

    public boolean isCrop()
    {
        return isCrop;
    }

    public boolean isCache()
    {
        return isCache;
    }

    public void setCache(boolean isCache)
    {
        this.isCache = isCache;
    }

    public String getCachePath()
    {
        return cachePath;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public int getCropX()
    {
        return cropX;
    }

    public void setCropX(int cropX)
    {
        this.cropX = cropX;
    }

    public int getCropY()
    {
        return cropY;
    }

    public void setCropY(int cropY)
    {
        this.cropY = cropY;
    }

    public void setActivity(Activity activity)
    {
        if (this.activity != activity)
        {
            this.activity = activity;
        }
    }

    /**
     * Clears the previous result before a new launch: mImgUri points back at the temp file, the
     * held bitmap is recycled and cachePath is dropped. The crop and cache flags stay unchanged.
     */
    public void reset()
    {
        mImgUri = null;
        mImgUri = getTempUri();
        if (bitmap != null)
        {
            bitmap.recycle();
            bitmap = null;
        }
        cachePath = null;
    }

    public void chooseGetPictureWay()
    {
        // Rebuilds the dialog when none exists yet or it was made for another activity, so it is
        // always owned by the currently bound activity.
        if (photoDialog == null || photoDialog.getOwnerActivity() != activity)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setItems(new String[] { "拍照上传", "手机相册" }, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Item 0 is the camera entry and item 1 the album entry, matching the
                            // order of the array above.
                            switch (which)
                            {
                                case 0:
                                    takePicture();
                                    break;
                                case 1:
                                    getPictureFromGallery();
                                    break;
                            }
                        }

                    });
            photoDialog = builder.create();
            photoDialog.setOwnerActivity(activity);
        }
        // Showing is skipped when the dialog is already visible or the activity is null or
        // finishing.
        if (photoDialog != null && !photoDialog.isShowing() && activity != null && !activity.isFinishing())
        {
            photoDialog.show();
        }
    }

    /**
     * Opens a content picker for images and asks it to write its output to the temp file.
     * onActivityResult falls back to the URI in the returned intent when the temp file yields
     * nothing.
     */
    public void getPictureFromGallery()
    {
        reset();
        if (mImgUri != null)
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            intent.putExtra("output", mImgUri);
            intent.putExtra("noFaceDetection", true);
            // With crop on, the picker is asked for a square crop of cropX by cropY under
            // REQUEST_GALLERY_CROP_IMAGE. onActivityResult handles both gallery codes identically.
            if (isCrop)
            {
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", cropX);
                intent.putExtra("outputY", cropY);
                intent.putExtra("return-data", false);
                activity.startActivityForResult(intent, REQUEST_GALLERY_CROP_IMAGE);
            }
            else
            {
                intent.putExtra("return-data", false);
                activity.startActivityForResult(intent, REQUEST_GALLERY_IMAGE);
            }
        }
    }

    /**
     * Same request as the method above, but results arrive under the caller's code.
     * onActivityResult only processes them if that code is one it switches on.
     */
    public void getPictureFromGallery(int requestCode)
    {
        reset();
        if (mImgUri != null)
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            intent.putExtra("output", mImgUri);
            intent.putExtra("noFaceDetection", true);
            if (isCrop)
            {
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", cropX);
                intent.putExtra("outputY", cropY);
                intent.putExtra("return-data", false);
                activity.startActivityForResult(intent, requestCode);
            }
            else
            {
                intent.putExtra("return-data", false);
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Clears imageType so the saved file name falls back to ".png". It then asks the camera app to
     * write the photo to the temp file, which onActivityResult later resizes or crops.
     */
    public void takePicture()
    {
        imageType = "";
        reset();
        if (mImgUri != null)
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImgUri);
            activity.startActivityForResult(intent, REQUEST_CAMERA_IMAGE);
        }
    }

    /**
     * Works as takePicture(), with a caller-chosen request code. The private webview camera code
     * is handled the same way as REQUEST_CAMERA_IMAGE.
     */
    public void takePicture(int Resqust_Code)
    {
        imageType = "";
        reset();
        if (mImgUri != null)
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImgUri);
            activity.startActivityForResult(intent, Resqust_Code);
        }

    }

    /**
     * Sends an existing file to the system crop action and asks for the cropped image back as a
     * bitmap in the result extras. The REQUEST_PATH_CROP_IMAGE branch then saves it.
     */
    public void cropImageFromPath(String path)
    {
        File compressFile = new File(path);
        // The file stays the caller's: mImgUri goes back to the temp file, which is all that
        // onActivityResult deletes when caching is off.
        mImgUri = getTempUri();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.putExtra("crop", "true");
        intent.setDataAndType(Uri.fromFile(compressFile), "image/*");
        intent.putExtra("outputX", cropX);
        intent.putExtra("outputY", cropY);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, REQUEST_PATH_CROP_IMAGE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Saved before the result check so that getFileName can choose a prefix for the file
        // written below.
        currRequetCode = requestCode;
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }
        // Each branch ends with cachePath holding the saved file and mImgUri parsed from it. When
        // caching is off, both are cleared after that file is deleted.
        switch (requestCode)
        {
            case REQUEST_PATH_CROP_IMAGE:
            {
                if (data != null)
                {
                    // When caching is off, the temp file is deleted before the crop result is
                    // saved. The saved crop is then deleted as well, so getCachePath() returns
                    // null afterwards.
                    if (!isCache)
                    {
                        if (mImgUri != null)
                        {
                            // 删除原图
                            FileUtils.deleteFile(mImgUri.getPath());
                        }
                        mImgUri = null;
                        cachePath = null;
                    }
                    // The crop action returned the image itself rather than a file.
                    // resizePic(Bitmap) downscales it to at most 640 pixels wide and writes it as
                    // a new file.
                    Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
                    cachePath = resizePic(bitmap);
                    if (StringUtil.isNotEmpty(cachePath))
                    {
                        mImgUri = Uri.parse(cachePath);
                    }
                    if (!isCache)
                    {
                        if (mImgUri != null)
                        {
                            // 删除已裁剪图
                            FileUtils.deleteFile(mImgUri.getPath());
                        }
                        mImgUri = null;
                        cachePath = null;
                    }
                }
                break;
            }

            case REQUEST_CAMERA_IMAGE:
            case REQUEST_CODE_CAMMER_WEBVIEW:
            {
                // With crop on, the captured temp file goes to the system crop action and the
                // result comes back under REQUEST_CAMERA_CROP_IMAGE. Nothing is saved at this
                // step.
                if (isCrop)
                {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.putExtra("crop", "true");
                    intent.setDataAndType(mImgUri, "image/*");
                    intent.putExtra("outputX", cropX);
                    intent.putExtra("outputY", cropY);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("return-data", true);
                    activity.startActivityForResult(intent, REQUEST_CAMERA_CROP_IMAGE);
                }
                else
                {
                    // Resolves the temp URI to its file, writes a resized, EXIF-rotated copy and
                    // deletes the captured original. If resizing fails, the raw temp path is used
                    // instead.
                    cachePath = resizePic(mImgUri);
                    if (cachePath == null)
                    {
                        cachePath = getAbsoluteImagePath(mImgUri, activity);
                    }
                    // Takes the extension with its dot: a saved ".../abc.png" gives ".png".
                    // getCaptrueUri then uses it for the next saved file.
                    int index = cachePath.lastIndexOf(".");
                    imageType = cachePath.substring(index, cachePath.length());
                    if (StringUtil.isNotEmpty(cachePath))
                    {
                        mImgUri = Uri.parse(cachePath);
                    }
                    if (!isCache)
                    {
                        if (mImgUri != null)
                        {
                            // 删除原图
                            FileUtils.deleteFile(mImgUri.getPath());
                        }
                        mImgUri = null;
                        cachePath = null;
                    }
                }
                break;
            }
            case REQUEST_GALLERY_IMAGE:
            case REQUEST_GALLERY_CROP_IMAGE:
            case REQUEST_CODE_PHOTO_WEBVIEW:
            {
                // First tries the temp file, which holds the image only if the picker wrote the
                // output extra. When the file is missing, resizePic returns null because the file
                // check fails.
                if (mImgUri != null)
                {
                    cachePath = resizePic(mImgUri);
                }

                // Falls back to the URI the picker returned: its path supplies the extension and a
                // resized copy is written. The picked file itself is left in place, because only
                // resizePic(Uri) deletes its source.
                if (StringUtil.isEmpty(cachePath))
                {
                    // 获取返回数据
                    Uri uri = data.getData();
                    String originalPicPath = getAbsoluteImagePath(uri, activity);
                    int index = originalPicPath == null ? -1 : originalPicPath.lastIndexOf(".");
                    if (index >= 0)
                    {
                        imageType = originalPicPath.substring(index, originalPicPath.length());
                    }
                    cachePath = resizePic(originalPicPath);
                    // Forces caching on so the copy just written survives the deletion step below.
                    // The flag stays on for later results.
                    if (!isCache)
                    {
                        isCache = true;
                    }
                }
                if (StringUtil.isNotEmpty(cachePath))
                {
                    mImgUri = Uri.parse(cachePath);
                }
                if (!isCache)
                {
                    if (mImgUri != null)
                    {
                        // 删除原图
                        FileUtils.deleteFile(mImgUri.getPath());
                    }
                    mImgUri = null;
                    cachePath = null;
                }
                break;
            }
            // Same saving and deletion steps as the path-crop branch, here for a crop started from
            // a camera capture.
            case REQUEST_CAMERA_CROP_IMAGE:
            {
                if (data != null)
                {
                    if (!isCache)
                    {
                        if (mImgUri != null)
                        {
                            // 删除原图
                            FileUtils.deleteFile(mImgUri.getPath());
                        }
                        mImgUri = null;
                        cachePath = null;
                    }
                    Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
                    cachePath = resizePic(bitmap);
                    if (StringUtil.isNotEmpty(cachePath))
                    {
                        mImgUri = Uri.parse(cachePath);
                    }
                    if (!isCache)
                    {
                        if (mImgUri != null)
                        {
                            // 删除已裁剪图
                            FileUtils.deleteFile(mImgUri.getPath());
                        }
                        mImgUri = null;
                        cachePath = null;
                    }
                }
                break;
            }
        }
    }

    /**
     * 对指定路径的图片文件进行大幅度压缩，并删除原图
     * 
     * @param uri
     */
    private String resizePic(Uri uri)
    {
        // Resolution goes through getAbsoluteImagePath, so a file-provider URI from getTempUri
        // maps to the temp file on disk. The source is deleted whether or not the resize
        // succeeded.
        String originalPicPath = getAbsoluteImagePath(uri, activity);
        String desPicPath = resizePic(originalPicPath);
        // 删除原图
        FileUtils.deleteFile(originalPicPath);
        return desPicPath;
    }

    /**
     * 对指定图片进行大幅度压缩并存储到新路径
     * 
     * @param originalPic
     */
    public String resizePic(Bitmap originalPic)
    {
        // Applies the same sizing steps as resizePic(String) to an in-memory bitmap. It is
        // compressed to JPEG at quality 100 and decoded again so that inSampleSize can shrink it
        // before the matrix scale. No rotation is applied, and the bitmap field is untouched
        // because a local variable shadows it.
        String desPicPath = null;
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        int originalWidth = originalPic.getWidth();
        int needPicWidth = RESIZE_MIN_WIDTH;
        if (originalWidth < RESIZE_MIN_WIDTH)
        {
            needPicWidth = originalWidth;
        }
        int sampleSize = 1;// 采样率
        if (originalWidth > 0 && needPicWidth > 0)
        {
            // Halves while the next halving still stays wider than the target. A width of 3000
            // goes to 1500 (sample 2) and 750 (sample 4), then scale 640/750 ≈ 0.853 gives about
            // 640 pixels. A width of 1280 stops at once with sample 1 and scale 0.5; anything
            // below 640 keeps scale 1.
            while (originalWidth / 2 > needPicWidth)
            {
                originalWidth /= 2;
                sampleSize *= 2;
            }
            float scale = needPicWidth * 1.0f / originalWidth;// 缩放比例
            newOpts.inJustDecodeBounds = false;
            newOpts.inDither = false;
            newOpts.inSampleSize = sampleSize;
            newOpts.inScaled = false;
            newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            originalPic.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
            Rect rect = new Rect(0, 0, originalPic.getWidth(), originalPic.getHeight());
            bitmap = BitmapFactory.decodeStream(isBm, rect, newOpts);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // 采样后的位图可能小于原图，按解码结果的尺寸处理
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            desPicPath = saveBitmap(bitmap);
        }
        return desPicPath;
    }

    /**
     * 将特定文件大于或等于特定尺寸,对原文件进行处理生成新文件， 并返回可供显示/上传的使用的图片路径
     * 
     * @param originalPicPath
     * @return
     */
    public String resizePic(String originalPicPath)
    {
        String desPicPath = null;
        // Returns null when the path is empty, the file is missing, its width can't be read, or
        // decoding fails.
        if (!StringUtil.isEmpty(originalPicPath) && FileUtils.hasFile(originalPicPath))
        {
            // Stays 0, meaning no rotation, when the orientation tag is missing or unreadable:
            // parseInt then throws and the exception is caught below.
            int digree = 0;
            // 读取图片方向,横屏或者竖屏
            try
            {
                ExifInterface exif = new ExifInterface(originalPicPath);
                String value = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                digree = Integer.parseInt(value);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // 获取图片原始大小(宽度)
            System.gc();
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            newOpts.inJustDecodeBounds = true;
            // 解码位图 若为true 表示不读取到内存空间
            bitmap = BitmapFactory.decodeFile(originalPicPath, newOpts);
            int originalWidth = newOpts.outWidth;
            int needPicWidth = RESIZE_MIN_WIDTH;
            if (originalWidth < RESIZE_MIN_WIDTH)
            {
                needPicWidth = originalWidth;
            }
            int sampleSize = 1;// 采样率
            if (originalWidth > 0 && needPicWidth > 0)
            {
                // Same halving loop as in resizePic(Bitmap), so both paths end near 640 pixels
                // wide.
                while (originalWidth / 2 > needPicWidth)
                {
                    originalWidth /= 2;
                    sampleSize *= 2;
                }
                float scale = needPicWidth * 1.0f / originalWidth;// 缩放比例
                newOpts.inJustDecodeBounds = false;
                newOpts.inDither = false;
                newOpts.inSampleSize = sampleSize;
                newOpts.inScaled = false;
                // RGB_565 uses half the memory per pixel of the ARGB_8888 used for in-memory
                // bitmaps, but drops alpha; the result is saved as JPEG either way.
                newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                newOpts.inPurgeable = true;
                newOpts.inTempStorage = new byte[100 * 1024];

                if (bitmap != null)
                {
                    bitmap.recycle();
                    bitmap = null;
                }
                bitmap = BitmapFactory.decodeFile(originalPicPath, newOpts);
                if (null == bitmap)
                {
                    return null;
                }
                // 生成新文件的存储路径
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // 对图片进行旋转
                if (digree == ExifInterface.ORIENTATION_ROTATE_90)
                {// 顺时针旋转90度
                    matrix.postRotate(90);
                }
                else if (digree == ExifInterface.ORIENTATION_ROTATE_270)
                {// 逆时针旋转90度
                    matrix.postRotate(-90);
                }
                else if (digree == ExifInterface.ORIENTATION_ROTATE_180)
                {// 旋转180度
                    matrix.postRotate(180);
                }
                // The bitmap field now holds the scaled, rotated image that getBitmap() returns.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                desPicPath = saveBitmap(bitmap);
            }
        }
        return desPicPath;
    }

    /**
     * 获取图片绝对路径
     * 
     * @param uri
     * @param activity
     * @return
     */
    public static String getAbsoluteImagePath(Uri uri, Activity activity)
    {

        // Chooses by URI prefix. A media-store image URI is queried for its data column, and a
        // documents-provider URI is split into type and id and looked up in the matching media
        // table. The app's file-provider URI maps to the fixed temp file, and anything else uses
        // the URI's own path.
        String imagePath = uri.toString();
        if (imagePath.startsWith("content://media/external/images"))
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            imagePath = cursor.getString(column_index);
        }
        else if (imagePath.startsWith("content://com.android.providers.media.documents"))
        {
            String wholeID = DocumentsContract.getDocumentId(uri);
            // 通过:进行分割
            String[] ids = wholeID.split(":");
            String id = ids[0];
            Uri mImageUri = null;
            if ("image".equals(id))
            {
                mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            else if ("video".equals(id))
            {
                mImageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            else if ("audio".equals(id))
            {
                mImageUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            imagePath = getDataColumn(activity, mImageUri, "_id=?", new String[] { ids[1] });

        }
        else if (imagePath.startsWith("content://com.calvivik.pad.fileProvider/"))
        {
            try
            {
                // Any URI under the file provider resolves to the temp file, the only file
                // getTempUri shares through it.
                String fileName = "temp_data.png";
                File dirFile = new File(CACHE_PATH + IMAGE_FILE);
                File myCaptureFile = new File(dirFile, fileName);
                imagePath = myCaptureFile.getPath();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    /**
     * Returns the _data column of the first matching row, or null when the query gives no cursor
     * or no rows. The cursor is closed in every case.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = { column };
        try
        {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst())
            {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * 获取Bitmap返回资源路径
     * 
     * @param bm
     * @return
     */
    private String saveBitmap(Bitmap bm)
    {
        // Writes the bitmap as JPEG at quality 98 to a new file named by getCaptrueUri and returns
        // its absolute path. It returns null when the bitmap is null or writing fails.
        String savePath = null;
        Uri uri = getCaptrueUri();
        if (uri != null && bm != null)
        {
            savePath = uri.getPath();
            File myCaptureFile = new File(savePath);
            BufferedOutputStream bos = null;
            try
            {
                bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                int quality = 98;
                bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                bos.flush();
                savePath = myCaptureFile.getAbsolutePath();
            }
            catch (FileNotFoundException e)
            {
                savePath = null;
                e.printStackTrace();
            }
            catch (IOException e)
            {
                savePath = null;
                e.printStackTrace();
            }
            finally
            {
                if (bos != null)
                {
                    try
                    {
                        bos.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }
        return savePath;
    }

    /**
     * Recycles the held bitmap and clears the shared instance, so the next getInstance call
     * constructs a new one with default flags.
     */
    public void destroy()
    {
        mImgUri = getTempUri();

        if (bitmap != null)
        {
            bitmap.recycle();
        }
        bitmap = null;
        cameraTool = null;
    }

    /**
     * Unlike reset(), this turns caching and cropping off and keeps cachePath, so a caller wanting
     * cached results must call setCache(true) again.
     */
    public void reSet()
    {
        mImgUri = getTempUri();
        isCache = false;
        isCrop = false;
        if (bitmap != null)
        {
            bitmap.recycle();
        }
        bitmap = null;
    }

    /**
     * Builds a plain file URI in the image directory, creating the directory if needed. The name
     * is getFileName() plus imageType, or ".png" when imageType is empty. Each call consumes the
     * one-shot timestamp setting.
     */
    private Uri getCaptrueUri()
    {
        Uri imageUri;
        String fileName;
        if (ActivityUtil.isNull(imageType))
            fileName = getFileName() + CameraTool.IMAGE_TYPE;
        else
            fileName = getFileName() + imageType;

        File dirFile = new File(CACHE_PATH + IMAGE_FILE);
        if (!dirFile.exists() || !dirFile.isDirectory())
        {
            dirFile.mkdirs();
        }
        File myCaptureFile = new File(dirFile, fileName);
        imageUri = Uri.fromFile(myCaptureFile);
        return imageUri;
    }

    /**
     * 得到一个临时文件路径,下次使用后同一路径图片名覆盖
     * 
     * @return
     */
    private Uri getTempUri()
    {
        // The same file name is used every time, so each capture overwrites the previous one.
        Uri imageUri;
        String fileName = "temp_data.png";
        File dirFile = new File(CACHE_PATH + IMAGE_FILE);
        if (!dirFile.exists())
        {
            dirFile.mkdirs();
        }
        File myCaptureFile = new File(dirFile, fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Android 7.0及以上通过FileProvider生成Uri
            imageUri = FileProvider.getUriForFile(activity, "com.calvivik.pad.fileProvider", myCaptureFile);
        }
        else
        {
            imageUri = Uri.fromFile(myCaptureFile);
        }

        return imageUri;
    }

    /**
     * With the timestamp option, names are "camera_" or "pic_" followed by yyyyMMddHHmmss, with no
     * prefix after crop results; otherwise a UUID string is used. Both paths reset the stored
     * request code, so only the first file named after a result can get a prefix.
     */
    public String getFileName()
    {

        String fileName = "";
        if (isUseTimeName)
        {
            if (currRequetCode == REQUEST_CAMERA_IMAGE || currRequetCode == REQUEST_CODE_CAMMER_WEBVIEW)
            {
                fileName += "camera_";
            }
            else if (currRequetCode == REQUEST_GALLERY_IMAGE || currRequetCode == REQUEST_GALLERY_CROP_IMAGE || currRequetCode == REQUEST_CODE_PHOTO_WEBVIEW)
            {
                fileName += "pic_";
            }
            Date date = new Date();
            SimpleDateFormat outFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            fileName += outFormat.format(date);
            isUseTimeName = false;
            currRequetCode = 0;
        }
        else
        {
            currRequetCode = 0;
            fileName += StringUtil.getUUID();
        }
        return fileName;
    }

    /**
     * Forgets the current result without deleting its file or touching the held bitmap.
     */
    public void clearPath()
    {
        mImgUri = null;
        cachePath = null;
    }

}
