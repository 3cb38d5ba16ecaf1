/*
 * Shows a server-hosted web page in a dialog-styled activity and handles file downloads the page
 * starts. onCreate builds the server base address from Constants.serverAdd, appends the "url"
 * intent extra and loads the result only when isOnServer confirms the same host and port. When the
 * page starts a download, MyWebViewDownLoadListener shows a progress dialog and runs the download
 * on a worker thread, then reports to the handler with a "downtip" value of "ok", "serverError" or
 * the saved file path. The handler shows a toast or lets the user pick a file type for an
 * unopenable file, and it cancels the progress dialog after each message.
 */
package com.calvivik.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ContentTypeToExtension;
import com.calvivik.view.util.DownLoadFile;

import java.io.File;

public class WebViewDialogActivity extends Activity {
	private Resources mR ;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mR = getResources() ;
		setContentView(R.layout.webview_dialog);
		Button close = (Button)findViewById(R.id.pop_close) ;
		close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish() ;
			}
		}) ;
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		// Loading each clicked link here and returning true keeps navigation inside this WebView
		// instead of handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// The extra is a path on the server, for example "/mobile/a.jsp"; when it is null or empty
		// the WebView stays blank.
		String url = getIntent().getStringExtra("url");
		if(url!=null&&!"".equals(url)) {
			String base = Constants.serverAdd.replace("/client.do", "");
			String target = base + url;
			if (isOnServer(base, target))
				webView.loadUrl(target);
		}
	}

	private static boolean isOnServer(String base, String target) {
		Uri baseUri = Uri.parse(base);
		Uri targetUri = Uri.parse(target);
		String host = baseUri.getHost();
		return host != null && host.equalsIgnoreCase(targetUri.getHost())
				&& baseUri.getPort() == targetUri.getPort();
	}

	public  void DisplayToast(String  str)   
	{      
		Toast.makeText(this  , str, Toast.LENGTH_SHORT).show() ;
	}
	
	private class MyWebViewDownLoadListener implements DownloadListener {
		 
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, final String mimetype, long contentLength) {
			// The dialog stays up until the handler cancels it at the end of dispatchMessage.
			progressDialog = ProgressDialog.show(
                    WebViewDialogActivity.this, null,"正在下载", true);
			progressDialog.show();
			final String downLoadPath = url;
			final String typeStr = mimetype; 
					
			// The download and the attempt to open the file run off the UI thread, and the outcome
			// is passed to the handler in the "downtip" key of the message's Bundle.
			Thread t= new Thread() {

				public void run() {
					Message m = handler.obtainMessage();
					Bundle b = new Bundle();
					DownLoadFile df = new DownLoadFile();
					String yangshiStr = ContentTypeToExtension.TranContentType(
							typeStr);
					String downtip = df.downloadFileByHttpClient(
							downLoadPath, yangshiStr);
					// A null or empty path means the download produced no file, and it is reported
					// as "serverError".
					if (downtip != null&&!"".equals(downtip)) {
						// Saved paths ending in "html" are opened through the HTML intent, and all
						// other paths through the generic file intent.
						if (downtip.endsWith("html")) {
							try {
								Intent in = df.getHtmlFileIntent(downtip,typeStr);
								startActivity(in);
								b.putString("downtip", "ok");//表示下载成功返回ok
							} catch (ActivityNotFoundException e) {
								// Returning the path instead of "ok" makes the handler offer the
								// file-type chooser for this file.
								b.putString("downtip", downtip);//不能打开时返回下载的路径
							}

						}else {
							try {
								Intent in = df.getFileIntent(downtip,typeStr);
								startActivity(in);
								b.putString("downtip", "ok");//表示下载成功返回ok
								} 
							catch (ActivityNotFoundException e) {
								e.printStackTrace();
								b.putString("downtip", downtip);//不能打开时返回下载的路径
							}

						}
						m.setData(b);

					} else {
						b.putString("downtip", "serverError");
						m.setData(b);

					}
					handler.sendMessage(m);
				}
			};
			t.start();
		}
			
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	private ProgressDialog progressDialog;

	/**
	 * The handler is created when the activity is constructed, so its messages run on the UI
	 * thread, where the toasts and dialogs below can be shown.
	 */
	private Handler handler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			final String downtip = msg.getData().getString("downtip");
			if (downtip == null) {
				DisplayToast(mR.getString(R.string.download_fail_try_again));
			} else {
				if (!downtip.equals("ok")) {

					if (downtip.equals("serverError")) {
						DisplayToast(mR.getString(R.string.download_fail_try_again));
					
					} else if (downtip.equals("error")) {
						DisplayToast(mR.getString(R.string.file_format_error));
					}else
					{
						// 创建弹出式选择框
						new AlertDialog.Builder(WebViewDialogActivity.this)
						.setTitle(mR.getString(R.string.choose_file_style))
						.setSingleChoiceItems(new String[] { "1:docx","2:xlsx",
						"3:doc", "4:xls", "5:ppt","6:pptx","7:pdf", "8:html", "9:txt",
						"10:png", "11:jpg","12:gif", "13:chm","14:zip","15:rar" }, 0,
						new DialogInterface.OnClickListener() {

							// The index follows the list order, so which 0 ("1:docx") gives the
							// Word OOXML type and which 6 ("7:pdf") gives "application/pdf".
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String contentType = null;
								String filePath = downtip;
								if (which == 0) {
									contentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
									
								}
								else if (which == 1) {
									contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
								}
								else if (which == 2) {
									contentType = "application/msword";
									
								} else if (which == 3) {

									contentType = "application/vnd.ms-excel";

								} else if (which == 4) {

									contentType = "application/vnd.ms-powerpoint";
								}
								else if (which == 5) {
									contentType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
								}
								 else if (which == 6) {
									contentType = "application/pdf";
								} else if (which == 7) {
									contentType = "text/html";
								} else if (which == 8) {
									contentType = "text/plain";
								} else if (which == 9) {
									contentType = "image/png";
								} else if (which == 10) {
									contentType = "image/jpeg";
								}
								else if (which == 11) {
									contentType = "image/gif";
								}else if (which == 12) {
									contentType = "application/x-chm";
								}else if (which == 13) {
									contentType = "application/zip";
								}else if (which == 14) {
									contentType = "application/x-rar-compressed";
								}
								Message m = handler.obtainMessage();
								Bundle b = new Bundle();
								DownLoadFile df = new DownLoadFile();

								// The extension for the chosen type is appended both to the file
								// on disk and to filePath, so the intent points at the renamed
								// file.
								File  file = new File(filePath);
								file.renameTo(new File(filePath+ ContentTypeToExtension.TranContentType(contentType)));
								filePath = filePath+ ContentTypeToExtension.TranContentType(contentType);
								// Both sides are the same string literal, so the comparison is
								// true only when the "8:html" entry was chosen.
								if (contentType=="text/html") {
									try {
										Intent in = df
												.getHtmlFileIntent(
														filePath,
														contentType);
										startActivity(in);
										b.putString("downtip", "ok");// 表示下载成功返回ok

									} catch (ActivityNotFoundException e) {
										b.putString("downtip", "error");
									}

								} else {

									try {
										Intent in = df
												.getFileIntent(
														filePath,
														contentType);
										startActivity(in);
										b.putString("downtip", "ok");// 表示下载成功返回ok

									} catch (ActivityNotFoundException e) {
										b.putString("downtip", "error");
									}

								}
								m.setData(b);
								// The result goes back through this same handler, so "ok" shows
								// nothing and "error" shows the file-format toast.
								handler.sendMessage(m);
								dialog.dismiss();

							}
						}).show();
				
					}

				}

			}
			// This runs for every message, including the second one sent after a chooser
			// selection.
			progressDialog.cancel();
		}
	};

}
