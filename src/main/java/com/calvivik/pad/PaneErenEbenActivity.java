/*
 * Lets the user draw on a pen canvas in a dialog-style screen. On save, it crops the drawing to
 * its strokes, writes it to a fixed image file and reports RESULT_OK or RESULT_CANCELED to the
 * caller. onCreate sets up the canvas, a stroke recognizer that toasts its best candidate, and a
 * pen picker that changes stroke color and width. It also sets up a zoom checkbox, shown only when
 * the isFromFlow extra is true, whose state is kept in the isZoomQianpi preference. The save
 * button runs saveData, which hands the cropped bitmap to shareBitmap for flattening, optional
 * scaling and writing.
 */
package com.calvivik.pad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.elnovex.eink.api.PennableLayout;
import com.elnovex.eink.api.StrokeRecognizer;
import com.elnovex.eink.api.StrokeRecognizer.OnResultListener;
import com.elnovex.penpanel.PenPanel.Callback;
import com.elnovex.penpanel.PenPanel.Pen;
import com.elnovex.recognizer.latest.Result;
import com.elnovex.widget.PenPickerView;
import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.view.util.ActivityUtil;

import java.io.File;
import java.io.FileOutputStream;

public class PaneErenEbenActivity extends BaseDialogActivity implements
		OnClickListener {

	private PennableLayout mPennable;
	private StrokeRecognizer mRecognizer;
	public static final int Pan_SC_CODE = 1222;
	private CheckBox checTextviewZoom;
	/**
	 * Set once in onCreate from the intent. It decides both whether the zoom checkbox is visible
	 * and whether shareBitmap may scale the saved image.
	 */
	private boolean isFromFlow = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pane2);
		
		if (getIntent() != null) {
			isFromFlow = getIntent().getBooleanExtra("isFromFlow", false);
		}
		checTextviewZoom = (CheckBox) findViewById(com.calvivik.pad.R.id.chec_textview_zoom);
		if (isFromFlow) {
			checTextviewZoom.setVisibility(View.VISIBLE);
		} else {
			checTextviewZoom.setVisibility(View.GONE);
		}
		// Defaults to true when the key was never written, so the box starts checked. setBounds is
		// needed because setCompoundDrawables, unlike the WithIntrinsicBounds variant, draws
		// nothing for a drawable without bounds.
		boolean isZoomQianpi = EMobileApplication.mPref.getBoolean(
				"isZoomQianpi", true);
		if (isZoomQianpi) {
			Drawable img_left = getResources().getDrawable(
					R.drawable.check_box_selected);

			img_left.setBounds(0, 0, img_left.getMinimumWidth(),
					img_left.getMinimumHeight());
			checTextviewZoom.setCompoundDrawables(img_left, null, null, null);
			checTextviewZoom.setChecked(true);
		} else {
			Drawable img_left = getResources().getDrawable(
					R.drawable.check_box_unselected);

			img_left.setBounds(0, 0, img_left.getMinimumWidth(),
					img_left.getMinimumHeight());
			checTextviewZoom.setCompoundDrawables(img_left, null, null, null);
			checTextviewZoom.setChecked(false);
		}
		// Each toggle swaps the left drawable and stores the new state at once with commit, so it
		// carries over to later launches. shareBitmap reads isChecked from the view, not the
		// preference.
		checTextviewZoom
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Drawable img_left = getResources().getDrawable(
									R.drawable.check_box_selected);

							img_left.setBounds(0, 0,
									img_left.getMinimumWidth(),
									img_left.getMinimumHeight());
							checTextviewZoom.setCompoundDrawables(img_left,
									null, null, null);
							EMobileApplication.mPref.edit()
									.putBoolean("isZoomQianpi", true).commit();
						} else {
							Drawable img_left = getResources().getDrawable(
									R.drawable.check_box_unselected);

							img_left.setBounds(0, 0,
									img_left.getMinimumWidth(),
									img_left.getMinimumHeight());
							checTextviewZoom.setCompoundDrawables(img_left,
									null, null, null);
							EMobileApplication.mPref.edit()
									.putBoolean("isZoomQianpi", false).commit();
						}

					}
				});
		/* Init pennable layout. */
		mPennable = (PennableLayout) findViewById(com.calvivik.pad.R.id.ink);
		// Starting pen is opaque black (ARGB 0xFF000000) at width 3 until the pen picker callback
		// replaces both values.
		mPennable.setStrokeColor(0xFF000000);
		mPennable.setStrokeWidth(3);
		mPennable.setSideKeyEnable(true);
		/* Init recognizer. */
		mRecognizer = new StrokeRecognizer(getApplicationContext());
		mRecognizer.setOnResultListener(new OnResultListener() {
			@Override
			public void onComplete(int type, Result result) {
				Toast.makeText(getApplicationContext(),
						result.getBestCandidate(), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCancel(int type) {
			}
		});
		/* Init pen panel. */
		findViewById(R.id.pen_set).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						/* Initialize PenPanel. */
						PenPickerView panel = new PenPickerView(
								PaneErenEbenActivity.this,
								PaneErenEbenActivity.this.getPackageName());

						/* Add the panel with a callback for pen changed events. */
						panel.onAdded(null, new Callback() {
							// Copies the picked pen's color and width onto the canvas; the other
							// calls in this callback have no effect on its state.
							@Override
							public void sendPenChanged(Context context, Pen pen) {
								pen.getPenName();
								mPennable.getTextPatterString();
								mPennable.setStrokeColor(pen.getPenColor());
								mPennable.setStrokeWidth(pen.getPenWidth());
							}
						});

						/* Show PenPanel. */
						panel.show(PaneErenEbenActivity.this, null);
					}
				});

		findViewById(R.id.detail_close_btn).setOnClickListener(this);
		findViewById(R.id.detail_save_btn).setOnClickListener(this);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(mPennable.getWindowToken(), 0);
	}

	/**
	 * Finishes without calling setResult, so the caller receives RESULT_CANCELED unless a result
	 * was set earlier.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_close_btn:
			finish();
			break;
		// saveData runs before the path is stored. The path preference is written whenever the
		// IsConversationTag extra is present, whatever saveData produced.
		case R.id.detail_save_btn:
			saveData();
			if (getIntent().hasExtra("IsConversationTag")) {
				File file = new File(
						"/mnt/sdcard/ecology/com.calvivik.pad/image/handwrite.jpg");
				if (file != null) {
					EMobileApplication.mPref.edit()
							.putString("HandImgFilePath",
									file.getAbsolutePath().toLowerCase())
							.commit();
				}
			}
			finish();
			break;
		}
	}

	/**
	 * An empty canvas gives an all-zero bounds rect, which is treated as nothing drawn: no file is
	 * written and the result is RESULT_CANCELED. Otherwise the export is sized to the bounds, e.g.
	 * bounds (10,20)-(310,220) give a 300x200 bitmap.
	 */
	private void saveData() {

		Rect rect = new Rect();
		rect = mPennable.computeBounds(rect);
		if (rect.left == 0 && rect.top == 0 && rect.right == 0
				&& rect.bottom == 0) {
			setResult(RESULT_CANCELED);
		} else {
			Bitmap bitmap = mPennable.exportBitmap(rect, rect.right
					- rect.left, rect.bottom - rect.top);
			// The result is set before the file is written. Write failures are caught in
			// shareBitmap, which then replaces it with RESULT_CANCELED.
			setResult(RESULT_OK);
			shareBitmap(bitmap);
		}

	}

	/**
	 * If the directory still does not exist after mkdirs, nothing is written and the result set by
	 * saveData stays as it was.
	 */
	private void shareBitmap(Bitmap bitmap) {
		File path = new File("/mnt/sdcard/ecology/com.calvivik.pad/image/");
		/* create the directory if it does not exist */
		if (!path.exists()) {
			path.mkdirs();
		}
		if (path.exists()) {
			File myFile = new File(
					"/mnt/sdcard/ecology/com.calvivik.pad/image/",
					"handwrite.jpg");
			try {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// RGB_565 has no alpha channel, and the white fill gives the transparent parts of
				// the exported strokes a white background.
				Bitmap bmp = Bitmap.createBitmap(width, height,
						Config.RGB_565);
				Canvas canvas = new Canvas(bmp);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bitmap, 0, 0, null);
				Bitmap tempBitmap = bmp;
				// Scaling happens only in the flow case with the box checked; otherwise the
				// full-size flattened copy is written.
				if (isFromFlow) {
					if (checTextviewZoom.isChecked()) {
						tempBitmap= ActivityUtil.zoomBitmap(bmp, 0.25f);
					}
				
				}
				myFile.createNewFile();
				FileOutputStream fOut = new FileOutputStream(myFile);
				try {
					// The data is PNG-encoded even though the file is named handwrite.jpg; the
					// quality value 100 has no effect for lossless PNG.
					tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.flush();
				} finally {
					fOut.close();
				}
				bmp.recycle();
			} catch (Exception e) {
				e.printStackTrace();
				setResult(RESULT_CANCELED);
			} finally {
				// The source bitmap is recycled on every path, success or failure, while the
				// flattened copy bmp is recycled only after a successful write.
				if (null != bitmap && !bitmap.isRecycled()) {
					bitmap.recycle();// 回收bitmap空间
				}
			}

		}
	}

}
