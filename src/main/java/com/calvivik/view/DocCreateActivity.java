/*
 * Lets the user enter a title and attach up to nine pictures, from the album or the camera, and
 * then creates a document on the server. Selected pictures are kept in Bimp.selectedMap, keyed by
 * file path; the grid is rebuilt from that map on every resume, and Bimp.clearDatas() runs on
 * destroy. Pressing confirm calls uploadPhoto. Its background task uploads each picture, registers
 * it to get an image file id, and then calls the createdoc endpoint with the title, the category
 * and the joined ids. The results "1#", "2#" and "3#" mark which stage failed. photo() must set
 * photoPath before the camera returns, because onActivityResult reads it.
 */
package com.calvivik.view;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.blog.PhotoActivity;
import com.calvivik.view.blog.SelectPictureBucketActivity;
import com.calvivik.view.blog.adapter.GridAdapter;
import com.calvivik.view.blog.photo.Bimp;
import com.calvivik.view.blog.pop.MyPopupWindow;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocCreateActivity extends	BaseDialogActivity implements
View.OnClickListener{
	/**
	 * Anchor view that is handed to MyPopupWindow when the picture source popup is built.
	 */
	private View bottomBtnLayout;
	private GridAdapter gridAdapter;
	private GridView mGridView;
	private EditText titleEditText;
	private InputMethodManager imm;
	/**
	 * Set by photo() just before the camera starts, and read back in onActivityResult for request
	 * 1000; empty until the first capture.
	 */
	private String photoPath = "";
	/**
	 * Taken from the "id" intent extra and appended as the seccategory query parameter of the
	 * createdoc request.
	 */
	private String seccategory;
	/**
	 * Holds the running upload so that a second confirm can cancel it before starting a new one.
	 */
	private AsyncTask<Void,Void,String> uploadTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doc_create_layout);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.comfirm).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setVisibility(View.GONE);
		titleEditText = (EditText) findViewById(R.id.doc_title);
		mGridView = (GridView) findViewById(R.id.doc_create_gridview);
		bottomBtnLayout = findViewById(R.id.root_id);
		seccategory = getIntent().getStringExtra("id");
		initGridView();
	}
	
	private void initGridView(){
		gridAdapter = new GridAdapter(this);
		// A ColorDrawable with color 0 is fully transparent, so tapped cells show no selector
		// highlight.
		mGridView.setSelector(new ColorDrawable(0));
		mGridView.setAdapter(gridAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// In delete mode a tap only leaves delete mode; it also opens the picker when no
				// pictures are held and the first cell is tapped.
				boolean isShowDeleteIcon = ((GridAdapter)parent.getAdapter()).isShowDeleteIcon();
				if (isShowDeleteIcon) {
					gridAdapter.setShowDeleteIcon(false);
					gridAdapter.notifyDataSetChanged();
					if (Bimp.selectedMap.size()==0 && position == 0) {
						createPhotoSelectPop();
					} 
				}else {
					// The cell at index size is treated as the add cell. With 3 pictures,
					// positions 0–2 open PhotoActivity with that index as "ID", and position 3
					// opens the picker.
					if(position == Bimp.selectedMap.size()){
						createPhotoSelectPop();
					}
					else{//打开一张图片
						Intent intent = new Intent(DocCreateActivity.this, PhotoActivity.class);
						intent.putExtra("ID", position);
						startActivity(intent);
					}
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press on the add cell changes nothing, but it still returns true, which
				// consumes the press so no click follows.
				if (position!=Bimp.selectedMap.size()) {
					boolean isShowDeleteIcon = ((GridAdapter)parent.getAdapter()).isShowDeleteIcon();
					if (isShowDeleteIcon) {
						isShowDeleteIcon = false;
					} else {
						isShowDeleteIcon = true;
					}
					gridAdapter.setShowDeleteIcon(isShowDeleteIcon);
					gridAdapter.notifyDataSetChanged();		
				}
				return true;
			}
		});
	}

	private void showImageGridView(){
		List<Bitmap> list = new ArrayList<Bitmap>();
		List<String> keyList = new ArrayList<String>();
		Bitmap bitmap;
		String key;
		// Bitmaps and keys are gathered in the same pass, so index i of list and keyList refer to
		// the same entry.
		Iterator<Map.Entry<String, Bitmap>> itr = Bimp.selectedMap.entrySet().iterator();    
		while(itr.hasNext()){    
			Map.Entry<String, Bitmap> entry=itr.next();    
			bitmap = entry.getValue();
			list.add(bitmap);
			key = entry.getKey();
			keyList.add(key);
		}  
		if (gridAdapter!=null) {
			gridAdapter.setDatas(list);
			gridAdapter.setShowDeleteIcon(false);
			gridAdapter.setKeyList(keyList);
			gridAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here picks up pictures added by the album screens or the camera, and changes
		// made in PhotoActivity.
		showImageGridView();
	}
	private void createPhotoSelectPop(){
		final MyPopupWindow popupWindow = new MyPopupWindow(this, bottomBtnLayout);
		popupWindow.getButton1().setText(getResources().getString(R.string.select_from_album));
		popupWindow.getButton2().setText(getResources().getString(R.string.taking_pictures));
		popupWindow.getButton1().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DocCreateActivity.this,SelectPictureBucketActivity.class);
				startActivity(intent);
				popupWindow.dismiss();
			}
		});
		
		popupWindow.getButton2().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup stays open when the camera permission check returns false.
				if(ActivityUtil.hasPermission(DocCreateActivity.this, Manifest.permission.CAMERA,
						getString(R.string.no_cammer_permission))){
					photo();
					popupWindow.dismiss();
				}
			}
		});
	}

	/*** 复制一个bitmap对象到本地 **/
	public File saveBitmap(Bitmap bm, String picName) {
		try {
			// Writes the bitmap as a JPEG at quality 90, named picName plus ".JPEG", in the photo
			// folder. It returns null on any I/O failure.
			File file = new File(getFilePath(), picName + ".JPEG");
			if (file.exists()) {
				// An existing file with the same name is replaced, not appended to.
				file.delete();
			}
			FileOutputStream out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			return file;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1000:
			if (resultCode == Activity.RESULT_OK) {
				// Caps the selection at nine pictures. With 8 held, the capture is added and makes
				// 9; with 9 held, it is dropped and a toast is shown.
				if (Bimp.selectedMap.size()<9) {
					ActivityUtil.resizePic(photoPath,95);
					Bitmap bm = createBitmap(photoPath);
					// createBitmap yields null when decoding throws, and then the captured photo
					// is not added.
					if (bm != null) {
						Bimp.selectedMap.put(photoPath,bm);
					}
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.upload_image_limited, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	private Bitmap createBitmap(String path) {
		Bitmap bm = null;
		try {
			bm = Bimp.revitionImageSize(path);// 重新编码
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity hides the keyboard when a focused view has a window
		// token.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null)
				if (getCurrentFocus().getWindowToken() != null)
					hideSoftInput();
		}
		return super.onTouchEvent(event);
	}

	private void photo() {
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file is named after the current time in milliseconds, so each capture gets its own
		// path.
		File file = new File(getFilePath(), String.valueOf(System.currentTimeMillis()) + ".jpg");
		photoPath = file.getPath();
		Uri imageUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			openCameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			imageUri = FileProvider.getUriForFile(this, "com.calvivik.pad.fileProvider", file);
		}else{
			imageUri = Uri.fromFile(file);
		}
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
		startActivityForResult(openCameraIntent, 1000);
	}
	
	private void uploadPhoto(final String feedback){
		// Reuses the existing dialog if there is one; otherwise it creates a non-cancelable one on
		// first use.
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(DocCreateActivity.this, null,
					getResources().getString(R.string.doc_net_request), false, false);			
		}
		if (uploadTask!=null) {
			uploadTask.cancel(true);
			uploadTask = null;
		}
		// Filled on the background thread with one image file id for each picture the server
		// reports as registered.
		final ArrayList<String> docidList = new ArrayList<String>();
		uploadTask = new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				Iterator<Map.Entry<String, Bitmap>> itr = Bimp.selectedMap.entrySet().iterator();  
				String path;
				String fileName;
				String contentType = "image/jpg";
				String uploadkey;
				String name;
				String url;
				EMobileHttpClient client = EMobileApplication.mClient;
				while(itr.hasNext()){
					Map.Entry<String, Bitmap> entry=itr.next();
					path = entry.getKey();
					// Keeps the text after the last slash, so "/x/photo/123.jpg" becomes
					// "123.jpg".
					fileName = path.substring(path.lastIndexOf("/")+1);
					uploadkey = StringUtil.getUid();
					url = Constants.serverAdd+"?sessionkey="+Constants.sessionKey;
					Map<String,String> uploadParams = new HashMap<String, String>();
					uploadParams.put("uploadFileName", fileName);
					uploadParams.put("uploadContentType", contentType);
					uploadParams.put("uploadKey", uploadkey);
					uploadParams.put("method", "upload");
					
					File file = new File(path);
					long fileLength = file.length();			
					// Files over 1 MiB (1048576 bytes) are re-encoded from the in-memory bitmap. A
					// 2,000,000-byte file is sent as fileName plus ".JPEG". If saveBitmap returns
					// null, the original file is sent.
					if(fileLength>1048576L){
						File compressed = saveBitmap(entry.getValue(), fileName);
						if (compressed != null) {
							file = compressed;
						}
					}		
					try {
						JSONObject json = client.uploadMediaFile(url,uploadParams,file);
						// The server's first "upload" entry supplies the uploadKey and fileName
						// used for registration. Any exception ends the whole task with "1#", and
						// pictures sent earlier stay uploaded.
						JSONArray jsonArray = json.getJSONArray("upload");
						json = jsonArray.getJSONObject(0);
						uploadkey = json.getString("uploadKey");
						name = json.getString("fileName");
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_get_data_form_server), Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
						return "1#";
					}
					
					try {
						// Registers the upload under Constants.contactItem.id. A result other than
						// "success" just adds no id and the loop goes on; only an exception aborts
						// with "2#".
						JSONObject jsonObject = EMobileHttpClientData.sendCommentPhotoRequest(
								Constants.contactItem.id,name, uploadkey);
						String result = JSonUtil.getString(jsonObject, "result");
						if ("success".equals(result)) {
							docidList.add(JSonUtil.getString(jsonObject, "imagefileid"));
						}
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_get_data_form_server), Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
						return "2#";
					}
				}
				StringBuffer urlBuffer = new StringBuffer();
				// The base address has "/client.do" removed before the document path is added. The
				// title is URI-encoded so spaces and non-ASCII text survive the query.
				urlBuffer.append(Constants.serverAdd.replace("/client.do", ""));
				urlBuffer.append("/mobile/plugin/2/operDocJSON.jsp?operation=createdoc");
				urlBuffer.append("&docsubject="+Uri.encode(feedback));
				urlBuffer.append("&seccategory="+seccategory);
				// Ids are joined with commas, so ["11","12"] gives "&imagefileids=11,12"; the
				// parameter is left out when no picture was registered.
				if (docidList.size()>0) {
					urlBuffer.append("&imagefileids=");
					for(int i=0;i<docidList.size();i++ ){
						if(i!=docidList.size()-1){
							urlBuffer.append(docidList.get(i)+",");
						}else{
							urlBuffer.append(docidList.get(i));
						}
					}
				}			
				try {
					JSONObject json = client.getAndGetJson(urlBuffer.toString());
					// Returns the server's "result" field; a null response or an exception falls
					// through to "3#".
					if (json!=null) {
						return JSonUtil.getString(json, "result");						
					}					
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_get_data_form_server), Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}
				return "3#";
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Each failure prefix shows its own toast. Only a result starting with "success"
				// closes the screen; any other value leaves it open with the input kept.
				progressDialog.dismiss();
				if (result.startsWith("1#")) {
					Toast.makeText(getApplicationContext(), "文件上传失败", Toast.LENGTH_SHORT).show();
				}else if (result.startsWith("2#")) {
					Toast.makeText(getApplicationContext(), "中转失败", Toast.LENGTH_SHORT).show();
				}else if (result.startsWith("3#")) {
					Toast.makeText(getApplicationContext(), "json解析失败", Toast.LENGTH_SHORT).show();
				}else if (result.startsWith("success")) {
					Toast.makeText(getApplicationContext(), "成功", Toast.LENGTH_SHORT).show();
					DocCreateActivity.this.finish();
				}
				super.onPostExecute(result);
			}		
		}.execute();
	}

	/**
	 * Uses a folder under the external storage root when storage is mounted, otherwise one under
	 * the app's internal files directory. mkdirs runs on every call, so the folder exists before a
	 * file is written.
	 */
	protected String getFilePath() {
        File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory(); // 获取根目录
		}

		String filePath = sdDir == null ? null : sdDir.toString();
		if (filePath == null) {
			File mFile = new File(this.getFilesDir().getPath() + "/data/blog/photo");
			mFile.mkdirs();
			filePath = getFilesDir().getPath() + "/data/blog/photo";
		} else {
			filePath = filePath + "/Android/data/"
					+ "com.calvivik.view" + "/blog/photo";
			// 创建文件目录
			File mFile = new File(filePath);
			mFile.mkdirs();
		}

		return filePath;
	}
	
	private void hideSoftInput(){
		if (imm.isActive() && getCurrentFocus() != null) {
			// HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.comfirm:
			hideSoftInput();		
			// The title is trimmed, so a title of only spaces counts as empty and blocks the
			// upload.
			String feedback = titleEditText.getText().toString().trim();
			if (feedback.length()>0) {
				uploadPhoto(feedback);					
			} else {
				Toast.makeText(getApplicationContext(), R.string.title_null, Toast.LENGTH_SHORT).show();
			}
			break;
			default:
				break;
		}		
	}

	@Override
	protected void onDestroy() {
		// Runs whenever the screen is destroyed, whether by back or by finish after a successful
		// create.
		Bimp.clearDatas();
		super.onDestroy();
	}
}
