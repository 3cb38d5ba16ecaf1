/*
 * Downloads a URL's body into a file under external storage and returns where it went. There are
 * four ways to fetch it. downLoadFile opens its own HttpURLConnection. downLoadFile2 and the two
 * ...ByHttpClient methods take an HttpEntity from the shared client EMobileApplication.mClient.
 * DownloadFileByUrlConnection sends the session cookie and reads a gzip body. downLoadFile and
 * downLoadFile2 name the file from a fixed base plus the suffix ContentTypeToExtension gives for
 * the Content-Type, and they return "mime:path", so a later download with the same suffix
 * overwrites the earlier file; the other download methods return a bare path or null.
 * getFileIntent and getHtmlFileIntent build VIEW intents that open a saved file.
 */
package com.calvivik.view.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.common.FileUtils;
import com.calvivik.view.http.EMobileHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class DownLoadFile {
	private String errTip;

	public String getErrTip() {
		return errTip;
	}

	public void setErrTip(String errTip) {
		this.errTip = errTip;
	}

	/**
	 * Returns the media type, a colon and the saved path, or null when the URL is malformed or any
	 * connect, read or write step throws. When the storage path is empty it returns the text
	 * "null:", because type is still null and file_Path is still empty at that point.
	 */
	public String downLoadFile(String httpUrl) {
		String file_Path = "";
		String type = null;
		String sdCard = Environment.getExternalStorageDirectory().getPath();
		if (sdCard != null && !"".equals(sdCard)) {
			sdCard += "/ecologyAttachment/";
			File tmpFlie = new File(sdCard);
			if (!tmpFlie.exists()) {
				// mkdir creates only this one folder level, while downloadFileByHttpClient uses
				// mkdirs for its deeper folder.
				tmpFlie.mkdir();
			}
		} else {
			return type + ":" + file_Path;
		}
		try {
			String filename = "emobiledoc";
			URL url = new URL(httpUrl);
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(60 * 1000);
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.connect();
				type = conn.getContentType();
				// A missing Content-Type falls back to "text/html;", so both the suffix lookup and
				// the split on ';' below have a value to work on.
				if (type == null) {
					type = "text/html;";
				}
				String suffx = ContentTypeToExtension.TranContentType(type);
				//parse content-type
				type = type.indexOf(";") >= 0 ? type.substring(0, type.indexOf(";")) : type;
				file_Path = sdCard + filename + suffx;
				File tmpFile = new File(file_Path);
				is = conn.getInputStream();
				fos = new FileOutputStream(tmpFile);
				// Copies in 1 KB chunks until read returns -1; a read of 0 bytes writes nothing
				// and loops again.
				byte[] buf = new byte[1024];
				int numread = 0;
				while ((numread = is.read(buf)) >= 0) {
					fos.write(buf, 0, numread);
				}
				fos.flush();
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				FileUtils.closeQuietly(is);
				FileUtils.closeQuietly(fos);
				if (conn != null) {
					conn.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return type + ":" + file_Path;
	}

	/**
	 * Gives the same "mime:path" result as downLoadFile, but fetches through the shared client's
	 * HttpEntity, and every failure returns "" instead of null.
	 */
	public String downLoadFile2(String httpUrl) {
		HttpEntity resEntity = null;
		EMobileHttpClient client = EMobileApplication.mClient;

		String file_Path = "";
		String type = null;

		String sdCard = Environment.getExternalStorageDirectory().getPath();
		if (sdCard != null && !"".equals(sdCard)) {
			sdCard += "/ecologyAttachment/";
			File tmpFlie = new File(sdCard);
			if (!tmpFlie.exists()) {
				tmpFlie.mkdir();
			}
		} else {
			return type + ":" + file_Path;
		}
		try {
			String filename = "emobiledoc";
			resEntity = client.getHttpEntity(httpUrl);
			try {
				InputStream is = null;
				FileOutputStream fos = null;
				File tmpFlie = null;
				try {
					Header contentType = resEntity.getContentType();
					if (contentType != null) {
						type = contentType.getValue();
					}
					// With no Content-Type header, type becomes ";", so the split below leaves an
					// empty media type.
					if (type == null) {
						type = ";";
					}
					// type
					// {Content-Type: application/octet-stream;charset=UTF-16}
					String suffx = ContentTypeToExtension.TranContentType(type);
					// An unrecognised type is blanked the same way, so the result is ":" followed
					// by the base name with no extension, e.g. ":<folder>emobiledoc".
					if ("".equals(suffx)) { // 无法识别的文件类型
						type = ";";
					}

					//parse content-type
					type = type.indexOf(";") >= 0 ? type.substring(0, type.indexOf(";")) : type;
					file_Path = sdCard + filename + suffx;
					tmpFlie = new File(file_Path);
					is = resEntity.getContent();
					fos = new FileOutputStream(tmpFlie);
					byte[] buf = new byte[1024];
					int numread = 0;
					while ((numread = is.read(buf)) >= 0) {
						fos.write(buf, 0, numread);
					}
					fos.flush();
					fos.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					return "";
				} finally {
					FileUtils.closeQuietly(is);
					FileUtils.closeQuietly(fos);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return type + ":" + file_Path;
	}

	/**
	 * 获取PdfFileName
	 */
	public static String getPdfFileName() {
		String nowFileName = "";
		Date nowTime = new Date();
		// The name is "review_" plus the local time as fourteen digits yyyyMMddHHmmss plus ".pdf",
		// so two downloads within the same second share a name and the second overwrites the
		// first.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String nowTimeString = dateFormat.format(nowTime);
		nowFileName = "review_" + nowTimeString + ".pdf";
		return nowFileName;
	}

	/**
	 * downloadPdfFileByHttpClient
	 */
	public String downloadPdfFileByHttpClient(String fileUrl, String fileExtension) {
		HttpEntity resEntity = null;
		EMobileHttpClient client = EMobileApplication.mClient;
		String sdCard = null;
		String filePath = "";
		try {
			// The entity is fetched before the storage check, and the file always gets a .pdf name
			// from getPdfFileName. The method returns the path, or null when the storage path is
			// empty, the copy fails or anything else throws.
			resEntity = client.getHttpEntity(fileUrl);
			sdCard = Environment.getExternalStorageDirectory().getPath();
			if (sdCard == null || "".equals(sdCard)) {
				return null;
			}
			sdCard += "/ecologyAttachment/";
			File tmpFlie = new File(sdCard);
			if (!tmpFlie.exists()) {
				tmpFlie.mkdir();
			}
			String filename = getPdfFileName();
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				filePath = sdCard  + filename;
				File tmpFile = new File(filePath);
				is = resEntity.getContent();
				fos = new FileOutputStream(tmpFile);
				byte[] buf = new byte[1024];
				int numread = 0;
				while ((numread = is.read(buf)) >= 0) {
					fos.write(buf, 0, numread);
				}
				fos.flush();
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				// Unlike DownloadFileByUrlConnection, this method leaves the file on disk when it
				// returns null.
				filePath = null;
			} finally {
				FileUtils.closeQuietly(is);
				FileUtils.closeQuietly(fos);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
			return null;
		}
		return filePath;
	}

	/**
	 * Saves into the app's download folder under a name from StringUtil.getUUID, with "." +
	 * fileExtension added when ActivityUtil.isNull reports it present, so each download gets its
	 * own file. It returns the path, or null when storage is missing, the copy fails or anything
	 * else throws.
	 */
	public String downloadFileByHttpClient(String fileUrl, String fileExtension) {
		HttpEntity resEntity = null;
		EMobileHttpClient client = EMobileApplication.mClient;

		String sdCard = null;
		String filePath = "";
		try {
			resEntity = client.getHttpEntity(fileUrl);
			sdCard = Environment.getExternalStorageDirectory().getPath();
			if (sdCard != null && !"".equals(sdCard)) {
				sdCard += "/Android/data/com.calvivik.view/download/";
				File tmpFlie = new File(sdCard);
				if (!tmpFlie.exists()) {
					// mkdirs is needed here because several nested folders below the storage root
					// may not exist yet.
					tmpFlie.mkdirs();
				}
				String filename = StringUtil.getUUID();
				if (!ActivityUtil.isNull(fileExtension)) {
					filename += "." + fileExtension;
				}
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					filePath = sdCard + filename;
					File tmpFile = new File(filePath);
					is = resEntity.getContent();
					fos = new FileOutputStream(tmpFile);
					byte[] buf = new byte[1024];
					int numread = 0;
					while ((numread = is.read(buf)) >= 0) {
						fos.write(buf, 0, numread);
					}
					fos.flush();
					fos.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					filePath = null;
				} finally {
					FileUtils.closeQuietly(is);
					FileUtils.closeQuietly(fos);
				}
			} else {//sdcard 没有挂载
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return filePath;
	}
	
	/**
	 * Downloads only when fileName is not already in the attachment folder; otherwise it returns
	 * the existing path with no network access.
	 */
	public String DownloadFileByUrlConnection(String fileUrl, String fileName){
		URL download_url = null;
		URLConnection urlConn = null;
		InputStream  is = null;
		FileOutputStream out = null;
		String filePath = "";
		String sdCard = Environment.getExternalStorageDirectory().getPath();
		sdCard += "/ecologyAttachment/";
		File tmpFlie = new File(sdCard);
		if (!tmpFlie.exists()) {
			tmpFlie.mkdirs();
		}
		filePath = sdCard + fileName;
		File tmpFile = new File(filePath);
		if(!tmpFile.exists()){
			try {
				download_url = new URL(fileUrl);
				urlConn = download_url.openConnection();			
				urlConn.addRequestProperty("Cookie", "JSESSIONID=" + Constants.sessionKey);
				// The body is always read through GZIPInputStream, so a reply that is not gzip
				// data throws and ends in the catch below with a null result.
				urlConn.addRequestProperty("Accept-Encoding", "gzip");
				// The header is built from the default locale, e.g. language "en" and country "US"
				// give "en-US,zh;q=0.5".
				urlConn.addRequestProperty("Accept-Language", Locale.getDefault().getLanguage() + "-"
						+ Locale.getDefault().getCountry() + ",zh;q=0.5");
				urlConn.addRequestProperty("User-Agent", "E-Mobile/4.6.9 (Linux;U;Android 2.2.1;zh-CN;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
				urlConn.connect();
				is = new GZIPInputStream(urlConn.getInputStream());
				out = new FileOutputStream(tmpFile);
				byte[] buf = new byte[1024];
				int numread = 0;
				while ((numread = is.read(buf)) >= 0) {
					out.write(buf, 0, numread);
				}
				out.flush();
				out.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				filePath = null;
				FileUtils.closeQuietly(out);
				tmpFile.delete();
			} finally {
				FileUtils.closeQuietly(is);
				FileUtils.closeQuietly(out);
			}	
		}	
		return filePath;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a context that is not an Activity.
	 */
	public Intent getFileIntent(String content, String type) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(content));
		intent.setDataAndType(uri, type);
		return intent;
	}

	public Intent getHtmlFileIntent(String fileName, String type) {
		Intent intent = null;
		// The URI's authority is the HTML file provider and its path is fileName; the MIME type is
		// always text/html, whatever type is passed.
		Uri uri = Uri.parse(fileName)
				.buildUpon()
				.encodedAuthority("com.android.htmlfileprovider")
				.scheme("content").encodedPath(fileName).build();
		intent = new Intent("android.intent.action.VIEW");
		intent.setDataAndType(uri, "text/html");
		return intent;
	}
}
