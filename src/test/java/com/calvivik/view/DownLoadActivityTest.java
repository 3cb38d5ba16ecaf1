/*
 * Uploads a small PDF through the app's own HTTP client, then starts DownLoadActivity on that
 * file's download URL and waits for it to start the PDF viewer. The bytes are followed end to end:
 * the file handed to the viewer must equal what was uploaded. A final tap on Open checks the toast
 * shown when no installed app takes the file.
 */
package com.calvivik.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** An attachment is downloaded from the server and handed to the office viewer that opens its type. */
@RunWith(RobolectricTestRunner.class)
public class DownLoadActivityTest {

	@Test
	public void pdfAttachmentDownloadsAndOpensInTheViewer() throws Exception {
		// Both the upload and the download need the session key that logging in sets.
		TestEnv.logIn("alice", "alice1");
		// a PDF uploaded as the app uploads files
		byte[] pdf = "%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\n".getBytes("UTF-8");
		// The upload reads a real file, written first to the app's cache directory.
		File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "handbook.pdf");
		FileOutputStream out = new FileOutputStream(source);
		out.write(pdf);
		out.close();
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "upload");
		params.put("uploadKey", "handbook-key");
		params.put("uploadFileName", "handbook.pdf");
		params.put("uploadContentType", "application/pdf");
		// The session key goes in the query string, and the reply echoes each uploaded key in its
		// upload array.
		JSONObject uploaded = EMobileApplication.mClient.uploadMediaFile(Constants.serverAdd + "?sessionkey=" + Constants.sessionKey,
				params, source);
		assertEquals("handbook-key", uploaded.getJSONArray("upload").getJSONObject(0).getString("uploadKey"));

		// as the attachment lists start it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownLoadActivity.class);
		// The URL uses the upload key as uploadID, so it fetches exactly the file uploaded above.
		intent.putExtra("url", Constants.serverAdd.replace("/client.do", "") + "/download.do?uploadID=handbook-key&filename=handbook.pdf");
		final DownLoadActivity download = Robolectric.buildActivity(DownLoadActivity.class, intent).setup().get();
		// A one-slot array lets the anonymous Callable hand back the intent it found.
		final Intent[] viewer = new Intent[1];
		TestEnv.await("the viewer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity consumes the intent, so it is kept from the same pass
				// that finds it.
				viewer[0] = shadowOf(download).getNextStartedActivity();
				return viewer[0] != null;
			}
		});
		assertEquals(MuPDFActivity.class.getName(), viewer[0].getComponent().getClassName());
		File opened = new File(viewer[0].getStringExtra("pdfPath"));
		// The viewer gets the downloaded file's path as pdfPath, and that file must match the
		// upload byte for byte.
		assertArrayEquals(pdf, Files.readAllBytes(opened.toPath()));

		// "Open" hands the file to the device's apps, and none here opens a PDF
		download.findViewById(R.id.open).performClick();
		// The toast uses a custom view, so its text is gathered from the view's TextViews and
		// trimmed of the trailing space that DocScreens.text adds.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_app_can_open),
				DocScreens.text(ShadowToast.getLatestToast().getView()).trim());
	}
}
