/*
 * Writes a blank 2400 by 1300 PNG to a temporary folder, loads it through Bimp.revitionImageSize
 * and checks the size of the bitmap it returns.
 */
package com.calvivik.view.blog.photo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** A picture attached to a blog entry is loaded halved until neither side passes 1000 pixels. */
@RunWith(RobolectricTestRunner.class)
public class BimpTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void largePicturesAreSampledDown() throws Exception {
		File photo = folder.newFile("photo.png");
		ImageIO.write(new BufferedImage(2400, 1300, BufferedImage.TYPE_INT_RGB), "png", photo);
		Bitmap bitmap = Bimp.revitionImageSize(photo.getAbsolutePath());
		// 2400 by 1300 halves to 1200 by 650, whose width still passes 1000, then halves again to
		// 600 by 325, so two halvings are expected.
		assertEquals(600, bitmap.getWidth());
		assertEquals(325, bitmap.getHeight());
	}
}
