/*
 * Lets a fragment obtain a picture from the camera or an image picker, optionally have it cropped
 * square, and keep a downscaled copy on external storage. Each request method points mImgUri at a
 * fixed temp file and starts an activity for result; the host fragment must forward its
 * onActivityResult here. The handler then reads the temp file, the picked file or the crop's
 * returned bitmap, scales it to at most RESIZE_MIN_WIDTH pixels wide, applies EXIF rotation for
 * file inputs, and saves a new file whose path lands in cachePath. With caching turned off, the
 * saved file is deleted and cachePath cleared again, except where the gallery fallback switches
 * caching back on.
 */
package com.calvivik.view.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.calvivik.view.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class CameraToolForFragment {
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, and getFileName
	 * reads them to choose a name prefix.
	 */
	public static final int REQUEST_GALLERY_IMAGE = 1130;
	public static final int REQUEST_CAMERA_IMAGE = 1131;
	public static final int REQUEST_CAMERA_CROP_IMAGE = 1132;
	public static final int REQUEST_GALLERY_CROP_IMAGE = 1133;
	public static final int REQUEST_PATH_CROP_IMAGE = 1134;
	/**
	 * Handled in onActivityResult like REQUEST_CAMERA_IMAGE and REQUEST_GALLERY_IMAGE, but no
	 * method here launches with them; they only arrive through the requestCode overloads.
	 */
	private static final int REQUEST_CODE_CAMMER_WEBVIEW = 94;
	private static final int REQUEST_CODE_PHOTO_WEBVIEW = 95;
	/**
	 * Images are never enlarged: anything at most this wide keeps its size, anything wider ends up
	 * exactly this wide.
	 */
	private static final int RESIZE_MIN_WIDTH = 640;
	public static final String CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static final String IMAGE_FILE = "/Android/data/com.calvivik.view/chat/send/image";
	private static final String IMAGE_TYPE = ".png";
	/**
	 * Kept between calls and rebuilt only when missing or bound to a different activity than the
	 * fragment's current one.
	 */
	private AlertDialog photoDialog;
	/**
	 * Every request starts from this same temp file; getTempUri also creates the image directory,
	 * so constructing the tool touches external storage.
	 */
	private Uri mImgUri =  getTempUri();
	/**
	 * Output size in pixels for the crop activity; the aspect extras are always 1:1 whatever these
	 * two values are.
	 */
	private int cropX;
	private int cropY;
	private boolean isCrop = false;
	/**
	 * Last bitmap decoded by resizePic(String), after scaling and rotation; recycled by reset,
	 * destroy and reSet. resizePic(Bitmap) does not set it.
	 */
	private Bitmap bitmap;
	/**
	 * Absolute path of the last saved result, or null after a failure, a reset or a non-cached
	 * result.
	 */
	private String cachePath;
	/**
	 * When false, results are deleted right after saving, so the caller sees a null cachePath.
	 */
	private boolean isCache = true;
	/**
	 * One-shot: getFileName clears it after naming a single file.
	 */
	private boolean isUseTimeName;
	/**
	 * Set by onActivityResult and read, then cleared to 0, by getFileName when the next file is
	 * saved.
	 */
	private int currRequetCode;
	private Fragment mFragment;

    /**
     * The fragment must be attached whenever a request method runs, since they call getActivity
     * and startActivityForResult on it.
     */
    public CameraToolForFragment(Fragment mFragment){
		this.mFragment = mFragment;
		
	}
	
	/**
	 * Affects only the next saved file; later files get UUID names unless this is called again.
	 */
	public void setUseTimeName(boolean isUseTimeName){
		this.isUseTimeName = isUseTimeName;
	}
	
	public void setCrop(boolean isCrop,int cropX,int cropY){
		this.isCrop = isCrop;
		this.cropX = cropX;
		this.cropY = cropY;
	}
	
	public boolean isCrop(){
		return isCrop;
	}
	
	public boolean isCache(){
		return isCache;
	}
	
	public void setCache(boolean mIsCache){
		this.isCache = mIsCache;
	}
	
	public String getCachePath(){
		return cachePath;
	}
	
	public Bitmap getBitmap(){
		return bitmap;
	}
	
	public int getCropX(){
		return cropX;
	}
	
	public void setCropX(int cropX){
		this.cropX = cropX;
	}
	
	public int getCropY(){
		return cropY;
	}
	
	public void setCropY(int cropY){
		this.cropY = cropY;
	}

	/**
	 * Every camera and gallery request calls this first. It clears cachePath but does not delete
	 * the file that path names.
	 */
	public void reset(){
		mImgUri = null;
		mImgUri = getTempUri();
		if(bitmap != null){
			bitmap.recycle();
			bitmap = null;
		}
		cachePath = null;
	}
	
	/**
	 * The first dialog item starts the camera and the second the picker; the dialog is shown only
	 * when not already showing and the activity is not finishing.
	 */
	public void chooseGetPictureWay() {
		if (photoDialog == null || photoDialog.getContext() != mFragment.getActivity()) {
			
			AlertDialog.Builder builder=new AlertDialog.Builder(mFragment.getActivity()).setItems(new String[] { "拍照上传", "手机相册" },new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								takePicture();
								break;
							case 1:
								getPictureFromGallery();
								break;
							default:
								break;
							}
						}
					});
			photoDialog = builder.create();
		}

		if (photoDialog != null && !photoDialog.isShowing() && mFragment !=null && !mFragment.getActivity().isFinishing()) {
			photoDialog.show();
		}
	}
	
	/**
	 * The output and crop extras ask the picker to write into the temp file; pickers that ignore
	 * them leave it empty, so the handler also falls back to the URI in the result.
	 */
	public void getPictureFromGallery() {
		reset();
		if (mImgUri != null) {
		   	Intent localIntent1 = new Intent("android.intent.action.GET_CONTENT", null);		   
		   	localIntent1.setType("image/*");
		   	localIntent1.setAction(Intent.ACTION_GET_CONTENT);
		   	localIntent1.addCategory(Intent.CATEGORY_OPENABLE);
		   	localIntent1.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
			localIntent1.putExtra("output", mImgUri);
	        localIntent1.putExtra("noFaceDetection", true);
		    // Both codes end in the same handler branch; the crop code matters only for the file
		    // name prefix.
		    if(isCrop){
		    	localIntent1.putExtra("crop", "true");
		    	localIntent1.putExtra("aspectX", 1);
		    	localIntent1.putExtra("aspectY", 1);
		    	localIntent1.putExtra("outputX", cropX);
		    	localIntent1.putExtra("outputY", cropY);
		    	localIntent1.putExtra("return-data", false);
		    	mFragment.startActivityForResult(localIntent1, REQUEST_GALLERY_CROP_IMAGE);
		    }else{
		    	localIntent1.putExtra("return-data", false);
		    	mFragment.startActivityForResult(localIntent1, REQUEST_GALLERY_IMAGE);	    	
		    }
	    }
	}
	
	/**
	 * Same request as above, but the caller's code is used whether or not cropping is on; codes
	 * onActivityResult does not know are ignored there.
	 */
	public void getPictureFromGallery(int requestCode) {
		reset();
		if (mImgUri != null) {
		   	Intent localIntent1 = new Intent("android.intent.action.GET_CONTENT", null);		   
		   	localIntent1.setType("image/*");
		   	localIntent1.setAction(Intent.ACTION_GET_CONTENT);
		   	localIntent1.addCategory(Intent.CATEGORY_OPENABLE);
		   	localIntent1.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
			localIntent1.putExtra("output", mImgUri);
	        localIntent1.putExtra("noFaceDetection", true);
		    if(isCrop){
		    	localIntent1.putExtra("crop", "true");
		    	localIntent1.putExtra("aspectX", 1);
		    	localIntent1.putExtra("aspectY", 1);
		    	localIntent1.putExtra("outputX", cropX);
		    	localIntent1.putExtra("outputY", cropY);
		    	localIntent1.putExtra("return-data", false);
		    	mFragment.startActivityForResult(localIntent1, requestCode);
		    }else{
		    	localIntent1.putExtra("return-data", false);
		    	mFragment.startActivityForResult(localIntent1, requestCode);
		    }
	    }
	}

	/**
	 * The camera app writes the full-size photo into the temp file through EXTRA_OUTPUT; nothing
	 * comes back in the result intent.
	 */
	public void takePicture() {
		reset();
		if (mImgUri != null) {
		     Intent captrueIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,	null);
		     captrueIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImgUri);
		     mFragment.startActivityForResult(captrueIntent,REQUEST_CAMERA_IMAGE);
		}
	}
	/**
	 * Same as takePicture, under the caller's request code.
	 */
	public void takePicture(int ResqustCode) {
		reset();
		if (mImgUri != null) {
			Intent captrueIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,	null);
			captrueIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImgUri);
			mFragment.startActivityForResult(captrueIntent, ResqustCode);
		}
	}
	
	/**
	 * Crops the given file, which stays the caller's: mImgUri goes back to the temp file, so the
	 * crop result handler never deletes this path.
	 */
	public void cropImageFromPath(String path){
		mImgUri = getTempUri();

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.putExtra("crop", "true");
		intent.setDataAndType(Uri.fromFile(new File(path)),"image/*");
		intent.putExtra("outputX", cropX);
		intent.putExtra("outputY", cropY);
		intent.putExtra("aspectX", 1); 
		intent.putExtra("aspectY", 1);
		// The cropped image comes back as a Bitmap in the result's data extra, which is what the
		// REQUEST_PATH_CROP_IMAGE branch reads.
		intent.putExtra("return-data", true);
		mFragment.startActivityForResult(intent,REQUEST_PATH_CROP_IMAGE);
		
	}

	/**
	 * Must be called from the host fragment's onActivityResult; codes not listed in the switch are
	 * ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Stored even for cancelled results; the next saved file takes its prefix from it.
		currRequetCode = requestCode;
		// A cancelled camera, picker or crop changes nothing: no crop starts, cachePath stays as it was.
		if(resultCode != Activity.RESULT_OK){
			return;
		}
		switch(requestCode){
		case REQUEST_CODE_PHOTO_WEBVIEW:
	    case REQUEST_GALLERY_IMAGE:
	    case REQUEST_GALLERY_CROP_IMAGE:
	    	// resizePic(Uri) deletes the temp file afterwards whether or not resizing succeeded,
	    	// so it is read at most once.
	    	cachePath = resizePic(mImgUri);
			if(StringUtil.isEmpty(cachePath) && data != null && data.getData() != null){
				Uri uri = data.getData();
				// Fallback when the picker did not fill the temp file: resolve the returned URI to
				// a file path.
				String originalPicPath = getAbsoluteImagePath(uri,  mFragment.getActivity());
				// Unlike the Uri variant, this leaves the picked original in place.
				cachePath = resizePic(originalPicPath);
				// A URI without a usable file path is read through the content resolver into the temp file.
				if(StringUtil.isEmpty(cachePath) && copyToTemp(uri)){
					cachePath = resizePic(mImgUri);
				}
			    // The fallback path switches caching back on, so the deletion below is skipped and
			    // later results stay cached too.
			    if(!isCache){
			    	isCache = true;
			    }
			}
	    	// Pointing mImgUri at the saved file lets the non-cache step below delete that file
	    	// rather than the temp file.
	    	if(StringUtil.isNotEmpty(cachePath)){
	    		mImgUri = Uri.parse(cachePath);
	    	}
			if(!isCache){
				if(mImgUri != null){
					FileUtils.deleteFile(mImgUri.getPath());
				}
				mImgUri = null;
				cachePath = null;
			}
			break;
		case REQUEST_CODE_CAMMER_WEBVIEW:
	    case REQUEST_CAMERA_IMAGE:
	        // The temp file goes to the crop activity, and the result returns under
	        // REQUEST_CAMERA_CROP_IMAGE; nothing is saved yet.
	        if (isCrop) {
		        Intent intent = new Intent("com.android.camera.action.CROP");
		    	intent.putExtra("crop", "true");
		        intent.setDataAndType(mImgUri, "image/*");
		        intent.putExtra("outputX", cropX);
		        intent.putExtra("outputY", cropY);
		        intent.putExtra("aspectX", 1);
		        intent.putExtra("aspectY", 1);
		        intent.putExtra("return-data", true);
		        mFragment.startActivityForResult(intent, REQUEST_CAMERA_CROP_IMAGE);
	        }else {
	        	cachePath = resizePic(mImgUri);
	        	if(StringUtil.isNotEmpty(cachePath)){
	        		mImgUri = Uri.parse(cachePath);
	        	}
				if(!isCache){
					if(mImgUri != null){
						FileUtils.deleteFile(mImgUri.getPath());
					}
					mImgUri = null;
					cachePath = null;
				}
			}
	        break;
	    case REQUEST_CAMERA_CROP_IMAGE:
	    case REQUEST_PATH_CROP_IMAGE:
	    	
	    	// A null data intent leaves cachePath and mImgUri unchanged.
	    	if(data != null){
	            // In uncached mode this deletes whatever mImgUri points at before saving the
	            // cropped bitmap. After cropImageFromPath, that is the temp file, not the source.
	            if(!isCache){
		            if(mImgUri != null){
			        	FileUtils.deleteFile(mImgUri.getPath());
			        }
			        mImgUri = null;
			        cachePath = null;
	            }
			    // Only the returned Bitmap extra is used; a missing extra makes cachePath null.
			    Bitmap bitmap = data.getParcelableExtra("data");
			    cachePath = bitmap == null ? null : resizePic(bitmap);
			    if(StringUtil.isNotEmpty(cachePath)){
        			mImgUri = Uri.parse(cachePath);
        		}
			    if(!isCache){
			        if(mImgUri != null){
				        FileUtils.deleteFile(mImgUri.getPath());
			        }
			        mImgUri = null;
			        cachePath = null;
			    }
			}
	    	break;
	    }
	}
	
	/**
	 * Deletes the input file after resizing even when the result is null.
	 */
	private String resizePic(Uri uri) {
		String oldPath = uri.getPath();
		String rtn = resizePic(oldPath);
		FileUtils.deleteFile(oldPath);
		return rtn;
    }

	/**
	 * Worked example: a 1280-wide bitmap gives desWidth 640, no halving since 640 is not above
	 * 640, so sample 1 and scale 0.5 yield 640. No EXIF rotation applies here, and the input
	 * bitmap is not recycled.
	 */
	public String resizePic(Bitmap bitmap) {
		String scalePic = null;
		BitmapFactory.Options option = new BitmapFactory.Options();

		
		int width = bitmap.getWidth();
		int desWidth = Math.min(RESIZE_MIN_WIDTH, width);
		// A zero width returns null without saving.
		if (width > 0 && desWidth > 0) {

			int sample = 1;
			// Halve while still more than twice the target: width 3000 gives 1500 then 750 with
			// sample 4, and scale 640/750 brings the decoded 750 down to 640.
			while ((width / 2) > desWidth) {
				width /= 2;
				sample *= 2;
			}
			float scale = 1.0f;
			scale = desWidth * 1.0f / width;
			
            option.inJustDecodeBounds = false;  
            option.inDither = false; 
            option.inSampleSize = sample;
            option.inScaled = false;  
            option.inPreferredConfig = Bitmap.Config.ARGB_8888; 
            
            // Round-trips through an in-memory JPEG at quality 100 so the decoder can apply
            // inSampleSize.
            ByteArrayOutputStream os = new ByteArrayOutputStream();  
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);  
            InputStream is = new ByteArrayInputStream(os.toByteArray());  
			Bitmap bmp = BitmapFactory.decodeStream(is, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), option);
			
			Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			
			scalePic = saveBitmap(resizedBitmap);
		}
		
		return scalePic;
	}

	/**
	 * Returns null when the path is empty or FileUtils.hasFile rejects it, when decoding fails, or
	 * when saving fails; the source file is never deleted here.
	 */
	public String resizePic(String path) {

		String scalePic = null;

		if (StringUtil.isEmpty(path) || !FileUtils.hasFile(path)) {
			return null;
		}
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing orientation tag makes parseInt throw, which the second catch absorbs,
			// leaving degree 0 and no rotation.
			degree = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.gc();  
		BitmapFactory.Options option = new BitmapFactory.Options();

		// Bounds-only decode fills outWidth without pixels; an undecodable file leaves outWidth
		// non-positive, so the method returns null.
		option.inJustDecodeBounds = true;
		bitmap = BitmapFactory.decodeFile(path, option);
		int width = option.outWidth;
		int desWidth = Math.min(RESIZE_MIN_WIDTH, width);
		if (width > 0 && desWidth > 0) {

			int sample = 1;
			while ((width / 2) > desWidth) {
				width /= 2;
				sample *= 2;
			}
			float scale = 1.0f;
			scale = desWidth * 1.0f / width;
			
            option.inJustDecodeBounds = false;  
            option.inDither = false; 
            option.inSampleSize = sample;  
            option.inScaled = false;
            // RGB_565 halves memory per pixel against ARGB_8888 at the cost of color depth.
            option.inPreferredConfig = Bitmap.Config.RGB_565;  
            option.inPurgeable = true;  
            option.inTempStorage = new byte[100 * 1024];
            //get another bitmap
            if(bitmap != null){
            	bitmap.recycle();
            	bitmap = null;
            }
			bitmap = BitmapFactory.decodeFile(path, option);

			if(bitmap == null){
				return null;
			}
			Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // Only the plain 90, 180 and 270 orientation values rotate; mirrored or other values
            // are drawn as stored.
            if(degree == ExifInterface.ORIENTATION_ROTATE_90){
            	matrix.postRotate(90);
            }else if(degree == ExifInterface.ORIENTATION_ROTATE_270){
            	matrix.postRotate(-90);
            }else if(degree == ExifInterface.ORIENTATION_ROTATE_180){
            	matrix.postRotate(180);
            }
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// The field keeps the scaled, rotated image, which getBitmap returns.
			bitmap = resizedBitmap;
			scalePic = saveBitmap(resizedBitmap);
		}

		return scalePic;
	}

	public static String getAbsoluteImagePath(Uri uri, Activity activity) {
		String path;
		if (uri.toString().startsWith("content://media/external/images")) {
			String[] proj = { MediaStore.Images.Media.DATA };
			@SuppressWarnings("deprecation")
			Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}else{
			path = uri.getPath();
		}
		return path;
	}

	/**
	 * Copies the content behind the URI into the temp file in 8 KB chunks; returns false when the
	 * resolver gives no stream or any IOException occurs.
	 */
	private boolean copyToTemp(Uri uri) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = mFragment.getActivity().getContentResolver().openInputStream(uri);
			if (in == null) {
				return false;
			}
			out = new FileOutputStream(mImgUri.getPath());
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes a JPEG at quality 98 into a new file named by getFileName, which uses up the one-shot
	 * naming state.
	 */
	private String saveBitmap(Bitmap bm) {
		Uri uri = getCaptrueUri();
		String path = null;
		// Returns null when there is nothing to write, no target URI or the file cannot be written.
		// Otherwise the result is a path under the image directory.
		if(uri == null || bm == null){
			return null;
		}
		
		File myCaptureFile = new File(uri.getPath());
		BufferedOutputStream bos = null;

		try {
			bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			bm.compress(Bitmap.CompressFormat.JPEG, 98, bos);
			bos.flush();
			path = myCaptureFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return path;
	}
	/**
	 * Unlike reset, keeps cachePath and all flags.
	 */
	public void destroy(){
		 mImgUri = getTempUri();
	     if(bitmap != null){
	        	bitmap.recycle();
	        }
	        bitmap = null;
	}
	
	/**
	 * Unlike reset, turns caching and cropping off and leaves cachePath as it was.
	 */
	public void reSet(){
		mImgUri = getTempUri();
		isCache = false;
		isCrop = false;
		if(bitmap != null){
			bitmap.recycle();
		}
		bitmap = null;
	}
	
	/**
	 * Creates the image directory if needed; because time names are one-shot, a second save right
	 * after gets a UUID name instead of a clashing timestamp.
	 */
	private Uri getCaptrueUri() {
		String fileName = getFileName() + IMAGE_TYPE;
		File dirFile = new File(CACHE_PATH + IMAGE_FILE);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(dirFile, fileName);
		return Uri.fromFile(myCaptureFile);
	}
	
	/**
	 * The name never changes, so each request overwrites the previous temp file.
	 */
	private Uri getTempUri(){
		String fileName = "temp_data" + IMAGE_TYPE;
		File dirFile = new File(CACHE_PATH + IMAGE_FILE);
		if (!dirFile.exists() ) {
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(dirFile, fileName);
		return Uri.fromFile(myCaptureFile);
	}
	
	/**
	 * Example: with time names on after a REQUEST_CAMERA_IMAGE result, the name is camera_
	 * followed by the 14-digit yyyyMMddHHmmss timestamp. Both branches reset currRequetCode to 0.
	 */
	public String getFileName(){
		String fileName;
		if(isUseTimeName){

			String header = "";
			// The two crop-result codes, REQUEST_CAMERA_CROP_IMAGE and REQUEST_PATH_CROP_IMAGE,
			// get no prefix, only the timestamp.
			if (currRequetCode == REQUEST_CAMERA_IMAGE || currRequetCode ==REQUEST_CODE_CAMMER_WEBVIEW) {
				header = "camera_";
			} else if (currRequetCode == REQUEST_GALLERY_IMAGE || currRequetCode == REQUEST_GALLERY_CROP_IMAGE||currRequetCode == REQUEST_CODE_PHOTO_WEBVIEW) {
				header = "pic_";
			}
			
			Date now = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss"); 
			isUseTimeName =false;
			currRequetCode = 0;
			fileName = header + dateFormat.format(now);
		}else {
			currRequetCode = 0;
			fileName = StringUtil.getUUID();
		}
		return fileName;
	}
}
