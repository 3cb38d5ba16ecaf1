/*
 * Builds a black full-screen pager and a back and delete bar in code. On create, it copies the
 * keys of Bimp.selectedMap, which fixes the page order and maps each page to a bitmap. Deleting
 * removes the current page's key from both the list and the shared map, refreshes the pager, and
 * closes the screen once nothing is left.
 */
package com.calvivik.view.blog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calvivik.pad.R;
import com.calvivik.view.blog.photo.Bimp;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the pictures picked for a post (Bimp.selectedMap), starting at extra "ID". The
 * delete button takes the shown picture out of the selection; the writer screen reads the
 * selection again when it comes back.
 */
public class PhotoActivity extends Activity {

	private ViewPager pager;
	/**
	 * A snapshot of the selection's keys in the map's iteration order. Page i shows the bitmap
	 * stored under keys.get(i).
	 */
	private List<String> keys = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFF000000);
		pager = new ViewPager(this);
		root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(this);
		Button back = new Button(this);
		back.setText(R.string.adapters_photo_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button delete = new Button(this);
		delete.setText(R.string.adapters_photo_delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteCurrent();
			}
		});
		bar.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(delete, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bar);
		setContentView(root);

		// Keys are copied before the adapter is set, because getCount reads keys.
		keys.addAll(Bimp.selectedMap.keySet());
		pager.setAdapter(adapter);
		// ViewPager clamps a start index past the last page. With no pictures, the pager stays
		// empty.
		pager.setCurrentItem(getIntent().getIntExtra("ID", 0));
	}

	private void deleteCurrent() {
		// With nothing shown there is nothing to remove, so the screen just closes.
		if (keys.isEmpty()) {
			finish();
			return;
		}
		int index = pager.getCurrentItem();
		// keys.remove(int) returns the removed key, which is then removed from the shared map too,
		// so the writer screen no longer sees it.
		Bimp.selectedMap.remove(keys.remove(index));
		// Closes once the last picture is gone, because an empty pager has no page to show.
		if (keys.isEmpty()) {
			finish();
			return;
		}
		adapter.notifyDataSetChanged();
		// Stays on the same index, which now shows the next picture. Deleting the last page steps
		// back one. For example, deleting page 2 of 3 pages then shows page 1 of the remaining 2.
		pager.setCurrentItem(Math.min(index, keys.size() - 1));
	}

	private PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return keys.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object is the ImageView itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
			// so a deleted picture does not stay on screen.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(PhotoActivity.this);
			// A missing bitmap leaves the ImageView blank instead of failing.
			Bitmap bitmap = Bimp.selectedMap.get(keys.get(position));
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	};

}
