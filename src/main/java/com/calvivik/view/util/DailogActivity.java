package com.calvivik.view.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calvivik.view.AsynImage.cache.ImageLoader;

/**
 * Shows the picture of a chat message or an opinion ("content": a file path or an address) over
 * the screen; a tap closes it.
 */
public class DailogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(imageView);
		String content = getIntent().getStringExtra("content");
		if (content == null) {
			return;
		}
		if (content.startsWith("http")) {
			ImageLoader.getInstance(this).DisplayImage(content, imageView, false);
		} else {
			Bitmap bitmap = BitmapFactory.decodeFile(content.replace("file://", ""));
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
