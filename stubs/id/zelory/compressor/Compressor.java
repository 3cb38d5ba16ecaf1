/*
 * Stand-in for zelory's Compressor 1.0 (id.zelory.compressor; registries serve only the 2.x/3.x
 * AARs, which lack this Builder API). It decodes the image, scales it down to fit the given
 * maximum size keeping its proportions, and writes it with Bitmap.compress in the given format and
 * quality into the destination directory, under the source file's name.
 */
package id.zelory.compressor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Compressor {

	/**
	 * Only the height is bounded in this stub; the library's builder also takes a maximum width
	 * and fits the image within both.
	 */
	private final float maxHeight;
	private final int quality;
	private final Bitmap.CompressFormat compressFormat;
	private final String destinationDirectoryPath;

	private Compressor(Builder builder) {
		maxHeight = builder.maxHeight;
		quality = builder.quality;
		compressFormat = builder.compressFormat;
		destinationDirectoryPath = builder.destinationDirectoryPath;
	}

	public File compressToFile(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IllegalArgumentException("not an image: " + file);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
			options.inSampleSize *= 2;
		}
		// The picture is decoded without reading its EXIF orientation, unlike the library, which
		// turns it upright from that tag.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null) {
			throw new IllegalArgumentException("cannot decode: " + file);
		}
		if (bitmap.getHeight() > maxHeight) {
			int width = Math.max(1, Math.round(bitmap.getWidth() * maxHeight / bitmap.getHeight()));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, (int) maxHeight, true);
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}
		File dir = new File(destinationDirectoryPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File out = new File(dir, file.getName());
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(out);
			bitmap.compress(compressFormat, quality, stream);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + out, e);
		} finally {
			bitmap.recycle();
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return out;
	}

	public static class Builder {

		/**
		 * With no setMaxHeight call the image keeps its full height here, unlike the library,
		 * whose builder starts from a fixed default maximum size.
		 */
		private float maxHeight = Float.MAX_VALUE;
		private int quality = 80;
		private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
		private String destinationDirectoryPath;

		public Builder(Context context) {
			destinationDirectoryPath = context.getCacheDir().getPath() + File.separator + "images";
		}

		public Builder setMaxHeight(float maxHeight) {
			this.maxHeight = maxHeight;
			return this;
		}

		public Builder setQuality(int quality) {
			this.quality = quality;
			return this;
		}

		public Builder setCompressFormat(Bitmap.CompressFormat compressFormat) {
			this.compressFormat = compressFormat;
			return this;
		}

		public Builder setDestinationDirectoryPath(String destinationDirectoryPath) {
			this.destinationDirectoryPath = destinationDirectoryPath;
			return this;
		}

		public Compressor build() {
			return new Compressor(this);
		}
	}
}
