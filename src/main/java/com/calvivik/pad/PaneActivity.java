/*
 * Hand-drawing board around HandWritingView, with a pen size and a colour picked from two
 * single-row grids. The chosen indices and the view itself are public static fields, so the
 * indices persist across openings and the view stays reachable after the activity finishes.
 * Touching the canvas hides the options panel, and the pen button toggles it. Save only finishes,
 * while close empties the canvas first.
 */
package com.calvivik.pad;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.adapter.GridViewAdapterColor;
import com.calvivik.pad.adapter.GridViewAdapterSize;
import com.calvivik.pad.widget.HandWritingView;

/**
 * 涂鸦板类
 */
public class PaneActivity  extends Activity implements View.OnClickListener{
	public static int Pan_SC_CODE = 3;
	/**
	 * Public static, so the drawing on this view can be read after the activity finishes.
	 */
	public static HandWritingView mHandWriteEditor;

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
	 * Static, so the last chosen size is reused the next time the board opens.
	 */
	public static int currSizeIndex = 0;

	private GridView colorGridView;
	private GridViewAdapterColor adapterColor;
	public static int currColorIndex = 0;

	/**
	 * Index i in this array matches grid position i, and position is used directly as the index.
	 */
	private final int[] sizes = new int[] { 2, 5, 8, 11, 14 };
	/**
	 * Opaque ARGB colour values, indexed by colour grid position in the same way as sizes.
	 */
	private final int[] colors = new int[] { 0xFF000000, 0xFFFF0000,0xFF0000FF, 0xFFFFFF00, 0xFF00FF00, 0xFF888888 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pane);
		initView();
	}

	/**
	 * 初始化界面
	 * 
	 */
	private void initView() {
		mHandWriteEditor = (HandWritingView) findViewById(R.id.detail_inkEditior);
		// Each opening starts from a blank canvas.
		mHandWriteEditor.emptyWall();
		mHandWriteEditor.setPaintColor(colors[currColorIndex]);
		mHandWriteEditor.setPaintSize(sizes[currSizeIndex]);
		mHandWriteEditor.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				optionsLinearLayout.setVisibility(View.GONE);
				// Returning false lets the touch continue to the view, so drawing still works
				// while the panel hides.
				return false;
			}
		});

		changePenBtn = (Button) findViewById(R.id.detail_change_pen_btn);
		changePenBtn.setOnClickListener(this);

		optionsLinearLayout = (LinearLayout) findViewById(R.id.optionsLinearLayout);
		// Starts hidden; the toggle checks for VISIBLE, so both GONE and INVISIBLE reopen it.
		optionsLinearLayout.setVisibility(View.INVISIBLE);

		saveBtn = (Button) findViewById(R.id.detail_save_btn);
		saveBtn.setOnClickListener(this);

		editorCloseBtn = (ImageButton) findViewById(R.id.detail_close_btn);
		editorCloseBtn.setOnClickListener(this);

		clearBtn = (Button) findViewById(R.id.detail_clear_notes_btn);
		clearBtn.setOnClickListener(this);

		revocationBtn = (Button) findViewById(R.id.detail_revocation_note_btn);
		revocationBtn.setOnClickListener(this);

		// 画笔大小设置
		optionGridView = (GridView) findViewById(R.id.optionGridView);
		adapterSize = new GridViewAdapterSize(this, sizes);

		// Resets a stored index outside 0 to 4 before it picks the highlighted cell and the paint
		// size.
		if (currSizeIndex >= sizes.length || currSizeIndex < 0) {
			currSizeIndex = 0;
		}
		adapterSize.setCurrentIndex(currSizeIndex);
		mHandWriteEditor.setPaintSize(sizes[currSizeIndex]);
		// One column per entry lays all sizes out in a single row.
		optionGridView.setNumColumns(adapterSize.getCount());
		optionGridView.setAdapter(adapterSize);
		optionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Updates the static index, the paint and the highlight together, then redraws the
				// grid.
				currSizeIndex = position;
				mHandWriteEditor.setPaintSize(sizes[position]);
				adapterSize.setCurrentIndex(position);
				adapterSize.notifyDataSetChanged();
			}
		});

		// 画笔颜色设置
		colorGridView = (GridView) findViewById(R.id.colorGridView);
		adapterColor = new GridViewAdapterColor(this, colors);

		if (currColorIndex > colors.length || currColorIndex < 0) {
			currColorIndex = 0;
		}
		adapterColor.setCurrentIndex(currColorIndex);
		mHandWriteEditor.setPaintColor(colors[currColorIndex]);
		// All six colours are likewise laid out in a single row.
		colorGridView.setNumColumns(adapterColor.getCount());
		colorGridView.setAdapter(adapterColor);
		colorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				currColorIndex = position;
				mHandWriteEditor.setPaintColor(colors[position]);
				adapterColor.setCurrentIndex(position);
				adapterColor.notifyDataSetChanged();
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// 设置画笔属性
		case R.id.detail_change_pen_btn:
			if (optionsLinearLayout.getVisibility() == View.VISIBLE) {
				optionsLinearLayout.setVisibility(View.INVISIBLE);
			} else {
				optionsLinearLayout.setVisibility(View.VISIBLE);
			}
			break;
			// 手写板按钮
		case R.id.detail_clear_notes_btn:
			isclear = true;
			mHandWriteEditor.emptyWall();
			break;
		case R.id.detail_revocation_note_btn:
			mHandWriteEditor.revocation();
			break;
		// Finishes without clearing, so the drawing stays in the static view.
		case R.id.detail_save_btn:
			finish();
			break;
		case R.id.detail_close_btn:
			// Unlike save, close empties the canvas before finishing.
			mHandWriteEditor.emptyWall();
			finish();
			break;
		}
	}
}
