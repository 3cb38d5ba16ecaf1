// Stand-in for the RongCloud IM SDK (io.rong.imkit.widget.AsyncImageView): an ImageView that shows a local picture,
// or a default picture until one fetched from a URL arrives.
package io.rong.imkit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class AsyncImageView extends ImageView {

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A local file is decoded here, a picture on a server is fetched. */
	public void setResource(Uri uri) {
		String scheme = uri == null ? null : uri.getScheme();
		if ("file".equals(scheme)) {
			setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
		} else if (scheme != null && scheme.startsWith("http")) {
			setAvatar(uri.toString(), 0);
		} else {
			setImageURI(uri);
		}
	}

	public void setAvatar(final String url, int defaultResId) {
		setImageResource(defaultResId);
		setTag(url);
		if (url == null || url.length() == 0)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null)
						post(new Runnable() {
							@Override
							public void run() {
								if (url.equals(getTag()))
									setImageBitmap(bitmap);
							}
						});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
