/*
 * Downloads one attachment from a URL into a download folder on external storage, shows progress,
 * and then hands the file to a viewer or editor chosen by its extension, its MIME type and the
 * launch flags in the starting intent. init reads the intent, works out file name, MIME type and
 * extension, and starts DownLoadTask. The task's onPostExecute stores the saved location in the
 * shared path field, which the open routines and broadcast receivers read afterwards. A
 * main-thread handler receives the task's messages and either retries the download once without
 * the session key or shows the share menu. Editing apps report back through onActivityResult or
 * through broadcasts, and both routes pass the edited file's location to the caller with result
 * code 5566 before finishing; finish cancels the task and releases the receiver and the service
 * binding, and back navigation is routed through it.
 */
package com.calvivik.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.wps.moffice.service.OfficeService;
import cn.wps.moffice.service.doc.Document;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ContentTypeToExtension;
import com.calvivik.view.util.DownLoadFile;
import com.calvivik.view.util.StringUtil;
import com.kinggrid.iappoffice.IAppOffice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class DownLoadActivity extends BaseDialogActivity implements
		View.OnClickListener {
	private Button openButton;

	private String contentType;
	private TextView fileNameText;
	private String fileName;
	private TextView progress_text;
	private TextView title;
	private View top_back;
	private ProgressBar progress;
	private String url;
	/**
	 * Message code the download task sends when a request that had the session key appended fails;
	 * the handler answers it by downloading again from urlWithNotSessionKey.
	 */
	private final int RelaodWithNotSessionKey = 1;
	private String cookieString;
	/**
	 * Set by the download task only after at least one byte was read; onPostExecute and
	 * onProgressUpdate use it to decide that the file is complete.
	 */
	private boolean isDownScuess = false;
	/**
	 * The intent's URL as it was before the session key was appended; it stays null when nothing
	 * was appended, and then no retry is requested.
	 */
	private String urlWithNotSessionKey;
	/**
	 * Limits the retry without the session key to one per activity.
	 */
	private boolean hasReaload = false;
	private DownLoadTask tastk;
	private String extension;
	private ImageView type_image;
	private Button openButtonMobile;
    /**
     * Absolute location of the downloaded file, set in onPostExecute; the type-choice dialog in
     * openFile renames the file and updates this field to match.
     */
    private String path;
    /**
     * Defaults to true when the intent omits it; when false, a PDF gets a generated file name and
     * MuPDFActivity opens in edit mode under a request code that expects a result.
     */
    private boolean isOnlyReadMode;
    /**
     * Set when the embedded office engine broadcasts a save, so that the later close broadcast
     * knows it must return the file location.
     */
    private boolean isIappSave = false;
    
	/** 是否用wafa阅读器打开 */
	boolean isOpenByWafa = false;
	/** 在永中中打开 */
	public boolean isOpenByYZoffice = false;
	
	/** 在WPS中打开 **/
	public boolean isOpenByWPS = false;
	
	public boolean isOpenByIappOffice = false;
	
	/** 是否可编辑 **/
	public boolean isEidt = false;
	
	private IAppOffice iappoffice;//金格office
	/**
	 * Receiver created by registerIntentFilters for the embedded office engine's broadcasts.
	 */
	protected GetReceiver getRec;
	/**
	 * Builds the screen only when the base class accepted creation; the download folders are
	 * emptied before init starts the new download into one of them.
	 */
	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.down_load);
			delteDirFiles();
			init();
			return true;
		} else {
			return false;
		}
	} 
	/**
	 * Reads the launch flags, builds the request URL and works out file name, MIME type and
	 * extension before starting the download; any exception shows a failure toast and closes the
	 * activity.
	 */
	private void init() {
		try {
			 Intent intent = getIntent();
			 isOnlyReadMode = intent.getBooleanExtra("isOnlyReadMode",true);
			 isOpenByWafa = intent.getBooleanExtra("isOpenByWafa", false);
			 isOpenByYZoffice = intent.getBooleanExtra("isOpenByYZoffice", false);
			 isOpenByWPS = intent.getBooleanExtra("isOpenByWPS", false);
			 isOpenByIappOffice = intent.getBooleanExtra("isOpenByIappOffice", false);
			 isEidt = intent.getBooleanExtra("isEidt", false);
			 url = intent.getStringExtra("url");
			 cookieString = intent.getStringExtra("cookie");
			 // When no explicit cookie is given, and unless the intent sets isContainSession to
			 // false, the global session key is appended as a query parameter; the plain URL is
			 // kept for the retry. For example, a URL ending in '?fileid=7' becomes the same URL
			 // plus '&sessionkey=' and the key.
			 if(cookieString == null && intent.getBooleanExtra("isContainSession", true)){
				 if (!url.contains("&sessionkey="))
				 {
					 urlWithNotSessionKey = url;
					 url = url+"&sessionkey="+Constants.sessionKey;
				 }
			 }
			 
			 progress = (ProgressBar) findViewById(R.id.progress);

			 openButton = (Button) findViewById(R.id.open);
			 openButtonMobile = (Button) findViewById(R.id.open_pdf_with_emobile);
			 openButtonMobile.setOnClickListener(this);
			 openButton.setOnClickListener(this);
			 fileNameText = (TextView) findViewById(R.id.file_name);
			 fileName = ActivityUtil.getRequestParameterForUrl(url, "filename");


			 // Fallback when the URL has no filename parameter: the text from the last slash
			 // onward is used, so '.../files/report.doc' gives '/report.doc'. The leading slash is
			 // dropped later, when the download builds the local file through getName.
			 if(StringUtil.isEmpty(fileName)){
				 fileName = url.substring(url.lastIndexOf("/"));
			 }
			 if(fileName == null){
				 fileName = "";
			 }
			 
			 // The filename parameter may be percent-encoded, so it is decoded as UTF-8 before
			 // display and type detection.
			 fileName = URLDecoder.decode(fileName,"utf-8");

			 // 可编辑的pdf使用新生成的文件名
			 if(!isOnlyReadMode && (fileName.endsWith(".pdf")||fileName.endsWith(".PDF"))){
				 fileName = getPdfFileName();
			 }

			 if(fileNameText != null){
				fileNameText.setText(fileName);
			 }

			 // The MIME type comes from the file name first, and from the intent's mimetype extra
			 // only when the name gives nothing.
			 contentType = ActivityUtil.fileType(fileName);
  
			 if(ActivityUtil.isNull(contentType))
			 {				 
				 contentType = intent.getStringExtra("mimetype");
			 }
			 
			 extension = ActivityUtil.getFileExtension(fileName);

			 // The extension falls back to the one derived from the MIME type.
			 if(ActivityUtil.isNull(extension))
			 {
				 extension = ContentTypeToExtension.TranContentTypeWithNoPoint(contentType);
			 }

			 // With no extension from either source, contentType is blanked, so the open logic
			 // treats the type as unknown.
			 if(ActivityUtil.isNull(extension))
			 {
				 contentType = "";
			 }

			top_back = findViewById(R.id.top_back);
			top_back.setOnClickListener(this);
			progress_text = (TextView) findViewById(R.id.progress_text);
			title = (TextView) findViewById(R.id.title);
			title.setText(R.string.appendix);

			 // The extension selects the file-type icon shown while the download runs.
			 type_image = (ImageView) findViewById(io.rong.imkit.R.id.type_image);
			 type_image.setImageResource(ActivityUtil.getImageResIdByExtension(extension));

			 downLoadFile();

		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(this, "文件打开失败", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Starts nothing when the URL is empty, which leaves the screen with no progress and no opened
	 * file.
	 */
	private void downLoadFile(){
		 if(!ActivityUtil.isNull(url)){
			 tastk = new DownLoadTask();
			 tastk.execute(url,contentType);
		 }
	}

	/**
	 * Cancels the download, drops the save receiver and unbinds the office service before closing;
	 * failures while releasing are logged so that the activity still closes.
	 */
	@Override
	public void finish() {
		if(tastk != null){
			tastk.cancel(true);
			tastk = null;
		}
		try {
			if(wpsProSaveReceiver != null){
				unregisterReceiver(wpsProSaveReceiver);
				wpsProSaveReceiver = null;
			}
			if(isBindOfficeService){
				unbindService(connection);
				isBindOfficeService = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.finish();
	}

	// 删除下载目录里的文件
	private void delteDirFiles() {
		try {
			File m_oDeviceRootPath = new File(Environment
					.getExternalStorageDirectory()
					+ "/Android/data/com.calvivik.view/download/");
			if (m_oDeviceRootPath.exists()) {
				final File children[] = m_oDeviceRootPath.listFiles();
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						if (children[i] != null) {
							children[i].delete();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 下载目录
		try {
			File m_oDeviceRootPath = new File(Environment
					.getExternalStorageDirectory()
					+ "/com.calvivik.view/download/");
			if (m_oDeviceRootPath.exists()) {
				final File children[] = m_oDeviceRootPath.listFiles();
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						if (children[i] != null) {
							children[i].delete();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The open button sends PDFs to any installed viewer through a system intent and sends other
	 * files to openFile; the second button opens PDFs in the in-app MuPDFActivity instead.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.open:
			{
				// This is an exact lowercase match, while the second button and onPostExecute
				// compare ignoring case, so a file whose extension is 'PDF' goes to openFile from
				// this button.
				if("pdf".equals(extension))
				{
				    DownLoadFile downLoadFile = new DownLoadFile();
				    Intent intent=downLoadFile.getFileIntent(path, "application/pdf");
					  if(ActivityUtil.isExistIntentCanResponseWithNoTost(intent, this))
					  {
				          startActivity(intent); 
					  }else{
				          cannotOpenToast();			    	  
					  }
				}else{
					openFile();
				}
			}
			break;
			case R.id.open_pdf_with_emobile:
			{
				if("pdf".equalsIgnoreCase(extension))
				{
					if(checkFilePression()){
						 Uri uri = Uri.parse(path);
						 Intent intent = new Intent(this, MuPDFActivity.class);
						 intent.setAction(Intent.ACTION_VIEW);
						 intent.setData(uri);
						 intent.putExtra("pdfPath", path);

						 // A URL that carries fromMobilemode=1 decides the mode: edit=1 opens the
						 // PDF for editing, anything else opens it read-only, and the result
						 // arrives under request code 1212. Other URLs use isOnlyReadMode and
						 // request code 1111.
						 if (url.contains("fromMobilemode=1"))
						 {
							 if (url.contains("edit=1"))
							 {
								 intent.putExtra("readMode", false);
							 }else{
								 intent.putExtra("readMode", true);
							 }	
							 startActivityForResult(intent, 1212);
						 }else{

							 intent.putExtra("readMode", isOnlyReadMode);
							 startActivityForResult(intent, 1111);
						 }
					}else{
						ActivityUtil.DisplayToast(DownLoadActivity.this,getResources().getString(R.string.xuan_fu_permission));
					}
				}else{
					openFile();
				}
			}break;
			case R.id.top_back:
				finish();
				break;
		}
	}
	/**用视频播放器打开文件的Intent**/
	public Intent getVideoFileIntent(String path) {
	    Intent intent = new Intent("android.intent.action.VIEW");
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra("oneshot", 0);
	    intent.putExtra("configchange", 0);
	    Uri uri = Uri.fromFile(new File(path));
	    intent.setDataAndType(uri, "video/*");
	    return intent;
  }
  
  /**
   * Picks a handler for the downloaded file in this order: cebx reader, OFD reader, image viewer,
   * video player, then whatever openIntent chooses. When no activity handles the MIME type, the
   * user picks a type from a list instead. Does nothing while path is empty, for example before
   * the download has finished.
   */
  private void openFile(){
		if(StringUtil.isNotEmpty(path)) {
			if (path.endsWith(".cebx")) {
				if(ActivityUtil.checkPackage("com.wafa.reader", this)) {
					openCebx(path);
				} else {
					ActivityUtil.DisplayToast(DownLoadActivity.this,getResources().getString(R.string.no_app_open_bywafa));
				}
			} else if (path.endsWith("ofd") || path.endsWith("OFD")) {
				if(ActivityUtil.checkPackage("com.suwell.ofdreader", this)) {
					try {
						Intent openOFDintent = new Intent("com.suwell.ofdreader.READER");
						openOFDintent.putExtra("OFD_FILE_PATH", path);
						if(isEidt) {
							openOFDintent.putExtra("OFD_FILE_EDIT", true);
						} else {
							openOFDintent.putExtra("OFD_FILE_EDIT", false);
						}
						startActivityForResult(openOFDintent, 1001);
					} catch(Exception e) {
						ActivityUtil.DisplayToast(DownLoadActivity.this, getResources().getString(R.string.please_install_an_editable_version_of_the_ofd_reader));
					}
				} else {
					ActivityUtil.DisplayToast(DownLoadActivity.this, getResources().getString(R.string.please_install_an_editable_version_of_the_ofd_reader));
				}
			} else if (!ActivityUtil.isNull(contentType) && contentType.contains("image")) {
				openIntent(path, contentType);
			} else if(path.endsWith("3gp") || path.endsWith("mp4")){
				/**支持打开视频类型**/
				Intent intent = getVideoFileIntent(path);
				startActivity(intent);
			} else {
				DownLoadFile downLoadFile = new DownLoadFile();
				Intent intent = downLoadFile.getFileIntent(path, contentType);
				// openIntent runs only when some activity can handle the intent that getFileIntent
				// builds for the MIME type; an empty type, or no handler, leads to the choice
				// dialog.
				if (!ActivityUtil.isNull(contentType) && ActivityUtil.isExistIntentCanResponseWithNoTost(intent, this))
				{
					openIntent(path, contentType);
				}
				else
				{
					// 弹出一个文件类型的对话框
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getResources().getString(R.string.choose_file_style));
					// List order matters: the index p in the click handler selects the MIME type,
					// so the entries and the branches must stay aligned. Both docx and doc map to
					// the Word type, and both xls and xlsx map to the Excel type.
					String[]content_type_s = {"pdf","docx","rar","zip","doc","xls","xlsx","ppt","gif","png","jpg","txt","chm","html"};
					builder.setSingleChoiceItems(content_type_s, 0, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface d, int p) {
							d.dismiss();

							if(p == 0){
								contentType = "application/pdf";
							}else if(p == 1){
								contentType = "application/msword";
							}else if(p == 2){
								contentType = "application/rar";
							}else if(p == 3){
								contentType = "application/zip";
							}else if(p == 4){
								contentType = "application/msword";
							}else if(p == 5){
								contentType = "application/vnd.ms-excel";
							}else if(p == 6){
								contentType = "application/vnd.ms-excel";
							}else if(p == 7){
								contentType = "application/vnd.ms-powerpoint";
							}else if(p == 8){
								contentType = "image/gif";
							}else if(p == 9){
								contentType = "image/png";
							}else if(p == 10){
								contentType = "image/jpeg";
							}else if(p == 11){
								contentType = "text/plain";
							}else if(p == 12){
								contentType = "application/x-chm";
							}else if(p == 13){
								contentType = "text/html";
							}

							// The file on disk is renamed by appending the extension that
							// TranContentType gives for the chosen type, and path follows the
							// rename. For example, picking index 9 sets image/png, renames the
							// file and opens it. contentType is cleared afterwards, so the choice
							// is not kept in the field.
							File file = new File(path);
							file.renameTo(new File(path+ContentTypeToExtension.TranContentType(contentType)));
							path = path+ContentTypeToExtension.TranContentType(contentType);
							openIntent(path, contentType);
							contentType = "";
						}
					});
					builder.show();
				}
			}
		}
	}

	/**
	 * Dispatches by MIME type and suffix: images go to the picture viewer, PDFs to MuPDFActivity,
	 * cebx and OFD files to their readers, office documents to the editor chosen by the launch
	 * flags, and anything else to the intent from getFileIntent. Nothing happens when path or type
	 * is empty.
	 */
	private void openIntent(String path, String contentType) {
		if(!ActivityUtil.isNull(path)
				&& !ActivityUtil.isNull(contentType)){
			DownLoadFile downLoadFile = new DownLoadFile();
			Intent intent = downLoadFile.getFileIntent(path, contentType);
            if(contentType!=null&&contentType.contains("image"))
            {
                ActivityUtil.openPicture(this, path);

			}else if(contentType != null && contentType.contains("pdf")&&ActivityUtil.getAndroidSDKVersion() > 10){
                if(checkFilePression()){
					Uri uri = Uri.parse(path);
					intent = new Intent(this, MuPDFActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(uri);
					intent.putExtra("pdfPath", path);

					if (isOnlyReadMode) {

						intent.putExtra("readMode", true);

						startActivity(intent);
					} else {

						intent.putExtra("readMode", false);

						startActivityForResult(intent, 1111);
					}
				}else{
					ActivityUtil.DisplayToast(DownLoadActivity.this,getResources().getString(R.string.xuan_fu_permission));
				}

            }
            else if((path != null && path.endsWith(".cebx")) || (contentType != null && contentType.contains("cebx")))
            {
            	if(ActivityUtil.checkPackage("com.wafa.reader", this))
            	{
            		openCebx(path);                            
            	}
            	else
            	{
            		ActivityUtil.DisplayToast(DownLoadActivity.this,getResources().getString(R.string.no_app_open_bywafa));
            	}
            }
            else if(path.endsWith("ofd") || path.endsWith("OFD")){
				if(ActivityUtil.checkPackage("com.suwell.ofdreader", this)) {
							try {
								Intent openOFDintent = new Intent("com.suwell.ofdreader.READER");
								openOFDintent.putExtra("OFD_FILE_PATH", path);
								if(isEidt) {
									openOFDintent.putExtra("OFD_FILE_EDIT", true);
								} else {
									openOFDintent.putExtra("OFD_FILE_EDIT", false);
								}
								startActivityForResult(openOFDintent, 1001);
							} catch(Exception e) {
								ActivityUtil.DisplayToast(DownLoadActivity.this, getResources().getString(R.string.please_install_an_editable_version_of_the_ofd_reader));
							}
				} else {
							ActivityUtil.DisplayToast(DownLoadActivity.this, getResources().getString(R.string.please_install_an_editable_version_of_the_ofd_reader));
				}
        	}
        	else
        	{
        		
        		// Office suffixes go to an editor when one of the launch flags selects it. The
        		// flags are tested in the order shown and each branch returns, so a file with none
        		// of them set continues to the generic intent below.
        		if(path.endsWith("doc") 
						|| path.endsWith("docx")
						|| path.endsWith("ppt")
						|| path.endsWith("pptx")
						|| path.endsWith("xls")
						|| path.endsWith("xlsx")
						|| path.endsWith("wps")
        				) {
        			if(isOpenByYZoffice)
        			{
						// On devices that ActivityUtil.isEbook reports, a different package and a
						// different launch action are used.
						if (ActivityUtil.isEbook()) {
							openOfficeByYZForEBook("com.elnovex.office");
							return;
						}
        				openOfficeByYZ("com.yozo.office");
        				return;
					}else if(isOpenByWPS){
						// The professional package is driven through the service binding on a
						// background task, and the standard package gets a plain intent; when
						// neither is installed, only a toast appears.
						if (ActivityUtil.checkPackage("com.kingsoft.moffice_pro", this)) {
							OpenOfficeByAidlTask task = new OpenOfficeByAidlTask();
							task.execute("");
						} else {
							if (ActivityUtil.checkPackage("cn.wps.moffice_eng",this)) {
								openOfficeByWPS();
							} else {
								DisplayToast(getString(R.string.please_install_WPS));
							}
						}
						return;

					}else if(isOpenByIappOffice){
						// Without the embedded engine's licence string, the flag is cleared and
						// openIntent is called again. That call skips this branch, because all
						// three flags are now false, and opens the file through the generic intent
						// before the toast is shown.
						if(StringUtil.isNotEmpty(Constants.iappCopyRight)){
							openOfficeByIapp();
							return;
						}else{
							isOpenByIappOffice = false;
							openIntent(path, contentType);
							DisplayToast(getResources().getString(R.string.you_no_permission_to_sign_by_JinGe));
							return;
						}
        			}
        		}
            	if(ActivityUtil.isExistIntentCanResponseWithNoTost(intent, this))
            	{
            		// From API 24, an app that targets that level may not put a file URI in an
            		// intent. The file is therefore wrapped as a content URI from the app's
            		// FileProvider, with read permission granted. For URLs containing either of
            		// the two tested markers, the VM policy is instead replaced by one built with
            		// no checks enabled.
            		if (Build.VERSION.SDK_INT >= 24) {
            			if(url.contains("m.portal.example") || url.contains("203.0.113.10")){
							StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
							StrictMode.setVmPolicy(builder.build());
						}else{
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							Uri contentUri = FileProvider.getUriForFile(this, "com.calvivik.pad.fileProvider", new File(path));
							intent.setDataAndType(contentUri, contentType);
						}
                    }
					startActivity(intent);
            	}
            	else
            	{
            		cannotOpenToast();            		
            	}	
        	}			
		} 
	}

	/**
	 * Launches a fixed activity in the given package, passing the file location as both name and
	 * path, plus the user's last name. Start_Type is -1 when isEidt is set and 0 otherwise, and
	 * the result comes back under request code 226.
	 */
	private void openOfficeByYZ(String yzPackgeName)
	{
		if(ActivityUtil.checkPackage(yzPackgeName, this)){
			try{
				Intent aIntent = new Intent(Intent.ACTION_VIEW);
				aIntent.setClassName(yzPackgeName,
									"com.yozo.AppFrameActivity");
				aIntent.putExtra("File_Name", path);
				aIntent.putExtra("File_Path", path);
				aIntent.putExtra("isNew", false);
				if(isEidt)
					aIntent.putExtra("Start_Type", -1);
				else
					aIntent.putExtra("Start_Type", 0);
				aIntent.putExtra("User_Name",Constants.contactItem.lastname);
				aIntent.putExtra("IS_OA", true);

				startActivityForResult(aIntent,226);
			}catch(Exception e){
				ActivityUtil.DisplayToast(DownLoadActivity.this, getResources().getString(R.string.Please_install_the_office_YongZhong));
			}
		}else
		{
			ActivityUtil.DisplayToast(DownLoadActivity.this, getResources().getString(R.string.Please_install_the_office_YongZhong));
		}
	}
	/**
	 * Variant that starts the editor by action instead of by class and brings an existing instance
	 * to the front. Start_Type is passed as the string writeedit or read, together with a submit
	 * button label; the result also comes back under 226, where an OpReturn of Submit returns the
	 * file location.
	 */
	private void openOfficeByYZForEBook(String yzPackgeName)
	{

		if(ActivityUtil.checkPackage(yzPackgeName, this)){
			try{

				Intent aIntent = new Intent("android.intent.action.StartEIOffice_1");
				aIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				aIntent.putExtra("File_Name", path);
				aIntent.putExtra("File_Path", path);
				aIntent.putExtra("isNew", false);
				if(isEidt)
					aIntent.putExtra("Start_Type", "writeedit");
				else
					aIntent.putExtra("Start_Type", "read");
				aIntent.putExtra("User_Name",Constants.contactItem.lastname);
				aIntent.putExtra("IS_OA", true);
				aIntent.putExtra("ID_SUBMIT", "提交");

				startActivityForResult(aIntent,226);
			}catch(Exception e){
				ActivityUtil.DisplayToast(DownLoadActivity.this, getResources().getString(R.string.Please_install_the_office_YongZhong));
			}
		}else
		{
			ActivityUtil.DisplayToast(DownLoadActivity.this, getResources().getString(R.string.Please_install_the_office_YongZhong));
		}
	}

	/**
	 * Opens the file in the embedded office engine: the location is saved in preferences, the
	 * save-and-close receiver is registered once, and the engine is set up with the licence string
	 * in edit mode. Mytask then opens the document off the UI thread, but only when isWPSInstalled
	 * is true.
	 */
	private void openOfficeByIapp()
	{
		if(StringUtil.isEmpty(Constants.iappCopyRight))
		{
			Toast.makeText(this, "金格授权码为空", Toast.LENGTH_LONG).show();
		}else{
			EMobileApplication.mPref.edit().putString("iappofficepath", path).commit();
			if(wpsProSaveReceiver==null){
				wpsProSaveReceiver=new WpsProSaveReceiver();
				registerReceiver(wpsProSaveReceiver, new IntentFilter("cn.wps.moffice.broadcast.AfterSaved"));
				registerReceiver(wpsProSaveReceiver, new IntentFilter("cn.wps.moffice.broadcast.AfterClosed"));
			}
			iappoffice = new IAppOffice(this);
			iappoffice.setCopyRight(Constants.iappCopyRight);
			iappoffice.setEditMode(true);
			iappoffice.init();
			if (iappoffice.isWPSInstalled()) {//判断是否安装WPS
				//启动WPS
				Mytask mytask = new Mytask(iappoffice, path);
				mytask.execute("");
			} else {
				Toast.makeText(this, getResources().getString(R.string.please_install_a_customized_version_of_the_WPS_JingGe), Toast.LENGTH_LONG).show();

			}

		}

	}

	/**
	 * Registers one GetReceiver instance for eight actions, one filter each: the embedded engine's
	 * back, home, save, close, missing-office and picture-save broadcasts, its handwriting action,
	 * and the system's close-dialogs broadcast.
	 */
	public void registerIntentFilters() {
		//需要添加自定义金格WPS回调接口的广播
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.kinggrid.iappoffice.back");
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("com.kinggrid.iappoffice.home");
		IntentFilter filter3 = new IntentFilter();
		filter3.addAction("com.kinggrid.iappoffice.save");
		IntentFilter filter4 = new IntentFilter();
		filter4.addAction("com.kinggrid.iappoffice.close");
		IntentFilter filter5 = new IntentFilter();
		filter5.addAction("com.kinggrid.notfind.office");
		IntentFilter filter6 = new IntentFilter();
		filter6.addAction("com.kinggrid.iappoffice.save.pic");
		IntentFilter filter7 = new IntentFilter();
		filter7.addAction("com.kinggrid.iappoffice.showHandwrite");//启动金格电子章的广播
		IntentFilter filter8 = new IntentFilter();
		filter8.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");//监听Home键
		
		getRec = new GetReceiver();
		registerReceiver(getRec, filter1);
		registerReceiver(getRec, filter2);
		registerReceiver(getRec, filter3);
		registerReceiver(getRec, filter4);
		registerReceiver(getRec, filter5);
		registerReceiver(getRec, filter6);
		registerReceiver(getRec, filter7);
		registerReceiver(getRec, filter8);
	}
	/**
	 * Configures the embedded engine and opens the file on a worker thread; any exception yields
	 * false, which onPostExecute turns into a failure toast.
	 */
	public class Mytask extends AsyncTask<String, Integer, Boolean> {

		private String path;
		private IAppOffice iappoffice;

		public Mytask(IAppOffice iappoffice, String path) {
			this.iappoffice = iappoffice;
			this.path = path;
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				//金格WPS打开文档
				iappoffice.setFileType("."+extension);
				//在修订模式下编辑文件要填写用户名
				iappoffice.setUserName(Constants.contactItem.lastname);
				iappoffice.setFileName(path);
				// Revision mode is off only when editModeIsRevision is exactly '0'; any other
				// value turns it on.
				if(Constants.editModeIsRevision.equals("0")) {
					iappoffice.setIsReviseMode(false);
				}else {
					iappoffice.setIsReviseMode(true);
				}
				iappoffice.setIsClearTrace(true);//关闭WPS或者保存时设置是否消除痕迹。
				iappoffice
						.setFileProviderAuthor(getPackageName()+".weaverlibrary.fileProvider");
				iappoffice.appOpen(true);
			} catch (Exception e) {
					e.printStackTrace();
					return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Toast.makeText(DownLoadActivity.this, "文件打开失败", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Opens the file in the standard package through an explicit activity, with options in a
	 * bundle that ask it to broadcast after saving; the isWpsSave preference is reset first. A
	 * missing file shows a toast before the launch, and the result comes back under request code
	 * 226.
	 */
	private void openOfficeByWPS(){
		EMobileApplication.mPref.edit().putBoolean("isWpsSave",false).commit();
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		bundle.putBoolean("SendSaveBroad", true);//保存文档后是否向第三方发送广播
		bundle.putBoolean("SendCloseBroad", false);//关闭文档后是否向第三方发送广播
		bundle.putBoolean("ClearBuffer", false);//关闭后是否清理缓存
		bundle.putBoolean("ClearTrace", false);//是否清除痕迹
		bundle.putBoolean("ClearFile", false);//关闭金山文档并保存后是否删除原文件，只在打开本地文件时有效 
		bundle.putBoolean("AutoJump", false);//是否自动进入工作界面
		bundle.putString("ThirdPackage", "com.calvivik.view");//为广播设置包名
		bundle.putString("SavePath", path);//WPS另存时起始目录
		bundle.putBoolean("CacheFileInvisible",false);//打开文件时，是否不将文件添加到最近打开列表,默认为false。
		bundle.putBoolean("EnterReviseMode",false);//进入修订模式是否使用用户名来记录用户修订信息，默认false不记录
		bundle.putString("UserName",Constants.contactItem.lastname);     //修订模式设置名字
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
		intent.setAction(Intent.ACTION_VIEW);
		if(ActivityUtil.checkPackage("cn.wps.moffice_eng",this)) {
			intent.setClassName("cn.wps.moffice_eng","cn.wps.moffice.documentmanager.PreStartActivity2");
			File file=new File(path);
			if(file==null||!file.exists()){
				Toast.makeText(this, "文件打开失败，文件不存在", Toast.LENGTH_LONG).show();
			}
			Uri uri = Uri.fromFile(file);
			intent.setDataAndType(uri,"application/vnd.android.package-archive");
			intent.putExtras(bundle);

			try {
				startActivityForResult(intent, 226);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, "文件打开失败", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, getResources().getString(R.string.please_install_standard_version_of_WPS), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Shows a custom toast near the top of the screen, as wide as the display minus the
	 * work_center_offset dimension.
	 */
	private void cannotOpenToast()
	{
		Toast toast = new Toast(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		View view = View.inflate(this, R.layout.no_app_open, null);
		LinearLayout toast_layout = (LinearLayout) view.findViewById(R.id.toast_layout);
		toast_layout.getLayoutParams().width = dm.widthPixels-getResources().getDimensionPixelSize(R.dimen.work_center_offset);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, getResources().getDimensionPixelSize(R.dimen.no_app_offset));
		toast.show();
	}
	
	/**
	 * Downloads on a worker thread, reports percentages to the progress bar, and hands the saved
	 * file's absolute path to onPostExecute.
	 */
	class DownLoadTask extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPostExecute(String result) {
			// path takes the returned value even when the download failed or the cloud check
			// returned its marker string, but nothing opens unless isDownScuess is true.
			path =result;
			if(isDownScuess){
				progress.setProgress(100);
				progress_text.setText("100%");
				openButton.setClickable(true);
				openButton.setEnabled(true);
				openButton.setBackgroundResource(R.drawable.down_open_back_download_over);
				openButtonMobile.setVisibility(View.GONE);
				// A PDF reveals the in-app button and is opened at once in MuPDFActivity, using
				// the same mode rules as that button's click. Other types go to openFile, and the
				// activity then closes itself only when editing is off and the autoCloseDownload
				// setting is on.
				if("pdf".equalsIgnoreCase(extension)){
					openButtonMobile.setVisibility(View.VISIBLE);
					openButtonMobile.setClickable(true);
					openButtonMobile.setEnabled(true);
					if(checkFilePression())
					{
						Uri uri = Uri.parse(path);
						Intent intent = new Intent(DownLoadActivity.this, MuPDFActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(uri);
						intent.putExtra("pdfPath", path);

						if (url.contains("fromMobilemode=1"))
						{
							if (url.contains("edit=1"))
							{
								intent.putExtra("readMode", false);
							}else{
								intent.putExtra("readMode", true);
							}	
							startActivityForResult(intent, 1212);
						}
						else
						{
							intent.putExtra("readMode", isOnlyReadMode);
							startActivityForResult(intent, 1111);
						}
					}else{
						ActivityUtil.DisplayToast(DownLoadActivity.this,getResources().getString(R.string.xuan_fu_permission));
					}
				} else {
					openFile();
					if(!isEidt && Constants.config != null && Constants.config.autoCloseDownload){
                        finish();
                    }
				}
			}
		}
		
		@Override
		protected String doInBackground(String... arg) {
			
			// For cloud documents, the URL is first fetched as JSON. A non-empty msg field is
			// shown as a toast, and the marker string is returned without downloading. Errors
			// during this check are logged, and the normal download goes ahead.
			boolean cloud_doc = getIntent().getBooleanExtra("cloud_doc", false);
			if(cloud_doc){
				try {
					EMobileHttpClient client = EMobileHttpClient.getInstance(DownLoadActivity.this);
					JSONObject json = client.getAndGetJson(arg[0]);
					final String msg = ActivityUtil.getDataFromJson(json, "msg");
					if(StringUtil.isNotEmpty(msg)){
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								DisplayToast(msg);
							}
							
						});
						return "222";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			File file = null;
			InputStream is = null;
			 try {
				 // Initial target in the device root. It is replaced below by a file in the
				 // download folder, so this value is returned only when the request fails before
				 // that point.
				 file = new File(ActivityUtil.getDeviceRootPath()+fileName);
				    String saveFile = arg[0];
				    URL urlObj = new URL(saveFile);
				    URLConnection urlConnection = urlObj.openConnection();
				    
				    // Session cookies from the shared HTTP client are copied into a Cookie header,
				    // after the intent's cookie string if one was given. For example, an intent
				    // cookie 'a=1' and a client cookie JSESSIONID with value x give
				    // 'a=1;JSESSIONID=x;'.
				    List cookies = EMobileHttpClient.httpClient.getCookieStore()
						.getCookies();
				    String saveFilePath = "";
				    if (cookieString != null)
				    {
				    	saveFilePath = cookieString+";";
				    }
				    for (Object cookie : cookies) {
				      String cookieName = ((Cookie) cookie).getName();
				      String cookieValue = ((Cookie) cookie).getValue();
				      String c = cookieName + "=" + cookieValue + ";";
				      saveFilePath += c;
				    }
				    
				    // The connect timeout and the read timeout are each 1000 × 60 × 3 = 180000 ms,
				    // which is three minutes.
				    urlConnection.setConnectTimeout(1000 * 60 * 3);
				    urlConnection.setReadTimeout(1000 * 60 * 3);
				    urlConnection.setRequestProperty("Cookie", saveFilePath);
				    
				    urlConnection.addRequestProperty("Accept-Encoding", "gzip");
				    
					// Accept-Language is the device locale followed by a weighted zh fallback, for
					// example 'en-US,zh;q=0.5'.
					StringBuilder sb = new StringBuilder();
					sb.append(Locale.getDefault().getLanguage());
					sb.append("-");
					sb.append(Locale.getDefault().getCountry());
					sb.append(",zh;q=0.5");
				    
				    urlConnection.addRequestProperty("Accept-Language", sb.toString());
				    	
				    // The User-Agent carries this app's version name from getVersionName, followed
				    // by fixed device and browser text.
				    urlConnection.addRequestProperty("User-Agent",new StringBuilder()
																	.append("E-Mobile/")
																	.append(getVersionName())
																	.append(" (Linux;U;")
																	.append("Android 2.2.1")
																	.append(";")
																	.append("zh-CN")
																	.append(";")
																	.append("Nexus One")
																	.append(" ")
																	.append("Build.FRG83")
																	.append(")")
																	.append(" AppleWebKit/553.1(KHTML,like Gecko)")
																	.append(" Version/4.0")
																	.append(" Mobile Safari/533.1")
																	.toString());
				    
				    urlConnection.connect();
					
					final String encoding = urlConnection.getHeaderField("Content-Encoding");
					
					// Records in preferences whether the server sent Last-Modified: shouldDelete
					// is true when the header is missing.
					if(urlConnection.getHeaderField("Last-Modified")==null){
						EMobileApplication.mPref.edit().putBoolean("shouldDelete", true).commit();
					}else{
						EMobileApplication.mPref.edit().putBoolean("shouldDelete", false).commit();
					}
					
					// The stream is wrapped in GZIPInputStream only when the server's
					// Content-Encoding mentions gzip, which the request offered through
					// Accept-Encoding.
					boolean gzipped = (encoding != null && encoding.toLowerCase().contains("gzip"));
					
					if(gzipped){
						is = new GZIPInputStream(urlConnection.getInputStream());
					}else{
						is = urlConnection.getInputStream();
					}

					// 下载目录
					File m_oDeviceRootPath = new File(Environment
							.getExternalStorageDirectory()
							+ "/com.calvivik.view/download/");

					if (!m_oDeviceRootPath.exists()) {
						m_oDeviceRootPath.mkdirs();
					}
					try {
						// The local name drops the characters '、', '#' and '%' and any leading
						// directories, so '/report#1.doc' is stored as 'report1.doc'. If that file
						// cannot be created, a random UUID name with the known extension is used
						// instead.
						file = new File(m_oDeviceRootPath, new File(fileName.replace("、","").replace("#","").replace("%","")).getName());
						fos = new FileOutputStream(file);
					} catch (Exception e) {
						e.printStackTrace();
						//文件名无法创建时改用随机文件名
						file = new File(m_oDeviceRootPath, StringUtil.getUUID()+"."+extension);
						fos = new FileOutputStream(file);
					}
					bis = new BufferedInputStream(is);
					byte buf[] = new byte[1024];
					int len;
					// Progress is published only when the server gave a length. With 2048 bytes,
					// for example, the first 1024-byte read gives 1024 / 2048 × 100 = 50. Without
					// a length, no percentage is published, and the bar jumps to 100 in
					// onPostExecute.
					int contetnLen = urlConnection.getContentLength();
					int total = 0;
					boolean hasReadData = false;
					float add = 0;
					float lenFloat = contetnLen;
					while ((len = bis.read(buf)) != -1){
						fos.write(buf, 0, len);
						total += len;
						if (contetnLen > 0){
							try {
								add = total;
								publishProgress((int) ((add / lenFloat) * 100));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						hasReadData = true;
					}
					// The download counts as successful as soon as any data has arrived; a
					// zero-byte body leaves isDownScuess false, and nothing opens.
					if(hasReadData){
						isDownScuess = true;
					}
				   // Message 110 asks the handler to show the share menu and carries the content
				   // length and the request URL. It is sent whenever the read loop completes, even
				   // when no data arrived.
				   Message msg = Message.obtain();
                   msg.what = 110;
                   msg.arg1 = contetnLen;
                   msg.obj = arg[0];
				   handler.sendMessage(msg);
				  } catch (Exception ex) {
					  // On failure the flag is cleared and, when a session key had been appended,
					  // message 1 asks the handler for the retry without it; the handler has no
					  // branch for message 88.
					  handler.sendEmptyMessage(88);
					  ex.printStackTrace();
					  isDownScuess = false;
					  if(!ActivityUtil.isNull(urlWithNotSessionKey))
					  {
						  handler.sendEmptyMessage(RelaodWithNotSessionKey);
					  }
				  }finally {
				  // The streams are closed in the finally block on both paths; a failure while
				  // closing is only logged.
				  try {
					  if(fos!=null){
						  fos.close();
					  }
					  if(bis!=null){
						  bis.close();
					  }
					  if(is!=null){
						  is.close();
					  }
				   } catch (Exception ex) {
					  ex.printStackTrace();
				   }
			 }
				
			 return (file != null ? file.getAbsolutePath() : null);
		}

		/**
		 * Clamps the value before display: anything at or above 100, or any update after success,
		 * shows 100. A value below the bar's current progress is raised to it, so the bar never
		 * moves backwards.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(values[0] >= 0){

				if(values[0] >= 100 || isDownScuess) {
					values[0] = 100;
				}
				if(values[0] < progress.getProgress()){
					values[0] = progress.getProgress();
				}
				progress.setProgress(values[0]);
				progress_text.setText(values[0]+"%");
			}
		}
	}
	
	/**
	 * Runs on the main thread. Message 1 restarts the download from the URL without the session
	 * key, at most once because of hasReaload. Message 110 shows the share menu, using the
	 * document id and size from the intent when it came from document details, and otherwise the
	 * fileid parameter of the request URL and the content length.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!hasReaload && msg.what == RelaodWithNotSessionKey)
			{
				hasReaload = true;
				if(tastk != null){
					tastk.cancel(true);
					tastk = null;
				}	 
				
				tastk = new DownLoadTask();
				 tastk.execute(urlWithNotSessionKey,contentType);
			}else if(110 == msg.what){
                if(getIntent().hasExtra("isFromDocDetail")){
					String docfileid = getIntent().getStringExtra("docfileid");
					String filesize = getIntent().getStringExtra("filesize");
					setResendData(docfileid, filesize);
				}else{
					String fileurl = (String) msg.obj;
					int contLength = msg.arg1;
					String fileId = ActivityUtil.getRequestParameterForUrl(fileurl, "fileid");
					setResendData(fileId, contLength+"");
				}
			}
		}
	};
	/**
	 * 对文档详情增加转发
	 */
	private void setResendData(final String docfileid,final String fileSize) {
		// Makes the menu area visible and turns it into a share button that opens
		// ResendListActivity with the file name, document id and size; when the server sent no
		// length, the size passed is '-1'.
		RelativeLayout shareSure = (RelativeLayout)findViewById(R.id.menu_layout);
		ImageView menu = (ImageView)findViewById(R.id.menu);
		shareSure.setVisibility(View.VISIBLE);
		menu.setImageResource(R.drawable.doc_detail_share_pressed);
		
		shareSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DownLoadActivity.this,ResendListActivity.class);
				intent.putExtra("shareFujian", true);
				intent.putExtra("fileName", fileName);
				intent.putExtra("docfileid", docfileid);
				intent.putExtra("filesize",fileSize);
				startActivity(intent);
			}
		});
	}

	/**
	 * Request codes match the launchers in this class: 1111 and 1212 to MuPDFActivity, 10 to the
	 * cebx reader, 226 to the office editors and 1001 to the OFD reader. Results that carry an
	 * edited document are forwarded to the caller before the activity finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		// An edited PDF comes back here, and its new location and upload key are passed on with
		// RESULT_OK; any other result closes the activity only when autoCloseDownload is on.
		if(requestCode == 1111)
		{
			//返回时将更新上传附件的一些参数传回
			if(resultCode == RESULT_OK)
			{
				String pdfPath = data.getStringExtra("pdfPath");
				String uploadKey = data.getStringExtra("uploadKey");
				Intent intent = new Intent();
				intent.putExtra("pdfPath", pdfPath);
				intent.putExtra("uploadKey",uploadKey);
				setResult(RESULT_OK,intent);
				finish();
			}
			else if(resultCode != RESULT_OK && Constants.config != null && Constants.config.autoCloseDownload){
                finish();
            }
		}else
		{
            if(2222 == requestCode && Build.VERSION.SDK_INT >=23){
                openFile();
            }else if (requestCode == 10 && resultCode == RESULT_OK&&data!=null)
            {
                data.putExtra("cebxpath", path);
                setResult(RESULT_OK,data);
                finish();
                return;
            }else if (requestCode == 226) {//办公软件返回时回传文档路径
            	// For the office editors, a cancel result returns the file location with result
            	// 5566 and sets isOpenByWPS in it when that flag is set. A RESULT_OK result
            	// returns the location only when OpReturn is Submit. The activity finishes in
            	// every case.
            	if (StringUtil.isNotEmpty(path) && resultCode == RESULT_CANCELED) {
					Intent intent = new Intent();
					intent.putExtra("officePath", path);
					if (isOpenByWPS) {
						intent.putExtra("isOpenByWPS",true);
					}
					setResult(5566,intent);
				} else if (StringUtil.isNotEmpty(path) && resultCode == RESULT_OK) {
					String retStr = data.getExtras().getString("OpReturn");  
					if(retStr.equals("Submit")){ 
						Intent intent = new Intent();
						intent.putExtra("officePath", path);
						setResult(5566,intent);
					}else if(retStr.equals("Closed")){  
						//关闭操作
					}
				}
            	finish();
            	return;
            } else if (requestCode == 1001) {
            	// The OFD reader's return hands the location back with 5566 only when editing was
            	// allowed; the activity closes either way, unless path is empty.
            	if(StringUtil.isNotEmpty(path)){
            		if(isEidt) {
            			Intent intent = new Intent();
						intent.putExtra("officePath", path);
						setResult(5566,intent);
            			finish();
            		} else {
            			finish();
            		}
				}
            	return;
            }
			
			// In mobile mode, MuPDFActivity signals an edited file with result code 1111, which is
			// forwarded as result 1212 together with the new location and upload key.
			if(requestCode == 1212)
			{
				//返回时将更新上传附件的一些参数传回
				if(resultCode == 1111)
				{
					String pdfPath = data.getStringExtra("pdfPath");
					String uploadKey = data.getStringExtra("uploadKey");
					Intent intent = new Intent();
					intent.putExtra("pdfPath", pdfPath);
					intent.putExtra("uploadKey",uploadKey);
					setResult(1212,intent);
					finish();
				}
				else if(resultCode != 1111 && Constants.config != null && Constants.config.autoCloseDownload){
                    finish();
                }
			}
			else
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
			
		}
	}
	
	 /**
	  * Back goes through finish, so the task, the receiver and the service binding are released.
	  */
	 @Override
    public void onBackPressed()
    {
        finish();
    }

	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	       // The repeat-count check makes a held back key act only once.
	       if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	   finish();
	    	   return true;
	       }
	       return super.onKeyDown(keyCode, event);
	 }
	 
	 /**
	  * 用wafa阅读器打开cebx文件
	  */
	private void openCebx(String path) {
		// With isOpenByWafa set, the reader gets its annotation tools and reader mode 0 and is
		// started for request code 10, whose data comes back with the file location. Otherwise
		// most tools are off, mode 2 is used and no result is awaited. Nothing starts when no
		// activity answers the action, and exceptions are ignored.
		try {
			Intent intentCebx = new Intent("action.com.wafa.READER");
			intentCebx.putExtra("FILENAME", path);
			intentCebx.putExtra("USERNAME", "");
			if (isOpenByWafa) {
				intentCebx.putExtra("HasBanjie", true);
				intentCebx.putExtra("HasErase", true);
				intentCebx.putExtra("HasAllClear", true);
				intentCebx.putExtra("HasGotoPage", true);
				intentCebx.putExtra("HasInputOpinions", false);
				intentCebx.putExtra("HasSetting", true);
				intentCebx.putExtra("HasGoBack", true);
				intentCebx.putExtra("HasZhuanfa", false);
				intentCebx.putExtra("HasGuanzhu", false);
				intentCebx.putExtra("ReaderModeKey", 0);
			}else{
				intentCebx.putExtra("HasBanjie", false);
				intentCebx.putExtra("HasErase", false);
				intentCebx.putExtra("HasAllClear", false);
				intentCebx.putExtra("HasGotoPage", true);
				intentCebx.putExtra("HasInputOpinions", false);
				intentCebx.putExtra("HasSetting", false);
				intentCebx.putExtra("HasGoBack", true);
				intentCebx.putExtra("HasZhuanfa", false);
				intentCebx.putExtra("HasGuanzhu", false);				
				intentCebx.putExtra("ReaderModeKey", 2);
			}
			if (ActivityUtil.isExistIntentCanResponse(intentCebx, this)) {
				if (isOpenByWafa) {
					startActivityForResult(intentCebx,10);
				}else{
					startActivity(intentCebx);
				}
			}
			
		} catch (Exception e) {
		}
	}

	/**
	 * Always returns true, so every caller takes its open branch and the permission toast is never
	 * shown.
	 */
	private boolean checkFilePression() {
		return true;
	}
	
	
	/**
	 * Name for an editable PDF: 'review_' plus a 14-digit local timestamp running from year to
	 * second, plus '.pdf'; two calls in the same second give the same name.
	 */
	public static String getPdfFileName() {
 Date now = new Date();
 SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
 String fName = "review_"+dataFormat.format(now)+".pdf";
		return fName;
}

	/**
	 * 用WPS进行编辑
	 */
	private volatile OfficeService officeService;
	/**
	 * Registered at most once, by openOfficeByIapp or by OpenFileByWPSThread, for the saved and
	 * closed broadcasts; finish unregisters it.
	 */
	private WpsProSaveReceiver wpsProSaveReceiver;
	/**
	 * Runs the bind-and-open sequence off the UI thread, because the binding waits with sleeps.
	 */
	class OpenOfficeByAidlTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] objects) {
			openOfficeByWPSProAIDL();
			return null;
		}
	}

	/**
	 * Drops any existing binding and binds again. On success it starts a thread that waits for the
	 * service and opens the file; on failure it shows a toast and closes the activity on the UI
	 * thread.
	 */
	private void openOfficeByWPSProAIDL() {
		//先解绑定
		if(officeService!=null) {
			unbindService(connection);
			officeService=null;
			isBindOfficeService = false;
		}
		//绑定
		if(!isBindOfficeService) {
			isBindOfficeService = initOfficeService();
		}
		//判断绑定是否成功
		if(!isBindOfficeService) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(DownLoadActivity.this, "绑定WPS失败,请重新打开文档", Toast.LENGTH_LONG).show();
					finish();
				}
			});
		} else {
			//打开WPS
			OpenFileByWPSThread thread=new OpenFileByWPSThread(path);
			thread.start();
		}
	}



	/**
	 * True after a bindService call has succeeded and has not yet been undone; finish uses it to
	 * decide whether to unbind.
	 */
	private boolean isBindOfficeService;
	/**
	 * Picks the service action from the major version of the installed professional package, 10
	 * and above versus older, and returns bindOfficeService's result for that intent.
	 */
	private boolean initOfficeService() {
		Intent serviceIntent = null;
		// The major version is the text before the first dot, so '11.4.1' yields 11.
		String[] wpsVers = getVersion().split("[.]");
		int wpsVer = Integer.parseInt(wpsVers[0]);
		if (wpsVer >= 10) {
			// WPS 10及以上版本使用 OfficeService
			serviceIntent = new Intent("cn.wps.moffice.service.OfficeService");


		} else {
			// 低版本使用 ProOfficeService
			serviceIntent = new Intent("cn.wps.moffice.service.ProOfficeService");
		}
		serviceIntent.setPackage(getPackageName());
		serviceIntent.putExtra("DisplayView", true);

		return bindOfficeService(serviceIntent);
	}


	/**
	 * The connection publishes the service interface in the volatile officeService field, which
	 * OpenFileByWPSThread polls; a disconnect resets it to null.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			officeService = OfficeService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			officeService = null;
		}
	};
	/**
	 * Starts the office app's start activity, and wakes the service when the major version is
	 * above 9. It then tries bindService up to five times, pausing 500 ms after each failure, so
	 * at most 2.5 s of pauses; an interrupted pause stops the retries.
	 */
	private synchronized boolean bindOfficeService(Intent intent) {
		boolean ret = false;
		try {
			Intent startAppIntent = new Intent();
			startAppIntent.setClassName("com.kingsoft.moffice_pro","cn.wps.moffice.second_dev.StartAppActivity");
			startAppIntent.setAction("cn.wps.moffice.second_dev.StartApp");
			startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startAppIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String[] wpsVers = getVersion().split("[.]");
		int wpsVer = Integer.parseInt(wpsVers[0]);
		if (wpsVer > 9) {
			wakeWPSApp();
		}

		Intent serviceIntent = null;
		if (wpsVer >= 10) {
			serviceIntent = new Intent("cn.wps.moffice.service.OfficeService");
		} else {
			serviceIntent = new Intent("cn.wps.moffice.service.ProOfficeService");
		}

		serviceIntent.setPackage("com.kingsoft.moffice_pro");
		serviceIntent.putExtra("DisplayView", true);

		for (int i = 0; i < 5; ++i) {
			ret = bindService(serviceIntent, connection,
					BIND_AUTO_CREATE);
			if (ret) {
				break;
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		if (!ret) {
			unbindService(connection);
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Starts the wake activity and blocks for up to 500 ms on this activity's monitor; the
	 * temporary receiver calls notifyAll on the startup broadcast, which ends the wait early. This
	 * runs inside the synchronized bindOfficeService, and wait releases the monitor so that the
	 * receiver can enter it. The receiver is unregistered afterwards.
	 */
	private void wakeWPSApp() {
		BroadcastReceiver startUpReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if ("cn.wps.moffice.service.startup".equals(intent.getAction())) {
					synchronized (DownLoadActivity.this) {
						DownLoadActivity.this.notifyAll();
					}
				}
			}
		};

		registerReceiver(startUpReceiver, new IntentFilter("cn.wps.moffice.service.startup"));
		Intent g_wakeIntent = new Intent();
		g_wakeIntent.setClassName(this.getPackageName(), "cn.wps.moffice.service.MOfficeWakeActivity");
		g_wakeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			this.startActivity(g_wakeIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (this) {
			try {
				this.wait(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.unregisterReceiver(startUpReceiver);
	}

	/**
	 * Waits in 200 ms steps until the service connects, registers the save-and-close receiver
	 * once, and then asks the service to open the document in edit mode with the options bundle.
	 */
	class OpenFileByWPSThread extends Thread {
		private String path;

		public OpenFileByWPSThread(String filepath) {
			this.path = filepath;
		}

		public void run() {
			//等待服务连接
			while (officeService == null) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (wpsProSaveReceiver == null) {
				wpsProSaveReceiver = new WpsProSaveReceiver();
				registerReceiver(wpsProSaveReceiver, new IntentFilter("cn.wps.moffice.broadcast.AfterSaved"));
				registerReceiver(wpsProSaveReceiver, new IntentFilter("cn.wps.moffice.broadcast.AfterClosed"));
			}
			try {
				/**
				 * 用AIDL方式启动
				 */
				Intent paramIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("OpenMode", "EditMode");
				bundle.putBoolean("SendSaveBroad", true);
				bundle.putBoolean("SendCloseBroad", false);
				bundle.putBoolean("ClearBuffer", true);// 关闭后清理缓存
				bundle.putBoolean("ClearTrace", false);// 是否清除痕迹  boolean 参数 : true 为允许清除痕迹, false 为不允许清除痕迹
				bundle.putBoolean("ClearFile", false);
				bundle.putBoolean("AutoJump", false);
				bundle.putString("ThirdPackage", DownLoadActivity.this.getPackageName());
				bundle.putString("OpenMode", "EditMode");
				bundle.putString("SavePath", Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/download/");
				bundle.putBoolean("CacheFileInvisible",false);//打开文件时，是否不将文件添加到最近打开列表,默认为false。
				if(Constants.editModeIsRevision.equals("0")) {
					bundle.putBoolean("EnterReviseMode",false);//进入修订模式是否记录用户名和工号
				}else {
					bundle.putBoolean("EnterReviseMode",true);//进入修订模式是否记录用户名和工号
				}
				bundle.putString("UserName",Constants.contactItem.lastname);     //修订模式设置名字
				bundle.putBoolean("SendCloseBroad",true);//启用关闭回调
				paramIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				paramIntent.setAction(Intent.ACTION_VIEW);
				paramIntent.setClassName("com.kingsoft.moffice_pro", "cn.wps.moffice.documentmanager.PreStartActivity2");
				paramIntent.putExtras(bundle);
				File file = new File(path);
				Uri uri = Uri.fromFile(file);

				// From API 24, the file is passed as a content URI from the library's FileProvider
				// authority, with read permission granted; earlier versions use the file URI.
				if (Build.VERSION.SDK_INT >= 24) {
					Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),"weaver.fw.com.weaverlibrary.fileProvider",file);
					paramIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					paramIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
				}else{
					paramIntent.setDataAndType(uri, "application/vnd.android.package-archive");
				}
				// 开启文档，失败时重试一次
				int i = 0;
				// A RemoteException on the first open is followed by a one-second pause and one
				// more attempt.
				Document document = null;
				try {
					document = officeService.openWordDocument(path, "", paramIntent);
				} catch (RemoteException e) {
					e.printStackTrace();
					Thread.sleep(1000);
					if (i == 0) {
						document = officeService.openWordDocument(path, "", paramIntent);
					}
				}
				// Revision marks are hidden only when editModeIsRevision is '0', which matches the
				// EnterReviseMode option set above.
				if(Constants.editModeIsRevision.equals("0")) {
					document.getActiveWindow().getView().putShowRevisionsAndComments(false);//不显示修订
				}else {
					document.getActiveWindow().getView().putShowRevisionsAndComments(true);//显示修订
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * A save broadcast returns the local file location to the caller with result 5566 and closes;
	 * a close broadcast only closes, so any result set earlier stays in place.
	 */
	class WpsProSaveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.wps.moffice.broadcast.AfterSaved".equals(intent.getAction())) {
				//保存广播
				Intent intentSave = new Intent();
				intentSave.putExtra("officePath", path);
				DownLoadActivity.this.setResult(5566, intentSave);
				finish();
			} else if ("cn.wps.moffice.broadcast.AfterClosed".equals(intent.getAction())) {
				//关闭广播
				finish();
			}
		}
	}



	/**
	 * Returns the version name of the professional office package, or an empty string when the
	 * lookup fails.
	 */
	public String getVersion() {
		try {
			String pkName = "com.kingsoft.moffice_pro";
			PackageManager pm = this.getPackageManager();
			PackageInfo info = null;

			info = pm.getPackageInfo(pkName, 0);

			return info.versionName;

		} catch (Exception e) {
			e.printStackTrace();
			return  "";
		}
	}

	/**
	 * Back closes the activity. Save sets isIappSave and stores the file location in preferences.
	 * Close returns the location with 5566 only if a save was seen, then closes. The home,
	 * missing-office and picture-save actions are only logged.
	 */
	public class GetReceiver extends BroadcastReceiver {
		public void onReceive(Context paramContext, Intent paramIntent) {
			String str = paramIntent.getAction();
			if ("com.kinggrid.iappoffice.back".equals(str)) {
				Log.d("bbb", "key back down");
				finish();
			} else if ("com.kinggrid.iappoffice.home".equals(str)) {
				Log.d("bbb", "key home down");
			} else if ("com.kinggrid.iappoffice.save".equals(str)) {
				Log.d("bbb", "file save");
				//记录金格WPS已保存
				isIappSave = true;

				EMobileApplication.mPref.edit().putString("iappofficepath",path).commit();
			} else if ("com.kinggrid.iappoffice.close".equals(str)) {
				Log.d("bbb", "file close");
				//文件已保存时回传文档路径
				if (isIappSave) {
					Intent intentSave = new Intent();
					intentSave.putExtra("officePath", path);
					DownLoadActivity.this.setResult(5566, intentSave);
				}
				finish();
			} else if ("com.kinggrid.notfind.office".equals(str)) {
				Log.d("bbb", "wps office not find");
			} else if ("com.kinggrid.iappoffice.save.pic"
					.equals(str)) {
				Log.d("bbb", "office save pic over");
			}
		}
	}
}
