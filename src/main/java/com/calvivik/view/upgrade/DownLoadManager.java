package com.calvivik.view.upgrade;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new installation package, showing the progress in the given dialog.
 */
public class DownLoadManager {

	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		// Only with external storage mounted; otherwise there is nowhere to put the package.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		pd.setMax(conn.getContentLength());
		InputStream is = conn.getInputStream();
		File file = new File(Environment.getExternalStorageDirectory(), "updata.apk");
		FileOutputStream fos = null;
		BufferedInputStream bis = new BufferedInputStream(is);
		byte[] buffer = new byte[1024];
		int len;
		int total = 0;
		try {
			fos = new FileOutputStream(file);
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total);
			}
		} finally {
			if (fos != null) {
				fos.close();
			}
			bis.close();
			is.close();
			conn.disconnect();
		}
		return file;
	}
}
