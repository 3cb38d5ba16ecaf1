/*
 * Drawing board like PaneActivity's, built on HandWritingHistoryView, with pen size and colour
 * chosen from two single-row grids. The chosen indices and the view are public static fields, so
 * they persist across openings and stay reachable after finish. Unlike PaneActivity, initView does
 * not empty the view at start, and the window has no title bar. Touching the canvas hides the
 * options panel; save finishes, while close empties the canvas and then finishes.
 */
package com.calvivik.pad;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.adapter.GridViewAdapterColor;
import com.calvivik.pad.adapter.GridViewAdapterSize;
import com.calvivik.pad.widget.HandWritingHistoryView;

/**
 * 带历史记录的涂鸦板
 */
public class PaneWithHistoryActivity extends Activity implements View.OnClickListener {

	public static int Pan_SC_CODE = 3;
	/**
	 * Public static, so the drawing stays reachable after this activity finishes.
	 */
	public static HandWritingHistoryView mHandWriteEditor;
	private Button changePenBtn;
	private Button revocationBtn;
	private Button clearBtn;
	private Button saveBtn;
	private LinearLayout optionsLinearLayout;

	private ImageButton editorCloseBtn;
	private boolean isclear = false;

	private TextView textSize;
	private TextView textColor;

	private GridView optionGridView;
	private GridViewAdapterSize adapterSize;
	/**
	 * Static, so the last pen size is reused on the next opening.
	 */
	public static int currSizeIndex = 0;

	private GridView colorGridView;
	private GridViewAdapterColor adapterColor;
	public static int currColorIndex = 0;

	/**
	 * Grid position i maps straight to sizes[i].
	 */
	private final int[] sizes = new int[] { 2, 5, 8, 11, 14 };
	/**
	 * Opaque ARGB colour values, indexed by colour grid position.
	 */
	private final int[] colors = new int[] { 0xFF000000, 0xFFFF0000,
			0xFF0000FF, 0xFFFFFF00, 0xFF00FF00, 0xFF888888 };

	
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pane_history);
		initView();
	}

	private void initView() {
		mHandWriteEditor = (HandWritingHistoryView) findViewById(R.id.detail_inkEditior);
		// No emptyWall here, unlike PaneActivity, so the view keeps whatever it holds when it is
		// created.
		mHandWriteEditor.setPaintColor(colors[currColorIndex]);
		mHandWriteEditor.setPaintSize(sizes[currSizeIndex]);
		mHandWriteEditor.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				optionsLinearLayout.setVisibility(View.GONE);
				// Returning false passes the touch on to the view, so strokes are still drawn.
				return false;
			}
		});

		changePenBtn = (Button) findViewById(R.id.detail_change_pen_btn);
		changePenBtn.setOnClickListener(this);

		optionsLinearLayout = (LinearLayout) findViewById(R.id.optionsLinearLayout);
		// Starts hidden; the pen button reopens it from either GONE or INVISIBLE.
		optionsLinearLayout.setVisibility(View.INVISIBLE);

		saveBtn = (Button) findViewById(R.id.detail_save_btn);
		saveBtn.setOnClickListener(this);

		editorCloseBtn = (ImageButton) findViewById(R.id.detail_close_btn);
		editorCloseBtn.setOnClickListener(this);

		clearBtn = (Button) findViewById(R.id.detail_clear_notes_btn);
		clearBtn.setOnClickListener(this);

		revocationBtn = (Button) findViewById(R.id.detail_revocation_note_btn);
		revocationBtn.setOnClickListener(this);

		optionGridView = (GridView) findViewById(R.id.optionGridView);
		adapterSize = new GridViewAdapterSize(this, sizes);

		// Falls back to the first size when the stored index is outside 0 to 4.
		if (currSizeIndex >= sizes.length || currSizeIndex < 0) {
			currSizeIndex = 0;
		}
		adapterSize.setCurrentIndex(currSizeIndex);
		mHandWriteEditor.setPaintSize(sizes[currSizeIndex]);
		// One column per size puts every option in one row.
		optionGridView.setNumColumns(adapterSize.getCount());
		optionGridView.setAdapter(adapterSize);
		optionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Keeps the static index, the paint and the grid highlight in step.
				currSizeIndex = position;
				mHandWriteEditor.setPaintSize(sizes[position]);
				adapterSize.setCurrentIndex(position);
				adapterSize.notifyDataSetChanged();
			}
		});

		colorGridView = (GridView) findViewById(R.id.colorGridView);
		adapterColor = new GridViewAdapterColor(this, colors);

		if (currColorIndex > colors.length || currColorIndex < 0) {
			currColorIndex = 0;
		}
		adapterColor.setCurrentIndex(currColorIndex);
		mHandWriteEditor.setPaintColor(colors[currColorIndex]);
		// All six colours are laid out in one row.
		colorGridView.setNumColumns(adapterColor.getCount());
		colorGridView.setAdapter(adapterColor);
		colorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Stores the index statically, so the colour is reused on the next opening.
				currColorIndex = position;
				mHandWriteEditor.setPaintColor(colors[position]);
				adapterColor.setCurrentIndex(position);
				adapterColor.notifyDataSetChanged();
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_change_pen_btn:
			if (optionsLinearLayout.getVisibility() == View.VISIBLE) {
				optionsLinearLayout.setVisibility(View.INVISIBLE);
			} else {
				optionsLinearLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.detail_clear_notes_btn:
			isclear = true;
			mHandWriteEditor.emptyWall();
			break;
		case R.id.detail_revocation_note_btn:
			mHandWriteEditor.revocation();
			break;
		// Save only finishes, leaving the drawing in the static view.
		case R.id.detail_save_btn:
			// 保存
			finish();
			break;
		case R.id.detail_close_btn:
			// Empties the canvas first, so close discards the drawing before finishing.
			mHandWriteEditor.emptyWall();
			finish();
			break;
		}
	}
}
