package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calvivik.view.http.EMobileHttpClient;

import org.apache.http.HttpEntity;

import java.io.InputStream;

/**
 * ImageView that loads its picture from a server address, through the app's HTTP client so the
 * session's cookies go along (e.g. the login's verification code image).
 */
public class RemoteImageView extends ImageView {

	private String imageUrl;

	public RemoteImageView(Context context) {
		super(context);
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The picture shown until one is loaded from an address. */
	public void setDefaultImage(int resId) {
		setImageResource(resId);
	}

	/** Loads the image in the background; a newer address set meanwhile wins. */
	public void setImageUrl(final String url) {
		imageUrl = url;
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpEntity entity = EMobileHttpClient.getInstance(getContext()).getHttpEntity(url);
					InputStream in = entity.getContent();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				post(new Runnable() {
					@Override
					public void run() {
						if (result != null && url.equals(imageUrl)) {
							setImageBitmap(result);
						}
					}
				});
			}
		}.start();
	}
}
