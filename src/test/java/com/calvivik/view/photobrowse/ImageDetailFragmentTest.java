/*
 * Opens pictures the way the app does, through ActivityUtil.openPicture, and drives the
 * ImagePagerActivity it starts. A picture from external storage must show at its own size. A
 * picture from the server's downloadpic.do must be savable by its page. Cropping through
 * CameraToolForFragment with the cache off must leave the source file in place.
 */
package com.calvivik.view.photobrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.ImagePagerActivity;
import com.calvivik.view.common.CameraToolForFragment;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A picture opened full screen (ImagePagerActivity's pages). */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailFragmentTest {

	/** Opens the picture full screen as a tap on it does, and waits until it shows. */
	private static ImagePagerActivity open(String path) throws Exception {
		ActivityUtil.openPicture(RuntimeEnvironment.getApplication(), path);
		// openPicture only starts an activity, so the Intent is taken from the application's
		// shadow and the pager is built from it.
		Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, opened).setup().get();
		// The picture may appear after setup returns, so the check polls until the image view
		// exists and is visible.
		TestEnv.await("the picture", new Callable<Boolean>() {
			public Boolean call() {
				View image = pager.findViewById(R.id.image);
				return image != null && image.getVisibility() == View.VISIBLE;
			}
		});
		return pager;
	}

	@Test
	public void aPictureOnTheStorageCardShowsFullSize() throws Exception {
		TestEnv.logIn("alice", "alice1");
		File picture = new File(Environment.getExternalStorageDirectory(), "site.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		// A 64 by 48 JPEG, so the width check below can tell it apart from any other picture.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ImagePagerActivity pager = open(picture.getPath());
		// the card's own picture, not what the server answers for its path
		assertEquals(64, ((ImageView) pager.findViewById(R.id.image)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void aPictureFromTheServerIsSaved() throws Exception {
		TestEnv.logIn("alice", "alice1");
		// The download address is the server address with client.do replaced by downloadpic.do.
		ImagePagerActivity pager = open(Constants.serverAdd.replace("client.do", "downloadpic.do") + "?url=/images/icons/site.png");
		// The pager's first fragment is the page that shows this picture.
		ImageDetailFragment page = (ImageDetailFragment) pager.getSupportFragmentManager().getFragments().get(0);
		assertTrue(page.SaveImage());
	}

	@Test
	public void croppingAPictureWithoutCacheKeepsThePicture() throws Exception {
		File picture = new File(Environment.getExternalStorageDirectory(), "site.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ImagePagerActivity pager = open(picture.getPath());
		CameraToolForFragment tool = new CameraToolForFragment(pager.getSupportFragmentManager().getFragments().get(0));
		tool.setCache(false);
		// Starts the crop of the picture; the Intent below acts as the cropping screen's answer, a
		// 32 by 32 bitmap in the "data" extra.
		tool.cropImageFromPath(picture.getPath());
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
		tool.onActivityResult(CameraToolForFragment.REQUEST_PATH_CROP_IMAGE, Activity.RESULT_OK, cropped);
		// The source picture must still exist after the crop result is handled.
		assertTrue(picture.exists());
	}
}
